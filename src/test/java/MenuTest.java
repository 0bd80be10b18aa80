/*
 * Checks that Menu skips hidden items without wrapping, scrolls top to keep the selection visible,
 * counts shown items by index and moves a hidden selection on refresh.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void stepSkipsHiddenItemsAndDoesNotWrap() {
        Menu menu = new Menu(5, 0);
        // With firstItem 0 the ids passed here equal the indices, so indices 1 and 4 are hidden.
        menu.setHidden(1, true);
        menu.setHidden(4, true);
        menu.step(false);
        assertEquals(2, menu.selected);
        menu.step(false);
        assertEquals(3, menu.selected);
        menu.step(false);
        assertEquals(3, menu.selected);
        menu.step(true);
        menu.step(true);
        assertEquals(0, menu.selected);
        menu.step(true);
        assertEquals(0, menu.selected);
    }

    @Test
    public void stepScrollsTopToKeepTheSelectionInTheVisibleRows() {
        Menu menu = new Menu(14, 275);
        menu.visibleRows = 8;
        // Id 276 is index 1 because firstItem is 275.
        menu.setHidden(276, true);
        for (int i = 0; i < 8; i++)
            menu.step(false);
        // Eight steps from 0 skip index 1 and reach 9. Indices 0..9 hold 9 shown items, more than
        // 8, so top moves to 1, where 8 are shown.
        assertEquals(9, menu.selected);
        assertEquals(1, menu.top);
        for (int i = 0; i < 9; i++)
            menu.step(true);
        assertEquals(0, menu.selected);
        assertEquals(0, menu.top);
    }

    @Test
    public void countShownCountsOnlyShownItemsInTheRange() {
        Menu menu = new Menu(8, 26);
        menu.setHidden(26, true);
        menu.setHidden(28, true);
        // countShown takes indices rather than ids: hidden indices 0 and 2 leave 6 of 8 shown.
        assertEquals(6, menu.countShown(0, 7));
        assertEquals(1, menu.countShown(0, 2));
    }

    @Test
    public void refreshKeepsAValidSelectionAndMovesAHiddenOne() {
        Menu menu = new Menu(5, 52);
        menu.selected = 4;
        menu.refresh();
        assertEquals(4, menu.selected);
        menu.setHidden(56, true);
        // Ids 56 and 52 are indices 4 and 0, so refresh moves the selection to index 1.
        menu.setHidden(52, true);
        menu.refresh();
        assertEquals(1, menu.selected);
        assertEquals(0, menu.top);
    }
}
