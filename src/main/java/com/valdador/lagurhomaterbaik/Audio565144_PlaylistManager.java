/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each step's
 * status is saved under the key STATUS in a private SharedPreferences file, so other components
 * can query it through readStatus, and each outcome is reported by a local broadcast. The working
 * playlist lives in the static currentPlaylist. LOAD or setCurrentPlaylist fills it, EXPAND
 * replaces it with the expanded result, and SAVE writes it to a file. CANCEL is handled in
 * onStartCommand on the main thread, because onHandleIntent would see it only after the queued
 * work had finished.
 */
package com.valdador.lagurhomaterbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valdador.lagurhomaterbaik.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565144_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.valdador.lagurhomaterbaik.Audio565144.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valdador.lagurhomaterbaik.Audio565144.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.valdador.lagurhomaterbaik.Audio565144.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valdador.lagurhomaterbaik.Audio565144.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdador.lagurhomaterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; LOAD uses this when its intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // A max age of 0 disables the staleness check.
    private static final long MAX_AGE_MILLISECS_ALL = 0L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever file object is loading or saving, so cancellation and onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The field is static, so the playlist outlives this service instance between intents. Reads
     * and writes are not synchronized.
     */
    private static Playlist currentPlaylist = null;

    public Audio565144_PlaylistManager () {
        super("Audio565144_PlaylistManager");
    }

    /**
     * The prefix ends with a dot. The preferences file name is this prefix with that last
     * character removed, both here and in setStatus.
     */
    public static String getActionPrefix() {
        return "com.valdador.lagurhomaterbaik.Audio565144.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1),
                MODE_PRIVATE);

        if (preferences!=null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status== PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status== PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status== PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Handles intents such as LOAD and EXPAND.
     * @param intent incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without changing the stored status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        String fileName;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String playlistId;
        boolean saveAfterExpansion;
        long maxAgeMillis;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0 here, which turns off the staleness check in loadPlaylist.
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // With an empty or null name the error broadcast carries ERROR_LOADING. A null name is
            // left out of the broadcast.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            playlist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel from any of the three sources overrides the status that loadPlaylist set
            // and is reported as CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers that read
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status sent here is the one loadPlaylist recorded, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The static field is copied once, so a concurrent setCurrentPlaylist cannot switch
            // playlists partway through the expansion.
            final Playlist tmpPlaylist = currentPlaylist;

            if (tmpPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = tmpPlaylist.id;

            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns saving off. A null name keeps the extra's value, so with the
            // flag set, savePlaylist later rejects the null name and reports ERROR_SAVING.
            saveAfterExpansion = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, tmpPlaylist.id);
                playlist = null;
            }
            else {
                if (tmpPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {

                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist inherits the source playlist's title,
                            // description, subtitle and artwork before expand builds the tracks.
                            playlistExpander.title = tmpPlaylist.title;
                            playlistExpander.description = tmpPlaylist.description;
                            playlistExpander.subtitle = tmpPlaylist.subtitle;
                            playlistExpander.artwork = tmpPlaylist.artwork;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                        else {
                            playlist = null;
                        }
                    }
                }
            }

            // A cancel that lands during expand is reported as CANCELLED_EXPANDING rather than as
            // an expansion error.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the snapshot taken before expansion, while currentPlaylist
                // below is replaced by the expanded playlist.
                AudioService.onPlaylistExpanded(tmpPlaylist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpansion) {
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
                    // status no longer reads EXPANDED.
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }


        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever currentPlaylist holds when the intent is handled. A null
            // playlist or name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing. Already taken care of by now.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so work already running on
        // the worker thread sees the flag. The flag is never reset on this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below. It is queued, and when it is
            // handled it reaches the empty branch in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file that is still idle or running is marked cancelled, except while a save is in
        // progress, so a write under way is not flagged as cancelled.
        if (status!= PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == FileState.IDLE || playlistFile.state == FileState.RUNNING)) {
            playlistFile.state = FileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.IDLE || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on stale, missing, failed or cancelled loads, and records the matching status
     * except on cancel. The caller handles the cancel case.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);

                // On cancel no status is set and playlist stays null. onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!playlistFile.isCancelled()) {
                    // A FAILED state without an exception returns null as ERROR_LOADING.
                    if (playlistFile.state == FileState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }

                    // With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the age
                    // 90000000 exceeds the limit, so the result is STALE and null. A negative age,
                    // from a timestamp in the future, is stale as well.
                    long ageInMillisecs = (currentTimeMillis - playlistFile.timestampMillis);
                    if (maxAgeMillis > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the fresh playlist before onHandleIntent
                        // publishes it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a LOAD intent that accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audio565144_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ALL);

        return intent;
    }

    /**
     * The field holds the status that broadcastError and NOT_LOADED send. commit writes
     * synchronously, which is acceptable on the worker thread, so readStatus elsewhere sees the
     * change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1),
                MODE_PRIVATE);

        if (preferences==null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor==null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        if (playlistToSave==null || fileName==null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the field, so cancelling or destroying the service now affects the save
        // rather than an earlier load.
        playlistFile = new Playlist.PlaylistFile(playlistToSave);

        if (playlistFile == null) return;

        try {
            DataOutputStream dataOutputStream = null;
            try {
                playlistFile.state = FileState.RUNNING;

                // openFileOutput in MODE_PRIVATE writes to the app's private storage and replaces
                // any existing file of that name.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                playlistFile.write(dataOutputStream);

                playlistFile.state = FileState.DONE;

            } catch (IOException e) {
                playlistFile.state = FileState.FAILED;
                // The exception is rethrown after the file is marked FAILED, so the outer catch
                // reports ERROR_SAVING.
                throw e;
            } finally {
                if (dataOutputStream != null) {
                    try {
                        // close sits in an inner finally, so the stream is closed even if flush
                        // throws. Either failure reaches the outer catch.
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVED is recorded only after the write, flush and close have all succeeded.
        setStatus(PlaylistStatus.SAVED);

        // Send local broadcast...
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status field, so callers set the status before calling.
     * Null name or id extras are left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Send local broadcast...
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName!=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
}
