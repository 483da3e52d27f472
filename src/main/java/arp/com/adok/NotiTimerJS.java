/*
 * Runs as a scheduled job that decides whether this app should open the server connection and then
 * posts the notifications queued for it. State lives in small files under ADoK/dt, on external
 * storage when starter reports file access and in the app's files directory otherwise. nas15.arp
 * names the package that took the connection and lsttm15.arp stamps its last activity.
 * "n<package>.arp" is a queue of JSON entries separated by "_htg_". onStartJob reads and empties
 * that queue and hands each entry to SendNotif on a pool thread. SendNotif either posts a
 * notification or only stores the entry's AdditionalData, and re-queues the entry if it fails with
 * an IOException.
 */
package arp.com.adok;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiTimerJS extends JobService {
    Context _ctx;
    String SecretKey = "SECRET_KEY_PLACEHOLDER";
    String Identifier = "";
    String androidPkgName = "";

    String playerId = "";
    String playerPhoneNo = "";

    Socket socket;
    BufferedReader bufferedReader;
    PrintWriter out;
    boolean IsAliveSend = true;
    boolean IsAlive = false;

    JSONArray mJSONArrayPkgs = null;

    String[] pkgs;

    int counter = 0;

    /**
     * Contents of nsc15.arp, reloaded by onStartJob on every run.
     */
    String ValNsc = "";

    /**
     * Returns true only when the queue is being drained on a pool thread, which later calls
     * jobFinished itself. Returns false, after calling jobFinished, when no server address is
     * stored.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        long ctm = System.currentTimeMillis();
        // Every path below hangs off this folder, so both branches must produce the same ADoK/dt
        // layout under their respective roots.
        String FolderPathDt = starter.CheckFileAccessPermission(getApplicationContext()) ? Environment.getExternalStorageDirectory().getPath() : getApplicationContext().getFilesDir().getPath();
        FolderPathDt = FolderPathDt + File.separator + "ADoK" + File.separator + "dt";
        String strb = starter.readFile(FolderPathDt, "lstrect15.arp");
        // A stored stamp other than "" or "none" must be a decimal long, or Long.parseLong throws
        // NumberFormatException and onStartJob fails before anything else runs.
        if (strb.compareTo("") != 0 && strb.compareTo("none") != 0) {
            Long.parseLong(strb);
        }

        // Overwrites the stamp with this run's start time in milliseconds.
        starter.writeFile(FolderPathDt, "lstrect15.arp", String.valueOf(ctm));

        // isAppRunning yields an importance value, so this uploads only while the app is not in
        // the foreground and the network is reachable.
        if (starter.isAppRunning(getApplicationContext(), getApplicationContext().getPackageName()) != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && starter.isInternetAvailable(getApplicationContext())) {
            new SendDataToServer(getApplicationContext()).execute();
        }
        starter.CreateFolders(getApplicationContext());

        // permitAll stops StrictMode from throwing NetworkOnMainThreadException for network calls
        // made on this thread; the version check is there because StrictMode does not exist on
        // releases up to FROYO.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        androidPkgName = Identifier = getApplicationContext().getPackageName();

        playerId = starter.readFile(FolderPathDt, "pid15.arp");
        playerPhoneNo = starter.readFile(FolderPathDt, "ph15.arp");
        // starter.ServerIP is a static field, so this assignment is also what NotificationAsync
        // and other starter code see.
        starter.ServerIP = starter.readFile(FolderPathDt, "sip15.arp");
        ValNsc = starter.readFile(FolderPathDt, "nsc15.arp");

        // An empty server address skips the connection and the queue entirely; the job ends at the
        // bottom with false.
        if (starter.ServerIP.compareTo("") != 0) {
            String lastRunTime = starter.readFile(FolderPathDt, "nrc15.arp");
            boolean flag = false;
            if (lastRunTime.compareTo("") != 0 && lastRunTime.compareTo("none") != 0) {
                long curTime = System.currentTimeMillis();
                long lastUpdateTime = Long.parseLong(lastRunTime);
                // Milliseconds to whole seconds; for example stored 1000000 and now 1400000 give
                // 400 s, which passes the 300 s threshold.
                long timeDiff = (curTime - lastUpdateTime) / 1000;
                if (timeDiff > 300) {
                    flag = true;
                }
            } else {
                // With no usable stamp, the current time is written and the connection step runs
                // at once.
                starter.writeFile(FolderPathDt, "nrc15.arp", String.valueOf(System.currentTimeMillis()));
                flag = true;
            }
            if (flag) {
                String lastNotiApp = starter.readFile(FolderPathDt, "nas15.arp");
                boolean toStart = false;
                // Any of these cases lets this app take the connection: no owner recorded, this
                // app is the owner, or the recorded owner is not installed.
                if (lastNotiApp.compareTo("") == 0) {
                    toStart = true;
                }
                if (lastNotiApp.compareTo(getApplicationContext().getPackageName()) == 0) {
                    toStart = true;
                }
                if (!starter.isAppInstalled(getApplicationContext(), lastNotiApp)) {
                    toStart = true;
                }
                if (toStart) {
                    // The activity stamp and owner name are written before startForeGround, so a
                    // job running in parallel sees a fresh owner.
                    starter.writeFile(FolderPathDt, "lsttm15.arp", String.valueOf(System.currentTimeMillis()));
                    starter.writeFile(FolderPathDt, "nas15.arp", getApplicationContext().getPackageName());
                    startForeGround();
                } else {
                    // another app owns the connection; take over only if it has been silent too long
                    String lastTime = starter.readFile(FolderPathDt, "lsttm15.arp");
                    long lstTtm = 0;
                    if (lastTime.compareTo("") != 0) {
                        // An empty stamp leaves lstTtm at 0, so the difference is the full epoch
                        // time and the takeover below always happens.
                        lstTtm = Long.parseLong(lastTime);
                    }
                    long ntm = System.currentTimeMillis() - lstTtm;
                    long diff = ntm / 1000;
                    // In seconds; with a last activity 600 s ago nothing happens, with 1200 s this
                    // app takes over.
                    long maxWait = 1000;
                    if (diff > maxWait) {
                        starter.writeFile(FolderPathDt, "lsttm15.arp", String.valueOf(System.currentTimeMillis()));
                        starter.writeFile(FolderPathDt, "nas15.arp", getApplicationContext().getPackageName());
                        startForeGround();
                    }
                }
            }

            // Uses the static starter.FolderPathDt rather than the local path built above.
            String minfs = starter.readFile(starter.FolderPathDt, "n" + getApplicationContext().getPackageName() + ".arp");
            // The queue is emptied right after reading, so the same entries are not posted by the
            // next run.
            starter.writeFile(starter.FolderPathDt, "n" + getApplicationContext().getPackageName() + ".arp", "");
            // String.split drops trailing empty strings, so the trailing "_htg_" adds no element;
            // an empty file still yields one empty string, which the loop skips.
            final String[] qds = minfs.split("_htg_");
            // The entries are posted off the main thread, since their images may be downloaded;
            // the job ends when they are done.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    int dur = 5;
                    // Each non-empty entry gets the current epoch seconds plus 5 for each posted
                    // entry as its id; with 1000000 s, the first two get 1000005 and 1000010.
                    long tim = System.currentTimeMillis() / 1000;
                    for (int i = 0; i < qds.length; i++) {
                        if (qds[i].compareTo("") != 0) {
                            tim = tim + dur;
                            // The id becomes the tap PendingIntent's request code and buttons use
                            // id+1 onward, so with up to four buttons the codes stay clear of the
                            // next entry's.
                            SendNotif(qds[i], getApplicationContext(), Integer.parseInt(String.valueOf(tim)));
                        }
                    }
                    // false means the system does not reschedule this finished job.
                    jobFinished(jobParameters, false);
                }
            });
            return true;
        }

        jobFinished(jobParameters, false);
        return false;
    }

    /**
     * Starts NotificationAsync only when the network is reachable, but writes the lstsnr15.arp
     * stamp in either case.
     */
    public void startForeGround() {
        if (starter.isInternetAvailable(getApplicationContext())) {
            new NotificationAsync(getApplicationContext()).execute();
        }
        starter.writeFile(starter.FolderPathDt, "lstsnr15.arp", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Builds and posts one notification from a JSON entry, using id as the base PendingIntent
     * request code. Each key read below must be present, or getString throws JSONException. The
     * catch then logs the error and drops the entry, since only IOException is re-queued.
     */
    public void SendNotif(String minfs, Context context, int id) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            JSONObject jsonObj = new JSONObject(minfs);

            String notId = jsonObj.getString("id");
            String appId = jsonObj.getString("appId");
            String title = jsonObj.getString("title");
            String msg = jsonObj.getString("message");
            String url = jsonObj.getString("url");
            String sound = jsonObj.getString("sound");
            String icoName = jsonObj.getString("smalIcon");
            String icoUrl = jsonObj.getString("largeIcon");
            String bigPic = jsonObj.getString("bigPicture");
            String ledColor = jsonObj.getString("ledColor");
            String accentColor = jsonObj.getString("accentColor");
            String gId = jsonObj.getString("gId");
            String priority = jsonObj.getString("priority");
            String kind = jsonObj.getString("kind");
            String bigText = jsonObj.getString("bigText");
            String desp = jsonObj.getString("summary");
            String pkgName = jsonObj.getString("pkgNameAndroid");

            JSONArray AdditionalData = jsonObj.getJSONArray("AdditionalData");
            JSONArray btnArr = jsonObj.getJSONArray("btns");

            String actionType = jsonObj.getString("actionType");
            String tagName = jsonObj.getString("tagName");
            String hiddenNoti = jsonObj.getString("hiddenNoti");
            String showTime = jsonObj.getString("showTime");
            String CId = jsonObj.getString("chanelId");
            String CName = jsonObj.getString("chanelName");
            String CDesc = jsonObj.getString("chanelDes");

            String dialogTitle = jsonObj.getString("dialogTitle");
            String btnYesText = jsonObj.getString("btnYesText");
            String btnNoText = jsonObj.getString("btnNoText");
            String dialogMessage = jsonObj.getString("dialogMessage");
            String dialogActionType = jsonObj.getString("dialogActionType");
            String dialogActionUrl = jsonObj.getString("dialogActionUrl");

            String isVibrate = jsonObj.getString("isVibrate");
            String iconId = jsonObj.getString("iconId");

            String FolderPathDt = starter.CheckFileAccessPermission(getApplicationContext()) ? Environment.getExternalStorageDirectory().getPath() : getApplicationContext().getFilesDir().getPath();
            FolderPathDt = FolderPathDt + File.separator + "ADoK" + File.separator + "dt";
            // starter.FolderPathMe is static, so this also sets the per-app folder for other
            // starter calls.
            starter.FolderPathMe = FolderPathDt + File.separator + getApplicationContext().getPackageName();
            starter.MyTag = starter.readFile(starter.FolderPathMe, "mtg15.arp");

            // Another app's tag, or a hidden one, only stores its AdditionalData.
            if (tagName.compareTo("def") != 0 || hiddenNoti.compareTo("0") != 0) {
                if (hiddenNoti.compareTo("0") != 0 || tagName.compareTo(starter.MyTag) != 0 && starter.MyTag.compareTo("") != 0) {
                    for (int i = 0; i < AdditionalData.length(); i++) {
                        JSONObject jsonObjAddData = (JSONObject) AdditionalData.get(i);

                        String actionAddDataKey = jsonObjAddData.getString("dtKey");
                        String actionAddDataValue = jsonObjAddData.getString("dtValue");
                        starter.SetData(actionAddDataKey, actionAddDataValue, starter.SyncType.Local);
                    }
                    return;
                }
            }

            if (hiddenNoti.compareTo("0") == 0) {

                // pkgName may name another installed package; if it is not installed,
                // NameNotFoundException is thrown and the entry is dropped, not re-queued.
                Resources res = context.getPackageManager().getResourcesForApplication(pkgName);
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
                int appDefIco = applicationInfo.icon;
                Bitmap bMap = BitmapFactory.decodeResource(res, appDefIco);

                Notification.Builder mBuilder;

                // From API 26 a notification needs a channel, so the payload's channel is created
                // before the builder that uses its id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(CName, CDesc, CId, ledColor);
                    mBuilder = new Notification.Builder(context, CId);
                } else {
                    mBuilder = new Notification.Builder(context);
                }

                mBuilder.setContentTitle(title);
                mBuilder.setContentText(msg);
                mBuilder.setAutoCancel(true);

                // The tap sends a broadcast to NotificationStarter, carrying the entry's action
                // and dialog fields as extras.
                Intent intnt = new Intent(context, NotificationStarter.class);
                intnt.setAction(Intent.ACTION_VIEW);
                intnt.putExtra("NotiId", notId);
                intnt.putExtra("NotiType", actionType);
                intnt.putExtra("type", "notiBase");
                intnt.putExtra("url", url);
                intnt.putExtra("dialogTitle", dialogTitle);
                intnt.putExtra("btnYesText", btnYesText);
                intnt.putExtra("btnNoText", btnNoText);
                intnt.putExtra("dialogMessage", dialogMessage);
                intnt.putExtra("dialogActionType", dialogActionType);
                intnt.putExtra("dialogActionUrl", dialogActionUrl);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code instead of keeping the old ones.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intnt, PendingIntent.FLAG_UPDATE_CURRENT);

                // Buttons get consecutive request codes after the tap intent's, so each keeps its
                // own extras.
                int btnRequestCode = id + 1;

                mBuilder.setContentIntent(pendingIntent);

                int soundId;
                Uri soundUri;
                // A named sound is looked up as a raw resource, then a drawable one, of pkgName.
                // If neither exists, or no name is given, the default notification sound is used.
                if (!sound.equals("")) {
                    soundUri = Uri.parse("android.resource://" + pkgName + "/raw/" + sound);
                    soundId = res.getIdentifier(sound, "raw", pkgName);

                    if (soundId > 0) {
                        mBuilder.setSound(soundUri);
                    } else {
                        soundId = res.getIdentifier(sound, "drawable", pkgName);
                        if (soundId > 0) {
                            mBuilder.setSound(Uri.parse("android.resource://" + pkgName + "/drawable/" + sound));
                        } else {
                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                    }
                } else {
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }

                // The pattern also accepts a decimal part, but "12.5" then makes parseInt throw
                // NumberFormatException and the entry is dropped. Whole numbers above 17300000 are
                // used directly as the icon id, and smaller ones fall back to the app icon.
                if (!iconId.equalsIgnoreCase("") && iconId.matches("\\d+(?:\\.\\d+)?")) {
                    if (Integer.parseInt(iconId) > 17300000) {
                        mBuilder.setSmallIcon(Integer.parseInt(iconId));
                    } else {
                        mBuilder.setSmallIcon(appDefIco);
                    }
                } else {
                    // A named icon is tried as raw, then drawable, then the app icon. Without a
                    // name, "app_icon" in raw is tried before the app icon.
                    if (!icoName.equals("")) {
                        int smallIconId = res.getIdentifier(icoName, "raw", pkgName);
                        if (smallIconId > 0) {
                            mBuilder.setSmallIcon(smallIconId);
                        } else {
                            smallIconId = res.getIdentifier(icoName, "drawable", pkgName);
                            if (smallIconId > 0) {
                                mBuilder.setSmallIcon(smallIconId);
                            } else {
                                if (appDefIco > 0) {
                                    mBuilder.setSmallIcon(appDefIco);
                                }
                            }
                        }
                    } else {
                        int smallIconId = res.getIdentifier("app_icon", "raw", pkgName);

                        if (smallIconId > 0) {
                            mBuilder.setSmallIcon(smallIconId);
                        } else if (appDefIco > 0) {
                            mBuilder.setSmallIcon(appDefIco);
                        }
                    }
                }

                // btmpI is set only for an icon that is downloaded or found by name, not for the
                // app-icon fallback, and decides below whether the big picture also gets a large
                // icon.
                Bitmap btmpI = null;
                int resId;
                if (!icoUrl.equals("")) {
                    // The download blocks the calling thread, which is why entries are posted from
                    // a pool thread. A network failure raises IOException, so the entry is
                    // re-queued.
                    if (icoUrl.contains("http://") || icoUrl.contains("https://")) {
                        URL url1 = new URL(icoUrl);
                        InputStream is = (InputStream) url1.getContent();
                        Bitmap bmpi = BitmapFactory.decodeStream(is);
                        is.close();
                        mBuilder.setLargeIcon(bmpi);
                        btmpI = bmpi;
                    } else {
                        resId = res.getIdentifier(icoUrl, "raw", pkgName);
                        if (resId > 0) {
                            Bitmap bmpi = BitmapFactory.decodeResource(res, resId);
                            mBuilder.setLargeIcon(bmpi);
                            btmpI = bmpi;
                        } else {
                            resId = res.getIdentifier(icoUrl, "drawable", pkgName);
                            if (resId > 0) {
                                Bitmap bmpi = BitmapFactory.decodeResource(res, resId);
                                mBuilder.setLargeIcon(bmpi);
                                btmpI = bmpi;
                            } else {
                                if (appDefIco > 0) {
                                    mBuilder.setLargeIcon(bMap);
                                }
                            }
                        }
                    }
                } else {
                    int resIdLargical = res.getIdentifier("app_icon", "raw", pkgName);
                    if (resIdLargical > 0) {
                        Bitmap bmpi = BitmapFactory.decodeResource(res, resIdLargical);
                        mBuilder.setLargeIcon(bmpi);
                        btmpI = bmpi;
                    } else if (appDefIco > 0) {
                        mBuilder.setLargeIcon(bMap);
                    }
                }

                if (ledColor.compareTo("") != 0) {
                    // Color.parseColor throws IllegalArgumentException on an unparseable value,
                    // which drops the entry; the lights blink 3000 ms on and 3000 ms off.
                    mBuilder.setLights(Color.parseColor(ledColor), 3000, 3000);
                }

                if (!isVibrate.equals("0")) {
                    // The pattern alternates wait and vibrate durations starting with a wait, so
                    // this is 1 s off, then 1 s on, twice, then 1 s off; {0} gives no vibration.
                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                } else {
                    mBuilder.setVibrate(new long[]{0});
                }

                // Any value other than "high" or "low", including empty, gives default priority.
                if (priority.compareTo("high") == 0) {
                    mBuilder.setPriority(Notification.PRIORITY_MAX);
                } else if (priority.compareTo("low") == 0) {
                    mBuilder.setPriority(Notification.PRIORITY_LOW);
                } else {
                    mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                }

                for (int i = 0; i < btnArr.length(); i++) {
                    JSONObject jsonObjbtn = (JSONObject) btnArr.get(i);

                    String btnNotId = jsonObjbtn.getString("id");
                    String notiNotId = jsonObjbtn.getString("nId");
                    String btnText = jsonObjbtn.getString("btnText");
                    String btnUrl = jsonObjbtn.getString("url");
                    String btnIco = jsonObjbtn.getString("icon");
                    String btnActionType = jsonObjbtn.getString("actionType");
                    String btnDialogTitle = jsonObjbtn.getString("dialogTitle");
                    String btnBtnYesText = jsonObjbtn.getString("btnYesText");
                    String btnBtnNoText = jsonObjbtn.getString("btnNoText");
                    String btnDialogMessage = jsonObjbtn.getString("dialogMessage");
                    String btnDialogActionType = jsonObjbtn.getString("dialogActionType");
                    String btnDialogActionUrl = jsonObjbtn.getString("dialogActionUrl");

                    resId = -1;

                    // An empty icon name becomes "notibtn" and is looked up as drawable, then raw.
                    // A number above 17300000 is used as is, and a smaller one leaves resId at -1.
                    // Any other name is tried as raw, then falls back to "notibtn" as a drawable.
                    if (btnIco.compareTo("") == 0 || btnIco.matches("\\d+(?:\\.\\d+)?")) {
                        btnIco = btnIco.compareTo("") == 0 ? "notibtn" : btnIco;

                        if (!btnIco.equalsIgnoreCase("") && btnIco.matches("\\d+(?:\\.\\d+)?")) {
                            if (Integer.parseInt(btnIco) > 17300000) {
                                resId = Integer.parseInt(btnIco);
                            }
                        } else {
                            resId = res.getIdentifier(btnIco, "drawable", pkgName);
                            if (resId <= 0) {
                                resId = res.getIdentifier(btnIco, "raw", pkgName);
                            }
                        }
                    } else {
                        resId = res.getIdentifier(btnIco, "raw", pkgName);
                        if (resId <= 0) {
                            resId = res.getIdentifier("notibtn", "drawable", pkgName);
                        }
                    }

                    Intent intntBtn = new Intent(context, NotificationStarter.class);
                    intntBtn.setAction(Intent.ACTION_VIEW);
                    intntBtn.putExtra("NotiId", notId);
                    intntBtn.putExtra("NotiType", btnActionType);
                    intntBtn.putExtra("type", "Btn");
                    intntBtn.putExtra("Btnid", btnNotId);
                    intntBtn.putExtra("url", btnUrl);
                    intntBtn.putExtra("dialogTitle", btnDialogTitle);
                    intntBtn.putExtra("btnYesText", btnBtnYesText);
                    intntBtn.putExtra("btnNoText", btnBtnNoText);
                    intntBtn.putExtra("dialogMessage", btnDialogMessage);
                    intntBtn.putExtra("dialogActionType", btnDialogActionType);
                    intntBtn.putExtra("dialogActionUrl", btnDialogActionUrl);
                    PendingIntent pendingIntentBtn = PendingIntent.getBroadcast(context, btnRequestCode, intntBtn, PendingIntent.FLAG_UPDATE_CURRENT);
                    ++btnRequestCode;
                    mBuilder.addAction(resId, btnText, pendingIntentBtn);
                }

                // Shown entries store their AdditionalData only after all buttons were built, so a
                // failure above skips the stores.
                for (int i = 0; i < AdditionalData.length(); i++) {
                    JSONObject jsonObjAddData = (JSONObject) AdditionalData.get(i);

                    String actionAddDataKey = jsonObjAddData.getString("dtKey");
                    String actionAddDataValue = jsonObjAddData.getString("dtValue");
                    starter.SetData(actionAddDataKey, actionAddDataValue, starter.SyncType.Local);
                }

                if (kind.trim().compareTo("1") == 0) {
                    // An empty picture means the "big" resource of pkgName; any other non-empty
                    // value is treated as a URL and downloaded.
                    if (bigPic.trim().compareTo("") == 0) {
                        bigPic = "big";
                    }
                    if (bigPic.compareTo("") != 0) {
                        Bitmap bigPicture = null;
                        if (bigPic.compareTo("big") == 0) {
                            resId = res.getIdentifier(bigPic, "raw", pkgName);
                            if (resId > 0) {
                                bigPicture = BitmapFactory.decodeResource(res, resId);
                            } else {
                                resId = res.getIdentifier(bigPic, "drawable", pkgName);
                                if (resId > 0) {
                                    bigPicture = BitmapFactory.decodeResource(res, resId);
                                }
                            }
                        } else {
                            URL url1 = new URL(bigPic);
                            InputStream is = (InputStream) url1.getContent();
                            bigPicture = BitmapFactory.decodeStream(is);
                            is.close();
                        }
                        // If no picture could be loaded, no style is set and the notification
                        // keeps its default layout.
                        if (bigPicture != null && btmpI != null) {
                            Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                                    .bigPicture(bigPicture)
                                    .bigLargeIcon(btmpI)
                                    .setBigContentTitle(title)
                                    .setSummaryText(desp);

                            mBuilder.setStyle(style);
                        } else if (bigPicture != null) {
                            Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                                    .bigPicture(bigPicture)
                                    .setBigContentTitle(title)
                                    .setSummaryText(desp);

                            mBuilder.setStyle(style);
                        }
                    }
                } else if (kind.trim().compareTo("2") == 0) {
                    Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(bigText).setBigContentTitle(title)
                            .setSummaryText(desp);
                    mBuilder.setStyle(style);
                }


                // setColor exists only from API 21, so the accent color is skipped on older
                // releases.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (accentColor.compareTo("") != 0) {
                        mBuilder.setColor(Color.parseColor(accentColor));
                    }
                }
                // The payload id must be an integer or the entry is dropped; posting again with
                // the same id replaces the earlier notification.
                int NOTIFICATION_ID = Integer.parseInt(notId);


                Notification notification =
                        mBuilder.build();

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception ex) {
            Log.e("adokPlugLog", "SendNotif: " + ex);
            // A failed download may pass next time; any other fault would fail again.
            if (ex instanceof IOException)
                starter.writeFile(starter.FolderPathDt, "n" + context.getPackageName() + ".arp", starter.readFile(starter.FolderPathDt, "n" + context.getPackageName() + ".arp") + minfs + "_htg_");
        }
    }

    /**
     * Called for each posted notification on API 26+; the id, name, description and light color
     * all come from the payload.
     */
    private void createNotificationChannel(String CName, String CDesc, String CId, String ledColor) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CId, CName, importance);
            if (ledColor.compareTo("") != 0) {
                channel.enableLights(true);
                channel.setLightColor(Color.parseColor(ledColor));
            }
            channel.setDescription(CDesc);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped before jobFinished.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }

    private static Timer timer;
}
