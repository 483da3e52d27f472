/*
 * Handles taps in two stages: onReceive first appends a record to a JSON log, then either starts
 * DialogActivity with the same extras or calls doAction at once. DialogActivity builds an
 * AlertDialog from those extras and routes its positive button to the same doAction. The log sits
 * under starter.FolderPathMe, so starter.CreateFolders must run before the log is read.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Receives every tap on a notification or one of its buttons, logs it in notilog15.arp and does its
// NotiType: "0" opens the app, "1" opens the url, "2" shows the dialog, whose yes does dialogActionType.
public class NotificationStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver can run in a process where starter.start never ran; this call fills the
        // folder paths, which would otherwise keep their empty defaults.
        starter.CreateFolders(context);
        Calendar c = Calendar.getInstance();
        try {
            // A missing or unparsable log reads as an empty array, so the first tap starts a new
            // log.
            JSONArray log = starter.readJson(starter.FolderPathMe, "notilog15.arp");
            // Record keys: "0" is the notification id, "1" the button id or "-1" for a tap on the
            // body, "2" the date and "3" the time, so a tap at 14:05 stores "3":"1405".
            log.put(new JSONObject()
                    .put("0", intent.getStringExtra("NotiId"))
                    .put("1", "Btn".equals(intent.getStringExtra("type")) ? intent.getStringExtra("Btnid") : "-1")
                    .put("2", new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()))
                    .put("3", new SimpleDateFormat("HHmm", Locale.US).format(c.getTime()))
                    .put("4", "1"));
            starter.writeJson(starter.FolderPathMe, "notilog15.arp", log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("2".equals(intent.getStringExtra("NotiType"))) {
            Intent dialog = new Intent(context, DialogActivity.class);
            dialog.putExtras(intent);
            // Needed because a receiver's context is not an Activity.
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialog);
        } else {
            doAction(context, intent.getStringExtra("NotiType"), intent.getStringExtra("url"));
        }
    }

    /**
     * Type "1" views the url; any other type, null included, opens this app's launch activity.
     */
    static void doAction(Context context, String type, String url) {
        Intent i;
        if ("1".equals(type)) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static class DialogActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Intent in = getIntent();
            new AlertDialog.Builder(this)
                    .setTitle(in.getStringExtra("dialogTitle"))
                    .setMessage(in.getStringExtra("dialogMessage"))
                    .setPositiveButton(in.getStringExtra("btnYesText"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The application context is used because this activity finishes as
                            // soon as the dialog goes away.
                            doAction(getApplicationContext(), in.getStringExtra("dialogActionType"), in.getStringExtra("dialogActionUrl"));
                        }
                    })
                    .setNegativeButton(in.getStringExtra("btnNoText"), null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            // Dismiss fires for both buttons and for back or outside taps, so the
                            // host activity always closes with its dialog.
                            finish();
                        }
                    })
                    .show();
        }
    }
}
