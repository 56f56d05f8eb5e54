/*
 * Builds a details form for one level entry, showing its name, number with a localized suffix, and
 * label, plus a back command handled by the given listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

public class LevelInfoForm extends Form {

    public LevelInfoForm(LevelEntry le, CommandListener l, Command backCommand) {
        super(Strings.getString(Strings.DETAILS));
        // The number is appended directly after the name and comma, and the suffix string starts
        // with a space, so no separator is added here.
        append(le.getName() + ", " + Integer.toString(le.getNumber()) +
               Strings.getString(Strings.LEVELS_SUFFIX));
        append(le.getLabel());
        addCommand(backCommand);
        setCommandListener(l);
    }
}
