/*
 * Plays the tracks of the current Playlist through one MediaPlayer at a time. It is driven by
 * start commands and by the player's prepared, completion and error callbacks. Each state or text
 * change is kept in fields, mirrored into the playlist when there is one, and sent as a local
 * broadcast. A PLAY for a playlist other than the current one is parked as a pending request. It
 * resumes when a playlist manager hands the loaded playlist to the static instance on the main
 * thread. Bound clients reach the service through a ServiceBinder.
 */
package com.valdador.lagurhomaterbaik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and broadcasts its state, the now playing
 * text, seeks, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState broadcasts the constant's name, so renaming a constant changes the value receivers
     * get.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Start-command actions. onStartCommand ignores any other action.
     */
    public static final String ACTION_START = "com.valdador.lagurhomaterbaik.audio.action.START";
    public static final String ACTION_PLAY = "com.valdador.lagurhomaterbaik.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.valdador.lagurhomaterbaik.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.valdador.lagurhomaterbaik.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.valdador.lagurhomaterbaik.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.valdador.lagurhomaterbaik.audio.action.NEXT";

    private static final String EXTRA_PREFIX = "com.valdador.lagurhomaterbaik.extra.";
    /**
     * Every extra key and broadcast action is a prefix plus a suffix; for example, STATE_CHANGED
     * is sent as com.valdador.lagurhomaterbaik.broadcast.STATE_CHANGED.
     */
    private static final String BROADCAST_PREFIX = "com.valdador.lagurhomaterbaik.broadcast.";

    /**
     * The running service, which playlists loaded by a playlist manager are handed to.
     */
    private static AudioService instance;

    /**
     * Position in milliseconds at which the next prepared track starts.
     */
    public int startPosition;

    /**
     * Null until setPlaylist or a hand-over sets it. play, PREVIOUS and NEXT do nothing without
     * it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * startTrack creates a new player for each track, and releasePlayer sets it to null. prepared
     * tells whether the player may be queried, sought or resumed.
     */
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Set to true by every waiting PLAY request and changed by setAutoResume. A handed-over
     * playlist is played only while it is true.
     */
    private boolean autoResume;
    /**
     * Non-null only while a PLAY request waits for its playlist. pendingTrackIndex keeps the index
     * that was asked for, with -1 meaning none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a request waits and the request named a manager prefix.
     * clearPendingTrack unregisters it.
     */
    private BroadcastReceiver managerErrorReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager, on its worker thread, when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Managers call in from a worker thread, so the hand-over is posted to the main looper, where
     * the player and fields are used. If no service exists by then, the playlist is dropped.
     */
    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPendingTrack(loaded);
                }
            }
        });
    }

    /**
     * Plays the track that a PLAY request asked for once its playlist has been loaded, unless
     * auto-resume has been turned off meanwhile.
     */
    private void playPendingTrack(Playlist loaded) {
        // A playlist with another id, or one that arrives with no request pending, is ignored.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            // clearPendingTrack resets only the id, so pendingTrackIndex can still be read below.
            // The request is dropped even when autoResume is off, so a later hand-over cannot
            // start it.
            clearPendingTrack();
            if (autoResume) {
                playlist = loaded;
                play(pendingTrackIndex);
            }
        }
    }

    private void clearPendingTrack() {
        pendingPlaylistId = null;
        if (managerErrorReceiver != null) {
            broadcastManager.unregisterReceiver(managerErrorReceiver);
            managerErrorReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance is how handOver reaches this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        clearPendingTrack();
        releasePlayer();
        // Cleared only while it still points at this object, so an instance stored later is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Waits when the request names a playlist that is not the current one, or when there
            // is no current one. Without an id the current playlist plays. Example: with playlist
            // a loaded, PLAY with id b and index 3 parks b and 3.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, trackIndex);
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pauses only from Playing. During Preparing the player has not started, so a pause
            // then is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // While stopped only the selection moves; otherwise the new track plays.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.movePrevious();
                }
                if (state != State.Stopped) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist manager to load the playlist that a PLAY request names, and keeps the
     * request until the manager hands the playlist over or reports an error.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex) {
        // A newer request replaces any earlier one and removes its error receiver.
        clearPendingTrack();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        // Forced on so the hand-over plays the track, unless setAutoResume turns it off first.
        autoResume = true;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            managerErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent errorIntent) {
                    clearPendingTrack();
                }
            };
            // The manager reports failures as its prefix plus broadcast.ERROR. Any such error
            // drops the pending request.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerErrorReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // Sending the manager's intent starts the load. A cancelled intent can never lead
                // to a hand-over, so the request is dropped at once.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingTrack();
            }
        }
    }

    /**
     * Plays the track at the index, or the playlist's current track for an invalid index. A
     * paused track resumes, and a track that is already playing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // An invalid index, such as the -1 default when TRACK_INDEX is absent, falls back to the
        // current index.
        int index = playlist.isValidIndex(trackIndex) ? trackIndex : playlist.getCurrentIndex();
        AudioItem track = playlist.getItem(index);
        // A prepared player already holds the same url (compared trimmed, without trailing slashes
        // and ignoring case). A paused track then resumes and a playing one goes on, with no new
        // player. A track still Preparing is not prepared, so it is started again.
        if (track != null && prepared && AudioItem.isSame(track, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Releasing first also resets prepared, so position and duration read -1 until the new
        // track is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // With no item at the index, the service reports Stopped and sends no error broadcast.
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String fileName = currentItem.url;
                // Asset urls are relative to the playlist's folder; for example, folder songs and
                // url a.mp3 open songs/a.mp3.
                if (playlist.folder != null && !playlist.folder.isEmpty()) {
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                // The offset and length select the asset's bytes inside the packaged file. The
                // descriptor may be closed once setDataSource returns.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        // Falls back to the url when the title is null or empty.
        setNowPlayingText(currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : currentItem.url);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // Preparing is announced before prepareAsync, which returns at once. onPrepared or onError
        // completes the change later.
        setState(State.Preparing);
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops and reports that the current track could not be played.
     */
    private void fail() {
        // The error message names the track's title, which is empty when there is no current item.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // startPosition is never reset here, so it applies to every track prepared after it is
        // set, not only the next one.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When moveNext reports that there is no next track, playback stops.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding only the playlist sees it
            // too.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Moves the current track to the position in milliseconds.
     */
    public void seekTo(int position) {
        // Before preparation the seek is dropped and no POSITION_CHANGED broadcast is sent.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Returns the play position in milliseconds, -1 before the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the track's length in milliseconds, -1 before the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Returns whether the current track comes over the network rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped. getRepeatMode then reports OFF and
        // getShuffleMode reports SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
