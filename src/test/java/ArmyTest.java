/*
 * Drives the running game through GameDriver's key, await, pick and sleep helpers to check whole
 * jobs (campaign, two players, shop, save and load, ending) and single rules (flood costs, combat,
 * fog, goals, computer turns). Most tests first call play to load a level and reach state 5, then
 * arena to pause the loop and strip the board. After that, put places units from the level's own
 * slots, so each keeps its level side. Army state is then set up with prepareTurn and driven
 * either by keys or directly through fireAt. Tests that pause the loop sleep 150 ms before
 * touching shared canvas fields, and unpause before sending keys that need the loop to react.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Image;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import org.junit.Test;

/** Units, armies and the computer opponent, driven through the running game. */
public class ArmyTest extends GameDriver {
    /** Waits until the army whose turn it is has no walk or attack running. */
    static void idle() {
        // Polls for at most 500 × 20 ms, about 10 s, so a walk that never ends fails the next
        // assertion instead of hanging the test.
        for (int i = 0; i < 500 && gc.armies[gc.turnSide].inputLock != 0; i++) sleep(20);
    }

    /** Loads a level as the game does and plays until the map takes input (state 5). */
    static void play(int level, boolean multi) {
        gc.paused = false;
        gc.level = level;
        // Level text ids run on from 210, so level 1 maps to text 210.
        gc.levelTextId = 210 + level - 1;
        gc.multiplayer = multi;
        gc.newCampaign = level == 1;
        gc.levelSelect = gc.loadSaved = gc.onlineGame = false;
        gc.setState(11);
        await(33);
        key(FIRE);
        // Presses at most 40 keys to get through the intro screens; state 29 needs the left soft
        // key, and every other state takes FIRE.
        for (int i = 0; i < 40 && gc.gameState != 5; i++) key(gc.gameState == 29 ? LS : FIRE);
        await(5);
    }

    /** Stops the game loop and clears the board: plain ground, every unit dead, goals 0. */
    static void arena() {
        gc.paused = true;
        // Pausing does not interrupt a frame that is already running, so the wait lets it finish
        // before the board arrays are rewritten.
        sleep(150);
        for (int c = 0; c < gc.boardColumns; c++) {
            // Terrain 23 lies outside the 17..22 ranges that Piece.terrainType treats as special,
            // so the whole board becomes type 0 ground.
            for (int r = 0; r < gc.boardRows; r++) gc.terrain[c][r] = 23;
        }
        // setState(DEAD) sets the dead flag that canTarget and able check; it also reloads the
        // stats.
        for (int i = 0; i < gc.unitCount; i++) gc.units[i].setState(Piece.DEAD);
        for (int a = 0; a < 2; a++) {
            // With all 20 position slots empty, no camp from the level remains for goal or spawn
            // checks.
            for (int k = 0; k < 20; k++) gc.armies[a].empty[k] = true;
        }
        gc.goalType = gc.lossType = 0;
        gc.cursorDirs = 0;
        gc.turnSide = gc.viewSide = 0;
        gc.clearOverlay();
    }

    /** Unit i (of its level side) becomes a fresh unit of kind at (c,r). */
    static Piece put(int i, int kind, int c, int r) {
        Piece p = gc.units[i];
        // Passing hp 0 makes applyData restore full maxHealth, and passing p.side keeps the slot
        // on its level army; facing 0 is up.
        p.applyData((byte) c, (byte) r, (byte) kind, (byte) 0, p.side, (byte) 0);
        return p;
    }

    static int enemy(int k) {
        // Enemy slots start at the second army's startIndex, so enemy(k) is that army's k-th unit.
        return gc.armies[1].startIndex + k;
    }

    /** Fire on tile (c,r) through the army's input. */
    static void fireAt(Army a, int c, int r) {
        // The cursor follows the view centre, so centring on the tile's pixel position aims the
        // input there.
        gc.centerView(c * 32, r * 32);
        // Sends input 16 and then 0, a press followed by a release; the update loop runs until the
        // army settles in phase 10 (a unit selected) or 25 (target mode), the two phases
        // combatDamageAndDeath checks.
        a.handleInput((short) 16);
        a.handleInput((short) 0);
        while (a.phase != 10 && a.phase != 25) a.update();
    }

    // ---- jobs ----

    @Test
    public void campaignVictoryShopNextLevelAndDefeatRetry() {
        play(1, false);
        Piece first = gc.units[0];      // turn 1 opens on the first own unit, in view
        assertEquals(0, gc.armies[0].getUnitIndex());
        assertEquals(first.pixelY, gc.cursorY);
        assertTrue(first.pixelY - gc.viewY <= gc.marginBottom);
        arena();
        put(0, 5, 2, 2);
        // With 1 hp left, any hit kills it, because damageTo never returns less than 1.
        put(enemy(0), 0, 2, 3).hp = 1;
        gc.armies[0].prepareTurn();
        gc.paused = false;
        gc.centerView(64, 64);
        key(FIRE);                      // select the tank
        gc.centerView(64, 96);
        key(FIRE);                      // attack the last enemy
        idle();
        assertTrue(gc.units[enemy(0)].dead);
        key(LS);
        await(22);
        pick(10);                       // end turn: goal 0 met
        await(40);
        // Winning this level credits exactly Army.REWARD as bonus gold.
        assertEquals(Army.REWARD, gc.armies[0].bonusGold);
        for (int i = 0; i < 30 && gc.gameState == 40; i++) key(FIRE);
        for (int i = 0; i < 5 && gc.gameState != 54; i++) key(FIRE);
        await(54);
        assertEquals(2, gc.level);
        key(RS);
        await(33);                      // the next level is loaded

        play(2, false);
        arena();
        put(enemy(0), 0, 5, 5);
        gc.paused = false;
        key(LS);
        await(22);
        pick(10);                       // no unit left: defeat
        await(41);
        key(RS);
        await(39);
        key(LS);
        await(33);
    }

    @Test
    public void twoPlayersAlternateWithOwnFogUntilAWinner() {
        play(9, true);
        arena();
        Army a0 = gc.armies[0], a1 = gc.armies[1];
        // The own infantry is left at 1 hp so the second player's single tank attack finishes it.
        put(0, 0, 1, 1).hp = 1;
        put(enemy(0), 0, 7, 1);
        put(enemy(1), 5, 1, 4);
        a0.prepareTurn();
        a1.prepareTurn();
        // In cells, 0 is visible and 1 is fogged: army 0 sees its infantry at (1,1), but (7,1) is
        // 6 tiles away, beyond sight 3; army 1 sees its own unit there.
        assertEquals(0, a0.cells[1][1]);
        assertEquals(1, a0.cells[7][1]);
        assertEquals(0, a1.cells[7][1]);
        gc.paused = false;
        key(LS);
        await(22);
        pick(10);                       // end turn: player 2 takes over with its own view
        await(35);
        key(FIRE);
        await(5);
        assertEquals(1, gc.turnSide);
        assertEquals(1, gc.viewSide);
        // The tank was put at tile (1,4), which is pixel (32,128).
        gc.centerView(32, 128);
        key(FIRE);                      // select the tank
        gc.centerView(32, 64);
        key(FIRE);                      // move next to the enemy
        idle();
        gc.centerView(32, 32);
        key(FIRE);                      // attack
        idle();
        assertTrue(gc.units[0].dead);
        key(LS);
        await(22);
        pick(10);
        await(43);
        assertEquals(169, gc.endTextId);  // player 2 wins
    }

    @Test
    public void aPlayerWhoSurrendersLosesTheTwoPlayerGame() {
        play(9, true);
        key(LS);
        await(22);
        // selected is an index counted from firstItem, so this selects the item with id 16.
        gc.inGameMenu.selected = 16 - gc.inGameMenu.firstItem;
        key(RIGHT);
        await(102);
        pick(23);
        await(42);
        key(LS);
        await(43);
        assertEquals(169, gc.endTextId);  // player 1 gave up: player 2 wins
    }

    @Test
    public void unitInfoMinimapAndRangeDisplay() {
        play(1, false);
        arena();
        put(0, 7, 2, 2);
        put(enemy(0), 0, 2, 5);
        gc.armies[0].prepareTurn();
        gc.armies[0].setUnitIndex(0);
        gc.centerView(64, 64);
        gc.updateSelection();
        gc.paused = false;
        key(ZERO);
        await(34);
        key(ZERO);
        await(5);
        key(STAR);
        await(28);
        key(STAR);
        await(5);
        gc.paused = true;
        sleep(150);
        // Artillery (kind 7) has range 3 by the stats table.
        gc.keys = 128;                  // '#' held: the range circle, radius 3 tiles, is drawn
        Image img = Image.createImage(176, 220);
        gc.paint(img.getGraphics());
        gc.keys = 0;
        gc.paused = false;
        int[] rgb = new int[9];
        // Reads 9 pixels centred on x 80, the middle of tile column 2 (64 + 16). The row is 96 px,
        // three tiles, below the tile centre at y 80, which is the bottom edge of the circle; the
        // view offsets convert map pixels to screen pixels.
        img.getRGB(rgb, 0, 9, 80 - gc.viewX - 4, 80 + 96 - gc.viewY, 9, 1);
        boolean red = false;
        for (int i = 0; i < 9; i++) red |= (rgb[i] & 0xFFFFFF) == 0xFF0000;
        assertTrue(red);
    }

    @Test
    public void actionMenuAndPowers() {
        play(1, false);
        arena();
        gc.terrain[3][2] = 17;          // collapsed ground beside the engineer
        // terrainType takes Math.abs, so -17 is the same collapsed type 5 as 17.
        gc.terrain[3][1] = gc.terrain[4][1] = -17;  // and animated collapsed ground joined to it
        Piece e = put(0, 2, 2, 2);
        Army a = gc.armies[0];
        a.prepareTurn();
        a.powers[0] = true;
        fireAt(a, 2, 2);
        assertEquals(20, gc.gameState);
        gc.paused = false;
        pick(35);                       // build
        await(5);
        assertTrue(e.acted);
        // Build turns 17 into 20, and the joined tile keeps its sign, giving -20.
        assertEquals(20, gc.terrain[3][2]);
        assertEquals(-20, gc.terrain[4][1]);

        Piece t = put(enemy(0), 0, 6, 6);
        gc.armies[1].prepareTurn();
        a.prepareTurn();
        key(LS);
        await(22);
        pick(14);
        await(23);
        pick(39);
        await(32);
        gc.cursorDirs = 0;              // no cursor step left over from earlier keys
        gc.centerView(6 * 32, 6 * 32);
        key(LS);
        await(5);
        assertFalse(a.powers[0]);
        assertEquals(0, a.pendingPower);
        gc.paused = true;
        sleep(150);
        Device phone = DeviceFactory.getDevice();
        int[] vibrations = {0};
        // The proxy counts each vibrate call and forwards every call to the real device, so
        // behaviour is unchanged apart from the count.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) vibrations[0]++;
                    return m.invoke(phone, args);
                }));
        gc.vibrationOn = true;          // vibration on
        gc.soundPlayed = false;
        a.prepareTurn();                // the power strikes at the next turn
        // The target was put fresh with 10 hp, and the power leaves it at 5.
        assertEquals(5, t.hp);
        assertEquals(-1, a.pendingPower);
        assertEquals(1, vibrations[0]);

        Army o = gc.armies[1];
        o.empty[0] = false;
        // Opponent slot 0 becomes occupied at (7,7), one tile diagonally from the recon centre
        // placed next at (6,6).
        o.positions[0][0] = o.positions[0][1] = 7;
        a.powers[1] = true;
        a.placeAt(6 * 32, 6 * 32, 1);   // recon: the area stays clear for the turn
        a.prepareTurn();
        assertEquals(0, a.cells[6][6]);
        assertTrue(o.spotted[0]);

        a.powers[0] = true;
        a.placeAt(6 * 32, 6 * 32, 0);
        gc.vibrationOn = false;         // vibration off
        gc.soundPlayed = false;
        a.prepareTurn();
        // The real device is restored before the count is checked, so later tests vibrate
        // normally.
        DeviceFactory.setDevice(phone);
        gc.vibrationOn = true;
        // The count is still 1 because the second strike ran with vibration off.
        assertEquals(1, vibrations[0]);
    }

    @Test
    public void saveAndLoadRestorePositionTurnAndFog() {
        for (int m = 0; m < 2; m++) {
            play(m == 0 ? 1 : 9, m == 1);
            arena();
            Army a = gc.armies[0];
            put(0, 0, 2, 2);
            put(enemy(0), 0, 6, 6).hp = 3;
            a.prepareTurn();
            fireAt(a, 2, 2);
            fireAt(a, 2, 4);
            a.cells[7][7] = 0;
            gc.paused = false;
            key(LS);
            await(22);
            pick(12);
            await(5);
            gc.units[0].tileX = 9;
            a.cells[7][7] = 1;
            key(LS);
            await(22);
            pick(13);
            await(46);
            key(LS);
            for (int i = 0; i < 40 && gc.gameState != 5; i++) key(FIRE);
            await(5);
            Piece u = gc.units[0];
            // Tile (2,4) is where the unit moved before the save, not the tileX of 9 set
            // afterwards.
            assertEquals(2, u.tileX);
            assertEquals(4, u.tileY);
            assertTrue(u.moved);
            assertEquals(3, gc.units[enemy(0)].hp);
            assertEquals(0, gc.turnSide);
            assertEquals(0, gc.armies[0].cells[7][7]);
            assertEquals(1, gc.armies[0].cells[15][15]);
        }
    }

    @Test
    public void unitInfoSequencesWinAndRevealTheMap() {
        play(1, false);
        gc.armies[0].setUnitIndex(0);
        key(ZERO);
        await(34);
        // These are the MIDP key codes for 9, 1 and 1, sent while the unit info screen (state 34)
        // is open.
        key(57);
        key(49);
        key(49);
        await(5);
        for (int c = 0; c < gc.boardColumns; c++) {
            for (int r = 0; r < gc.boardRows; r++) assertEquals(0, gc.armies[0].cells[c][r]);
        }
        assertTrue(gc.armies[1].spotted[19]);
        key(ZERO);
        await(34);
        key(RIGHT);
        key(51);
        key(57);
        key(DOWN);
        await(40);
    }

    @Test
    public void endingAfterLevelEightAndLevelSelect() {
        play(8, false);
        gc.setState(40);
        for (int i = 0; i < 40 && gc.gameState == 40; i++) key(FIRE);
        await(44);
        assertTrue(gc.levelsWon >= 8);
        key(FIRE);
        await(1);
        gc.setState(45);
        await(45);
        // Index 7 is the eighth level, now offered, while index 8 stays hidden.
        assertFalse(gc.levelSelectMenu.hidden[7]);
        assertTrue(gc.levelSelectMenu.hidden[8]);
    }

    // ---- rules ----

    @Test
    public void floodCostsAndWalk() {
        play(1, false);
        arena();
        Army a = gc.armies[0];
        // With moveSpeed 10, a plain step costs max(10, 10 + 0 − 10) = 10, so three plain steps
        // spend the whole budget of 30.
        Piece u = put(0, 0, 2, 2);      // movement 30, moveLimit 10
        gc.terrain[3][2] = 77;          // rough: step cost 20
        gc.terrain[1][2] = 17;          // collapsed: cost 100
        a.prepareTurn();
        fireAt(a, 2, 2);
        // moveOverlay holds the budget left on reaching a tile: 30 at the start, 20 one step up,
        // 10 after the 20-cost rough tile, 0 three tiles down, and -1 where a tile cannot be
        // reached.
        assertEquals(30, gc.moveOverlay[2][2]);
        assertEquals(20, gc.moveOverlay[2][1]);
        assertEquals(10, gc.moveOverlay[3][2]);
        assertEquals(-1, gc.moveOverlay[1][2]);
        assertEquals(0, gc.moveOverlay[2][5]);
        assertEquals(-1, gc.moveOverlay[2][6]);
        fireAt(a, 2, 4);
        assertEquals(4, u.tileY);
        assertEquals(128, u.pixelY);
        assertTrue(u.moved);
        assertFalse(u.acted);
        assertEquals(-1, a.getUnitCost(0));
        fireAt(a, 2, 6);                // moved units do not move again
        assertEquals(4, u.tileY);

        u = put(0, 0, 2, 2);
        put(enemy(0), 0, 2, 4);
        a.prepareTurn();
        // Marking the enemy's tile fogged makes it invisible to army 0, so the path to (2,5) runs
        // into it.
        a.cells[2][4] = 1;              // a hidden enemy stops the walk
        fireAt(a, 2, 2);
        fireAt(a, 2, 5);
        assertEquals(3, u.tileY);
        assertTrue(u.acted);
    }

    @Test
    public void combatDamageAndDeath() {
        play(1, false);
        arena();
        Army a = gc.armies[0];
        Piece tank = put(0, 5, 2, 2), inf = put(enemy(0), 0, 2, 3);
        a.prepareTurn();
        fireAt(a, 2, 2);
        gc.paused = false;
        key(RS);                        // target mode
        assertEquals(25, a.phase);
        key(RS);                        // left again
        assertEquals(10, a.phase);
        key(RS);
        key(FIRE);                      // attack the target
        idle();
        gc.paused = true;
        sleep(150);
        // The tank's attack is 7 (tank row), the infantry's defense is 2, and it has resistance 1
        // against attack type 1, so the hit deals 7 − 1 − 1 = 5 and leaves 10 − 5.
        assertEquals(5, inf.hp);        // 7 - 2/2 - 1
        assertTrue(tank.acted);
        a.prepareTurn();
        fireAt(a, 2, 2);
        fireAt(a, 2, 3);
        assertTrue(inf.dead);
        assertEquals(3, tank.experience);
        fireAt(a, 2, 2);                // acted units cannot be selected
        assertEquals(-1, a.selectedUnit);
    }

    @Test
    public void fogFollowsSight() {
        play(1, false);
        arena();
        Army a = gc.armies[0];
        put(0, 0, 2, 2);                // sight 3
        put(enemy(0), 0, 6, 6);
        a.prepareTurn();
        // Fog follows a circle of radius 3: (2,5) and (5,2) lie 3 tiles away and are clear, while
        // (4,5) lies at 2² + 3² = 13 > 9 and stays fogged.
        assertEquals(0, a.cells[2][5]);
        assertEquals(0, a.cells[5][2]);
        assertEquals(1, a.cells[4][5]);
        assertEquals(1, a.cells[6][6]);
        gc.centerView(64, 64);
        gc.updateSelection();
        fireAt(a, 2, 2);
        assertEquals(-1, gc.findNextPiece(-1));
        fireAt(a, 2, 5);
        // From (2,5), tile (2,8) is 3 tiles away, so it became visible during the walk.
        assertEquals(0, a.cells[2][8]);  // revealed on the way
    }

    @Test
    public void winAndLoseGoals() {
        play(1, false);
        arena();
        Army a = gc.armies[0];
        Piece own = put(0, 2, 2, 2), own2 = put(1, 0, 7, 8), foe = put(enemy(0), 0, 5, 5);
        int[][] cases = {
            // win goal, lose goal, kill foe, kill own, kill own2, spawn, expected state
            {0, 0, 1, 0, 0, 0, 40}, {0, 0, 0, 0, 0, 0, 5}, {0, 0, 0, 1, 1, 0, 41},
            {1, 0, 1, 0, 0, 0, 40}, {1, 0, 0, 0, 0, 0, 5}, {2, 0, 0, 0, 0, 0, 40},
            {3, 0, 0, 0, 0, 1, 40}, {3, 0, 0, 0, 0, 0, 5}, {0, 1, 0, 0, 1, 0, 41},
            {0, 2, 0, 0, 0, 0, 41}};
        for (int k = 0; k < cases.length; k++) {
            int[] t = cases[k];
            put(0, 2, 2, 2);
            put(1, 0, 7, 8);
            put(enemy(0), 0, 5, 5);
            // Each case starts with all own position slots empty and zeroed, so only a spawn in
            // that case fills slot 0.
            Army.fill(a.positions, 0);
            for (int i = 0; i < 20; i++) a.empty[i] = true;
            gc.armies[1].empty[0] = false;   // a camp of the computer at (0,0)
            gc.goalType = (byte) t[0];
            gc.lossType = (byte) t[1];
            gc.goalListSize = gc.goalNeeded = gc.lossListSize = gc.lossNeeded = 1;
            // Win goal 2 tracks the own engineer and loss goal 2 tracks the foe; every other goal
            // type tracks the foe and own2. The goal area 1..5 holds (2,2) and (5,5), but not
            // own2's tile (7,8).
            gc.goalUnits[0] = t[0] == 2 ? own : foe;
            gc.lossUnits[0] = t[1] == 2 ? foe : own2;
            gc.goalMinX = gc.goalMinY = gc.lossMinX = gc.lossMinY = 1;
            gc.goalMaxX = gc.goalMaxY = gc.lossMaxX = gc.lossMaxY = 5;
            if (t[2] == 1) foe.setState(Piece.DEAD);
            if (t[3] == 1) own.setState(Piece.DEAD);
            if (t[4] == 1) own2.setState(Piece.DEAD);
            a.prepareTurn();
            if (t[5] == 1) {
                // Action 18 is a spawn by the engineer; it must take the free slot 0.
                a.applyAction(own, 18);
                assertFalse(a.empty[0]);
            }
            gc.turnSide = gc.viewSide = 0;
            // State 5 is set before endTurn so the state read afterwards shows only what endTurn
            // chose.
            gc.setState(5);
            a.endTurn();
            assertEquals("case " + k, t[6], gc.gameState);
        }
    }

    @Test
    public void shopCostsPrerequisitesAndUpgrades() {
        play(1, false);
        gc.paused = true;
        sleep(150);
        gc.armies[0].upgrades = 0;
        gc.upgradeMask = 0;
        gc.shopGold = 250;
        gc.goldText = "250";
        gc.canBuy = true;
        gc.viewOnly = false;
        gc.returnState = 5;
        gc.setState(54);
        assertEquals("250", gc.goldLeftText);
        // This is the state of the upgrade buttons with no upgrade owned and 250 gold.
        assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, gc.enabledFlags);
        gc.paused = false;
        gc.upgradeIndex = 0;
        gc.setState(68);
        key(LS);
        await(54);
        assertEquals(1, gc.armies[0].upgrades);
        // Upgrade 0 cost 100 gold, taking 250 down to 150.
        assertEquals("150", gc.goldLeftText);
        assertArrayEquals(new byte[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 1}, gc.enabledFlags);
        gc.paused = true;
        sleep(150);
        // Upgrade bit 0 gives +2 attack to kinds 0..2 (mask 0x007). Infantry goes from 4 to 6, and
        // the tank stays at its base 7.
        assertEquals(6, put(0, 0, 1, 1).attack);
        assertEquals(7, put(0, 5, 1, 1).attack);
    }

    @Test
    public void computerAttacksOrClosesInThenPassesTheTurnHarderOnHard() {
        play(1, false);
        arena();
        // The second army is the computer opponent, a Board, and its update loop plays the whole
        // turn.
        Board b = (Board) gc.armies[1];
        for (int d = 0; d < 3; d += 2) {
            gc.difficulty = d;          // Easy, then Hard
            // The near enemy tank stands next to the own infantry; the far enemy infantry is 6
            // tiles away and has to walk. put resets all three units at each difficulty.
            Piece own = put(0, 0, 2, 2), near = put(enemy(0), 5, 2, 3), far = put(enemy(1), 0, 8, 2);
            b.orders[1][0] = 1;
            b.prepareTurn();
            gc.turnSide = 1;
            // At most 500 updates are run; the turn has passed once turnSide is back to 0.
            for (int i = 0; i < 500 && gc.turnSide == 1; i++) b.update();
            assertEquals(0, gc.turnSide);
            assertEquals(6 - d, own.hp); // the tank hit it for 4 on Easy, 6 on Hard
            assertTrue(far.tileX < 8);   // the hunter walked toward it
            assertTrue(near.acted && far.acted);
        }
        // The difficulty is set back to 1 so later tests do not inherit Hard.
        gc.difficulty = 1;
    }
}
