package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, which runs no service by itself: it creates each service the
 * app starts or binds, hands it every recorded start intent, registers the bound services' binders, idles the main
 * looper, and tells the shadow MediaPlayer how long every piece of media is (a device's decoder would know).
 */
public final class Host {
    public static final int MEDIA_DURATION_MS = 3000;
    /** The services the screens bind, with the action each binds it by. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioService.class, AudioCacheService.class};
    private static final String[] BIND_ACTIONS = {"com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START",
            "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY",
            "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START"};
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Call once per test, before the app starts or binds anything. */
    public static void start() {
        services.clear();
        // A new process: no receiver of an earlier test's screens or services is still registered.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Nor is any offline cache of an earlier test still registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < BOUND.length; i++) {
            Intent intent = new Intent(BIND_ACTIONS[i], null, app, BOUND[i]);
            Service service = controller(BOUND[i]).get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    /** Destroys the services of this test, as Android would: none of them hears a later test's broadcasts. */
    public static void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Every local broadcast of these actions from now on, as heard. Call after start(), which drops all receivers. */
    public static List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent);
                    }
                }, filter);
        return heard;
    }

    /** The stand-in server on port; 0 takes a free one, as the app's own (DEFAULT_PORT) may be taken. */
    public static MediaServer startServer(int port) throws Exception {
        return MediaServer.start(port, Paths.get("stubs", "mediaserver", "files"));
    }

    /** Another test run on this machine may hold the port for a while: wait for it, up to 30 s. */
    public static <T> T onFreePort(Callable<T> bind) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (tries == 60) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private static ServiceController<? extends Service> controller(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Delivers started intents and runs the main looper until nothing is left, or until ms have passed. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** As run, but stops as soon as done is true; returns done's last answer. */
    public static boolean runUntil(BooleanSupplier done, long ms) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + ms;
        do {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                try {
                    Class<?> type = Class.forName(intent.getComponent().getClassName());
                    controller(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }
}
