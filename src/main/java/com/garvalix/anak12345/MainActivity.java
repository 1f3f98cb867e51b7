/*
 * Shows the section titles, read from string resources, in a plain list and opens the section the
 * user taps. Two sections create their own object and start through its runIntent. Every other
 * section is started as an activity by class name.
 */
package com.garvalix.anak12345;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the sections by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	// The section screens, by class name, in the order they are listed.
	private static final String[] SECTIONS = {
		"Audio178259", "Audio231265", "Audio251200",
		"Podcast24644", "Podcast30642", "Podcast30643", "Podcast30644",
		"Html56157", "Html56158", "Html68176",
		"Pdf44031", "Market124800"
	};

	/**
	 * Must stay parallel to SECTIONS: entry i is the title of SECTIONS[i], because onItemClick
	 * maps the tapped position back through SECTIONS.
	 */
	private static final int[] TITLES = {
		R.string.Audio178259_activity_title, R.string.Audio231265_activity_title, R.string.Audio251200_activity_title,
		R.string.Podcast24644_activity_title, R.string.Podcast30642_activity_title,
		R.string.Podcast30643_activity_title, R.string.Podcast30644_activity_title,
		R.string.Html56157_activity_title, R.string.Html56158_activity_title, R.string.Html68176_activity_title,
		R.string.Pdf44031_activity_title, R.string.Market124800_activity_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles are looked up here because getString needs a Context, which a static array does
		// not have.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's titles, which have the same order and length as SECTIONS.
		String section = SECTIONS[position];
		// These two sections are not started by class name; a new object is made and its runIntent
		// decides what to launch.
		if ("Pdf44031".equals(section)) {
			new Pdf44031().runIntent(this);
		} else if ("Market124800".equals(section)) {
			new Market124800().runIntent(this);
		} else {
			// Package name plus section name, so each such section class must sit in the app's
			// root package and be declared as an activity.
			startActivity(new Intent().setClassName(this, getPackageName() + "." + section));
		}
	}
}
