/*
 * Shows a titled screen holding one block of text and a back-type command. The form listens to its
 * own commands and returns to the MIDlet's main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Informational form with a single command to return to the main menu. */
class InfoForm extends Form implements CommandListener {

    private final MSokoMIDlet midlet;

    InfoForm(MSokoMIDlet midlet, String formTitle, String infoText, String cmdText) {

        super(formTitle);
        this.midlet = midlet;
        this.append(infoText);
        this.addCommand(new Command(cmdText, Command.BACK, 1));
        // Registering itself as listener is what lets commandAction receive the back command.
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Both arguments are ignored because this form adds only one command.
        midlet.returnToMainMenu();
    }
}
