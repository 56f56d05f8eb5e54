import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the game board, handles key input, and plays status
 * sounds.
 */
class BoardCanvas extends FullCanvas
        implements Runnable, ScreenSwitcher {

    /** Bundled sprite atlas */
    private Image spriteImage;

    /** Parent MIDlet */
    private final MSokoMIDlet midlet;

    /** Render loop guard */
    private volatile Thread thread = null;

    /** Set if the display supports color */
    private boolean colorMode;

    /** Dirty flag */
    private boolean repaintNeeded = true;

    /** Board origin on screen */
    private int offsetX = 0;
    private int offsetY = 0;

    /** Current tile size */
    private int cellSize = 0;

    /** Vertical offset into the sprite atlas */
    private int spriteYOffset = 0;

    /** Camera needs to scroll on each axis */
    private boolean scrolledX = false;
    private boolean scrolledY = false;

    /** Suspends rendering while set */
    private volatile boolean paused = false;

    /**
     * Tone sequence for the solved-level sound, played with Sound.FORMAT_TONE.
     */
    private static final byte[] levelDoneSound = {
            2, 74, 58, -128, 64, 0, -13, 72, 34,
            -61, 76, 53, 2, -84, 34, -64, 0
    };

    /** Supported tile edge lengths, largest first */
    private static final byte[] tileSizes = {21, 19, 17, 16, 15, 13, 12, 10, 9, 8};

    /**
     * Reused while a sound is playing so that a higher-priority sound can interrupt it.
     */
    private Sound sound = null;
    /**
     * Priority of the last sound started. A new sound only interrupts one with a lower value.
     */
    private volatile int lastSoundLevel = 0;

    BoardCanvas(MSokoMIDlet midlet) {
        this.midlet = midlet;

        // Color is used only when both the display and the stored setting allow it.
        colorMode = Display.getDisplay(midlet).isColor();
        if (colorMode) {
            colorMode = SettingsStore.isColorOn();
        }

        loadImage();
    }

    /**
     * Loads the color or black-and-white atlas to match colorMode. If loading fails, spriteImage
     * stays null.
     */
    void loadImage() {
        spriteImage = null;
        try {
            if (colorMode) {
                spriteImage = Image.createImage("/objects.png");
            } else {
                spriteImage = Image.createImage("/objects-bw.png");
            }
        } catch (IOException e) {
            spriteImage = null;
        }
    }

    void setColorMode(boolean enabled) {
        // On a monochrome display the call is ignored, so colorMode can never turn on there.
        if (!Display.getDisplay(midlet).isColor()) {
            return;
        }
        colorMode = enabled;
        loadImage();
    }

    // Render loop lifecycle
    synchronized void startThread() {
        // Replacing the field makes any older render loop exit at its next check.
        thread = new Thread(this);
        thread.start();
    }

    synchronized void stopThread() {
        // Clearing thread ends the render loop at its next check. The atlas is dropped too, so
        // loadImage has to run again before cells are drawn.
        thread = null;
        spriteImage = null;
    }

    public void pause() {
        synchronized (this) {
            paused = true;
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void resume() {
        synchronized (this) {
            paused = false;
        }
    }

    /**
     * Render loop: repaints the canvas about every 100 ms until the
     * thread is stopped.
     */
    public void run() {
        long startTime;
        long duration;

        Thread myThread = Thread.currentThread();
        // The loop runs only while this thread is the value of the field. startThread and
        // stopThread end it by changing the field.
        while (myThread == thread) {
            try {
                startTime = System.currentTimeMillis();

                // Trigger a repaint
                repaint(0, 0, getWidth(), getHeight());
                // serviceRepaints blocks until paint has run, so the duration below includes
                // drawing time.
                serviceRepaints();

                duration = System.currentTimeMillis() - startTime;
                // Target frame rate is 10fps; sleep off the frame budget
                if (duration < 100) {
                    // wait must hold this object's monitor, hence the synchronized block. For
                    // example, a 30 ms frame waits 70 ms.
                    synchronized (this) {
                        wait(100 - duration);
                    }
                } else {
                    // A frame of exactly 100 ms must not reach wait, because wait(0) would block
                    // until notified.
                    Thread.yield();
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the render loop.
                break;
            }
        }
    }

    /**
     * Command handler.
     *
     * @param keyCode Int value of the pressed key
     */
    public void keyPressed(int keyCode) {
        int gameKeyCode;

        // Soft keys leave the board for the main menu
        if (keyCode == -6 || keyCode == -7) {
            // Pause first so that paint stops drawing while the menu is shown.
            if (!paused) {
                pause();
            }
            midlet.showMainMenu();
            return;
        }

        try {
            // getGameAction throws IllegalArgumentException for an invalid key code. Such keys are
            // ignored.
            gameKeyCode = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return;
        }

        // Key code -5 also undoes, whatever its game action is.
        if (gameKeyCode == Canvas.FIRE || keyCode == -5) {
            if (midlet.getLevelManager().undo()) {
                repaintNeeded = true;
            }
        } else if (gameKeyCode == Canvas.GAME_B) {
            // Next level; ask for confirmation first when started
            if (midlet.getLevelManager().hasMoves()) {
                // 1 and 2 are the action codes switchTo understands: 1 goes to the next level and
                // 2 to the previous one.
                showResultDialog(1);
            } else {
                midlet.getLevelManager().nextLevel();
                // A new level can have a different size, so the layout is recalculated.
                recalcLayout();
            }
        } else if (gameKeyCode == Canvas.GAME_A) {
            // Previous level; ask for confirmation first when started
            if (midlet.getLevelManager().hasMoves()) {
                showResultDialog(2);
            } else {
                midlet.getLevelManager().previousLevel();
                recalcLayout();
            }
        } else if (gameKeyCode == Canvas.GAME_C) {
            
            /* Show active level number and completion state for 30 secs */

            // Level number
            Vector items = new Vector(2);
            items.addElement(Strings.getString(Strings.LEVEL) +
                    midlet.getLevelManager().levelNumberString());

            // Completion state
            if (midlet.getLevelManager().isLevelCompleted()) {
                items.addElement(Strings.getString((short) 9));
            } else {
                items.addElement(Strings.getString(Strings.NEVER_COMPLETED));
            }
            
            Displayable prevScreen = Display.getDisplay(midlet).getCurrent();
            TimedMessageCanvas tmc = new TimedMessageCanvas(this, prevScreen, items, false, 0);
            Display.getDisplay(midlet).setCurrent(tmc);
            tmc.startCountdown(30000);
        } else {
            // Attempt a move for the game key
            if (gameKeyCode == 0) {
                // 0 means the key maps to no game action.
                return;
            }
            // A result of 0 means no move took place, so nothing is recorded or redrawn.
            int result = midlet.getLevelManager().move(gameKeyCode, false);
            if (result != 0) {
                // Record the move
                midlet.getLevelManager().pushMove(result);
                // Level solved?
                if (midlet.getLevelManager().isSolved()) {
                    playSound(10, levelDoneSound);
                    vibrate();

                    // Show level number, move count, and a prompt
                    // for 30 secs
                    Displayable prevScreen = Display.getDisplay(midlet).getCurrent();
                    Vector items = new Vector(3);
                    // Level number
                    items.addElement(Strings.getString(Strings.LEVEL) +
                            midlet.getLevelManager().levelNumberString());
                    // Move counter
                    items.addElement(Strings.getString(Strings.COMPLETED_IN) +
                            midlet.getLevelManager().moveCountString());
                    items.addElement(Strings.getString((short) 7));
                    TimedMessageCanvas tmc = new TimedMessageCanvas(
                        this.midlet.getGameScreen(), prevScreen, items, false, 1);
                    Display.getDisplay(midlet).setCurrent(tmc);
                    tmc.startCountdown(30000);
                    
                    // Flag this level as completed
                    midlet.getLevelManager().markLevelCompleted();
                }
                repaintNeeded = true;
            }
        }
    }

    /**
     * Activate {@code screen} and, if requested, change the level in
     * the direction given by {@code action}.
     *
     * @param screen Target canvas
     * @param advanceLevel Changes the level if true
     * @param action Level change direction
     */
    public void switchTo(Displayable screen, boolean advanceLevel, int action) {

        Display.getDisplay(midlet).setCurrent(screen);

        if (advanceLevel) {
            // Any other action leaves the level as it is, but the layout is still recalculated and
            // redrawn.
            switch (action) {
                case 1:
                    midlet.getLevelManager().nextLevel();
                    break;
                case 2:
                    midlet.getLevelManager().previousLevel();
                    break;
            }
        }

        recalcLayout();
        repaintNeeded = true;
    }

    /**
     * Choose the largest tile size that fits the current level on the
     * current display, then center the board with offsetX and offsetY.
     * */
    void recalcLayout() {
        SokobanBoard lm = midlet.getLevelManager();
        int displayWidth = getWidth();
        int displayHeight = getHeight();
        // Dividing by one less than the count lets the board overhang by up to one tile, split
        // between both edges. This needs at least two columns and two rows, or it divides by zero.
        // Example: width 176 with 10 columns gives 176 / 9 = 19.
        int tileSize = displayWidth / (lm.getColumns() - 1);
        int tileSize2 = displayHeight / (lm.getRows() - 1);

        // Transpose a tall level on a wide display when the rows limit
        // the tile size
        if (tileSize2 < tileSize
                && displayWidth > displayHeight
                && lm.getColumns() < lm.getRows()) {
            // Transposing swaps rows and columns, so both sizes are recomputed.
            lm.transpose();
            tileSize = displayWidth / (lm.getColumns() - 1);
            tileSize2 = displayHeight / (lm.getRows() - 1);
        }
        
        // Choose the largest tile size that fits the current display
        cellSize = (tileSize < tileSize2) ? tileSize : tileSize2;
        spriteYOffset = 0;
        // The atlas stacks one strip per tile size, largest first, and spriteYOffset sums the
        // heights of the skipped strips. Example: cellSize 18 skips 21 and 19, so it becomes 17
        // with offset 40.
        for (int i = 0; i < tileSizes.length; ++i) {
            if (cellSize >= tileSizes[i]) {
                cellSize = tileSizes[i];
                break;
            }
            spriteYOffset += tileSizes[i];
        }

        // Clamp to the smallest available tile size
        if (cellSize < tileSizes[tileSizes.length - 1]) {
            cellSize = tileSizes[tileSizes.length - 1];
            spriteYOffset -= tileSizes[tileSizes.length - 1];
        }
        
        // Center the level on the display
        offsetX = (displayWidth - lm.getColumns() * cellSize) / 2;
        offsetY = (displayHeight - lm.getRows() * cellSize) / 2;

        // Set to true when level doesn't fit
        scrolledX = false;
        scrolledY = false;
        // Scrolling starts only when more than one tile hangs off the leading edge. Smaller
        // overhangs just stay cropped.
        if (offsetX < -cellSize) {
            scrolledX = true;
        }
        if (offsetY < -cellSize) {
            scrolledY = true;
        }
        // Repaint needed
        repaintNeeded = true;
    }

    int getPlayerSpriteSlot() {
        // Atlas player order is left, right, down, up. Any other value from peekMove falls back to
        // the left-facing slot.
        switch (midlet.getLevelManager().peekMove()) {
            case Canvas.UP:     return 3;
            case Canvas.LEFT:   return 0;
            case Canvas.RIGHT:  return 1;
            case Canvas.DOWN:   return 2;
        }
        return 0;
    }

    public void drawCell(final Graphics graphics, int row, int column, int tile) {
        // The clip limits drawing to this cell. Drawing the whole atlas shifted left by slot *
        // cellSize and up by spriteYOffset therefore shows just one sprite.
        graphics.setClip(column * cellSize + offsetX,
            row * cellSize + offsetY,
            cellSize,
            cellSize);
        switch (tile) {
            case 0:
                if (colorMode) {
                    // Background
                    graphics.setColor(0x000000);
                } else {
                    graphics.setColor(0xFFFFFF);
                }

                // Clear the tile's background to an empty space
                graphics.fillRect(column * cellSize + offsetX,
                    row * cellSize + offsetY,
                    cellSize, cellSize);
                break;

            case 1:
                // Atlas slot 0
                graphics.drawImage(this.spriteImage,
                    column * cellSize + offsetX, row * cellSize + offsetY - spriteYOffset, Graphics.LEFT | Graphics.TOP);
                break;

            case 2:
                // Player sprite, picked by the last move's direction
                graphics.drawImage(spriteImage,
                    (column - (3 + getPlayerSpriteSlot())) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);
                break;

            case 3:
                // Atlas slot 2
                graphics.drawImage(this.spriteImage,
                    (column - 2) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);

                // Player sprite, picked by the last move's direction
                graphics.drawImage(spriteImage,
                    (column - (3 + getPlayerSpriteSlot())) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);
                break;

            case 4:
                // Atlas slot 1
                graphics.drawImage(this.spriteImage,
                    (column - 1) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);
                break;

            case 5:
                // Atlas slot 2
                graphics.drawImage(this.spriteImage,
                    (column - 2) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);

                // Atlas slot 1 on top
                graphics.drawImage(this.spriteImage,
                    (column - 1) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);
                break;

            case 6:
                // Atlas slot 2
                graphics.drawImage(this.spriteImage,
                    (column - 2) * cellSize + offsetX,
                    row * cellSize + offsetY - spriteYOffset,
                    Graphics.LEFT | Graphics.TOP);
                break;
        }
    }

    public void paint(Graphics graphics) {
        // The render loop requests a repaint every frame, but the board is only redrawn after a
        // change sets repaintNeeded.
        if (!repaintNeeded || paused) {
            return;
        }
        repaintNeeded = false;

        int displayWidth = getWidth();
        int displayHeight = getHeight();
        SokobanBoard lm = midlet.getLevelManager();

        // Keep the player tile inside the display when scrolling
        //
        // First scroll X
        if (scrolledX) {
            int i;
            do {
                // Shifts the board one tile per pass until the player column is at least one tile
                // from the left edge and two from the right. The loop stops when a pass changes
                // nothing.
                i = offsetX;
                if (offsetX + cellSize * lm.getPlayerColumn() >
                        displayWidth - cellSize * 2) {
                    offsetX -= cellSize;
                } else if (offsetX + cellSize * lm.getPlayerColumn() < cellSize) {
                    offsetX += cellSize;
                }
            } while (i != offsetX);
        }

        // Scroll Y similarly
        if (scrolledY) {
            int i;
            do {
                // Same rule as for columns, applied to the player row.
                i = offsetY;
                if (offsetY + cellSize * lm.getPlayerRow() >
                        displayHeight - cellSize * 2) {
                    offsetY -= cellSize;
                } else if (offsetY + cellSize * lm.getPlayerRow() < cellSize) {
                    offsetY += cellSize;
                }
            } while (i != offsetY);
        }

        if (colorMode) {
            // Background
            graphics.setColor(0x000000);
        } else {
            // B/W
            graphics.setColor(0xFFFFFF);
        }
        // The whole background is cleared before any cells are drawn.
        graphics.fillRect(0, 0, displayWidth, displayHeight);

        // Paint the current level
        for (int row = 0; row < lm.getRows(); ++row) {
            for (int column = 0; column < lm.getColumns(); ++column) {
                drawCell (graphics, row, column, lm.tileIndex(row, column));
            }
        }
    }
    
    private void playSound(int newSoundLevel, byte[] sequence) {
        // Skip while paused or sound is disabled
        if (paused || !midlet.isSoundOn()) {
            return;
        }

        try {
            // Play immediately when no sound is playing
            if (sound == null || sound.getState() != Sound.SOUND_PLAYING) {
                // With nothing playing, a new Sound is created and played once.
                sound = new Sound(sequence, Sound.FORMAT_TONE);
                sound.setGain(128);
                sound.play(1);
                lastSoundLevel = newSoundLevel;
            } else {
                // Only restart for a higher priority sound
                if (newSoundLevel > lastSoundLevel) {
                    // stop, then init, reuses the same Sound object for the new sequence.
                    sound.stop();
                    sound.init(sequence, Sound.FORMAT_TONE);
                    sound.play(1);
                    lastSoundLevel = newSoundLevel;
                }
            }
        } catch (Exception ex) {
            // Resetting the level to 0 keeps a failed sound from blocking later ones.
            lastSoundLevel = 0;
        }
    }
    
    void vibrate() {
        if (!SettingsStore.isVibraOn()) {
            return;
        }

        try {
            DeviceControl.startVibra(100, 300);
        } catch (Exception ex) {
            // Vibration not available
        }
    }

    /** Ask for confirmation before changing the level in direction {@code action}. */
    void showResultDialog(int action) {
        Vector items = new Vector(3);
        // Level number
        items.addElement(Strings.getString(Strings.LEVEL) +
            midlet.getLevelManager().levelNumberString() + Strings.getString((short) 4));
        // Confirmation prompt
        items.addElement(Strings.getString(Strings.HAS_BEEN_COMPLETED));
        items.addElement(Strings.getString(Strings.CHANGE_LEVEL));

        Displayable prevScreen = Display.getDisplay(midlet).getCurrent();
        TimedMessageCanvas tmc = new TimedMessageCanvas(this,
                prevScreen, items, true, action);
        Display.getDisplay(midlet).setCurrent(tmc);
        tmc.startCountdown(30000);
    }
}
