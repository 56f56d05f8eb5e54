/*
 * Holds a level's name, number and label, and moves them through data streams as UTF, int, UTF in
 * that fixed order. The three-argument constructor marks an entry built-in; the empty one does
 * not, and read then fills its fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LevelEntry {
    private String name;
    private int number;
    private String label;
    private boolean builtIn;
    public LevelEntry() {
        builtIn = false;
    }

    public LevelEntry(String name, int number, String label) {
        this.name = name;
        this.number = number;
        this.label = label;
        builtIn = true;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    /**
     * The builtIn flag is not written, so an entry filled by read keeps its own flag.
     */
    public void write(DataOutputStream output) throws IOException {
        output.writeUTF(getName());
        output.writeInt(getNumber());
        output.writeUTF(getLabel());

        output.flush();
    }

    public void read(DataInputStream input) throws IOException {
        name = input.readUTF();
        number = input.readInt();
        label = input.readUTF();
    }
}
