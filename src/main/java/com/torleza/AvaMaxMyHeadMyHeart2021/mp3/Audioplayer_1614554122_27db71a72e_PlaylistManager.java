/*
 * IntentService that loads, expands and saves a single shared playlist. It handles LOAD, EXPAND
 * and SAVE intents one at a time on its worker thread and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can read
 * progress from any ContextWrapper without a service reference. The result of LOAD or EXPAND is
 * kept in the static loadedPlaylist, which EXPAND and SAVE then work on, so a LOAD or a
 * setLoadedPlaylist call has to come first. CANCEL is handled in onStartCommand on the main
 * thread, setting flags that the worker checks around each load or expansion.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614554122_27db71a72e_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * The loader and expander are replaced for each request. They are volatile because
    * onStartCommand and onDestroy cancel them from the main thread while onHandleIntent runs on
    * the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so the result outlives this service instance; other classes reach it through
    * getLoadedPlaylist and setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist;
   /**
    * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
    * broadcast send its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Set by a CANCEL intent and not reset within this instance, so every later LOAD or EXPAND
    * handled by the same instance is reported as cancelled.
    */
   private volatile boolean cancelled;

   public Audioplayer_1614554122_27db71a72e_PlaylistManager() {
      super("Audioplayer_1614554122_27db71a72e_PlaylistManager");
      // Status starts as UNKNOWN in memory only; nothing is written to preferences until the first
      // setStatus.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request for the given file with a maximum age of 0, which turns off the
    * staleness check in loadPlaylist so a saved playlist of any age is accepted.
    */
   static Intent buildLoadIntent(Context context, String filename) {
      Intent i = new Intent("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.LOAD", null, context, Audioplayer_1614554122_27db71a72e_PlaylistManager.class);
      i.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME", filename);
      i.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return i;
   }

   /**
    * Reads the saved playlist and sets a status for each outcome. It returns the playlist only
    * when it loaded, was not cancelled and passed the age check, and null otherwise; the caller
    * tells the null cases apart by the status left behind.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist pl = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before the read, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it (LOADING);
            // a failed one sets ERROR_LOADING.
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Age of the saved file in milliseconds. For example, with maxAgeMillis 86400000
               // (one day), a file last modified two days earlier has an age of 172800000 and is
               // rejected as STALE.
               long staleThreshold = now - this.loader.lastModified;
               // A saved playlist that is too old, or dated in the future, is not used
               if(maxAgeMillis > 0L && (staleThreshold < 0L || staleThreshold > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               pl = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is notified here, before onHandleIntent has checked for cancellation
               // and before loadedPlaylist is updated.
               AudioService.onPlaylistLoaded(pl);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return pl;
   }

   /**
    * Reads the status persisted by setStatus, so it reflects what the most recent service instance
    * wrote, even after that instance ended. It returns UNKNOWN when nothing is stored, and the
    * stored string must be a PlaylistStatus constant name for valueOf to succeed.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = contextWrapper.getSharedPreferences("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null && sp.contains("STATUS")) {
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Same as the preferences file name with a trailing dot.
    */
   public static String getKeyPrefix() {
      return "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * Saves the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
    * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
    * carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         boolean error = false;

         try {
            this.loader.save(this, filename);
         } catch (IOException e) {
            e.printStackTrace();
            error = true;
         }

         if(!error) {
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every status change goes through here so that the field and the preferences stay in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent saved = new Intent();
      saved.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.broadcast.PLAYLIST_SAVED");
      saved.addCategory(Intent.CATEGORY_DEFAULT);
      saved.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(saved);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences sp = this.getSharedPreferences("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor spe = sp.edit();
         if(spe != null) {
            spe.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value.
            spe.commit();
         }
      }

   }

   /**
    * The STATUS extra is the current status field, so callers set the failure status before
    * calling this; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent rejected = new Intent();
      rejected.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.broadcast.ERROR");
      rejected.addCategory(Intent.CATEGORY_DEFAULT);
      rejected.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         rejected.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         rejected.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(rejected);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading as well as LOADING itself.
    */
   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      // EXPANDING counts as saving as well as SAVING itself.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here so it exists before any intent reaches onHandleIntent or a broadcast method.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled when the service is destroyed, except
      // while the status is SAVING.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         if("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.LOAD".equals(action)) {
            // Status stays LOADING through the read; loadPlaylist replaces it except when the
            // loader is cancelled.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to one day in milliseconds; intents from buildLoadIntent
            // carry 0 instead.
            long maxAge = intent.getLongExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // An empty or absent filename fails before any file access.
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after the load, so a cancel that arrived during the read wins even if a
            // playlist came back; loadedPlaylist then keeps its previous value.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            if(playlist != null) {
               broadcast = new Intent();
               broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.broadcast.PLAYLIST_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Only a successful, uncancelled load replaces the shared playlist.
               loadedPlaylist = playlist;
               broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME", filename);
               broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(broadcast);
            } else {
               broadcast = new Intent();
               broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The status name tells receivers why nothing loaded, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.STATUS", this.status.name());
               broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcast);
            }
         } else if("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND rebuilds the loaded playlist from four string-array resources whose ids come
            // from the intent extras.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = loadedPlaylist;
            if(pl != null) {
               String requestingPlaylistId = pl.id;
               // Ids default to 0 when absent, so the sender must supply all four for
               // getStringArray to find the arrays.
               int filesResId = intent.getIntExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME");
               // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not
               // empty. A null filename still passes this test and is then rejected by
               // savePlaylist as ERROR_SAVING.
               boolean save = !"".equals(filename) && intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, pl.id);
                  return;
               } else if(pl != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The loaded playlist's current index, shuffle, position and repeat
                        // settings are copied into the expander before expand runs.
                        this.expander.currentIndex = pl.currentIndex;
                        this.expander.shuffle = pl.shuffle;
                        this.expander.currentPosition = pl.currentPosition;
                        this.expander.repeat = pl.repeat;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                     }
                  }
               }

               // Cancellation during expand is checked before the result is used, so a cancelled
               // expansion never replaces loadedPlaylist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, requestingPlaylistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expanded = new Intent();
                  expanded.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expanded.addCategory(Intent.CATEGORY_DEFAULT);
                  loadedPlaylist = expandedPlaylist;
                  expanded.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(expanded);

                  // PLAYLIST_EXPANDED is broadcast before the save, so receivers can get it
                  // followed by PLAYLIST_SAVED or an error for the same request.
                  if(save) {
                     this.savePlaylist(expandedPlaylist, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, requestingPlaylistId);
                  return;
               }
            } else {
               // No playlist has been loaded, so there is nothing to expand, and the error carries
               // neither a filename nor an id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
         } else if("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever loadedPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            Playlist toSave = loadedPlaylist;
            String saveFilename = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME");
            this.savePlaylist(toSave, saveFilename);
         } else if("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.CANCEL".equals(action)) {
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread as soon as the intent arrives, while queued intents
      // wait for onHandleIntent, so CANCEL is acted on here instead of waiting its turn.
      if(intent != null) {
         String action = intent.getAction();
         if("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614554122_27db71a72e.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which again cancels any pending or running loader or
            // expander.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still passed to the superclass and queued, so it reaches
      // onHandleIntent, where its branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
