/*
 * Builds a bare ListView from two parallel string arrays. dashboard_titles supplies the rows
 * shown, and dashboard_classes supplies the activity class names started when a row is tapped.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped.
 */
public class DashboardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The tapped row's position indexes this array, so it must hold one class name per title,
        // in the same order.
        classNames = getResources().getStringArray(R.array.dashboard_classes);
        ListView list = new ListView(this);
        // An id on the list lets Android save and restore its scroll position along with the
        // activity's view state.
        list.setId(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // setClassName looks the name up in this app's package, so each entry must be the full
        // class name of one of the app's activities.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
