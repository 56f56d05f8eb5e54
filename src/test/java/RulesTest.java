/*
 * Checks SokobanBoard and SettingsStore directly, beneath the screens: level decoding, blocked
 * pushes, undo, completed-level records, saved games and settings flags. JUnit builds a new
 * instance for each test method, so each test launches its own Phone past the splash. Tests call
 * the level manager, read the board through the Phone and open record stores by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: levels, moves, records and settings. */
public class RulesTest {
    final Phone phone;
    final SokobanBoard lm;

    public RulesTest() throws Exception {
        phone = new Phone("en-US");
        phone.menu();
        lm = phone.midlet.getLevelManager();
    }

    /** A downloaded pack with more levels than a signed byte counts, each of one byte */
    static byte[][] bigPack() {
        // The pack has 131 entries, more than 127. Arrays.fill puts one shared array in slots 0 to
        // 129.
        byte[][] pack = new byte[131][];
        Arrays.fill(pack, new byte[] {1, 0});
        pack[130] = new byte[] {0};
        return pack;
    }

    @Test
    public void levelsDecodeFromThePackAndWrapAtItsEnd() {
        // loadLevel takes a zero-based index, so 1 loads level 2. Rows differ in length because
        // trailing blanks are cut.
        lm.loadLevel(1);
        assertEquals("  #####\n"
                + "###   #\n"
                + "#  $# #\n"
                + "# #  .#\n"
                + "# $ ..#\n"
                + "#@$  ##\n"
                + "#  ###\n"
                + "####\n", phone.board());
        assertEquals(8, lm.getRows());
        assertEquals(7, lm.getColumns());
        assertEquals(5, lm.getPlayerRow());
        assertEquals(1, lm.getPlayerColumn());

        // Index 9 is the last Demo level, so nextLevel wraps around to level 1.
        lm.loadLevel(9);
        assertEquals("10", lm.levelNumberString());
        lm.nextLevel();
        assertEquals("1", lm.levelNumberString());
        assertEquals(JobsTest.LEVEL_1, phone.board());
    }

    @Test
    public void aPushIntoAWallIsRefused() {
        lm.loadLevel(7);
        // The first step returns the negated action. The next push is blocked: it returns 0 and
        // leaves the board unchanged.
        assertEquals(-Canvas.RIGHT, lm.move(Canvas.RIGHT, false));
        String position = phone.board();
        assertEquals(0, lm.move(Canvas.RIGHT, false));
        assertEquals(position, phone.board());
    }

    @Test
    public void undoPutsPushedCratesAndThePlayerBackOnTheirGoals() {
        lm.loadLevel(7);
        String start = phone.board();
        phone.moves("R");
        // Row 3 spans characters 21 to 27 only because the rows above print six tiles wide.
        assertEquals("# .@$#\n", phone.board().substring(21, 28));
        assertTrue(lm.undo());
        assertEquals(start, phone.board());

        phone.moves("LDR");
        assertEquals("# @* #\n", phone.board().substring(28, 35));
        lm.undo();
        lm.undo();
        lm.undo();
        assertEquals(start, phone.board());
        assertFalse(lm.undo());
    }

    @Test
    public void aCompletedLevelIsRecordedOnceAndReadBack() throws Exception {
        lm.loadLevel(2);
        // The record size checked below shows that the repeated mark added nothing.
        lm.markLevelCompleted();
        lm.markLevelCompleted();
        lm.loadLevel(0);
        lm.markLevelCompleted();
        assertTrue(lm.isLevelCompleted());
        lm.loadLevel(2);
        assertTrue(lm.isLevelCompleted());
        lm.loadLevel(1);
        assertFalse(lm.isLevelCompleted());

        RecordStore completed = RecordStore.openRecordStore("Demo", false);
        assertEquals(2, completed.getRecordSize(1));
        completed.closeRecordStore();

        // The Demo store still takes the new pack's marks. Index 129 adds one byte however often
        // it is marked.
        lm.setLevels(bigPack());
        lm.loadLevel(129);
        lm.markLevelCompleted();
        lm.markLevelCompleted();
        assertTrue(lm.isLevelCompleted());
        completed = RecordStore.openRecordStore("Demo", false);
        assertEquals(3, completed.getRecordSize(1));
        completed.closeRecordStore();
    }

    @Test
    public void aSavedGameReplaysItsMovesAndPushes() throws Exception {
        lm.loadLevel(1);
        String start = phone.board();
        phone.moves("UR");
        String position = phone.board();
        lm.saveGame();

        lm.loadLevel(0);
        assertTrue(lm.loadGame());
        assertEquals("2", lm.levelNumberString());
        assertEquals(position, phone.board());
        // loadGame restored the moves too, so two undos reach the level's start.
        lm.undo();
        lm.undo();
        assertEquals(start, phone.board());

        // A downloaded pack starts at its first level, without the old level's moves to save
        phone.moves("U");
        lm.setLevels(bigPack());
        assertFalse(lm.hasMoves());

        // A game saved before any move is continued, past level 128 too; one without its
        // moves record is not
        lm.loadLevel(129);
        lm.saveGame();
        assertTrue(lm.loadGame());
        assertEquals("130", lm.levelNumberString());
        RecordStore saved = RecordStore.openRecordStore("RSsaveGame", false);
        // Without record 2, loadGame refuses.
        saved.deleteRecord(2);
        saved.closeRecordStore();
        assertFalse(lm.loadGame());
    }

    @Test
    public void aSettingChangesOnlyItsOwnStoredFlag() throws Exception {
        // Records as an earlier run stored them: vibration, sound, colours
        for (byte[] stored : new byte[][] {{1, 1, 0}, {0, 1, 1}}) {
            RecordStore settings = RecordStore.openRecordStore("RSset", false);
            settings.setRecord(1, stored, 0, 3);
            settings.closeRecordStore();

            SettingsStore.setSoundOn(false);
            assertFalse(SettingsStore.isSoundOn());
            assertEquals(stored[0] == 1, SettingsStore.isVibraOn());
            assertEquals(stored[2] == 1, SettingsStore.isColorOn());
        }

        // A new install creates the record with the defaults on its first read or write
        RecordStore.deleteRecordStore("RSset");
        assertTrue(SettingsStore.isSoundOn());
        RecordStore.deleteRecordStore("RSset");
        SettingsStore.setColorOn(false);
        assertFalse(SettingsStore.isColorOn());
    }
}
