/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reports each
 * outcome as a local broadcast, and stores the current PlaylistStatus in SharedPreferences.
 * onHandleIntent picks a branch by action: LOAD reads a file through a PlaylistLoader into the
 * static loadedPlaylist, EXPAND rebuilds that playlist from string-array resources with a
 * PlaylistBuilder, and SAVE writes it to a file. EXPAND and SAVE therefore depend on an earlier
 * LOAD or setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets
 * the volatile state that the worker checks.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31697_PlaylistManager extends IntentService {
   /**
    * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
    * thread, hence volatile; it holds the loader of the latest load or save.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   /**
    * Static, so the playlist outlives one service instance and stays readable through
    * getLoadedPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
    */
   private static Playlist loadedPlaylist;
   /**
    * Set only by a CANCEL intent; the LOAD and EXPAND branches test it to report a cancelled
    * outcome.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * In-memory copy of the latest status; setStatus keeps it in step with the stored preference.
    */
   private volatile PlaylistStatus status;

   public Radio31697_PlaylistManager() {
      super("Radio31697_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The STATUS extra carries the current status name, so receivers can tell failure kinds apart;
    * filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Intent buildLoadIntent(Context context, String filename) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", (Uri)null, context, Radio31697_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way is
      // accepted however old it is.
      intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
      return intent;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.";
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These queries read the status saved by setStatus, so any component with a context can ask
    * while the worker thread runs.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result;
      PlaylistStatus current = readStatus(wrapper);
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result;
      PlaylistStatus current = readStatus(wrapper);
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
    * returns null with the reason in status, except that a cancelled or failed loader returns null
    * and leaves status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistStore = new Playlist.PlaylistLoader();
      if(this.playlistStore != null) {
         try {
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if(this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
               return null;
            } else {
               long lastModified = this.playlistStore.timestamp;
               long age = now - lastModified;
               // With maxAgeMillis 86400000 and a timestamp 172800000 ms before now, age 172800000
               // exceeds the limit and the result is STALE; a timestamp after now gives a negative
               // age and is also STALE; a limit of 0 or less skips this check.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               } else {
                  playlist = this.playlistStore.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Falls back to UNKNOWN when the key has never been written; the stored text is the enum name
    * from setStatus, turned back into a status with valueOf.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager", MODE_PRIVATE);
      PlaylistStatus result = unknown;
      if(prefs != null) {
         result = unknown;
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", unknown.name()));
         }
      }

      return result;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      boolean saved = false;
      // A null playlist or a null or empty filename skips the write and falls through to
      // ERROR_SAVING and an error broadcast.
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The saving loader is kept in playlistStore, and onDestroy leaves it alone while status
         // is SAVING.
         this.playlistStore = new Playlist.PlaylistLoader(playlist);
         if(this.playlistStore == null) {
            return;
         }

         try {
            this.playlistStore.save(this, filename);
            saved = true;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      // Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a caught IOException
      // or a skipped write sets ERROR_SAVING instead.
      if(saved) {
         this.setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(intent);
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   /**
    * commit finishes the write before returning, so readStatus calls made afterwards see the new
    * value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not marked cancelled while status is SAVING, so a save in progress is not
      // flagged; a running or pending load is.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
         this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Handles one intent at a time on the worker thread; a CANCEL intent that reaches here changes
    * nothing, because onStartCommand has already acted on it.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         Playlist loadedPlaylist = null;
         String action = intent.getAction();
         Intent broadcast1;
         if((getActionPrefix() + "action.LOAD").equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the max age defaults to 86400000 ms; buildLoadIntent
            // always passes 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after loading, so a cancelled run reports
               // CANCELLED_LOADING even if a playlist came back.
               if(this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(loadedPlaylist != null) {
                  if(loadedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // The loaded playlist becomes the shared one that EXPAND and SAVE use.
                     Radio31697_PlaylistManager.loadedPlaylist = loadedPlaylist;
                     broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  return;
               }

               // A null result is broadcast as PLAYLIST_NOT_LOADED with whatever status
               // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
               // failed.
               broadcast1 = new Intent();
               broadcast1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
               broadcast1.addCategory("android.intent.category.DEFAULT");
               broadcast1.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS", this.status.name());
               broadcast1.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcast1);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if((getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no shared playlist, EXPAND ends with ERROR_EXPANDING and an error broadcast
            // that carries no ids.
            Playlist playlistToExpand = Radio31697_PlaylistManager.loadedPlaylist;
            if(playlistToExpand != null) {
               String playlistId = playlistToExpand.id;
               // Each resource id names a string array and defaults to 0 when its extra is
               // missing.
               int files_res_id = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", 0);
               int titles_res_id = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptions_res_id = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int tracktypes_res_id = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME");
               boolean save_after_expanding = false;
               // A null filename also passes this test, so the save flag is read and savePlaylist
               // then reports ERROR_SAVING; only an empty filename turns saving off.
               if(!"".equals(filename)) {
                  save_after_expanding = intent.getBooleanExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Resources res;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
                  return;
               } else if(playlistToExpand != null) {
                  res = this.getResources();
                  if(res != null) {
                     // The builder takes the id and folder of the playlist being expanded and
                     // copies its title, description, image URL and author, so only the tracks
                     // come from the resource arrays.
                     this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
                     if(this.playlistExpander != null) {
                        String[] files_array = res.getStringArray(files_res_id);
                        String[] titles_array = res.getStringArray(titles_res_id);
                        String[] description_array = res.getStringArray(descriptions_res_id);
                        String[] tracktypes_array = res.getStringArray(tracktypes_res_id);
                        Playlist.PlaylistBuilder expander = this.playlistExpander;
                        expander.title = playlistToExpand.title;
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.author = playlistToExpand.author;
                        loadedPlaylist = expander.addTracks(files_array, titles_array, description_array, tracktypes_array).build();
                     }
                  }
               }

               // A cancel that reached the builder during the build is reported as
               // CANCELLED_EXPANDING instead of a result.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               // On success the new playlist replaces the shared one and is broadcast with its id;
               // with save_after_expanding the status then moves from EXPANDED to SAVED or
               // ERROR_SAVING.
               if(loadedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The service is told about the new playlist built by the expander.
                  AudioService.onPlaylistExpanded(loadedPlaylist);

                  if(loadedPlaylist != null) {
                     broadcast1 = new Intent();
                     broadcast1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcast1.addCategory("android.intent.category.DEFAULT");
                     Radio31697_PlaylistManager.loadedPlaylist = loadedPlaylist;
                     broadcast1.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast1);
                  }

                  if(save_after_expanding) {
                     this.savePlaylist(loadedPlaylist, filename);
                  }
               } else {
                  // A null build result, including when resources were unavailable, is reported as
                  // ERROR_EXPANDING with the playlist id.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if((getActionPrefix() + "action.SAVE").equals(action)) {
            // Writes the shared playlist to the FILENAME extra; with no shared playlist,
            // savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Radio31697_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME"));
            return;
         }

         (getActionPrefix() + "action.CANCEL").equals(action);
      }

   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    * is still busy with an earlier intent; the CANCEL intent itself is still queued.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
         // The LOAD and EXPAND branches check this flag and the cancelled loader and builder once
         // their work returns.
         this.cancelled = true;
         if(this.playlistStore != null) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf ends the service, so onDestroy also runs its cancellation checks.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
