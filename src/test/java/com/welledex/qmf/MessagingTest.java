/*
 * Tests the push messaging service under Robolectric against a local backend. Before each test a
 * fresh server is started, a new install is pointed at its port, and a MessagingService is
 * created. The receive helper hands the service a notification message and checks the posted
 * notification's channel, icon and text, then returns it so a test can inspect its content intent.
 * An app link must open its screen in a back stack rooted at HomeActivity, while a web link must
 * become a plain VIEW intent. A new token must show up in the server's device list.
 */
package com.welledex.qmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.HomeActivity;
import com.welledex.qmf.service.MessagingService;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qmfserver.BackendServer;

/** Push: a received message becomes a notification opening its link; a new token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private BackendServer server;
    private int port;
    private MessagingService service;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(AppTestSupport.EXAMPLE_DATA_SET);
        // The port that start returns is kept, because both the new install and the token poll
        // must reach this server.
        port = server.start(0);
        AppTestSupport.newInstall(port);
        // create() runs onCreate so the service is set up as the system would start it; the tests
        // then call its callbacks directly on this instance.
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Notification receive(String clickAction) {
        Bundle bundle = new Bundle();
        // Keys in Firebase's bundle form: the flag marks the message as carrying a notification,
        // and the gcm.notification.* entries give its title, body and click action.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "News");
        bundle.putString("gcm.notification.body", "Doors open at six");
        bundle.putString("gcm.notification.click_action", clickAction);
        service.onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0 and no tag, so these checks hold only if the
        // service posts under that id.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_channel_default_id),
                notification.getChannelId());
        assertEquals(R.drawable.ic_stat_q, notification.getSmallIcon().getResId());
        assertEquals("Doors open at six", shadowOf(notification).getContentText());
        return notification;
    }

    @Test
    public void appLinkOpensItsScreenAboveHome() {
        // getSavedIntents returns an activities PendingIntent's intents in stack order:
        // HomeActivity first, the opened screen last, so Back from the artist lands on Home.
        Intent[] stack = shadowOf(receive("app://artist/30").contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent open = stack[stack.length - 1];
        assertEquals(ArtistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.parse("app://artist/30"), open.getData());
    }

    @Test
    public void otherLinkIsLeftToTheSystem() {
        // A single intent with no component is left for the system to resolve, as it would resolve
        // any web link.
        Intent open = shadowOf(receive("https://example.com/news").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertNull(open.getComponent());
        assertEquals(Uri.parse("https://example.com/news"), open.getData());
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        service.onNewToken("token-1");
        // Starts empty so the loop makes at least one request.
        String devices = "";
        // Polls GET /devices every 50 ms, sleeping after each read, until the token appears or 10
        // s pass, since onNewToken may return before the server has stored it.
        for (long end = System.currentTimeMillis() + 10000; !devices.contains("token-1") && System.currentTimeMillis() < end; Thread.sleep(50))
            try (InputStream in = new URL("http://localhost:" + port + "/devices").openStream()) {
                devices = new String(in.readAllBytes(), "UTF-8");
            }
        // The message argument is the last response body, so a failure shows what the server held;
        // the check also requires the JSON field form, not just the substring.
        assertTrue(devices, devices.contains("\"token\":\"token-1\""));
    }
}
