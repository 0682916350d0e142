/**
 * Settings of the SMS billing: the order code parts and the price notice.
 */
public final class BillingConfig {
    public static String priceNotice = "本次购买需发送1条短信，信息费2元（不含通信费）。";
    /** Every purchase is free; stays false, nothing sets it. */
    public static boolean freePurchase = false;
    /** 1 builds the order code from the parts below; otherwise smsCodes[0] is used. */
    public static int billingType = 1;
    public static String channel = "00";
    public static String gameCode = "0000";
    public static String versionCode = "10";
    public static String extraCode = null;
    /**
     * Stays null here. With billingType 1 the order code is built from the parts above instead.
     */
    public static String[] smsCodes = null;
}
