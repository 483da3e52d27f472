/*
 * Runs four profile changes (nickname, username, phone number, and confirming that number with a
 * code) as begin-then-poll pairs over shared static state. Each begin method sets a Beg flag, sets
 * a done flag to false and starts a SendDataPost request. The matching Result method is then
 * polled. It returns "none" when nothing is pending, "2" while the done flag is false, and the
 * stored reply code once it is true. On completion a registered listener receives an enum value
 * for that code, and the Beg flag is cleared so the next begin call is accepted. Every poll
 * returns "-1" while starter.CanUse is false.
 */
package arp.com.adok;

import java.util.Calendar;

public class edituserInfo {

    /**
     * The poll reads this as the sign that ChangeNickNameResult holds the reply; ChangeNickName
     * resets it to false for each new request.
     */
    public static boolean IsChangeNickName = false;
    /**
     * True from the start of a nickname request until a poll reports it finished; while true,
     * further ChangeNickName calls are ignored.
     */
    public static boolean IsChangeNickNameBeg = false;
    /**
     * Reply code the poll switches on: "1" means success, "-4" Fail and "-1" NotInitialized; it
     * starts as "-1".
     */
    public static String ChangeNickNameResult = "-1";
    /**
     * Kept after the request is sent so that a successful poll can save the requested nickname to
     * nm15.arp.
     */
    public static String newNickName = "-1";
    /**
     * Last value handed to the listener; it starts as none and is overwritten on each callback.
     */
    static edituserInfo.ChangeNickNameResults changeNickNameResult = edituserInfo.ChangeNickNameResults.none;
    private static edituserInfo.OnChangeNickNameListener onChangeNickNameChange = null;
    /**
     * Replaces any earlier listener; with null no callbacks are made, but the poll still returns
     * its code strings.
     */
    public static void setChangeNickNameChangeListener(edituserInfo.OnChangeNickNameListener Listener) {
        onChangeNickNameChange = Listener;
    }
    /**
     * Ignored while a request is pending, so a second call before the poll reports completion
     * neither changes newNickName nor sends again. starter.currentActivity must be set, because
     * its application context is passed to the request.
     */
    public static void ChangeNickName(String NickName){
        if (!edituserInfo.IsChangeNickNameBeg) {
            edituserInfo.IsChangeNickName = false;
            edituserInfo.IsChangeNickNameBeg = true;
            edituserInfo.newNickName = NickName;
            new SendDataPost(starter.currentActivity.getApplicationContext(),"ChangeNickName.php",NickName).execute();
        }
    }
    /**
     * Example: after ChangeNickName("x1"), a poll with the done flag false sends Loading and
     * returns "2". Once the flag is true with code "1", the poll writes "x1" to nm15.arp, sends
     * success, clears IsChangeNickNameBeg and returns "1"; the next poll returns "none". A code
     * outside the switch, such as "-2", sends no callback but still ends the request and is
     * returned as is.
     */
    public static String ChangeNickNameResult(){
        if (!starter.CanUse){
            if (edituserInfo.onChangeNickNameChange != null) {
                edituserInfo.changeNickNameResult = edituserInfo.ChangeNickNameResults.NotInitialized;
                edituserInfo.onChangeNickNameChange.OnChangeNickNameChange(edituserInfo.changeNickNameResult);
            }
            // The Beg flag is left untouched here, so a pending request stays pending until
            // starter.CanUse becomes true.
            return "-1";
        }
        else{
            if (edituserInfo.IsChangeNickNameBeg) {
                if (edituserInfo.IsChangeNickName) {
                    switch (edituserInfo.ChangeNickNameResult) {
                        case "1":
                            if (edituserInfo.onChangeNickNameChange != null) {
                                starter.writeFile(starter.FolderPathDt, "nm15.arp", edituserInfo.newNickName);
                                edituserInfo.changeNickNameResult = edituserInfo.ChangeNickNameResults.success;
                                edituserInfo.onChangeNickNameChange.OnChangeNickNameChange(edituserInfo.changeNickNameResult);
                            }
                            break;
                        case "-4":
                            if (edituserInfo.onChangeNickNameChange != null) {
                                edituserInfo.changeNickNameResult = edituserInfo.ChangeNickNameResults.Fail;
                                edituserInfo.onChangeNickNameChange.OnChangeNickNameChange(edituserInfo.changeNickNameResult);
                            }
                            break;
                        case "-1":
                            if (edituserInfo.onChangeNickNameChange != null) {
                                edituserInfo.changeNickNameResult = edituserInfo.ChangeNickNameResults.NotInitialized;
                                edituserInfo.onChangeNickNameChange.OnChangeNickNameChange(edituserInfo.changeNickNameResult);
                            }
                            break;
                    }
                    // Cleared after the switch whatever the code, so a finished request is
                    // reported by one poll only and ChangeNickName can start a new one.
                    edituserInfo.IsChangeNickNameBeg = false;
                    return edituserInfo.ChangeNickNameResult;
                } else {
                    if (edituserInfo.onChangeNickNameChange != null) {
                        edituserInfo.changeNickNameResult = edituserInfo.ChangeNickNameResults.Loading;
                        edituserInfo.onChangeNickNameChange.OnChangeNickNameChange(edituserInfo.changeNickNameResult);
                    }
                    // "2" means the request is still running; the listener hears Loading on every
                    // such poll, not only the first.
                    return "2";
                }
            } else {
                // Returned when no request has begun or the last one was already reported; no
                // callback is made.
                return "none";
            }
        }
    }
    /**
     * Callback for the nickname poll; it runs on whichever thread calls ChangeNickNameResult,
     * during that call.
     */
    public interface OnChangeNickNameListener {
        void OnChangeNickNameChange(edituserInfo.ChangeNickNameResults Result);
    }
    public enum ChangeNickNameResults{
        NotInitialized,
        success,
        Fail,
        none,
        Loading
    }

    /**
     * Same begin-then-poll protocol as the nickname fields above, applied to the username; success
     * writes newUsername to un15.arp.
     */
    public static boolean IsChangeUsername = false;
    public static boolean IsChangeUsernameBeg = false;
    public static String ChangeUsernameResult = "-1";
    public static String newUsername = "-1";
    static edituserInfo.ChangeUsernameResults changeUsernameResult = edituserInfo.ChangeUsernameResults.none;
    private static edituserInfo.OnChangeUsernameListener onChangeUsernameChange = null;
    public static void setChangeUsernameChangeListener(edituserInfo.OnChangeUsernameListener Listener) {
        onChangeUsernameChange = Listener;
    }
    /**
     * Like ChangeNickName, this does nothing while IsChangeUsernameBeg is true, so the first
     * pending username is the one saved on success.
     */
    public static void ChangeUsername(String Username){
        if (!edituserInfo.IsChangeUsernameBeg) {
            edituserInfo.IsChangeUsername = false;
            edituserInfo.IsChangeUsernameBeg = true;
            edituserInfo.newUsername = Username;
            new SendDataPost(starter.currentActivity.getApplicationContext(),"ChangeUsername.php",Username).execute();
        }
    }
    public static String ChangeUsernameResult(){
        if (!starter.CanUse){
            if (edituserInfo.onChangeUsernameChange != null) {
                edituserInfo.changeUsernameResult = edituserInfo.ChangeUsernameResults.NotInitialized;
                edituserInfo.onChangeUsernameChange.OnChangeUsernameChange(edituserInfo.changeUsernameResult);
            }
            return "-1";
        }
        else{
            if (edituserInfo.IsChangeUsernameBeg) {
                if (edituserInfo.IsChangeUsername) {
                    // Only "1", "-4" and "-1" are turned into listener values; any other code ends
                    // the request without a callback.
                    switch (edituserInfo.ChangeUsernameResult) {
                        case "1":
                            if (edituserInfo.onChangeUsernameChange != null) {
                                starter.writeFile(starter.FolderPathDt, "un15.arp", edituserInfo.newUsername);
                                edituserInfo.changeUsernameResult = edituserInfo.ChangeUsernameResults.success;
                                edituserInfo.onChangeUsernameChange.OnChangeUsernameChange(edituserInfo.changeUsernameResult);
                            }
                            break;
                        case "-4":
                            if (edituserInfo.onChangeUsernameChange != null) {
                                edituserInfo.changeUsernameResult = edituserInfo.ChangeUsernameResults.Fail;
                                edituserInfo.onChangeUsernameChange.OnChangeUsernameChange(edituserInfo.changeUsernameResult);
                            }
                            break;
                        case "-1":
                            if (edituserInfo.onChangeUsernameChange != null) {
                                edituserInfo.changeUsernameResult = edituserInfo.ChangeUsernameResults.NotInitialized;
                                edituserInfo.onChangeUsernameChange.OnChangeUsernameChange(edituserInfo.changeUsernameResult);
                            }
                            break;
                    }
                    edituserInfo.IsChangeUsernameBeg = false;
                    return edituserInfo.ChangeUsernameResult;
                } else {
                    if (edituserInfo.onChangeUsernameChange != null) {
                        edituserInfo.changeUsernameResult = edituserInfo.ChangeUsernameResults.Loading;
                        edituserInfo.onChangeUsernameChange.OnChangeUsernameChange(edituserInfo.changeUsernameResult);
                    }
                    return "2";
                }
            } else {
                return "none";
            }
        }
    }
    public interface OnChangeUsernameListener {
        void OnChangeUsernameChange(edituserInfo.ChangeUsernameResults Result);
    }
    public enum ChangeUsernameResults{
        NotInitialized,
        success,
        Fail,
        none,
        Loading,
        Exist,
        UserNameProblem,
        mustLogin
    }

    /**
     * Same protocol for submitting a phone number. The number itself is not kept in this class;
     * the confirmation step reads it from ppnt15.arp.
     */
    public static boolean IsSetPhoneNo = false;
    public static boolean IsSetPhoneNoBeg = false;
    public static String SetPhoneNoResult = "-1";
    static edituserInfo.SetPhoneNoResults setPhoneNoResult = edituserInfo.SetPhoneNoResults.none;
    private static edituserInfo.OnSetPhoneNoListener onSetPhoneNoChange = null;
    public static void setSetPhoneNoChangeListener(edituserInfo.OnSetPhoneNoListener Listener) {
        onSetPhoneNoChange = Listener;
    }
    /**
     * Sends the number only to SetPhoneNo.php; a success reply opens the window for sending a
     * confirmation code.
     */
    public static void SetPhoneNo(String PhoneNo){
        if (!edituserInfo.IsSetPhoneNoBeg) {
            edituserInfo.IsSetPhoneNo = false;
            edituserInfo.IsSetPhoneNoBeg = true;
            new SendDataPost(starter.currentActivity.getApplicationContext(),"SetPhoneNo.php",PhoneNo).execute();
        }
    }
    public static String SetPhoneNoResult(){
        if (!starter.CanUse){
            if (edituserInfo.onSetPhoneNoChange != null) {
                edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.NotInitialized;
                edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
            }
            return "-1";
        }
        else{
            if (edituserInfo.IsSetPhoneNoBeg) {
                if (edituserInfo.IsSetPhoneNo) {
                    switch (edituserInfo.SetPhoneNoResult) {
                        case "1":
                            // Success opens the code-sending window. CanSendCodeTaied is set, and
                            // startTimeCodeTaied records the current time in whole seconds (5999
                            // ms becomes 5). The "ccpn" flag is then stored locally. These steps
                            // run whether or not a listener is registered.
                            starter.CanSendCodeTaied = true;
                            starter.startTimeCodeTaied = Calendar.getInstance().getTimeInMillis() / 1000;
                            starter.SetData("ccpn", "1", starter.SyncType.Local);
                            if (edituserInfo.onSetPhoneNoChange != null) {
                                edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.success;
                                edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
                            }
                            break;
                        case "-3":
                            if (edituserInfo.onSetPhoneNoChange != null) {
                                edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.Fail;
                                edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
                            }
                            break;
                        case "-1":
                            if (edituserInfo.onSetPhoneNoChange != null) {
                                edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.NotInitialized;
                                edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
                            }
                            break;
                        // In this poll, "-2" is reported to the listener as Exist.
                        case "-2":
                            if (edituserInfo.onSetPhoneNoChange != null) {
                                edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.Exist;
                                edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
                            }
                            break;
                    }
                    edituserInfo.IsSetPhoneNoBeg = false;
                    return edituserInfo.SetPhoneNoResult;
                } else {
                    if (edituserInfo.onSetPhoneNoChange != null) {
                        edituserInfo.setPhoneNoResult = edituserInfo.SetPhoneNoResults.Loading;
                        edituserInfo.onSetPhoneNoChange.OnSetPhoneNoChange(edituserInfo.setPhoneNoResult);
                    }
                    return "2";
                }
            } else {
                return "none";
            }
        }
    }
    public interface OnSetPhoneNoListener {
        void OnSetPhoneNoChange(edituserInfo.SetPhoneNoResults Result);
    }
    public enum SetPhoneNoResults{
        NotInitialized,
        success,
        Fail,
        none,
        Loading,
        Exist,
        PhoneNoProblem,
        mustLogin
    }

    /**
     * State for confirming the phone number with a code. It uses the same Beg and done pair, but
     * the done flag can be set by the local checks in SetPhoneNoCheckCodeTaied as well as through
     * the request.
     */
    public static boolean IsGetCodeTaiedSetPhoneNo = false;
    public static boolean IsGetCodeTaiedSetPhoneNoBeg = false;
    public static String GetCodeTaiedSetPhoneNoResult = "-1";
    static starter.CodeTaiedResults getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.none;
    private static edituserInfo.OnGetCodeTaiedSetPhoneNoListener onGetCodeTaiedSetPhoneNoChange = null;
    public static void setGetCodeTaiedSetPhoneNoChangeListener(edituserInfo.OnGetCodeTaiedSetPhoneNoListener Listener) {
        onGetCodeTaiedSetPhoneNoChange = Listener;
    }
    /**
     * Checks the entered code locally before contacting the server. A code is marked "-4" and
     * finished at once, with no request, if it is empty or whitespace-only, if it has any
     * non-digit, or if it differs from the stored act15.arp value. Leading or trailing spaces
     * count as non-digits, since only the emptiness test trims. Example: "12a4" fails the digit
     * pattern, while "1234" matches a stored "1234 " because the stored value is trimmed. Only a
     * match sends the number from ppnt15.arp with the code to SetPhoneNoUser.php.
     */
    public static void SetPhoneNoCheckCodeTaied(String CodeTaiedResult){
        if (!IsGetCodeTaiedSetPhoneNoBeg) {
            String RightCodeTaiedResult = starter.GetData("act15.arp");
            String PhoneNo = starter.readFile(starter.FolderPathDt, "ppnt15.arp");
            // Set before the checks, so even a local rejection stays pending until
            // SetPhoneNoCheckCodeTaiedResult reports it and clears the flag.
            IsGetCodeTaiedSetPhoneNoBeg = true;
            IsGetCodeTaiedSetPhoneNo = false;
            // The digit pattern alone would accept an empty string, so this length test is what
            // rejects empty input.
            if (CodeTaiedResult.trim().length()>0){
                if (CodeTaiedResult.matches("^[0-9]*$")){
                    // The server checks the code again: the number is set only when it is the one it sent.
                    if (CodeTaiedResult.compareTo(RightCodeTaiedResult.trim()) == 0){
                        new SendDataPost(starter.currentActivity.getApplicationContext(),"SetPhoneNoUser.php",PhoneNo,CodeTaiedResult).execute();
                    }
                    else{
                        GetCodeTaiedSetPhoneNoResult = "-4";
                        getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Incorrect;
                        IsGetCodeTaiedSetPhoneNo = true;
                    }
                }
                else{
                    GetCodeTaiedSetPhoneNoResult = "-4";
                    getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Incorrect;
                    IsGetCodeTaiedSetPhoneNo = true;
                }
            }
            else{
                GetCodeTaiedSetPhoneNoResult = "-4";
                getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Incorrect;
                IsGetCodeTaiedSetPhoneNo = true;
            }
        }
    }
    public static String SetPhoneNoCheckCodeTaiedResult(){
        if (!starter.CanUse){
            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.NotInitialized;
                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
            }
            return "-1";
        }
        else{
            if (edituserInfo.IsGetCodeTaiedSetPhoneNoBeg) {
                if (edituserInfo.IsGetCodeTaiedSetPhoneNo) {
                    // Here both "-3" and "-2" are reported as Fail, and "-4" (from the local
                    // checks) as Incorrect.
                    switch (edituserInfo.GetCodeTaiedSetPhoneNoResult) {
                        case "1":
                            // The "ccpn" flag is stored whether or not a listener is registered;
                            // unlike SetPhoneNoResult, this success does not reopen the
                            // code-sending window.
                            starter.SetData("ccpn", "1", starter.SyncType.Local);
                            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.success;
                                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                            }
                            break;
                        case "-3":
                            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Fail;
                                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                            }
                            break;
                        case "-1":
                            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.NotInitialized;
                                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                            }
                            break;
                        case "-2":
                            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Fail;
                                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                            }
                            break;
                        case "-4":
                            if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                                edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Incorrect;
                                edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                            }
                            break;
                    }
                    edituserInfo.IsGetCodeTaiedSetPhoneNoBeg = false;
                    return edituserInfo.GetCodeTaiedSetPhoneNoResult;
                } else {
                    if (edituserInfo.onGetCodeTaiedSetPhoneNoChange != null) {
                        edituserInfo.getCodeTaiedSetPhoneNoResult = starter.CodeTaiedResults.Loading;
                        edituserInfo.onGetCodeTaiedSetPhoneNoChange.OnGetCodeTaiedSetPhoneNoChange(edituserInfo.getCodeTaiedSetPhoneNoResult);
                    }
                    return "2";
                }
            } else {
                return "none";
            }
        }
    }
    public interface OnGetCodeTaiedSetPhoneNoListener {
        void OnGetCodeTaiedSetPhoneNoChange(starter.CodeTaiedResults Result);
    }

}
