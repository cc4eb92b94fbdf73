package com.ZenbeRel.QiroaahMummarLengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one distinct while the app runs: the platform takes
 * PendingIntents that differ only in their extras for the same one unless their codes differ.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
