package com.welledex.qmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import qmfserver.BackendServer;

/**
 * Not a test: the app's start on its host here (README: "Start the app"). It serves the example
 * data set with the backend stand-in on the app's backend setting (unless a server already
 * answers there), launches the manifest's launcher activity as a phone would, runs the services
 * the app starts until the first screen has loaded, then writes a PNG of the screen to
 * target/start/ and prints the texts on it, with the app's log. -Dopen=app://...,app://... also
 * opens those links in the app afterwards, one PNG each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long SETTLE_MS = 3000;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selections come after layout, as on a phone
        Application app = RuntimeEnvironment.getApplication();
        int port = new URL(app.getString(R.string.service_base_url)).getPort();
        BackendServer server = new BackendServer(new File(System.getProperty("dataset", "examples/dataset")));
        try {
            server.start(port);
        } catch (BindException e) {
            System.out.println("A server already answers on port " + port + ": using it.");
            server = null;
        }
        // Robolectric decodes no media: every source the app plays is taken as a clip of its default length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            settle();
            show(activity, "start");

            String links = System.getProperty("open", "");
            for (String link : links.isEmpty() ? new String[0] : links.split(",")) {
                if (activity instanceof AppActivity)
                    ((AppActivity) activity).launchUri(Uri.parse(link));
                settle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    settle();
                }
                show(activity, link.replaceAll("[^A-Za-z0-9]+", "_"));
            }
        } finally {
            if (server != null)
                server.stop();
        }
    }

    /** Lets the main looper, the background tasks and the started services run until all is quiet. */
    private static void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < SETTLE_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock runs as on a phone
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
                AppTestSupport.runStartedServices();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
