/*
 * Holds the plugin's shared static state and its entry point. start() saves the activity and ids,
 * builds the folder tree, writes identity files and launches background work, then sets CanUse.
 * That work covers player registration when no player id is stored, server lookup, country lookup,
 * the ad download and periodic notification checks. The Result and Is fields are slots that
 * requests fill and callers poll; SyncResult, LeaderResult and MyLeaderResult turn flag pairs into
 * codes and notify listeners. Files are plain text under FolderPathDt or this package's
 * FolderPathMe, so CreateFolders must run before any read or write.
 */
package arp.com.adok;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class starter {

    /**
     * Empty until CreateFolders runs; every file helper here joins these with a file name.
     */
    public static String FolderPath = "", FolderPathCh = "", FolderPathDt = "", FolderPathMe = "";
    public static String playerId = "", playerName = "", playerUserName = "", playerEmail = "", playerPhoneNo = "";
    public static String codeMoaref = "", appId = "", ServerName = "", ServerIP = "", MyTag = "";
    public static String adokVersion = "1.6";
    public static Activity currentActivity = null;
    /**
     * True only once start() has finished; until then ShowAdv and the Result methods report
     * NotInitialized.
     */
    public static boolean CanUse = false;
    static String devId = "";
    static String pkgName = "";

    public static boolean IsSynced = false, IsSyncedWeb = false;
    public static boolean IsLeaderCatched = false, IsLeaderCatchedDataRecieved = false;
    public static boolean IsMyLeaderCatched = false, IsMyLeaderCatchedDataRecieved = false;
    public static String LeaderData = "none", MyLeaderData = "none";
    public static int LeaderPageCount = 0;
    public static String GetLastData = "-1";
    public static boolean IsGetLastData = false;
    public static String CodeTaied = "", CodeTaieResult = "-1", CodeTaiedResendResult = "-1", CheckCodeTaiedResultLogin = "-1";
    public static boolean IsGetCodeTaied = false, IsGetCodeTaiedResend = false, IsCheckCodeTaiedLogin = false;
    public static boolean CanSendCodeTaied = false;
    public static long startTimeCodeTaied = 0;
    public static String curDate = "", curTime = "";
    public static boolean IsGetDate = false, IsGetTime = false;
    public static String ChangePassResult = "-1";
    public static boolean IsChangePass = false;
    public static String GetLeagueDataResult = "none", GetJoinLeagueDataResult = "", LeagueSavedDataResult = "none";
    public static boolean IsGetLeagueData = false, IsGetJoinLeagueData = false, IsGetJoinLeagueDataBeg = false;
    public static boolean IsGetLeagueSavedData = false, IsGetLeagueSavedDataBeg = false;
    public static boolean IsSyncedLeague = false, IsSyncedWebLeague = false;
    public static String SyncWebResult = "0";
    public static String LeagueLeaderJsonText = "none", RewardJsonText = "none", SetRewardRes = "0";
    public static boolean IsLeaderLeagueCatched = false, IsLeaderLeagueCatchedDataRecieved = false;
    public static boolean IsRewardCatched = false, IsRewardCatchedDataRecieved = false, IsSetRewardCatchedDataRecieved = false;

    private static OnResultListener onSyncChange = null, onLeaderChange = null, onMyLeaderChange = null;

    /**
     * Order matters: devId must be set before writeIdFile, and CreateFolders must come before
     * every file write.
     */
    public static void start(String DevId, String Key, boolean Flag, Activity activity, String Tag, DevelopEnvironments Environment) {
        currentActivity = activity;
        Context ctx = activity.getApplicationContext();
        devId = DevId;
        MyTag = Tag;
        CreateFolders(ctx);
        writeFile(FolderPathMe, "mtg15.arp", Tag);
        writeIdFile();
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ctx, ctx.getPackageName()));
        // readFile gives "" for a missing file, so a fresh install registers a player with
        // AddUser.php.
        if (readFile(FolderPathDt, "pid15.arp").compareTo("") == 0) {
            new SendDataPost(ctx, "AddUser.php").execute();
        }
        if (readFile(FolderPathDt, "sip15.arp").compareTo("") == 0) {
            GetServerName(ctx);
        }
        new getCountry(ctx).execute();
        CreateSchedulesNoStart(ctx);
        FetchAdv();
        // Set last, so calls made during start see NotInitialized; the clip download may still be
        // running, in which case ShowAdv reports NoAdv.
        CanUse = true;
    }

    // The ad clip is fetched off the serial executor so that it never waits behind the requests.
    static void FetchAdv() {
        final File clip = new File(FolderPathCh, "adv.mp4");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The adok.ads system property overrides the source URL.
                try (InputStream in = new URL(System.getProperty("adok.ads",
                        "https://www.gamedata.example/GamesData/Plugin/v1.6/adv.mp4")).openStream()) {
                    // Writing to adv.tmp and renaming when done keeps ShowAdv's exists() check
                    // from finding a half-written clip; a failed download leaves any earlier
                    // adv.mp4 in place.
                    File tmp = new File(FolderPathCh, "adv.tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    tmp.renameTo(clip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs currentActivity from start(). Only on the launch path does the report come from
     * VidAdverHandler, which sends it when playback ends.
     */
    public static void ShowAdv() {
        if (!CanUse) {
            VidAdverHandler.report(VidAdverHandler.AdvsResults.NotInitialized);
        } else if (!new File(FolderPathCh, "adv.mp4").exists()) {
            VidAdverHandler.report(VidAdverHandler.AdvsResults.NoAdv);
        } else {
            currentActivity.startActivity(new Intent(currentActivity, VidAdverHandler.class));
        }
    }

    public static boolean CheckFileAccessPermission(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void CreateFolders(Context ctx) {
        // The choice is remade on every call. With storage permission the tree is
        // <external>/ADoK/ch, <external>/ADoK/dt and <external>/ADoK/dt/<package>, otherwise the
        // same under the app's files dir. Granting the permission later therefore points every
        // path at a new, empty tree.
        String main = CheckFileAccessPermission(ctx) ? Environment.getExternalStorageDirectory().getPath() : ctx.getFilesDir().getPath();
        pkgName = ctx.getPackageName();
        FolderPath = main + File.separator + "ADoK";
        FolderPathCh = FolderPath + File.separator + "ch";
        FolderPathDt = FolderPath + File.separator + "dt";
        FolderPathMe = FolderPathDt + File.separator + pkgName;
        new File(FolderPathCh).mkdirs();
        // mkdirs also creates FolderPath and FolderPathDt on the way to FolderPathMe.
        new File(FolderPathMe).mkdirs();
    }

    public static void writeIdFile() {
        // Named after the package, so apps sharing the external ADoK folder keep separate dev id
        // files.
        writeFile(FolderPathDt, pkgName + ".arp", devId);
    }

    public static void GetServerName(Context ctx) {
        new SendDataPost(ctx, "getServer.php").execute();
    }

    /**
     * Removes all of dt, including every package folder, player files and stored data, but leaves
     * ch. Call CreateFolders again before writing, because FolderPathMe no longer exists.
     */
    public static void ClearData() {
        deleteAll(new File(FolderPathDt));
    }

    /**
     * Children go before their folder because File.delete fails on a non-empty directory;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) deleteAll(c);
        }
        f.delete();
    }

    public static boolean IsLogined() {
        String ac = readFile(FolderPathDt, "ac15.arp");
        // Logged in means ac15.arp holds a value other than "" and "123456789".
        return ac.compareTo("") != 0 && ac.compareTo("123456789") != 0;
    }

    /**
     * Any failure, a missing file included, yields "", which callers treat as unset.
     */
    public static String readFile(String folder, String name) {
        try {
            return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the whole file; errors are only printed, so a write into a missing folder is lost.
     */
    public static void writeFile(String folder, String name, String text) {
        try {
            Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONArray readJson(String folder, String name) {
        try {
            // A missing file reads as "", which JSONArray rejects, so the caller gets an empty
            // array.
            return new JSONArray(readFile(folder, name));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void writeJson(String folder, String name, JSONArray array) {
        writeFile(folder, name, array.toString());
    }

    // Each key keeps its value and its sync type: {"key":{"v":value,"s":"Sync"}} in this app's folder.
    static JSONObject readData() {
        try {
            return new JSONObject(readFile(FolderPathMe, "dat15.arp"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * synchronized makes the read-modify-write of dat15.arp atomic against other SetData calls, so
     * keys set from two threads are both kept; readers such as GetData do not take the lock.
     * Setting a key again replaces both its value and its type.
     */
    public static synchronized void SetData(String key, String value, SyncType type) {
        try {
            JSONObject data = readData();
            data.put(key, new JSONObject().put("v", value).put("s", type.name()));
            writeFile(FolderPathMe, "dat15.arp", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String GetData(String key) {
        JSONObject entry = readData().optJSONObject(key);
        // A missing key, or an entry that is not an object, gives "".
        return entry == null ? "" : entry.optString("v");
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and the digest is always 32
                // hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null; callers get "" instead.
        return id == null ? "" : id;
    }

    public static boolean isAppInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInternetAvailable(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network or when it is not connected yet.
        return info != null && info.isConnected();
    }

    // The importance of pkg's process, such as IMPORTANCE_FOREGROUND; IMPORTANCE_GONE when it has none.
    public static int isAppRunning(Context ctx, String pkg) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Compares against the process name, which equals the package only for an app's
                // default process.
                if (p.processName.compareTo(pkg) == 0) return p.importance;
            }
        }
        return ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
    }

    // Schedules the notification checks every 15 minutes; the first comes after one interval.
    public static void CreateSchedulesNoStart(Context ctx) {
        // Fifteen minutes is also the shortest period JobScheduler accepts for periodic jobs.
        long interval = 15 * 60 * 1000L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The fixed job id 1515 makes a second schedule replace the first instead of adding
            // another.
            js.schedule(new JobInfo.Builder(1515, new ComponentName(ctx, NotiTimerJS.class))
                    .setPeriodic(interval)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } else {
            // The same request code with FLAG_UPDATE_CURRENT yields the same PendingIntent, so the
            // alarm is also replaced on each call.
            PendingIntent pi = PendingIntent.getService(ctx, 1515, new Intent(ctx, NotiTimer.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
        }
    }

    public static void setSyncChangeListener(OnResultListener Listener) {
        onSyncChange = Listener;
    }

    public static void setLeaderChangeListener(OnResultListener Listener) {
        onLeaderChange = Listener;
    }

    public static void setMyLeaderChangeListener(OnResultListener Listener) {
        onMyLeaderChange = Listener;
    }

    /**
     * Each call both returns the code and pushes the state to the listener, so polling fires the
     * listener on every poll.
     */
    public static String SyncResult() {
        return tell(onSyncChange, IsSyncedWeb, IsSynced);
    }

    public static String LeaderResult() {
        return tell(onLeaderChange, IsLeaderCatchedDataRecieved, IsLeaderCatched);
    }

    public static String MyLeaderResult() {
        return tell(onMyLeaderChange, IsMyLeaderCatchedDataRecieved, IsMyLeaderCatched);
    }

    // "-1" not started, "2" waiting for the answer, "1" done, "-2" failed; the listener hears the same.
    private static String tell(OnResultListener listener, boolean answered, boolean ok) {
        // CanUse is checked first, then the answered flag, then ok. With CanUse true, answered
        // true and ok false the result is Fail and the code "-2"; with answered false it is
        // Loading and "2", whatever ok holds.
        Results r = !CanUse ? Results.NotInitialized : !answered ? Results.Loading : ok ? Results.success : Results.Fail;
        if (listener != null) listener.OnResultChange(r);
        return r == Results.NotInitialized ? "-1" : r == Results.Loading ? "2" : ok ? "1" : "-2";
    }

    public interface OnResultListener {
        void OnResultChange(Results Result);
    }

    public enum Results {
        NotInitialized,
        success,
        Fail,
        Loading
    }

    /**
     * Sync entries are the ones SendDataToServer posts; Local ones stay on the device.
     */
    public enum SyncType {
        Local,
        Sync
    }

    public enum CodeTaiedResults {
        NotInitialized,
        success,
        Fail,
        none,
        Loading,
        Incorrect
    }

    public enum DevelopEnvironments {
        AndroidStudio
    }
}
