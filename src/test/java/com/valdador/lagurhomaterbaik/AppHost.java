package com.valdador.lagurhomaterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's host: Robolectric plays Android. It opens the launcher activity, hands every intent
 * that the app starts or binds (pending intents included) to the real service, lets IntentService
 * and AsyncTask work finish, idles the main looper, and gives MediaPlayer the media info of a
 * source and the shared storage its mounted state, as a device would. Its test prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** Length of every track that MediaPlayer is given, as the bundled tracks are. */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio565144> controller;
    Audio565144 activity;
    /**
     * Keyed by class name: one controller per service class, as Android keeps a single instance of
     * each service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last handed to each service. A self-stop counts only when it names this id, as
     * with stopSelf(int).
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * AsyncTask work is queued here instead of running on a thread, so settle decides when it
     * runs.
     */
    private final Queue<Runnable> backgroundTasks = new ConcurrentLinkedQueue<>();
    /**
     * Counts across all services and is never reset within a host, so every start gets a new id.
     */
    private int startId;

    @Test
    public void start() {
        open();
        System.out.println(screen());
    }

    /**
     * Opens the launcher activity as Android does when the user taps the app's icon.
     */
    void open() {
        // A device has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This must come before the activity is built, so that no task it starts escapes the
        // queue.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // Every source reports TRACK_MILLIS length and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Registered before setup(), so that binds made while the activity starts up are answered.
        bindable(AudioService.class, "com.valdador.lagurhomaterbaik.audio.action.START");
        bindable(AudioService.class, "com.valdador.lagurhomaterbaik.audio.action.PLAY");
        // The action must equal the app's intent exactly. Its prefix differs from the audio
        // actions above.
        bindable(AudioCacheService.class, "com.example.lagurhomaterbaik.AudioCache.action.START");
        // The launcher intent comes from the package manager, so the activity opens as it does
        // from the app's icon.
        controller = Robolectric.buildActivity(Audio565144.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        // Services started during setup, and their background work, are finished before the test
        // looks at anything.
        settle();
    }

    /**
     * Leaves the app: the activity is stopped and destroyed, and so are the services.
     */
    void close() {
        // The activity is torn down first, so that work its teardown hands to the services still
        // reaches them.
        controller.pause().stop().destroy();
        settle();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Cleared so that running() returns null and a later start or bind creates a fresh
        // service.
        services.clear();
        settle();
    }

    /**
     * Makes binds with the given action reach the real service, which Android creates on bind.
     */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        // The service is created on its first bind. Both audio actions share the one instance that
        // service() keeps per class.
        Service service = service(intent.getComponent()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    private ServiceController<? extends Service> service(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /**
     * Returns the running service of the class, created when the app starts or binds it.
     */
    <T extends Service> T running(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    /**
     * Hands the intents that the app started to their services and idles the main looper, without
     * waiting for background work.
     */
    void deliver() {
        Looper mainLooper = Looper.getMainLooper();
        shadowOf(mainLooper).idle();
        // Each started intent is taken off the queue and given a new start id, as Android does.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = service(intent.getComponent());
            lastStartIds.put(intent.getComponent().getClassName(), ++startId);
            service.withIntent(intent).startCommand(0, startId);
            // Idling after each start lets intents the service starts in turn be picked up by this
            // same loop.
            shadowOf(mainLooper).idle();
        }
    }

    /**
     * Runs until the app has nothing left to do: intents handed on, IntentService and AsyncTask
     * work done, services that stopped themselves destroyed, the main looper idle.
     */
    void settle() {
        // The cap of 100 rounds makes an app that keeps scheduling work fail rather than hang.
        for (int round = 0; round < 100; round++) {
            deliver();
            for (Runnable task; (task = backgroundTasks.poll()) != null; ) {
                // poll also sees tasks queued by a running task, so chained AsyncTasks finish in
                // the same round.
                task.run();
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper, read here from the
                    // private field. onHandleIntent runs only when that paused looper is idled.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            services.entrySet().removeIf(entry -> {
                Service service = entry.getValue().get();
                boolean stopped = shadowOf(service).isStoppedBySelf()
                        && lastStartIds.get(entry.getKey()) == shadowOf(service).getStopSelfId();
                if (stopped) {
                    // Destroyed and removed, as Android does after a successful self-stop, so the
                    // next start creates a new instance.
                    entry.getValue().destroy();
                }
                return stopped;
            });
            // The app is settled only when the main looper, the task queue and the started-intent
            // queue are all empty at once.
            if (shadowOf(Looper.getMainLooper()).isIdle() && backgroundTasks.isEmpty()
                    && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("The app does not settle");
    }

    /**
     * Lets the given time pass on the device, then settles.
     */
    void advance(long millis) {
        // Main-looper tasks that fall due within the time run first; settle then handles what they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    View row(int index) {
        ViewGroup recycler = (ViewGroup) activity.findViewById(R.id.recycler);
        // The rows are the children of the recycler's first child, so index counts positions
        // within it.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(index);
    }

    void tapRow(int index) {
        row(index).performClick();
        settle();
    }

    /**
     * Opens a row's context menu as a long press does.
     */
    Menu contextMenu(int index) {
        // Builds the menu that a long press would show, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Chooses the item with the given title in a row's context menu.
     */
    void chooseContextItem(int index, int titleResId) {
        Menu menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by their title text, so the string resource must match the app's
            // menu title.
            if (activity.getString(titleResId).contentEquals(menu.getItem(i).getTitle())) {
                // With the context-menu feature, the activity passes the item to
                // onContextItemSelected.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No context menu item " + activity.getString(titleResId));
    }

    /**
     * Returns the options menu of the toolbar, prepared as when the user opens it.
     */
    Menu optionsMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Prepared first, so item visibility reflects the current state.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void chooseOption(int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(itemId));
        settle();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    boolean visible(int viewId) {
        View view = activity.findViewById(viewId);
        // isShown also checks the ancestors. A view missing from the layout counts as not visible.
        return view != null && view.isShown();
    }

    /**
     * Describes what the screen shows: the title, the track rows, the controls' texts and which
     * controls are visible.
     */
    String screen() {
        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            screen.append("Track ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.track_row_title)).getText());
            CharSequence state = ((TextView) row.findViewById(R.id.track_row_state)).getText();
            // Rows with an empty state get no brackets.
            screen.append(state.length() > 0 ? " [" + state + "]" : "").append('\n');
        }
        screen.append("Now playing: ").append(text(R.id.track_title)).append('\n');
        screen.append("Time: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total)).append('\n');
        screen.append("Controls shown:");
        int[] controls = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar};
        for (int id : controls) {
            if (visible(id)) {
                // Each visible control is listed by its resource entry name, e.g. "play".
                screen.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        return screen.append('\n').toString();
    }
}
