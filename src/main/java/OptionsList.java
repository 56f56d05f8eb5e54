/*
 * Asks the owning level list to confirm a deletion: an implicit list offers a yes item and a no
 * item plus a back command, and choosing an item or pressing back ends in one onDeleteConfirmed
 * call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Two-choice list with a back command; the first item confirms. */
class OptionsList extends List implements CommandListener {
    private LevelList owner;
    private final Command backCommand;

    OptionsList(LevelList screen, String title) {
        super(title, List.IMPLICIT);
        owner = screen;
        backCommand = new Command(Strings.getString(Strings.BACK), Command.BACK, 1);
        append(Strings.getString(Strings.YES), null);
        append(Strings.getString(Strings.NO), null);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            owner.onDeleteConfirmed(false);
        } else if (command == List.SELECT_COMMAND) {
            if (getSelectedIndex() == 0) {
                owner.onDeleteConfirmed(true); // confirm
            } else {
                owner.onDeleteConfirmed(false);
            }
        }
    }
}
