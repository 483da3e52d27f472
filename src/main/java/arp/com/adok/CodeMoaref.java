/*
 * Shared static slots: each result string starts at "-1" beside an Is flag that starts false, and
 * the int counts start at 0; nothing here reads or writes them.
 */
package arp.com.adok;

public class CodeMoaref {

    public static String CodeMoarefResult = "-1";
    public static boolean IsCodeMoaref = false;
    public static String moarefiCountResult = "-1";
    public static boolean IsMoarefiCount = false;
    public static int MorefiCount = 0;
    public static String moarefiSetRewardResult = "-1";
    public static boolean IsMoarefiSetReward = false;
    public static int MorefiSetReward = 0;
    public static String moarefiCountAllResult = "-1";
    public static boolean IsMoarefiCountAll = false;
    public static int MorefiCountAll = 0;
}
