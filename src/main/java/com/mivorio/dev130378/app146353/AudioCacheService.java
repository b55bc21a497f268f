/*
 * Keeps an in-memory map from requested urls to local audio files, persisted as named cache files,
 * inside an Android service that also drives the downloads. Requests arrive through onStartCommand
 * actions or direct calls on the bound service. They start helper services: AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader. Each helper answers with a local
 * broadcast, handled by one of four inner receivers, which update the current map, the pending set
 * and the active-download count, then rebroadcast AudioCache events. State is shared through the
 * static filename-to-map table and the current, saving and loading filenames. onCreate must run
 * first, because it creates broadcastManager and registers the receivers.
 */
package com.mivorio.dev130378.app146353;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a cache of files keyed to requested urls. A new cache can be started when
 * a different set of cached files is required.
 */
public class AudioCacheService extends Service implements CacheLoader {
	private static final String PREFS_FILE = "AudioCacheService";
	/**
	 * Keys in PREFS_FILE are this prefix plus a cache filename; a true value makes preload skip
	 * that filename. markNotFound is the only writer here, and nothing here clears a flag.
	 */
	private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Set in onCreate; every notify method and statusListener send through it, so none of them may
	 * run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * currentFilename names the cache file whose map is held in cache; it stays empty until the
	 * first setCurrent. queuedFilename is loaded by the saver receiver once a save ends, and is
	 * cleared when loadFile or a LOADED reply handles the same name.
	 */
	private String currentFilename = "";
	private String queuedFilename = "";
	/**
	 * hasChangedSinceSave compares these two values. lastActivityTime is stamped on each status
	 * change and after loads; lastSaveTime is stamped when a matching SAVED reply arrives.
	 */
	private long lastSaveTime;
	private long lastActivityTime;

	/**
	 * pendingDownloads holds the uris handed to FileDownloader or reported as downloading, and is
	 * null whenever it is empty. activeDownloads counts queueDownload calls that passed the
	 * pending check and have not finished; when it reaches zero the service saves and leaves the
	 * foreground.
	 */
	private Set<String> pendingDownloads;
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight. startSaver refuses to start a second save under this name, and
	 * the saver receiver acts only on replies that match it, then clears it.
	 */
	private String savingFilename;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight. loadFile skips a request for this name, and the loader receiver
	 * clears it on a matching reply.
	 */
	private String loadingFilename;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Turns deletion results from an AudioCacheMap into a DELETED broadcast or an ERROR broadcast
	 * with a localized message. It is attached to every map the service creates or adopts, and
	 * detached in onDestroy.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String key, String path, boolean succeeded) {
			if (succeeded) {
				notifyDeleted(key, path);
			} else {
				notifyFailed(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the object is constructed, so it has the delete callback but not the status
	 * listener; onCreate attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	private CacheLoader.AudioCacheListener listener;
	/**
	 * Each status change in the current map stamps lastActivityTime, which makes
	 * hasChangedSinceSave true, so the next saveIfChanged writes the map. It then broadcasts
	 * STATUS_CHANGE with the state name and key, and finally forwards the change to listener when
	 * one is set.
	 */
	private CacheLoader.AudioCacheListener statusListener = new CacheLoader.AudioCacheListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastActivityTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev130378.app146353.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Static, so entries outlive any one service instance for as long as the process lives. It is
	 * keyed by cache filename and created on the first putCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Forwards a download that finished for a non-current cache file to AudioCacheUpdater, so the
	 * download is recorded in that file; the reply reaches AudioCacheUpdaterReceiver. It returns
	 * without doing anything if any of the three strings is null or empty.
	 */
	private void sendSetDownloaded(String audioCacheFilename, String fromUri, String toPath, Intent sourceIntent) {
		if (!(audioCacheFilename != null && !audioCacheFilename.isEmpty())) return;

		if (!(fromUri != null && !fromUri.isEmpty())) return;

		if (!(toPath != null && !toPath.isEmpty())) return;

		Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (sourceIntent != null) {
			// The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, so
			// the three explicit extras below replace any entries with the same names.
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app146353.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.KEY", fromUri);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.PATH", toPath);

		// record the download in the cache file it belongs to
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Save a cache to be used for the specified key
	 * @param key the cache key
	 * @param cache the Cache
	 */
	public static void putCache(String key, AudioCacheMap cache) {
		// A null or empty key is ignored. A null cache removes the entry instead of storing it,
		// since ConcurrentHashMap does not accept null values.
		if (key != null && key.length() > 0) {
			if (caches == null) caches = new ConcurrentHashMap<>();

			if (caches != null) {
				if (cache != null) {
					caches.put(key, cache);
				} else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Get a cache previously used for the specified key
	 * @param key the cache key
	 * @return a Cache or null if not found for this key
	 */
	public static AudioCacheMap getCache(String key) {
		// Also returns null before any putCache, while caches is still null.
		AudioCacheMap cache = null;

		if (key != null && key.length() > 0 && caches != null) {
			cache = caches.get(key);
		}
		return cache;
	}
	/**
	 * Save the current cache, if it has been updated since the last save
	 */
	private void saveIfChanged() {
		// Runs when the active-download count reaches zero and in onDestroy.
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cache);
		}
	}
	/**
	 * Mark the cache not found so it will not be preloaded
	 * @param context the Context to store flag
	 * @param key the cache key not found
	 */
	private static void markNotFound(Context context, String key) {
		// Set after a preload finds no file and after mergeAndDelete consumes a file. apply writes
		// in the background, so the call returns before the flag is on disk.
		if (key == null || key.length() <= 0) return;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putBoolean(PREFS_NOTFOUND_PREFIX + key, true);
				editor.apply();
			}
		}
	}

	/**
	 * @return true if the cache has been modified since the last save
	 */
	private boolean hasChangedSinceSave() {
		// The comparison is strict: activity stamped in the same millisecond as the last save
		// counts as unchanged.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Starts the saver if not already saving this cache, and keeps current cache in
	 * memory map even if it is still pending save
	 * @param key the cache key
	 * @param cache the Cache to save
	 */
	private void startSaver(String key, AudioCacheMap cache) {
		// A second request for the file already being saved is dropped, even if its map changed
		// since. A different filename replaces savingFilename, so the saver receiver then ignores
		// replies for the earlier save.
		if (key != null && key.length() > 0 && cache != null && !key.equals(savingFilename)) {
			Context context = this;
			Intent intent = new Intent(context, AudioCacheSaver.class);

			// make sure cache map is saved in memory while save is pending
			putCache(key, cache);

			intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", key);

			AudioCacheService.this.savingFilename = key;
			ContextCompat.startForegroundService(context, intent);
		}
	}

	/**
	 * If the file already has a map in memory, that map is adopted and the service callbacks are
	 * attached to it. Otherwise a new map, holding the current items when saveCurrent is set, is
	 * registered at once and a load from disk is
	 * started; its LOADED broadcast selects the file again.
	 */
	private void selectFile(String filename, boolean saveCurrent) {
		// use memory cache map for this filename, if ready
		AudioCacheMap newcache = getCache(filename);
		if (newcache == null) {
			// just create a new cache for this file
			AudioCacheMap oldcache = cache;
			// The fresh map becomes current before the load starts, so status changes made during
			// the load land in it and reach statusListener.
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = statusListener;
			if (saveCurrent && oldcache != null) cache.mergeFrom(oldcache);
			putCache(filename, cache);

			// When the LOADED reply arrives for this file, it calls selectFile again with
			// saveCurrent true. getCache then returns the map registered under filename, and
			// current items are merged into it if it is a different map.
			loadFile(filename);
		} else {
			newcache.deleteCallback = deleteCallback;
			newcache.statusListener = statusListener;

			// merge items from the current cache into the newly selected cache
			if (saveCurrent && cache != null && newcache != cache) newcache.mergeFrom(cache);

			cache = newcache;
		}
		// Both branches switch the map before currentFilename changes, so the name never points at
		// the previous map.
		currentFilename = filename;

	}

	/**
	 * Handles the LOADED reply of a preload. Example: current file "a", preload "b" loaded. Map b
	 * takes a's items and becomes cache, registered under "a". File b is deleted in the
	 * background, "b" is flagged not found, and its table entry is removed. It returns true only
	 * when a map for filename was found in memory; the current file is never consumed.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename == null || filename.length() <= 0) return false;
		// do not delete the current item
		if (filename.equals(this.currentFilename)) return false;

		boolean deleted = false;

		AudioCacheMap newcache = getCache(filename);
		if (newcache != null) {
			if (newcache != null) {
				newcache.deleteCallback = deleteCallback;
				newcache.statusListener = statusListener;

				if (newcache != cache && cache != null) newcache.mergeFrom(cache);
				cache = newcache;

				// keep the merged cache in memory under the current filename
				putCache(currentFilename, cache);
			}

			// getFileStreamPath resolves the name inside the app's private files directory, where
			// cache files live.
			File file = getFileStreamPath(filename);
			String path = file.getAbsolutePath();
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteListener() {
					@Override
					public void onDeleted(boolean result) {
						// nothing to do once the merged file is deleted
					}
				}).execute(path);
			}
			// Preload will skip this filename from now on, because its items now live in the
			// current map.
			markNotFound(this, filename);
			if (filename != null && filename.length() > 0) {
				if (caches != null) caches.remove(filename);
			}

			deleted = true;
		}

		return deleted;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so each progress update changes the same builder.
		// setOnlyAlertOnce keeps updates from alerting again. The channel id matches the one
		// created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void removePending(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			// The set is dropped when it empties, so isPending short-circuits on null; addPending
			// creates it again.
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	private void decrementActive() {
		// Example: two queued downloads make the count 2. The first completion brings it to 1 and
		// the service stays in the foreground. The second brings it to 0, which triggers a save if
		// anything changed, and stopForeground(true) removes the notification. Extra completions
		// are clamped at zero.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	// implementation of CacheLoader interface
	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		// Delegate to the current map; they do nothing after onDestroy has set cache to null.
		if (cache != null) cache.setStatus(key, status);
	}
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' only when there is no '/'.
	 * Examples: "/data/x/song.mp3" gives "song.mp3", "song.mp3" is returned unchanged, and null
	 * gives "".
	 */
	private static String fileNameOf(String path) {
		String filename = "";
		if (path == null) return filename;
		filename = path;

		int pos = filename.lastIndexOf('/');
		if (pos < 0) pos = filename.lastIndexOf('\\');
		if (pos >= 0) filename = filename.substring(pos + 1);

		return filename;
	}

	/**
	 * Every notify method sends a local broadcast, seen only inside this app, with
	 * CATEGORY_DEFAULT and an AudioCache action. notifyError and notifyFailed share the ERROR
	 * action; notifyError sends an empty FILE extra and no message.
	 */
	final void notifyLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void notifySaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void notifyCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void notifyFailed(String filename, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void notifyDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void notifyDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app146353.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Set whether an item is preserved.
	 */
	public final void setPreserved(String item, boolean saveCurrent) {
		// The second argument is passed to the map as the preserved flag.
		if (cache != null) cache.setPreserved(item, saveCurrent);
	}

	final boolean isPending(String item) {
		if (pendingDownloads == null) return false;
		// A null uri is never pending, even when the set exists.
		if (item == null) return false;
		return pendingDownloads.contains(item);
	}
	private void addPending(String item) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(item);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26. The channel id must equal the one the
		// notification builder uses, or startForeground has no channel on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the static EMPTY map, so statusListener is never attached to that shared
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusListener = statusListener;

		// The null checks register each receiver at most once per instance; onDestroy unregisters
		// them and sets them back to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev130378.app146353.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev130378.app146353.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starts with no save in flight, so startSaver is not blocked by a stale name.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so replies arriving during teardown are no longer
		// handled. The save started below will therefore finish without this instance seeing its
		// reply.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// make sure cache does not hold reference to this service
		if (cache != null) {
			// The map can stay in the static table after this service ends, and these listeners
			// reference the service.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action, and unknown actions are ignored. SAVE_CACHE and LOAD_CACHE
		// fall back to currentFilename when FILENAME is missing. If both are empty, the request
		// reaches saveCache or loadFile with an empty name and is ignored. ONLY_IF_CHANGED
		// defaults to false, so a plain SAVE_CACHE always saves.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else
		if (action.equals("com.mivorio.dev130378.app146353.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The system is not asked to restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// cache operations
	final void loadFile(String filename) {
		// A request for the file already loading is skipped until a loader reply clears
		// loadingFilename; a load for a different file replaces that name.
		if (filename == null || filename.length() <= 0) return;
		if (!filename.equals(this.loadingFilename)) {
			Context context = this;

			Intent intent = new Intent(context, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", filename);
			this.loadingFilename = filename;
			startService(intent);

			// if we queued a load for this filename just now remove that queue item
			if (filename.equals(queuedFilename)) queuedFilename = "";
		}
	}
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}
	public final void setCurrent(String filename) {
		// If the file is already current, nothing happens. On the first selection, items gathered
		// before any file was chosen carry into the new map. Otherwise the current map is
		// registered and saved under its old name, and the switch happens without a merge. When
		// cache is null, the new file is selected with no save.
		if (filename.length() <= 0) return;

		if (cache != null) {
			if (filename.equals(currentFilename)) return;

			if (currentFilename == null || currentFilename.length() <= 0) {
				// setting current for the first time, assume we should load this file
				selectFile(filename, true);
				return;
			}
			// put current cache in map in case selected again later
			putCache(currentFilename, cache);

			saveCache(currentFilename);
		}
		selectFile(filename, false);
	}
	public final CacheItem getItem(String key) {
		// Without a map, an empty item is returned rather than null.
		if (cache == null) return CacheItem.empty();
		return cache.get(key);
	}
	public final boolean isReady(String key) {
		if (cache != null) return cache.isReady(key);
		return false;
	}
	public final boolean isCached(String key) {
		if (cache != null) return cache.isCached(key);
		return false;
	}
	public final String getPath(String key) {
		if (cache != null) return cache.getPath(key);
		return "";
	}
	public final boolean download(String key) {
		return queueDownload(key, false, false, null);
	}
	/**
	 * Returns true when the uri is already pending, already cached on disk, or its download was
	 * started. Returns false when offline or when the uri or map is missing. overwrite only
	 * decides whether an existing cached file is reused.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		String toPath = "";
		if (isPending(fromUri)) return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Every call that gets past the pending check increments activeDownloads and enters the
		// foreground. The early returns below for an existing cached file, for being offline and
		// for invalid parameters decrement it again.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
				toPath = cache.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					decrementActive();
					return true;
				} // else, fall through below and download the file
			}

			if (!NetworkState.isOnline()) {
				decrementActive();
				return false;
			}

			// Setting QUEUED also fires statusListener, which broadcasts STATUS_CHANGE.
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

			// make sure the cache directory exists
			File cacheDir = new File(cache.getDirectory());
			cacheDir.mkdirs();

			// create a temp path for use if needed
			String tempPath = cache.createTempPath(fromUri);
			// The temp path is recorded in the map before FileDownloader starts.
			cache.setTempPath(fromUri, tempPath);

			// Construct our intent with all the required data, then call startService to kick off the download task.
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
			toPath = cache.getPath(fromUri);

			intent.putExtra("com.mivorio.dev130378.app146353.extra.TO_PATH", toPath);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", autoplay);
			// The receivers compare this name with currentFilename, to tell whether a reply
			// belongs to the map still in use after setCurrent has switched files.
			intent.putExtra("com.mivorio.dev130378.app146353.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null) {
				intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.mivorio.dev130378.app146353.extra.OVERWRITE", false);

			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");

			intent.putStringArrayListExtra("com.mivorio.dev130378.app146353.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(intent);

			// Registered after the start, so a repeated call for this uri returns at the pending
			// check without counting it twice.
			addPending(fromUri);
		} else {
			// invalid parameters don't need to download anything
			decrementActive();
			return false;
		}

		return true;
	}
	public final void cancelDownload(String fromUri) {
		// A cancel is sent only for QUEUED or DOWNLOADING items; FileDownloader's CANCELLED reply
		// then clears the pending entry and decrements the count.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev130378.app146353.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev130378.app146353.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev130378.app146353.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(intent);
			}
		}
	}
	public final boolean deleteCachedFile(String key) {
		// Returns false when the map, the key or the network is missing, or when the key is not
		// cached. Returns true when there is no path, when the file is already gone, or when a
		// background delete has started; that delete reports later through DELETED or ERROR.
		if (cache == null || key == null || key.length() <= 0) return false;
		if (!NetworkState.isOnline()) return false;
		if (cache.isCached(key) == false) return false;

		final String path = cache.getPath(key);
		if (path == null || path.length() <= 0) return true;

		File file = new File(path);
		if (!file.exists()) {
			cache.setPreserved(key, false);
			cache.setStatus(key, CacheItem.CacheState.READY);
			return true;
		}

		FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
			@Override
			public void onDeleted(boolean succeeded) {
				if (succeeded) {
					cache.setPreserved(key, false);
					cache.setStatus(key, CacheItem.CacheState.READY);
					notifyDeleted(key, path);
				} else {
					notifyFailed(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		new FileDeleteTask(listener).execute(path);
		return true;
	}
	public final void preload(String filename) {
		// Asks AudioCacheLoader for the file in merge-and-delete mode. Its LOADED reply goes to
		// mergeAndDelete, and FILE_NOT_FOUND sets the not-found flag. Flagged files and the
		// current file are skipped. loadingFilename is not touched, so a preload never blocks
		// loadFile.
		if (filename.length() <= 0) return;

		boolean notFound = false;

		int count = filename.length();
		if (count > 0) {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			if (sp != null) {
				notFound = sp.getBoolean(PREFS_NOTFOUND_PREFIX + filename, false);
			}
		}

		if (!notFound && !filename.equals(currentFilename)) {
			Context context = this;
			Intent intent = new Intent(context, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// receiver for checking filename load/save events
	//
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// From here on hasChangedSinceSave returns false until the next status change.
					lastSaveTime = System.currentTimeMillis();

					notifySaved(filename);

					savingFilename = "";

					// load any queued file now
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {

					notifyCancelled(filename);
					savingFilename = "";

					// load any queued file now
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {

					notifyError();
					savingFilename = "";

					// load any queued file now
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles replies from AudioCacheLoader. A preload reply, marked MERGE_AND_DELETE, is routed
	 * to mergeAndDelete or to the not-found flag, and its errors are not reported. A normal LOADED
	 * reply is applied only if its file is still current. CANCELLED, FILE_NOT_FOUND and ERROR are
	 * reported only when they match loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							lastActivityTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else {
						// A load for a file that setCurrent has since switched away from is
						// ignored, and its map stays only in the static table.
						if (filename.equals(currentFilename)) {
							selectFile(filename, true);

							// the queued load of this file is no longer needed
							if (filename.equals(queuedFilename)) queuedFilename = "";

							lastActivityTime = System.currentTimeMillis();
							notifyLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {

					notifyCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");

				// a missing file on preload is only remembered, not reported
				if (intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {

						notifyError();
						loadingFilename = "";
					}
				}

			} else if ("com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FILENAME");

				// errors on preload are not reported
				if (!intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {

						notifyError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles replies from AudioCacheUpdater to sendSetDownloaded. The extras copied there carry
	 * AUTOPLAY and AUTOPLAY_INTENT, so autoplay can fire here. SAVED always broadcasts DOWNLOADED.
	 * Every outcome decrements the count only when the uri was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;

				String toPath = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.PATH");

				if (intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						// A cancelled PendingIntent is skipped, and processing continues.
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {

						}
					}
				}

				// check our own pending downloads for matching uri
				boolean currentPending = isPending(fromUri);
				if (currentPending) {
					removePending(fromUri);

					notifyDownloaded(fromUri, toPath);

					decrementActive();
				} else {
					notifyDownloaded(fromUri, toPath);
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;

				// check our own pending downloads for matching uri
				boolean currentPending = isPending(fromUri);
				if (currentPending) {
					removePending(fromUri);

					decrementActive();
				}
			} else if ("com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;

				// check our own pending downloads for matching uri
				boolean currentPending = isPending(fromUri);
				if (currentPending) {
					removePending(fromUri);

					decrementActive();
				}

			}
		}
	}
	/**
	 * Handles FileDownloader replies. For the current cache file every reply is applied. For
	 * another file, DOWNLOADING, PROGRESS, CANCELLED and ERROR are applied only when the current
	 * map reports the uri ready. DOWNLOADED also goes to sendSetDownloaded for a non-current file,
	 * so both DOWNLOADED branches can run for one reply.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.AUDIO_CACHE_FILENAME");
			// This local boolean hides the field of the same name within this method; it is true
			// when the reply belongs to the current cache file.
			final boolean currentFilename = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

			if ("com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0) return;
				if (!currentFilename) {
					if (!cache.isReady(fromUri)) return;
				}

				String toPath = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.TO_PATH");

				cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				// Marks the uri pending, so its later CANCELLED, ERROR or DOWNLOADED reply takes
				// the path that decrements the count.
				addPending(fromUri);

				Intent myintent = new Intent();
				myintent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.DOWNLOADING");
				myintent.addCategory(Intent.CATEGORY_DEFAULT);
				myintent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", fromUri);
				myintent.putExtra("com.mivorio.dev130378.app146353.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(myintent);
			}
			if ("com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (currentFilename || cache.isReady(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.TO_PATH");

					// Downloaded files are marked preserved before the status change fires
					// STATUS_CHANGE.
					cache.setPreserved(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// Always true for the current file, so each of its completions decrements the
					// count; decrementActive clamps the count at zero.
					boolean wasPending = currentFilename || isPending(fromUri);
					removePending(fromUri);
					notifyDownloaded(fromUri, toPath);
					if (wasPending) {
						decrementActive();
					}
				}
				// a download for another cache file is recorded in that file
				if (!currentFilename) {
					String toPath = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.TO_PATH");
					sendSetDownloaded(filename, fromUri, toPath, intent);
				}
			}
			if ("com.mivorio.dev130378.app146353.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
				if (!(fromUri != null && fromUri.length() > 0)) return;
				if (!currentFilename) {
					if (!cache.isReady(fromUri)) return;
				}

				long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app146353.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app146353.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.TO_PATH");

				// The notification shows only the file name, without the directory, from TO_PATH.
				String filenameOnly = toPath != null ? fileNameOf(toPath) : "";

				// Both byte counts are cast to int for setProgress. Example: a total of 5,000,000
				// and progress of 1,250,000 give a bar one quarter full. The notification is
				// reposted under the same id that startForeground used.
				Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int) totalBytes, (int) progressBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.mivorio.dev130378.app146353.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
				if (!(fromUri != null && fromUri.length() > 0)) return;
				if (!currentFilename) {
					if (!cache.isReady(fromUri)) return;
				}
				// Fires STATUS_CHANGE with CANCELLED before the count is decremented.
				cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

				if (currentFilename || isPending(fromUri)) {
					removePending(fromUri);
					decrementActive();
				}
			}
			if ("com.mivorio.dev130378.app146353.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.FROM_URI");
				if (!(fromUri != null && fromUri.length() > 0)) return;
				if (!currentFilename) {
					if (!cache.isReady(fromUri)) return;
				}
				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

				String err = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");

				// When FileDownloader supplies a message, the rebroadcast ERROR carries it in the
				// FILE extra. Otherwise notifyError sends an empty FILE extra.
				if (err != null && err.length() > 0) {
					Intent myintent = new Intent();
					myintent.setAction("com.mivorio.dev130378.app146353.AudioCache.broadcast.ERROR");
					myintent.addCategory(Intent.CATEGORY_DEFAULT);
					myintent.putExtra("com.mivorio.dev130378.app146353.extra.FILE", err);
					broadcastManager.sendBroadcast(myintent);
				} else {
					notifyError();
				}
				// As with DOWNLOADED, a reply for the current file decrements the count even when
				// the uri was not pending.
				if (currentFilename || isPending(fromUri)) {
					removePending(fromUri);
					decrementActive();
				}
			}
		}
	}
}
