import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the operator SMS billing SDK's payment screen (the SDK cannot be had). It shows
 * the order, keeps it as a pending order in the record store that RecordNames names, and, on any
 * command, answers unpaid and gives the display back. Only a test's own call of finish(true)
 * answers paid.
 */
public final class PayScreen extends Form implements CommandListener {
    private final MIDlet midlet;
    private final Displayable previous;
    private PayResultHandler listener;

    public PayScreen(MIDlet midlet, Displayable previous, String gameName, String version, String code,
            Object unused, int slot, String price, String clientId, String payCode) {
        super(gameName);
        this.midlet = midlet;
        this.previous = previous;
        append("订单 " + code + " 金额 " + slot + "元\n" + price + "\n" + payCode);
        addCommand(new Command("确定", Command.OK, 1));
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
        try {
            RecordStore.openRecordStore(RecordNames.buildRecordName(gameName, version, code, "101", slot), true).closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setResultListener(PayResultHandler listener) {
        this.listener = listener;
    }

    public void commandAction(Command c, Displayable d) {
        finish(false);
    }

    public void finish(boolean paid) {
        Display.getDisplay(midlet).setCurrent(previous);
        listener.onPayResult(paid);
    }
}
