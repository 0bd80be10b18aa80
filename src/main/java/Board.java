/**
 * The computer's side in single player. On its turn each unit in order attacks a visible enemy in
 * range, or walks toward the nearest visible enemy or its order goal and attacks from there.
 * orders[i] are the 10 level bytes of unit startIndex+i: byte 0 mode (0 hold until an enemy is
 * seen, 1 hunt, 2 go to the goal), bytes 1-2 the goal (col,row); the rest are kept as read.
 */
public class Board extends Army {
    public byte[][] orders;
    public Piece[] pieces;
    /** Target (col,row) of powers 1 and 2, present in the level only when one is available. */
    public byte powerCol, powerRow;
    private int aiCursor;

    public void clear() {
        orders = new byte[30][10];
        pieces = new Piece[30];
        powerCol = powerRow = 0;
        aiCursor = 0;
    }

    public void init(int start, int count, short team) {
        super.init(start, count, team, true);
        humanTurn = false;
    }

    public void refresh() {
        aiCursor = 0;
    }

    /** The AI works on orders directly, so they are always current. */
    public void updateOrders() {
    }

    public void handleInput(short keys) {
    }

    public int findUnitIndex() {
        return -1;
    }

    public void prepareTurn() {
        super.prepareTurn();
        aiCursor = 0;
    }

    public void update() {
        GameCanvas gc = GameCanvas.instance;
        if (gc.armies[gc.turnSide] != this) return;   // the turn has just passed back
        if (phase == MOVING || phase == ATTACKING) {
            super.update();
            return;
        }
        Piece[] units = gc.units;
        inputLock = 1;
        if (flashTimer > 0) flashTimer--;
        if (selectedUnit >= 0) {
            // The unit has walked; it attacks from there if it can.
            int t = bestTarget(units[selectedUnit]);
            if (t >= 0) {
                startAttack(selectedUnit, t);
                return;
            }
            units[selectedUnit].acted = true;
            selectedUnit = -1;
            gc.clearOverlay();
            return;
        }
        if (aiCursor == 0) usePowers(gc);
        while (aiCursor < unitCount) {
            int i = startIndex + aiCursor++;
            Piece u = units[i];
            if (u.dead || u.acted) continue;
            selectedUnit = i;
            int t = bestTarget(u);
            if (t >= 0) {
                startAttack(i, t);
                return;
            }
            int goal = goal(i - startIndex, u);
            if (goal >= 0 && u.movement > 0) {
                gc.clearOverlay();
                gc.prepareMove(u);
                int best = -1, bestD = dist(u.tileX, u.tileY, goal);
                for (int c = 0; c < gc.boardColumns; c++) {
                    for (int r = 0; r < gc.boardRows; r++) {
                        int d = dist(c, r, goal);
                        if (gc.moveOverlay[c][r] >= 0 && gc.findUnitAt(c, r) == null
                                && (d < bestD || d == bestD && best >= 0 && GameCanvas.randomInt(1) == 0)) {
                            best = c * 32 + r;
                            bestD = d;
                        }
                    }
                }
                if (best >= 0) {
                    startMove(i, best / 32, best % 32);
                    if (phase == MOVING) return;
                }
            }
            u.acted = true;
            selectedUnit = -1;
            gc.clearOverlay();
            return;
        }
        endTurn();
    }

    /** Easy (difficulty 0) deals one less, Normal as is, Hard one more; never below 1. */
    int damage(Piece u, Piece p) {
        return Math.max(1, super.damage(u, p) + GameCanvas.instance.difficulty - 1);
    }

    private static int dist(int c, int r, int goal) {
        int dx = c - goal / 32, dy = r - goal % 32;
        return dx * dx + dy * dy;
    }

    /** The weakest visible enemy in range, or -1. */
    private int bestTarget(Piece u) {
        GameCanvas gc = GameCanvas.instance;
        int best = -1;
        for (int i = 0; i < gc.unitCount; i++) {
            Piece p = gc.units[i];
            if (u.canTarget(p) && cells[p.tileX][p.tileY] == 0 && (best < 0 || p.hp < gc.units[best].hp)) {
                best = i;
            }
        }
        return best;
    }

    /** Where unit k heads, as col*32+row: the nearest visible enemy, else its order goal; -1 holds. */
    private int goal(int k, Piece u) {
        GameCanvas gc = GameCanvas.instance;
        int best = -1, bestD = 0;
        for (int i = 0; i < gc.armyUnitCount; i++) {
            Piece p = gc.units[i];
            int d = (p.tileX - u.tileX) * (p.tileX - u.tileX) + (p.tileY - u.tileY) * (p.tileY - u.tileY);
            if (!p.dead && p.side != u.side && cells[p.tileX][p.tileY] == 0 && (best < 0 || d < bestD)) {
                best = p.tileX * 32 + p.tileY;
                bestD = d;
            }
        }
        if (best >= 0) {
            if (orders[k][0] == 0) orders[k][0] = 1;
            return best;
        }
        return orders[k][0] == 2 ? orders[k][1] * 32 + orders[k][2] : -1;
    }

    /** Power 0 on the weakest visible enemy, powers 1 and 2 on the level's target cell. */
    private void usePowers(GameCanvas gc) {
        if (pendingPower >= 0) return;
        for (int k = 2; k >= 0; k--) {
            if (!powers[k]) continue;
            if (k > 0) {
                placeAt(powerCol * 32, powerRow * 32, k);
                return;
            }
            for (int i = 0; i < gc.armyUnitCount; i++) {
                Piece p = gc.units[i];
                if (!p.dead && p.side != side && cells[p.tileX][p.tileY] == 0) {
                    placeAt(p.pixelX, p.pixelY, 0);
                    return;
                }
            }
        }
    }
}
