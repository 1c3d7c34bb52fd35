/*
 * Checks the track info dialog and the set-as-sound items of a row's context menu for bundled,
 * remote and live tracks. Before each opening, the media store authority is pointed at
 * PathMediaStore, so each sound the app sets becomes a row the tests can read. TestServer answers
 * the remote port, or noServer takes it and answers nothing. The sound tests walk the permission
 * flow (the write-settings prompt and its Settings screen, then the storage permission) and
 * finally check that each default sound points to a row whose path is a copy of the track in the
 * matching public folder.
 */
package com.valdador.lagurhomaterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info and setting a track as the ringtone, notification sound or alarm sound, used through
 * a track's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The prefix of SetRingtoneService's broadcast actions; tests add RINGTONE_SET or ERROR to it.
     */
    private static final String SERVICE = "com.valdador.lagurhomaterbaik.SetRingtoneService.";
    private final AppHost host = new AppHost();
    /**
     * A new provider for every test, so rows from one test never reach another.
     */
    private final PathMediaStore mediaStore = new PathMediaStore();

    /**
     * The media store as an app that targets Android 9, as this one does, finds it: it takes the
     * path of a file. (Robolectric's own media store refuses a path from any app.)
     */
    public static class PathMediaStore extends ContentProvider {
        /**
         * Every inserted row in order; a row's id is its 1-based position here.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert gets id 1, and rows.get(id
            // - 1) finds it again.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert keeps data; the other operations return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openApp() {
        // Registered before the host opens, so the app's resolver finds this provider for
        // MediaStore.AUTHORITY from the start.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        host.open();
    }

    /**
     * Takes the server's port, waiting while another run holds it, and drops every connection
     * there unanswered, as when no server answers.
     */
    private static ServerSocket noServer() throws Exception {
        // Uses the same retry as TestServer.start: 121 binds, 500 ms apart.
        for (int attempt = 0; ; attempt++) {
            try {
                ServerSocket port = new ServerSocket(TestServer.PORT, 50, InetAddress.getByName("localhost"));
                new Thread(() -> {
                    while (true) {
                        try {
                            // Each connection is closed as soon as it is accepted; once the socket
                            // itself is closed, accept throws and the thread ends.
                            port.accept().close();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }).start();
                return port;
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Returns the track info dialog (dialog 2), which must be showing. */
    private Dialog infoDialog() {
        // getDialogById gives the managed dialog the activity created under that id.
        Dialog dialog = shadowOf(host.activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String infoText(int viewId) {
        return ((TextView) infoDialog().findViewById(viewId)).getText().toString();
    }

    private boolean infoShows(int viewId) {
        return infoDialog().findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private void assertInfoHides(int... viewIds) {
        for (int id : viewIds) {
            // The message is the view's resource entry name, so a failure names the view that was
            // visible.
            assertFalse(host.activity.getResources().getResourceEntryName(id), infoShows(id));
        }
    }

    /** Turns the app's "Modify system settings" switch, which Settings.System.canWrite reads. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED turns the switch off and MODE_ALLOWED turns it on, for this app's uid and
        // package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleTagAndDescription() throws Exception {
        // The retriever knows a file by its descriptor, which is new on each open: key the
        // descriptors by their offset in the package, which tells the bundled files apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package offset " + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio565144/track_1.ogg");
        // Gives the data source of track_1.ogg a title tag, so the retriever reads "Hymn at dawn"
        // when the app opens that asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Hymn at dawn");
        file.close();

        host.chooseContextItem(0, R.string.audio_context_menu_track_info);
        // The progress dialog was shown first, then removed (Robolectric's removeDialog forgets a
        // managed dialog without dismissing it).
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The progress dialog is second-to-last in the shown list, because the info dialog is
        // shown after it.
        assertEquals(host.activity.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) shown.get(shown.size() - 2)).getMessage());
        assertNull(shadowOf(host.activity).getDialogById(3));

        assertEquals("Track info", shadowOf((AlertDialog) infoDialog()).getTitle());
        // The title text is the playlist title, a blank line, then the tag title.
        assertEquals("Morning hymn\n\nHymn at dawn", infoText(R.id.title_text));
        assertEquals("A short hymn for the morning.", infoText(R.id.description_text));
        assertTrue(infoShows(R.id.description_heading));
        // The track has no artist, album or year tags, so each of these headings, lines and texts
        // stays hidden.
        assertInfoHides(R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageOrTheTrackAsItIsWhenNoServerAnswers() throws Exception {
        // The server runs only while the menu item is chosen; closing it after the info is
        // gathered does not change the dialog.
        try (TestServer server = TestServer.start()) {
            host.chooseContextItem(3, R.string.audio_context_menu_track_info);
        }
        // The song title from the live stream's status page follows the track title after a blank
        // line.
        assertEquals("Live radio\n\nLive radio song", infoText(R.id.title_text));
        // The status fields show as listeners with unique listeners in brackets, then peak, max
        // and bitrate, under a "Stream is online" line.
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 50\n"
                + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
        assertTrue(infoShows(R.id.shoutcast_heading));

        // Later, with no server answering. (Robolectric shows a managed dialog again without
        // preparing it, so the app is opened afresh.)
        host.close();
        host.open();
        // With the port taken and every connection dropped, the info falls back to the playlist
        // title and description, with no status section.
        try (ServerSocket port = noServer()) {
            host.chooseContextItem(3, R.string.audio_context_menu_track_info);
        }
        assertEquals("Live radio", infoText(R.id.title_text));
        assertEquals("A live radio stream of hymns.", infoText(R.id.description_text));
        assertInfoHides(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenMakesTheTrackTheDefaultSoundOfEachType() {
        // With the switch off, choosing a sound first asks for permission to write settings.
        allowWriteSettings(false);
        host.chooseContextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        // The positive button opens the MANAGE_WRITE_SETTINGS screen, started for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity screen = shadowOf(host.activity);
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // The user allows it there and comes back: storage is asked for next, and refused.
        allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet the flow goes on to the storage request, so it
        // follows the switch turned on above and not the result code.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Refusing storage leaves the default ringtone unset and inserts no row.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(mediaStore.rows.isEmpty());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These three arrays are matched by index: menu item, ringtone type and public folder.
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < items.length; i++) {
            host.chooseContextItem(0, items[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track_1.ogg");
            // The sound URI's id, less one, finds the inserted row, whose DATA path must be the
            // copy of the track in that type's folder.
            assertEquals(copy.getPath(), mediaStore.rows.get((int) ContentUris.parseId(sound) - 1)
                    .getAsString(MediaStore.MediaColumns.DATA));
            // The copy's length equals the bundled asset's length.
            assertEquals(new File("src/main/assets/Audio565144/track_1.ogg").length(), copy.length());
        }

        // A live stream cannot become a sound, and the toast names the kind of sound asked for.
        host.chooseContextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream,
                host.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileWithoutTagsShowsTheTrackAsItIs() {
        // Row 2 is the remote track; its info shows only the playlist title and description, with
        // no status section.
        host.chooseContextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Remote hymn", infoText(R.id.title_text));
        assertEquals("A hymn played from a remote server.", infoText(R.id.description_text));
        assertInfoHides(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void statusLinesKeepCommasInTheSongTitleAndAnythingElseGivesNoInformation() {
        // A leading space and a trailing newline are accepted, and everything after the sixth
        // comma is the song title, commas included.
        assertEquals("Hymns, old and new", ShoutcastInfo.parse(" 3,1,7,50,2,128,Hymns, old and new\n").getSongTitle());
        // Text that is not a status line gives the shared empty instance, as assertSame checks.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("Sign in first"));
        // Six fields with no song title give the empty instance too, and so does a non-numeric
        // field.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("3,1,7,50,2,128"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("3,1,seven,50,2,128,Live radio song"));
    }

    @Test
    public void aCopyThatFailsIsReportedAndChangesNoSound() throws Exception {
        List<String> reports = new ArrayList<>();
        // Records the action of every RINGTONE_SET or ERROR broadcast, in order.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction());
            }
        }, filter);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The remote track's copy fails while the port drops every connection: one ERROR broadcast
        // arrives, and there is no RINGTONE_SET, no notification sound and no row.
        try (ServerSocket port = noServer()) {
            host.chooseContextItem(2, R.string.audio_context_menu_notification_sound);
        }
        assertEquals(List.of(SERVICE + "ERROR"), reports);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void aDeviceWithoutPhoneServiceOffersNoRingtoneButStillSetsTheOtherSounds() {
        // With no phone type, row 0's menu lacks the ringtone item, yet the alarm sound is still
        // set with one row inserted.
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = host.contextMenu(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertFalse(titles.contains(host.activity.getString(R.string.audio_context_menu_ringtone)));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseContextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(1, mediaStore.rows.size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
