/*
 * Checks the SDK's push-notification path end to end. NotiTimer connects a client to
 * StandIns.notifications, and each delivered message is appended to a queue file in FolderPathDt,
 * ended by _htg_. adokshownotification, NotiTimer and NotiTimerJS each drain that queue into
 * posted Android notifications and stored AdditionalData values. message() builds the JSON that
 * the tests queue or push, and a loopback HTTPS host serves a large icon whose answer the test can
 * hold back. Taps go through NotificationStarter, which opens the app, a URL or a confirmation
 * dialog, and entries land in notilog15.arp.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import stubs.StandIns;

public class NotificationTest extends SdkTest {

    /**
     * Seeded from the clock modulo 100000, and each message() call takes the next value, so every
     * message built in a run gets its own id.
     */
    private static int ids = (int) (System.currentTimeMillis() % 100000);

    /**
     * The dtKey of the single AdditionalData entry joins "gift" with kind, tag and hidden. For
     * example, kind 2, tag def and hidden 1 give gift2def1, so each variant leaves its own stored
     * value of 10.
     */
    static JSONObject message(String kind, String tag, String hidden, String actionType) throws Exception {
        JSONObject m = new JSONObject().put("Meskind", "Noti").put("devEnvId", "1").put("id", String.valueOf(ids++))
                .put("appId", "app").put("title", "Title " + kind).put("message", "Text " + kind).put("url", "https://example.org/a")
                .put("sound", "").put("smalIcon", "").put("largeIcon", "").put("bigPicture", "").put("ledColor", "#ff0000")
                .put("accentColor", "").put("gId", "").put("priority", "high").put("kind", kind).put("bigText", "Long text " + kind)
                .put("summary", "Sum").put("pkgNameAndroid", "arp.com.adoksample").put("actionType", actionType)
                .put("tagName", tag).put("hiddenNoti", hidden).put("showTime", "").put("chanelId", "ch1").put("chanelName", "News")
                .put("chanelDes", "News").put("dialogTitle", "Ask").put("btnYesText", "Yes").put("btnNoText", "No")
                .put("dialogMessage", "Open it?").put("dialogActionType", "1").put("dialogActionUrl", "https://example.org/yes")
                .put("isVibrate", "0").put("iconId", "")
                .put("AdditionalData", new JSONArray().put(new JSONObject().put("dtKey", "gift" + kind + tag + hidden).put("dtValue", "10")))
                .put("btns", new JSONArray());
        // Only kind "2" gets a button. Its nId points back to this message's id, and actionType 1
        // makes a tap open its url, as tapsDoTheirActions checks.
        if (kind.equals("2")) {
            m.getJSONArray("btns").put(new JSONObject().put("id", "b1").put("nId", m.get("id")).put("btnText", "Go").put("url", "https://example.org/b")
                    .put("icon", "").put("actionType", "1").put("dialogTitle", "").put("btnYesText", "").put("btnNoText", "")
                    .put("dialogMessage", "").put("dialogActionType", "").put("dialogActionUrl", ""));
        }
        return m;
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void receivesPushedNotifications() throws Exception {
        // NotiTimer has started once the StandIns notification server counts one more client than
        // before.
        int before = StandIns.notifications.clientCount();
        Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1);
        waitFor(() -> StandIns.notifications.clientCount() > before);
        // Resets lsttm15.arp to 0 and waits for it to change, which shows the timer is writing it
        // before any message is sent.
        starter.writeFile(starter.FolderPathDt, "lsttm15.arp", "0");
        waitFor(() -> !dt("lsttm15.arp").equals("0"));

        JSONObject m = message("1", "def", "0", "0");
        StandIns.notifications.send(m.toString());
        // Sending the same message twice checks de-duplication: notiDlv15.arp ends with a single
        // entry.
        StandIns.notifications.send(m.toString());
        waitFor(() -> starter.readJson(starter.FolderPathDt, "notiDlv15.arp").length() == 1);
        // A delivered message starts adokshownotification to post it.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(adokshownotification.class.getName(), shown.getComponent().getClassName());
        // The message is queued once in narp.com.adoksample.arp, followed by the _htg_ separator.
        assertEquals(m + "_htg_", dt("narp.com.adoksample.arp"));
        // The receipt is logged to notilog15.arp with the id under key "0", and nsc15.arp lists
        // the id between colons.
        assertEquals(m.getString("id"), starter.readJson(starter.FolderPathMe, "notilog15.arp").getJSONObject(0).getString("0"));
        assertTrue(dt("nsc15.arp").contains(":" + m.getString("id") + ":"));
    }

    @Test
    public void postsQueuedNotifications() throws Exception {
        // Queues four messages: a kind 1 and a kind 2 for tag def, a kind 2 for tag other, and a
        // hidden kind 2.
        JSONObject picture = message("1", "def", "0", "0"), text = message("2", "def", "0", "1");
        String queue = picture + "_htg_" + text + "_htg_" + message("2", "other", "0", "0") + "_htg_" + message("2", "def", "1", "0") + "_htg_";
        starter.writeFile(starter.FolderPathDt, "narp.com.adoksample.arp", queue);
        // Opening adokshownotification takes the whole queue at once, so the file is empty right
        // after setup.
        Robolectric.buildActivity(adokshownotification.class).setup();

        assertEquals("", dt("narp.com.adoksample.arp"));
        // gift2def1 comes from the last, hidden message, so once it is set all four have been
        // handled.
        waitFor(() -> !starter.GetData("gift2def1").isEmpty());
        // Only two notifications appear, because the tag other message and the hidden one store
        // their AdditionalData without being posted. The device tag in mtg15.arp is def.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        Notification p = shadowOf(notifications()).getNotification(picture.getInt("id"));
        assertEquals("Title 1", p.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ch1", p.getChannelId());
        // Kind 1 is posted in big-picture style, while kind 2 uses big-text style with its button
        // as an action.
        assertNotNull(p.extras.get(Notification.EXTRA_PICTURE));
        Notification t = shadowOf(notifications()).getNotification(text.getInt("id"));
        assertEquals("Long text 2", t.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Go", t.actions[0].title.toString());
        assertEquals("10", starter.GetData("gift1def0"));
        assertEquals("10", starter.GetData("gift2other0"));
        assertEquals("10", starter.GetData("gift2def1"));

        // The same queue is also drained by NotiTimer's start command and by NotiTimerJS's job,
        // each adding one notification to the count.
        starter.writeFile(starter.FolderPathDt, "narp.com.adoksample.arp", message("2", "def", "0", "0") + "_htg_");
        Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 3);
        starter.writeFile(starter.FolderPathDt, "narp.com.adoksample.arp", message("1", "def", "0", "0") + "_htg_");
        // NotiTimerJS is driven by calling onStartJob directly rather than through JobScheduler.
        Robolectric.buildService(NotiTimerJS.class).create().get().onStartJob(null);
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 4);
    }

    @Test
    public void imagesAreFetchedOffTheMainThreadAndFailedOnesWait() throws Exception {
        // The semaphore starts with no permits, so the image host holds its answer until the test
        // releases one, or for at most 5 s.
        Semaphore served = new Semaphore(0);
        HttpsServer images = imageHost(served);
        // The three posting paths run in turn, each against a fresh queue, so each is held to the
        // same timing and retry checks.
        Runnable[] posters = {
                () -> Robolectric.buildActivity(adokshownotification.class).setup(),
                () -> Robolectric.buildService(NotiTimer.class).create().startCommand(0, 1),
                () -> Robolectric.buildService(NotiTimerJS.class).create().get().onStartJob(null)};
        try {
            for (Runnable poster : posters) {
                // remote's large icon comes from the held loopback host. failing's big picture
                // points at loopback port 1, a fetch the test expects to fail. hidden is only
                // stored.
                JSONObject remote = message("1", "def", "0", "0").put("largeIcon", "https://127.0.0.1:" + images.getAddress().getPort() + "/big.png");
                String failing = message("1", "def", "0", "0").put("bigPicture", "http://127.0.0.1:1/none.png") + "_htg_";
                JSONObject hidden = message("2", "def", "1", "0");
                // Clearing gift2def1 makes its return to 10 the sign that this round reached the
                // hidden, last message.
                starter.SetData("gift2def1", "", starter.SyncType.Local);
                starter.writeFile(starter.FolderPathDt, "narp.com.adoksample.arp", remote + "_htg_" + failing + hidden + "_htg_");
                long start = System.currentTimeMillis();
                poster.run();
                // The poster must return within 5 s while the image answer is still held, which
                // requires fetching to happen off the calling thread.
                assertTrue(System.currentTimeMillis() - start < 5000);
                // Releasing the permit lets the held image answer go out.
                served.release();
                waitFor(() -> starter.GetData("gift2def1").equals("10"));
                Bitmap icon = shadowOf(notifications()).getNotification(remote.getInt("id")).getLargeIcon().getBitmap();
                assertEquals(2 * icon.getHeight(), icon.getWidth()); // the 2:1 image fetched, not the square app icon
                // After the round the queue holds only the failing message with its separator,
                // left for a later attempt.
                assertEquals(failing, dt("narp.com.adoksample.arp"));
            }
        } finally {
            // stop(0) closes the host without waiting for exchanges still in progress.
            images.stop(0);
        }
    }

    /** An https host on loopback (its certificate made with keytool and trusted here) whose answer, the raw/big image, waits up to 5 s for a permit. */
    private static HttpsServer imageHost(Semaphore permits) throws Exception {
        // A new key pair and certificate are made on every call with the JDK's keytool. The old
        // store is deleted first so keytool writes a fresh one.
        File store = new File("target/loopback.p12");
        store.delete();
        // The SAN entry for the loopback IP lets hostname checks pass for HTTPS requests to that
        // address.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "loopback", "-keyalg", "RSA", "-alias", "host", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "loopback".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so clients using this context accept the
        // self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces the JVM-wide default factory, so later HttpsURLConnections that use the default
        // trust this host.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 picks a free port, which callers read back from getAddress().
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/raw/big.png"));
        server.createContext("/big.png", ex -> {
            try {
                // The tryAcquire result is ignored, so after 5 s without a permit the image is
                // sent anyway.
                permits.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The declared length is the exact image size, so the client reads the whole body.
            ex.sendResponseHeaders(200, image.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void tapsDoTheirActions() throws Exception {
        // app is kind 2 with actionType 0 and one button, and dialog is kind 1 with actionType 2.
        JSONObject app = message("2", "def", "0", "0"), dialog = message("1", "def", "0", "2");
        starter.writeFile(starter.FolderPathDt, "narp.com.adoksample.arp", app + "_htg_" + dialog + "_htg_");
        Robolectric.buildActivity(adokshownotification.class).setup();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Discards activities started while posting, so getNextStartedActivity afterwards returns
        // only what the taps start.
        while (shadowApp.getNextStartedActivity() != null) { }
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 2);

        Notification n = shadowOf(notifications()).getNotification(app.getInt("id"));
        // Each tap is replayed by taking the intent saved in the posted PendingIntent and handing
        // it to NotificationStarter directly.
        new NotificationStarter().onReceive(activity, shadowOf(n.contentIntent).getSavedIntent());
        // actionType 0 launches the app's own package.
        assertEquals(activity.getPackageName(), shadowApp.getNextStartedActivity().getPackage());
        // The button's actionType 1 opens its url with ACTION_VIEW.
        new NotificationStarter().onReceive(activity, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        Intent url = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/b", url.getDataString());

        n = shadowOf(notifications()).getNotification(dialog.getInt("id"));
        // actionType 2 starts DialogActivity. Building it with that intent shows an AlertDialog
        // made from the message's dialog fields.
        new NotificationStarter().onReceive(activity, shadowOf(n.contentIntent).getSavedIntent());
        Intent ask = shadowApp.getNextStartedActivity();
        assertEquals(NotificationStarter.DialogActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(NotificationStarter.DialogActivity.class, ask).setup();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Ask", shadowOf(shown).getTitle().toString());
        assertEquals("Open it?", shadowOf(shown).getMessage().toString());
        assertEquals("No", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Yes carries out dialogActionType 1 and opens dialogActionUrl. Idling the looper lets the
        // click's posted work finish.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/yes", shadowApp.getNextStartedActivity().getDataString());

        // The log now holds three entries: the button's entry carries b1 under key "1", and the
        // third carries 1 under key "4".
        JSONArray log = starter.readJson(starter.FolderPathMe, "notilog15.arp");
        assertEquals(3, log.length());
        assertEquals("b1", log.getJSONObject(1).getString("1"));
        assertEquals("1", log.getJSONObject(2).getString("4"));
        // Nothing else was started after the dialog answer.
        assertNull(shadowApp.getNextStartedActivity());
    }
}
