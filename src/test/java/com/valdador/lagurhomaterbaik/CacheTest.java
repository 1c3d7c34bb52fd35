/*
 * Tests the offline cache through an AppHost, mostly by choosing items in the context menu of the
 * remote track's row, with a local TestServer serving that track. Before each test the static
 * cache registry is cleared and a fresh server is started, and the server is closed afterwards.
 * Tests that call host.settle run the app to completion. Tests that call choose or host.deliver
 * step it only part way, so they can observe intermediate states such as QUEUED or DOWNLOADING.
 * Cache files are written with AudioCacheMap.save or DataOutputStream and read back with load, so
 * tests can prepare or inspect them directly.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline audio cache, used through the activity: downloading, cancelling and deleting the
 * remote track's file, and the cache files that remember them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The remote track on the test server; the cache derives the local file path from this exact
     * string through makePath.
     */
    private static final String URL = "http://localhost:18765/remote_track.ogg";
    /**
     * Prefix of the extra keys in FileDownloader requests and in the cache's error broadcasts.
     */
    private static final String EXTRA = "com.example.lagurhomaterbaik.extra.";
    /**
     * Index of the remote track's row, counted from 0 as AppHost.row counts.
     */
    private static final int REMOTE = 2;
    /**
     * Tests that simulate reopening the app replace this with a new AppHost.
     */
    private AppHost host = new AppHost();
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        // Static fields outlive a test in the same JVM, so the registry is cleared before anything
        // else runs.
        newProcess();
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Forgets the cache maps that the app keeps in memory, as a new process of the app does. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    private AudioCacheService cache() {
        // Null until the app has created the service, so these helpers are usable only after
        // host.open.
        return host.running(AudioCacheService.class);
    }

    private CacheItem item() {
        return cache().getItem(URL);
    }

    private File cachedFile() {
        return new File(cache().cache.makePath(URL));
    }

    private File partFile() {
        // Sibling with a ".part" suffix; the tests wait for it while a download runs and check
        // that it is gone afterwards.
        return new File(cachedFile() + ".part");
    }

    private MenuItem menuItem(int titleResId) {
        Menu menu = host.contextMenu(REMOTE);
        for (int i = 0; i < menu.size(); i++) {
            if (host.activity.getString(titleResId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // A null result lets tests assert that the menu lacks an item.
        return null;
    }

    /** Chooses an item of the remote track's context menu without waiting for the app. */
    private void choose(int titleResId) {
        host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menuItem(titleResId));
    }

    private void download() {
        host.chooseContextItem(REMOTE, R.string.audio_context_menu_download);
    }

    /** A download request of the remote track for FileDownloader, as AudioCacheService makes it. */
    private Intent request(String toPath, String cacheFileName, long timestamp) {
        // No action is set; the cancel test uses FileDownloader.ACTION_CANCEL instead, and the
        // TIMESTAMP extra places each request before or after a cancel.
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", URL);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
        return intent;
    }

    @Test
    public void downloadKeepsTheFileAndANewProcessLoadsTheSavedMap() throws Exception {
        host.open();
        download();
        File file = cachedFile();
        assertEquals(cache().cache.getDirectory(), file.getParent());
        // Equal length to the bundled resource shows that the whole body was written, not just
        // part of it.
        assertEquals(new File("src/test/resources/www/remote_track.ogg").length(), file.length());
        assertEquals(CacheItem.State.DOWNLOADED, item().state);
        assertTrue(item().downloaded);
        assertEquals(file.getPath(), item().filePath);
        assertTrue(host.activity.getFileStreamPath("audio_cache.dat").exists());
        // Reads the saved file directly, so the result does not depend on the service's in-memory
        // map.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(URL));

        host.close();
        // Clearing the registry and using a new host means the second open can see the download
        // only through the saved file.
        newProcess();
        host = new AppHost();
        host.open();
        assertTrue(cache().isCached(URL));
        assertEquals(file.getPath(), item().filePath);
        // The delete item appears only for a track that the cache still holds.
        assertNotNull(menuItem(R.string.audio_context_menu_delete_download));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        host.open();
        // A single menu choice both downloads and starts playback, and settle runs both to the
        // end.
        host.chooseContextItem(REMOTE, R.string.audio_context_menu_download_and_play);
        assertTrue(cachedFile().exists());
        assertEquals(AudioService.State.Playing, host.running(AudioService.class).getState());
        assertEquals("Remote hymn", host.text(R.id.track_title));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // The server sends half the body and then blocks until release is counted down, keeping
        // the download in progress long enough to cancel it.
        server.reply = TestServer.Reply.HALF_THEN_WAIT;
        host.open();
        choose(R.string.audio_context_menu_download);
        // deliver starts the download without running it to the end; the download then proceeds
        // off the main looper, so the loop polls in real time.
        host.deliver();
        long end = System.currentTimeMillis() + 10000;
        // Exits once either the part file exists or the item reports DOWNLOADING, and fails after
        // 10 seconds; idling the main looper lets posted state changes reach the item.
        while (!partFile().exists() && item().state != CacheItem.State.DOWNLOADING) {
            assertTrue("The download does not start", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        choose(R.string.audio_context_menu_cancel_download);
        host.deliver();
        // Releasing the server only after the cancel lets the blocked read return, so the
        // downloader can notice the cancel and finish.
        server.release.countDown();
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, item().state);
        assertFalse(cachedFile().exists());
        assertFalse(partFile().exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() {
        host.open();
        download();
        host.chooseContextItem(REMOTE, R.string.audio_context_menu_delete_download);
        assertFalse(cachedFile().exists());
        assertEquals(CacheItem.State.READY, item().state);
        assertFalse(item().downloaded);
        assertNull(menuItem(R.string.audio_context_menu_delete_download));
    }

    @Test
    public void downloadingACachedTrackAgainLeavesTheServiceOutOfTheForeground() {
        host.open();
        download();
        download();
        assertTrue(cachedFile().exists());
        // A second download of a track that is already cached must not leave the service in the
        // foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsAnErrorAndKeepsNoFile() {
        host.open();
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.lagurhomaterbaik.AudioCache.broadcast.ERROR");
        // The category must be listed so the filter matches broadcasts that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        for (TestServer.Reply reply : new TestServer.Reply[] {TestServer.Reply.HTML_PAGE, TestServer.Reply.NOT_FOUND}) {
            server.reply = reply;
            choose(R.string.audio_context_menu_download);
            // Checked before settling: the menu choice queues the item at once.
            assertEquals(CacheItem.State.QUEUED, item().state);
            host.settle();
            // The same item is reused across replies, so this also shows that a second attempt
            // after an error reaches ERROR again.
            assertEquals(reply.name(), CacheItem.State.ERROR, item().state);
            assertFalse(reply.name(), item().downloaded);
            assertFalse(reply.name(), cachedFile().exists());
            assertFalse(reply.name(), partFile().exists());
            // The newest broadcast belongs to the reply just tried.
            Intent error = errors.get(errors.size() - 1);
            assertEquals(reply.name(), URL, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(reply.name(), error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
        }
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillUnpinsTheItem() {
        host.open();
        download();
        AudioCacheService service = cache();
        AudioCacheMap map = service.cache;
        File file = cachedFile();
        choose(R.string.audio_context_menu_delete_download);
        // Destroying the service while the delete is still pending checks that the delete still
        // updates the map reference kept above.
        service.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertFalse(map.isCached(URL));
    }

    @Test
    public void aCacheFileThatIsNotCurrentLoadsAgainWhenAskedAgain() throws Exception {
        host.open();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://a/first.ogg", "/cache/first.ogg");
        other.save(host.app, "other_cache.dat");
        loadCache("other_cache.dat");
        other.setPath("http://a/second.ogg", "/cache/second.ogg");
        other.save(host.app, "other_cache.dat");
        // The file changed after the first load, so this second load must read it again rather
        // than return the earlier copy.
        loadCache("other_cache.dat");
        assertTrue(AudioCacheService.getCache("other_cache.dat").isTracked("http://a/second.ogg"));
    }

    private void loadCache(String fileName) {
        Intent intent = new Intent("com.example.lagurhomaterbaik.AudioCache.action.LOAD_CACHE", null,
                host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void activityCacheFileIsMergedAndADownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("http://a/shared.ogg", "/cache/shared.ogg");
        shared.setPinned("http://a/shared.ogg", true);
        // The shared file and the activity's own file both exist before the app opens.
        shared.save(host.app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath("http://a/own.ogg", "/cache/own.ogg");
        own.setPinned("http://a/own.ogg", true);
        own.setState("http://a/own.ogg", CacheItem.State.DOWNLOADED);
        own.save(host.app, "Audio565144_cache.dat");
        host.open();
        // Opening merges the activity's file into the shared one and removes it.
        assertFalse(host.app.getFileStreamPath("Audio565144_cache.dat").exists());

        // This request names a different cache file, so the download must be recorded there and
        // not in the service's own map (checked at 917).
        host.app.startService(request(cachedFile().getPath(), "other_cache.dat", System.currentTimeMillis()));
        host.settle();
        AudioCacheMap other = AudioCacheMap.load(host.app, "other_cache.dat");
        assertTrue(other.isCached(URL));
        assertEquals(cachedFile().getPath(), other.getPath(URL));
        assertFalse(cache().isTracked(URL));

        host.close();
        // After close, the shared file must keep its own entry and hold the merged one with its
        // DOWNLOADED state.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertEquals("/cache/shared.ogg", saved.getPath("http://a/shared.ogg"));
        assertTrue(saved.isCached("http://a/own.ogg"));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState("http://a/own.ogg"));
    }

    @Test
    public void openingTheAppUnpinsADownloadWhoseFileIsGone() {
        host.open();
        download();
        host.close();
        // The file is deleted while the app is closed; getCache still works because the registry
        // was not cleared.
        assertTrue(new File(AudioCacheService.getCache("audio_cache.dat").getPath(URL)).delete());
        host = new AppHost();
        host.open();
        // The reopened app keeps tracking the item but no longer counts it as downloaded.
        assertTrue(cache().isTracked(URL));
        assertFalse(item().downloaded);
        assertNull(menuItem(R.string.audio_context_menu_delete_download));
    }

    @Test
    public void cancelStopsOnlyTheDownloadsOfItsUrlRequestedBeforeIt() {
        host.open();
        long cancelTime = System.currentTimeMillis();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", URL);
        cancel.putExtra(EXTRA + "TIMESTAMP", cancelTime);
        File earlier = new File(cache().cache.getDirectory(), "earlier.ogg");
        File later = new File(cache().cache.getDirectory(), "later.ogg");
        // The cancel is sent first, carrying cancelTime; a request stamped cancelTime - 1 must be
        // skipped and one stamped cancelTime + 1 must download.
        host.app.startService(cancel);
        host.app.startService(request(earlier.getPath(), null, cancelTime - 1));
        host.app.startService(request(later.getPath(), null, cancelTime + 1));
        host.settle();
        assertFalse(earlier.exists());
        assertTrue(later.exists());
    }

    @Test
    public void anUnreadableCacheFileIsReplacedByTheNextSave() throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE))) {
            out.writeInt(1);
            out.writeUTF(URL);
            out.writeUTF("/cache/remote_track.ogg");
            // A state name that is not a CacheItem.State constant makes the record unreadable.
            out.writeUTF("NO_SUCH_STATE");
            out.writeBoolean(true);
            out.writeInt(0);
        }
        host.open();
        // The unreadable file leaves the map empty instead of failing the open.
        assertFalse(cache().isTracked(URL));
        download();
        // The next save overwrites the bad file, so loading it works again.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(URL));
    }

    @Test
    public void savedMapLoadsBackAndOnlyAnItemWithBothTheFlagAndAPathIsCached() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPinned("pinned-without-path", true);
        map.setPath("path-without-pin", "/cache/b.ogg");
        map.setState("path-without-pin", CacheItem.State.CANCELLED);
        map.setPath("both", "/cache/c.ogg");
        map.setPinned("both", true);
        map.save(host.app, "map.dat");
        AudioCacheMap loaded = AudioCacheMap.load(host.app, "map.dat");
        // A pinned item without a path is not cached, and neither is a path without a pin; only
        // "both" qualifies, while the state of an unpinned item still loads back.
        assertFalse(loaded.isCached("pinned-without-path"));
        assertFalse(loaded.isCached("path-without-pin"));
        assertEquals(CacheItem.State.CANCELLED, loaded.getState("path-without-pin"));
        assertTrue(loaded.isCached("both"));
    }
}
