/*
 * Builds the list from two parallel resource arrays, class names and titles, and starts the class
 * at the tapped position by name. As the root screen it turns off Up navigation, names no parent
 * and enables the toolbar. Enabling the toolbar lets the base class install it before
 * setToolbarTitle sets the app name.
 */
package com.mivorio.dev130378.app146353;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one that is tapped. Every screen
 * names this class as its parent through R.array.activity_000_classes.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // These must be full class names, because setClassName takes a complete class name, and
        // each screen must be declared in this package's manifest.
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.home_screen_titles);
        // The titles are sized by the class array, so home_screen_titles needs at least as many
        // entries, in the same order; list position i opens screenClasses[i].
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = titleIds.getString(i);
        }
        // recycle hands the TypedArray back, so it must not be read after this.
        titleIds.recycle();
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so position indexes screenClasses directly.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Returning false keeps the Up arrow hidden and makes onOptionsItemSelected pass the home
        // item to the base class.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
