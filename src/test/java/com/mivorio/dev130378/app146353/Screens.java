/*
 * Builds HomeActivity, clicks the list row whose item equals the title, asserts that an activity
 * was started, and builds the requested type from that recorded intent before calling host.run().
 * The two-argument form makes a new Host; ScreenTest uses the three-argument form to keep its own.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Opens a screen as the user does: from the home screen's list, by its title. */
final class Screens {
    private Screens() {
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, String title) {
        return open(type, title, new Host());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, String title, Host host) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int position = -1;
        // The last row whose item equals the title wins; if none does, position stays -1 and is
        // clicked as it is.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) position = i;
        }
        list.performItemClick(null, position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("home lists " + title, started);
        // setup() takes the screen through create, start and resume before host.run() is called.
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        host.run();
        return controller;
    }
}
