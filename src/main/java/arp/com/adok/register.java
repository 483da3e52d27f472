/*
 * Shared static state: two result strings start at "-1", three flags start false.
 */
package arp.com.adok;

public class register {

    public static boolean withPass = false;
    public static String RsgisterResult = "-1";
    public static boolean IsRegister = false;
    public static String LogOutResultv = "-1";
    public static boolean IsLogOut = false;
}
