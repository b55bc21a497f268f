package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, from the manifest's launcher intent, under Robolectric:
 * prints the texts on each screen, saves a screenshot of each under target/screens/, and taps the
 * views whose texts -Dtap gives, comma separated, in turn (or the options menu's item of that title;
 * "hold:" long-presses), printing a dialog that shows after. Run: mvn test -Dtest=AppStart -Dtap=Website
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private Host host;

    @Test
    public void start() throws Exception {
        StationServer station = null;
        try {
            station = new StationServer(8930, new File("stubs/station/media")).start();
        } catch (IOException alreadyRunning) {
            // The station stand-in is already running on its port.
        }
        host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = show(launch, 0);
        String taps = System.getProperty("tap", "");
        int step = 1;
        for (String tap : taps.split(",")) {
            boolean hold = tap.trim().startsWith("hold:");
            String text = tap.trim().replaceFirst("^hold:", "");
            if (text.length() == 0) continue;
            View view = showing() != null ? find(showing().getWindow().getDecorView(), text) : null;
            if (view == null) view = find(activity.getWindow().getDecorView(), text);
            MenuItem item = view == null ? item(shadowOf(activity).getOptionsMenu(), text) : null;
            if (view == null && item == null) throw new AssertionError("No view or menu item shows \"" + text + "\"");
            if (item != null) {
                activity.onOptionsItemSelected(item);
            } else if (hold) {
                view.performLongClick();
            } else {
                tap(view);
            }
            // The info a dialog waits for comes from the station on another thread.
            for (int wait = 0; wait < 100 && showing() instanceof ProgressDialog; wait++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
                host.run();
            }
            host.run();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = show(next, step);
            } else {
                print(activity, step);
            }
            if (showing() != null) print("Dialog", showing().getWindow().getDecorView(), step);
            step++;
        }
        if (station != null) station.stop();
    }

    private Activity show(Intent intent, int step) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.run();
        print(activity, step);
        return activity;
    }

    private static void print(Activity activity, int step) throws Exception {
        print(activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")", activity.getWindow().getDecorView(), step);
    }

    private static void print(String name, View root, int step) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + step + "-" + name.replaceFirst(" .*", "") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("   [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView) {
            // A list entry that is scrolled out of sight is brought into it first.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.setSelection(i);
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog that shows over the screen, if one does. */
    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The options menu's item, or a submenu's, with the title. */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return item;
            MenuItem found = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }
}
