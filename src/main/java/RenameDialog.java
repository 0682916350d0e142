import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The pet rename form's listener: hands the entered name, or the cancel, to its owner and
 * gives the display back to the game.
 */
public final class RenameDialog implements CommandListener {
    public PetMenuScreen owner;
    public Form form;
    public TextField textField;

    public void commandAction(Command command, Displayable displayable) {
        String name = textField.getString();
        // Only OK with a non-empty name counts as success (code 0); an empty OK is treated like a
        // cancel, code 1, and still passes the typed text.
        if (command.getCommandType() == Command.OK && name.length() > 0) {
            owner.showResult(0, name);
        } else {
            owner.showResult(1, name);
        }
        // Whatever the command, the display returns to the game after the owner has been told.
        Display.getDisplay(Main.self).setCurrent(Game.instance);
    }
}
