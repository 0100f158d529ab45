/*
 * Picks out this package's activities whose class names begin with the package name plus ".Audio",
 * sorts them by class name, and shows their manifest labels in a list. Each row's position is also
 * its index in the screens list, which is how a tap finds the activity to start.
 */
package com.melbetor.ringtones_2019;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The program's start: lists the playlist screens declared in the manifest by their titles and
 * opens the one tapped. It is the parent that each screen's Up returns to.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept in the same order as the list rows, so onItemClick can index it by position.
     */
    private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInfo[] activities;
        try {
            activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the list is shown empty.
            activities = new ActivityInfo[0];
        }
        // LauncherActivity itself never matches, since ".Audio" does not follow the package name
        // in its class name.
        for (ActivityInfo info : activities)
            if (info.name.startsWith(getPackageName() + ".Audio"))
                screens.add(info);
        // This must run before the titles are built, or rows and screens would not line up.
        Collections.sort(screens, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.name.compareTo(b.name);
            }
        });

        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (ActivityInfo info : screens)
            titles.add(info.loadLabel(getPackageManager()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position).name));
    }
}
