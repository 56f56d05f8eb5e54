/*
 * Lists the installed level packs, keeps track of which one is current, and loads that pack's
 * levels into the level manager. The constructor first restores the saved pack list and current
 * index from the "RSlevels" record store, and only then fills the list items, so the items match
 * the restored vector. Index 0 holds the bundled Demo entry, which is loaded from a resource;
 * higher indexes are loaded from record stores named after the entry. currentLevel is shared by
 * command handling, deletion and persistence, and the list items must stay aligned with the levels
 * vector.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class LevelList
        extends List
        implements CommandListener, ScreenSwitcher {

    private MSokoMIDlet midlet;
    /**
     * Element i describes list item i; element 0 is the Demo entry added by the constructor and is
     * never written by toBytes.
     */
    private Vector levels = null;
    // Used to save what level is loaded
    private byte currentLevel = 0;
    // Image
    private Image levelImage;
    // Commands
    Command loadCommand = null;
    Command infoCommand = null;
    Command deleteCommand = null;
    Command downloadCommand = null;
    Command backCommand = null;

    /**
     * Each method that uses this field opens a store and closes it before returning, so no store
     * stays open between calls.
     */
    private static RecordStore recordStore = null;

    public LevelList(MSokoMIDlet midlet) {
        super(Strings.getString(Strings.INSTALLED_LEVELS), List.IMPLICIT);

        this.midlet = midlet;

        // Initialize the level vector
        levels = new Vector(1);
        // Add a built in level
        levels.addElement(new LevelEntry("Demo", 10,
                                         "by Example Studio " +
                                         "http://mobile.studio.example/"));
        // Load icons
        try {
            // If the icon can't be read, the items are appended with a null image and so show no
            // icon.
            levelImage = Image.createImage("/levels.png");
        } catch (IOException e) {
            levelImage = null;
        }

        // Create commands
        loadCommand = new Command(Strings.getString(Strings.PLAY), Command.SCREEN,
                                  1);
        infoCommand = new Command(Strings.getString(Strings.VIEW_INFO),
                                  Command.SCREEN, 1);
        deleteCommand = new Command(Strings.getString(Strings.DELETE),
                                    Command.SCREEN, 1);
        downloadCommand = new Command(Strings.getString(Strings.DOWNLOAD_MORE),
                                      Command.SCREEN, 1);
        backCommand = new Command(Strings.getString(Strings.BACK),
                                  Command.BACK, 1);

        addCommand(loadCommand);
        addCommand(infoCommand);
        addCommand(deleteCommand);
        addCommand(downloadCommand);
        addCommand(backCommand);
        setCommandListener(this);

        // Attempt to load saved progress
        loadProgress();

        // Add all the elements to this List
        for (Enumeration e = levels.elements(); e.hasMoreElements();) {
            LevelEntry le = (LevelEntry) e.nextElement();
            append(le.getName(), levelImage);
        }

        // Select the current level
        setSelectedIndex(currentLevel, true);
    }


    /**
     * Returns null when nothing is selected (getSelectedIndex gives -1) or the index is past the
     * vector's end.
     */
    public LevelEntry getSelectedLevel() {
        int selectedIndex = getSelectedIndex();

        if ((selectedIndex >= 0) && (selectedIndex < levels.size())) {
            return (LevelEntry) levels.elementAt(selectedIndex);
        } else {
            return null;
        }
    }


    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            if (c == backCommand) {
                midlet.showMenu();
            } else if ((c == List.SELECT_COMMAND) || (c == loadCommand)) {
                int selectedIndex = getSelectedIndex();

                if ((selectedIndex >= 0) && (selectedIndex < levels.size())) {
                    // Choosing the pack that is already current reloads nothing; it only shows an
                    // alert naming that pack.
                    if (selectedIndex != currentLevel) {
                        // The Continue item is removed because a game in progress belongs to the
                        // pack being replaced.
                        midlet.getMainMenu().hideContinueItem();
                        currentLevel = (byte) selectedIndex;

                        // Example: choosing index 2 calls loadLevelFromStore; if that fails,
                        // currentLevel is reset to 0 and the next check loads the built-in
                        // resource instead.
                        if (currentLevel > 0) {
                            loadLevelFromStore();
                        }
                        if (currentLevel == 0) {
                            loadLevelFromResource();
                        }
                        // In that failure case currentLevel (0) differs from the chosen index (2),
                        // so the built-in item is selected and the call repeats; on the second
                        // pass the selection equals currentLevel, so the alert names the pack
                        // actually in play.
                        if (currentLevel != selectedIndex) {
                            // The chosen levels could not be read: tell which play instead
                            setSelectedIndex(currentLevel, true);
                            commandAction(c, d);
                        }
                    } else {
                        Alert a = new Alert(Strings.getString(
                                Strings.SELECTED_LEVELS),
                                            Strings.getString(
                                                    Strings.TO_PLAY) +
                                            ((LevelEntry) levels.elementAt(
                                                    currentLevel)).getName(),
                                            null, AlertType.CONFIRMATION);
                        // Timeout is in milliseconds, so the alert shows for four seconds.
                        a.setTimeout(4000);
                        Display.getDisplay(midlet).setCurrent(a);
                    }
                }
            } else if (c == infoCommand) {
                LevelEntry le = getSelectedLevel();

                if (le != null) {
                    // The form receives backCommand, and any press of it on another screen reaches
                    // the last branch below, which shows this list again.
                    LevelInfoForm f = new LevelInfoForm(le, this, backCommand);
                    Display.getDisplay(midlet).setCurrent(f);
                }
            } else if (c == deleteCommand) {
                int selectedIndex = getSelectedIndex();
                LevelEntry le = (LevelEntry) levels.elementAt(selectedIndex);

                if (le.isBuiltIn()) {
                    Alert a = new Alert(le.getName(),
                                        Strings.getString(Strings.BUILT_IN_LEVEL),
                                        null, AlertType.INFO);
                    a.setTimeout(8000);
                    Display.getDisplay(midlet).setCurrent(a);
                } else {
                    // The deletion itself waits for the answer, which arrives through
                    // onDeleteConfirmed.
                    OptionsList question = new OptionsList(this,
                            Strings.getString(Strings.DELETE_CONFIRMATION) + le.getName() +
                            "?");
                    Display.getDisplay(midlet).setCurrent(question);
                }
            } else if (c == downloadCommand) {
                Alert notSupported = new Alert(Strings.getString(Strings.LOADING),
                                               Strings.getString(Strings.NOT_SUPPORTED),
                                               null, AlertType.INFO);
                notSupported.setTimeout(8000);
                Display.getDisplay(midlet).setCurrent(notSupported);
            }
        } else if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }


    String getCurrentLevelName() {
        LevelEntry le = (LevelEntry) levels.elementAt(currentLevel);
        return le.getName();
    }


    /**
     * Layout: one byte with the number of saved entries, one byte with currentLevel, each saved
     * entry as written by LevelEntry.write, then currentLevel again as an int. Example: Demo plus
     * two saved packs with index 2 current gives 2, 2, entry 1, entry 2, int 2; loadFromBytes
     * reads everything except the trailing int.
     */
    public byte[] toBytes()
            throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        // writeByte keeps only the low eight bits of the count.
        dout.writeByte(levels.size() - 1);
        dout.writeByte(currentLevel);

        Enumeration e = levels.elements();
        // The built-in entry is left out because the constructor recreates it at index 0 before
        // any load.
        e.nextElement(); // Skip the built-in

        while (e.hasMoreElements()) {
            LevelEntry l = (LevelEntry) e.nextElement();
            l.write(dout);
        }

        dout.writeInt(currentLevel);
        dout.flush();

        byte[] bytes = bout.toByteArray();
        dout.close();
        bout.close();

        return bytes;
    }


    public void loadFromBytes(byte[] b)
            throws IOException {
        // Parse the saved bytes to recreate
        // the saved level list.
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        DataInputStream din = new DataInputStream(bis);

        // Create the levels vector
        byte levelCount = din.readByte();
        // setSize keeps element 0 (the Demo entry) and pads with nulls, which the loop then
        // replaces at indexes 1 to levelCount.
        levels.setSize(levelCount + 1);

        // Load the current level
        currentLevel = din.readByte();

        // Read the saved level entries after the built-in one
        for (int i = 1; i <= levelCount; i++) {
            LevelEntry l = new LevelEntry();
            l.read(din);
            levels.setElementAt(l, i);
        }

        // Close the stream
        din.close();
    }


    /**
     * The whole list lives in record 1: it is overwritten when that one record exists and added
     * otherwise. Any exception is swallowed, so a failed save leaves no trace.
     */
    void saveProgress() {
        try {
            recordStore = RecordStore.openRecordStore("RSlevels", true);
            byte[] b = toBytes();

            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, b, 0, b.length);
            } else {
                recordStore.addRecord(b, 0, b.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) { }
    }


    /**
     * Each record of the pack's store holds one level; records are read by ids 1 to n, and their
     * order is the order handed to the level manager.
     */
    void loadLevelFromStore() {
        // Load selected level 
        String rsName = getRecordStoreName((LevelEntry) levels.elementAt(
                currentLevel));

        try {
            // With createIfNecessary false a missing store throws, which the catch turns into a
            // fall-back to index 0.
            recordStore = RecordStore.openRecordStore(rsName, false);

            // Load all levels to a buffer
            int levelCount = recordStore.getNumRecords();
            byte[][] levelBytes = new byte[levelCount][];

            for (int i = 0; i < levelCount; i++) {
                levelBytes[i] = recordStore.getRecord(i + 1);
            }

            recordStore.closeRecordStore();
            // Set the levels 
            midlet.getLevelManager().setLevels(levelBytes);
        } catch (Exception e) {
            // The levels can't be read: the built-in ones are current again
            currentLevel = 0;
        }
    }


    /**
     * Looks for a resource at the root of the application named like the pack's record store, e.g.
     * "Demo" gives "/demo.bin". If no such resource exists, nothing is loaded.
     */
    void loadLevelFromResource() {
        String name = getRecordStoreName((LevelEntry) levels.elementAt(
                currentLevel));
        InputStream in = this.getClass().getResourceAsStream("/" + name);

        if (in != null) {
            midlet.getLevelManager().loadLevels(in);

            try {
                in.close();
            } catch (Exception e) { /* Ignore */ }
        }
    }


    /**
     * On first start the record store is missing, the open throws, and currentLevel stays 0, so
     * the built-in resource is loaded below.
     */
    void loadProgress() {
        try {
            recordStore = RecordStore.openRecordStore("RSlevels", false);

            byte[] bytes = recordStore.getRecord(1);
        	loadFromBytes(bytes);
            recordStore.closeRecordStore();

            if (currentLevel > 0) {
                loadLevelFromStore();
            }
        } catch (Exception e) { }

        // Also covers the case where loadLevelFromStore failed and reset currentLevel to 0.
        if (currentLevel <= 0) {
            loadLevelFromResource();
        }
    }


    /**
     * Example: "My Levels" becomes "my levels.bin", then "my_levels.bin".
     */
    String getRecordStoreName(LevelEntry le) {
        String rsName =
                new StringBuffer(le.getName().toLowerCase()).append(".bin").
                toString();
        return rsName.replace(' ', '_');
    }


    void deleteSelectedLevel() {
        int selectedIndex = getSelectedIndex();
        // Captured before removal, because deleting shifts the indexes of every later item.
        boolean deleteCurrentLevel = selectedIndex == currentLevel;

        if ((selectedIndex >= 0) && (selectedIndex < levels.size())) {
            LevelEntry le = (LevelEntry) levels.elementAt(selectedIndex);

            if (le.isBuiltIn()) {
                Alert a = new Alert(((LevelEntry) levels.elementAt(
                        currentLevel)).getName(),
                                    Strings.getString(Strings.BUILT_IN_LEVEL),
                                    null, AlertType.INFO);
                a.setTimeout(4000);
                Display.getDisplay(midlet).setCurrent(a);
            } else {
                // Example: with index 3 current, deleting index 1 moves the current pack to index
                // 2, so currentLevel follows it.
                if (selectedIndex < currentLevel) {
                    currentLevel--;
                }

                // Delete the list item
                delete(selectedIndex);
                // The list item and the vector element are removed together to keep the two
                // aligned.
                levels.removeElementAt(selectedIndex);

                if (deleteCurrentLevel) {
                    currentLevel = 0;
                    // The built-in level is bundled as a resource
                    loadLevelFromResource();
                }

                // Select the current level
                setSelectedIndex(currentLevel, true);

                try {
                    // Removes the pack's level store by its derived name, then a store with the
                    // entry's plain name; failures are ignored.
                    RecordStore.deleteRecordStore(
                            getRecordStoreName(le));
                    RecordStore.deleteRecordStore(le.getName());
                } catch (Exception e) { }
            }
        }
    }


    /**
     * Shows this list again before acting on the answer. Continue is hidden when the current pack
     * is deleted, because deleteSelectedLevel then switches to the built-in pack.
     */
    public void onDeleteConfirmed(boolean yes) {
        Display.getDisplay(midlet).setCurrent(this);

        if (yes) {
            if (getSelectedIndex() == currentLevel) {
                midlet.getMainMenu().hideContinueItem();
            }

            deleteSelectedLevel();
        }
    }


    /**
     * Shows the given screen directly; forward and action are not used.
     */
    public void switchTo(Displayable screen, boolean forward, int action) {
        Display.getDisplay(midlet).setCurrent(screen);
    }
}
