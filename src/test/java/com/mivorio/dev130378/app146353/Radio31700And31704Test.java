package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track info path of Radio31700 and Radio31704 that goes through their no-info helper ($17),
 * which no other screen has.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio31700And31704Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Radio31700.class, "Radio 31700"},
                {Radio31704.class, "Radio 31704"},
        });
    }

    private final Class<? extends Activity> type;
    private final String title;

    public Radio31700And31704Test(Class<? extends Activity> type, String title) {
        this.type = type;
        this.title = title;
    }

    /** An asset whose file can't be opened shows the item's own title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnText() {
        Activity screen = Screens.open(type, title).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int asset = 0;
        while (adapter.getItem(asset).type != AudioItem.TrackType.ASSET) asset++;
        AudioItem item = adapter.getItem(asset);
        item.uri = "no_such_file.ogg"; // as in a saved playlist whose asset the app no longer ships

        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(asset, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.findViewHolderForAdapterPosition(asset).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) screen.onContextItemSelected(menu.getItem(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
