// Stand-in for the SDK's game server (it can't be had here): every page of SendDataPost's switch,
// answered from the POSTed form and what it keeps in memory (players, SMS codes, synced values, leagues,
// rewards, referral codes, avatars), in the form SendDataPost.HandleResult parses. Encrypted answers use
// CryptoHelper's scheme. The SMS code it "sends" is the one it answers as cTaied.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer implements HttpHandler {

    static final byte[] KEY = "adok15plugin2key".getBytes(StandardCharsets.US_ASCII);

    public static class Player {
        public String pid, name = "", username = "", email = "", phone = "", pass = "", code, access = "123456789";
        String referredBy = "";
        boolean referralRewarded, mayResetPass;
        public byte[] avatar;
        public final Map<String, String> data = new LinkedHashMap<>();
        final Map<String, String> leagueData = new HashMap<>();
        final List<String> rewardsTaken = new ArrayList<>();
    }

    static class League {
        String id, type = "0";
        boolean expired;
        final List<String> members = new ArrayList<>();
        final List<String> rewards = new ArrayList<>();
    }

    public final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, League> leagues = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextPid = 1000;

    /** Adds a league (the server's own setup; no page creates one). */
    public synchronized void addLeague(String id, String type, boolean expired, String... rewardIds) {
        League l = new League();
        l.id = id;
        l.type = type;
        l.expired = expired;
        l.rewards.addAll(List.of(rewardIds));
        leagues.put(id, l);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), f);
            }
        } catch (Exception e) {
            answer = "-1";
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String page, Map<String, String> f) throws Exception {
        Player me = players.get(f.getOrDefault("playerId", ""));
        switch (page) {
            case "AddUser.php":
                return enc(account(newGuest()).toString());
            case "getServer.php":
                return enc(new JSONObject().put("appId", "app-" + f.get("pkgName")).toString());
            case "LogOut.php":
                return me == null ? "-1" : enc(account(newGuest()).toString());
            case "SyncWebData.php":
                if (me == null) return "-1";
                for (String piece : dec(f.get("data")).split("_htg_")) {
                    String[] kv = piece.split("_dot_", 2);
                    if (kv.length == 2) me.data.put(kv[0], kv[1]);
                }
                return "1";
            case "GetWebData.php": {
                if (me == null || me.data.isEmpty()) return "none";
                StringBuilder sb = new StringBuilder();
                me.data.forEach((k, v) -> sb.append(k).append("_dot_").append(v).append("_htg_"));
                return enc(sb.toString());
            }
            case "GetWebDataLeader.php": {
                JSONArray rows = ranking(dec(f.get("data")));
                int per = Integer.parseInt(f.get("per")), page0 = Integer.parseInt(f.get("page"));
                if (rows.length() == 0) return "-1";
                JSONArray pageRows = new JSONArray();
                for (int i = (page0 - 1) * per; i < Math.min(rows.length(), page0 * per); i++) pageRows.put(rows.get(i));
                return enc(((rows.length() + per - 1) / per) + "_htg_" + pageRows);
            }
            case "GetWebMyDataLeader.php": {
                JSONArray rows = ranking(dec(f.get("data")));
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i).getString("pid").equals(f.get("playerId"))) {
                        return enc(new JSONArray().put(rows.get(i)).toString());
                    }
                }
                return "-1";
            }
            case "RegisterUser.php": {
                if (me == null) return "-1";
                String[] d = dec(f.get("data")).split(":");
                if (phoneOwner(d[0]) != null) return enc(account(me).put("cTaied", "-2").toString());
                if ("1".equals(f.get("withPass"))) {
                    if (byUsername(d[1]) != null) return enc(account(me).put("cTaied", "-3").toString());
                    me.username = d[1];
                    me.pass = d[2];
                    me.email = d[3];
                }
                me.phone = d[0];
                me.access = code();
                return enc(account(me).put("cTaied", me.access).toString());
            }
            case "CheckPhone.php": {
                String phone = dec(f.get("data"));
                boolean login = "1".equals(f.get("l"));
                if (login && phoneOwner(phone) == null) return enc(cTaied("-3"));
                if (!login && phoneOwner(phone) != null) return enc(cTaied("-2"));
                return enc(cTaied(sms(phone)));
            }
            case "getCodeTaied.php":
                return enc(cTaied(smsCodes.containsKey(f.get("phone")) ? sms(f.get("phone")) : "-2"));
            case "LoginUser.php": {
                String[] d = dec(f.get("data")).split(":");
                if ("1".equals(f.get("withPass"))) return loginWithPass(d[0], d[1]);
                String phone = null;
                for (Map.Entry<String, String> e : smsCodes.entrySet()) {
                    if (e.getValue().equals(d[0])) phone = e.getKey();
                }
                if (phone == null) return enc(login((Player) null, "-3"));
                smsCodes.remove(phone);
                Player p = phoneOwner(phone);
                return enc(login(p, p.access));
            }
            case "LoginUserWithUserPass.php": {
                String[] d = dec(f.get("data")).split(":");
                return loginWithPass(d[0], d[1]);
            }
            case "ChangePass.php": {
                String[] d = dec(f.get("data")).split(":");
                Player p = players.get(d[2]);
                if (p == null || !p.pass.equals(d[0])) return enc(new JSONObject().put("result", "-1").toString());
                p.pass = d[1];
                return enc(new JSONObject().put("result", "1").toString());
            }
            case "ForgetPassAuth.php": {
                Player p = byUsername(f.get("username"));
                if (p == null) return enc("-1");
                String right = "phone".equals(f.get("q")) ? p.phone : p.email;
                p.mayResetPass = right.equals(f.get("answer"));
                return enc(p.mayResetPass ? "1" : "0");
            }
            case "GetPassWithPhone.php":
                return enc(phoneOwner(f.get("phoneno")) == null ? "-1" : "1");
            case "SetPass.php": {
                Player p = byUsername(f.get("username"));
                if (p == null || !p.mayResetPass) return enc("-1");
                p.pass = f.get("pass");
                p.mayResetPass = false;
                return enc("1");
            }
            case "SetPhoneNo.php": {
                Player owner = phoneOwner(f.get("phoneno"));
                if (me == null) return enc(cTaied("-1"));
                if (owner != null && owner != me) return enc(cTaied("-2"));
                return enc(cTaied(sms(f.get("phoneno"))));
            }
            case "SetPhoneNoUser.php": {
                String phone = f.get("phoneno");
                Player owner = phoneOwner(phone);
                if (me == null) return "-1";
                if (owner != null && owner != me) return enc(new JSONObject().put("plphone", me.phone).put("cTaied", "-2").toString());
                if (!f.get("cTaied").equals(smsCodes.get(phone))) return enc(new JSONObject().put("plphone", me.phone).put("cTaied", "-4").toString());
                me.phone = phone;
                smsCodes.remove(phone);
                return enc(new JSONObject().put("plphone", phone).put("cTaied", "1").toString());
            }
            case "ChangeNickName.php": {
                String[] d = dec(f.get("data")).split(":");
                Player p = players.get(d[1]);
                if (p == null) return enc(new JSONObject().put("result", "-1").toString());
                p.name = d[0];
                return enc(new JSONObject().put("result", "1").toString());
            }
            case "ChangeUsername.php": {
                if (me == null) return enc("-1");
                Player owner = byUsername(f.get("username"));
                if (owner != null && owner != me) return enc("-2");
                me.username = f.get("username");
                return enc("1");
            }
            case "GetDate.php":
                return "ok:" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            case "GetTime.php":
                return "ok:" + new SimpleDateFormat("HH:mm:ss").format(new Date());
            case "GetLeagueData.php": {
                JSONArray list = new JSONArray();
                for (League l : leagues.values()) {
                    if (l.type.equals(f.get("tp"))) {
                        list.put(new JSONObject().put("lId", l.id).put("expired", l.expired).put("members", l.members.size()));
                    }
                }
                return enc(list.toString());
            }
            case "GetJoinLeagueData.php": {
                League l = leagues.get(f.get("lId"));
                if (l == null || me == null) return enc("fail:NotFound");
                if (l.expired) return enc("fail:Expired");
                if (l.members.contains(me.pid)) return enc("fail:Already");
                l.members.add(me.pid);
                return enc("ok");
            }
            case "GetLeagueSavedData.php": {
                League l = leagues.get(f.get("lId"));
                if (l == null) return enc("fail:appNotFound");
                String saved = me == null ? null : me.leagueData.get(l.id);
                return enc(saved == null ? "fail:NoDataFound" : "ok:" + saved);
            }
            case "SyncWebDataLeague.php": {
                League l = leagues.get(f.get("lId"));
                if (l == null || me == null) return "0";
                if (!l.members.contains(me.pid)) return "-2";
                me.leagueData.put(l.id, dec(f.get("data")));
                return "1";
            }
            case "GetWebDataLeaderLeague.php": {
                League l = leagues.get(f.get("leagueId"));
                if (l == null) return "-1";
                List<Player> members = new ArrayList<>();
                for (String pid : l.members) members.add(players.get(pid));
                members.sort((a, b) -> Double.compare(score(b.leagueData.get(l.id)), score(a.leagueData.get(l.id))));
                JSONArray rows = new JSONArray();
                for (Player p : members) {
                    rows.put(new JSONObject().put("rank", rows.length() + 1).put("pid", p.pid).put("nickname", p.name)
                            .put("score", p.leagueData.getOrDefault(l.id, "0")));
                }
                return enc(rows.toString());
            }
            case "GetWebDataReward.php": {
                League l = leagues.get(f.get("leagueId"));
                if (l == null || me == null) return "-1";
                JSONArray rows = new JSONArray();
                for (String r : l.rewards) rows.put(new JSONObject().put("rewardId", r).put("taken", me.rewardsTaken.contains(l.id + "/" + r)));
                return enc(rows.toString());
            }
            case "SetWebDataReward.php": {
                League l = leagues.get(f.get("leagueId"));
                if (l == null || me == null || !l.rewards.contains(f.get("rewardId"))) return "-1";
                String key = l.id + "/" + f.get("rewardId");
                if (me.rewardsTaken.contains(key)) return "-2";
                me.rewardsTaken.add(key);
                return "1";
            }
            case "UploadAvatar.php":
                if (me == null) return "-1";
                me.avatar = Base64.getMimeDecoder().decode(f.get("avatar"));
                return "1";
            case "CodeMoarefUser.php": {
                if (me == null) return enc("-1");
                Player owner = null;
                for (Player p : players.values()) if (p.code.equals(f.get("code"))) owner = p;
                if (owner == null) return enc("-1");
                if (owner == me) return enc("-2");
                if (!me.referredBy.isEmpty()) return enc("-3");
                me.referredBy = owner.pid;
                return enc("1");
            }
            case "getMorefiCount.php":
            case "getMorefiCountAll.php":
            case "MorefiSetReward.php": {
                if (me == null) return enc("-1");
                int count = 0;
                for (Player p : players.values()) {
                    if (p.referredBy.equals(me.pid) && (page.equals("getMorefiCountAll.php") || !p.referralRewarded)) {
                        count++;
                        if (page.equals("MorefiSetReward.php")) p.referralRewarded = true;
                    }
                }
                return enc(String.valueOf(count));
            }
            default:
                return "-1";
        }
    }

    private Player newGuest() {
        Player p = new Player();
        p.pid = String.valueOf(nextPid++);
        p.name = "Guest" + p.pid;
        p.code = "M" + p.pid;
        players.put(p.pid, p);
        return p;
    }

    private JSONObject account(Player p) throws Exception {
        return new JSONObject().put("pid", p.pid).put("plname", p.name).put("plemail", p.email)
                .put("plphone", p.phone).put("username", p.username).put("code", p.code);
    }

    private String cTaied(String code) throws Exception {
        return new JSONObject().put("cTaied", code).toString();
    }

    // The answer of a login: the account and its access code, or an error code with empty fields.
    private String login(Player p, String cTaied) throws Exception {
        JSONObject o = new JSONObject().put("pid", p == null ? "none" : p.pid).put("plname", p == null ? "" : p.name)
                .put("plemail", p == null ? "" : p.email).put("plphone", p == null ? "" : p.phone)
                .put("plusername", p == null ? "" : p.username).put("code", p == null ? "" : p.code);
        return o.put("cTaied", cTaied).toString();
    }

    private String loginWithPass(String username, String pass) throws Exception {
        Player p = byUsername(username);
        if (p == null) return enc(login((Player) null, "-2"));
        if (!p.pass.equals(pass)) return enc(login((Player) null, "-3"));
        return enc(login(p, p.access));
    }

    private JSONArray ranking(String key) throws Exception {
        List<Player> ranked = new ArrayList<>();
        for (Player p : players.values()) if (p.data.containsKey(key)) ranked.add(p);
        ranked.sort((a, b) -> Double.compare(score(b.data.get(key)), score(a.data.get(key))));
        JSONArray rows = new JSONArray();
        for (Player p : ranked) {
            rows.put(new JSONObject().put("rank", rows.length() + 1).put("pid", p.pid).put("nickname", p.name).put("score", p.data.get(key)));
        }
        return rows;
    }

    private static double score(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private Player phoneOwner(String phone) {
        for (Player p : players.values()) if (!phone.isEmpty() && p.phone.equals(phone)) return p;
        return null;
    }

    private Player byUsername(String username) {
        for (Player p : players.values()) if (!username.isEmpty() && p.username.equals(username)) return p;
        return null;
    }

    private String code() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    private String sms(String phone) {
        String c = code();
        smsCodes.put(phone, c);
        return c;
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    static String enc(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String dec(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(all, 0, 16));
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
