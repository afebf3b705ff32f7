package com.aldetro.mohamedramadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for screen tests: opens a screen from the dashboard as a
 * user does, binds the screen to the app's services and runs the intents the app starts.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();

    ScreenHost() {
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Background tasks run at once; their results reach the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache index is static and outlives a test; each test starts with a new one.
        AudioCacheService.putCache("audio_cache.dat", null);
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audioService);
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audioService);
        bindable(new Intent(app, AudioCacheService.class), cacheService);
    }

    /**
     * Destroys the services, whose receivers would otherwise stay registered with the
     * process-wide LocalBroadcastManager and answer later tests' broadcasts.
     */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private static boolean isBindOnly(Intent intent) {
        return AudioService.ACTION_START.equals(intent.getAction())
                || intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }

    private void bindable(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Opens the dashboard tile with the title and returns the screen once its list has loaded. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Activity dashboard = AppStartTest.launch();
        RecyclerView grid = dashboard.findViewById(R.id.grid);
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        int tile = java.util.Arrays.asList(classes).indexOf(screen.getName());
        grid.scrollToPosition(tile);
        idle();
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /** Delivers every started service intent, and those they start in turn, then idles. */
    void runServices() {
        idle();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null || !started.isEmpty()) {
            if (intent != null) {
                // Robolectric lists the screens' binds with the started services
                if (!isBindOnly(intent)) {
                    started.add(intent);
                }
                continue;
            }
            // As on a device, every start reaches onStartCommand (where cancels are handled)
            // before an IntentService's worker takes the queued requests.
            for (Intent cancel : new ArrayList<>(started)) {
                String action = cancel.getAction();
                if (action != null && action.endsWith("CANCEL")) {
                    started.remove(cancel);
                    service(cancel.getComponent().getClassName()).onStartCommand(cancel, 0, 1);
                }
            }
            if (!started.isEmpty()) {
                intent = started.remove(0);
                Service service = service(intent.getComponent().getClassName());
                if (service instanceof IntentService) {
                    handle((IntentService) service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs an IntentService's request on the test's thread, as its worker thread would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the screen's rows. */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }

    static void clickRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The row's context menu as the screen builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        return menu;
    }

    /** The group ids of the row's context menu, in order. */
    static List<Integer> contextGroups(Activity screen, int position) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the row's context menu entry of the group. */
    static void choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu group " + group + " for row " + position);
    }
}
