/*
 * Checks under Robolectric that the home screen lists 37 entries and starts Audio223275 when the
 * last is picked. It also checks that pressing up on a screen whose parent class names come from
 * activity_000_classes starts HomeActivity and finishes that screen.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** Prints what the home screen lists (the README's start command). */
	@Test
	public void listsTheScreensAndStartsTheChosenOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The home screen's list is the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println(home.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		assertEquals(37, list.getCount());

		int last = list.getCount() - 1;
		// Passes a null view, so the click depends only on the position and id, both 36.
		list.performItemClick(null, last, last);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getPackage().getName() + ".Audio223275", started.getComponent().getClassName());
		assertEquals(home.getString(R.string.Audio223275_activity_title), list.getItemAtPosition(last));
	}

	/**
	 * A minimal screen with an empty frame as its content, whose parent check and parent class
	 * names use the same resources a real screen uses.
	 */
	public static class Screen extends AndromoActivity {
		@Override
		protected void setContentView() {
			setContentView(new FrameLayout(this));
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}
	}

	@Test
	public void upFromAScreenReachesTheHomeScreen() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Clicking android.R.id.home takes the up path, which must both start the parent and
		// finish this screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
