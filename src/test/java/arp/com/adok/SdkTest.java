/*
 * Shared setup for the SDK tests. Before each test it starts the StandIns servers, launches
 * MainActivity with storage granted, and waits until the SDK has written a player id and a server
 * address. waitFor is the polling loop every test uses for results from background threads.
 * newAccount and logOut handle account steps, and dt reads FolderPathDt files.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import arp.com.adoksample.MainActivity;
import stubs.StandIns;

/** Opens the sample app with storage granted, as its user would, so that it starts the SDK against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected MainActivity activity;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void openSampleApp() throws Exception {
        StandIns.start(0, 0, 300);
        // Drops notification clients left by the previous test, so client counts start from this
        // test's own connections.
        StandIns.notifications.closeClients();
        // Start replaces the default handler with the SDK's own, so the previous one is saved here
        // and put back after each test.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // CanUse is static and survives across tests, so it is cleared before the launch sets it
        // again.
        starter.CanUse = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start counts as complete once pid15.arp and sip15.arp both have content.
        waitFor(() -> !starter.readFile(starter.FolderPathDt, "pid15.arp").isEmpty()
                && !starter.readFile(starter.FolderPathDt, "sip15.arp").isEmpty());
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Runs the main looper until the condition holds (the SDK's requests run on real background threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 s. Each round idles the main looper so posted callbacks run, then
        // sleeps 20 ms so background threads progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs callbacks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int next = 0;

    /** Registers the current player with a password; answers phone, user name, password, player id. */
    protected String[] newAccount() {
        // next makes each password distinct within the run, and nanoTime modulo 10000000 varies
        // the phone number.
        next++;
        String phone = "0912" + (System.nanoTime() % 10000000), user = "user" + phone;
        register.withPass = true;
        starter.IsGetCodeTaied = false;
        new SendDataPost(activity, "RegisterUser.php", phone, user, "pw" + next, user + "@mail").execute();
        waitFor(() -> starter.IsGetCodeTaied);
        assertEquals("1", register.RsgisterResult);
        assertEquals(user, dt("un15.arp"));
        return new String[]{phone, user, "pw" + next, dt("pid15.arp")};
    }

    protected void logOut() {
        register.IsLogOut = false;
        new SendDataPost(activity, "LogOut.php").execute();
        waitFor(() -> register.IsLogOut);
        // Waits until a player id is back in pid15.arp, so later requests carry one.
        waitFor(() -> !dt("pid15.arp").isEmpty());
    }

    /**
     * A missing file reads as the empty string, as storeRules checks.
     */
    protected static String dt(String name) {
        return starter.readFile(starter.FolderPathDt, name);
    }
}
