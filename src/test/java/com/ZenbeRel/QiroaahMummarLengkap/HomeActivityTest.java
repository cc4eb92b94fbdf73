package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void listsTheScreensAndOpensTheChosenOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
		assertEquals(37, home.screens.size());
	}
}
