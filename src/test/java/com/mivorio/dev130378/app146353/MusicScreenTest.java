/*
 * Runs the Audio-only checks once for each Audio screen, through the inherited screen, host and
 * player helpers. The private helpers read the prepared options menu, a view's drawable resource
 * and tint, answer the confirmation dialog and the storage request, and register MediaStore
 * outputs. The tests drive an asset track with taps and menu clicks, then assert on the player and
 * the views. The sound tests set the storage state and the write-settings app op before choosing a
 * menu entry, and register each copy's MediaStore entry beforehand so the copy has somewhere to be
 * written.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs only the Audio screens offer, on each of them as the home screen opens it: previous and
 * next, the seek bar and total time, the shuffle and repeat indicators and sub-menus, and setting
 * a track as ringtone, notification or alarm sound with the permissions that takes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MusicScreenTest extends ScreenTest {

    /**
     * The {1} pattern labels each run with the screen's title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio25858.class, "Audio 25858"},
                {Audio25859.class, "Audio 25859"},
        });
    }

    public MusicScreenTest(Class<? extends Activity> type, String title) {
        super(type, title);
    }

    /** Whether the options menu, as it opens, checks the item. */
    private boolean checked(int id) {
        // Calling onPrepareOptionsMenu first applies the check marks the screen sets when the menu
        // opens, so the result follows the player's current modes.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private int drawableOf(int id) {
        // Returns the resource id the drawable was created from, so the repeat icon can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tintOf(int id) {
        // Compared only for equality; the shuffle tint before any tap serves as the off value.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** Answers the screen's confirmation dialog. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets whatever the click scheduled on the main thread run before the caller checks
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the screen see write settings as refused for this uid and package;
        // MODE_ALLOWED makes it see them as granted.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage permission request. */
    private void answerStorageRequest(int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code is the id of the chosen menu entry: 1 for the ringtone and 3 for the
        // alarm in these tests.
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting through the shadow application before the callback makes later permission
        // checks pass, as a real grant would.
        if (granted) shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers any intents the screen started after the answer, so a granted request's copy
        // and sound setting finish before the caller asserts.
        host.run();
    }

    /** The MediaStore entry the ringtone service's copy of a track gets, in the order of copies. */
    private Uri copy(int number) {
        // Copy n is expected at EXTERNAL_CONTENT_URI/n; for example, the first copy is at .../1.
        // Registering an output stream lets the content resolver accept writes there.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + number);
        shadowOf(screen.getContentResolver()).registerOutputStream(uri, new ByteArrayOutputStream());
        return uri;
    }

    private Uri sound(int type) {
        // Reads the default for the type from system settings; null means it was never set.
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        int asset = first(AudioItem.TrackType.ASSET);
        play(asset);
        tap(R.id.next);
        assertTrue(player().isPlaying());
        // Item asset + 1 is the next track, so the first asset track must not be the last in the
        // playlist.
        assertTrue(player().getCurrentItem().isSameTrack(adapter().getItem(asset + 1)));
        assertEquals(adapter().getItem(asset + 1).title, text(R.id.track_title));
        tap(R.id.prev);
        assertTrue(player().getCurrentItem().isSameTrack(adapter().getItem(asset)));
        assertEquals(adapter().getItem(asset).title, text(R.id.track_title));
    }

    @Test
    public void theSeekBarShowsTheTotalTimeAndSeeks() {
        play(first(AudioItem.TrackType.ASSET));
        // The 180000 ms duration from Host shows as 3:00 and becomes the seek bar's maximum.
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());
        // Calls the listener as a user drag to 65000 ms would, then idles so the seek reaches the
        // player; 65000 ms shows as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, player().getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void theIndicatorsAndSubMenusSetShuffleAndRepeat() {
        play(first(AudioItem.TrackType.ASSET));
        // The tint before any tap is the shuffle-off value that the menu check at the end compares
        // against.
        ColorFilter off = tintOf(R.id.indicator_shuffle);
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tintOf(R.id.indicator_shuffle));
        assertTrue(checked(R.id.shuffle_mode_on));

        // Successive taps cycle repeat through ONE_TRACK, ALL_TRACKS and OFF; each step sets its
        // icon and checked item, and turning it off shows a toast.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTrue(checked(R.id.repeat_mode_single));
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTrue(checked(R.id.repeat_mode_all));
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // the sub-menus set the modes, and the indicators follow
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(off, tintOf(R.id.indicator_shuffle));
        assertTrue(checked(R.id.shuffle_mode_off));
        // Choosing single repeat from the menu switches the indicator back to the repeat-one icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void aTrackBecomesEachSoundOnceBothPermissionsAreGranted() {
        int asset = first(AudioItem.TrackType.ASSET);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings starts refused, so the first request goes through the screen's question
        // and then the system settings screen.
        allowWriteSettings(false);
        // Registered before the entry is chosen, so the first copy has a writable target.
        Uri ringtone = copy(1);
        assertTrue(contextMenu(asset, 1));
        // Confirming the question makes the screen open the system's manage-write-settings page.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is set before the result arrives; the screen then goes on to ask for storage.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Request code 1 comes from the ringtone entry, and granting it lets the copy become the
        // ringtone.
        answerStorageRequest(1, true);
        assertEquals(ringtone, sound(RingtoneManager.TYPE_RINGTONE));

        // with both permissions held, the notification and alarm sounds are set at once
        Uri notification = copy(2);
        // No dialog or storage request comes up this time; the second copy becomes the
        // notification sound straight away.
        assertTrue(contextMenu(asset, 2));
        assertEquals(notification, sound(RingtoneManager.TYPE_NOTIFICATION));
        Uri alarm = copy(3);
        assertTrue(contextMenu(asset, 3));
        assertEquals(alarm, sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsAreRefusedWithoutPermissionsOrStorageForAStreamAndRingtonesWithoutAPhone() {
        int asset = first(AudioItem.TrackType.ASSET);
        // Cleared so that only deliveries caused from here on count toward the emptiness checks.
        host.delivered.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // write settings refused on the screen's question
        allowWriteSettings(false);
        assertTrue(contextMenu(asset, 2));
        // Declining the question leaves no settings activity started.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // storage refused on the system's request
        allowWriteSettings(true);
        assertTrue(contextMenu(asset, 3));
        answerStorageRequest(3, false);
        // A refused storage request leaves the alarm unset and delivers nothing to any service.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertTrue(host.delivered.isEmpty());

        // with both permissions: a live stream, and a device without shared storage
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with both permissions, a live stream is refused with a toast that names the sound.
        assertTrue(contextMenu(first(AudioItem.TrackType.STREAM), 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the copy is refused even for an asset track, and again no service
        // receives an intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextMenu(asset, 2));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(host.delivered.isEmpty());

        // a device without a phone offers no ringtone entry
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Entry 1 is not offered on such a device, while entry 2 still is.
        assertFalse(contextMenu(asset, 1));
        assertTrue(contextMenu(asset, 2));
    }
}
