/*
 * Drives the activity through an AppHost and checks the track list, the transport buttons, repeat
 * and shuffle, seeking, the row context menu and PLAY requests, reading back both the views and
 * the running AudioService. Each test acts by taps, clicks, menu choices or intents, lets queued
 * work run with settle or advance, then reads view text and visibility, service state and
 * position, and the activity's preferences. The expected titles follow the four rows: Morning
 * hymn, Evening hymn, Remote hymn and Live radio, at indices 0 to 3.
 */
package com.valdador.lagurhomaterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The track list and the player, used through the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void openApp() {
        // Runs before every test, so each one starts with the activity open; tests such as the
        // PLAY request test read host.running(AudioService.class) without tapping anything first.
        host.open();
    }

    /**
     * A row's state text is "Playing" or "Paused" for the current track and empty for other rows
     * or once stopped.
     */
    private String rowState(int index) {
        return ((android.widget.TextView) host.row(index).findViewById(R.id.track_row_state)).getText().toString();
    }

    @Test
    public void startShowsEveryTrackWithNothingPlaying() {
        // Before any tap no track is current: the title reads No track and only the play button
        // shows.
        assertEquals(4, host.activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Morning hymn", ((android.widget.TextView) host.row(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("Live radio", ((android.widget.TextView) host.row(3).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(host.visible(R.id.play));
        assertFalse(host.visible(R.id.pause));
    }

    @Test
    public void tappedTrackPlaysPausesResumesAndStops() {
        host.tapRow(1);
        assertEquals("Evening hymn", host.text(R.id.track_title));
        assertTrue(host.visible(R.id.pause));
        assertFalse(host.visible(R.id.play));
        // The seek bar's maximum is the track length in milliseconds, the same length the total
        // time shows as 0:03.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) host.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("Playing", rowState(1));
        // Only the current row carries a state; row 0 stays empty.
        assertEquals("", rowState(0));

        host.advance(1000);
        // The time reads minutes, a colon and two-digit seconds, so 1000 ms of play shows 0:01.
        assertEquals("0:01", host.text(R.id.time_current));

        host.click(R.id.pause);
        assertTrue(host.visible(R.id.play));
        assertEquals("Paused", rowState(1));

        host.click(R.id.play);
        assertTrue(host.visible(R.id.pause));
        assertEquals(AudioService.State.Playing, host.running(AudioService.class).getState());
        // Resuming keeps the position reached before the pause, at least 1000 ms, instead of
        // starting over.
        assertTrue(host.running(AudioService.class).getCurrentPosition() >= 1000);

        // Stop is an options-menu item; it clears the row state and brings back the play button.
        host.chooseOption(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.running(AudioService.class).getState());
        assertTrue(host.visible(R.id.play));
        assertEquals("", rowState(1));
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhileStoppedAndChangeTrackWhilePlaying() {
        // While stopped, next only moves the selection: two steps from the start select row 2, but
        // the title stays No track until play starts it.
        host.click(R.id.next);
        host.click(R.id.next);
        assertEquals("No track", host.text(R.id.track_title));
        host.click(R.id.play);
        assertEquals("Remote hymn", host.text(R.id.track_title));

        // While playing, next and prev switch the playing track at once: row 2 to 3, then back to
        // 2 and 1, with the row state following.
        host.click(R.id.next);
        assertEquals("Live radio", host.text(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Evening hymn", host.text(R.id.track_title));
        assertTrue(host.visible(R.id.pause));
        assertEquals("Playing", rowState(1));
    }

    @Test
    public void repeatButtonCyclesModesAndFinishedTracksFollowThem() {
        host.tapRow(0);
        // Going 100 ms past the track's end makes sure it has finished; from row 0 the player
        // moves on to row 1.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Evening hymn", host.text(R.id.track_title));

        // The first press of the repeat button selects repeating one track, and the toast, icon,
        // checked menu item and the ONE_TRACK value under REPEAT_MODE all agree.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Evening hymn", host.text(R.id.track_title));
        assertTrue(host.visible(R.id.pause));

        // The second press repeats all tracks, so finishing the last row (3) wraps to row 0.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(host.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        host.tapRow(3);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Morning hymn", host.text(R.id.track_title));

        // The third press turns repeat off and stores OFF; finishing the last row then stops the
        // service instead of wrapping.
        host.click(R.id.indicator_repeat);
        assertEquals(host.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        host.tapRow(3);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, host.running(AudioService.class).getState());
        assertTrue(host.visible(R.id.play));
    }

    @Test
    public void shuffleButtonTogglesAndFinishedTracksFollowTheShuffleOrder() {
        // Shuffle on shows a toast, checks the menu item and stores SHUFFLE under PLAYLIST_MODE.
        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

        // Two repeat presses reach repeat-all, so a finished track always has a successor, even
        // when row 0 is last in the shuffle order.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        host.tapRow(0);
        Playlist playlist = host.running(AudioService.class).getPlaylist();
        // The expected successor is the entry after 0 in the shuffle order, wrapping with % 4: for
        // order [2, 0, 3, 1], 0 is at position 1, so next is order[2] = 3.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 4);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(playlist.getItem(next).title, host.text(R.id.track_title));

        host.click(R.id.indicator_shuffle);
        assertEquals(host.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(host.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        host.tapRow(0);
        SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; after settle the
        // service position, the time text and the bar all show 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, host.running(AudioService.class).getCurrentPosition());
        assertEquals("0:02", host.text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
    }

    @Test
    public void contextMenuPlaysATrackAndPausesReplaysOrStopsTheCurrentOne() {
        host.chooseContextItem(0, R.string.audio_context_menu_play);
        assertEquals("Morning hymn", host.text(R.id.track_title));
        // Row 1 is not the current track, so its menu offers no pause.
        assertFalse(menuHas(1, R.string.audio_context_menu_pause));

        // Playing 1500 ms first makes replay's reset to position 0 visible.
        host.advance(1500);
        host.chooseContextItem(0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.State.Paused, host.running(AudioService.class).getState());
        host.chooseContextItem(0, R.string.audio_context_menu_replay);
        assertEquals(0, host.running(AudioService.class).getCurrentPosition());
        host.chooseContextItem(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, host.running(AudioService.class).getState());
        assertTrue(host.visible(R.id.play));
    }

    /**
     * Builds the row's context menu and compares each item title with the string; contentEquals is
     * used because getTitle returns a CharSequence.
     */
    private boolean menuHas(int row, int titleResId) {
        android.view.Menu menu = host.contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (host.activity.getString(titleResId).contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForTheManagerToLoadIt() {
        AudioService service = host.running(AudioService.class);
        Playlist playlist = service.getPlaylist();
        // With the service's playlist cleared, the request names a playlist the service does not
        // hold, so playback waits for the manager to load it through the request's load intent.
        service.setPlaylist(null);
        host.app.startService(playRequest(playlist.id, 1));
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening hymn", service.getNowPlayingText());
        // Playback starts at track 1 of the reloaded playlist once settle lets the load finish.
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));

        host.chooseOption(R.id.stop);
        service.setPlaylist(null);
        // The second request goes straight to onStartCommand, and auto-resume is turned off before
        // the load can finish; the service then stays stopped.
        service.onStartCommand(playRequest(playlist.id, 2), 0, 1);
        service.setAutoResume(false);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    /**
     * A PLAY request as the activity makes it for a track whose download ends later.
     */
    private Intent playRequest(String playlistId, int trackIndex) {
        // Carries the track index, the playlist id, the manager's action prefix, and a
        // PendingIntent whose intent starts the manager loading the stored playlist file, with a
        // request code from IdGenerator.nextId.
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        intent.putExtra("com.valdador.lagurhomaterbaik.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.valdador.lagurhomaterbaik.extra.PLAYLIST_ID", playlistId);
        intent.putExtra("com.valdador.lagurhomaterbaik.extra.PLAYLIST_MANAGER_PREFIX",
                Audio565144_PlaylistManager.getActionPrefix());
        intent.putExtra("com.valdador.lagurhomaterbaik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app,
                IdGenerator.nextId(), Audio565144_PlaylistManager.createLoadIntent(host.app, "Audio565144_playlist.json"), 0));
        return intent;
    }

    private int repeatIcon() {
        // Returns the resource the repeat button's drawable was created from, as Robolectric's
        // shadow records it.
        return shadowOf(((ImageButton) host.activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId();
    }

    private android.content.SharedPreferences prefs() {
        // The activity's preferences file is named after the activity class; mode 0 is
        // MODE_PRIVATE.
        return host.activity.getSharedPreferences("com.valdador.lagurhomaterbaik.AudioActivity", 0);
    }
}
