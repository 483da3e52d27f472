/*
 * Collects every stored entry whose sync type is Sync into one string and posts it to
 * SyncWebData.php through a SendDataPost run on this background thread. It returns the post's
 * answer, or "none" without posting when no entry qualifies.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONObject;

// Posts the values stored with SyncType.Sync with SyncWebData.php, as "key_dot_value_htg_" pieces.
public class SendDataToServer extends AsyncTask<String, Void, String> {

    Context AppContext;

    public SendDataToServer(Context context) {
        AppContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        starter.CreateFolders(AppContext);
        JSONObject data = starter.readData();
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = data.optJSONObject(key);
            if (entry != null && starter.SyncType.Sync.name().equals(entry.optString("s"))) {
                // Keys a=1 and b=x give "a_dot_1_htg_b_dot_x_htg_".
                sb.append(key).append("_dot_").append(entry.optString("v")).append("_htg_");
            }
        }
        if (sb.length() == 0) {
            return "none";
        }
        // Cleared first so that starter.SyncResult reports "2" while the post runs.
        starter.IsSyncedWeb = false;
        return new SendDataPost(AppContext, "SyncWebData.php", sb.toString()).doInBackground();
    }
}
