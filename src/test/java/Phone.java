import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs MSoko in MicroEmulator's headless mode and drives it as a user does. */
class Phone {
    MSokoMIDlet midlet;

    /** Starts MSoko with new in-memory record stores on a phone with the given locale */
    Phone(String locale) {
        // One MIDlet runs at a time: the previous one ends before, not into the new stores
        if (MIDletBridge.getCurrentMIDlet() instanceof MSokoMIDlet) {
            ((MSokoMIDlet) MIDletBridge.getCurrentMIDlet()).exitApp();
        }
        // Set before Headless.main starts the MIDlet; the property stays set until the next Phone
        // overwrites it.
        System.setProperty("microedition.locale", locale);
        // The system class loader makes the MIDlet's class the same MSokoMIDlet this test sees, so
        // the casts below don't throw ClassCastException.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                new File("msoko.jad").getAbsolutePath(), "MSokoMIDlet"});
        midlet = (MSokoMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts MSoko again in the same emulator, as from its launcher */
    void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (MSokoMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits for the display to show a screen of the given type, and returns it */
    <T> T await(Class<T> type) throws InterruptedException {
        // 500 tries 20 ms apart: about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + ", but "
                + Display.getDisplay(midlet).getCurrent());
    }

    /** Skips the splash screen with a key and returns the main menu */
    MainMenu menu() throws InterruptedException {
        // A key press ends the splash without waiting out its four seconds.
        await(SplashScreen.class).keyPressed(Canvas.KEY_NUM5);
        return await(MainMenu.class);
    }

    /** Selects the item with the given label in a list */
    void choose(List list, String label) {
        int i = items(list).indexOf(label);
        if (i < 0) {
            throw new AssertionError(label + " not in " + items(list));
        }
        // Selecting alone sends no event; an implicit List gets SELECT_COMMAND, which this sends
        // as the list would.
        list.setSelectedIndex(i, true);
        command(list, List.SELECT_COMMAND);
    }

    /** Gives a screen's command with the given label, as its soft key does */
    void command(Displayable d, String label) throws Exception {
        // MIDP gives Displayable no public way to list its commands, so the declared method is
        // reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            // Labels must match exactly; the first command with that label is used.
            if (((Command) c).getLabel().equals(label)) {
                command(d, (Command) c);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    void command(Displayable d, Command c) {
        // Goes through the display's command path rather than calling the listener directly.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
    }

    /** Presses the board's key for a game action */
    void key(int gameAction) {
        BoardCanvas board = midlet.getGameScreen();
        // getKeyCode gives the device's key for the action, so the tests do not depend on one key
        // layout.
        board.keyPressed(board.getKeyCode(gameAction));
    }

    /** Presses the board's keys for the moves in a string of U, D, L and R */
    void moves(String moves) {
        for (char c : moves.toCharArray()) {
            // Any character other than U, D or L counts as R.
            key(c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT);
        }
    }

    /** The current level as rows of tile characters */
    String board() {
        SokobanBoard lm = midlet.getLevelManager();
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < lm.getRows(); r++) {
            // Only the first getColumns() cells of a row belong to the level; empty cells hold
            // '\0' and show as spaces before trailing ones are cut.
            String row = new String(lm.tiles[r], 0, lm.getColumns()).replace('\0', ' ');
            b.append(row.replaceAll(" +$", "")).append('\n');
        }
        return b.toString();
    }

    static java.util.List<String> items(List list) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    /** The colours of the screen's pixels, row by row */
    static int[] screen() {
        Image shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[shown.getWidth() * shown.getHeight()];
        shown.getRGB(rgb, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is dropped so colours compare as 0xRRGGBB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Waits for the screen to show the colour at x, y */
    static void awaitPixel(int x, int y, int rgb) throws InterruptedException {
        // -1 never equals a masked colour, so the screen is read at least once.
        int shown = -1;
        for (int i = 0; i < 500 && shown != rgb; i++) {
            Thread.sleep(20);
            // 176 is the row width of the 176 by 220 screen the tests use.
            shown = screen()[y * 176 + x];
        }
        assertEquals("colour at " + x + "," + y, rgb, shown);
    }

    /** The lines a TimedMessageCanvas shows */
    static Vector<?> lines(TimedMessageCanvas message) throws Exception {
        // lines is not public, so it is read by reflection.
        Field f = TimedMessageCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (Vector<?>) f.get(message);
    }
}
