package com.welledex.qmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welledex.qmf.service.DataUpdateService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import qmfserver.BackendServer;

/**
 * What the tests share: each test starts as a new install, the backend stand-in serves a data set,
 * and the services the app starts are run as Android would run them.
 */
public final class AppTestSupport {
    public static final File EXAMPLE_DATA_SET = new File("examples/dataset");

    private AppTestSupport() {
    }

    /**
     * Clears the app's process-wide state that would outlive a test's application, as a fresh
     * process has it, and points the app's backend setting at the given server port.
     */
    public static void newInstall(int serverPort) throws Exception {
        // LocalBroadcastManager too: screens of earlier tests must not hear this one's broadcasts.
        for (Class<?> c : new Class<?>[] {DataStoreManager.class, FavoritesList.class, UserStateManager.class,
                LocationManager.class, ServiceConnector.class, DataUpdateService.class, LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        for (String name : new String[] {"prefs", "uuid", "version"})
            set(App.class, name, null);
        App.needsInit = true;
        set(ServiceConnector.class, "defaultConnector", new ServiceConnector("http://localhost:" + serverPort + "/"));
    }

    /**
     * The app started again: the process's static state is gone, the app's stored files,
     * preferences and data store stay (newInstall deletes none either), and so does the backend
     * setting.
     */
    public static void newProcess() throws Exception {
        Field connector = ServiceConnector.class.getDeclaredField("defaultConnector");
        connector.setAccessible(true);
        Object kept = connector.get(null);
        newInstall(0);
        connector.set(null, kept);
    }

    /** A copy of the example data set in the folder, for a test to change. */
    public static File copyOfExampleDataSet(File folder) throws IOException {
        Path from = EXAMPLE_DATA_SET.toPath(), to = folder.toPath().resolve("dataset");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        return to.toFile();
    }

    /** Rewrites the served data set's dataset.json with the edit and makes it a day newer, for the next update. */
    public static void republish(File dataSet, UnaryOperator<String> edit) throws IOException {
        Path json = dataSet.toPath().resolve("dataset.json");
        Files.write(json, edit.apply(new String(Files.readAllBytes(json))).getBytes());
        Files.setLastModifiedTime(json, FileTime.fromMillis(Files.getLastModifiedTime(json).toMillis() + 24 * 60 * 60 * 1000));
    }

    /** The backend stand-in serving a data-set folder on a free port. */
    public static BackendServer serve(File folder) throws Exception {
        BackendServer server = new BackendServer(folder);
        newInstall(server.start(0));
        return server;
    }

    /** Runs a data update as the app starts it, and delivers its broadcasts. */
    public static void runDataUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, DataUpdateService.class));
        runStartedServices();
    }

    /**
     * Runs every service the app has asked to start (Robolectric only records them), each intent
     * through the service's own lifecycle, then lets the main looper deliver what they sent.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            if (controller.get() instanceof IntentService) {
                // The worker thread's job, run here so it ends before the test goes on.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper (its clock going with the wall clock) and the app's background tasks run
     * until the condition holds (10 s at most).
     */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("The app did not get there in 10 s");
    }

    /** From now on the app's background tasks wait in the returned list until runHeld runs them. */
    public static List<Runnable> holdBackgroundTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held background tasks, then lets the main looper deliver their results. */
    public static void runHeld(List<Runnable> held) {
        while (!held.isEmpty())
            held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under root whose text is the given one, or null. */
    public static TextView shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
