/**
 * A screen that waits on another one (the payment screen, the rename form) and takes its
 * answer: code 0 for success or OK, text the message or the entered text.
 */
public interface Screen {
    /**
     * Any code but 0 means failure or cancel; RenameDialog sends 1.
     */
    void showResult(int code, String text);
}
