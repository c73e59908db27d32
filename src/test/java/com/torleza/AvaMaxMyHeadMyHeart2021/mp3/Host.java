package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does around the app in these tests: starts the services that the app starts, one
 * instance per service class, runs an IntentService's work on its worker thread, delivers local
 * broadcasts, and lets the app bind the audio cache service. It also serves files over HTTP on
 * loopback: a path ending in ".mp3" gets audio/mpeg bytes, ".html" a web page, and any other
 * path 404.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    final HttpServer server;
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            final byte[] body = ("content of " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static IntentFilter filter(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction().replaceFirst(".*\\.", ""));
        }
        return actions;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                shadowOf(worker(service)).pause();
            }
            services.put(type, service);
        }
        return (T) service;
    }

    private static Looper worker(final Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Start the services asked for, run their work and deliver the broadcasts, until all is done.
     */
    void run() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                 intent = shadowOf(app).getNextStartedService()) {
                // The host records the app's bindService as a start too; only a start has an action
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    continue;
                }
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService && !shadowOf(worker(service)).isIdle()) {
                    shadowOf(worker(service)).idle();
                    busy = true;
                }
            }
        }
    }

    /**
     * Run until a condition holds that work off the main thread brings about.
     */
    void runUntil(final BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
    }

    void stop() throws Exception {
        cache.onDestroy();
        run();
        server.stop(0);
    }
}
