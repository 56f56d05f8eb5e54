import javax.microedition.lcdui.Displayable;

/**
 * An aid to move between Screens.
 */
public interface ScreenSwitcher {

    /**
     * Tells the ScreenSwitcher to show a screen.
     * @param s the screen to show
     */
    public void switchTo(Displayable s, boolean forward, int action);
}
