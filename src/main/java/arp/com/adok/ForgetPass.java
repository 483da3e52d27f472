/*
 * Three result strings starting at "-1", each paired with an Is flag that starts false and that
 * the tests reset before waiting on it.
 */
package arp.com.adok;

public class ForgetPass {

    public static String forgetPassAuthResult = "-1";
    public static boolean IsForgetPassAuth = false;
    public static String getPassWithPhoneResult = "-1";
    public static boolean IsGetPassWithPhone = false;
    public static String setPassResult = "-1";
    public static boolean IsSetPass = false;
}
