/*
 * Drains a file-based queue of notification requests when this UI-less activity starts. onCreate
 * reads the queue file from starter's data folder, empties it, and hands each "_htg_"-separated
 * JSON entry to SendNotif on a pool thread. SendNotif builds and posts a notification using the
 * resources of the package named in the entry, with content and button taps sent as broadcasts to
 * NotificationStarter; entries it should not show only store their AdditionalData through
 * starter.SetData. Entries that fail with an IOException are appended back to the same file, so
 * the next launch retries them.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class adokshownotification extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The folders must exist before the queue file in starter.FolderPathDt is read or
        // rewritten below.
        starter.CreateFolders(getApplicationContext());
        // The queued list is read and then emptied at once, so each entry is handled only once. An
        // entry whose image download fails inside SendNotif is put back for the next run.
        String OldList = starter.readFile(starter.FolderPathDt,"n"+getApplicationContext().getPackageName()+".arp");
        starter.writeFile(starter.FolderPathDt,"n"+getApplicationContext().getPackageName()+".arp","");
        // An empty queue splits into a single empty string, and split drops trailing empty pieces
        // after the final separator, so the empty check in the loop skips both.
        final String[] NewArray = OldList.split("_htg_");
        // The entries are posted off the main thread, since their images may be downloaded.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Seconds since the epoch, used as the starting PendingIntent request code for
                // each entry.
                long unixTime = System.currentTimeMillis() / 1000L;
                for(int i=0;i < NewArray.length;i++)
                {
                    if (NewArray[i].compareTo("")!=0)
                    {
                        // Entries are spaced five apart, so the first entry starts at now + 5, the
                        // next at now + 10. Within SendNotif the content intent takes the entry's
                        // code and each button takes the next one, so an entry with up to four
                        // buttons uses codes no later entry in this run uses.
                        unixTime = unixTime + 5;
                        SendNotif(NewArray[i], getApplicationContext(),Integer.parseInt(String.valueOf(unixTime)));
                    }
                }
            }
        });
        // This activity has no UI. It closes at once, while the queue is handled in the background.
        finish();
    }


    /**
     * Every key read below must be present, even the ones whose values are ignored. A missing key,
     * a bad colour, an unknown package or a failed download throws; the catch logs it, and puts an
     * entry whose download failed back in the queue, while any other shows nothing.
     */
    public void SendNotif(String AllData , Context context,int NotiIdTime) {
        // The whole build runs inside one try, so the first failing step stops the entry and
        // nothing is posted for it.
        try {
            // Lifting the thread policy lets the URL downloads below run on whichever thread calls
            // this method.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            JSONObject json = new JSONObject(AllData);
            String id = json.getString("id");
            json.getString("appId");
            String Title = json.getString("title");
            String Msg = json.getString("message");
            String Url = json.getString("url");
            String Sound = json.getString("sound");
            String smalIcon = json.getString("smalIcon");
            String largeIcon = json.getString("largeIcon");
            String bigPicture = json.getString("bigPicture");
            String ledColor = json.getString("ledColor");
            String accentColor = json.getString("accentColor");
            json.getString("gId");
            String priority = json.getString("priority");
            String kind = json.getString("kind");
            String bigText = json.getString("bigText");
            String summary = json.getString("summary");
            String pkgNameAndroid = json.getString("pkgNameAndroid");
            JSONArray AdditionalData = json.getJSONArray("AdditionalData");
            JSONArray btns = json.getJSONArray("btns");
            String actionType = json.getString("actionType");
            String tagName = json.getString("tagName");
            String hiddenNoti = json.getString("hiddenNoti");
            json.getString("showTime");
            String chanelId = json.getString("chanelId");
            String chanelName = json.getString("chanelName");
            String chanelDes = json.getString("chanelDes");


            String dialogTitle = json.getString("dialogTitle");
            String btnYesText = json.getString("btnYesText");
            String btnNoText = json.getString("btnNoText");
            String dialogMessage = json.getString("dialogMessage");
            String dialogActionType = json.getString("dialogActionType");
            String dialogActionUrl = json.getString("dialogActionUrl");
            String isVibrate = json.getString("isVibrate");
            String iconId = json.getString("iconId");

            // An entry is shown only if its tag is "def", equals starter.MyTag, or no tag has been
            // set in starter.MyTag.
            int preSet=0;
            if(tagName.compareTo("def")==0){preSet=1;}
            else if(tagName.compareTo(starter.MyTag)==0){preSet=1;}
            else if(starter.MyTag.compareTo("")==0){preSet=1;}


            // Any hiddenNoti other than "0" posts nothing; like another tag, it only stores
            // AdditionalData.
            if(preSet==1 && hiddenNoti.compareTo("0")==0) {


                // The resources and icon come from the package named in the entry, not necessarily
                // this one; an unknown package name throws here. getIdentifier returns 0 for any
                // name it can't find, which is what the "> 0" checks throughout rely on.
                Resources res = context.getPackageManager().getResourcesForApplication(pkgNameAndroid);
                int smallIconId = context.getPackageManager().getApplicationInfo(pkgNameAndroid, 0).icon;
                Bitmap appIcon = BitmapFactory.decodeResource(res, smallIconId);
                // The button fallback icon: 0 when the package has no drawable called "notibtn".
                int notibtn = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);


                Notification.Builder builder = null;
                // From API 26 a channel must exist before the builder can use its id, so the
                // channel is created or re-registered for every shown entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(chanelName, chanelDes, chanelId, ledColor);
                    builder = new Notification.Builder(context, chanelId);

                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setContentTitle(Title);
                builder.setContentText(Msg);
                builder.setAutoCancel(true);
                // Every key the tap handler needs travels as an extra, and "type" is "notiBase" so
                // the handler can tell a body tap from a button tap ("Btn").
                Intent intent = new Intent(context, NotificationStarter.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("NotiId", id);
                intent.putExtra("NotiType", actionType);
                intent.putExtra("type", "notiBase");
                intent.putExtra("url", Url);
                intent.putExtra("dialogTitle", dialogTitle);
                intent.putExtra("btnYesText", btnYesText);
                intent.putExtra("btnNoText", btnNoText);
                intent.putExtra("dialogMessage", dialogMessage);
                intent.putExtra("dialogActionType", dialogActionType);
                intent.putExtra("dialogActionUrl", dialogActionUrl);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // and the per-entry request code keeps this entry's intent apart from those of
                // other entries.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, NotiIdTime, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The request code is advanced so the first button gets the next code.
                NotiIdTime = NotiIdTime + 1;

                builder.setContentIntent(pIntent);


                // An empty sound name means the default notification sound.
                if (Sound.compareTo("") != 0) {
                    // The URI names the folder the sound was found in. An unknown name falls back
                    // to the default notification sound.
                    Uri sUri = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + Sound);
                    int resId = res.getIdentifier(Sound, "raw", pkgNameAndroid);
                    if (resId > 0) {
                        builder.setSound(sUri);
                    } else {
                        int resIdd = res.getIdentifier(Sound, "drawable", pkgNameAndroid);
                        if (resIdd > 0) {
                            builder.setSound(Uri.parse("android.resource://" + pkgNameAndroid + "/drawable/" + Sound));
                        } else {
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                    }
                } else {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }


                // A numeric iconId is used directly as a resource id, but only above 17300000.
                // Smaller numbers take the app icon. A value with a fractional part
                // matches the pattern, but parseInt then throws.
                if (iconId.matches("\\d+(?:\\.\\d+)?")) {
                    if (Integer.parseInt(iconId) > 17300000) {
                        builder.setSmallIcon(Integer.parseInt(iconId));
                    } else {
                        builder.setSmallIcon(smallIconId);
                    }

                } else if (smalIcon.compareTo("") != 0) {
                    int resId = res.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                    if (resId > 0) {
                        builder.setSmallIcon(resId);
                    } else {
                        int resIdd = res.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
                        if (resIdd > 0) {
                            builder.setSmallIcon(resIdd);
                        } else {
                            // If no lookup succeeds and the app has no icon, no small icon is set
                            // at all.
                            if (smallIconId > 0) {
                                builder.setSmallIcon(smallIconId);
                            }
                        }
                    }
                } else {
                    int resId = res.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if (resId > 0) {
                        builder.setSmallIcon(resId);
                    } else {
                        if (smallIconId > 0) {
                            builder.setSmallIcon(smallIconId);
                        }
                    }
                }
                // largeImage stays null when the app icon is used as the fallback, so the
                // big-picture style below only gets a large icon from a downloaded or named
                // resource image.
                Bitmap largeImage = null;
                if (largeIcon.compareTo("") != 0) {
                    // Any value containing an http or https scheme is downloaded; a failed
                    // download throws an IOException, which puts the whole entry back in the
                    // queue.
                    if (largeIcon.contains("http://") || largeIcon.contains("https://")) {
                        InputStream in = (InputStream) new URL(largeIcon).getContent();
                        // decodeStream may return null for data that isn't an image, and that null
                        // is then set as the large icon.
                        largeImage = BitmapFactory.decodeStream(in);
                        in.close();
                        builder.setLargeIcon(largeImage);
                    } else {

                        int resId = res.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                        if (resId > 0) {
                            largeImage = BitmapFactory.decodeResource(res, resId);
                            builder.setLargeIcon(largeImage);
                        } else {
                            int resIdd = res.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
                            if (resIdd > 0) {
                                largeImage = BitmapFactory.decodeResource(res, resIdd);
                                builder.setLargeIcon(largeImage);
                            } else {
                                if (smallIconId > 0) {
                                    builder.setLargeIcon(appIcon);
                                }
                            }
                        }
                    }
                } else {
                    int resId = res.getIdentifier("app_icon", "raw", pkgNameAndroid);
                    if (resId > 0) {
                        largeImage = BitmapFactory.decodeResource(res, resId);
                        builder.setLargeIcon(largeImage);
                    } else {
                        if (smallIconId > 0) {
                            builder.setLargeIcon(appIcon);
                        }
                    }
                }


                if (ledColor.compareTo("") != 0) {
                    // The LED is on for 3000 ms, then off for 3000 ms, and an unparsable colour
                    // throws.
                    builder.setLights(Color.parseColor(ledColor), 3000, 3000);
                }

                // Only the exact value "0" turns vibration off; anything else vibrates.
                if (isVibrate.compareTo("0") != 0) {
                    // Timings alternate off and on starting with a delay: wait 1 s, vibrate 1 s,
                    // pause 1 s, vibrate 1 s, pause 1 s.
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    builder.setVibrate(pattern);
                } else {
                    // A single zero delay with no on-period means no vibration.
                    long[] pattern = {0};
                    builder.setVibrate(pattern);
                }


                // Any value other than "high" or "low", including an empty one, gives the default
                // priority.
                if (priority.compareTo("high") == 0) {
                    builder.setPriority(Notification.PRIORITY_MAX);
                } else if (priority.compareTo("low") == 0) {
                    builder.setPriority(Notification.PRIORITY_LOW);
                } else {
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }

                // Each button must carry every key read below, even "nId", whose value is ignored;
                // one missing key drops the whole notification.
                for (int i = 0; i < btns.length(); i++) {
                    JSONObject jsonObj = (JSONObject) btns.get(i);
                    String btnId = jsonObj.getString("id");
                    jsonObj.getString("nId");
                    String btnText = jsonObj.getString("btnText");
                    String Urlbtn = jsonObj.getString("url");
                    String iconbtn = jsonObj.getString("icon");
                    String actionTypeBtn = jsonObj.getString("actionType");
                    String dialogTitleBtn = jsonObj.getString("dialogTitle");
                    String btnYesTextBtn = jsonObj.getString("btnYesText");
                    String btnNoTextBtn = jsonObj.getString("btnNoText");
                    String dialogMessageBtn = jsonObj.getString("dialogMessage");
                    String dialogActionTypeBtn = jsonObj.getString("dialogActionType");
                    String dialogActionUrlBtn = jsonObj.getString("dialogActionUrl");

                    int btnIcon = 0;
                    // A numeric icon is used as a resource id; with an empty icon, the "notibtn"
                    // lookups (drawable first, then raw) decide.
                    if (iconbtn.compareTo("") == 0 || iconbtn.matches("\\d+(?:\\.\\d+)?")) {
                        if (iconbtn.matches("\\d+(?:\\.\\d+)?")) {
                            if (Integer.parseInt(iconbtn) > 17300000) {
                                btnIcon = Integer.parseInt(iconbtn);
                            } else {
                                // Numeric ids at or below the threshold become -1, unlike the
                                // small icon, which falls back to the app icon.
                                btnIcon = -1;
                            }
                        } else {
                            int resId = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                            if (resId > 0) {
                                btnIcon = resId;
                            } else {
                                int resIdd = res.getIdentifier("notibtn", "raw", pkgNameAndroid);
                                if (resIdd > 0) {
                                    btnIcon = resIdd;
                                } else {
                                    btnIcon = notibtn;
                                }
                            }
                        }

                    } else {
                        // A named button icon is searched only among raw resources; if it isn't
                        // found, the drawable "notibtn" is used instead.
                        int resId = res.getIdentifier(iconbtn, "raw", pkgNameAndroid);
                        if (resId > 0) {
                            btnIcon = resId;
                        } else {
                            int resIdd = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                            if (resIdd > 0) {
                                btnIcon = resIdd;
                            } else {
                                btnIcon = notibtn;
                            }
                        }
                    }


                    // Button intents carry the extra "Btnid" and their own action and dialog
                    // fields, while NotiId stays the notification's id.
                    Intent btnIntent = new Intent(context, NotificationStarter.class);
                    btnIntent.setAction(Intent.ACTION_VIEW);
                    btnIntent.putExtra("NotiId", id);
                    btnIntent.putExtra("NotiType", actionTypeBtn);
                    btnIntent.putExtra("type", "Btn");
                    btnIntent.putExtra("Btnid", btnId);
                    btnIntent.putExtra("url", Urlbtn);
                    btnIntent.putExtra("dialogTitle", dialogTitleBtn);
                    btnIntent.putExtra("btnYesText", btnYesTextBtn);
                    btnIntent.putExtra("btnNoText", btnNoTextBtn);
                    btnIntent.putExtra("dialogMessage", dialogMessageBtn);
                    btnIntent.putExtra("dialogActionType", dialogActionTypeBtn);
                    btnIntent.putExtra("dialogActionUrl", dialogActionUrlBtn);
                    // Each button takes the next request code, so the intents of different buttons
                    // in the same entry stay apart.
                    PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, NotiIdTime, btnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotiIdTime = NotiIdTime + 1;
                    builder.addAction(btnIcon, btnText, btnPendingIntent);
                }


                // AdditionalData is stored before the notification is posted, so an entry that
                // fails later, for example on the big picture download or a non-numeric id, has
                // already stored its data; a requeued entry stores it again on retry.
                for (int i = 0; i < AdditionalData.length(); i++) {
                    JSONObject jsonObj = (JSONObject) AdditionalData.get(i);
                    String dtKey = jsonObj.getString("dtKey");
                    String dtValue = jsonObj.getString("dtValue");
                    starter.SetData(dtKey, dtValue, starter.SyncType.Local);
                }


                // kind "1" selects a big-picture style, "2" a big-text style, and any other value
                // leaves the plain layout.
                if (kind.trim().compareTo("1") == 0) {
                    if (bigPicture.trim().compareTo("") == 0) {
                        // A blank picture name becomes "big", which is then looked up as a
                        // resource of that name.
                        bigPicture = "big";
                    }
                    if (bigPicture.compareTo("") != 0) {
                        Bitmap bigImage = null;

                        // Only the name "big" is treated as a resource; every other value goes to
                        // the URL branch and is downloaded.
                        if (bigPicture.compareTo("big") == 0) {
                            int resId = res.getIdentifier(bigPicture, "raw", pkgNameAndroid);
                            if (resId > 0) {
                                bigImage = BitmapFactory.decodeResource(res, resId);
                            } else {
                                int resIdd = res.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
                                if (resIdd > 0) {
                                    bigImage = BitmapFactory.decodeResource(res, resIdd);
                                }
                            }
                        } else {
                            InputStream in = (InputStream) new URL(bigPicture).getContent();
                            bigImage = BitmapFactory.decodeStream(in);
                            in.close();
                        }


                        // If no picture could be loaded, no style is set and the notification
                        // keeps its plain layout.
                        if (bigImage != null && largeImage != null) {
                            builder.setStyle(new Notification.BigPictureStyle()
                                    .bigPicture(bigImage)
                                    .bigLargeIcon(largeImage)
                                    .setBigContentTitle(Title)
                                    .setSummaryText(summary));
                        } else if (bigImage != null) {
                            builder.setStyle(new Notification.BigPictureStyle()
                                    .bigPicture(bigImage)
                                    .setBigContentTitle(Title)
                                    .setSummaryText(summary));

                        }
                    }

                } else if (kind.trim().compareTo("2") == 0) {
                    builder.setStyle(new Notification.BigTextStyle()
                            .bigText(bigText)
                            .setBigContentTitle(Title)
                            .setSummaryText(summary));
                }


                // A non-empty accentColor colours the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && accentColor.compareTo("") != 0) {
                    builder.setColor(Color.parseColor(accentColor));
                }

                // The id must parse as an int or the entry throws here after all the work above;
                // posting with an id already shown replaces that notification.
                int NotificationId = Integer.parseInt(id);
                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NotificationId, notification);

            }
            else
            {
                // Entries that are hidden or carry another tag still store their key/value pairs
                // locally.
                for (int i = 0; i < AdditionalData.length(); i++) {
                    JSONObject jsonObj = (JSONObject) AdditionalData.get(i);
                    String dtKey = jsonObj.getString("dtKey");
                    String dtValue = jsonObj.getString("dtValue");
                    starter.SetData(dtKey, dtValue, starter.SyncType.Local);
                }
            }


        }
        catch(Exception ex)
        {
            // The raw entry is re-appended with a separator to whatever is queued now, so it is
            // read back as its own entry on the next run.
            Log.e("adokPlugLog", "SendNotif: " + ex);
            // A failed download may pass next time; any other fault would fail again.
            if (ex instanceof IOException)
                starter.writeFile(starter.FolderPathDt, "n" + context.getPackageName() + ".arp", starter.readFile(starter.FolderPathDt, "n" + context.getPackageName() + ".arp") + AllData + "_htg_");
        }
    }


    /**
     * Uses the activity's own getSystemService rather than the passed context, so it depends on
     * this activity instance.
     */
    private void createNotificationChannel(String ChanelName ,String ChanelDes,String ChannelId,String ledColor) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Every channel is created with default importance; the entry's priority field does
            // not affect it.
            NotificationChannel channel = new NotificationChannel(ChannelId, ChanelName, importance);

            // Lights are enabled only when a colour is given, and a colour string that
            // Color.parseColor rejects throws out to SendNotif's catch.
            if (ledColor.compareTo("") != 0) {
                channel.enableLights(true);
                channel.setLightColor(Color.parseColor(ledColor));
            }

            channel.setDescription(ChanelDes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
