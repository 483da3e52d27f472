/*
 * Checks what SDK start leaves behind and the SDK's core rules. These cover the ADoK folder layout
 * and seed files, a registered guest with one pending job, the downloaded clip and country text,
 * and retries of a refused registration. They also cover crash counting with a relaunch alarm, and
 * the local key-value store with its login check. Each test runs after SdkTest has launched the
 * sample app.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import stubs.StandIns;

public class StartTest extends SdkTest {

    @Test
    public void startLaysOutTheSdkAndRegistersAGuest() {
        File adok = new File(Environment.getExternalStorageDirectory(), "ADoK");
        // FolderPathMe is ADoK/dt/<package> under external storage. mtg15.arp starts as def, and
        // the package's own file holds the dev id placeholder text.
        assertEquals(new File(adok, "dt/arp.com.adoksample").getPath(), starter.FolderPathMe);
        assertEquals("def", starter.readFile(starter.FolderPathMe, "mtg15.arp"));
        assertEquals("Put your dev_id", dt("arp.com.adoksample.arp"));
        // Start replaces the default uncaught-exception handler with MyExceptionHandler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        assertTrue(StandIns.game.players.containsKey(dt("pid15.arp")));
        // A fresh guest has 123456789 in ac15.arp, and IsLogined is false for it.
        assertEquals("123456789", dt("ac15.arp"));
        assertFalse(starter.IsLogined());
        assertEquals("127.0.0.1", dt("sip15.arp"));
        JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one job is scheduled with JobScheduler.
        assertEquals(1, js.getAllPendingJobs().size());
        assertTrue(starter.CanUse);
        // The clip and the country file come from background requests, so the test waits for them.
        waitFor(() -> new File(adok, "ch/adv.mp4").exists());
        waitFor(() -> starter.readFile(starter.FolderPath, "cst15.arp").equals("Iran:IR:Tehran"));
    }

    @Test
    public void failedRegistrationIsSentAgainLater() throws Exception {
        // Counts requests to a loopback server that answers every request with -1.
        AtomicInteger asked = new AtomicInteger();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(200, 3);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("-1\n".getBytes());
            }
        });
        refusing.start();
        // The adok.server property makes the SDK send its requests to this server.
        System.setProperty("adok.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            new SendDataPost(activity, "AddUser.php").execute();
            // Each round expects exactly one more try, up to six, so round 7 still counts 6. The
            // 200 ms sleep catches an extra try, and idling one minute of looper time lets the
            // next retry fire.
            for (int i = 1; i <= 7; i++) {
                int tries = Math.min(i, 6);
                waitFor(() -> asked.get() >= tries);
                Thread.sleep(200);
                assertEquals(tries, asked.get());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            }
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void crashIsCountedAndTheAppRelaunched() throws Exception {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = new RuntimeException("boom");
        // Two identical crashes and one different one.
        h.uncaughtException(Thread.currentThread(), crash);
        h.uncaughtException(Thread.currentThread(), crash);
        h.uncaughtException(Thread.currentThread(), new IllegalStateException("other"));

        String log = new File(Environment.getExternalStorageDirectory(), "ADoK/log/arp.com.adoksample").getPath();
        JSONArray counts = starter.readJson(log, "Log15.arp");
        // The repeated crash shares one entry, whose count under key "6" reaches 2 with the
        // message under "4". The other crash gets its own entry with count 1.
        assertEquals(2, counts.length());
        assertEquals("boom", counts.getJSONObject(0).getString("4"));
        assertEquals("2", counts.getJSONObject(0).getString("6"));
        assertEquals("1", counts.getJSONObject(1).getString("6"));
        assertEquals(2, new File(log).list().length);
        // After handling, the process is killed and an alarm is set whose saved intent carries
        // crash=true.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("crash", false));
    }

    @Test
    public void storeRules() throws Exception {
        // Setting coins again overwrites 5 with 7, and a missing key reads as empty. readData
        // keeps the SyncType name under "s".
        starter.SetData("coins", "5", starter.SyncType.Sync);
        starter.SetData("music", "on", starter.SyncType.Local);
        starter.SetData("coins", "7", starter.SyncType.Sync);
        assertEquals("7", starter.GetData("coins"));
        assertEquals("on", starter.GetData("music"));
        assertEquals("", starter.GetData("missing"));
        assertEquals("Sync", starter.readData().optJSONObject("coins").getString("s"));
        assertEquals("Local", starter.readData().optJSONObject("music").getString("s"));
        // A missing file reads as empty text and as an empty JSON array.
        assertEquals("", starter.readFile(starter.FolderPathDt, "nothing.arp"));
        assertEquals(0, starter.readJson(starter.FolderPathDt, "nothing.arp").length());

        // With 48213 in ac15.arp IsLogined is true, and with 123456789 it is false.
        starter.writeFile(starter.FolderPathDt, "ac15.arp", "48213");
        assertTrue(starter.IsLogined());
        starter.writeFile(starter.FolderPathDt, "ac15.arp", "123456789");
        assertFalse(starter.IsLogined());
    }
}
