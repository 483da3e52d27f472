/*
 * Checks the sample MainActivity's storage-permission gate. With storage granted, the ad button
 * and result view are present, the SDK starts, and its data folder is created. With storage
 * denied, a toast is shown and CanUse stays false.
 */
package arp.com.adoksample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import arp.com.adok.starter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Points the server, country and ad addresses at loopback port 1, so nothing here reaches
        // a real service. CanUse is cleared because it is static and survives other tests.
        System.setProperty("adok.server", "http://127.0.0.1:1");
        System.setProperty("adok.country", "http://127.0.0.1:1/json");
        System.setProperty("adok.ads", "http://127.0.0.1:1/adv.mp4");
        starter.CanUse = false;
    }

    @Test
    public void grantedStorageStartsTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.btnShowAdv) instanceof Button);
        assertTrue(activity.findViewById(R.id.txtRes) instanceof TextView);
        assertTrue(starter.CanUse);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ADoK/dt/arp.com.adoksample").isDirectory());
    }

    @Test
    public void refusedStorageShowsToastAndDoesNotStart() {
        // Without a granted permission, setup alone does not start the SDK.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(starter.CanUse);
        // Delivers a denied result for request code 1 by hand, as the system would after the user
        // refuses.
        c.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The activity's fixed refusal message must be the latest toast.
        assertEquals("بدون دسترسی های مورد نیاز امکان ادامه وجود ندارد", ShadowToast.getTextOfLatestToast());
        assertFalse(starter.CanUse);
    }
}
