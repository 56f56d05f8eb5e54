import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Holds one level as tile characters indexed tiles[row][column], plus the undo stack. A player x
 * is the row, y the column.
 */
public class SokobanBoard {
    private final MSokoMIDlet midlet;  // reference to the midlet, used for the record store name

    Position player = null;                // the position of the player
    int rows = 0;                // the number of rows in the level
    int columns = 0;                // the number of columns in the level
    int levelIndex = 0;           // the index of the currently loaded level

    byte WALL = (byte) '#';
    byte FLOOR = (byte) ' ';
    byte GOAL = (byte) '.';
    byte CRATE = (byte) '$';
    byte CRATE_ON_GOAL = (byte) '*';
    byte PLAYER = (byte) '@';
    byte PLAYER_ON_GOAL = (byte) '+';
    byte BLOCKED = (byte) 'x';

    int maxRows = 40;                // the maximum number of rows of a level
    int maxColumns = 40;                // the maximum number of columns of a level
    Stack moves = new Stack();                // the stack storing the moves

    // holds the characters for the different tiles
    private static final byte[] TILE_CHARS = {' ', '#', '@', '+', '$', '*', '.'};
    /**
     * Allocated once, so every level and its transpose must fit 40 by 40, or loading and
     * transposing index past the end.
     */
    byte[][] tiles = new byte[maxRows][maxColumns]; // holds the tile data for the level

    private static byte[][] levels = null;
    private static RecordStore saveStore = null;    // Used for saving a loading games as well as saving the levels completed

    public SokobanBoard(MSokoMIDlet midlet) {
        this.midlet = midlet;                // save the reference to the midlet instance
        player = new Position(0, 0);  // some default
        resetBoard();                        // initiate the board
    }

    /*
    Returns the array index (used for graphics) for a particular tile
    */
    int tileIndex(int x, int y) {
        byte t = tiles[x][y];
        for (int i = 0; i < 7; i++) {
            if (TILE_CHARS[i] == t) return i;
        }

        // Bytes not in TILE_CHARS, such as never-written zero cells, fall back to index 0, the
        // floor image.
        return 0;
    }

    /*
     * Return the current number of rows
     */
    int getRows() {
        return rows;
    }

    /*
     * Return the current number of columns
     */
    int getColumns() {
        return columns;
    }

    /**
     * Loads ALL levels from a level pack stream
     */
    void loadLevels(InputStream is) {
        // Pack layout: one count byte, then per level a length byte n (0 to 255) and n packed
        // bytes. One extra slot holds the empty end marker, so the pack must hold no more levels
        // than its count. An IOException is swallowed, leaving levels partly filled and no level
        // loaded.
        try {
            int i = 0, n = 0, z = 0;
            //get the number of levels
            int numLevels = is.read();
            levels = new byte[numLevels + 1][];

            //read in the RLE compressed levels
            while ((n = is.read()) != -1) {
                levels[i] = new byte[n + 1];
                // Kept as a signed byte; loadLevel adds 256 back for lengths over 127.
                levels[i][0] = (byte) n;

                for (int j = 1; j <= n; j++) {
                    z = is.read();
                    levels[i][j] = (byte) z;
                }
                i++;
            }

            //add a 0 byte at the end for a empty level
            levels[i] = new byte[1];
            levels[i][0] = (byte) 0;

            //automatically load the first level
            loadLevel(0);

        } catch (IOException e) {
        }
    }

    /*
     * Set the level packs that are already loaded into memory
     */
    void setLevels(byte[][] l) {
        // Uses the given array as is; levels is static, so every board shares the last pack set.
        levels = l;
        loadLevel(0);
    }

    void nextLevel() {
        // Past the last level this reaches the empty end marker, which loadLevel turns into level
        // 0.
        loadLevel(levelIndex + 1);
    }

    void previousLevel() {
        // From level 0 this asks for -1, which loadLevel clamps to 0.
        loadLevel(levelIndex - 1);
    }

    /*
     * Loads the level with the specified index (from the level array).
     * Don't forget to init the array before, such as by using loadLevels()
     */
    void loadLevel(int levelIndex) {
        // Level data is 3-bit codes packed from the least significant bit up. Codes 0 to 6 index
        // TILE_CHARS and fill one cell. Code 7 starts a run: a count code follows, 0 ending the
        // row, then a tile code repeated count times. Rows may differ in length.
        int mode = 0;                			// 0 = normal mode, 1 = rle mode, 2 = rle element type mode

        byte byteBuffer = 0x00, buffer;       // byteBuffer holds the raw byte of the previous run
        int bitsR = 0; 		// number of remaining bits in the buffer
        int rleElementNumber = 0;                		// the number of repetitions for the rle element
        byte rleElementType = 0x00;                 // the type for the rle element

        int i, k = 0, l = 0;                     		// the various level loop iterators
        int offset = 0;
        byte thisBits = 0x00;

        // Must come first: it clears using the previous level's rows and columns, which are still
        // set.
        resetBoard();    // reset the current level (i.e. remove all tiles etc.)

        // select the level we want to read
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        this.levelIndex = levelIndex;

        // an empty level marks the end of the pack, so start over with the first one
        if (levels[levelIndex][0] == (byte) 0x00) {
            this.levelIndex = 0;
            levelIndex = 0;
        }

        // get the total number of bytes for this level
        int n = levels[levelIndex][0];
        // E.g. a 200-byte level is stored as -56, and 256 + -56 gives 200.
        if (n < 0) {
            n = 256 + n;
        }                // if the length is bigger than 128

        // parse the level
        for (i = 0; i < n; i++) {                        // for all the bytes in the level data

            buffer = levels[levelIndex][i + 1];        // read the next byte from the level data

            // offset counts unread top bits of the previous byte (0, 1 or 2); they become the low
            // bits of the first code here. Offsets cycle 0, 2, 1 over three bytes, so 24 bits give
            // eight codes.
            bitsR = 8; 	// reset the number of bits remaining in this buffer
            byte rawByte = buffer;        // keep the unshifted byte for the next run

            while (bitsR >= 3) {                    // while we have bits left and we won't overflow

                // read the next 3 bits from the buffer and place in thisBits
                if (offset == 0) {
                    thisBits = (byte) (buffer & 0x07);
                    // Sign bits shifted in at the top are never read, since at most 8 bits of a
                    // byte are consumed here.
                    buffer = (byte) ((buffer >> 3));
                    bitsR -= 3;
                } else if (offset == 1) {
                    // The previous byte's top bit becomes bit 0, this byte's two lowest bits
                    // become bits 1 and 2; the masks drop sign extension.
                    thisBits = (byte) ((((buffer << 1) | ((byteBuffer >> 7) & 0x01)) & 0x07));
                    buffer = (byte) ((buffer >> 2));
                    bitsR -= 2;
                    offset = 0;
                } else if (offset == 2) {
                    // The previous byte's top two bits become bits 0 and 1, this byte's lowest bit
                    // bit 2. E.g. previous byte 0b11000000 and this byte ending in 1 give code 7.
                    thisBits = (byte) ((((buffer << 2) | ((byteBuffer >> 6) & 0x03)) & 0x07));
                    buffer = (byte) ((buffer >>> 1));
                    bitsR -= 1;
                    offset = 0;
                }

                if (mode == 0 && thisBits != 0x07) {
                    // normal tile parsing
                    byte tile = TILE_CHARS[thisBits];    // convert the 3-bit value into the tile character
                    tiles[k][l] = tile;            // set this tile in the level

                    // also set the player position
                    if (tile == PLAYER || tile == PLAYER_ON_GOAL) {
                        // If several player tiles appear the last one wins; with none, player
                        // keeps its earlier position.
                        player.setPosition(k, l);
                    }
                    l++;                // increase the image index to the next column

                } else if (mode == 0 && thisBits == 0x07) {
                    mode = 1;
                }                        // normal ->rle mode

                    // read and determine the rle element number
                else if (mode == 1) {
                    if (thisBits == 0x00) {    // zero repetitions means row end
                        mode = 0;
                        rleElementNumber = 0;
                        k++;        // move down to the next row
                        l = 0;        // move to the starting column
                    } else {
                        // Counts run 1 to 7; the type code follows and may lie in the next byte.
                        rleElementNumber = thisBits;        // the second 3 bits represent the repetition number
                        mode = 2;
                    }
                }

                    // read the type for the current element
                else if (mode == 2) {
                    rleElementType = thisBits;        // get the type of this element
                    for (int m = 0; m < rleElementNumber; m++) {
                        // The type code must be 0 to 6; 7 would index past TILE_CHARS.
                        tiles[k][l + m] = TILE_CHARS[rleElementType];
                    }
                    l += rleElementNumber;
                    mode = 0;
                }
            }

            // save the raw byte for the next run, its high bits start the next value
            byteBuffer = rawByte;
            offset = bitsR;
        }

        // don't forget to save the leftover bits in the buffer
        if (offset > 0) {
            buffer = (byte) (byteBuffer >> (8 - offset));
            byte partialBuffer;
            if (offset == 1) {
                partialBuffer = (byte) (buffer & 0x01);
            } else {
                partialBuffer = (byte) (buffer & 0x03);
            }


            if (mode == 0) {
                tiles[k][l] = TILE_CHARS[partialBuffer];
            }                    // normal
            else if (mode == 1) {
                k++;
                l = 0;
            }                        // consider it a new row
            else if (mode == 2) {
                for (int m = 0; m < rleElementNumber; m++) {
                    tiles[k][l + m] = TILE_CHARS[partialBuffer];
                }
            }        // rle
        }

        // k counts row ends, so the row after the last one is added; data ending with a row end
        // also counts one empty row.
        rows = k + 1;    // and set number of rows

        columns = computeWidth();
    }

    /**
     * Resets the level info
     */
    void resetBoard() {
        while (!moves.empty()) {
            moves.pop();
        }        // remove all moves

        // Only the replaced level's area is cleared to floor; cells outside it, and player, keep
        // their values.
        for (int i = 0; i < rows; i++) {        // remove all tiles
            for (int j = 0; j < columns; j++) {
                tiles[i][j] = ' ';
            }
        }
        rows = 0;
        columns = 0;    // reset all private members
    }

    /*
     * Move the player by one space in the given direction
     */
    int move(int direction, boolean firstMove) {

        // Returns the direction moved, its negation when a crate was pushed, or 0 when blocked.
        // Neighbours are read without bounds checks, so the player must be enclosed by walls.
        int moved = 0;
        int x = player.getX();
        int y = player.getY();

        // move the player left
        if (direction == Canvas.LEFT) {
            byte b = tileAt(x, y - 1);
            if (b != BLOCKED) {
                moved = direction;
                if (b == GOAL) tiles[x][y - 1] = PLAYER_ON_GOAL;
                else tiles[x][y - 1] = PLAYER;
                player.setPosition(x, y - 1);
            }
            //ok, check if we should push a crate
            else if (isCrate(x, y - 1)) {
                // pushCrate frees the crate's cell first, so the recursive call moves the player
                // there and returns a negated value. That call also restores the start cell, so
                // returning here skips the update below.
                if (pushCrate(x, y - 1, direction)) return move(direction, true);
            }
        }

        // move the player right
        else if (direction == Canvas.RIGHT) {
            byte b = tileAt(x, y + 1);
            if (b != BLOCKED) {
                moved = direction;
                if (b == GOAL) tiles[x][y + 1] = PLAYER_ON_GOAL;
                else tiles[x][y + 1] = PLAYER;
                player.setPosition(x, y + 1);

            }// else check for a crate
            else if (isCrate(x, y + 1)) {
                if (pushCrate(x, y + 1, direction)) return move(direction, true);
            }
        }

        // move the player up
        else if (direction == Canvas.UP) {
            byte b = tileAt(x - 1, y);
            if (b != BLOCKED) {
                moved = direction;
                if (b == GOAL) tiles[x - 1][y] = PLAYER_ON_GOAL;
                else tiles[x - 1][y] = PLAYER;
                player.setPosition(x - 1, y);
            }// check for a crate
            else if (isCrate(x - 1, y)) {
                if (pushCrate(x - 1, y, direction)) return move(direction, true);
            }
        }

        // move the player down
        else if (direction == Canvas.DOWN) {
            byte b = tileAt(x + 1, y);
            if (b != BLOCKED) {
                moved = direction;
                if (b == GOAL) tiles[x + 1][y] = PLAYER_ON_GOAL;
                else tiles[x + 1][y] = PLAYER;
                player.setPosition(x + 1, y);
            }//check for a crate
            else if (isCrate(x + 1, y)) {
                if (pushCrate(x + 1, y, direction)) return move(direction, true);
            }
        }

        // probably have just moved, so update the old position
        if (moved != 0) {
            // In a push this runs in the recursive call, where x, y is still the player's start
            // cell.
            if (tiles[x][y] == PLAYER_ON_GOAL) tiles[x][y] = GOAL;
            else if (tiles[x][y] == PLAYER) tiles[x][y] = FLOOR;
            // Negative values mark pushes for undo(); saveGame() drops the sign.
            if (firstMove) moved = -moved;
        }

        return moved;    // the value of the move we have just done
    }

    /*
     * Push a crate in order to make room for  player
     */
    boolean pushCrate(int x, int y, int direction) {
        // Callers must pass a crate cell. Another crate or a wall in the way blocks the push; the
        // vacated cell becomes a goal unless it held a plain crate.
        boolean wasMoved = false;

        if (direction == Canvas.LEFT) {
            byte b = tileAt(x, y - 1);
            if (b != BLOCKED) {
                wasMoved = true;
                if (b == GOAL) tiles[x][y - 1] = CRATE_ON_GOAL;
                else tiles[x][y - 1] = CRATE;
            }
        } else if (direction == Canvas.RIGHT) {
            byte b = tileAt(x, y + 1);
            if (b != BLOCKED) {
                wasMoved = true;
                if (b == GOAL) tiles[x][y + 1] = CRATE_ON_GOAL;
                else tiles[x][y + 1] = CRATE;
            }
        } else if (direction == Canvas.UP) {
            byte b = tileAt(x - 1, y);
            if (b != BLOCKED) {
                wasMoved = true;
                if (b == GOAL) tiles[x - 1][y] = CRATE_ON_GOAL;
                else tiles[x - 1][y] = CRATE;
            }
        } else if (direction == Canvas.DOWN) {
            byte b = tileAt(x + 1, y);
            if (b != BLOCKED) {
                wasMoved = true;
                if (b == GOAL) tiles[x + 1][y] = CRATE_ON_GOAL;
                else tiles[x + 1][y] = CRATE;
            }
        }
        if (wasMoved) {
            if (tiles[x][y] == CRATE) tiles[x][y] = FLOOR;
            else tiles[x][y] = GOAL;
        }
        return wasMoved;
    }

    /**
     * Returns the tile at the specified coordinates if it is free
     * (floor or goal), otherwise BLOCKED.
     */
    byte tileAt(int x, int y) {
        // Crates come back as BLOCKED too; move() then checks isCrate().
        byte b = tiles[x][y];
        if (b == FLOOR || b == GOAL) return b;
        else return BLOCKED;
    }

    /*
     * Determine whether the crate at x,y is one of the crates we can manipulate
     */
    boolean isCrate(int x, int y) {
        byte b = tiles[x][y];
        if (b == CRATE || b == CRATE_ON_GOAL) return true;
        return false;
    }

    /*
     * Store the move into the undo stack
     */
    void pushMove(int p) {
        // Direction constants and their negations must fit a byte; the sign marks a push.
        moves.push(new Byte((byte) p));
    }

    /*
     * Undo the last move
     */
    boolean undo() {
        if (!moves.empty()) {
            // get the move value
            int m = (((Byte) moves.pop()).byteValue());
            boolean wasPush = false;

            // determine if it was a move or a push
            if (m < 0) {
                wasPush = true;
                m = -m;
            }

            // Taken before stepping back; the pushed crate lies one step from here in the original
            // direction.
            Position p = new Position(player.getX(), player.getY());

            // move in the reverse direction and probably push a crate
            int direction = reverseDirection(m);
            // The result is not put back on the stack, so undo leaves no entry.
            move(direction, false);
            if (wasPush) {
                // move passed the crate
                p = stepFrom(p, direction);
                pushCrate(p.getX(), p.getY(), direction);
            }
            return true;
        }
        return false;
    }

    // steps against the given direction, i.e. to the crate that was pushed
    Position stepFrom(Position p, int direction) {
        int x = p.getX();
        int y = p.getY();
        if (direction == Canvas.LEFT) y++;
        else if (direction == Canvas.RIGHT) y--;
        else if (direction == Canvas.UP) x++;
        else if (direction == Canvas.DOWN) x--;

        p.setPosition(x, y);
        return p;
    }

    int reverseDirection(int d) {
        switch (d) {
            case Canvas.UP:
                return Canvas.DOWN;
            case Canvas.DOWN:
                return Canvas.UP;
            case Canvas.LEFT:
                return Canvas.RIGHT;
            case Canvas.RIGHT:
                return Canvas.LEFT;
        }
        // Values that are not directions come back unchanged.
        return d;
    }

    boolean isSolved() {
        // Solved when no goal is left uncovered; crates off goals are not checked, and an empty
        // board counts as solved.
        boolean solved = true;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                byte b = tiles[i][j];
                if (b == GOAL || b == PLAYER_ON_GOAL) {
                    solved = false;
                    break;
                }
            }
            if (!solved) break;
        }
        return solved;
    }

    /**
     * Returns the width(columns) of the current level
     */
    int computeWidth() {
        // Width reaches the rightmost wall in any row, scanning all maxColumns since columns is
        // not set yet. E.g. a wall at column 9 gives 10; no walls give 1.
        int c = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < maxColumns; j++) {
                if ((tiles[i][j] == WALL) && (j > c)) c = j;
            }
        }
        return c + 1;
    }

    void transpose() {
        // Swaps rows and columns, e.g. 3 by 5 becomes 5 by 3. Old cells are cleared on the way, so
        // the old footprint outside the new one ends up as floor.
        byte[][] tiles1 = new byte[maxRows][maxColumns];

        for (int i = 0; i < maxRows; i++) {
            for (int j = 0; j < maxRows; j++) tiles1[i][j] = FLOOR;
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                tiles1[j][i] = tiles[i][j];
                tiles[i][j] = FLOOR;
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                byte b = tiles1[j][i];
                tiles[j][i] = b;
                // The player's new row is its old column.
                if (b == PLAYER || b == PLAYER_ON_GOAL) player.setPosition(j, i);
            }
        }
        int r = rows;
        rows = columns;
        columns = r;
    }

    int getPlayerRow() {
        return player.getX();
    }

    int getPlayerColumn() {
        return player.getY();
    }

    String levelNumberString() {
        return Integer.toString(levelIndex + 1);
    }

    String moveCountString() {
        return Integer.toString((moves.size()));
    }

    boolean hasMoves() {
        return moves.size() > 0;
    }

    int peekMove() {
        // Gives the last direction without the push sign, or LEFT when there are no moves.
        if (!moves.empty()) {
            Byte b = (Byte) moves.peek();
            if (b.byteValue() < 0) return -(b.byteValue());
            return b.byteValue();
        }
        return Canvas.LEFT;
    }

    //Methods used for saving and loading games go here
    void saveGame() {
        // first delete the old game state
        try {
            // Deleting first makes the fresh store number records from 1, the IDs loadGame reads.
            // A missing store throws here and is ignored.
            RecordStore.deleteRecordStore("RSsaveGame");
        } catch (Exception e) {
        }

        try {
            //create a new record store
            saveStore = RecordStore.openRecordStore("RSsaveGame", true);

            //write the current level index to the record as the record number 1
            byte[] saveTemp = new byte[1];
            // One byte: indexes above 255 wrap, and loadGame reads it back with & 0xFF.
            saveTemp[0] = (byte) levelIndex;
            saveStore.addRecord(saveTemp, 0, 1);

            //write the moves to the record stored as number 2
            byte m;
            byte[] moveTemp = new byte[moves.size()];
            int i = 0;
            // Stack elements enumerate oldest first, the order loadGame replays them in.
            for (Enumeration e = moves.elements(); e.hasMoreElements(); i++) {
                m = ((Byte) e.nextElement()).byteValue();
                // The push sign is dropped; replaying through move() recomputes it.
                if (m < 0) m = (byte) -m;
                moveTemp[i] = m;
            }
            saveStore.addRecord(moveTemp, 0, moves.size());
            saveStore.closeRecordStore();
            saveStore = null;
        } catch (Exception e) {
            // a failed write leaves the store open, and an open store can't be deleted
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    boolean loadGame() {
        //load the level and moves from the record store
        try {
            //open the store and assume loading records sequentially
            saveStore = RecordStore.openRecordStore("RSsaveGame", false);

            //read the level index
            try {
                // loadLevel empties the undo stack, so only the replayed moves end up on it.
                loadLevel(saveStore.getRecord(1)[0] & 0xFF);
                //move through the moves and push them on the stack
                byte[] moveTemp = saveStore.getRecord(2);
                // a game saved before any move has an empty moves record
                for (int i = 0; moveTemp != null && i < moveTemp.length; i++) pushMove(move(moveTemp[i], false));
            } catch (Exception exception) {
                // a missing or unreadable record leaves no game to continue
                saveStore.closeRecordStore();
                return false;
            }

            saveStore.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        // Reached when the store can't be opened, e.g. no game was ever saved.
        return false;
    }

    // Keeps track of which levels have been completed. (record id, keeps all level indexes)
    void markLevelCompleted() {
        try {
            // Record 1 of the store named after the selected level pack holds one byte per
            // completed level. It stores the loaded level, so call this before another level is
            // loaded.
            saveStore = RecordStore.openRecordStore(midlet.getSelectedLevelName(), true);
            boolean done = false;
            byte[] saveTemp = new byte[1], saveCompletedLevels = null;
            saveTemp[0] = (byte) levelIndex;

            //open the record that keeps track of completed levels
            try {
                //first save the lastest level to the buffer
                saveCompletedLevels = new byte[saveStore.getRecordSize(1) + 1];
                // getRecord below fills only the bytes before this last slot. E.g. record {0, 2}
                // and level 5 give {0, 2, 5}.
                saveCompletedLevels[saveCompletedLevels.length - 1] = (byte) levelIndex;

                //copy the other levels
                saveStore.getRecord(1, saveCompletedLevels, 0);

                //first check whether this level was saved as complete before
                for (int i = 0; i < saveCompletedLevels.length - 1; i++) {
                    if (levelIndex == (saveCompletedLevels[i] & 0xFF)) {
                        done = true;
                        break;
                    }
                }


            }// no levels completed yet so add 1
            catch (InvalidRecordIDException ex) {
                // A store just created has no record 1, so this add gets ID 1.
                saveStore.addRecord(saveTemp, 0, 1);
                done = true;
            }

            // write the level if it's new
            if (!done) saveStore.setRecord(1, saveCompletedLevels, 0, saveCompletedLevels.length);

            saveStore.closeRecordStore();
        } catch (Exception e) {
            // a failed write leaves the store open, and an open store can't be deleted
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    // check whether the level is completed
    boolean isLevelCompleted() {
        byte[] levelsDone;
        boolean isDone = false;

        try {
            saveStore = RecordStore.openRecordStore(midlet.getSelectedLevelName(), false);
            //open the record that keeps track of completed levels
            levelsDone = saveStore.getRecord(1);

            // An empty record comes back as null.
            if (levelsDone != null) {
                //first check whether this level was saved as complete before
                for (int i = 0; i < levelsDone.length; i++) {
                    if (levelIndex == (levelsDone[i] & 0xFF)) {
                        isDone = true;
                        break;
                    }
                }

            }
            saveStore.closeRecordStore();
        } catch (Exception exception) {
            //no levels completed for this level pack; a store left without its record is closed
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return isDone;
    }
}
