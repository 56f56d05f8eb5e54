import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * MainMenu controls the main menu of MSoko. MSoko's MainMenu is a List
 * with five list items.
 */
class MainMenu
        extends List
        implements CommandListener {

    /**
     * Reference to the main MIDlet.
     */
    private final MSokoMIDlet midlet;

    /**
     * Flag for specifying whether the Continue item has been 
     * inserted into the menu.
     */
    private boolean continueShown = false;
    private volatile boolean ready = false;

    MainMenu(MSokoMIDlet midlet) {
        // Create the List MainMenu by setting the title to be
        // whatever the MIDlet-Name property says.
        super(midlet.getAppProperty("MIDlet-Name"), List.IMPLICIT);

        this.midlet = midlet;

        // Add the list items
        append(Strings.getString(Strings.NEW_GAME), null);
        append(Strings.getString(Strings.LEVELS), null);
        append( Strings.getString(Strings.SETTINGS), null );
        append(Strings.getString(Strings.INSTRUCTIONS), null);
        append(Strings.getString(Strings.ABOUT), null);

        // Add an exit command
        addCommand(new Command(Strings.getString(Strings.EXIT), Command.EXIT, 1));

        // Add this object as its own commandListener
        setCommandListener(this);
    }


    void showContinueItem() {
        // Insert only if it is not shown
        if (!continueShown) {
            insert(0,Strings.getString(
                    Strings.CONTINUE), null);
            continueShown = true;
        }
    }


    void hideContinueItem() {
        // Remove the Continue item from the menu if it is shown
        if (continueShown) {
            delete(0);
            continueShown = false;
        }
    }


    void selectContinueItem() {
        if (continueShown) {
            setSelectedIndex(0, true);
        }
    }

    /**
     * Sets this menu as ready.
     */
    synchronized void setReady() {
        ready = true;
    }
    
    /**
     * Returns whether this menu is ready.
     */
    private synchronized boolean isReady(){
    	return ready;
    }

    public void commandAction(Command c, Displayable d) {
    	if(!isReady()) {
    		return;
    	}
    	
        if (c == List.SELECT_COMMAND) {
            String itemLabel = getString(getSelectedIndex());

            if (itemLabel.equals(Strings.getString(
                    Strings.CONTINUE))) {
                midlet.startGame();
            } else if (itemLabel.equals(Strings.getString(
                    Strings.NEW_GAME))) {
                midlet.newGame();
            } else if (itemLabel.equals(Strings.getString(
                    Strings.LEVELS))) {
                midlet.showLevelList();
            } else if (itemLabel.equals(Strings.getString(
                    Strings.SETTINGS))) {
                midlet.showSettings();
            } else if (itemLabel.equals(Strings.getString(
                    Strings.ABOUT))) {
                midlet.showAbout();
            } else if (itemLabel.equals(Strings.getString(
                    Strings.INSTRUCTIONS))) {
                midlet.showControls();
            }
        } else {
            midlet.exitApp();
        }
    }
}
