/*
 * Opens the server connection on a background thread and records what arrives. doInBackground
 * starts a one-minute timer and, when a server address is stored, starts ConnectTask on the pool
 * executor. ConnectTask runs a TcpClient whose callback passes each message to setNotif, and
 * cancels the timer once the client's run returns. setNotif refreshes lsttm15.arp, the activity
 * stamp NotiTimerJS checks before taking over. For an id not seen before, it appends the message
 * to the target package's queue file and launches that package's activity. Every message with a
 * non-empty id is also logged once in notiDlv15.arp.
 */
package arp.com.adok;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAsync extends AsyncTask<String, Void, String> {
    Context AppContext;
    String Identifier = "";
    String androidPkgName = "";

    /**
     * Static, so each ConnectTask replaces the client reference held by every instance.
     */
    public static TcpClient tcpClient;

    String playerId = "";
    String playerPhoneNo = "";

    String ValNsc = "";

    // Keeps putting off the scheduled checks while the connection lasts; cancelled when it ends.
    Timer timer;

    public NotificationAsync(Context context) {
        this.AppContext = context;
    }

    /**
     * Returns "1" once the connection task has been started, and "-1" when no server address is
     * stored or any exception occurs.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            long ctm = System.currentTimeMillis();
            starter.CreateFolders(AppContext);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    // The first run is immediate and then every 60 s; once more than 16 whole
                    // minutes have passed since start, each tick calls CreateSchedulesNoStart, for
                    // example at 17 minutes.
                    long minutes = (now - ctm) / (1000 * 60);
                    if (minutes > 16) {
                        starter.CreateSchedulesNoStart(AppContext);
                    }
                }
            };
            timer = new Timer();
            timer.scheduleAtFixedRate(timerTask, 0, 60000L);
            androidPkgName = Identifier = AppContext.getPackageName();

            playerId = starter.readFile(starter.FolderPathDt, "pid15.arp");
            playerPhoneNo = starter.readFile(starter.FolderPathDt, "ph15.arp");
            starter.ServerIP = starter.readFile(starter.FolderPathDt, "sip15.arp");
            // Loaded here so setNotif can tell new ids from ones already queued.
            ValNsc = starter.readFile(starter.FolderPathDt, "nsc15.arp");

            if (starter.ServerIP.compareTo("") != 0) {
                new ConnectTask(AppContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                return "1";
            } else {
                // No connection will be made, so the timer is stopped here rather than by
                // ConnectTask.
                timer.cancel();
                return "-1";
            }
        } catch (Exception ex) {
            return "-1";
        }
    }

    public void setNotif(String message) {
        try {
            JSONObject jsonObj = new JSONObject(message);

            String md = jsonObj.getString("Meskind");
            if (md.compareTo("Alive") == 0) {
                // Every message refreshes the activity stamp, so other apps' jobs see the
                // connection as alive.
                String nt = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm15.arp", nt);
            } else {
                String nt = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm15.arp", nt);

                String id = jsonObj.getString("id");
                String pkgNameAndroid = jsonObj.getString("pkgNameAndroid");
                String devEnvId = jsonObj.getString("devEnvId");
                // Colons bracket the id so ":1:" never matches inside ":12:" in the seen-id list.
                String idx = ":" + id + ":";

                boolean isNew = false;

                if (id.compareTo("") != 0) {
                    if (!ValNsc.contains(idx)) {
                        isNew = true;
                        ValNsc += idx;
                        starter.writeFile(starter.FolderPathDt, "nsc15.arp", ValNsc);
                    }
                }

                Calendar c = Calendar.getInstance();

                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String dt = df.format(c.getTime());

                SimpleDateFormat df2 = new SimpleDateFormat("HHmm", Locale.US);
                String tm = df2.format(c.getTime());

                // The queue file is written only for a new id, and only if its name resolves
                // directly inside the data folder.
                if (isNew && isFileInFolder(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp")) {
                    String queued = starter.readFile(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp");
                    // An identical message already waiting in the queue is not appended or
                    // launched again.
                    if (!queued.contains(message)) {
                        queued = queued + message + "_htg_";
                        starter.writeFile(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp", queued);

                        Intent launchIntent = new Intent();
                        launchIntent.setComponent(new ComponentName(pkgNameAndroid, "arp.com.adok.adokshownotification"));
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContext.startActivity(launchIntent);

                        try {
                            JSONArray activityArray = starter.readJson(starter.FolderPathMe, "notilog15.arp");
                            JSONObject nBj = new JSONObject();
                            nBj.put("0", id);
                            nBj.put("1", "-1");
                            nBj.put("2", dt);
                            nBj.put("3", tm);
                            nBj.put("4", "0");
                            activityArray.put(nBj);

                            starter.writeJson(starter.FolderPathMe, "notilog15.arp", activityArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The delivery log keeps one row per id; later messages with the same id are not
                // added.
                if (id.compareTo("") != 0) {
                    JSONArray activityArray = starter.readJson(starter.FolderPathDt, "notiDlv15.arp");
                    boolean toAdd = true;
                    if (activityArray.length() > 0) {
                        for (int i = 0; i < activityArray.length(); i++) {
                            JSONObject jsonObjactv = activityArray.getJSONObject(i);
                            String actvIni = jsonObjactv.get("0").toString().trim();
                            if (actvIni.compareTo(id) == 0) {
                                toAdd = false;
                            }
                        }
                    }
                    if (toAdd) {
                        JSONObject nBj = new JSONObject();
                        nBj.put("0", id);
                        nBj.put("1", dt);
                        nBj.put("2", tm);
                        activityArray.put(nBj);

                        starter.writeJson(starter.FolderPathDt, "notiDlv15.arp", activityArray);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("adokPlugLog", "setNotif: " + e);
        }
    }

    /**
     * Canonicalizes both paths and returns true only when the target's parent is the folder
     * itself, so "x.arp" passes and "../x.arp" or "a/x.arp" fail. It does not check that the file
     * exists, and an IOException gives false.
     */
    private static boolean isFileInFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    public class ConnectTask extends AsyncTask<String, String, TcpClient> {
        public ConnectTask(Context context) {
            // Overwrites the enclosing task's AppContext, which setNotif and the timer task also
            // use.
            AppContext = context;
        }

        @Override
        protected TcpClient doInBackground(String... message) {

            //we create a TCPClient object
            tcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    setNotif(message);
                }
            }, AppContext);
            // run blocks this pool thread for as long as the client keeps running; the timer is
            // cancelled only after it returns.
            tcpClient.run();
            timer.cancel();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }
}
