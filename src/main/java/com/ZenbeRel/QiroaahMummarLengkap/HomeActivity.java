/*
 * Builds its menu at run time from the manifest. It reads every activity declared in the app's own
 * package, keeps those whose parent activity is this class, and shows each one's label in a plain
 * ListView. The screens list and the titles are filled in the same loop, so a tapped row's
 * position indexes straight into screens.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists every screen whose parent is this activity, by title, and opens the one
 * chosen.
 */
public class HomeActivity extends AppCompatActivity {
	final List<ActivityInfo> screens = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<>();
		try {
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				if (getClass().getName().equals(info.parentActivityName)) {
					screens.add(info);
					// An activity declared without a label of its own has labelRes 0, and
					// getString would throw here.
					titles.add(getString(info.labelRes));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Starts the chosen screen by its stored class name.
				startActivity(new Intent().setClassName(HomeActivity.this, screens.get(position).name));
			}
		});
		setContentView(list);
	}
}
