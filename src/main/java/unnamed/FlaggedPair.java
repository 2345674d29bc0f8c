/*
 * Holds two fixed integers and a mutable on/off flag. It converts to and from a three-element JSON
 * array in the order first, second, flag, so the array constructor can read back what toJsonArray
 * writes.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class FlaggedPair {
    private final int first;
    private final int second;
    private boolean enabled;

    public FlaggedPair(int first, int second) {
        this.first = first;
        this.second = second;
        this.enabled = true;
    }

    public FlaggedPair(int first, int second, boolean enabled) {
        this.first = first;
        this.second = second;
        this.enabled = enabled;
    }

    public FlaggedPair(JSONArray row) throws JSONException {
        this.first = row.getInt(0);
        this.second = row.getInt(1);
        this.enabled = row.getBoolean(2);
    }

    public int getFirst() {
        return first;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Copies only the flag from other and leaves both integers as they are. Returns true only when
     * the flag actually changed.
     */
    public boolean updateFrom(FlaggedPair other) {
        boolean changed = this.enabled != other.isEnabled();
        this.enabled = other.isEnabled();
        return changed;
    }

    public int getSecond() {
        return second;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONArray toJsonArray() {
        JSONArray row = new JSONArray();
        row.put(first);
        row.put(second);
        row.put(enabled);
        return row;
    }
}
