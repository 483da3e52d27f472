/*
 * Sends one POST request per instance to a page of the game server and turns the reply into shared
 * state. The constructor fixes the page and its arguments. doInBackground then reads the stored
 * player identity through starter, adds page-specific fields (often encrypted with CryptoHelper
 * and paired with a starter.md5 value), form-encodes them with getPostDataString and reads the
 * first reply line. HandleResult, helped by HandleRegister, HandleRegisterCodeTaied and
 * HandleLogin, maps that line or a failure onto static result strings and done flags in starter,
 * login, register, ForgetPass, edituserInfo and CodeMoaref, and writes identity files on success.
 */
package arp.com.adok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs once as an AsyncTask. Its String result is returned from doInBackground and
 * then dropped by onPostExecute, so callers learn the outcome only through the static flags set
 * while the reply is handled on the worker thread.
 */
public class SendDataPost extends AsyncTask<String,  Void,String>
{
    /**
     * Set to a fixed host at the start of each doInBackground and used to build the default
     * request URL.
     */
    String ServerName="";
    String PageName="";
    boolean IsActiveWithSms=false;
    /**
     * Holds the digest most recently computed into this field; many request cases compute it here
     * and then put it under the "md" key.
     */
    String md="";
    String LINE_FEED = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    private OutputStream outputStream;
    private String charset="UTF-8";
    /**
     * Set while building CheckPhone.php and LoginUser.php requests. HandleResult,
     * HandleRegisterCodeTaied, HandleLogin and onCancelled read it afterwards to choose between
     * the login result fields and the register or code-check result fields.
     */
    boolean isLogin=false;
    /**
     * Image decoded for UploadAvatar.php; kept only so it can be compressed into the request body.
     */
    Bitmap avatar;
    Context AppContext;
    /**
     * Page-specific arguments, in the order each case in doInBackground indexes them. If a page
     * gets too few, the indexing throws, and the catch in doInBackground turns that into the
     * page's failure values.
     */
    String[] Datas;
    /**
     * Requested nickname, kept until the ChangeNickName.php reply confirms it, after which it is
     * written to nm15.arp.
     */
    String newNickname="";
    /**
     * Requested username, written to un15.arp only when the ChangeUsername.php reply is exactly
     * "1".
     */
    String newusername="";
    /**
     * Kept as a field so the finally block in doInBackground can disconnect it on every exit path,
     * including after an exception.
     */
    HttpURLConnection conn;
    /**
     * Retry counter for SendAgainLater; a new instance starts at 0 and each scheduled copy carries
     * one more than its parent.
     */
    int Tries=0;
    /**
     * Params is kept as given. Pages that read no arguments, such as AddUser.php and
     * getServer.php, can be built with none, which gives an empty array rather than null.
     */
    public SendDataPost(Context c,String pageName,String ...Params) {
            AppContext=c;
            Datas=Params;
            PageName=pageName;
    }
    @Override
    protected String doInBackground(String... params) {
        try {
            // FROYO is API level 8, so this runs on level 9 and above, where StrictMode exists.
            // permitAll lets this worker thread read files and use the network without StrictMode
            // penalties.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // ServerName is always set to this host first, so the empty-name branch further down
            // is not reached from this method.
            ServerName="www.gamedata.example";
            if(ServerName.compareTo("")!=0)
            {
                // When the adok.server system property is set, it replaces the scheme and host.
                // Otherwise the request goes to https plus ServerName; for example PageName
                // "GetDate.php" ends the path in /GamesData/Plugin/v1.6/GetDate.php.
                URL url=new URL(System.getProperty("adok.server", "https://" + ServerName) + "/GamesData/Plugin/v1.6/" + PageName);
                JSONObject jo = new JSONObject();
                String  apiKey ;
                String  androidId ;
                String  phoneNo ;
                String  manufacturer ;
                String  model ;
                // The API key is read from a file named after the package; a package com.x.game
                // reads com.x.game.arp under FolderPathDt. The player id read next is stored in
                // starter.playerId, which many digests below include, so it must be loaded before
                // the per-page switch.
                apiKey = starter.readFile(starter.FolderPathDt, AppContext.getPackageName() + ".arp");
                starter.playerId = starter.readFile(starter.FolderPathDt, "pid15.arp");

                // The device id, manufacturer and model are combined further down into the device
                // digest used by the registration, login, logout and AddUser.php pages.
                androidId = starter.GetDeviceId(AppContext);
                manufacturer=Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                model=Build.MODEL.toLowerCase(Locale.ENGLISH);
                phoneNo=starter.readFile(starter.FolderPathDt, "ph15.arp");
                // Name and username read here overwrite the starter fields. They are sent as
                // nickname and username unless a page below puts those keys again.
                starter.playerName=starter.readFile(starter.FolderPathDt, "nm15.arp");
                starter.playerUserName=starter.readFile(starter.FolderPathDt, "un15.arp");
                // Spaces become underscores before any digest is taken, so the device digests
                // below are built from the underscored values; a model "abc 1" contributes
                // "abc_1".
                androidId  = androidId.replace(" ", "_");
                manufacturer  = manufacturer.replace(" ", "_");
                model  = model.replace(" ", "_");
                // These common fields go with every page. JSONObject.put replaces an earlier value
                // under the same key, so a case below that puts "phone" or "username" again sends
                // its own value instead of the stored one.
                jo.put("apikey", apiKey);
                jo.put("pkgName", AppContext.getPackageName());
                jo.put("playerId", starter.playerId);
                jo.put("imei", androidId);
                jo.put("BRAND", manufacturer);
                jo.put("MODEL", model);
                jo.put("nickname", starter.playerName);
                jo.put("username", starter.playerUserName);
                jo.put("phone", phoneNo);
                // Map the page name to the kind of request to build
                int op=-1;
                // Names are matched exactly and case-sensitively. An unknown name leaves op at -1,
                // which matches no case in the next switch, so only the common fields are sent.
                switch (PageName)
                {
                    case "GetLeagueData.php":
                        op=0;
                        break;
                    case "SyncWebData.php":
                        op=1;
                        break;
                    case "GetWebDataLeader.php":
                        op=2;
                        break;
                    case "GetWebMyDataLeader.php":
                        op=3;
                        break;
                    case "GetWebData.php":
                        op=4;
                        break;
                    case "RegisterUser.php":
                        op=5;
                        break;
                    case "getMorefiCount.php":
                        op=6;
                        break;
                    case "MorefiSetReward.php":
                        op=7;
                        break;
                    case "getMorefiCountAll.php":
                        op=8;
                        break;
                    case "CheckPhone.php":
                        op=9;
                        break;
                    case "getCodeTaied.php":
                        op=10;
                        break;
                    case "ForgetPassAuth.php":
                        op=11;
                        break;
                    case "GetPassWithPhone.php":
                        op=12;
                        break;
                    case "SetPass.php":
                        op=13;
                        break;
                    case "LoginUserWithUserPass.php":
                        op=14;
                        break;
                    case "LoginUser.php":
                        op=15;
                        break;
                    case "LogOut.php":
                        op=16;
                        break;
                    case "SetPhoneNoUser.php":
                        op=17;
                        break;
                    // GetDate.php and GetTime.php get op 18 and 19. The next switch has no case
                    // for these values, so these pages also send only the common fields.
                    case "GetDate.php":
                        op=18;
                        break;
                    case "GetTime.php":
                        op=19;
                        break;
                    case "ChangePass.php":
                        op=20;
                        break;
                    case "SetPhoneNo.php":
                        op=21;
                        break;
                    case "ChangeNickName.php":
                        op=22;
                        break;
                    case "ChangeUsername.php":
                        op=23;
                        break;
                    case "GetJoinLeagueData.php":
                        op=24;
                        break;
                    case "GetLeagueSavedData.php":
                        op=25;
                        break;
                    case "SyncWebDataLeague.php":
                        op=26;
                        break;
                    case "GetWebDataLeaderLeague.php":
                        op=27;
                        break;
                    case "GetWebDataReward.php":
                        op=28;
                        break;
                    case "SetWebDataReward.php":
                        op=29;
                        break;
                    case "UploadAvatar.php":
                        op=30;
                        break;
                    case "CodeMoarefUser.php":
                        op=31;
                        break;
                    case "AddUser.php":
                        op=32;
                        break;
                    case "getServer.php":
                        op=33;
                        break;
                }
                // Each case adds one page's fields plus an "md" value from starter.md5. The digest
                // input differs by page: usually a fixed text combined with the player id, the
                // package name, or the underscored device fields.
                switch (op)
                {
                    case 0: //GetLeagueData.php
                        jo.put("tp", Datas[0]);
                        // League data is keyed by the package name rather than the player id;
                        // Datas[0] is sent as tp.
                        jo.put("md", starter.md5("getleague**" + AppContext.getPackageName()));
                        break;
                    case 1: //SyncWebData.php
                        // Datas[0] is sent encrypted. starter.SyncResult is called here, while the
                        // request is still being built, and again from HandleResult once the reply
                        // or failure is known.
                        jo.put("data", CryptoHelper.encrypt(Datas[0]));
                        jo.put("md", starter.md5("dtSenddata" + starter.playerId + "**"));
                        starter.SyncResult();
                        break;
                    case 2: //GetWebDataLeader.php
                        jo.put("data", CryptoHelper.encrypt(Datas[0]));
                        // This page needs three arguments: encrypted data, then per and page.
                        // LeaderResult is likewise called before the request is sent.
                        jo.put("per", Datas[1]);
                        jo.put("page", Datas[2]);
                        jo.put("md", starter.md5("dtgetdatal" + starter.playerId + "**"));
                        starter.LeaderResult();
                        break;
                    case 3: //GetWebMyDataLeader.php
                        // Like the leader list but without a page number, so two arguments are
                        // enough.
                        jo.put("data", CryptoHelper.encrypt(Datas[0]));
                        jo.put("per", Datas[1]);
                        jo.put("md", starter.md5("dtgetdatal" + starter.playerId + "**"));
                        starter.MyLeaderResult();
                        break;
                    case 4: //GetWebData.php
                        // GetWebData.php sends only the common fields and a digest; the stored
                        // values come back in the reply.
                        jo.put("md", starter.md5("dtgetdata" + starter.playerId + "**"));
                        break;
                    case 5: //RegisterUser.php
                        // Without register.withPass only Datas[0] is encrypted. With it, four
                        // arguments are joined by colons; for example {"a","b","c","d"} becomes
                        // "a:b:c:d", and withPass is "1".
                        String withPass = "0";
                        String data = Datas[0];
                        if (register.withPass) {
                            data += ":" + Datas[1];
                            data += ":" + Datas[2];
                            data += ":" + Datas[3];
                            withPass = "1";
                        }
                        jo.put("withPass", withPass);
                        jo.put("data", CryptoHelper.encrypt(data));
                        // The device digest covers the underscored android id, manufacturer and
                        // model concatenated with no separator; "i", "m" and "x" hash "imx".
                        md = starter.md5(androidId + manufacturer + model);
                        jo.put("md", md);
                        IsActiveWithSms = true;
                        break;
                    case 6: //getMorefiCount.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        break;
                    case 7: //MorefiSetReward.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        break;
                    case 8: //getMorefiCountAll.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        break;
                    case 9: //CheckPhone.php
                        // A first argument containing "login" switches to the login flow. The
                        // number then comes from Datas[1], "l" is sent as "1", and isLogin makes
                        // the reply update login instead of register. For example {"login","N"}
                        // sends N.
                        phoneNo = Datas[0];
                        isLogin = false;
                        if (phoneNo.contains("login")) {
                            phoneNo = Datas[1];
                            jo.put("l", "1");
                            isLogin = true;
                        }
                        // The number is saved to ppnt15.arp before sending. A later
                        // getCodeTaied.php request reads that file, so it resends to this number
                        // even if this request fails.
                        starter.writeFile(starter.FolderPathDt, "ppnt15.arp", phoneNo);
                        jo.put("data", CryptoHelper.encrypt(phoneNo));
                        md = starter.md5(androidId + manufacturer + model);
                        jo.put("md", md);
                        IsActiveWithSms = true;
                        break;
                    case 10: //getCodeTaied.php
                        // The phone sent here comes from ppnt15.arp and replaces the common phone
                        // value read from ph15.arp.
                        phoneNo = starter.readFile(starter.FolderPathDt, "ppnt15.arp");
                        jo.put("md", starter.md5("resendsms" + starter.playerId));
                        jo.put("phone", phoneNo);
                        break;
                    case 11: //ForgetPassAuth.php
                        jo.put("md", starter.md5("dtgetdatal" + starter.playerId + "**"));
                        // The username is stored locally under spunf before sending, and
                        // SetPass.php reads it back from there. ForgetPassAuth.php must therefore
                        // run first for SetPass.php to send a username.
                        starter.SetData("spunf", Datas[0], starter.SyncType.Local);
                        jo.put("username", Datas[0]);
                        jo.put("q", Datas[1]);
                        jo.put("answer", Datas[2]);
                        break;
                    case 12: //GetPassWithPhone.php
                        jo.put("md", starter.md5("dtgetdatal" + starter.playerId + "**"));
                        // The phone number to look up is sent under phoneno, separate from the
                        // common phone field.
                        jo.put("phoneno", Datas[0]);
                        break;
                    case 13: //SetPass.php
                        jo.put("md", starter.md5("dtgetdatal" + starter.playerId + "**"));
                        // Reads the username that ForgetPassAuth.php stored under spunf; it
                        // replaces the common username field.
                        jo.put("username", starter.GetData("spunf"));
                        jo.put("pass", Datas[0]);
                        break;
                    case 14: //LoginUserWithUserPass.php
                        // Three arguments are joined as Datas[0]:Datas[1]:Datas[2] and encrypted.
                        // Only a third argument of exactly "1" sets IsActiveWithSms.
                        data = CryptoHelper.encrypt(Datas[0] + ":" + Datas[1] + ":" + Datas[2]);
                        if (Datas[2].equals("1"))
                            IsActiveWithSms = true;
                        else
                            IsActiveWithSms = false;
                        jo.put("data", data);
                        jo.put("md", starter.md5(androidId + manufacturer + model));
                        break;
                    case 15: //LoginUser.php
                        data = Datas[1];
                        withPass = "0";
                        // A first argument containing the character 0 means a request with
                        // Datas[1] alone. Otherwise Datas[1]:Datas[2] is sent with withPass "1"
                        // and isLogin true. For example "0" takes the first path and "1" the
                        // second, while "10" also takes the first because it contains 0.
                        if (Datas[0].contains("0")){
                            isLogin = false;
                        } else {
                            data += ":" + Datas[2];
                            isLogin = true;
                            withPass = "1";
                        }
                        data = CryptoHelper.encrypt(data);
                        jo.put("data", data);
                        jo.put("withPass", withPass);
                        jo.put("md", starter.md5(androidId + manufacturer + model));
                        break;
                    case 16: //LogOut.php
                        // Logout sends only the common fields and the device digest.
                        jo.put("md", starter.md5(androidId + manufacturer + model));
                        break;
                    case 17: //SetPhoneNoUser.php
                        // The number goes under phoneno and the code from Datas[1] under cTaied.
                        // The reply decides what is saved locally.
                        jo.put("phoneno", Datas[0]);
                        jo.put("cTaied", Datas[1]);
                        jo.put("md", starter.md5(androidId + manufacturer + model));
                        break;
                    case 20: //ChangePass.php
                        // The digest here puts the player id before a fixed suffix. The data joins
                        // Datas[0], Datas[1] and the player id; with player id 7, {"p","q"}
                        // encrypts "p:q:7".
                        md = starter.md5(starter.playerId + "chngpass");
                        jo.put("md", md);
                        data = CryptoHelper.encrypt(Datas[0] + ":" + Datas[1] + ":" + starter.playerId);
                        jo.put("data", data);
                        break;
                    case 21: //SetPhoneNo.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        phoneNo = Datas[0];
                        jo.put("phoneno", phoneNo);
                        // The number is also written to ppnt15.arp, where getCodeTaied.php reads
                        // it for resending.
                        starter.writeFile(starter.FolderPathDt, "ppnt15.arp", phoneNo);
                        break;
                    case 22: //ChangeNickName.php
                        md = starter.md5(starter.playerId + "chngNickName");
                        jo.put("md", md);
                        // The nickname is kept in the field so HandleResult can write it to
                        // nm15.arp only after the server confirms. The request sends it encrypted
                        // together with the player id.
                        newNickname = Datas[0];
                        jo.put("data", CryptoHelper.encrypt(Datas[0] + ":" + starter.playerId));
                        break;
                    case 23: //ChangeUsername.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        newusername = Datas[0];
                        // The new username replaces the common username field in this request.
                        jo.put("username", newusername);
                        break;
                    case 24: //GetJoinLeagueData.php
                        // Both league pages key their digest by the package name; Datas[0] is the
                        // league id, and GetLeagueSavedData.php also sends myCount from Datas[1].
                        md = starter.md5("getJoinLeague**" + AppContext.getPackageName());
                        jo.put("md", md);
                        jo.put("lId", Datas[0]);
                        break;
                    case 25: //GetLeagueSavedData.php
                        md = starter.md5("GetLeagueData**" + AppContext.getPackageName());
                        jo.put("md", md);
                        jo.put("lId", Datas[0]);
                        jo.put("myCount", Datas[1]);
                        break;
                    case 26: //SyncWebDataLeague.php
                        md = starter.md5("dtSenddata" + starter.playerId + "**");
                        jo.put("md", md);
                        // Datas[0] is encrypted and Datas[1] sent as the league id, using the same
                        // digest as SyncWebData.php.
                        jo.put("data", CryptoHelper.encrypt(Datas[0]));
                        jo.put("lId", Datas[1]);
                        break;
                    case 27: //GetWebDataLeaderLeague.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        jo.put("leagueId", Datas[0]);
                        jo.put("myCount", Datas[1]);
                        break;
                    case 28: //GetWebDataReward.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        jo.put("leagueId", Datas[0]);
                        break;
                    case 29: //SetWebDataReward.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        jo.put("md", md);
                        // Three arguments in this order: reward id, league id, myCount.
                        jo.put("rewardId", Datas[0]);
                        jo.put("leagueId", Datas[1]);
                        jo.put("myCount", Datas[2]);
                        break;
                    case 30: //UploadAvatar.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        // BitmapFactory.decodeFile returns null for a path it cannot decode. The
                        // compress call then throws, and the catch in doInBackground turns this
                        // into the UploadAvatar.php failure path, which writes "-1" to ais.
                        avatar = BitmapFactory.decodeFile(Datas[0]);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting. Base64.DEFAULT inserts line
                        // breaks, which getPostDataString percent-encodes with the rest of the
                        // value.
                        avatar.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] byte_arr = bos.toByteArray();
                        String Encoded = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                        jo.put("avatar", Encoded);
                        jo.put("md", md);
                        break;
                    case 31: //CodeMoarefUser.php
                        md = starter.md5("dtgetdatal" + starter.playerId + "**");
                        // The code from Datas[0] is sent in plain form, not encrypted.
                        jo.put("code", Datas[0]);
                        jo.put("md", md);
                        break;
                    case 32: //AddUser.php
                        md = starter.md5(androidId + manufacturer + model);
                        jo.put("md", md);
                        // The version sent matches the v1.6 segment of the request path.
                        jo.put("ver", "1.6");
                        break;
                    case 33: //getServer.php
                        // This digest uses a fixed text alone, with no player id, package name or
                        // device fields.
                        md = starter.md5("dtgetdatal**");
                        jo.put("md", md);
                        break;
                }
                 HostnameVerifier hv=new HostnameVerifier() {
                     @Override
                     public boolean verify(String hostname, SSLSession session) {
                         StrictHostnameVerifier s=new StrictHostnameVerifier();
                         return s.verify("www.gamedata.example",session);
                     }
                 };
                // Both timeouts are 60 seconds. A chunk length of 0 asks HttpURLConnection for its
                // default chunk size, so the body is streamed in chunks instead of with a fixed
                // length.
                conn = (HttpURLConnection)  url.openConnection();
                conn.setReadTimeout(60*1000);
                conn.setConnectTimeout(60*1000);
                conn.setChunkedStreamingMode(0);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Caching is off and no-cache is requested, so each call reaches the server.
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.setRequestProperty("Cache-Control","no-cache");
                conn.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                // The writer encodes the form body as UTF-8, matching the UTF-8 percent-encoding
                // in getPostDataString. Closing the streams finishes the upload before
                // getResponseCode waits for the reply.
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(jo));
                writer.flush(); writer.close(); outputStream.close();
                int responseCode=conn.getResponseCode();
                // Any status other than 200 goes to the failure path, including other 2xx codes
                // such as 204.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer sb = new StringBuffer("");
                    // InputStreamReader uses the platform default charset here. A reply with no
                    // line at all leaves sb empty, and most pages treat an empty reply as failure.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        // Only the first line of the response is used
                        String line = br.readLine();
                        if (line != null) {
                            sb.append(line); }
                    }
                    Log.i("gamePlugLog", "doInBackground: sb.toString(): " + PageName + " " +sb.toString());
                    // A trimmed reply of exactly "-1" is handled as failure. Any other text, even
                    // an empty one, is passed on trimmed, so HandleResult never sees leading or
                    // trailing whitespace from this path.
                    if(sb.toString().trim().compareTo("-1")==0)
                    {
                        return HandleResult(0,"");
                    }
                    else
                    {
                        Log.i("gamePlugLog", "doInBackground: 1");
                        return HandleResult(1,sb.toString().trim());
                    }
                }
                else {
                    Log.i("gamePlugLog", "doInBackground: 2" + PageName);
                    return HandleResult(0,"");
                }
            }
            else
            {
                Log.i("gamePlugLog", "doInBackground: 3"+ PageName);
                return HandleResult(0,"");
            }
        } catch (Exception ex)
        {
            // Any exception while reading files, indexing Datas, connecting or handling the reply
            // ends here. A missing argument or an unreachable host therefore produces the same
            // failure values as a "-1" reply.
            Log.i("gamePlugLog", "doInBackground: "+ PageName + " " +ex.getMessage());
            return HandleResult(0,"");
        } finally {
            // finally runs after HandleResult has returned, so the connection stays open until the
            // reply has been fully handled.
            if (conn != null) conn.disconnect();
        }

    }

    /**
     * conditionId 0 applies the page's failure values and returns "none". 1 interprets JsonText,
     * the trimmed first reply line. Any other id changes nothing and returns the empty result.
     * Most success branches fall back to HandleResult(0, "") when the reply is empty or does not
     * parse, so most pages finish with their done flag set.
     */
    public String HandleResult(int conditionId,String JsonText)
    {
        String result = "";
        switch (conditionId)
        {
            case 0:
                try
                {
                    // Each failure branch stores a page-specific code and raises the page's done
                    // flag. The codes differ by page, for example "-4" for RegisterUser.php, "-3"
                    // for getCodeTaied.php and "-2" for GetDate.php, so each caller must compare
                    // against its own page's value.
                    switch (PageName)
                    {
                        case "GetLeagueData.php":
                            starter.GetLeagueDataResult = "none";
                            starter.IsGetLeagueData = true;
                            break;
                        case "SyncWebData.php":
                            // A failed sync still marks the web attempt done while leaving
                            // IsSynced false, then notifies through SyncResult.
                            starter.IsSynced = false;
                            starter.IsSyncedWeb = true;
                            starter.SyncResult();
                            break;
                        case "GetWebDataLeader.php":
                            starter.IsLeaderCatched = false;
                            starter.LeaderData = "none";
                            starter.IsLeaderCatchedDataRecieved = true;
                            starter.LeaderResult();
                            break;
                        case "GetWebMyDataLeader.php":
                            starter.IsMyLeaderCatched = false;
                            starter.MyLeaderData = "none";
                            starter.IsMyLeaderCatchedDataRecieved = true;
                            starter.MyLeaderResult();
                            break;
                        // Unlike the other branches, GetWebData.php clears IsGetLastData instead
                        // of raising a flag and marks the failure only through GetLastData "-1".
                        case "GetWebData.php":
                            starter.GetLastData = "-1";
                            starter.IsGetLastData = false;
                            break;
                        case "RegisterUser.php":
                            starter.CodeTaieResult = "-4";
                            starter.IsGetCodeTaied = true;
                            break;
                        case "CheckPhone.php":
                            // isLogin, set while the request was built, sends the failure to the
                            // login result or the register result.
                            if (isLogin) {
                                login.LoginResult = "-4";
                                login.IsLogin = true;
                            } else {
                                register.RsgisterResult = "-4";
                                register.IsRegister = true;
                            }
                            break;
                        case "getCodeTaied.php":
                            starter.CodeTaiedResendResult = "-3";
                            starter.IsGetCodeTaiedResend = true;
                            break;
                        case "ForgetPassAuth.php":
                            ForgetPass.forgetPassAuthResult = "-3";
                            ForgetPass.IsForgetPassAuth = true;
                            break;
                        case "GetPassWithPhone.php":
                            ForgetPass.getPassWithPhoneResult = "-3";
                            ForgetPass.IsGetPassWithPhone = true;
                            break;
                        case "SetPass.php":
                            ForgetPass.setPassResult = "-3";
                            ForgetPass.IsSetPass = true;
                            break;
                        case "LoginUserWithUserPass.php":
                            login.LoginResult = "-3";
                            login.IsLogin = true;
                            break;
                        case "SetPhoneNoUser.php":
                            edituserInfo.GetCodeTaiedSetPhoneNoResult = "-3";
                            edituserInfo.IsGetCodeTaiedSetPhoneNo = true;
                            break;
                        case "getMorefiCount.php":
                            CodeMoaref.moarefiCountResult = "-1";
                            CodeMoaref.IsMoarefiCount = true;
                            break;
                        case "MorefiSetReward.php":
                            CodeMoaref.moarefiSetRewardResult = "-1";
                            CodeMoaref.IsMoarefiSetReward = true;
                            break;
                        case "getMorefiCountAll.php":
                            CodeMoaref.moarefiCountAllResult = "-1";
                            CodeMoaref.IsMoarefiCountAll = true;
                            break;
                        // As with CheckPhone.php, isLogin chooses between the login result and the
                        // code-check result.
                        case "LoginUser.php":
                            if (isLogin) {
                                login.LoginResult = "-3";
                                login.IsLogin = true;
                            } else {
                                starter.CheckCodeTaiedResultLogin = "-3";
                                starter.IsCheckCodeTaiedLogin = true;
                            }
                            break;
                        case "LogOut.php":
                            register.LogOutResultv = "-2";
                            register.IsLogOut = true;
                            break;
                        case "GetDate.php":
                            starter.curDate = "-2";
                            starter.IsGetDate = true;
                            break;
                        case "GetTime.php":
                            starter.curTime = "-2";
                            starter.IsGetTime = true;
                            break;
                        case "ChangePass.php":
                            starter.ChangePassResult = "-4";
                            starter.IsChangePass = true;
                            break;
                        case "ChangeNickName.php":
                            edituserInfo.ChangeNickNameResult = "-4";
                            edituserInfo.IsChangeNickName = true;
                            break;
                        case "SetPhoneNo.php":
                            edituserInfo.SetPhoneNoResult = "-4";
                            edituserInfo.IsSetPhoneNo = true;
                            break;
                        case "ChangeUsername.php":
                            edituserInfo.ChangeUsernameResult = "-4";
                            edituserInfo.IsChangeUsername = true;
                            break;
                        // GetJoinLeagueData.php keeps its previous result text and only raises the
                        // done flag and clears the Beg flag.
                        case "GetJoinLeagueData.php":
                            starter.IsGetJoinLeagueData = true;
                            starter.IsGetJoinLeagueDataBeg = false;
                            break;
                        case "GetLeagueSavedData.php":
                            starter.LeagueSavedDataResult = "none";
                            starter.IsGetLeagueSavedData = true;
                            starter.IsGetLeagueSavedDataBeg = false;
                            break;
                        case "SyncWebDataLeague.php":
                            starter.IsSyncedLeague = false;
                            starter.IsSyncedWebLeague = true;
                            starter.SyncWebResult = "0";
                            break;
                        case "GetWebDataLeaderLeague.php":
                            starter.IsLeaderLeagueCatched = false;
                            starter.LeagueLeaderJsonText = "none";
                            starter.IsLeaderLeagueCatchedDataRecieved = true;
                            break;
                        case "GetWebDataReward.php":
                            starter.RewardJsonText = "none";
                            starter.IsRewardCatched = false;
                            starter.IsRewardCatchedDataRecieved = true;
                            break;
                        case "SetWebDataReward.php":
                            starter.SetRewardRes = "0";
                            starter.IsSetRewardCatchedDataRecieved = true;
                            break;
                        // UploadAvatar.php reports only through the ais file: "-1" here and "1" on
                        // success.
                        case "UploadAvatar.php":
                            starter.writeFile(starter.FolderPathDt, "ais", "-1");
                            break;
                        case "CodeMoarefUser.php":
                            CodeMoaref.CodeMoarefResult = "-4";
                            CodeMoaref.IsCodeMoaref = true;
                            break;
                        // The player id becomes "-1" and the same page is scheduled again through
                        // SendAgainLater.
                        case "AddUser.php":
                            starter.playerId = "-1";
                            SendAgainLater();
                            break;
                        // getServer.php changes no field on failure and only schedules a retry.
                        case "getServer.php":
                            SendAgainLater();
                            break;

                    }
                    // Failure handling returns "none", while the catch below returns the empty
                    // string.
                    return  "none";
                }
                catch (Exception ex)
                {
                    HandleResult(0, "");
                    return result;
                }
            case 1:
                try
                {
                    // Holds the numeric cTaied value on the pages that parse one.
                    int ErrorCode = 0;
                    switch (PageName)
                    {
                        case "GetLeagueData.php":
                            // Across these branches an empty reply is treated as failure. Because
                            // doInBackground passes trimmed text, the trim here does not change a
                            // reply coming from there.
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                                starter.GetLeagueDataResult = new String(CryptoHelper.decrypt(JsonText));
                            starter.IsGetLeagueData = true;
                            // Returns the decrypted league text that was just stored.
                            return starter.GetLeagueDataResult;
                        case "SyncWebData.php":
                            // The sync reply is compared as plain text, without decryption. Only
                            // "1" counts as synced; any other text sets IsSynced false. In both
                            // cases IsSyncedWeb marks the attempt done before SyncResult runs.
                            if (JsonText.compareTo("1") == 0)
                            {
                                starter.IsSynced = true;
                                starter.IsSyncedWeb = true;
                                result = "1";
                            }
                            else
                            {
                                starter.IsSynced = false;
                                starter.IsSyncedWeb = true;
                            }
                            starter.SyncResult();
                            return result;
                        case "GetWebDataLeader.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                starter.LeaderData = str;
                                // The decrypted text is cut after its last "}]" and split on
                                // "_htg_": the part before is the page count and the part after is
                                // the leader list. For "3_htg_[{..}]tail" this gives
                                // LeaderPageCount 3 and LeaderData "[{..}]". Without "_htg_",
                                // sr[1] throws, and a non-number page count fails parseInt; either
                                // way the outer catch reports failure.
                                int index = starter.LeaderData.lastIndexOf("}]");
                                starter.LeaderData = starter.LeaderData.substring(0, index + 2);
                                String[] sr = starter.LeaderData.split("_htg_");
                                starter.LeaderData = sr[1];
                                starter.LeaderPageCount = Integer.parseInt(sr[0]);
                                starter.IsLeaderCatched = true;
                                starter.IsLeaderCatchedDataRecieved = true;
                                // The value returned is the full decrypted text, not the cut
                                // LeaderData.
                                result = str;
                                starter.LeaderResult();
                            }
                            return result;
                        case "GetWebMyDataLeader.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                starter.MyLeaderData = new String(CryptoHelper.decrypt(JsonText));
                                // Same cut after the last "}]" as the leader list, with no page
                                // count. If "}]" is absent, lastIndexOf gives -1, so the substring
                                // keeps only the first character.
                                int index = starter.MyLeaderData.lastIndexOf("}]");
                                starter.MyLeaderData = starter.MyLeaderData.substring(0, index + 2);
                                starter.IsMyLeaderCatched = true;
                                starter.IsMyLeaderCatchedDataRecieved = true;
                                starter.MyLeaderResult();
                            }
                            // Returns the empty result even on success; the data is available only
                            // in starter.MyLeaderData.
                            return result;
                        case "GetWebData.php":
                            // A plain "none" reply is handled like an empty one.
                            if (JsonText.compareTo("none") == 0)
                            {
                                return HandleResult(0,"");
                            }
                            else if (JsonText.trim().compareTo("") == 0)
                            {
                                return HandleResult(0,"");
                            }
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                Log.i("gamePlugLog", "HandleResult: Data " + str);
                                // A decrypted "-1" means there are no stored values. Otherwise the
                                // text up to its last "_htg_" is split into entries on "_htg_",
                                // and each entry is split on "_dot_" into a key and value stored
                                // with SyncType.Sync. For "a_dot_5_htg_b_dot_7_htg_" the cut gives
                                // "a_dot_5_htg_b_dot_7", storing a=5 and b=7. Text with no "_htg_"
                                // makes substring(0, -1) throw.
                                if (str.trim().compareTo("-1") != 0)
                                {
                                    int index = str.lastIndexOf("_htg_");
                                    str = str.substring(0, index);
                                    String[] sr = str.trim().split("_htg_");
                                    for (int i = 0; i < sr.length; i++)
                                    {
                                        if (sr[i].trim() != "")
                                        {
                                            String[] sParts = sr[i].trim().split("_dot_");
                                            // Entries without "_dot_" are skipped. Only the first
                                            // two parts are used, so "k_dot_1_dot_2" stores k=1.
                                            if (sParts.length > 1)
                                                starter.SetData(sParts[0], sParts[1], starter.SyncType.Sync);
                                        }
                                    }
                                }
                                else
                                {
                                    starter.GetLastData = "1";
                                    starter.IsGetLastData = true;
                                }
                                // Both outcomes end with GetLastData "1" and IsGetLastData raised.
                                starter.GetLastData = "1";
                                starter.IsGetLastData = true;
                                return result;
                            }
                        case "RegisterUser.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                // Anything after the last closing brace is dropped before parsing.
                                // A text with no brace becomes empty, fails to parse, and so
                                // reaches the failure path inside HandleRegister.
                                return HandleRegister(str.substring(0, str.lastIndexOf("}") + 1));
                            }
                        case "CheckPhone.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                // CheckPhone.php replies go to HandleRegisterCodeTaied, which uses
                                // isLogin to pick the login or register result.
                                return HandleRegisterCodeTaied(str.substring(0, str.lastIndexOf("}") + 1));
                            }
                        case "getCodeTaied.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                // starter.playerId is set to "none" here whether or not the code
                                // parses, and this branch does not set it again.
                                starter.playerId = "none";
                                result = str;
                                try
                                {
                                    JSONObject cj = new JSONObject(str);
                                    starter.CodeTaied = cj.getString("cTaied");
                                    // The code is saved both in local data under act15.arp and in
                                    // the act15.arp file before it is checked. -2 and -4 are
                                    // passed through and any other integer becomes "1". A
                                    // non-number throws NumberFormatException, which this catch
                                    // does not take, so the outer catch reports failure with "-3".
                                    starter.SetData("act15.arp", starter.CodeTaied, starter.SyncType.Local);
                                    starter.writeFile(starter.FolderPathDt, "act15.arp", starter.CodeTaied);
                                    ErrorCode = Integer.parseInt(starter.CodeTaied);
                                    if (ErrorCode == -2)
                                        starter.CodeTaiedResendResult = "-2";
                                    else if (ErrorCode == -4)
                                        starter.CodeTaiedResendResult = "-4";
                                    else
                                    {
                                        starter.CodeTaiedResendResult = "1";

                                    }
                                    starter.IsGetCodeTaiedResend = true;
                                }
                                catch(JSONException ee)
                                {
                                    return HandleResult(0,"");
                                }
                                return str;
                            }
                        case "ForgetPassAuth.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                // A decrypted "-1" becomes "-3", "1" stays "1", and any other text
                                // becomes "-1". GetPassWithPhone.php and SetPass.php below use the
                                // same mapping.
                                if (str.trim().compareTo("-1") == 0)
                                    ForgetPass.forgetPassAuthResult = "-3";
                                else if (str.trim().compareTo("1") == 0)
                                {
                                    ForgetPass.forgetPassAuthResult = "1";

                                }
                                else
                                    ForgetPass.forgetPassAuthResult = "-1";
                                ForgetPass.IsForgetPassAuth = true;
                                return result;
                            }
                        case "GetPassWithPhone.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                if (str.trim().compareTo("-1") == 0)
                                    ForgetPass.getPassWithPhoneResult = "-3";
                                else if (str.trim().compareTo("1") == 0)
                                {
                                    ForgetPass.getPassWithPhoneResult = "1";
                                }
                                else
                                    ForgetPass.getPassWithPhoneResult = "-1";
                                ForgetPass.IsGetPassWithPhone = true;
                                return result;
                            }
                        case "SetPass.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                if (str.trim().compareTo("-1") == 0)
                                    ForgetPass.setPassResult = "-3";
                                else if (str.trim().compareTo("1") == 0)
                                {
                                    ForgetPass.setPassResult = "1";
                                }
                                else
                                    ForgetPass.setPassResult = "-1";
                                ForgetPass.IsSetPass = true;
                                return result;
                            }
                        case "LoginUserWithUserPass.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                // Both login pages are handled by HandleLogin. isLogin, fixed
                                // while the request was built, decides which result fields it
                                // fills.
                                return HandleLogin(str.substring(0, str.lastIndexOf("}") + 1));
                            }
                        case "LoginUser.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                return HandleLogin(str.substring(0, str.lastIndexOf("}") + 1));
                            }
                        case "LogOut.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                // Every listed key must be present; a missing one throws
                                // JSONException, which reaches the outer catch and reports "-2".
                                JSONObject jj = new JSONObject(str);
                                String pid = jj.getString("pid");
                                String plname = jj.getString("plname");
                                String plemail = jj.getString("plemail");
                                String plphone = jj.getString("plphone");
                                String code = jj.getString("code");
                                // A pid containing "none" reports "-2" and changes nothing.
                                // Otherwise all local data is cleared and the folders recreated
                                // before the new identity is written, so the files below come only
                                // from this reply. The username file also gets plname, and
                                // ac15.arp gets a fixed value.
                                if(!pid.contains("none"))
                                {
                                    starter.ClearData();
                                    starter.CreateFolders(AppContext);
                                    final String androidId =starter.GetDeviceId(AppContext);
                                    starter.writeFile(starter.FolderPathDt, "mcimn15.arp", androidId);
                                    starter.writeFile(starter.FolderPathDt, "pid15.arp", pid);
                                    starter.writeFile(starter.FolderPathDt, "nm15.arp", plname);
                                    starter.writeFile(starter.FolderPathDt, "un15.arp", plname);
                                    starter.writeFile(starter.FolderPathDt, "em15.arp", plemail);
                                    starter.writeFile(starter.FolderPathDt, "ph15.arp", plphone);
                                    starter.writeFile(starter.FolderPathDt, "ac15.arp", "123456789");
                                    starter.writeFile(starter.FolderPathDt, "codem15.arp", code);
                                    // md15.arp stores the plain concatenation of pid, name, phone
                                    // and email in that order; "7", "n", "p" and "e" give "7npe".
                                    starter.writeFile(starter.FolderPathDt, "md15.arp", pid + plname + plphone + plemail);
                                    // After the files are written, the server name is refreshed
                                    // and the id file rewritten before "1" is reported.
                                    starter.GetServerName(AppContext);
                                    starter.writeIdFile();
                                    register.LogOutResultv="1";
                                    register.IsLogOut=true;
                                }
                                else
                                {
                                    register.LogOutResultv="-2";
                                    register.IsLogOut=true;
                                    return result;
                                }
                                return result;
                            }
                        case "SetPhoneNoUser.php":
                            if (JsonText.trim().compareTo("") == 0) {
                                return HandleResult(0, "");
                            }
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                JSONObject jj = new JSONObject(str);

                                String plphone = jj.getString("plphone");
                                String cTaied = jj.getString("cTaied");
                                // The phone and code are written before the code is checked, so an
                                // error code is saved to act15.arp too. -2 stays "-2", -3 and -4
                                // both become "-3", and any other integer becomes "1".
                                starter.writeFile(starter.FolderPathDt, "ph15.arp", plphone);
                                starter.writeFile(starter.FolderPathDt, "act15.arp", cTaied);
                                ErrorCode = Integer.parseInt(cTaied);
                                if (ErrorCode == -2) {
                                    edituserInfo.GetCodeTaiedSetPhoneNoResult = "-2";
                                } else if (ErrorCode == -3) {
                                    edituserInfo.GetCodeTaiedSetPhoneNoResult = "-3";
                                } else if (ErrorCode == -4) {
                                    edituserInfo.GetCodeTaiedSetPhoneNoResult = "-3";
                                } else {
                                    edituserInfo.GetCodeTaiedSetPhoneNoResult = "1";

                                }
                                edituserInfo.IsGetCodeTaiedSetPhoneNo = true;
                                return result;
                            }
                        case "getMorefiCount.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                try
                                {
                                    // Any reply containing "-1" counts as failure, so "-12" does
                                    // too. Otherwise the text must be an integer. If it is not,
                                    // the result is first set to "1", then parseInt throws, and
                                    // the catch replaces it with the failure values through
                                    // HandleResult(0, "").
                                    if (str.contains("-1"))
                                    {
                                        CodeMoaref.moarefiCountResult = "-1";
                                    }
                                    else
                                    {
                                        CodeMoaref.moarefiCountResult = "1";
                                        CodeMoaref.MorefiCount = Integer.parseInt(str);
                                    }
                                    CodeMoaref.IsMoarefiCount = true;
                                }
                                catch (Exception ex)
                                {
                                    HandleResult(0, "");
                                }
                                return str;
                            }
                        case "MorefiSetReward.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                try
                                {
                                    // Same rule as getMorefiCount.php, with the parsed number
                                    // stored in MorefiSetReward.
                                    if (str.contains("-1"))
                                    {
                                        CodeMoaref.moarefiSetRewardResult = "-1";
                                    }
                                    else
                                    {
                                        CodeMoaref.moarefiSetRewardResult = "1";
                                        CodeMoaref.MorefiSetReward = Integer.parseInt(str);
                                    }
                                    CodeMoaref.IsMoarefiSetReward = true;
                                }
                                catch (Exception ex)
                                {
                                    HandleResult(0, "");
                                }
                                return str;
                            }
                        case "getMorefiCountAll.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                try
                                {
                                    // Same rule again, with the number stored in MorefiCountAll.
                                    if (str.contains("-1"))
                                    {
                                        CodeMoaref.moarefiCountAllResult = "-1";
                                    }
                                    else
                                    {
                                        CodeMoaref.moarefiCountAllResult = "1";
                                        CodeMoaref.MorefiCountAll = Integer.parseInt(str);
                                    }
                                    CodeMoaref.IsMoarefiCountAll = true;
                                }
                                catch (Exception ex)
                                {
                                    HandleResult(0, "");
                                }
                                return str;
                            }
                        case "GetDate.php":
                            // Date replies are read as plain text, not decrypted. An exact "-1"
                            // becomes "-2". A reply containing "ok:" has every "ok:" removed, so
                            // "ok:X" gives "X". Anything else fails.
                            if (JsonText.compareTo("-1") == 0)
                            {
                                starter.curDate = "-2";
                                starter.IsGetDate = true;
                                return starter.curDate;
                            }
                            else
                            {
                                JsonText = JsonText.trim();
                                if (JsonText.contains("ok:"))
                                {
                                    starter.curDate = JsonText.replace("ok:", "");
                                    starter.IsGetDate = true;
                                    return starter.curDate;
                                }
                                else
                                {
                                    return HandleResult(0,"");
                                }
                            }
                        case "GetTime.php":
                            // GetTime.php follows the same rule as GetDate.php, without the extra
                            // trim.
                            if (JsonText.compareTo("-1") == 0)
                            {
                                starter.curTime = "-2";
                                starter.IsGetTime = true;
                                return starter.curTime;
                            }
                            else if (JsonText.contains("ok:"))
                            {
                                    starter.curTime = JsonText.replace("ok:", "");
                                    starter.IsGetTime = true;
                                    return starter.curTime;
                            }
                            else
                                return HandleResult(0,"");
                        case "ChangePass.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                try
                                {
                                    JSONObject j = new JSONObject(str);
                                    // The server's result field is passed through unchanged. A
                                    // missing field throws JSONException and fails the page with
                                    // "-4".
                                    starter.ChangePassResult = j.getString("result");
                                    starter.IsChangePass = true;
                                    return str;
                                }
                                catch (JSONException ee)
                                {
                                    return HandleResult(0,"");
                                }
                            }
                        case "ChangeNickName.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                try
                                {
                                    JSONObject j = new JSONObject(str);
                                    String res = j.getString("result");
                                    // The nickname file is written only when the result contains
                                    // "1" and not "-1": "1" and "11" write it, while "-1" and "0"
                                    // do not. In every case the raw result goes to edituserInfo.
                                    if (!res.contains("-1") && res.contains("1"))
                                    {
                                        starter.writeFile(starter.FolderPathDt, "nm15.arp", newNickname);
                                    }
                                    edituserInfo.ChangeNickNameResult = res;
                                    edituserInfo.IsChangeNickName = true;
                                    return str;
                                }
                                catch (JSONException ee)
                                {
                                    return HandleResult(0,"");
                                }
                            }
                        case "SetPhoneNo.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0, "");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                str = str.substring(0, str.lastIndexOf("}") + 1);
                                try
                                {
                                    JSONObject j = new JSONObject(str);
                                    String res = j.getString("cTaied");
                                    // The code is saved before it is checked. -1, -2 and -3 are
                                    // passed through, -4 becomes "-3", and anything else counts as
                                    // success, which also stores ccpn as "1" and sets
                                    // CanSendCodeTaied.
                                    starter.SetData("act15.arp", res, starter.SyncType.Local);
                                    starter.writeFile(starter.FolderPathDt, "act15.arp", res);
                                    if (res.compareTo("-1") == 0)
                                        edituserInfo.SetPhoneNoResult = "-1";
                                    else if (res.compareTo("-2") == 0)
                                        edituserInfo.SetPhoneNoResult = "-2";
                                    else if (res.compareTo("-3") == 0)
                                        edituserInfo.SetPhoneNoResult = "-3";
                                    else if (res.compareTo("-4") == 0)
                                        edituserInfo.SetPhoneNoResult = "-3";
                                    else
                                    {
                                        edituserInfo.SetPhoneNoResult = "1";
                                        starter.SetData("ccpn", "1", starter.SyncType.Local);
                                        starter.CanSendCodeTaied = true;
                                    }
                                    edituserInfo.IsSetPhoneNo = true;
                                    return str;
                                }
                                catch (JSONException ee)
                                {
                                    return HandleResult(0,"");
                                }
                            }
                        case "ChangeUsername.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));

                                // The decrypted text is compared without trimming. "-1" becomes
                                // "-3", "1" writes the new username to un15.arp, "-2" stays, and
                                // anything else becomes "-1".
                                if (str.compareTo("-1") == 0)
                                {
                                    edituserInfo.ChangeUsernameResult = "-3";
                                }
                                else if (str.compareTo("1") == 0)
                                {
                                    starter.writeFile(starter.FolderPathDt, "un15.arp", newusername);
                                    edituserInfo.ChangeUsernameResult = "1";
                                }
                                else if (str.compareTo("-2") == 0)
                                {
                                    edituserInfo.ChangeUsernameResult = "-2";
                                }
                                else
                                {
                                    edituserInfo.ChangeUsernameResult = "-1";
                                }
                                edituserInfo.IsChangeUsername = true;
                                return result;
                            }
                        case "GetJoinLeagueData.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                starter.GetJoinLeagueDataResult = new String(CryptoHelper.decrypt(JsonText));
                                // "fail" is checked before "ok", so text holding both is a
                                // failure. Within a failure, "Expired" gives "-2", "Already" "-3",
                                // "Found" "-4", and other text "0". Text with neither keyword
                                // stays as the decrypted reply.
                                if (starter.GetJoinLeagueDataResult.contains("fail"))
                                {
                                    if (starter.GetJoinLeagueDataResult.contains("Expired"))
                                        starter.GetJoinLeagueDataResult = "-2";
                                    else if (starter.GetJoinLeagueDataResult.contains("Already"))
                                        starter.GetJoinLeagueDataResult = "-3";
                                    else if (starter.GetJoinLeagueDataResult.contains("Found"))
                                        starter.GetJoinLeagueDataResult = "-4";
                                    else
                                        starter.GetJoinLeagueDataResult = "0";
                                }
                                else if (starter.GetJoinLeagueDataResult.contains("ok"))
                                    starter.GetJoinLeagueDataResult = "1";
                                starter.IsGetJoinLeagueData = true;
                                starter.IsGetJoinLeagueDataBeg = false;
                                return result;
                            }
                        case "GetLeagueSavedData.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                starter.LeagueSavedDataResult = new String(CryptoHelper.decrypt(JsonText));
                                // "NoDataFound" gives "-2" and "appNotFound" "-4". As with join
                                // data, text without "fail" or "ok" is stored unchanged.
                                if (starter.LeagueSavedDataResult.contains("fail"))
                                {
                                    if (starter.LeagueSavedDataResult.contains("NoDataFound"))
                                        starter.LeagueSavedDataResult = "-2";
                                    else if (starter.LeagueSavedDataResult.contains("appNotFound"))
                                        starter.LeagueSavedDataResult = "-4";
                                    else
                                        starter.LeagueSavedDataResult = "0";

                                }
                                else if (starter.LeagueSavedDataResult.contains("ok"))
                                    starter.LeagueSavedDataResult = "1";
                                starter.IsGetLeagueSavedData = true;
                                starter.IsGetLeagueSavedDataBeg = false;
                                return result;
                            }
                        case "SyncWebDataLeague.php":
                            // This reply is read as plain text, not decrypted: "1" marks synced,
                            // "-2" is kept, and anything else stores "0".
                            if (JsonText.trim().compareTo("1") == 0)
                            {
                                starter.IsSyncedLeague = true;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult = "1";

                            }
                            else if (JsonText.trim().compareTo("-2") == 0)
                            {
                                starter.IsSyncedLeague = false;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult = "-2";

                            }
                            else
                            {
                                starter.IsSyncedLeague = false;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult = "0";

                            }
                            return result;
                        case "GetWebDataLeaderLeague.php":
                            // An exact "-1" applies the failure values but returns the empty
                            // result rather than "none".
                            if (JsonText.compareTo("-1") == 0)
                            {
                                HandleResult(0, "");
                                return result;
                            }
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                starter.LeagueLeaderJsonText = new String(CryptoHelper.decrypt(JsonText));
                                starter.IsLeaderLeagueCatched = true;
                                starter.IsLeaderLeagueCatchedDataRecieved = true;
                                return result;
                            }
                        case "GetWebDataReward.php":
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0,"");
                            else
                            {
                                starter.RewardJsonText = new String(CryptoHelper.decrypt(JsonText));
                                starter.IsRewardCatched = true;
                                starter.IsRewardCatchedDataRecieved = true;
                                return result;
                            }
                        case "SetWebDataReward.php":
                            // SetRewardRes starts at "0", so any reply other than "-2" or "1",
                            // including "-1", leaves "0".
                            starter.SetRewardRes = "0";
                            if (JsonText.compareTo("-1") == 0)
                                starter.SetRewardRes = "0";
                            else if (JsonText.compareTo("-2") == 0)
                                starter.SetRewardRes = "-2";
                            else if (JsonText.compareTo("1") == 0)
                                starter.SetRewardRes = "1";
                            starter.IsSetRewardCatchedDataRecieved = true;
                            return result;
                        case "UploadAvatar.php":
                            // Any reply reaching this branch, even an empty one, is recorded as a
                            // successful upload.
                            starter.writeFile(starter.FolderPathDt, "ais", "1");
                            return result;
                        case "CodeMoarefUser.php":
                            // Preset to "-1", so a path that ends early still leaves a failure
                            // code. Decrypted "-1", "-2", "1" and "-3" are kept, and other text
                            // becomes "-1"; an empty reply gets "-4" through the failure path.
                            CodeMoaref.CodeMoarefResult = "-1";
                            if (JsonText.trim().compareTo("") == 0)
                                return HandleResult(0, "");
                            else
                            {
                                String str = new String(CryptoHelper.decrypt(JsonText));
                                try
                                {
                                    if (str.compareTo("-1") == 0)
                                        CodeMoaref.CodeMoarefResult = "-1";
                                    else if (str.compareTo("-2") == 0)
                                        CodeMoaref.CodeMoarefResult = "-2";
                                    else if (str.compareTo("1") == 0)
                                        CodeMoaref.CodeMoarefResult = "1";
                                    else if (str.compareTo("-3") == 0)
                                        CodeMoaref.CodeMoarefResult = "-3";
                                    else
                                        CodeMoaref.CodeMoarefResult = "-1";
                                    CodeMoaref.IsCodeMoaref = true;
                                }
                                catch (Exception ex)
                                {
                                    HandleResult(0, "");
                                }
                                return str;
                            }
                        case "AddUser.php":
                            // playerId starts as "none", so if parsing fails the check below skips
                            // saving. The reply is parsed without cutting at the last brace. A
                            // decryption exception is not a JSONException, so it goes to the outer
                            // catch, which marks "-1" and reschedules.
                            starter.playerId = "none";
                            try
                            {
                                result = new String(CryptoHelper.decrypt(JsonText));
                                JSONObject j = new JSONObject(result);
                                starter.playerId = j.getString("pid");
                                starter.playerName = j.getString("plname");
                                starter.playerEmail = j.getString("plemail");
                                starter.playerPhoneNo = j.getString("plphone");
                            }
                            catch (JSONException ee)
                            {
                                ee.printStackTrace();
                            }
                            // With a usable pid, the identity files are written, the username file
                            // from plname and ac15.arp with a fixed value, and a SendDataToServer
                            // task is started. A pid containing "none" writes nothing and
                            // schedules no retry.
                            if (!starter.playerId.contains("none"))
                            {
                                final String androidId = starter.GetDeviceId(AppContext);
                                starter.writeFile(starter.FolderPathDt, "mcimn15.arp", androidId);
                                starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
                                starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
                                starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerName);
                                starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
                                starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
                                starter.writeFile(starter.FolderPathDt, "ac15.arp", "123456789");
                                starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                                new SendDataToServer(AppContext).execute();
                            }
                            return result;
                        case "getServer.php":
                            // appId starts as "none" and is replaced only by a parsed appId. The
                            // server name is fixed, and the notify IP comes from the
                            // adok.notify.ip property or a fixed default. The IP and name are
                            // written under FolderPathDt and the app id under FolderPathMe; a
                            // parse error keeps "none" and does not reschedule.
                            starter.appId = "none";
                            try
                            {
                                result = new String(CryptoHelper.decrypt(JsonText));
                                JSONObject j = new JSONObject(result);
                                starter.appId = j.getString("appId");
                                starter.ServerName = "www.gamedata.example";
                                starter.ServerIP = System.getProperty("adok.notify.ip", "203.0.113.10");
                                starter.writeFile(starter.FolderPathDt, "sip15.arp", starter.ServerIP);
                                starter.writeFile(starter.FolderPathDt, "lstserv15.arp", starter.ServerName);
                                starter.writeFile(starter.FolderPathMe, "apid15.arp", starter.appId);
                                return result;
                            }
                            catch (JSONException ee)
                            {
                                ee.printStackTrace();
                                return result;
                            }
                    }
                    // Pages without a success case here, such as an unknown name, return the empty
                    // result.
                    return result;
                }
                catch (Exception ex)
                {
                    // An exception during success handling, for example from decrypting, a
                    // substring bound or a parse, applies the page's failure values.
                    HandleResult(0, "");
                    return result;
                }
            default:
                return result;
        }
    }

    /**
     * Handles a CheckPhone.php reply and resets starter.playerId to "none" without setting it
     * again. cTaied -2 gives "-2", -3 and -4 give "-3", and any other integer gives "1" and saves
     * the code to act15.arp. A missing cTaied fails through the catch. A non-integer code throws
     * NumberFormatException past that catch to HandleResult's catch, which reports "-4".
     */
    public String HandleRegisterCodeTaied(String JsonText)
    {
        starter.playerId = "none";
        try
        {
            JSONObject cj = new JSONObject(JsonText);
            starter.CodeTaied = cj.getString("cTaied");
            if (isLogin)
            {
                int ErrorCode = Integer.parseInt(starter.CodeTaied);
                if (ErrorCode == -2)
                    login.LoginResult = "-2";
                else if (ErrorCode == -3)
                    login.LoginResult = "-3";
                else if (ErrorCode == -4)
                    login.LoginResult = "-3";
                else
                {
                    login.LoginResult = "1";
                    starter.writeFile(starter.FolderPathDt, "act15.arp", starter.CodeTaied);

                }
                login.IsLogin = true;
            }
            else
            {
                int ErrorCode = Integer.parseInt(starter.CodeTaied);
                if (ErrorCode == -2)
                    register.RsgisterResult = "-2";
                else if (ErrorCode == -3)
                    register.RsgisterResult = "-3";
                else if (ErrorCode == -4)
                    register.RsgisterResult = "-3";
                else
                {
                    register.RsgisterResult = "1";
                    starter.writeFile(starter.FolderPathDt, "act15.arp", starter.CodeTaied);
                }
                register.IsRegister = true;
            }
            return JsonText;
        }
        catch (JSONException ee)
        {
            return  HandleResult(0,"");
        }

    }
    /**
     * Handles a RegisterUser.php reply. Every listed field must be present, or JSONException sends
     * the page to failure with "-4". The fields are copied into starter before the code is
     * checked, so they hold the reply's values even when the code is an error. In both branches -2
     * gives "-2", -3 and -4 give "-3", and any other integer gives "1" and writes the identity
     * files.
     */
    public String HandleRegister(String JsonText)
    {
         starter.playerId = "none";
        try
        {
            JSONObject cj = new JSONObject(JsonText);
                starter.playerId = cj.getString("pid");
                 starter.playerName = cj.getString("plname");
                 starter.playerEmail = cj.getString("plemail");
                 starter.playerPhoneNo = cj.getString("plphone");
                  starter.CodeTaied = cj.getString("cTaied");
                  starter.playerUserName = cj.getString("username");
                  starter.codeMoaref = cj.getString("code");
            // register.withPass, the same flag that shaped the request, chooses
            // register.RsgisterResult here or starter.CodeTaieResult below.
            if (register.withPass)
            {
                int ErrorCode = Integer.parseInt(starter.CodeTaied);
                if (ErrorCode == -2)
                    register.RsgisterResult = "-2";
                else if (ErrorCode == -3)
                    register.RsgisterResult = "-3";
                else if(ErrorCode == -4)
                    register.RsgisterResult = "-3";
                else
                {
                    register.RsgisterResult = "1";
                    starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
                    starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "codem15.arp", starter.codeMoaref);
                    starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
                // With a password both done flags are raised; without one only IsGetCodeTaied is
                // raised.
                register.IsRegister = true;
                starter.IsGetCodeTaied = true;
            }
            else
            {
                int ErrorCode = Integer.parseInt(starter.CodeTaied);
                if (ErrorCode == -2)
                    starter.CodeTaieResult = "-2";
                else if (ErrorCode == -3)
                    starter.CodeTaieResult = "-3";
                else if(ErrorCode == -4)
                    starter.CodeTaieResult = "-3";
                else
                {
                    starter.CodeTaieResult = "1";
                    starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
                    starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "codem15.arp", starter.codeMoaref);
                    starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
                starter.IsGetCodeTaied = true;
            }
            return JsonText;
        }
        catch (JSONException ee)
        {
            return  HandleResult(0,"");
        }
    }

    /**
     * Handles LoginUserWithUserPass.php and LoginUser.php replies. The codes are swapped compared
     * with registration: -2 gives "-3", while -3 and -4 give "-2". Any other integer succeeds and
     * writes the identity files, including the reply's code to codem15.arp. isLogin picks
     * login.LoginResult, which also creates the folders first, or
     * starter.CheckCodeTaiedResultLogin, which also writes the code to act15.arp.
     */
    public String HandleLogin(String JsonText)
    {
        starter.playerId = "none";
        try
        {
            JSONObject cj = new JSONObject(JsonText);
            starter.playerId = cj.getString("pid");
            starter.playerName = cj.getString("plname");
            starter.playerEmail = cj.getString("plemail");
            starter.playerPhoneNo = cj.getString("plphone");
            // The username key here is plusername, unlike the username key in registration
            // replies.
            starter.playerUserName = cj.getString("plusername");
            // cTaied is parsed before the branch. A non-integer value throws
            // NumberFormatException, which escapes this catch and reaches HandleResult's catch.
            int ErrorCode = Integer.parseInt(cj.getString("cTaied"));
            starter.CodeTaied = String.valueOf(ErrorCode);
            String code = cj.getString("code");

            if (isLogin)
            {
                if (ErrorCode == -2)
                    login.LoginResult = "-3";
                else if (ErrorCode == -3)
                    login.LoginResult = "-2";
                else if (ErrorCode == -4)
                    login.LoginResult = "-2";
                else
                {
                    login.LoginResult = "1";
                    starter.CreateFolders(AppContext);
                    starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
                    starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "codem15.arp", code);
                    starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
                login.IsLogin = true;
            }
            else
            {
                if (ErrorCode == -2)
                    starter.CheckCodeTaiedResultLogin = "-3";
                else if (ErrorCode == -3)
                    starter.CheckCodeTaiedResultLogin = "-2";
                else if (ErrorCode == -4)
                    starter.CheckCodeTaiedResultLogin = "-2";
                else
                {
                    starter.CheckCodeTaiedResultLogin = "1";
                    starter.writeFile(starter.FolderPathDt, "pid15.arp", starter.playerId);
                    starter.writeFile(starter.FolderPathDt, "ac15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "act15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "nm15.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em15.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph15.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac15.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "un15.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "codem15.arp", code);
                    starter.writeFile(starter.FolderPathDt, "md15.arp", starter.playerId + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
                starter.IsCheckCodeTaiedLogin = true;
            }
            return JsonText;
        }
        catch (JSONException ee)
        {
            return  HandleResult(0,"");
        }
    }
    // A failed AddUser.php or getServer.php is sent again a minute later, five times at most; the next
    // start sends it again too.
    void SendAgainLater()
    {
        // Copies are scheduled while Tries is below 5, so an instance with Tries 4 schedules one
        // last copy with Tries 5. The copy is built with no arguments, which is enough because
        // AddUser.php and getServer.php read none.
        if (Tries < 5)
        {
            final SendDataPost again = new SendDataPost(AppContext, PageName);
            again.Tries = Tries + 1;
            // The copy is executed from the main looper after 60 seconds, so execute is called on
            // the main thread, as AsyncTask expects, even though this method runs on the worker
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    again.execute();
                }
            }, 60 * 1000);
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body, joining key=value pairs with "&" in the
     * order keys() yields them. Keys and values are URL-encoded as UTF-8 with spaces as "+", so
     * {"a":"x y","b":"1&2"} gives "a=x+y&b=1%262". An empty object gives an empty body.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            // Values are turned into text with toString, so numbers and booleans are sent in their
            // text form.
            Object value = params.get(key);

            // The flag puts "&" only between pairs, never before the first.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String s) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        switch (PageName)
        {
            case "GetLeagueData.php":
                starter.GetLeagueDataResult = "none";
                starter.IsGetLeagueData = true;
                break;
            case "SyncWebData.php":
                starter.IsSynced = false;
                starter.IsSyncedWeb = true;
                starter.SyncResult();
                break;
            case "GetWebDataLeader.php":
                starter.IsLeaderCatched = false;
                starter.LeaderData = "none";
                starter.IsLeaderCatchedDataRecieved = true;
                starter.LeaderResult();
                break;
            case "GetWebMyDataLeader.php":
                starter.IsMyLeaderCatched = false;
                starter.MyLeaderData = "none";
                starter.IsMyLeaderCatchedDataRecieved = true;
                starter.MyLeaderResult();
                break;
            case "GetWebData.php":
                starter.GetLastData = "-1";
                starter.IsGetLastData = false;
                break;
            case "RegisterUser.php":
                starter.CodeTaieResult = "-4";
                starter.IsGetCodeTaied = true;
                break;
            case "CheckPhone.php":
                if (isLogin) {
                    login.LoginResult = "-4";
                    login.IsLogin = true;
                } else {
                    register.RsgisterResult = "-4";
                    register.IsRegister = true;
                }
                break;
            case "getCodeTaied.php":
                starter.CodeTaiedResendResult = "-3";
                starter.IsGetCodeTaiedResend = true;
                break;
            case "ForgetPassAuth.php":
                ForgetPass.forgetPassAuthResult = "-3";
                ForgetPass.IsForgetPassAuth = true;
                break;
            case "GetPassWithPhone.php":
                ForgetPass.getPassWithPhoneResult = "-3";
                ForgetPass.IsGetPassWithPhone = true;
                break;
            case "SetPass.php":
                ForgetPass.setPassResult = "-3";
                ForgetPass.IsSetPass = true;
                break;
            case "LoginUserWithUserPass.php":
                login.LoginResult = "-3";
                login.IsLogin = true;
                break;
            case "getMorefiCount.php":
                CodeMoaref.moarefiCountResult = "-1";
                CodeMoaref.IsMoarefiCount = true;
                break;
            case "MorefiSetReward.php":
                CodeMoaref.moarefiSetRewardResult = "-1";
                CodeMoaref.IsMoarefiSetReward = true;
                break;
            case "getMorefiCountAll.php":
                CodeMoaref.moarefiCountAllResult = "-1";
                CodeMoaref.IsMoarefiCountAll = true;
                break;
            case "LoginUser.php":
                if (isLogin) {
                    login.LoginResult = "-3";
                    login.IsLogin = true;
                } else {
                    starter.CheckCodeTaiedResultLogin = "-3";
                    starter.IsCheckCodeTaiedLogin = true;
                }
                break;
            case "LogOut.php":
                register.LogOutResultv="-2";
                register.IsLogOut=true;
                break;
            case "SetPhoneNoUser.php":
                edituserInfo.GetCodeTaiedSetPhoneNoResult = "-3";
                edituserInfo.IsGetCodeTaiedSetPhoneNo = true;
                break;
            case "GetDate.php":
                starter.curDate = "-2";
                starter.IsGetDate = true;
                break;
            case "GetTime.php":
                starter.curTime = "-2";
                starter.IsGetTime = true;
                break;
            case "ChangePass.php":
                starter.ChangePassResult = "-4";
                starter.IsChangePass = true;
                break;
            case "ChangeNickName.php":
                edituserInfo.ChangeNickNameResult = "-4";
                edituserInfo.IsChangeNickName = true;
                break;
            case "SetPhoneNo.php":
                edituserInfo.SetPhoneNoResult = "-4";
                edituserInfo.IsSetPhoneNo = true;
                break;
            case "ChangeUsername.php":
                edituserInfo.ChangeUsernameResult = "-4";
                edituserInfo.IsChangeUsername = true;
                break;
            case "GetJoinLeagueData.php":
                starter.IsGetJoinLeagueData = true;
                starter.IsGetJoinLeagueDataBeg = false;
                break;
            case "GetLeagueSavedData.php":
                starter.LeagueSavedDataResult = "none";
                starter.IsGetLeagueSavedData = true;
                starter.IsGetLeagueSavedDataBeg = false;
                break;
            case "SyncWebDataLeague.php":

                starter.IsSyncedLeague = false;
                starter.IsSyncedWebLeague = true;
                starter.SyncWebResult = "0";
                break;
            case "GetWebDataLeaderLeague.php":
                starter.IsLeaderLeagueCatched = false;
                starter.LeagueLeaderJsonText = "none";
                starter.IsLeaderLeagueCatchedDataRecieved = true;
                break;
            case "GetWebDataReward.php":
                starter.RewardJsonText = "none";
                starter.IsRewardCatched = false;
                starter.IsRewardCatchedDataRecieved = true;
                break;
            case "SetWebDataReward.php":
                starter.SetRewardRes = "0";
                starter.IsSetRewardCatchedDataRecieved = true;
                break;
            case "CodeMoarefUser.php":
                CodeMoaref.CodeMoarefResult = "-4";
                CodeMoaref.IsCodeMoaref = true;
                break;
        }

    }

}
