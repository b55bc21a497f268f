/*
 * Checks that HomeActivity is the package's only launcher activity, and that its list shows one
 * title for each entry of the home_screen_classes array, in the same order.
 */
package com.mivorio.dev130378.app146353;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void theLauncherIsHomeAndListsTheScreens() {
        // Restricting the query to this package means activities of other packages cannot change
        // the count of one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] screens = home.getResources().getStringArray(R.array.home_screen_classes);
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each array entry is a fully qualified class name. The text after the last dot,
            // followed by _activity_title, names the string the row must show; for example, an
            // entry ending in .Radio3360 is looked up as Radio3360_activity_title.
            String title = home.getString(home.getResources().getIdentifier(
                    screens[i].substring(screens[i].lastIndexOf('.') + 1) + "_activity_title", "string", home.getPackageName()));
            assertEquals(title, list.getItemAtPosition(i));
        }
    }
}
