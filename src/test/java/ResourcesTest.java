import static org.junit.Assert.*;

import org.junit.Test;

/** The generated resources (tools/ResGen.java), read by the game's own loaders. */
public class ResourcesTest extends GameDriver {
    /** Per level: columns, rows, units, side 0, side 1, win type, needed, ids, lose type, needed, ids, story rows + 1. */
    static final int[][] LEVELS = {
        {8, 9, 6, 4, 2, 0, 0, 0, 0, 0, 0, 6}, {8, 9, 7, 4, 3, 1, 1, 1, 0, 0, 0, 6},
        {8, 10, 7, 4, 3, 2, 1, 1, 1, 1, 1, 6}, {8, 9, 7, 5, 2, 3, 0, 0, 0, 0, 0, 6},
        {8, 9, 7, 4, 3, 0, 0, 0, 2, 1, 1, 6}, {9, 9, 8, 5, 3, 0, 0, 0, 1, 1, 1, 6},
        {9, 10, 8, 5, 3, 1, 2, 2, 0, 0, 0, 6}, {10, 10, 12, 6, 5, 0, 0, 0, 0, 0, 0, 6},
        {8, 9, 8, 4, 4, 0, 0, 0, 0, 0, 0, 2}, {8, 9, 8, 4, 4, 0, 0, 0, 0, 0, 0, 2},
        {8, 9, 8, 4, 4, 0, 0, 0, 0, 0, 0, 2}, {8, 9, 8, 4, 4, 0, 0, 0, 0, 0, 0, 2},
        {8, 9, 8, 4, 4, 0, 0, 0, 0, 0, 0, 2}};

    /** Text id as the game draws it: glyph indexes through chars.txt, -1 space, -2 line break. */
    static String text(int id) {
        StringBuffer sb = new StringBuffer();
        byte[] t = gc.texts[id];
        for (int i = 0; i < t.length; i++) sb.append(t[i] == -1 ? ' ' : t[i] == -2 ? '|' : gc.charset[t[i] & 0xFF]);
        return sb.toString();
    }

    static void toMainMenu() {
        if (gc.gameState == 3) key(FIRE);
        else if (gc.gameState != 1) gc.setState(1);
        await(1);
    }

    @Test
    public void theGameReachesTheMainMenuWithItsTextsAndVersion() {
        toMainMenu();
        assertEquals(289, gc.texts.length);
        assertEquals(8, gc.charWidth);
        assertEquals(11, gc.charHeight);
        assertEquals("New game", text(27));
        assertEquals("Back", text(288));
        String v = GameMIDlet.instance.getAppProperty("MIDlet-Version");
        assertTrue(text(181), text(181).trim().endsWith("Version " + (v == null ? "0.0.0" : v)));
    }

    @Test
    public void aNewCampaignReachesTheBriefingAndEveryLevelLoads() {
        toMainMenu();
        pick(27);
        await(24);
        pick(43);
        await(36);
        pick(49);
        await(103);
        key(FIRE);
        await(33);
        for (int n = 1; n <= 13; n++) {
            if (n > 1) {
                gc.storyLength = 0;
                gc.level = n;
                gc.multiplayer = n > 8;
                gc.setState(47);
                await(33);
            }
            int[] e = LEVELS[n - 1];
            String at = "level " + n;
            assertEquals(at, e[0], gc.boardColumns);
            assertEquals(at, e[1], gc.boardRows);
            assertEquals(at, e[2], gc.unitCount);
            assertEquals(at, e[3], gc.armies[0].unitCount);
            assertEquals(at, e[4], gc.armies[1].unitCount);
            assertEquals(at, e[5], gc.goalType);
            assertEquals(at, e[6], gc.goalNeeded);
            assertEquals(at, e[7], gc.goalListSize);
            assertEquals(at, e[8], gc.lossType);
            assertEquals(at, e[9], gc.lossNeeded);
            assertEquals(at, e[10], gc.lossListSize);
            // The story is read last, after every goal id has been found among the units.
            assertEquals(at, e[11], gc.storyLength);
            assertEquals(at, -2, gc.storyTable[n > 8 ? 1 : 4][0]);
        }
    }
}
