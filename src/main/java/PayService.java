/*
 * Opens a payment screen over the current display and reports its outcome to a Screen listener.
 * showPayScreen must run first: it stores the listener, game name, version, a two-digit pay-type
 * code and the slot. onPayResult then reports success or failure, and on success deletes the
 * record store named from those values.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PayService implements PayResultHandler {
	private Screen listener = null;
	private String gameName;
	private String version;
	private String code;
	private int slot;

	public final void showPayScreen(MIDlet midlet, String clientID,
			String gameName, String version, int payType, int slot, String price,
			String payCode, Screen paying_lisetener) {
		listener = paying_lisetener;
		this.gameName = gameName;
		this.version = version;
		code = "00";
		// Pay types below 10 get a leading zero, so 7 becomes "07" and 12 stays "12".
		if (payType < 10) {
			code = "0" + payType;
		} else {
			code = payType + "";
		}
		this.slot = slot;
		PayScreen payscreen = new PayScreen(midlet, Display.getDisplay(midlet)
				.getCurrent(), gameName, version, code, null, slot, price,
				clientID, payCode);
		payscreen.setResultListener(this);
		Display.getDisplay(midlet).setCurrent(payscreen);
	}

	public final void onPayResult(boolean success) {
		if (success) {
			listener.showResult(0, "计费成功");
			try {
				RecordStore.deleteRecordStore(RecordNames.buildRecordName(gameName,
						version, code, "101", slot));
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex1) {
				ex1.printStackTrace();
			}
		} else {
			// 提示计费失败
			listener.showResult(1, "计费失败");
		}
	}

}
