package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every screen. It sets the screen's content view, sets up the toolbar (the theme's
 * action bar) with its Up button, hands the theme's toolbar colours to the screen once it is built,
 * and asks the screen to load its ads again once it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent (one of its getParentClassNamesArray) is an activity of this
	 * app. A screen keeps one checker for all its instances; the answer is kept per screen and
	 * navigation style, since the parents don't change while the app runs.
	 */
	public static class ParentChecker {
		private final Map<String, Boolean> reachable = new HashMap<>();

		public boolean isReachable(AndromoActivity activity, String style) {
			String key = activity.getClass().getName() + "/" + style;
			Boolean answer = reachable.get(key);
			if (answer == null) {
				answer = findParent(activity) != null;
				reachable.put(key, answer);
			}
			return answer;
		}

		/**
		 * The first of the screen's parent class names that the app declares as an activity, or
		 * null.
		 */
		static String findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			for (int i = 0; names != null && i < names.length; i++) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0);
					return names[i];
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app: try the next one.
				}
			}
			return null;
		}
	}

	/**
	 * Sets the screen's layout; called from onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	/**
	 * Once the screen has built its views: the theme's toolbar colours go to
	 * onToolbarSwatchReady, and the delayed ad load is posted to run after the first layout.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		int text = toolbarThemeResId != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId)) : -1;
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), text);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Up: a detail screen goes back to the screen that opened it; any other screen opens its
	 * parent (brought to front, the screens above it closed) and closes itself.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The end of a screen's onCreateOptionsMenu, after it has inflated its own items with inflater.
	 * addBaseItems asks for the base's own items; the base has none to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Whether the screen shows the toolbar. */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** A detail screen's Up goes back to the screen that opened it. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether Up can open one of getParentClassNamesArray. */
	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the screen's parents, the first reachable one being Up's target. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * The toolbar's background and text colours, -1 where the theme gives none.
	 */
	protected void onToolbarSwatchReady(int toolbar, int text) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** True when the screen colours its window itself rather than leaving the theme's colours. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called once the screen shows, to load its ads again. */
	public void onDelayedAdLoad() {
	}
}
