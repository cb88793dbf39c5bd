package cn.com.garvilor.param;

/**
 * Flags that live only as long as the process.
 */
public class TempCacheObject {

    /** Set when the line screen returns with a picked line; the main screen then keeps it once. */
    public static boolean lineClickBack = false;

    /** Set when a setting changed so the user screen goes back to the main screen. */
    public static boolean isRefreshUserPage = false;

    /** Set once the VIP validity task runs, so it is started only once per process. */
    public static boolean isConnectionedUserValidService = false;
}
