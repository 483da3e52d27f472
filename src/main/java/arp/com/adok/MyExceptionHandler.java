/*
 * Handles an uncaught exception by recording the crash under an ADoK folder and then relaunching
 * the package given to the constructor. The storage root is picked first and the folder tree is
 * built, and the log folder is pruned to Log15.arp. Log15.arp keeps one entry per distinct message
 * and stack, with a repeat count. A file named by that entry's time receives this occurrence's
 * date and time. An alarm set 100 ms ahead restarts the launch activity, and the process is then
 * killed.
 */
package arp.com.adok;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyExceptionHandler  implements Thread.UncaughtExceptionHandler {

    private Context appContext;
    /**
     * Names the package whose launch intent is relaunched; appContext's own package name is what
     * names the dt and log subfolders.
     */
    private String pkg="";

    public MyExceptionHandler(Context applicationContext, String pkgName) {
        appContext =applicationContext;
        pkg =pkgName;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        Log.i("adokPlugLog","uncaughtException: "+exception.getMessage());

        // The full trace text is kept because comparing it with stored entries decides whether
        // this crash is new.
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        String stack = stackTrace.toString();

        // Both stamps come from one Calendar reading, so the yyyyMMdd and HHmmss strings describe
        // the same instant.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.US);
        String date = sdf.format(cal.getTime());
        sdf = new SimpleDateFormat("HHmmss",Locale.US);
        String time = sdf.format(cal.getTime());


        String mainFolderPath;
        // Shared external storage is used only when starter.CheckFileAccessPermission passes;
        // otherwise the tree goes under the app's private files dir.
        if(starter.CheckFileAccessPermission(appContext)){
            mainFolderPath=Environment.getExternalStorageDirectory().getPath();
        }else{
            mainFolderPath=appContext.getFilesDir().getPath();
        }
        //Create Folders
        FolderPath=mainFolderPath+ File.separator+"ADoK";
        File FF = new File(FolderPath);
        if(!FF.exists()){
            FF.mkdirs();
        }
        FolderPathCh=mainFolderPath+ File.separator+"ADoK"+File.separator+"ch";
        FF = new File(FolderPathCh);
        if(!FF.exists()){
            FF.mkdirs();
        }
        FolderPathDt=mainFolderPath+ File.separator+"ADoK"+File.separator+"dt";
        FF = new File(FolderPathDt);
        if(!FF.exists()){
            FF.mkdirs();
        }
        FolderPathMe=mainFolderPath+ File.separator+"ADoK"+File.separator+"dt"+File.separator+appContext.getPackageName();
        FF = new File(FolderPathMe);
        if(!FF.exists()){
            FF.mkdirs();
        }


        FolderPathLog=mainFolderPath+ File.separator+"ADoK"+File.separator+"log" +File.separator+appContext.getPackageName();
        FF = new File(FolderPathLog);
        if(!FF.exists()){
            FF.mkdirs();
        }
        // Everything in the log folder except Log15.arp is deleted before this crash is written;
        // listFiles may return null, which the loop guard handles.
        File[] files = FF.listFiles();
        for (int i=0;files!=null && i<files.length;i++){
            if(files[i].getName().compareTo("Log15.arp")!=0){
                files[i].delete();
            }
        }

        //Crash log read
        long appTime = System.currentTimeMillis();
        String versionName = "0";
        int versionCode = 0;
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Each entry is keyed "0" to "6": first-seen time, starter.adokVersion, version name,
            // version code, message, stack and count as text.
            JSONArray EPA=starter.readJson(FolderPathLog,"Log15.arp");
            boolean isAdded=true;
            JSONArray adds=new JSONArray();
            for(int k=0;k<EPA.length();k++){
                JSONObject re = EPA.getJSONObject(k);
                long entryTime=Long.parseLong(re.get("0").toString().trim());
                String aV=re.get("1").toString().trim();
                String aVN=re.get("2").toString().trim();
                String aVC=re.get("3").toString().trim();
                String ex=re.get("4").toString().trim();
                String st=re.get("5").toString().trim();
                int count=Integer.parseInt(re.get("6").toString().trim());
                // A match needs an equal message and an equal trimmed stack. The count then goes
                // up, for example from "3" to "4", and appTime takes the entry's time, so the time
                // file is keyed to the first occurrence.
                if(ex.compareTo(exception.getMessage())==0 && st.compareTo(stack.trim())==0){
                    count=count+1;
                    re.put("6",String.valueOf(count));
                    appTime=entryTime;
                    isAdded=false;
                }
                // Every entry, matched or not, goes into adds, which replaces Log15.arp below.
                adds.put(re);
            }
            if(isAdded){
                JSONObject f = new JSONObject();

                f.put("0",appTime);
                f.put("1",starter.adokVersion);
                f.put("2",versionName);
                f.put("3",versionCode);
                f.put("4",exception.getMessage());
                f.put("5",stack);
                f.put("6","1");
                adds.put(f);
            }

            JSONArray EP=starter.readJson(FolderPathLog,appTime+".arp");
            JSONObject jo = new JSONObject();

            jo.put("0",appTime);
            jo.put("1",date);
            jo.put("2",time);
            EP.put(jo);
            // A JSONException thrown while reading or building entries skips both writes, but the
            // relaunch below still runs.
            starter.writeJson(FolderPathLog,appTime+".arp",EP);
            starter.writeJson(FolderPathLog,"Log15.arp",adds);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The launch intent carries the extra crash=true, and its flags start the activity in a
        // fresh task.
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(pkg);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms don't wake a sleeping device, so the relaunch can wait until the device
        // wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        // The process ends here, so that the alarm starts the app afresh instead of leaving it frozen.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Set on each crash from the root chosen in uncaughtException; FolderPathLog holds Log15.arp
     * and the time files.
     */
    private String FolderPath="",FolderPathCh="",FolderPathDt="",FolderPathLog="",FolderPathMe="";


}
