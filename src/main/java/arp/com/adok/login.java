/*
 * Starts a login by phone number or by username and password, then reports the outcome through the
 * same begin-then-poll pattern as the profile edits. Static flags record that a login began and
 * whether its reply arrived, and LoginResult is polled for a code string. An optional listener
 * receives a LoginResults value. When starter.IsLogined() is already true, both start methods skip
 * the request and mark the login finished with code "5".
 */
package arp.com.adok;

import java.util.Calendar;

public class login {

    public static boolean IsLogin = false;
    public static boolean IsLoginBeg = false;
    public static String LoginResult = "-1";
    /**
     * Records which start method ran last: LoginUser sets it false and LoginUserWithPass sets it
     * true.
     */
    public static boolean withPass = false;
    static login.LoginResults loginResult = login.LoginResults.none;
    private static login.OnLoginListener onLoginChange = null;
    public static void setLoginChangeListener(login.OnLoginListener Listener) {
        onLoginChange = Listener;
    }
    /**
     * Unlike the profile edits there is no pending-request check, so each call resets the flags
     * and, when not logged in, sends another request. The phone path opens the confirmation-code
     * window, timed in whole seconds, and keeps the number in tmpph15.arp for the next step.
     */
    public static void LoginUser(String PhoneNo){
        withPass = false;
        IsLogin = false;
        IsLoginBeg = true;
        if (starter.IsLogined()){
            IsLogin = true;
            LoginResult = "5";
            IsLoginBeg = true;
        }
        else{
            starter.CanSendCodeTaied = true;
            starter.startTimeCodeTaied = Calendar.getInstance().getTimeInMillis() / 1000;
            starter.writeFile(starter.FolderPathMe, "tmpph15.arp", PhoneNo);
            new SendDataPost(starter.currentActivity.getApplicationContext(),"CheckPhone.php","login",PhoneNo).execute();
        }
    }
    /**
     * Sends "1", the username and the password to LoginUser.php, with the same already-logged-in
     * shortcut as LoginUser.
     */
    public static void LoginUserWithPass(String UserName,String Pass){
        withPass = true;
        IsLogin = false;
        IsLoginBeg = true;
        if (starter.IsLogined()){
            IsLogin = true;
            LoginResult = "5";
            IsLoginBeg = true;
        }
        else {
            new SendDataPost(starter.currentActivity.getApplicationContext(), "LoginUser.php", "1", UserName, Pass).execute();
        }
    }
    /**
     * Maps "1" to success, "5" to alreadyRegistered, "-2" to Fail and "-3" to notExsist. Any other
     * finished code, such as "-4", sends no callback and returns the default "-1". It still clears
     * IsLoginBeg, so that login is over. A pending login returns "2" with Loading; if none has
     * begun, the result is "none".
     */
    public static String LoginResult(){
        String ReturnStr = "-1";
        if (!starter.CanUse){
            if (login.onLoginChange != null) {
                login.loginResult = login.LoginResults.NotInitialized;
                login.onLoginChange.OnLoginChange(login.loginResult);
            }
            return "-1";
        }
        else{
            if (IsLoginBeg) {
                if (IsLogin) {
                    if ("1".equals(LoginResult)) {
                        ReturnStr = "1";
                        if (login.onLoginChange != null) {
                            login.loginResult = login.LoginResults.success;
                            login.onLoginChange.OnLoginChange(login.loginResult);
                        }
                    } else if ("5".equals(LoginResult)) {
                        ReturnStr = "5";
                        if (login.onLoginChange != null) {
                            login.loginResult = login.LoginResults.alreadyRegistered;
                            login.onLoginChange.OnLoginChange(login.loginResult);
                        }
                    } else if ("-2".equals(LoginResult)) {
                        ReturnStr = "-2";
                        if (login.onLoginChange != null) {
                            login.loginResult = login.LoginResults.Fail;
                            login.onLoginChange.OnLoginChange(login.loginResult);
                        }
                    } else if ("-3".equals(LoginResult)) {
                        ReturnStr = "-3";
                        if (login.onLoginChange != null) {
                            login.loginResult = login.LoginResults.notExsist;
                            login.onLoginChange.OnLoginChange(login.loginResult);
                        }
                    }
                    // Cleared for every finished code, so the next poll returns "none" until a
                    // start method runs again.
                    login.IsLoginBeg = false;
                } else {
                    ReturnStr = "2";
                    if (login.onLoginChange != null) {
                        login.loginResult = login.LoginResults.Loading;
                        login.onLoginChange.OnLoginChange(login.loginResult);
                    }
                }
            } else {
                ReturnStr = "none";
            }
            return ReturnStr;
        }
    }
    public interface OnLoginListener {
        void OnLoginChange(login.LoginResults Result);
    }
    public enum LoginResults{
        NotInitialized,
        success,
        Fail,
        none,
        Loading,
        notExsist,
        UserNameProblem,
        PassProblem,
        alreadyRegistered
    }

}
