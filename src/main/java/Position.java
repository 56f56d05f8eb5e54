/** 2D position on the playing field */
public class Position {
    /**
     * Coordinates are mutable, so a Position is moved in place through setPosition.
     */
    private int x;
    private int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * Sets both coordinates with no range check.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
