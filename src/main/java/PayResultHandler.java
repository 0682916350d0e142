/**
 * Takes the payment screen's answer.
 */
public interface PayResultHandler {
    /**
     * Called with the payment outcome: true when the payment went through.
     */
    void onPayResult(boolean success);
}
