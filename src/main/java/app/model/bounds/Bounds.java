/*
 * Holds an int start and end, readable only through getters.
 */
package app.model.bounds;

public class Bounds {

    private int start;
    private int end;

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
