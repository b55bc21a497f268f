package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that remember a live stream whose status page gave nothing (lastBadHtml) show its
 * track info without the station's status, and do not ask that page again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FailedStatusPageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Radio31701.class, "Radio 31701"},
                {Radio31702.class, "Radio 31702"},
        });
    }

    private final Class<? extends Activity> type;
    private final String title;
    private final Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public FailedStatusPageTest(Class<? extends Activity> type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * Closes the screen and the services it used, so that their receivers do not reach into the
     * next tests.
     */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        host.service(AudioCacheService.class).onDestroy();
        host.service(AudioService.class).onDestroy();
    }

    /** Opens the info dialog of the playlist's live stream and returns it once it shows. */
    private Dialog streamInfo() throws InterruptedException {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int stream = 0;
        while (adapter.getItem(stream).type != AudioItem.TrackType.STREAM) stream++;
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(stream, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.findViewHolderForAdapterPosition(stream).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) screen.onContextItemSelected(item);
        }
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null); i++) {
            Thread.sleep(50); // the status page is fetched on a background thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean showsStatus(Dialog dialog) {
        TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
        return status.getVisibility() == View.VISIBLE && status.getText().length() > 0;
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        controller = Screens.open(type, title, host);
        screen = controller.get();
        // No station is running: the status page gives no reply.
        Dialog dialog = streamInfo();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().length() > 0);
        assertFalse(showsStatus(dialog));
        // Removed rather than dismissed: Robolectric prepares a managed dialog only when it
        // creates it.
        screen.removeDialog(2);

        StationServer station = new StationServer(8930, new File("stubs/station/media")).start();
        try {
            assertFalse(showsStatus(streamInfo()));
        } finally {
            station.stop();
        }
    }
}
