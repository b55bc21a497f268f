/*
 * Runs the inherited ScreenTest tests for Radio31700 and Radio31704. It adds one case: track info
 * for an asset whose file can't be opened must fall back to the item's stored text.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
public class Radio31700And31704Test extends ScreenTest {

    /**
     * The name pattern {1} labels each run with the screen's title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Radio31700.class, "Radio 31700"},
                {Radio31704.class, "Radio 31704"},
        });
    }

    public Radio31700And31704Test(Class<? extends Activity> type, String title) {
        super(type, title);
    }

    /** An asset whose file can't be opened shows the item's own title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnText() {
        int asset = first(AudioItem.TrackType.ASSET);
        AudioItem item = adapter().getItem(asset);
        item.uri = "no_such_file.ogg"; // as in a saved playlist whose asset the app no longer ships
        contextMenu(asset, 6);
        // Runs the posted work on the main looper so the dialog exists before it is looked up; the
        // artist line must then be hidden.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
