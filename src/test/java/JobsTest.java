/*
 * Drives MSoko end to end through the Phone helper, which launches the MIDlet headless in
 * MicroEmulator and feeds it key presses, list choices and soft-key commands. Each test then
 * checks what the screens, the board text, the level manager and the record stores show. Every
 * test builds its own Phone, and the Phone constructor first ends any MSoko MIDlet still running,
 * so each test begins at the splash screen. The board reads as text rows: '#' is a wall, '.' a
 * goal, '$' a crate, '*' a crate on a goal and '@' the player, with trailing blanks cut. Tests
 * that restart within one test see what the earlier run stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** One test for each job MSoko offers, run as MicroEmulator runs the MIDlet. */
public class JobsTest {
    /**
     * The first Demo level as Phone.board prints it. Each row is eight tiles plus a newline, so
     * row r starts at character 9 * r. The player starts on row 2, column 5, with crates at
     * columns 3 and 4 and a goal at column 2. A second goal sits on row 4.
     */
    static final String LEVEL_1 =
            "########\n"
            + "#      #\n"
            + "# .$$@ #\n"
            + "#      #\n"
            + "# .    #\n"
            + "########\n";

    /** Starts a new game on an English phone */
    static Phone newGame() throws Exception {
        Phone phone = new Phone("en-US");
        // menu() skips the splash with a key. Waiting for the BoardCanvas ensures the board screen
        // is up before the caller presses keys on it.
        phone.choose(phone.menu(), "New Game");
        phone.await(BoardCanvas.class);
        return phone;
    }

    static String text(Form form, int i) {
        // Any item that is not a StringItem fails the cast with a ClassCastException.
        return ((StringItem) form.get(i)).getText();
    }

    @Test
    public void startShowsTheSplashForFourSecondsThenTheMainMenu() throws Exception {
        Phone phone = new Phone("en-US");
        // The time is taken only once the splash is seen, a little after it appeared.
        SplashScreen splash = phone.await(SplashScreen.class);
        long shown = System.currentTimeMillis();

        // Polls up to 500 times, 20 ms apart, until the pixel at the centre of the 176 by 220
        // screen shows this colour, so the splash has been drawn.
        Phone.awaitPixel(88, 110, 0x3A7BE0);
        // The phone may ask for the splash to be drawn again
        splash.paint(Image.createImage(176, 220).getGraphics());
        // Scans the lower half, rows 110 to 219. Phone.screen drops alpha, so black reads as 0.
        assertTrue("the vendor in black under the image",
                Arrays.stream(Phone.screen(), 110 * 176, 220 * 176).anyMatch(rgb -> rgb == 0));
        // No key is pressed: the splash must give way to the menu by itself.
        MainMenu menu = phone.await(MainMenu.class);
        // The bound is 3500 ms rather than 4000 because `shown` was taken after the splash was
        // already up.
        assertTrue(System.currentTimeMillis() - shown > 3500);
        // A redraw once the splash is left and its image released shows no logo
        splash.paint(Image.createImage(176, 220).getGraphics());
        assertEquals("MSoko", menu.getTitle());
        // No game has started yet, so there is no Continue entry.
        assertEquals(Arrays.asList("New Game", "Levels", "Settings", "Instructions", "About"),
                Phone.items(menu));
    }

    @Test
    public void newGameShowsLevelOneAndAddsContinue() throws Exception {
        Phone phone = newGame();
        assertEquals("1", phone.midlet.getLevelManager().levelNumberString());
        assertEquals(LEVEL_1, phone.board());
        // Starting a game puts Continue at index 0 of the main menu.
        assertEquals("Continue", phone.midlet.getMainMenu().getString(0));
    }

    @Test
    public void directionKeysMoveAndPush() throws Exception {
        Phone phone = newGame();
        // Left would push the crate at column 4 into the crate at column 3. Two crates in a row
        // don't move, so the board stays at LEVEL_1.
        phone.moves("L");
        assertEquals("a crate stops the crate", LEVEL_1, phone.board());
        // U reaches row 1 and the second U meets the top wall. L then steps to column 4. Row 1 is
        // characters 9 to 17.
        phone.moves("UUL");
        assertEquals("a wall stops the player", "#   @  #\n", phone.board().substring(9, 18));
        // Down from row 1, column 4 pushes the crate below to row 3, and the player takes its
        // place.
        phone.moves("D");
        assertEquals("########\n"
                + "#      #\n"
                + "# .$@  #\n"
                + "#   $  #\n"
                + "# .    #\n"
                + "########\n", phone.board());
        // The sprite slot follows the last direction: 2 after this move down, 0 after the move
        // left below.
        assertEquals(2, phone.midlet.getGameScreen().getPlayerSpriteSlot());
        // L pushes the crate at column 3 onto the goal at column 2, where it prints as '*'.
        phone.moves("L");
        assertEquals("# *@   #\n", phone.board().substring(18, 27));
        assertEquals(0, phone.midlet.getGameScreen().getPlayerSpriteSlot());
    }

    @Test
    public void selectUndoesTheLastMove() throws Exception {
        Phone phone = newGame();
        phone.moves("ULD");
        // FIRE undoes one step. The first undo takes back D, so the crate returns to row 2 and the
        // player to row 1.
        phone.key(Canvas.FIRE);
        assertEquals("########\n"
                + "#   @  #\n"
                + "# .$$  #\n"
                + "#      #\n"
                + "# .    #\n"
                + "########\n", phone.board());
        // Two more undos take back L and U, which reaches the start position.
        phone.key(Canvas.FIRE);
        phone.key(Canvas.FIRE);
        assertEquals(LEVEL_1, phone.board());
        // With nothing left to undo, FIRE changes nothing.
        phone.key(Canvas.FIRE);
        assertEquals(LEVEL_1, phone.board());
    }

    @Test
    public void levelKeysChangeTheLevelAskingWhenStarted() throws Exception {
        Phone phone = newGame();
        SokobanBoard lm = phone.midlet.getLevelManager();
        // GAME_B goes to the next level and GAME_A goes back. With no move made, neither asks
        // first.
        phone.key(Canvas.GAME_B);
        assertEquals("2", lm.levelNumberString());
        phone.key(Canvas.GAME_A);
        // The second GAME_A at level 1 must leave it at 1, so going back stops at the first level.
        phone.key(Canvas.GAME_A);
        assertEquals("1", lm.levelNumberString());

        // One move marks the level as started, so changing level now shows a question.
        phone.moves("U");
        phone.key(Canvas.GAME_B);
        TimedMessageCanvas ask = phone.await(TimedMessageCanvas.class);
        assertEquals(Arrays.asList("Level 1 is not", "finished.", "Change level?"), Phone.lines(ask));
        // Cancel returns to the same level with its one move still counted.
        phone.command(ask, "Cancel");
        phone.await(BoardCanvas.class);
        assertEquals("1", lm.levelNumberString());
        assertEquals("1", lm.moveCountString());

        phone.key(Canvas.GAME_B);
        // OK on the same question carries out the change.
        phone.command(phone.await(TimedMessageCanvas.class), "OK");
        phone.await(BoardCanvas.class);
        assertEquals("2", lm.levelNumberString());
    }

    @Test
    public void levelInfoKeyTellsTheLevelAndItsState() throws Exception {
        Phone phone = newGame();
        // GAME_C shows the level's information. Its lines are read from the canvas's private lines
        // field.
        phone.key(Canvas.GAME_C);
        TimedMessageCanvas info = phone.await(TimedMessageCanvas.class);
        assertEquals(Arrays.asList("Level 1", "(never completed)"), Phone.lines(info));
        phone.command(info, "OK");
        phone.await(BoardCanvas.class);
        assertEquals("1", phone.midlet.getLevelManager().levelNumberString());
    }

    @Test
    public void solvingALevelPlaysVibratesCountsAndRecordsIt() throws Exception {
        Phone phone = new Phone("en-US");
        MainMenu menu = phone.menu();
        phone.choose(menu, "Settings");
        SettingsList settings = phone.await(SettingsList.class);
        // Labels show the current state, so choosing Vibration Off turns vibration on for the win
        // below.
        phone.choose(settings, "Vibration Off");
        phone.command(settings, "Back");
        phone.choose(phone.await(MainMenu.class), "New Game");
        phone.await(BoardCanvas.class);

        // These are nine of the ten moves that solve level 1. The fourth move puts one crate on
        // the row 2 goal, and the final L pushes the other from column 3 onto the row 4 goal.
        phone.moves("ULDLRDRDL");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            phone.moves("L");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Sound: playing a tone sequence"));
        assertTrue(printed.toString().contains("DeviceControl: vibrating"));

        TimedMessageCanvas done = phone.await(TimedMessageCanvas.class);
        // The message counts all ten moves. OK on it moves on to level 2.
        assertEquals(Arrays.asList("Level 1", "completed in 10", " moves"), Phone.lines(done));
        phone.command(done, "OK");
        phone.await(BoardCanvas.class);
        assertEquals("2", phone.midlet.getLevelManager().levelNumberString());

        // Back at level 1, the information now reports the level as completed.
        phone.key(Canvas.GAME_A);
        phone.key(Canvas.GAME_C);
        assertEquals("(completed)", Phone.lines(phone.await(TimedMessageCanvas.class)).get(1));
    }

    @Test
    public void softKeyOpensTheMenuAndContinueReturns() throws Exception {
        Phone phone = newGame();
        phone.moves("ULD");
        String position = phone.board();
        // Key code -6, sent straight to the board, opens the main menu with Continue selected.
        phone.midlet.getGameScreen().keyPressed(-6);
        MainMenu menu = phone.await(MainMenu.class);
        assertEquals(0, menu.getSelectedIndex());
        phone.choose(menu, "Continue");
        phone.await(BoardCanvas.class);
        // Continue resumes the same position and move count; it does not restart the level.
        assertEquals(position, phone.board());
        assertEquals("3", phone.midlet.getLevelManager().moveCountString());
    }

    @Test
    public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception {
        Phone phone = newGame();
        phone.key(Canvas.GAME_B);
        phone.moves("UR");
        String position = phone.board();
        // Key code -7 also leads to the main menu, whose Exit command ends the MIDlet.
        phone.midlet.getGameScreen().keyPressed(-7);
        phone.command(phone.await(MainMenu.class), "Exit");

        // restart launches MSoko again in the same emulator, which reads the stores that the exit
        // wrote.
        phone.restart();
        MainMenu menu = phone.menu();
        // Continue is offered right after the restart, before any new game.
        assertEquals("Continue", menu.getString(0));
        phone.choose(menu, "Continue");
        phone.await(BoardCanvas.class);
        assertEquals("2", phone.midlet.getLevelManager().levelNumberString());
        assertEquals("2", phone.midlet.getLevelManager().moveCountString());
        assertEquals(position, phone.board());
    }

    @Test
    public void levelsScreenListsAndDescribesTheDemoPack() throws Exception {
        Phone phone = new Phone("en-US");
        phone.choose(phone.menu(), "Levels");
        LevelList levels = phone.await(LevelList.class);
        assertEquals("Installed Levels", levels.getTitle());
        assertEquals(Arrays.asList("Demo"), Phone.items(levels));

        // Each alert returns to the list when dismissed, so the list is awaited again before each
        // next command.
        phone.command(levels, "Play");
        Alert alert = phone.await(Alert.class);
        assertEquals("Selected Levels", alert.getTitle());
        assertEquals("To play:\nDemo", alert.getString());
        phone.command(alert, Alert.DISMISS_COMMAND);

        phone.command(phone.await(LevelList.class), "View info");
        LevelInfoForm info = phone.await(LevelInfoForm.class);
        assertEquals("Details", info.getTitle());
        // Item 0 holds the name and level count; item 1 holds the author line.
        assertEquals("Demo, 10 levels", text(info, 0));
        assertEquals("by Example Studio http://mobile.studio.example/", text(info, 1));
        phone.command(info, "Back");

        // The built-in pack can't be deleted.
        phone.command(phone.await(LevelList.class), "Delete");
        alert = phone.await(Alert.class);
        assertEquals("Cannot delete built-in levels.", alert.getString());
        phone.command(alert, Alert.DISMISS_COMMAND);

        phone.command(phone.await(LevelList.class), "Download more");
        alert = phone.await(Alert.class);
        assertEquals("Not supported in demo", alert.getString());
        phone.command(alert, Alert.DISMISS_COMMAND);

        phone.command(phone.await(LevelList.class), "Back");
        phone.await(MainMenu.class);
    }

    @Test
    public void deletingAnotherDownloadedPackKeepsTheCurrentOne() throws Exception {
        Phone phone = new Phone("en-US");
        phone.menu();
        // Exiting writes RSlevels. openRecordStore with false fails on a missing store, so the
        // store must exist for the overwrite below.
        phone.midlet.exitApp();
        // Progress as a run with two downloaded packs stored it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeByte(1);
        new LevelEntry("Extra One", 5, "first").write(out);
        new LevelEntry("Extra Two", 5, "second").write(out);
        out.writeInt(1);
        RecordStore progress = RecordStore.openRecordStore("RSlevels", false);
        // Record 1 of RSlevels is replaced whole by the bytes built above.
        progress.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        progress.closeRecordStore();
        // Only the second pack's levels are in the phone: one level of one byte
        RecordStore pack = RecordStore.openRecordStore("extra_two.bin", true);
        pack.addRecord(new byte[] {1, 0}, 0, 2);
        pack.closeRecordStore();

        // The current pack's levels can't be read: the built-in ones play
        phone.restart();
        phone.choose(phone.menu(), "Levels");
        LevelList levels = phone.await(LevelList.class);
        // The stored current pack is unreadable, so Demo is selected.
        assertEquals("Demo", phone.midlet.getSelectedLevelName());
        // Extra One's levels are absent. Choosing it still reports Demo as the pack to play and
        // leaves the selection on Demo at index 0.
        phone.choose(levels, "Extra One");
        Alert alert = phone.await(Alert.class);
        assertEquals("To play:\nDemo", alert.getString());
        phone.command(alert, Alert.DISMISS_COMMAND);
        assertEquals(0, phone.await(LevelList.class).getSelectedIndex());

        // Extra Two's levels exist, so choosing it makes it the current pack before the deletes.
        phone.choose(levels, "Extra Two");
        // Delete on index 0, the built-in pack, gives an alert titled with that pack's name.
        levels.setSelectedIndex(0, true);
        phone.command(levels, "Delete");
        alert = phone.await(Alert.class);
        assertEquals("Demo", alert.getTitle());
        phone.command(alert, Alert.DISMISS_COMMAND);
        // Index 1 is Extra One. Deleting it asks for confirmation in an OptionsList.
        phone.await(LevelList.class).setSelectedIndex(1, true);
        phone.command(levels, "Delete");
        phone.choose(phone.await(OptionsList.class), "Yes");
        phone.await(LevelList.class);
        // Extra One is gone, and the selection moves with the current pack, Extra Two, from index
        // 2 to index 1.
        assertEquals(Arrays.asList("Demo", "Extra Two"), Phone.items(levels));
        assertEquals(1, levels.getSelectedIndex());
        assertEquals("Extra Two", phone.midlet.getSelectedLevelName());
    }

    @Test
    public void settingsToggleAreKeptAndRestored() throws Exception {
        Phone phone = newGame();
        // Waits for the board to be drawn in colour. The same pixel turns black once colours are
        // off.
        Phone.awaitPixel(5, 48, 0xB03A2E);
        phone.midlet.getGameScreen().keyPressed(-6);
        phone.choose(phone.await(MainMenu.class), "Settings");
        SettingsList settings = phone.await(SettingsList.class);
        assertEquals(Arrays.asList("Sound On", "Vibration Off", "Colors On", "Download URL", "Defaults"),
                Phone.items(settings));
        // Flips all three settings: sound off, vibration on, colours off.
        phone.choose(settings, "Sound On");
        phone.choose(settings, "Vibration Off");
        phone.choose(settings, "Colors On");

        phone.choose(settings, "Download URL");
        TextInputBox url = phone.await(TextInputBox.class);
        assertEquals("http://wap.levels.example/msoko/", url.getString());
        url.setString("http://levels.example/more/");
        // OK stores the edited URL. The second edit is cancelled, so its typo must not replace the
        // first.
        phone.command(url, "OK");
        phone.choose(phone.await(SettingsList.class), "Download URL");
        url = phone.await(TextInputBox.class);
        url.setString("http://typo");
        phone.command(url, "Cancel");
        phone.await(SettingsList.class);
        assertEquals("http://levels.example/more/", phone.midlet.getDownloadUrl());

        phone.command(settings, "Back");
        phone.choose(phone.await(MainMenu.class), "Continue");
        phone.await(BoardCanvas.class);
        // With colours off, the pixel that was coloured is now black and the corner is white.
        Phone.awaitPixel(5, 48, 0x000000);
        Phone.awaitPixel(0, 0, 0xFFFFFF);

        // Exit followed by restart proves the flipped flags and the URL were stored, not only kept
        // in memory.
        phone.midlet.exitApp();
        phone.restart();
        phone.choose(phone.menu(), "Settings");
        settings = phone.await(SettingsList.class);
        assertEquals(Arrays.asList("Sound Off", "Vibration On", "Colors Off"),
                Phone.items(settings).subList(0, 3));
        assertEquals("http://levels.example/more/", phone.midlet.getDownloadUrl());

        // Defaults resets the flags and the URL, and relabels the same SettingsList in place.
        phone.choose(settings, "Defaults");
        Alert restored = phone.await(Alert.class);
        assertEquals("Default settings restored", restored.getString());
        phone.command(restored, Alert.DISMISS_COMMAND);
        assertEquals(Arrays.asList("Sound On", "Vibration Off", "Colors On"),
                Phone.items(settings).subList(0, 3));
        assertEquals("http://wap.levels.example/msoko/", phone.midlet.getDownloadUrl());
        phone.command(phone.await(SettingsList.class), "Back");
        phone.await(MainMenu.class);
    }

    @Test
    public void settingsOnAMonochromePhoneLeaveOutColors() throws Exception {
        Phone phone = new Phone("en-US");
        // The emulated display is shared by every Phone in this JVM, so its colour flag is put
        // back in finally.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setIsColor(false);
        try {
            phone.choose(phone.menu(), "Settings");
            SettingsList settings = phone.await(SettingsList.class);
            // Without colour, the Colors item is left out.
            assertEquals(Arrays.asList("Sound On", "Vibration Off", "Download URL", "Defaults"),
                    Phone.items(settings));
            phone.choose(settings, "Download URL");
            phone.command(phone.await(TextInputBox.class), "Cancel");
            // Sound is turned off, and Defaults must turn it back on without adding a Colors item.
            phone.choose(phone.await(SettingsList.class), "Sound On");
            phone.choose(settings, "Defaults");
            assertEquals("Default settings restored", phone.await(Alert.class).getString());
            assertEquals(Arrays.asList("Sound On", "Vibration Off", "Download URL", "Defaults"),
                    Phone.items(settings));
        } finally {
            display.setIsColor(true);
        }
    }

    @Test
    public void instructionsNameTheDeviceKeys() throws Exception {
        Phone phone = new Phone("en-US");
        phone.choose(phone.menu(), "Instructions");
        InfoForm form = phone.await(InfoForm.class);
        assertEquals("Instructions", form.getTitle());
        String text = text(form, 0);
        // The whole text is the failure message, so a mismatch shows it in full.
        assertTrue(text, text.contains("SELECT undoes a move.\n3 goes to the next level.\n"
                + "1 goes to the previous level.\n7 gives information about the current level."));
        phone.command(form, "Back");
        phone.await(MainMenu.class);
    }

    @Test
    public void aboutNamesTheGameAndItsVendor() throws Exception {
        Phone phone = new Phone("en-US");
        phone.choose(phone.menu(), "About");
        InfoForm form = phone.await(InfoForm.class);
        assertEquals("About", form.getTitle());
        assertEquals("MSoko 1.0\nExample Studio\nhttp://mobile.studio.example/\n", text(form, 0));
        phone.command(form, "Back");
        phone.await(MainMenu.class);
    }

    @Test
    public void exitSavesTheGameAndTheLevelListAndEnds() throws Exception {
        Phone phone = newGame();
        phone.midlet.getGameScreen().keyPressed(-6);
        phone.command(phone.await(MainMenu.class), "Exit");
        // After Exit, this MIDlet is no longer current, and both stores exist.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(
                Arrays.asList("RSsaveGame", "RSlevels")));
    }

    @Test
    public void finnishPhoneShowsFinnish() throws Exception {
        // The locale, set as microedition.locale before launch, selects the Finnish texts.
        Phone phone = new Phone("fi-FI");
        MainMenu menu = phone.menu();
        assertEquals(Arrays.asList("Uusi peli", "Tasot", "Asetukset", "Ohjeet", "Tiedot"),
                Phone.items(menu));
        phone.choose(menu, "Uusi peli");
        phone.await(BoardCanvas.class);
        phone.key(Canvas.GAME_C);
        assertEquals(Arrays.asList("Taso 1", "(ei pelattu läpi)"),
                Phone.lines(phone.await(TimedMessageCanvas.class)));
    }
}
