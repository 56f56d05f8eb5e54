/*
 * Lets the user edit a URL for the settings list: the box opens holding the given text, limited to
 * 256 characters with URL-style input, and reports the outcome through onUrlEntered.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** TextBox for entering a URL */
class TextInputBox extends TextBox implements CommandListener {
    private final SettingsList owner;

    private final Command cancelCommand;
    private final Command okCommand;

    TextInputBox(SettingsList screen, String url) {
        super(Strings.getString(Strings.ENTER_URL), url, 256, TextField.URL);
        owner = screen;
        cancelCommand = new Command(Strings.getString(Strings.CANCEL), Command.CANCEL, 1);
        okCommand = new Command(Strings.getString(Strings.OK), Command.OK, 1);
        this.addCommand(cancelCommand);
        this.addCommand(okCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            owner.onUrlEntered(null);
        } else {
            owner.onUrlEntered(this.getString());
        }
    }
}
