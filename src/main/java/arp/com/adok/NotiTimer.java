/*
 * A started service that reads settings from files in starter.FolderPathDt and posts queued
 * notifications. When the app isn't in the foreground and the internet check passes, it also
 * starts SendDataToServer. An empty sip15.arp stops it at once. Otherwise, when the nrc15.arp
 * stamp is absent or more than 300 seconds old, it may claim the nas15.arp slot for this package
 * and run startForeGround. The queue file named "n" plus the package name is emptied, and its
 * _htg_-separated JSON entries are posted on a pool thread by SendNotif. Entries that fail with an
 * IOException are appended back to that queue.
 */
package arp.com.adok;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiTimer extends Service {
	/**
	 * Reassigned on every onStartCommand from the package name and the dt files.
	 */
	String Identifier = "",androidPkgName="",playerId="",playerPhoneNo="",ValNsc ="" ;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only through start requests.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The result of isAppRunning is compared with IMPORTANCE_FOREGROUND, so the upload is
		// skipped while this app is in the foreground.
		int App_Running=starter.isAppRunning(getApplicationContext(),getApplicationContext().getPackageName());
		if (App_Running != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			if (starter.isInternetAvailable(getApplicationContext())) {
				new SendDataToServer(getApplicationContext()).execute();
			}
		}

		// Runs before every read below, and each of those reads uses starter.FolderPathDt.
		starter.CreateFolders(getApplicationContext());
		// A permit-all policy stops StrictMode from flagging disk or network calls made on the
		// calling thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Identifier = getApplicationContext().getPackageName();
		androidPkgName = Identifier ;
		playerId=starter.readFile(starter.FolderPathDt,"pid15.arp");
		playerPhoneNo=starter.readFile(starter.FolderPathDt,"ph15.arp");
		// starter.ServerIP is overwritten on each start; if it is empty, all notification work is
		// skipped and the service stops.
		starter.ServerIP=starter.readFile(starter.FolderPathDt,"sip15.arp");
		ValNsc =starter.readFile(starter.FolderPathDt,"nsc15.arp");
		if(starter.ServerIP.compareTo("")!=0){
			String lastRunTime=starter.readFile(starter.FolderPathDt,"nrc15.arp");
			boolean canRun=true;
			// nrc15.arp holds a millisecond stamp. If it is empty or "none", the current time is
			// stored and the run goes ahead. Otherwise the run needs more than 300 whole seconds
			// since the stamp, so 301 s passes and 300.9 s does not, because of integer division.
			if(lastRunTime.compareTo("")!=0 && lastRunTime.compareTo("none")!=0){
				long intervalTime =Long.parseLong(lastRunTime);
				canRun = (((System.currentTimeMillis() - intervalTime) / 1000) > 300);
			}else{
				starter.writeFile(starter.FolderPathDt,"nrc15.arp",String.valueOf(System.currentTimeMillis()));
			}

			if(canRun){
				// nas15.arp names the package that holds the slot. This package may take it when
				// the name is empty, is its own, or names a package that isn't installed.
				String lastNotiApp=starter.readFile(starter.FolderPathDt,"nas15.arp");
				boolean chFlag=(lastNotiApp.compareTo("")==0);
				chFlag=(lastNotiApp.compareTo(getApplicationContext().getPackageName())==0)?true:chFlag;
				chFlag=(!starter.isAppInstalled(getApplicationContext(),lastNotiApp))?true:chFlag;
				if(chFlag){

					starter.writeFile(starter.FolderPathDt,"lsttm15.arp",String.valueOf(System.currentTimeMillis()));
					starter.writeFile(starter.FolderPathDt,"nas15.arp",getApplicationContext().getPackageName());
					startForeGround();
				}else{
					// Another installed package holds the slot, so it is taken over only once
					// lsttm15.arp is more than 1000 s old. A missing stamp counts as 0, so the
					// takeover happens at once.
					String lastTime=starter.readFile(starter.FolderPathDt,"lsttm15.arp");
					long eTime=(lastTime.compareTo("")!=0)?Long.parseLong(lastTime):0;
					if(((System.currentTimeMillis() - eTime) / 1000) > 1000){
						starter.writeFile(starter.FolderPathDt,"lsttm15.arp",String.valueOf(System.currentTimeMillis()));
						starter.writeFile(starter.FolderPathDt,"nas15.arp",getApplicationContext().getPackageName());
						startForeGround();
					}
				}
			}
			// The queue is read and then emptied before posting, so entries re-queued by SendNotif
			// wait for a later start instead of repeating in this one.
			String anID="n"+getApplicationContext().getPackageName();
			String rawData=starter.readFile(starter.FolderPathDt,anID+".arp");

			starter.writeFile(starter.FolderPathDt,anID+".arp","");
			final String[] ns=rawData.split("_htg_");
			// The entries are posted off the main thread, since their images may be downloaded.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// Entries get request-code bases 5 apart, starting 5 past the current epoch
					// second. For example, second 1000 gives 1005, 1010 and so on. SendNotif uses
					// one code per pending intent, so codes stay distinct while an entry has at
					// most four buttons.
					long L=(System.currentTimeMillis()/1000)+5;
					for (int i=0;i<ns.length;i++) {
						if(ns[i].compareTo("")!=0){
							SendNotif(ns[i],getApplicationContext(),Integer.parseInt(String.valueOf(L)));
							L=L+5;
						}
					}
					// Called from the pool thread after the last entry; with START_NOT_STICKY the
					// system won't recreate the service after killing it.
					stopSelf();
				}
			});
			return START_NOT_STICKY;
		}
		// Reached only when sip15.arp is empty.
		stopSelf();
		return START_NOT_STICKY;
	}

	public void startForeGround(){

		// NotificationAsync starts only when the internet check passes, but lstsnr15.arp gets the
		// current time either way.
		boolean isIn=starter.isInternetAvailable(getApplicationContext());
		if(isIn){
			new NotificationAsync(getApplicationContext()).execute();
		}
		starter.writeFile(starter.FolderPathDt,"lstsnr15.arp",String.valueOf(System.currentTimeMillis()));
	}



	/**
	 * Builds and posts one notification from a JSON entry, taking icons, sounds and pictures from
	 * pkgNameAndroid's resources. codeNo is the first request code, and each pending intent made
	 * here takes the next one. Every listed key must be present: getString throws on a missing
	 * key, and the entry is then dropped.
	 */
	public void SendNotif(String nData,Context applicationContex,int codeNo) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			JSONObject ok = new JSONObject(nData);

			String id = ok.getString("id");
			String appId = ok.getString("appId");
			String title = ok.getString("title");
			String message = ok.getString("message");
			String url = ok.getString("url");
			String sound = ok.getString("sound");
			String smalIcon = ok.getString("smalIcon");
			String largeIcon = ok.getString("largeIcon");
			String bigPicture = ok.getString("bigPicture");
			String ledColor = ok.getString("ledColor");
			String accentColor = ok.getString("accentColor");
			String gId = ok.getString("gId");
			String priority = ok.getString("priority");
			String kind = ok.getString("kind");
			String bigText = ok.getString("bigText");
			String summary = ok.getString("summary");
			String pkgNameAndroid = ok.getString("pkgNameAndroid");
			JSONArray addData = ok.getJSONArray("AdditionalData");
			JSONArray btns = ok.getJSONArray("btns");
			String actionType = ok.getString("actionType");
			String tagName = ok.getString("tagName");
			String hiddenNoti = ok.getString("hiddenNoti");
			String showTime = ok.getString("showTime");
			String chanelId = ok.getString("chanelId");
			String chanelName = ok.getString("chanelName");
			String chanelDes = ok.getString("chanelDes");
			String dialogTitle = ok.getString("dialogTitle");
			String btnYesText = ok.getString("btnYesText");
			String btnNoText = ok.getString("btnNoText");
			String dialogMessage = ok.getString("dialogMessage");
			String dialogActionType = ok.getString("dialogActionType");
			String dialogActionUrl = ok.getString("dialogActionUrl");
			String isVibrate = ok.getString("isVibrate");
			String iconId = ok.getString("iconId");
			// True when tagName is "def", when it equals starter.MyTag, or when starter.MyTag is
			// empty.
			boolean checkTages = (tagName.compareTo("def") == 0) ? true : (tagName.compareTo(starter.MyTag) == 0) ? true : (starter.MyTag.compareTo("") == 0);
			Bitmap MyLargeIcon = null;
			Bitmap bigPic = null;
			int NotificationID = -1;
			Notification notification = null;

			// A hidden one, like another tag's, only stores its AdditionalData.
			if (checkTages && hiddenNoti.compareTo("0") == 0) {
					// Reads another installed package's resources; a missing package throws
					// NameNotFoundException, which is not an IOException, so the entry is dropped.
					Resources contextRemote = applicationContex.getPackageManager().getResourcesForApplication(pkgNameAndroid);
					ApplicationInfo appInfo = applicationContex.getPackageManager().getApplicationInfo(pkgNameAndroid, 0);
					int appIconId = appInfo.icon;
					Bitmap appIcon = BitmapFactory.decodeResource(contextRemote, appIconId);
					Notification.Builder mBuilder = null;
					// From Android O the builder needs a channel, so chanelId is registered with
					// its name, description and LED color first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						createNotificationChannel(chanelName, chanelDes, chanelId, ledColor);
						mBuilder = new Notification.Builder(applicationContex, chanelId);
					} else {
						mBuilder = new Notification.Builder(applicationContex);
					}
					mBuilder.setContentTitle(title);
					mBuilder.setContentText(message);
					mBuilder.setAutoCancel(true);
					// A tap sends a broadcast to NotificationStarter with the entry's id, action
					// type, url and dialog fields, tagged with type notiBase.
					Intent i = new Intent(applicationContex, NotificationStarter.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("NotiId", id);
					i.putExtra("NotiType", actionType);
					i.putExtra("type", "notiBase");
					i.putExtra("url", url);
					i.putExtra("dialogTitle", dialogTitle);
					i.putExtra("btnYesText", btnYesText);
					i.putExtra("btnNoText", btnNoText);
					i.putExtra("dialogMessage", dialogMessage);
					i.putExtra("dialogActionType", dialogActionType);
					i.putExtra("dialogActionUrl", dialogActionUrl);

					// FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent, so
					// distinct request codes keep each entry's extras apart.
					PendingIntent pi = PendingIntent.getBroadcast(applicationContex, codeNo, i, PendingIntent.FLAG_UPDATE_CURRENT);
					codeNo++;
					mBuilder.setContentIntent(pi);

					// The sound name is tried as a raw resource, then as a drawable; if neither
					// exists, or no name is given, the default notification sound is used.
					if (sound.compareTo("") != 0) {
						Uri soundUri = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + sound);
						int soundID = contextRemote.getIdentifier(sound, "raw", pkgNameAndroid);
						if (soundID > 0) {

							mBuilder.setSound(soundUri);
						} else {
							soundID = contextRemote.getIdentifier(sound, "drawable", pkgNameAndroid);
							if (soundID > 0) {
								mBuilder.setSound(Uri.parse("android.resource://" + pkgNameAndroid + "/drawable/" + sound));
							} else {
								mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
							}
						}
					} else {
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}

					// A numeric iconId is used as a resource id only when it is above 17300000,
					// and smaller numbers fall back to the app icon. A non-numeric value uses
					// smalIcon (raw, then drawable) or a raw app_icon, with the app icon as the
					// last resort.
					if (iconId.matches("\\d+(?:\\.\\d+)?")) {

						if (Integer.parseInt(iconId) > 17300000) {
							mBuilder.setSmallIcon(Integer.parseInt(iconId));
						} else {
							mBuilder.setSmallIcon(appIconId);
						}
					} else {

						if (smalIcon.compareTo("") != 0) {
							int smallIconId = contextRemote.getIdentifier(smalIcon, "raw", pkgNameAndroid);
							if (smallIconId > 0) {
								mBuilder.setSmallIcon(smallIconId);
							} else {
								smallIconId = contextRemote.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
								if (smallIconId > 0) {
									mBuilder.setSmallIcon(smallIconId);
								} else {
									if (appIconId > 0) {
										mBuilder.setSmallIcon(appIconId);
									}
								}
							}
						} else {
							int smallIconId = contextRemote.getIdentifier("app_icon", "raw", pkgNameAndroid);
							if (smallIconId > 0) {
								mBuilder.setSmallIcon(smallIconId);
							} else {
								if (appIconId > 0) {
									mBuilder.setSmallIcon(appIconId);
								}
							}
						}
					}

					// An http or https largeIcon is downloaded on this thread, and a network
					// failure raises an IOException that re-queues the entry. Any other value is a
					// raw or drawable name, with the app icon as fallback.
					if (largeIcon.compareTo("") != 0) {
						if (largeIcon.contains("http://") || largeIcon.contains("https://")) {
							URL url2 = new URL(largeIcon);
							InputStream content2 = (InputStream) url2.getContent();
							MyLargeIcon = BitmapFactory.decodeStream(content2);
							content2.close();
							mBuilder.setLargeIcon(MyLargeIcon);
						} else {
							int resId = contextRemote.getIdentifier(largeIcon, "raw", pkgNameAndroid);
							if (resId > 0) {
								MyLargeIcon = BitmapFactory.decodeResource(contextRemote, resId);
								mBuilder.setLargeIcon(MyLargeIcon);
							} else {
								resId = contextRemote.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
								if (resId > 0) {
									MyLargeIcon = BitmapFactory.decodeResource(contextRemote, resId);
									mBuilder.setLargeIcon(MyLargeIcon);
								} else {
									if (appIconId > 0) {
										mBuilder.setLargeIcon(appIcon);
									}
								}
							}
						}
					} else {
						int resId = contextRemote.getIdentifier("app_icon", "raw", pkgNameAndroid);
						if (resId > 0) {
							MyLargeIcon = BitmapFactory.decodeResource(contextRemote, resId);
							mBuilder.setLargeIcon(MyLargeIcon);
						} else {
							if (appIconId > 0) {
								mBuilder.setLargeIcon(appIcon);
							}
						}
					}

					// Color.parseColor takes forms such as #RRGGBB; a value it can't parse throws,
					// and the entry is dropped.
					if (ledColor.compareTo("") != 0) {
						int color = Color.parseColor(ledColor);
						mBuilder.setLights(color, 3000, 3000);
					}

					// Any value except "0" waits 1 s and then vibrates twice for 1 s with 1 s
					// between; "0" gives a single zero delay.
					if (isVibrate.compareTo("0") != 0) {
						long[] pattern = {1000, 1000, 1000, 1000, 1000};
						mBuilder.setVibrate(pattern);
					} else {
						long[] pattern = {0};
						mBuilder.setVibrate(pattern);
					}

					// Only "high" and "low" change the priority, and any other value gets
					// PRIORITY_DEFAULT.
					if (priority.compareTo("high") == 0) {
						mBuilder.setPriority(Notification.PRIORITY_MAX);
					} else if (priority.compareTo("low") == 0) {
						mBuilder.setPriority(Notification.PRIORITY_LOW);
					} else {
						mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
					}

					// Each button gets its own NotificationStarter broadcast, tagged with type Btn
					// and its Btnid, using the next request code.
					for (int j = 0; j < btns.length(); j++) {
						JSONObject btn = (JSONObject) btns.get(j);
						String bId = btn.getString("id");
						String nId = btn.getString("nId");
						String btnText = btn.getString("btnText");
						String btnUrl = btn.getString("url");
						String btnIcon = btn.getString("icon");
						String btnActionType = btn.getString("actionType");
						String bdialogTitle = btn.getString("dialogTitle");
						String bbtnYesText = btn.getString("btnYesText");
						String bbtnNoText = btn.getString("btnNoText");
						String bdialogMessage = btn.getString("dialogMessage");
						String bdialogActionType = btn.getString("dialogActionType");
						String bdialogActionUrl = btn.getString("dialogActionUrl");


						int btnIconInt = -1;
						// An empty button icon uses notibtn (drawable, then raw). A number is used
						// only above 17300000 and otherwise stays -1. A name is tried as raw, then
						// falls back to the notibtn drawable.
						if (btnIcon.compareTo("") == 0 || btnIcon.matches("\\d+(?:\\.\\d+)?")) {
							if (btnIcon.matches("\\d+(?:\\.\\d+)?")) {
								if (Integer.parseInt(btnIcon) > 17300000) {
									btnIconInt = Integer.parseInt(btnIcon);
								}
							} else {
								btnIconInt = contextRemote.getIdentifier("notibtn", "drawable", pkgNameAndroid);
								if (btnIconInt <= 0) {
									btnIconInt = contextRemote.getIdentifier("notibtn", "raw", pkgNameAndroid);
								}
							}

						} else {
							btnIconInt = contextRemote.getIdentifier(btnIcon, "raw", pkgNameAndroid);
							if (btnIconInt <= 0) {
								btnIconInt = contextRemote.getIdentifier("notibtn", "drawable", pkgNameAndroid);
							}
						}


						Intent btnIntent = new Intent(applicationContex, NotificationStarter.class);
						btnIntent.setAction(Intent.ACTION_VIEW);
						btnIntent.putExtra("NotiId", id);
						btnIntent.putExtra("NotiType", btnActionType);
						btnIntent.putExtra("type", "Btn");
						btnIntent.putExtra("Btnid", bId);
						btnIntent.putExtra("url", btnUrl);
						btnIntent.putExtra("dialogTitle", bdialogTitle);
						btnIntent.putExtra("btnYesText", bbtnYesText);
						btnIntent.putExtra("btnNoText", bbtnNoText);
						btnIntent.putExtra("dialogMessage", bdialogMessage);
						btnIntent.putExtra("dialogActionType", bdialogActionType);
						btnIntent.putExtra("dialogActionUrl", bdialogActionUrl);

						PendingIntent pbtn = PendingIntent.getBroadcast(applicationContex, codeNo, btnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						codeNo++;

						mBuilder.addAction(btnIconInt, btnText, pbtn);
					}

					// AdditionalData pairs go to starter.SetData with SyncType.Local, as they also
					// do for entries that aren't shown.
					for (int j = 0; j < addData.length(); j++) {
						JSONObject eve = (JSONObject) addData.get(j);
						String dtKey = eve.getString("dtKey");
						String dtValue = eve.getString("dtValue");
						starter.SetData(dtKey, dtValue, starter.SyncType.Local);
					}


					// kind "1" gives a big-picture style and "2" a big-text style; any other value
					// keeps the plain layout.
					if (kind.trim().compareTo("1") == 0) {

						// An empty bigPicture becomes "big", which is then looked up as a raw,
						// then drawable, resource; any other value is opened as a URL on this
						// thread.
						if (bigPicture.trim().compareTo("") == 0)
							bigPicture = "big";

						if (bigPicture.compareTo("") != 0) {
							if (bigPicture.compareTo("big") == 0) {
								int resId = contextRemote.getIdentifier(bigPicture, "raw", pkgNameAndroid);
								if (resId > 0) {
									bigPic = BitmapFactory.decodeResource(contextRemote, resId);
								} else {
									resId = contextRemote.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
									if (resId > 0) {
										bigPic = BitmapFactory.decodeResource(contextRemote, resId);
									}
								}
							} else {
								URL url2 = new URL(bigPicture);
								InputStream content2 = (InputStream) url2.getContent();
								bigPic = BitmapFactory.decodeStream(content2);
								content2.close();
							}

							// The style is set only if a picture loaded. The large icon joins the
							// expanded view only when it came from a URL or a resource, because
							// the app-icon fallback leaves MyLargeIcon null.
							if (bigPic != null && MyLargeIcon != null) {
								mBuilder.setStyle(new Notification.BigPictureStyle()
										.bigPicture(bigPic)
										.bigLargeIcon(MyLargeIcon)
										.setBigContentTitle(title)
										.setSummaryText(summary));
							} else if (bigPic != null) {
								mBuilder.setStyle(new Notification.BigPictureStyle()
										.bigPicture(bigPic)
										.setBigContentTitle(title)
										.setSummaryText(summary));
							}
						}
					} else if (kind.trim().compareTo("2") == 0) {
						mBuilder.setStyle(new Notification.BigTextStyle().bigText(bigText).setBigContentTitle(title).setSummaryText(summary));
					}


					// setColor exists only from Lollipop on, so older versions skip the accent
					// color.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (accentColor.compareTo("") != 0)
							mBuilder.setColor(Color.parseColor(accentColor));
					}

					notification = mBuilder.build();
					// The entry's id must parse as an int; since it is also the notification id, a
					// later entry with the same id replaces this one.
					NotificationID = Integer.parseInt(id);

					NotificationManager notificationManager = (NotificationManager) applicationContex.getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(NotificationID, notification);

			} else {
				for (int j = 0; j < addData.length(); j++) {
					JSONObject eve = (JSONObject) addData.get(j);
					String dtKey = eve.getString("dtKey");
					String dtValue = eve.getString("dtValue");
					starter.SetData(dtKey, dtValue, starter.SyncType.Local);
				}
			}
		} catch (Exception ex) {
			// Errors are only logged and never rethrown, so one bad entry doesn't stop the loop in
			// onStartCommand.
			Log.e("adokPlugLog", "SendNotif: " + ex);
			// A failed download may pass next time; any other fault would fail again.
			if (ex instanceof IOException)
				starter.writeFile(starter.FolderPathDt, "n" + applicationContex.getPackageName() + ".arp", starter.readFile(starter.FolderPathDt, "n" + applicationContex.getPackageName() + ".arp") + nData + "_htg_");
		}
	}

	/**
	 * Registers the channel with default importance, and enables lights with a color only when
	 * ledColor is non-empty. Registering an existing chnId again updates its name and description
	 * but keeps the importance it already has.
	 */
	private void createNotificationChannel(String nName,String nDes,String chnId,String ledColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(chnId, nName, importance);
			if(ledColor.compareTo("")!=0){
				mChannel.enableLights(true);
				int nledColor = Color.parseColor(ledColor);
				mChannel.setLightColor(nledColor);
			}
			mChannel.setDescription(nDes);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
}
