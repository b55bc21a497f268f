/*
 * Checks that Radio71072's track info lookup for its stream ends without a dialog when the station
 * answers every request with 404. A local server on port 8930 stands in for the station, and the
 * context menu of the first row supplies the track-info item. The main looper is then stepped
 * until the screen's infoTask clears.
 */
package com.mivorio.dev130378.app146353;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Radio71072's own track info path: one callback for streams and files. */
@RunWith(RobolectricTestRunner.class)
public class Radio71072Test {

    /** A station whose status page can't be had: the lookup ends and no track info shows. */
    @Test
    public void aStreamWithoutStatusPageShowsNoTrackInfo() throws IOException {
        // Binds the fixed port 8930, so no other server may hold it during this test; it is
        // stopped in finally even when an assertion fails.
        HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 8930), 0);
        station.start(); // no pages: every request gets 404
        try {
            Radio71072 screen = Screens.open(Radio71072.class, "Radio 71072").get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu); // the stream
            MenuItem trackInfo = null;
            for (int i = 0; i < menu.size(); i++) {
                // Takes the item in menu group 6, the last one if several share that group.
                if (menu.getItem(i).getGroupId() == 6) trackInfo = menu.getItem(i);
            }
            screen.onContextItemSelected(trackInfo);
            // The dialog showing right after the selection is the waiting one.
            Dialog waiting = ShadowDialog.getLatestDialog();
            // Steps the looper 50 ms at a time, at most 200 times, so the lookup gets up to 10
            // seconds of looper time to finish and clear infoTask.
            for (int i = 0; i < 200 && screen.infoTask != null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(screen.infoTask);
            // No track info dialog follows the waiting one. (Robolectric's removeDialog leaves
            // the waiting dialog showing, so that part can't be seen here.)
            assertSame(waiting, ShadowDialog.getLatestDialog());
        } finally {
            station.stop(0);
        }
    }
}
