package cn.com.garvilor.param;

/**
 * Types of the results that the background events hand to their listeners.
 */
public class AstarConstants {

    /** logout */
    public static final Integer ZERO_EVENT = 0;
    /** line list */
    public static final Integer FIRST_EVENT = 1;
    /** login */
    public static final Integer SECOND_EVENT = 2;
    /**
     * Listeners tell results apart only by this number, so each event type needs its own value.
     */
    public static final Integer LINE_IP_EVENT = 3;
    public static final Integer USERVALID_EVENT = 4;
    public static final Integer USER_MESSAGE = 5;
    public static final Integer SYS_MESSAGE = 6;
    public static final Integer ACTIVITY_CONFIG = 7;
    public static final Integer CHANGE_PASS = 8;
    public static final Integer FEEDBACK = 9;
    public static final Integer REGISTER_EVENT = 10;
}
