/*
 * Checks how the playlist reaches the list: a first online start expands it and saves
 * Audio565144_playlist.json, later starts load that file, a stale or unreadable file is expanded
 * again, and with no network it is built at once and never saved. Tests open AppHost instances one
 * after another, closing one before opening the next, so what one run writes is what the next
 * reads. Some tests drive Audio565144_PlaylistManager directly by intent and read its status or
 * its error broadcasts, and one writes and reads a PlaylistFile without the activity.
 */
package com.valdador.lagurhomaterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading, expanding and saving the playlist, online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PLAYLIST_FILE = "Audio565144_playlist.json";
    private final AppHost host = new AppHost();

    /**
     * Static and given a host, so it also reads the list of a second AppHost opened in the same
     * test.
     */
    private static Playlist shownPlaylist(AppHost host) {
        return ((PlaylistAdapter) host.activity.recyclerView.getAdapter()).playlist;
    }

    private File playlistFile() {
        // The file sits in the app's private files directory, where openFileOutput and the
        // manager's load use the same name.
        return host.app.getFileStreamPath(PLAYLIST_FILE);
    }

    @Test
    public void onlineFirstStartExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() {
        host.open();
        assertTrue(playlistFile().exists());
        // The refresh item appears only when online, as the offline test confirms.
        assertNotNull(host.optionsMenu().findItem(R.id.refresh));
        // Two nexts select row 2 before closing, so the saved file records that selection.
        host.click(R.id.next);
        host.click(R.id.next);
        host.close();

        AppHost again = new AppHost();
        again.open();
        assertEquals(PlaylistStatus.SAVED, Audio565144_PlaylistManager.readStatus(again.activity));
        again.click(R.id.play);
        // Play on the second start gives row 2, so the selection made before closing came back
        // from the saved file.
        assertEquals("Remote hymn", again.text(R.id.track_title));
    }

    @Test
    public void staleOrUnreadableStoredPlaylistIsExpandedAgain() throws Exception {
        host.open();
        host.click(R.id.next);
        host.close();
        String json = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
        // 90,000,000 ms is 25 hours, a day and an hour before now; every timestamp field in the
        // JSON is rewritten to it.
        long dayAndHourAgo = System.currentTimeMillis() - 90000000L;
        Files.write(playlistFile().toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo)
                .getBytes(StandardCharsets.UTF_8));

        AppHost stale = new AppHost();
        stale.open();
        // The stale file was expanded again, so the selection of row 1 saved in it is dropped and
        // index 0 shows.
        assertEquals(0, shownPlaylist(stale).getCurrentIndex());
        stale.close();

        // Text that is not JSON makes a direct load report ERROR_LOADING.
        Files.write(playlistFile().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        host.app.startService(Audio565144_PlaylistManager.createLoadIntent(host.app, PLAYLIST_FILE));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio565144_PlaylistManager.readStatus(host.app));
        AppHost unreadable = new AppHost();
        unreadable.open();
        assertEquals(4, shownPlaylist(unreadable).size());
        // Opening afterwards still shows four tracks and rewrites the file, which again begins
        // with a JSON object.
        assertTrue(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8).startsWith("{"));
    }

    @Test
    public void refreshItemShowsProgressWhileThePlaylistExpands() {
        host.open();
        // Selects refresh the way the framework would deliver an options-panel choice.
        host.activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                host.optionsMenu().findItem(R.id.refresh));
        // While the expansion is pending the refresh item shows a ProgressBar; settle lets it
        // finish and remove the action view.
        assertTrue(host.optionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(host.optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio565144_PlaylistManager.readStatus(host.activity));
        assertEquals(4, host.activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void offlineThePlaylistIsBuiltAtOnceWithoutRefreshOrSaving() {
        // A null active network makes the device appear offline before the app opens.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        host.open();
        assertEquals(4, host.activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Audio565144", shownPlaylist(host).folder);
        assertNull(host.optionsMenu().findItem(R.id.refresh));
        host.tapRow(0);
        assertEquals("Morning hymn", host.text(R.id.track_title));
        host.close();
        // Closing writes no file while offline.
        assertFalse(playlistFile().exists());
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws Exception {
        // The loaded playlist reports folder Audio565144, not the full Audio565144/list given
        // here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio565144/list", "List");
        // Parallel arrays, one entry per track; the last gives each track's source kind, here one
        // asset and one remote URL.
        expander.setTracks(new String[]{"a.ogg", "http://localhost/b.ogg"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"ASSET", "REMOTE"});
        Playlist playlist = expander.build();
        // A non-zero index and a shuffled order make the round trip prove that both are kept.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are written into the private files directory so that load reads them like the
        // app's own file.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        try (FileOutputStream out = host.app.openFileOutput("list.json", 0)) {
            out.write(bytes.toByteArray());
        }

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "list.json");
        Playlist loaded = new Playlist(file, host.app);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Audio565144", loaded.folder);
    }

    @Test
    public void managerReportsErrorsAndCancelledLoads() {
        host.open();
        final List<String> statuses = new ArrayList<>();
        // Receives the manager's error broadcasts, whose action is its prefix plus
        // broadcast.ERROR, recording each status in arrival order.
        IntentFilter filter = new IntentFilter(Audio565144_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(Audio565144_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);

        // A load intent naming no file reports ERROR_LOADING.
        host.app.startService(new Intent(Audio565144_PlaylistManager.ACTION_LOAD, null, host.app,
                Audio565144_PlaylistManager.class));
        host.settle();
        // Cancel is sent before settle, while the load is still queued, so that load ends as
        // CANCELLED_LOADING.
        host.app.startService(Audio565144_PlaylistManager.createLoadIntent(host.app, PLAYLIST_FILE));
        host.app.startService(new Intent(Audio565144_PlaylistManager.ACTION_CANCEL, null, host.app,
                Audio565144_PlaylistManager.class));
        host.settle();
        // With no current playlist, an expand request reports ERROR_EXPANDING.
        Audio565144_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(Audio565144_PlaylistManager.ACTION_EXPAND, null, host.app,
                Audio565144_PlaylistManager.class));
        host.settle();

        assertEquals(List.of("ERROR_LOADING", "CANCELLED_LOADING", "ERROR_EXPANDING"), statuses);
    }
}
