import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * SettingsList contains list items that toggle or change certain settings.
 */
class SettingsList
        extends List
        implements CommandListener {

    /**
     * Reference to the main MIDlet.
     */
    private final MSokoMIDlet midlet;

    /**
     * The screen that will be returned when the user exits the settings.
     */
    private final Displayable previousScreen;

    /**
     * The label of the UI item controlling sound on/off.
     */
    private final String soundLabel;

    /**
     * The label of the UI item controlling vibration on/off.
     */
    private final String vibrationLabel;

    /**
     * The label of the UI item controlling color mode on/off.
     */
    private final String colorLabel;

    /**
     * The text input box where the download URL is entered
     */
    private TextInputBox urlField = null;

    /**
     * Rows are sound, vibration, color (only on color displays), download URL and defaults. The
     * labels are kept so a row can be rebuilt when its state changes.
     */
    SettingsList(MSokoMIDlet midlet, Displayable previousScreen) {
        // Construct a list with title Settings 
        super(Strings.getString(Strings.SETTINGS), List.IMPLICIT);
        this.midlet = midlet;
        this.previousScreen = previousScreen;

        // Create and append the sound on/off item
        soundLabel = Strings.getString(Strings.SOUND);
        String state = getOnOffText(SettingsStore.isSoundOn());
        append(soundLabel + " " + state, null);

        // Create and append the vibration on/off item
        vibrationLabel = Strings.getString(Strings.VIBRATION);
        state = getOnOffText(SettingsStore.isVibraOn());
        append(vibrationLabel + " " + state, null);

        // Create and append the color mode on/off item if possible
        colorLabel = Strings.getString(Strings.COLORS);

        if (Display.getDisplay(midlet).isColor()) {
            state = getOnOffText(SettingsStore.isColorOn());
            append(colorLabel + " " + state, null);
        }

        // Item opening the download url input
        append(Strings.getString(Strings.DOWNLOAD_URL), null);
        
        // Restore defaults
        append(Strings.getString(Strings.DEFAULTS),null);

        // Create a back command to return to menu
        addCommand(new Command(Strings.getString(Strings.BACK),
                               Command.BACK, 1));
        setCommandListener(this);
    }


    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            boolean b;
            int item = getSelectedIndex();

            // Without the color item, the items after it move up by one
            if (!Display.getDisplay(midlet).isColor() && (item >= 2)) {
                item++;
            }

            switch (item) {
            case 0:
                b = !SettingsStore.isSoundOn();
                updateSoundItem(b);
                SettingsStore.setSoundOn(b);
                break;
            case 1:
                b = !SettingsStore.isVibraOn();
                updateVibrationItem(b);
                SettingsStore.setVibraOn(b);
                break;
            // Only reachable on color displays, since updateColorItem writes row 2.
            case 2:
                b = !SettingsStore.isColorOn();
                updateColorItem(b);
                SettingsStore.setColorOn(b);
                midlet.notifyGameScreen(b);
                break;
            case 3:
                // The input box is made once and reused, refreshed with the current URL each time.
                if (urlField == null) {
                    urlField = new TextInputBox(this, midlet.getDownloadUrl());
                } else {
                    urlField.setString(midlet.getDownloadUrl());
                }

                Display.getDisplay(midlet).setCurrent(urlField);
                break;
            case 4:
            	SettingsStore.resetSettings();
                updateSoundItem(SettingsStore.isSoundOn());
                updateVibrationItem(SettingsStore.isVibraOn());
                // Without a color row, row 2 is the URL item and must not be overwritten.
                if (Display.getDisplay(midlet).isColor()) {
                    updateColorItem(SettingsStore.isColorOn());
                }
                midlet.setDownloadUrl(SettingsStore.loadUrl());
                Alert a = new Alert(Strings.getString(Strings.SETTINGS),
                                    Strings.getString(Strings.SETTINGS_RESET),
                                    null, AlertType.INFO);
                a.setTimeout(4000);
                // The alert returns to this list once it times out.
                Display.getDisplay(midlet).setCurrent(a, this);
            }
        } else {
            // Some way of exiting the settings (probably the Back command)
            // was invoked, return to the previous screen
            midlet.returnToScreen(previousScreen);
        }
    }


    void updateSoundItem(boolean b) {
        String state = getOnOffText(b);
        set(0, soundLabel + " " + state, null);
    }


    void updateVibrationItem(boolean b) {
        String state = getOnOffText(b);
        set(1, vibrationLabel + " " + state, null);
    }


    void updateColorItem(boolean b) {
        String state = getOnOffText(b);
        set(2, colorLabel + " " + state, null);
    }


    String getOnOffText(boolean isOn) {
        return isOn ? Strings.getString(Strings.ON) : Strings.getString(
                Strings.OFF);
    }


    /**
     * A null url leaves the stored URL unchanged; either way the list is shown again.
     */
    void onUrlEntered(String url) {
        if (url != null) {
            SettingsStore.saveUrl(url);
            midlet.setDownloadUrl(url);
        }

        Display.getDisplay(midlet).setCurrent(this);
    }
}
