/**
 * Settings of this release: the optional link entry of the title menu and the about text.
 */
public final class AppConfig {
    /** Label of the title menu's link entry; null leaves the entry out. */
    public static String linkLabel = null;
    public static String linkUrl = null;
    /**
     * The about text. Its lines are separated by \r\n.
     */
    public static String aboutText = "类型：角色扮演\r\n操作：方向键移动，确认键对话与确定，左软键打开菜单，右软键返回。\r\n如有问题请联系客服。";
}
