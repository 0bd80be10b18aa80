/**
 * A list of items with consecutive ids starting at firstItem. Item ids double as text ids. A
 * hidden item is neither drawn nor selectable; top is the first item drawn and at most
 * visibleRows shown items are drawn from it.
 */
public final class Menu {
    public int firstItem;
    public int itemCount;
    public int selected;
    public int top;
    public int visibleRows = 8;
    public int width;
    public int height;
    public int style;
    public boolean[] hidden;

    public Menu(int count, int firstId) {
        itemCount = count;
        firstItem = firstId;
        hidden = new boolean[count];
    }

    /** A true flag hides the item with this id. */
    public final void setHidden(int id, boolean flag) {
        hidden[id - firstItem] = flag;
    }

    /** True when the item with this id is hidden. */
    public final boolean isHidden(int id) {
        return hidden[id - firstItem];
    }

    /** Moves the selection to the nearest shown item above (up) or below; no wrap at the ends. */
    public final void step(boolean up) {
        for (int idx = up ? selected - 1 : selected + 1; idx >= 0 && idx < itemCount; idx += up ? -1 : 1) {
            if (!hidden[idx]) {
                selected = idx;
                break;
            }
        }
        scrollToSelection();
    }

    /** Number of shown items with an index from 'from' to 'to'. */
    public final int countShown(int from, int to) {
        int shown = 0;
        for (int idx = from; idx <= to; idx++) {
            if (!hidden[idx])
                shown++;
        }
        return shown;
    }

    /** Keeps a valid selection; a missing or hidden one moves to the first shown item. */
    public final void refresh() {
        if (selected < 0 || selected >= itemCount || hidden[selected]) {
            selected = 0;
            while (selected < itemCount - 1 && hidden[selected])
                selected++;
        }
        top = 0;
        scrollToSelection();
    }

    /** Moves top so that the selection is among the first visibleRows shown items from top. */
    private void scrollToSelection() {
        if (selected < top)
            top = selected;
        while (top < selected && countShown(top, selected) > visibleRows)
            top++;
    }
}
