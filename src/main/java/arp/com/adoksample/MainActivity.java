/*
 * Calls starter.start only once the storage-write runtime permission is held, and wires a button
 * that shows an ad through starter.ShowAdv. On API 23 and above, onCreate sets both HavePermission
 * flags true. If the permission is missing, it clears slot 1 and requests it with request code 1.
 * onRequestPermissionsResult then sets the flag named by that code and calls starter.start once
 * every flag is true. Below API 23, starter.start runs directly in onCreate.
 */
package arp.com.adoksample;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import arp.com.adok.VidAdverHandler;
import arp.com.adok.starter;

public class MainActivity extends Activity {

    /**
     * Flags indexed by the request code passed to requestPermissions; only slot 1 is ever
     * requested, while slot 0 is simply set true on API 23 and above.
     */
    boolean[] HavePermission;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        HavePermission=new boolean[2];

        // Runtime permission checks apply only from API 23; older versions leave both flags false
        // and start at once in the else branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HavePermission[0] = true;
            HavePermission[1] = true;
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                HavePermission[1] = false;
                this.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            // Start the SDK only once every required permission is granted
            boolean AllPermissionsGranted = true;
            for (int i = 0; i < HavePermission.length; i++) {
                if (!HavePermission[i]) AllPermissionsGranted = false;
            }
            // If the permission was missing, this stays false and starting is left to
            // onRequestPermissionsResult.
            if (AllPermissionsGranted) {
                starter.start("Put your dev_id",
                        "pr", true,
                        this, "def", starter.DevelopEnvironments.AndroidStudio);
            }
        }
        else
        {
            starter.start("Put your dev_id",
                    "pr", true,
                    this, "def", starter.DevelopEnvironments.AndroidStudio);
        }


        ((Button) findViewById(R.id.btnShowAdv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is registered on every click before ShowAdv, so a handler is in
                // place to write the result into txtRes.
                VidAdverHandler.setonVideoViewEndListener(new VidAdverHandler.ViewAdvListener() {
                    @Override
                    public void onVideoViewEnd(VidAdverHandler.AdvsResults advsResults) {
                        Log.i("adokPlugLog", "onVideoViewEnd: " + advsResults.toString());
                        ((TextView) findViewById(R.id.txtRes)).setText(advsResults.toString());
                    }
                });

                starter.ShowAdv();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An empty grantResults array skips the flag update but still reaches the all-granted
        // check below.
        if(grantResults.length>0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // requestCode doubles as the flag index: code 1 from the storage request sets
                // HavePermission[1].
                HavePermission[requestCode] = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If storage write is still not granted, slot 1 is reset and the request
                    // repeated, so the check below does not start early.
                    if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        HavePermission[1] = false;
                        this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
            else
            {
                Toast.makeText(this, "بدون دسترسی های مورد نیاز امکان ادامه وجود ندارد", Toast.LENGTH_SHORT).show();
            }
        }

        // With slot 0 true from onCreate and slot 1 set on a grant, every flag is true and
        // starter.start runs; a denial leaves slot 1 false and nothing starts.
        boolean AllPermissionsGranted=true;
        for (int i=0;i<HavePermission.length;i++) {
            if(!HavePermission[i]) AllPermissionsGranted=false;
        }
        if (AllPermissionsGranted) {

            starter.start("Put your dev_id",
                    "pr", true,
                    this, "def", starter.DevelopEnvironments.AndroidStudio);
        }
    }


}
