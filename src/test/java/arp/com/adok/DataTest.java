/*
 * Exercises the SDK's server round trips against the StandIns game: synced data going up and
 * coming back down, leaderboards, leagues and rewards, referral codes and counts, and server date
 * and time. Each request follows the same order: clear the static flag its response handler sets,
 * execute a SendDataPost or SendDataToServer task, waitFor the flag, then check the result fields
 * the handler filled in. The flags live on starter, register and CodeMoaref and stay true after a
 * response, so each is reset before its request or the wait would end at once.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;

import stubs.StandIns;

public class DataTest extends SdkTest {

    /**
     * Pushes the local store to the server and requires result "1". IsSyncedWeb is cleared first
     * because it stays true after any earlier sync.
     */
    private void syncUp() {
        starter.IsSyncedWeb = false;
        new SendDataToServer(activity).execute();
        waitFor(() -> starter.IsSyncedWeb);
        assertEquals("1", starter.SyncResult());
    }

    @Test
    public void syncedDataGoesUpAndComesBack() {
        starter.SetData("coins", "50", starter.SyncType.Sync);
        starter.SetData("volume", "3", starter.SyncType.Local);
        syncUp();
        // Only values set with SyncType.Sync reach the server's player record. The Local "volume"
        // entry stays null there.
        assertEquals("50", StandIns.game.players.get(dt("pid15.arp")).data.get("coins"));
        assertEquals(null, StandIns.game.players.get(dt("pid15.arp")).data.get("volume"));

        // Blanking the local data file leaves the download as the only way coins can reappear, and
        // the entry comes back marked Sync.
        starter.writeFile(starter.FolderPathMe, "dat15.arp", "");
        starter.IsGetLastData = false;
        new SendDataPost(activity, "GetWebData.php").execute();
        waitFor(() -> starter.IsGetLastData);
        assertEquals("50", starter.GetData("coins"));
        assertEquals("Sync", starter.readData().optJSONObject("coins").optString("s"));
    }

    @Test
    public void leaderboardsRankTheSyncedScores() throws Exception {
        // A nanoTime-suffixed key keeps this board apart from scores that other tests or runs left
        // in the shared StandIns game.
        String key = "score" + System.nanoTime();
        for (String score : new String[]{"30", "10", "20"}) {
            // Each score after the first is posted by a new guest, since logOut waits for a fresh
            // player id. The three scores therefore belong to three players.
            if (!score.equals("30")) logOut();
            starter.SetData(key, score, starter.SyncType.Sync);
            syncUp();
        }
        starter.IsLeaderCatchedDataRecieved = false;
        // With 2 rows per page, the scores 30, 10 and 20 make 2 pages, and the first page holds 30
        // then 20.
        new SendDataPost(activity, "GetWebDataLeader.php", key, "2", "1").execute();
        waitFor(() -> starter.IsLeaderCatchedDataRecieved);
        assertEquals("1", starter.LeaderResult());
        assertEquals(2, starter.LeaderPageCount);
        JSONArray rows = new JSONArray(starter.LeaderData);
        assertEquals("30", rows.getJSONObject(0).getString("score"));
        assertEquals("20", rows.getJSONObject(1).getString("score"));

        starter.IsMyLeaderCatchedDataRecieved = false;
        // The current player posted 20, the last score, so its own rank on this board is 2, behind
        // 30.
        new SendDataPost(activity, "GetWebMyDataLeader.php", key, "2").execute();
        waitFor(() -> starter.IsMyLeaderCatchedDataRecieved);
        assertEquals("1", starter.MyLeaderResult());
        assertEquals(2, new JSONArray(starter.MyLeaderData).getJSONObject(0).getInt("rank"));
    }

    @Test
    public void leaguesAndRewards() {
        String l = "L" + System.nanoTime();
        // Both leagues are filed under "7", the id that GetLeagueData is then asked for.
        StandIns.game.addLeague(l, "7", false, "gold");
        StandIns.game.addLeague(l + "old", "7", true);
        starter.IsGetLeagueData = false;
        new SendDataPost(activity, "GetLeagueData.php", "7").execute();
        waitFor(() -> starter.IsGetLeagueData);
        assertTrue(starter.GetLeagueDataResult.contains(l + "old"));

        // Each pair is a league name and its expected join result. The first join of l gives 1 and
        // joining it again gives -3. The league added with the true flag gives -2, and an unknown
        // name gives -4. The name is the assertion message, so a failure shows which join it was.
        String[][] joins = {{l, "1"}, {l, "-3"}, {l + "old", "-2"}, {"nope", "-4"}};
        for (String[] j : joins) {
            starter.IsGetJoinLeagueData = false;
            new SendDataPost(activity, "GetJoinLeagueData.php", j[0]).execute();
            waitFor(() -> starter.IsGetJoinLeagueData);
            assertEquals(j[0], j[1], starter.GetJoinLeagueDataResult);
        }
        starter.IsGetLeagueSavedData = false;
        new SendDataPost(activity, "GetLeagueSavedData.php", l, "10").execute();
        waitFor(() -> starter.IsGetLeagueSavedData);
        // Before any score is posted in the league, the saved-data request answers -2. After
        // SyncWebDataLeague posts 40, it answers 1.
        assertEquals("-2", starter.LeagueSavedDataResult);
        starter.IsSyncedWebLeague = false;
        new SendDataPost(activity, "SyncWebDataLeague.php", "40", l).execute();
        waitFor(() -> starter.IsSyncedWebLeague);
        assertEquals("1", starter.SyncWebResult);
        starter.IsGetLeagueSavedData = false;
        new SendDataPost(activity, "GetLeagueSavedData.php", l, "10").execute();
        waitFor(() -> starter.IsGetLeagueSavedData);
        assertEquals("1", starter.LeagueSavedDataResult);

        starter.IsLeaderLeagueCatchedDataRecieved = false;
        new SendDataPost(activity, "GetWebDataLeaderLeague.php", l, "10").execute();
        waitFor(() -> starter.IsLeaderLeagueCatchedDataRecieved);
        assertTrue(starter.LeagueLeaderJsonText.contains("\"score\":\"40\""));
        starter.IsLeaderLeagueCatchedDataRecieved = false;
        new SendDataPost(activity, "GetWebDataLeaderLeague.php", "nope", "10").execute();
        waitFor(() -> starter.IsLeaderLeagueCatchedDataRecieved);
        // An unknown league yields the literal text none instead of JSON.
        assertEquals("none", starter.LeagueLeaderJsonText);

        starter.IsRewardCatchedDataRecieved = false;
        new SendDataPost(activity, "GetWebDataReward.php", l).execute();
        waitFor(() -> starter.IsRewardCatchedDataRecieved);
        assertTrue(starter.RewardJsonText.contains("gold"));
        // Claims the gold reward twice: the first claim answers 1 and the repeat answers -2.
        for (String expected : new String[]{"1", "-2"}) {
            starter.IsSetRewardCatchedDataRecieved = false;
            new SendDataPost(activity, "SetWebDataReward.php", "gold", l, "10").execute();
            waitFor(() -> starter.IsSetRewardCatchedDataRecieved);
            assertEquals(expected, starter.SetRewardRes);
        }
    }

    @Test
    public void referralCodeAndCounts() {
        // Registers a second account whose referral code differs from that of the guest created by
        // the following logOut.
        String[] a = newAccount();
        String code = StandIns.game.players.get(a[3]).code;
        logOut();
        String own = StandIns.game.players.get(dt("pid15.arp")).code;
        // Entering the other player's code gives 1, and entering it again gives -3. The player's
        // own code gives -2 and an unknown code gives -1.
        for (String[] c : new String[][]{{code, "1"}, {code, "-3"}, {own, "-2"}, {"nothing", "-1"}}) {
            CodeMoaref.IsCodeMoaref = false;
            new SendDataPost(activity, "CodeMoarefUser.php", c[0]).execute();
            waitFor(() -> CodeMoaref.IsCodeMoaref);
            assertEquals(c[0], c[1], CodeMoaref.CodeMoarefResult);
        }
        logOut();
        // Logs back in as the account whose code was used, so the counts below belong to that
        // referrer.
        login.LoginUserWithPass(a[1], a[2]);
        waitFor(() -> login.IsLogin);

        String[][] counts = {{"getMorefiCount.php", "1"}, {"MorefiSetReward.php", "1"}, {"getMorefiCount.php", "0"}, {"getMorefiCountAll.php", "1"}};
        for (String[] c : counts) {
            // All three flags are cleared because each request sets a different one and the wait
            // accepts any of them.
            CodeMoaref.IsMoarefiCount = CodeMoaref.IsMoarefiSetReward = CodeMoaref.IsMoarefiCountAll = false;
            new SendDataPost(activity, c[0]).execute();
            waitFor(() -> CodeMoaref.IsMoarefiCount || CodeMoaref.IsMoarefiSetReward || CodeMoaref.IsMoarefiCountAll);
        }
        // One referral is counted before the reward is set. Afterwards the pending count reads 0
        // while the all-time count stays 1.
        assertEquals(0, CodeMoaref.MorefiCount);
        assertEquals(1, CodeMoaref.MorefiSetReward);
        assertEquals(1, CodeMoaref.MorefiCountAll);
    }

    @Test
    public void serverDateAndTime() {
        // Both requests run together and the wait needs both flags, so either may answer first.
        starter.IsGetDate = starter.IsGetTime = false;
        new SendDataPost(activity, "GetDate.php").execute();
        new SendDataPost(activity, "GetTime.php").execute();
        waitFor(() -> starter.IsGetDate && starter.IsGetTime);
        // The date must equal today's local date formatted yyyy/MM/dd, and the time must be three
        // two-digit fields.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), starter.curDate);
        assertTrue(starter.curTime.matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
