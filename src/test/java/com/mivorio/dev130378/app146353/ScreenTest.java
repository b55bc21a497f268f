/*
 * Sets up one player screen per test and drives it. Before each test it starts a station server on
 * port 8930, makes a Host and opens the screen through the home list. After each test it ends them
 * in the reverse order. The helpers reach rows through the screen's RecyclerView and
 * PlaylistAdapter, and each move (play, tap, contextMenu) calls host.run() before the caller
 * checks anything.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * A player screen opened from the home screen, with the station stand-in serving its streams and
 * remote files, and the user's moves on it: the job tests over the player screens extend it.
 */
abstract class ScreenTest {
    /**
     * The activity class and the home-list title given to Screens.open in setup; subclasses fix
     * both through the constructor.
     */
    final Class<? extends Activity> type;
    final String title;
    StationServer station;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenTest(Class<? extends Activity> type, String title) {
        this.type = type;
        this.title = title;
    }

    @Before
    public void openFromHome() throws IOException {
        // The port is fixed rather than 0; if 8930 is already bound, start() throws IOException
        // and the test fails in setup.
        station = new StationServer(8930, new File("stubs/station/media")).start();
        host = new Host();
        // The same host goes to Screens.open and stays in the field, so player() later asks the
        // host that ran the opening.
        controller = Screens.open(type, title, host);
        screen = controller.get();
    }

    @After
    public void closeScreen() {
        // The screen's receivers stay registered with the app-wide LocalBroadcastManager, and the
        // services with the app, until they are ended; left running they reach into later tests.
        controller.pause().stop().destroy();
        host.stop();
        station.stop();
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The first track of the kind. */
    int first(AudioItem.TrackType kind) {
        // adapter() is looked up afresh on each pass; e.g. with kinds ASSET, ASSET, REMOTE,
        // first(REMOTE) returns 2, and a kind with no row fails the test with an AssertionError.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).type == kind) return i;
        }
        throw new AssertionError("no " + kind + " track");
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void play(int position) {
        row(position).performClick();
        host.run();
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /** Long-presses the row and picks the context menu entry of the group, if the menu has one. */
    boolean contextMenu(int position, int group) {
        // createContextMenu fills this platform menu through the row's own context-menu callbacks,
        // as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item of the group is chosen; if none matches, nothing is selected,
            // host.run() is not called and false comes back.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }
}
