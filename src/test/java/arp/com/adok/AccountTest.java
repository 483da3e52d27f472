/*
 * Drives the account flows end to end. Each test starts a request through login, edituserInfo or
 * SendDataPost directly and waits on the matching Is flag with waitFor. It then checks the result
 * code, the files read back with dt and, where relevant, the player record in StandIns.game.
 * newAccount returns phone, user name, password and player id in that order, as the assertions
 * show. Tests clear an Is flag before a direct SendDataPost because the flag stays true from
 * earlier requests and waitFor would otherwise return at once.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.StandIns;

public class AccountTest extends SdkTest {

    @Test
    public void loginByPhone() {
        List<login.LoginResults> heard = new ArrayList<>();
        // Records every state the login result methods push, so the last assertion checks their
        // exact order.
        login.setLoginChangeListener(heard::add);
        String[] a = newAccount();
        login.LoginUser(a[0]);
        // Before logOut, the account's own number answers "5" at once, which the listener hears as
        // alreadyRegistered.
        assertEquals("5", login.LoginResult());
        logOut();
        assertEquals("1", register.LogOutResultv);
        assertNotEquals(a[3], dt("pid15.arp"));
        assertFalse(starter.IsLogined());

        login.LoginUser(a[0]);
        // Once logged out, the same number starts a request: the code is "2" while waiting and "1"
        // once IsLogin is set.
        assertEquals("2", login.LoginResult());
        waitFor(() -> login.IsLogin);
        assertEquals("1", login.LoginResult());
        // Sends back the code kept in starter.CodeTaied; after this check pid15.arp holds the
        // account's id and IsLogined is true.
        new SendDataPost(activity, "LoginUser.php", "0", starter.CodeTaied).execute();
        waitFor(() -> starter.IsCheckCodeTaiedLogin);
        assertEquals("1", starter.CheckCodeTaiedResultLogin);
        assertEquals(a[3], dt("pid15.arp"));
        assertTrue(starter.IsLogined());

        logOut();
        login.LoginUser("0000");
        waitFor(() -> login.IsLogin);
        // Not asserted, but this call pushes notExsist to the listener as the fourth state.
        login.LoginResult();
        assertEquals(List.of(login.LoginResults.alreadyRegistered, login.LoginResults.Loading,
                login.LoginResults.success, login.LoginResults.notExsist), heard);
        login.setLoginChangeListener(null);

        // With CanUse false the result reads "-1", whatever state is stored.
        starter.CanUse = false;
        assertEquals("-1", login.LoginResult());
    }

    @Test
    public void loginWithUserNameAndPassword() {
        String[] a = newAccount();
        logOut();
        login.LoginUserWithPass(a[1], "wrong");
        waitFor(() -> login.IsLogin);
        assertEquals("-2", login.LoginResult());
        login.LoginUserWithPass(a[1], a[2]);
        waitFor(() -> login.IsLogin);
        assertEquals("1", login.LoginResult());
        // A successful login writes the id, user name, phone and email files; the email is the
        // user name plus "@mail".
        assertEquals(a[3], dt("pid15.arp"));
        assertEquals(a[1], dt("un15.arp"));
        assertEquals(a[0], dt("ph15.arp"));
        assertEquals(a[1] + "@mail", dt("em15.arp"));
    }

    @Test
    public void changeNickNameAndUserName() {
        edituserInfo.ChangeNickName("Hero");
        waitFor(() -> edituserInfo.IsChangeNickName);
        assertEquals("1", edituserInfo.ChangeNickNameResult());
        assertEquals("Hero", dt("nm15.arp"));
        // The new nickname reaches both nm15.arp and the server's player record.
        assertEquals("Hero", StandIns.game.players.get(dt("pid15.arp")).name);

        String taken = newAccount()[1];
        logOut();
        edituserInfo.ChangeUsername(taken);
        waitFor(() -> edituserInfo.IsChangeUsername);
        // Another account's user name is refused with "-2"; appending x gives a free name, which
        // succeeds.
        assertEquals("-2", edituserInfo.ChangeUsernameResult());
        edituserInfo.ChangeUsername(taken + "x");
        waitFor(() -> edituserInfo.IsChangeUsername);
        assertEquals("1", edituserInfo.ChangeUsernameResult());
        assertEquals(taken + "x", dt("un15.arp"));
    }

    @Test
    public void setPhoneNumberWithSmsCode() {
        String used = newAccount()[0];
        logOut();
        List<edituserInfo.SetPhoneNoResults> heard = new ArrayList<>();
        edituserInfo.setSetPhoneNoChangeListener(heard::add);
        edituserInfo.SetPhoneNo(used);
        waitFor(() -> edituserInfo.IsSetPhoneNo);
        assertEquals("-2", edituserInfo.SetPhoneNoResult());
        // A number an account already uses ends as Exist with code "-2", and the listener hears
        // only that state.
        assertEquals(List.of(edituserInfo.SetPhoneNoResults.Exist), heard);

        edituserInfo.SetPhoneNo("09350001122");
        waitFor(() -> edituserInfo.IsSetPhoneNo);
        assertEquals("1", edituserInfo.SetPhoneNoResult());
        // Each of these codes is answered with "-4" at once, since the result is read without
        // waiting.
        for (String wrong : new String[]{"", "12ab", "1", "99999999999"}) {
            edituserInfo.SetPhoneNoCheckCodeTaied(wrong);
            assertEquals("-4", edituserInfo.SetPhoneNoCheckCodeTaiedResult());
        }
        // The right code is the one stored under data key act15.arp.
        edituserInfo.SetPhoneNoCheckCodeTaied(starter.GetData("act15.arp"));
        waitFor(() -> edituserInfo.IsGetCodeTaiedSetPhoneNo);
        assertEquals("1", edituserInfo.SetPhoneNoCheckCodeTaiedResult());
        assertEquals("09350001122", dt("ph15.arp"));
        edituserInfo.setSetPhoneNoChangeListener(null);
    }

    @Test
    public void registrationCodesAndPasswords() {
        register.withPass = false;
        starter.IsGetCodeTaied = false;
        new SendDataPost(activity, "RegisterUser.php", "09127770000").execute();
        waitFor(() -> starter.IsGetCodeTaied);
        // Registering by phone logs the device in and writes the phone file.
        assertEquals("1", starter.CodeTaieResult);
        assertEquals("09127770000", dt("ph15.arp"));
        assertTrue(starter.IsLogined());

        register.IsRegister = false;
        new SendDataPost(activity, "CheckPhone.php", "09127770000").execute();
        waitFor(() -> register.IsRegister);
        // CheckPhone.php answers "-2" for a number already registered and "1" for a free one.
        assertEquals("-2", register.RsgisterResult);
        register.IsRegister = false;
        new SendDataPost(activity, "CheckPhone.php", "09127770001").execute();
        waitFor(() -> register.IsRegister);
        assertEquals("1", register.RsgisterResult);
        starter.IsGetCodeTaiedResend = false;
        new SendDataPost(activity, "getCodeTaied.php").execute();
        waitFor(() -> starter.IsGetCodeTaiedResend);
        assertEquals("1", starter.CodeTaiedResendResult);
        // The resent code is kept in CodeTaied and written to act15.arp.
        assertEquals(starter.CodeTaied, dt("act15.arp"));

        String[] a = newAccount();
        starter.IsChangePass = false;
        new SendDataPost(activity, "ChangePass.php", a[2], "newpw").execute();
        waitFor(() -> starter.IsChangePass);
        assertEquals("1", starter.ChangePassResult);

        ForgetPass.IsForgetPassAuth = false;
        // ForgetPassAuth, GetPassWithPhone and SetPass run in turn, each answering "1"; the new
        // password "reset" then works for the login below.
        new SendDataPost(activity, "ForgetPassAuth.php", a[1], "phone", a[0]).execute();
        waitFor(() -> ForgetPass.IsForgetPassAuth);
        assertEquals("1", ForgetPass.forgetPassAuthResult);
        ForgetPass.IsGetPassWithPhone = false;
        new SendDataPost(activity, "GetPassWithPhone.php", a[0]).execute();
        waitFor(() -> ForgetPass.IsGetPassWithPhone);
        assertEquals("1", ForgetPass.getPassWithPhoneResult);
        ForgetPass.IsSetPass = false;
        new SendDataPost(activity, "SetPass.php", "reset").execute();
        waitFor(() -> ForgetPass.IsSetPass);
        assertEquals("1", ForgetPass.setPassResult);

        logOut();
        starter.IsCheckCodeTaiedLogin = false;
        new SendDataPost(activity, "LoginUserWithUserPass.php", a[1], "reset", "0").execute();
        waitFor(() -> starter.IsCheckCodeTaiedLogin);
        assertEquals("1", starter.CheckCodeTaiedResultLogin);
        assertEquals(a[3], dt("pid15.arp"));
    }

    @Test
    public void uploadAvatar() throws Exception {
        File image = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG in the cache dir serves as the avatar image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new SendDataPost(activity, "UploadAvatar.php", image.getPath()).execute();
        // The upload is awaited through the ais file, which holds "1" on success.
        waitFor(() -> !dt("ais").isEmpty());
        assertEquals("1", dt("ais"));
        assertNotNull(StandIns.game.players.get(dt("pid15.arp")).avatar);
    }

    @Test
    public void serverDownSetsTheFailureValues() {
        String server = System.getProperty("adok.server");
        // Port 1 on localhost refuses connections, so requests fail at once; the finally block
        // restores the property for later tests.
        System.setProperty("adok.server", "http://127.0.0.1:1");
        try {
            edituserInfo.ChangeNickName("Nobody");
            waitFor(() -> edituserInfo.IsChangeNickName);
            // A refused connection gives "-4" for the nickname change and "-2" in curDate for
            // GetDate.
            assertEquals("-4", edituserInfo.ChangeNickNameResult());
            starter.IsGetDate = false;
            new SendDataPost(activity, "GetDate.php").execute();
            waitFor(() -> starter.IsGetDate);
            assertEquals("-2", starter.curDate);
        } finally {
            System.setProperty("adok.server", server);
        }
    }
}
