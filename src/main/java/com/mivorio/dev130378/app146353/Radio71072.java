/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, with AudioCacheService bound alongside it for download and cache state. The
 * playlist is built at once from string-array resources, or, when Playlist.isExpandable reports it
 * can be expanded, loaded or expanded in the background by Radio71072_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver handles. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service updates reach the screen
 * only between those two calls. Context-menu actions fetch and show track info, share a track,
 * manage its cached file, or set it as a system sound after the write-settings and storage
 * permission checks. Scroll position, playlist state, dialog contents and status text survive
 * through SharedPreferences and the saved instance Bundle.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** This is an activity for playing audio.
 */
public class Radio71072 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Id passed to showDialog for the finished track info dialog; onCreateDialog inflates it once
     * and onPrepareDialog refills it from the trackInfo* fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate waiting dialog; preparing this dialog is what starts the background
     * task that fetches info for pendingTrack.
     */
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /** Creates the activity.
     *
     * @param savedInstanceState Bundle of saved data.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers and onStop unregisters every receiver through
        // this same manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71072_activity_title);

        // Inflate player controls
        ViewStub stubImport = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub, so a layout without that stub simply has no
        // controls and the null checks below skip them.
        if (stubImport != null) {
            stubImport.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            stubImport.setInflatedId(ViewStub.NO_ID);
            // inflate replaces the stub in the view hierarchy; if it produced nothing, the stub is
            // hidden so it takes no space.
            if (stubImport.inflate() == null) {
                // Hide the container if we couldn't inflate it
                stubImport.setVisibility(View.GONE);
            }
        }

        // Set up play button click handler
        if (playButton == null) {
            // Each button is looked up only when not cached yet, so updatePlayButtons later works
            // on the same references; all three send clicks to onClick, which dispatches on the
            // view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up pause button click handler
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up stop button click handler
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when notifyDataSetChanged is
        // called, which the receivers and the cache task do often.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved; it is used later as the fallback
        // text for sharing.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Ends up true when the info dialog was showing or a track-info fetch was pending when
        // state was saved; it then decides the maximum age passed to loadPlaylist.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingTrack means the waiting dialog was up at save time, so it also
            // counts as restoring track info.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            // The dialog texts are restored so onPrepareDialog can refill the info dialog without
            // fetching again; the scroll offset defaults to 0.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle puts the saved text back into the title view and into
            // statusText together.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags feed onCreateOptionsMenu, which decides from them whether the
            // refresh item exists and whether it should show progress at once.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation autoPlayTrack keeps its field
        // default of -1, so a restored activity does not play the requested track a second time.
        if (intent != null && savedInstanceState == null) {
            // Did we get an intent to play a specific track?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing here asks for the first track, so only an explicit AutoPlayTrack extra can cause
        // autoplay from this creation.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the activity
        // waits for the manager's broadcast instead.
        if (!Radio71072_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the list files data can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71072_track_types,
                    R.array.Radio71072_track_files);

            // An expandable playlist adds the refresh menu item and is loaded from the saved JSON
            // file; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a fresh start the saved copy may be up to one day old; when track info was
                // showing or pending the maximum age passed is 0 instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that can't be expanded is built synchronously from the four parallel
                // resource arrays and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio71072/radio_playlist_146353_130378_71072";
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this,
                        R.array.Radio71072_track_files,
                        R.array.Radio71072_track_titles, R.array.Radio71072_track_descriptions,
                        R.array.Radio71072_track_types);
                arrayBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrayBuilder.shuffleMode = getPlaylistMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist sets the same path, modes and id, so both building routes
                // describe the same playlist.
                arrayBuilder.id = getClass().getName();
                playlist = arrayBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are still computed so the
            // refresh item appears in the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71072_track_types,
                        R.array.Radio71072_track_files);

                if (playlistExpandable) {
                    refreshNeeded = true;
                }
            }
            if (Radio71072_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet during onCreate, so this only sets
                // progressPending and onCreateOptionsMenu shows the progress later.
                updateRefreshIcon();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case initialRotation keeps its default of -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /** Helper that shows a Toast message.
     *
     * @param message The message to display.
     */

    private void showToast(String message) {
        // Null and empty messages are ignored, so callers may pass an optional message straight
        // through.
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        // A single Toast is created once and reused, so a new message replaces the shown text
        // instead of creating another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /** Helper that applies a color to the player controls.
     *
     * @param color Color to apply, or -1 to use the color of the toolbar theme.
     */

    private void applyToolbarColor(int color) {
        // With -1 the toolbar theme's text color becomes toolbarColor; if the theme attribute does
        // not resolve, toolbarColor keeps its earlier value, at first the field default.
        if (color == -1) {
            int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // The text color starts as the control color and is replaced by the theme's accent color,
        // computed against toolbarColor, whenever the theme resolves, even when an explicit color
        // was passed.
        toolbarTextColor = toolbarColor;

        int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentTheme), toolbarColor);
            toolbarTextColor = color;
        }

        // SRC_IN tints only the opaque pixels of each icon; play, pause and stop icons and the
        // title and time texts all take toolbarColor, and views absent from the layout are
        // skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Starts SetRingtoneService to save the item as the default system sound of the given type.
     *
     * @param index The index of the list item to be processed.
     * @param soundType Sound type, one of {@link android.media.RingtoneManager}.TYPE_*
     */

    private void setItemAsSound(int index, int soundType) {
        // The checks run in order: external storage mounted, playlist present, index valid and
        // item found, item not a live stream, and telephony present for a ringtone; each failure
        // shows a long toast and ends the call.
        String state = Environment.getExternalStorageState();
        // soundType must be one of RingtoneManager's ringtone, notification or alarm types,
        // because getSoundTypeName throws IllegalArgumentException for any other value while
        // building the failure messages.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index yields null here, which leads to the could-not-get-item toast
                // rather than an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else if (!isPhoneSupported() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Reached only for TYPE_RINGTONE on a device whose TelephonyManager
                        // reports no phone type.
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The actual work is handed to SetRingtoneService with the item, the playlist
                    // folder and the RingtoneManager type; its RINGTONE_SET or ERROR broadcast
                    // arrives at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /** Helper that displays the current playback time.
     *
     * @param curTime The time to display.
     */

    private void setCurrentTime(String curTime) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike
        // trackTitleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
             currentTimeView.setText(curTime);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the maximum age
     * in milliseconds; PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.action.LOAD", null,
                this, Radio71072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
                "Radio71072_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are dropped so playTrack never receives one.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Options are added only for a valid index; each item's group id names the action and its
        // item id carries the track index, which onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                // Track info (group 6) is offered only when the item exists; without it the header
                // falls back to the generic title.
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone also needs telephony. With the field defaults, ringtone, notification
                // and alarm stay hidden and only track info and share are added.
                if (ringtoneEnabled && isPhoneSupported()) {
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Creates action items in the app bar.
     *
     * @param menu Contains the menu items.
     * @return true if the menu was successfully created.
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The options menu is rebuilt from the resource each time, so items removed below are
        // removed again on every rebuild.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is pinned to the app bar with an icon; otherwise the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; its reference is stored so
        // updateRefreshIcon and hideRefreshIcon can expand and collapse its action view.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh that started before the menu existed, so its progress becomes
            // visible now.
            if (progressPending) {
                updateRefreshIcon();
            }
        } else {
            // Clearing the reference makes updateRefreshIcon fall back to setting progressPending.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu and supplies the result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // eventReported marks items fully handled here; anything left false is passed to the base
        // class, whose result is returned.
        boolean eventReported = false;
        switch (item.getItemId()) {
            // The shuffle items leave eventReported false, so after the mode changes they are also
            // passed to the base class.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventReported = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventReported = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventReported = true;
                }
                break;
            }

            // Stop is sent as a service intent built from the action name the service supplies;
            // without a bound service nothing is sent, but the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                eventReported = true;
                break;
            }

            // This activity has no way to jump to the current track, so the item only reports that
            // there is none.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                eventReported = true;
                break;
            }

            // Saving first stores listIndex, which refreshPlaylistView scrolls back to once the
            // expanded playlist arrives.
            case R.id.refresh: {
                // Save the playback and scrolling positions
                savePlaybackState();

                // Refresh the track list
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                eventReported = true;
                break;
            }

            // Share text: while the service is active, the now-playing text wrapped in
            // listening_to, followed by the current item's public URL; otherwise the label of the
            // playlist's current item; failing both, the app name.
            case R.id.share: {
                String trackInfo = "";

                // Example: now-playing text "Song" and a public uri u give listening_to("Song") +
                // " " + u; an empty text or the no_track string leaves only the URL.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasPublicUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else {
                    // Index -1 means no current item, so the share text stays empty here.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = getTrackLabel(currentItem);
                    }
                }

                // Empty text falls back to listening_to with the app name resolved from
                // appNameResId.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // ACTION_SEND with plain text lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                eventReported = true;
                break;
            }
        }

        // Items handled above return true; others return whatever the base class returns.
        if (!eventReported) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateContextMenu; -1 marks a menu item not
        // built there, which goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean eventReported = false;
        Intent serviceIntent = null;

        // The group id selects the action; groups 6 and 1 to 4 come from onCreateContextMenu, and
        // the others are dispatched the same way by track index.
        switch (item.getGroupId()) {
            // Track info: stores the track and shows the waiting dialog; onPrepareDialog then
            // starts the fetch that fits the track type.
            case 6: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingTrack = playlistItem;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            }

            // Setting a system sound needs WRITE_SETTINGS first: if granted,
            // applySoundWithPermission runs at once and checks storage permission next; otherwise
            // requestWriteSettings opens the system screen and onActivityResult resumes with the
            // saved pending values.
            case 1: {
                if (ringtoneEnabled) {
                    // Both paths return true, so these actions skip the analytics calls at the
                    // end.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                        return true;
                    }
                    requestWriteSettings(1, trackIndex);
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                        return true;
                    }
                    requestWriteSettings(2, trackIndex);
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackIndex);
                        return true;
                    }
                    requestWriteSettings(3, trackIndex);
                    return true;
                }
                break;
            }

            // Shares one track's label; a missing playlist or item shows a toast and the method
            // falls through to return true without sharing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackInfo = getTrackLabel(playlistItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, so playback starts once the download finishes; streams
            // and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if ((playlistItem != null) && playlistItem.isDownloadable()
                            && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so with flags 0 it is not
                        // matched to an earlier PendingIntent whose older extras would be reused.
                        int requestCode = RequestCodes.next();

                        Playlist uplaylist = playlist;
                        String uurl = playlistItem.uri;
                        String utitle = playlistItem.title;
                        Intent uintent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY",
                                null, this, AudioService.class);
                        uintent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
                        uintent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (uplaylist != null) {
                            uintent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID",
                                    uplaylist.id);
                        }
                        // The prefix and the load PendingIntent let the audio service reach this
                        // activity's playlist manager when it plays from the notification path.
                        uintent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71072_PlaylistManager.getActionPrefix());
                        if ((utitle != null) && !utitle.isEmpty()) {
                            uintent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", utitle);
                        }
                        // This PendingIntent targets the manager's load request for the same JSON
                        // file that loadPlaylist and savePlaylist use.
                        Intent uloadIntent = Radio71072_PlaylistManager.createLoadIntent(this,
                                "Radio71072_playlist.json");
                        uintent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        uloadIntent, 0));
                        PendingIntent pendingUintent = PendingIntent.getService(
                                this,
                                requestCode, uintent, 0);

                        // A null PendingIntent is reported with a toast and returns without the
                        // analytics calls.
                        if (pendingUintent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY set and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.queueDownload(uurl, false, true, pendingUintent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.FROM_URI", uurl);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingUintent);
                                startService(downloadIntent);
                            }
                            eventReported = true;
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Download only: the same checks as above, but AUTOPLAY is false and no play intent is
            // attached.
            case 12: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if ((playlistItem != null) && playlistItem.isDownloadable()
                            && !playlistItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri);
                            return true;
                        } else {
                            serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
                                    playlistItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the call falls through to
            // return true with no effect.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Both groups start the selected track through playTrack.
            case 14:
            case 15: {
                playTrack(trackIndex);
                eventReported = true;
                break;
            }

            // Pause applies only when the service holds this playlist and the chosen row is its
            // current track, so pausing from another row has no effect.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    boolean sameTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }

            // Stop uses the same current-track check as pause.
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean sameTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }

            // Rewind: for the current track the service seeks to 0; for any track the cache
            // service's saved progress is reset to 0; the list is redrawn so the change shows.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean sameTrackSelected = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the track's cached file, directly through the bound cache service or through
            // a DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                            return true;
                        } else {
                            serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class, skipping the analytics below.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Analytics run only for actions that set eventReported: the download-then-play group and
        // the play groups.
        if (eventReported) {
            getEventKey();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /** Selects the track in the playlist and asks the AudioService to play it.
     */

    private void playTrack(int index) {
        // The index is set on the local playlist first, so the playlist handed to the service
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter only to confirm the index is usable; nothing is
        // sent without an item or a bound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Play is sent through startService so the service keeps running after this activity
            // unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes refreshPlayerUi look it up again and write the
            // service's now-playing text.
            trackTitleView = null;

            // Without a binding, the same play intent is used to bind, and serviceBinding stops
            // onStart from binding a second time; onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /** Helper that displays a text message.
     *
     * @param text The text to be displayed.
     */

    private void setTrackTitle(String text) {
        // statusText keeps the shown text for onSaveInstanceState and for the no_track comparisons
        // in AudioServiceReceiver.
        String displayText = text;
        statusText = displayText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    /** Returns the key of the analytics event of this activity type.
     *
     * @return The event key.
     */

    private static String getEventKey() {
        // Lower-casing "Radio" and appending "_event" always yields "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /** Asks the playlist manager to expand the playlist from the track resources.
     */

    private void expandPlaylist() {
        // The EXPAND request goes to the manager with the application context, so it does not
        // refer to this activity.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71072_PlaylistManager.class);

        // A playlist is built without calling addTracks and published through setCurrentPlaylist
        // before the request; its path, modes and id match the ones set in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio71072/radio_playlist_146353_130378_71072";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio71072_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71072_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71072_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71072_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71072_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
                "Radio71072_playlist.json");
        // The manager gets the resource array ids to expand from and is told to save the result to
        // the JSON file; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Refresh progress stays visible until hideRefreshIcon runs on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING, or in onStop.
        updateRefreshIcon();
    }

    /** Sets the playlist on the list adapter, restores the scroll position and starts a pending
     * autoplay.
     */

    private void refreshPlaylistView() {
        // Can run before the list view exists; it then does nothing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this /*context*/,
                    this /*clickListener*/,
                    this /*menuListener*/,
                    playlist, R.layout.audio_list_row_radio71072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePlaybackState stored, or the top when nothing was stored.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only when both the playlist and the service are present; otherwise the
        // request stays for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on another playlist,
                // so a track already playing or paused from this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so a requested autoplay is attempted at most
                // once here.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule for a pending start, which always plays the first track.
                boolean thisPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed-name preferences file, unlike getPreferences, which is private to this activity's
     * class; repeat and shuffle choices are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode, then the service's, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // In onCreate neither a playlist nor the service exists yet, so the mode given there is
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, which may be separate objects, then
     * stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously before returning, so the stored mode is on disk when
                // the toast appears.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Updates the local playlist and, separately, the service's playlist, because the service may
     * hold a different object; the mode name is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /** Saves the scroll position and the playback state of the playlist.
     */

    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list; it
            // is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // The playlist's state name and current index are stored with the scroll
                        // position; refreshPlaylistView reads only listIndex back.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch depends on the view id, so a view without one does nothing.
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        // Play hands this playlist to the service and starts its current track, or track 0 without
        // a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop do nothing until the service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track;
            // otherwise only the local index moves and the list redraws.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // This control switches shuffle on or off, depending on the current mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // reports, and toasts the new state.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The cycle starts from the playlist's current mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF, so the first tap chooses ONE_TRACK.
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /** Applies the toolbar swatch colors to the player controls.
     *
     * @param swatchColor The background color, or -1 if there is none.
     * @param textColor The color for the controls.
     */

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout playControls;

        // A swatch color of -1 leaves the control background as it was; text colors are still
        // applied below.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // A textColor of -1 makes applyToolbarColor fall back to the theme colors.
        applyToolbarColor(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the soundType that applySoundWithPermission passed to
        // requestPermissions, so 1, 2 and 3 come back here.
        switch (requestCode) {
            // Request codes map to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
            // alarm, whose constant value is 4.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 4);
                }
                break;

            // Any other request code belongs to the base class.
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, including codes handled by the
        // base class.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is rechecked after the activity was stopped and restarts.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's stored status decides the next step: EXPANDED expands again, SAVED
            // reloads the file with a one-day maximum age, and any other status does nothing.
            PlaylistStatus status = Radio71072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only when the framework asks for an instance to keep across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause means listIndex is current whenever refreshPlaylistView runs next.
        savePlaybackState();

        retainingInstance = false;
    }

    /** Sets up the view to reflect whether a track is currently playing.
     */

    private void refreshPlayerUi() {
        // Does nothing unless the service is playing this activity's playlist, so another list's
        // playback never changes this screen.
        if ((audioService == null) || !isPlaylistActive()) {
            return;
        }

        if (audioService.isActive()) {
            // The title is written only when the view is not cached, which playTrack and onStop
            // arrange by clearing it.
            if (trackTitleView == null) {
                String titleText = audioService.getNowPlayingText();
                setTrackTitle(titleText);
            }
            int currentPosition = audioService.getPosition();
            // A position of -1 shows as "0:00"; any other value goes through TimeFormatter.
            String currentTimeText = (currentPosition != -1) ?
                    TimeFormatter.format(currentPosition) : "0:00";
            setCurrentTime(currentTimeText);
            // While playing, progressUpdater runs one second later and reschedules itself as long
            // as playback continues.
            if (audioService.isPlaying() && (currentTimeView != null)) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        // The pause button shows while the service is playing, the play button otherwise.
        updatePlayButtons(audioService.isPlaying());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is read again on every start, so preference changes apply after
        // returning.
        playerType = PodcastPreferences.getPlayerMode(this);

        // serviceBinding blocks a second bind while one is pending, including one started by
        // playTrack.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 accompanies the bind intent.
            Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true in onServiceConnected, so a second onStart before the cache
        // connects binds again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop unregisters it and
        // nulls the field, so the next onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, which the broadcast intents must carry to
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Receives the results of SetRingtoneService started by setItemAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio71072.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's load, save, expand and error results for this activity's
        // playlist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio71072.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the screen if a service reference is already held; a binding started above
        // calls refreshPlayerUi again from onServiceConnected.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio71072_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache task keeps it from touching the unbound cache service after this
        // point.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, so no service broadcast updates the screen
        // while stopped.
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart, and refresh progress
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so all instances of this activity share it.
        return Radio71072.parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return getString(R.string.Radio71072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Refills the info dialog each time it is shown; nothing happens unless showingTrackInfo
        // is set and the dialog view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                // A null or empty title shows the track_has_no_title string instead.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                View headingView;
                View lineView;
                final View scrollView;

                // Each optional field (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when non-empty; otherwise all three are set GONE
                // so no empty section remains.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // restored offset can take effect.
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // Preparing the waiting dialog starts the fetch for pendingTrack, choosing the task by
            // track type.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream's info is fetched only when its URL differs from lastBadUrl; for
                // that URL the dialog opens at once with empty stream info.
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingTrack = track;
                        GetTrackInfoCallback callback = new GetTrackInfoCallback(track);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    GetTrackInfoCallback callback = new GetTrackInfoCallback(track);
                    // An asset is opened as a file descriptor, with the playlist folder prepended
                    // when it is set: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fullUrl = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fullUrl = folder + "/" + fullUrl;
                            }
                            assetTask.execute(getAssets().openFd(fullUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            // The removal is posted so it runs after showDialog has shown this
                            // dialog; a direct removal here would run before the show.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is treated as remote and fetched from its uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // With no track to fetch, the waiting dialog is closed on the next message-loop
                // pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null /* ViewGroup */);

                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            // An indeterminate progress dialog shown while the fetch task runs.
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                final ProgressDialog xcDialog = new ProgressDialog(this);
                xcDialog.setMessage(getString(R.string.getting_track_info));
                xcDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // creates and prepares a new one; with no task running, nothing is cleared.
                xcDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                return xcDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is saved only while a fetch is outstanding; its presence is what onCreate
        // reads to treat track info as pending.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys match those read in onCreate; a null string is stored as null and read back as
        // null.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings passes to startActivityForResult; the
        // permission is checked directly because the settings screen gives no useful result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    applySoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                // Without the permission the pending sound request is dropped.
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        // Every request code, including 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task stops its callbacks from posting to this destroyed activity's
        // dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the playlist manager's results while registered between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service adopts the new playlist
                // only if it has none or holds the old one.
                boolean syncPlaylists = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Shuffle is read before the playlist field is replaced, so the old playlist's
                // shuffle mode carries over; repeat is always reset to OFF.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio71072_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service while keeping the service's current
                    // track when both describe the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager, refreshing the
                    // stored copy.
                    savePlaylist();

                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlayerUi();
                    // A paused service playing this playlist starts the time display blinking.
                    if ((audioService != null) && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, it is built from resources by expansion
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except nothing is saved here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean syncPlaylists = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio71072_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Ends the refresh progress whether or not a playlist arrived.
                hideRefreshIcon();
            } else if ("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String errorRes = intent.getStringExtra(
                        "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (errorRes != null) {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorRes);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, off the UI thread; activity must be set before execute, and the result says
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /** The activity whose playlist is synchronized with the cache.
         */
        Radio71072 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // The network flags are read once and apply to every item in this pass.
            boolean keepFiles = NetworkState.isCacheAvailable();
            boolean allowDownload = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                // currentItem is the service's current track only when the service plays this
                // playlist; otherwise it is AudioItem.empty().
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = (samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                // The loop checks isCancelled before each item, so onStop's cancel ends it early.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A preserved item loses the flag when files are not to be kept or its
                            // file is gone.
                            if (cacheItem.preserved) {
                                if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setPreserved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item becomes preserved if its file exists and files
                                // may be kept; otherwise it goes back to NONE. Either way the list
                                // counts as changed.
                                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setPreserved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when downloading is allowed, and
                            // only for downloadable non-stream items.
                            if (allowDownload &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    !(samePlaylist && isCurrentItem)) {
                                // An item marked PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (samePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                // Any other service state leaves the record as it is and does not
                                // count as a change.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the service, only the preserved and downloaded reconciliation runs;
                // items in other states are skipped.
                int count = activity.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A preserved item whose file still exists and may be kept is left
                            // untouched.
                            if (cacheItem.preserved) {
                                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPreserved(url, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setPreserved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the list.
            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when some cache record changed.
            if (result.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sEnabled = true;

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The background color of the player controls from the toolbar swatch.
     */

    private int toolbarSwatchColor;

    /**
     * -1 until onCreate resolves the app name resource id.
     */
    int appNameResId = -1;

    /** The request code passed in to applySoundWithPermission() or requestWriteSettings(), or -1.
     */

    private int pendingSoundType = -1;

    /** The index of the item passed in to applySoundWithPermission() or requestWriteSettings(), or -1.
     */

    private int pendingItemIndex = -1;

    /** The text shown in the track title view.
     */

    private String statusText;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Reset from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private Toast toast = null;

    private SeekBar seekBar;

    private TextView currentTimeView;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView trackTitleView;

    private AudioService audioService;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding is
     * true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Text of the track info dialog, filled by fillTrackInfo and kept in the saved instance
     * Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private CacheLoader cacheLoader;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * These flags decide which context-menu items onCreateContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean retainingInstance;

    /**
     * Connects to AudioService and hands playlists between it and this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through its serviceReference, which is read once
                // here.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                isTimeDisplayEnabled();
                refreshPlayerUi();
                if ((audioService != null) && isPlaylistActive()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // A service that already holds tracks keeps them; when they describe the same
                // playlist, the activity adopts the service's instance so both share one object
                // and one current index, and the adapter switches to it.
                if (playlist != null) {
                    if (audioService != null) {
                        // Only populate the service if its playlist is empty, so we don't
                        // overwrite its current information
                        Playlist trackList = audioService.getPlaylist();
                        // An empty or missing service playlist is filled with this one, with
                        // autostart set from isCacheEnabled.
                        if ((trackList == null) ||
                                (trackList.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(isCacheEnabled());
                        } else {
                            boolean samePlaylist = playlist.isSameAs(trackList);
                            if (samePlaylist) {
                                playlist = trackList;
                                audioService.playerType = 3;
                                audioService.setAutoStart(isCacheEnabled());
                                isCacheEnabled();

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(trackList);
                                }
                            }
                        }
                        isCacheEnabled();

                        // Unlike refreshPlaylistView, this plays the requested track without
                        // checking the service state, then clears the request so it runs once.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else {
                            if (autoPlayPending) {
                                playTrack(0);
                                autoPlayPending = false;
                            }
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Connects to AudioCacheService and starts a sync pass on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                // The shared cache file is made current and this activity's own cache file is
                // preloaded before the sync task reads any item.
                cacheService.setCurrent("audio_cache.dat");
                cacheService.preload("Radio71072_cache.dat");
                // A new task is created on each connection, since an AsyncTask runs only once.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio71072.this;
                cacheTask.execute();
                isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheLoader = null;
                isCacheEnabled();
            }
        };

    /**
     * Both colors keep this fixed initial value until applyToolbarColor resolves a theme color.
     */
    private int toolbarColor = -536870913;

    private int toolbarTextColor = -536870913;

    /** Toggles the visibility of the current playback time while playback is paused.
     */

    private class BlinkRunnable implements Runnable {
        @Override
        public final void run() {
            // Each run flips blinkVisible, so the time alternates between visible and invisible on
            // every tick of the blink timer.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }

    /** Blinks the current playback time while playback is paused.
     */

    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());

    /** True when the current playback time is to be shown on the next blink.
     */

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * background task callbacks rely on it to reach dialogs.
     */
    private final Handler handler = new Handler();

    /** The display rotation when the activity was created.
     */

    private int initialRotation = -1;

    /** Runnable to update the progress bar and current playback time display.
     */

    private Runnable progressUpdater = new Runnable() {
            // Shows the current position once per second while playing and stops rescheduling as
            // soon as playback stops.
            @Override
            public final void run() {
                if (audioService != null) {
                    // seekBar is only looked up in the Stopped branch of AudioServiceReceiver, so
                    // usually the time-only branch below runs.
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();

                        // A position of -1 shows "0:00"; any other value is formatted with
                        // TimeFormatter.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        // Without a seek bar the next tick is posted on the time view.
                        isTimeDisplayEnabled();
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            setCurrentTime(formatTime(currentPosition));
                        } else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate; every register and unregister call goes through it.
     */
    private LocalBroadcastManager localBroadcast;

    /** The MenuItem for the refresh item if it is in the action bar. Null otherwise.
     */

    private MenuItem refreshItem;

    /** True if the refresh progress is to be shown once the refresh item is available.
     */

    private boolean progressPending;

    /** True if refresh is an option for this activity.
     */

    private boolean refreshNeeded;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides the
     * refresh item, the check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /** The track to play automatically, or -1.
     */

    private int autoPlayTrack = -1;

    /** True if the first track is to be played once the playlist is available.
     */

    private boolean autoPlayPending;

    private AudioServiceReceiver audioReceiver;

    /** The URL whose stream info is not fetched again.
     */

    volatile String lastBadUrl;

    /**
     * True while the info dialog is meant to be shown; cleared by its OK button or cancel, saved
     * and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched, or null; non-null keeps the waiting dialog meaningful
     * across recreation.
     */
    AudioItem pendingTrack;

    /**
     * The running info task, kept so cancelling the waiting dialog or onDestroy can stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Builds "title (artist, album, year)" with absent parts and the brackets omitted, adds the
     * public URL, and wraps the result in listening_to.
     */
    private String getTrackLabel(AudioItem audio) {
        String title = "";

        if (audio != null) {

            title = audio.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = audio.artist;
                final String album = audio.album;
                final String year = audio.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Add the URL
                if (audio.hasPublicUrl()) {
                    // The URL follows after a space; the space is skipped only if the text is
                    // still empty.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }
            } else {
                // Without a title the uri alone is used, if it has one.
                final String url = audio.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = audio.uri;
                }
            }
        }

        // Even an empty title is wrapped, so the returned label is never empty unless listening_to
        // itself formats to empty.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Applies AudioService broadcasts to the player controls while registered.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so only this list's
            // playback changes the controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String extraString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraString);
                switch (state) {
                    // Playing refreshes the controls, shows the pause button and ends any blinking
                    // so the time stays visible.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the new now-playing text, shows the controls as playing, and
                    // resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and time and shows the play button; the title is
                    // cleared unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which shows as the start of the
                // track.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    isTimeDisplayEnabled();
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(currentPosition));
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String extraString = intent.getStringExtra(
                        "com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving after the service
                // stopped is blanked while the title shows something other than no_track.
                if ((extraString == null) || (extraString.length() == 0)) {
                    extraString = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                extraString = "";
                            }
                        }
                    }
                }

                setTrackTitle(extraString);
            } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the title.
                String errorRes = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorRes != null) {
                    setTrackTitle(errorRes);
                }
            }
        }
    }

    /**
     * soundType is the context-menu group: 1 ringtone, 2 notification, 3 alarm. The pending values
     * are stored first so any permission path can resume with them.
     */
    private void applySoundWithPermission(final int soundType, int index) {
        pendingSoundType = soundType;
        pendingItemIndex = index;

        // Writing a sound file needs external storage permission; without it the request goes
        // through the permission flow and this call ends.
        int hasWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog comes first; only
            // its positive button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // default shares the negative branch, so any button other than
                                // positive drops the pending request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored soundType, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio71072.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            } else {
                // Request permission not previously asked
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                // Returns with the pending values kept for onRequestPermissionsResult.
                return;
            }
        }

        // With the permission granted, the group maps to RingtoneManager constants; any other
        // value sets nothing.
        switch (soundType) {
            case 1: {
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        // Cleared after a direct run, so onActivityResult does not repeat it.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display string for the failure toasts in setItemAsSound.
     */
    private String getSoundTypeName(int soundType) {
        int descriptionRes;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                descriptionRes = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                descriptionRes = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                descriptionRes = R.string.alarm_sound;
                break;
            }

            // Any other type throws, so callers must pass one of the three RingtoneManager
            // constants.
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(descriptionRes);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayButtons(boolean play) {
        // A playing flag counts only for this activity's playlist, so another list's playback
        // keeps the play button showing.
        boolean _isPlaylistActive = play && isPlaylistActive();

        // Update the controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (_isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (_isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url) {
        // A null url counts as not new; any other url is new unless it equals lastBadUrl.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /** Returns whether the cached file exists in the audio cache.
     */

    private boolean isCachedFileAvailable(String filename) {
        // The path comes from the cache service, so without a bound service or a non-empty
        // filename the answer is false.
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getPath(filename)).exists();
    }

    /** Replaces the playlist of the service with the given one, keeping the current track when
     * both playlists are the same.
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service; when the service already holds a matching playlist,
        // the new one's current index and state are taken from the service first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Without a service playlist, the new one is handed over directly with no index or
                // state copied.
                Playlist.prepare();

                // Both callers pass the playlist field itself, so this compares the service
                // playlist with newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist leaves the service untouched, so playback of another
                    // list is never replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new playlist has the same item there;
                    // otherwise the item is searched by identity and then by uri.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays X at index 3 and the new playlist has X at 5; the
                    // index check fails, indexOf finds 5, and index 5 becomes current.
                    if ((serviceTrackIndex == -1) ||
                            !AudioItem.isSame(newPlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index not found (-1) or outside the new playlist is not applied.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The playback state is copied so the new playlist reports the same state as the
                // service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the task state at once, then on the main thread swaps the waiting dialog for the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed, not dismissed, so it is created and prepared
                    // fresh next time.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                    fillTrackInfo(track, info);

                    // Each newly fetched info dialog opens scrolled to the top.
                    Radio71072.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(track.uri);
                }
            });
        }
    }

    /** Fills the fields shown in the track info dialog.
     */

    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        // Fills the trackInfo* fields from the track and any stream info; artist, album and year
        // are always blanked, so their sections stay hidden.
        String shoutcastText;
        // Null or the empty info gives only the track title and no stream section.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = track.title;
            shoutcastText = "";
        } else {
            final String LN = System.getProperty("line.separator");
            // A stream's song title is appended below the track title, separated by a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + LN + LN + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // Builds five lines: online or offline from a non-zero status, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            String status = getString((info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcastText = status + LN;

            status = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcastText += status + LN;

            status = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += status + LN;

            status = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += status + LN;

            status = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastText += status;
        }
        trackInfoShoutcast = shoutcastText;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Receives a fetch task's result for one track and forwards it to showTrackInfo or closes the
     * waiting dialog.
     */
    class GetTrackInfoCallback implements StreamInfoTask.Listener, TrackInfoTask.Listener {
        AudioItem track;

        GetTrackInfoCallback(AudioItem track) {
            this.track = track;
        }

        /**
         * A null result means the stream info could not be read, which closes the waiting dialog
         * without showing info.
         */
        @Override
        public void onStreamInfo(ShoutcastInfo info) {
            if (info == null) {
                onTrackInfoNotRetrieved(track.uri);
                return;
            }
            showTrackInfo(track, info);
        }

        /** A file's tags are not shown: its dialog has the title and description only. */
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            // Tags from a file are ignored; the dialog shows only the title and description.
            showTrackInfo(track, ShoutcastInfo.empty());
        }

        /**
         * Clears the task state and closes the waiting dialog on the main thread.
         */
        public void onTrackInfoNotRetrieved(String url) {
            infoTask = null;
            pendingTrack = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                });
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen.
     */
    private void requestWriteSettings(final int soundType, int index) {
        pendingSoundType = soundType;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The positive button opens the write-settings screen for this
                                // package with request code 50, which onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 the permission is granted at install, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when a TelephonyManager exists and reports no phone type; a missing
        // manager counts as a phone.
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }

        return true;
    }

    /**
     * Expands the refresh item's action view to show progress, or sets progressPending when the
     * item does not exist so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshIcon() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /**
     * Collapses the refresh action view and clears any pending progress.
     */
    private void hideRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Saves through the playlist manager; its PLAYLIST_SAVED broadcast arrives in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.action.SAVE", null,
                this, Radio71072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
                "Radio71072_playlist.json");
        // The manager reads the playlist to save from setCurrentPlaylist, so it is published
        // before the request.
        Radio71072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so onServiceConnected passes false to setAutoStart.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns OFF, so PlaylistManagerReceiver sets repeat to OFF on every loaded or expanded
     * playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
}
