/*
 * Acts as the MIDlet entry point. It drives the platform lifecycle and switches the current
 * Display screen between the menu, splash, level list, settings, info forms and the game canvas.
 * The first startApp call builds the screens and restores a saved game or loads level 0. Later
 * calls only resume the canvas. The firstRun flag decides whether entering the game starts the
 * canvas thread or resumes it. destroyApp stops that thread and then saves the board and the
 * level-list progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MSokoMIDlet extends MIDlet {

    /*
     * Game elements
     */
    private final SokobanBoard levelManager;

    /*
     * Screens
     */
    private final MainMenu mainMenu;
    private SettingsList settingsList = null;
    /**
     * Created on the first startApp call and null until then, like levelList.
     */
    private BoardCanvas gameScreen = null;
    private LevelList levelList = null;

    private String downloadUrl = null;
    /**
     * Stays true until the canvas thread has been started once, and picks startThread versus
     * resume when the game screen is entered.
     */
    private boolean firstRun;

    public MSokoMIDlet() {
        // Set the locale
        Strings.setLocale(System.getProperty("microedition.locale"));

        // UI
        firstRun = true;
        // Managers
        levelManager = new SokobanBoard(this);
        mainMenu = new MainMenu(this);
    }

    public SokobanBoard getLevelManager() {
        return levelManager;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    public BoardCanvas getGameScreen() {
        return gameScreen;
    }

    public MainMenu getMainMenu() {
        return mainMenu;
    }

    public void startApp() {
        Display d = Display.getDisplay(this);
        Displayable current = d.getCurrent();

        // The display has no current screen only on the first call after construction. After a
        // pause, a screen is already set.
        if (current == null) {
            // this is the first time called after the constructor:

            // Show a splash screen
            SplashScreen splash = new SplashScreen(this, mainMenu);
            d.setCurrent(splash);
            splash.scheduleAdvance();

            // Create the other screens.
            levelList = new LevelList(this);

            // loadGame returning false means no saved game was restored, so play begins at level
            // 0. Otherwise the menu offers Continue.
            if (!levelManager.loadGame()) {
                levelManager.loadLevel(0);
            } else {
                mainMenu.showContinueItem();
            }
            // The canvas is created only after the board holds a level, either the saved one or
            // level 0.
            gameScreen = new BoardCanvas(this);
            gameScreen.recalcLayout();
            downloadUrl = SettingsStore.loadUrl();
            // Marks the menu ready last, after the level list, canvas and download URL all exist.
            mainMenu.setReady();
        } else if (current == gameScreen) {
            // assume the midlet has been paused,
            // resume the game if it was running
            gameScreen.resume();
        }
    }


    /**
     * startApp later resumes the canvas if it is still the current screen.
     */
    public void pauseApp() {
        gameScreen.pause();
    }


    /**
     * The thread is stopped before the board and level-list progress are saved. The unconditional
     * flag is not consulted.
     */
    public void destroyApp(boolean unconditional) {
        gameScreen.stopThread();
        // Save game
        levelManager.saveGame();
        levelList.saveProgress();
    }

    void showMainMenu() {
        mainMenu.selectContinueItem();
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * The first entry starts the canvas thread. Every later entry resumes it, for example after
     * returning from the menu.
     */
    void startGame() {
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.recalcLayout();

        if (firstRun) {
            firstRun = false;
            gameScreen.startThread();
        } else {
            gameScreen.resume();
        }
    }

    /**
     * Always restarts at level 0. The canvas is resumed if it was paused, otherwise its thread is
     * started.
     */
    void newGame() {
        levelManager.loadLevel(0);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.recalcLayout();

        if (gameScreen.isPaused()) {
            gameScreen.resume();
        } else {
            gameScreen.startThread();
        }

        // Cleared so a later startGame resumes instead of calling startThread again.
        firstRun = false;
        mainMenu.showContinueItem();
    }

    void showLevelList() {
        Display.getDisplay(this).setCurrent(levelList);
    }

    void showSettings() {
        // Created lazily. returnToScreen sets it back to null, so each visit after a return builds
        // a fresh list.
        if (settingsList == null) {
            settingsList = new SettingsList(this, mainMenu);
        }

        Display.getDisplay(this).setCurrent(settingsList);
    }

    /**
     * Looks up the device's key names for the game actions GAME_A (previous), GAME_B (next),
     * GAME_C (info) and FIRE (undo). It interleaves each name with the phrase that follows it,
     * since every phrase begins with a space.
     */
    void showControls() {
        String prevKey = gameScreen.getKeyName(gameScreen.getKeyCode(
                Canvas.GAME_A));
        String nextKey = gameScreen.getKeyName(gameScreen.getKeyCode(Canvas.GAME_B));
        String infoKey = gameScreen.getKeyName(gameScreen.getKeyCode(Canvas.GAME_C));
        String undoKey = gameScreen.getKeyName(gameScreen.getKeyCode(Canvas.FIRE));
        String txt = Strings.getString(Strings.USE_DIRECTION_KEYS) + undoKey
                + Strings.getString(Strings.UNDOES_A_MOVE) + nextKey
                + Strings.getString(Strings.GOES_TO_NEXT) + prevKey
                + Strings.getString(Strings.GOES_TO_PREVIOUS) + infoKey
                + Strings.getString(Strings.GIVES_INFO);
        InfoForm info = new InfoForm(this, Strings.getString(
                Strings.INSTRUCTIONS), txt,
                Strings.getString(Strings.BACK));
        Display.getDisplay(this).setCurrent(info);
    }

    /**
     * Name, version and vendor come from the application's descriptor attributes via
     * getAppProperty.
     */
    void showAbout() {
        String name = getAppProperty("MIDlet-Name");
        String version = getAppProperty("MIDlet-Version");
        String vendor = getAppProperty("MIDlet-Vendor");
        String txt = name + " " + version + "\n" + vendor + "\n" +
                "http://mobile.studio.example/\n";
        String title = Strings.getString(Strings.ABOUT);
        String backLabel = Strings.getString(Strings.BACK);
        InfoForm about = new InfoForm(this, title, txt, backLabel);
        Display.getDisplay(this).setCurrent(about);
    }

    /**
     * notifyDestroyed does not invoke destroyApp, so it is called here first to stop the thread
     * and save state.
     */
    void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    void notifyGameScreen(boolean colorsOn) {
        gameScreen.setColorMode(colorsOn);
    }

    /**
     * Returning to the canvas resumes it before it is shown again.
     */
    void returnToScreen(Displayable returnScreen) {
        settingsList = null;

        if (returnScreen == gameScreen) {
            gameScreen.resume();
        }

        Display.getDisplay(this).setCurrent(returnScreen);
    }

    boolean isSoundOn() {
        return SettingsStore.isSoundOn();
    }

    void showScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    void returnToMainMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    void showMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    /**
     * Delegates to the level list, which exists only after the first startApp call.
     */
    String getSelectedLevelName() {
        return levelList.getCurrentLevelName();
    }
}
