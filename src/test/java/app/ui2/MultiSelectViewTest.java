/*
 * Checks that a MultiSelectView limited to two choices keeps to the limit when the selection is
 * set from code. A list or array of labels is cut to the first two. An index array over the limit
 * throws IllegalArgumentException, yet the first two indexes stay selected.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A multi-choice form field's limit, for selections set from code. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectViewTest {

    private static MultiSelectView atMostTwoOf(String... labels) {
        MultiSelectView view = new MultiSelectView(RuntimeEnvironment.getApplication());
        view.setItems(Arrays.asList(labels));
        // The limit is two; the second argument is left null.
        view.setMaxCount(2, null);
        return view;
    }

    @Test
    public void aSelectionByLabelsKeepsToTheLimit() {
        MultiSelectView byList = atMostTwoOf("A", "B", "C");
        byList.setSelection(Arrays.asList("A", "B", "C"));
        assertEquals(Arrays.asList("A", "B"), byList.getSelectedStrings());
        MultiSelectView byArray = atMostTwoOf("A", "B", "C");
        byArray.setSelection(new String[] {"A", "B", "C"});
        assertEquals(Arrays.asList("A", "B"), byArray.getSelectedStrings());
    }

    @Test
    public void aSelectionByIndexesStopsAtTheLimit() {
        MultiSelectView view = atMostTwoOf("A", "B", "C");
        // The three indexes throw, but the indexes before the limit are kept, as the next
        // assertion shows.
        assertThrows(IllegalArgumentException.class, () -> view.setSelection(new int[] {0, 1, 2}));
        assertEquals(Arrays.asList(0, 1), view.getSelectedIndexes());
    }
}
