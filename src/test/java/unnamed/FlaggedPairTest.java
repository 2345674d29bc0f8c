/*
 * Tests FlaggedPair's JSON round trip through a row's string form. They also check that updateFrom
 * copies only the flag and reports whether it changed, and that short rows or rows with the wrong
 * types throw JSONException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class FlaggedPairTest {

    @Test
    public void rowReadsBackIntoAnEqualPair() throws JSONException {
        FlaggedPair pair = new FlaggedPair(4, 9, false);

        // Goes through the string form, so a read from stored text is what gets tested.
        FlaggedPair read = new FlaggedPair(new JSONArray(pair.toJsonArray().toString()));

        assertEquals(4, read.getFirst());
        assertEquals(9, read.getSecond());
        assertFalse(read.isEnabled());
    }

    @Test
    public void updateFromCopiesOnlyTheFlagAndSaysWhetherItChanged() {
        FlaggedPair pair = new FlaggedPair(1, 2);

        // The two-argument constructor starts enabled, as the first update to false reports a
        // change. The second update with the same false flag reports none.
        assertTrue(pair.updateFrom(new FlaggedPair(7, 8, false)));
        assertEquals(1, pair.getFirst());
        assertEquals(2, pair.getSecond());
        assertFalse(pair.isEnabled());
        assertFalse(pair.updateFrom(new FlaggedPair(7, 8, false)));
    }

    @Test
    public void shortOrMistypedRowThrows() {
        // Three rows that each throw: one too short, one with a string in place of an int, and one
        // with a string in place of a boolean.
        assertThrows(JSONException.class, () -> new FlaggedPair(new JSONArray("[1, 2]")));
        assertThrows(JSONException.class, () -> new FlaggedPair(new JSONArray("[1, \"two\", true]")));
        assertThrows(JSONException.class, () -> new FlaggedPair(new JSONArray("[1, 2, \"maybe\"]")));
    }
}
