import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One side of a game: its units (units[startIndex .. startIndex+unitCount-1]), its fog, its 20
 * positions, its powers and the turn of a human player. Board extends it for the computer.
 * Actions of a turn are recorded in recordStream as [1,unit,col,row] move, [2,unit,target]
 * attack, [3,unit,action] special action, [4,power,col,row] power, [5,unit] confirm, [10] end.
 */
public class Army {
    /** Shop price of upgrade i and the upgrade it needs first (-1 none). */
    public static final int[] itemCosts = {100, 150, 200, 150, 200, 250, 200, 250, 300, 150};
    public static final int[] requiredIndex = {-1, 0, 1, -1, 3, 4, -1, 6, -1, -1};
    /** Money added for a won level. */
    static final int REWARD = 300;
    /** Army phases besides 10 (idle) and 25 (choosing a target). */
    static final int MOVING = 11, ATTACKING = 12;

    /** Fog of war [col][row]: 0 = visible. */
    public byte[][] cells = new byte[20][20];
    public int selectedUnit = -1;
    /** The army's own side number. */
    public int side;
    public int startIndex, unitCount;
    /** Bit mask of the upgrades bought. */
    public short upgrades;
    /** Money earned for the shop. */
    public int bonusGold;
    public ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
    public ByteArrayInputStream replayStream;
    public byte[][] positions = new byte[20][2];
    /** True: slot empty or destroyed. */
    public boolean[] empty = new boolean[20];
    /** True: the opponent has seen this position. */
    public boolean[] spotted = new boolean[20];
    /** The three one-shot powers still available. */
    public boolean[] powers = new boolean[3];
    /** Power placed and not yet resolved (-1 none), its marker and target. */
    public int pendingPower = -1, pendingIndex = -1;
    public int pixelX, pixelY, tileX, tileY, x, y, frame, flashTimer;
    public int phase = 10;
    public boolean selecting;
    /** Non-zero while an animation or the computer's turn runs: the cursor ignores the keys. */
    public int inputLock;
    public long cursorImage;
    public boolean humanTurn = true, remote, waiting, hidden, selected, autoFocused, finished, defeated;
    /** Units that have acted this turn. */
    public int actedCount;
    public int moveRange;
    /** Kept in the save game only. */
    public int unitsBuilt, unitsLost, unitsKilled, damageDealt, damageTaken, citiesCaptured,
            citiesLost, goldEarned, goldSpent, turnsPlayed, healCount;
    public Army self = this;

    private int walker = -1, steps, target = -1, timer;
    private boolean stopped;
    private final byte[][] path = new byte[10][2];
    private static byte[] seenReplay;

    public void init(int start, int count, short team, boolean fresh) {
        startIndex = start;
        unitCount = count;
        side = team;
        fill(cells, 1);
        for (int i = 0; i < 20; i++) {
            empty[i] = true;
            spotted[i] = false;
        }
        resetState();
        actedCount = 0;
        recordStream.reset();
        replayStream = null;
        if (fresh) upgrades = 0;
        humanTurn = true;
        remote = false;
    }

    public void resetState() {
        selectedUnit = pendingPower = pendingIndex = -1;
        flashTimer = inputLock = 0;
        phase = 10;
        finished = autoFocused = selecting = false;
    }

    /** Nothing to keep: the opponent is always the other entry of GameCanvas.armies. */
    public void applyOpponent(Army o) {
    }

    /** The other side; valid as soon as both armies are in place, before resetArmies runs. */
    public Army getOpponent() {
        return GameCanvas.instance.armies[1 - side];
    }

    /** The local side at game start; returns the opponent. */
    public Army activate() {
        remote = false;
        humanTurn = true;
        return getOpponent();
    }

    /** Level won: money for the shop, no power left pending. */
    public void winLevel() {
        bonusGold += REWARD;
        pendingPower = pendingIndex = -1;
        flashTimer = 0;
    }

    static void fill(byte[][] a, int v) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) a[i][j] = (byte) v;
        }
    }

    /** Reveals the fog within the sight radius of (c,r) and marks enemy positions seen. */
    public void reveal(int c, int r, int radius) {
        for (int i = c - radius; i <= c + radius; i++) {
            for (int j = r - radius; j <= r + radius; j++) {
                if (i >= 0 && j >= 0 && i < 20 && j < 20 && (i - c) * (i - c) + (j - r) * (j - r) <= radius * radius) {
                    cells[i][j] = 0;
                }
            }
        }
        Army o = getOpponent();
        for (int k = 0; k < 20; k++) {
            if (!o.empty[k] && cells[o.positions[k][0]][o.positions[k][1]] == 0) o.spotted[k] = true;
        }
    }

    private void refreshFog() {
        fill(cells, 1);
        Piece[] units = GameCanvas.instance.units;
        for (int i = startIndex; i < startIndex + unitCount; i++) {
            if (!units[i].dead) reveal(units[i].tileX, units[i].tileY, units[i].sight);
        }
    }

    /** Start of this army's turn. */
    public void prepareTurn() {
        Piece[] units = GameCanvas.instance.units;
        for (int i = startIndex; i < startIndex + unitCount; i++) {
            Piece u = units[i];
            u.acted = u.moved = false;
            if (!u.dead) u.setState(Piece.IDLE);
        }
        refreshFog();
        if (pendingPower >= 0) resolvePower();
        resetState();
        actedCount = 0;
        recordStream.reset();
    }

    /**
     * The first unit ready to act, focused; -1 for none or for a side played elsewhere. autoFocused
     * keeps the action menu shut for this automatic focus (the caller sets the state next).
     */
    public int findUnitIndex() {
        autoFocused = true;
        return remote ? -1 : focus(startIndex);
    }

    private int focus(int from) {
        Piece[] units = GameCanvas.instance.units;
        for (int i = from; i < startIndex + unitCount; i++) {
            Piece u = units[i];
            if (!u.dead && !u.acted && u.type != 3) {
                setUnitIndex(i);
                return i;
            }
        }
        return -1;
    }

    public int getUnitIndex() {
        return selectedUnit;
    }

    public void setUnitIndex(int i) {
        selectedUnit = i;
        Piece u = GameCanvas.instance.units[i];
        GameCanvas.instance.centerView(u.pixelX, u.pixelY);
    }

    /** After a load: units turn to their saved facing; the turn resumes at the first ready unit. */
    public void openTurn(int from) {
        GameCanvas gc = GameCanvas.instance;
        for (int k = 0; k < gc.unitCount; k++) gc.units[k].face(gc.units[k].facing);
        gc.clearOverlay();
        autoFocused = true;
        if (!remote && !(this instanceof Board) && (from = focus(from)) >= 0 && !gc.units[from].moved) {
            gc.prepareMove(gc.units[from]);
        }
    }

    /** Below 0 offers "confirm" on the right key: the unit has moved but not acted. */
    public int getUnitCost(int u) {
        if (u < 0) return 0;
        Piece p = GameCanvas.instance.units[u];
        return p.moved && !p.acted ? -1 : p.movement;
    }

    public void cancelAction() {
        GameCanvas gc = GameCanvas.instance;
        selectedUnit = -1;
        phase = 10;
        selecting = false;
        gc.cursorMode = GameCanvas.CURSOR_SELECT;
        gc.clearOverlay();
        gc.updateSelection();
    }

    public void confirmAction() {
        if (selectedUnit >= 0) {
            record(5, selectedUnit, -1, -1);
            done(GameCanvas.instance.units[selectedUnit]);
        }
        cancelAction();
    }

    private void done(Piece u) {
        u.acted = true;
        actedCount++;
    }

    public void endTurn() {
        GameCanvas gc = GameCanvas.instance;
        finished = true;
        selectedUnit = -1;
        phase = 10;
        selecting = false;
        inputLock = 0;
        gc.clearOverlay();
        record(10, -1, -1, -1);
        getOpponent().prepareTurn();
        gc.nextTurn();
    }

    void record(int op, int a, int b, int c) {
        recordStream.write(op);
        if (a >= 0) recordStream.write(a);
        if (b >= 0) recordStream.write(b);
        if (c >= 0) recordStream.write(c);
    }

    /** Keys held now (called on each press); acts on the new ones while this side is played here. */
    public void handleInput(short keys) {
        GameCanvas gc = GameCanvas.instance;
        int pressed = keys & ~gc.previousKeys;
        if (remote || inputLock != 0 || gc.turnSide != gc.viewSide) return;
        if (phase == 25) {
            if ((pressed & 0x840) != 0) {
                phase = 10;
                selecting = false;
                gc.targetUnit = -1;
                gc.updateSelection();
                return;
            }
            if ((pressed & 0x0F) != 0) gc.targetUnit = gc.findNextPiece(gc.targetUnit - 1);
            if (gc.targetUnit >= 0) {
                Piece t = gc.units[gc.targetUnit];
                gc.centerView(t.pixelX, t.pixelY);
                gc.cursorDirs = 0;
                if ((pressed & 0x10) != 0) {
                    startAttack(selectedUnit, gc.targetUnit);
                    return;
                }
            }
            gc.cursorMode = GameCanvas.CURSOR_ATTACK;
            return;
        }
        if (phase != 10 || (pressed & 0x10) == 0) return;
        int c = gc.cursorX / 32, r = gc.cursorY / 32;
        int at = -1;
        for (int i = 0; i < gc.unitCount; i++) {
            Piece p = gc.units[i];
            if (!p.dead && p.tileX == c && p.tileY == r && cells[c][r] == 0) {
                at = i;
                break;
            }
        }
        Piece sel = selectedUnit >= 0 ? gc.units[selectedUnit] : null;
        if (at >= 0 && gc.units[at].side == side) {
            if (!gc.units[at].acted && at != selectedUnit) select(at);
        } else if (sel != null && !sel.acted) {
            if (at >= 0 && sel.canTarget(gc.units[at])) {
                startAttack(selectedUnit, at);
            } else if (at < 0 && !sel.moved && gc.getOverlayValue(c, r) >= 0 && (c != sel.tileX || r != sel.tileY)) {
                startMove(selectedUnit, c, r);
            }
        }
    }

    void select(int i) {
        GameCanvas gc = GameCanvas.instance;
        selectedUnit = i;
        autoFocused = false;
        gc.clearOverlay();
        if (!gc.units[i].moved) gc.prepareMove(gc.units[i]);
        gc.updateSelection();
    }

    /** Walks unit i along the path GameCanvas finds to (c,r) in the flood of moveOverlay. */
    void startMove(int i, int c, int r) {
        GameCanvas gc = GameCanvas.instance;
        gc.findPath(c, r);
        if (gc.pathEnd <= 0) return;
        steps = gc.pathEnd;
        for (int k = 0; k <= steps; k++) {
            path[k][0] = gc.pathCells[k][0];
            path[k][1] = gc.pathCells[k][1];
        }
        Piece u = gc.units[i];
        u.budgetLeft = gc.moveOverlay[c][r];
        gc.clearOverlay();
        walker = i;
        stopped = false;
        phase = MOVING;
        inputLock = 1;
        u.setState(Piece.WALKING);
        gc.playSound(5);
        record(1, i, c, r);
    }

    void startAttack(int i, int t) {
        GameCanvas gc = GameCanvas.instance;
        Piece u = gc.units[i], p = gc.units[t];
        int dx = GameCanvas.sign(p.tileX - u.tileX), dy = GameCanvas.sign(p.tileY - u.tileY);
        for (int d = 0; d < 8; d++) {
            if (Piece.offsets[d][0] == dx && Piece.offsets[d][1] == dy) u.face(d);
        }
        u.setState(Piece.ATTACKING);
        selectedUnit = walker = i;
        target = t;
        timer = 8;
        phase = ATTACKING;
        selecting = false;
        inputLock = 1;
        gc.cursorMode = GameCanvas.CURSOR_ATTACK;
        gc.centerView(p.pixelX, p.pixelY);
        record(2, i, t, -1);
    }

    /**
     * One animation step per call; online, replays the opponent's turn or hands it over. It may
     * run twice per frame, so it does nothing once the turn has passed to the other army.
     */
    public void update() {
        GameCanvas gc = GameCanvas.instance;
        if (gc.armies[gc.turnSide] != this) return;
        if (flashTimer > 0) flashTimer--;
        if (phase == MOVING) {
            stepWalk(gc);
        } else if (phase == ATTACKING) {
            if (--timer <= 0) resolveAttack(gc);
        } else if (gc.onlineGame) {
            byte[] rp = gc.connection.replay;
            if (gc.phase == 2 && rp != null && rp != seenReplay) {
                seenReplay = rp;
                Army other = gc.armies[1 - gc.localSide];
                other.replayStream = new ByteArrayInputStream(rp);
                if (gc.turnSide == gc.localSide) {
                    gc.nextTurn();
                } else {
                    other.replayStream.skip(4);
                    gc.phase = 3;
                }
            } else if (remote && gc.phase == 3 && replayStream != null) {
                replayNext(gc);
            }
        }
    }

    private void stepWalk(GameCanvas gc) {
        Piece u = gc.units[walker];
        int c = path[steps - 1][0], r = path[steps - 1][1];
        if (u.pixelX == u.tileX * 32 && u.pixelY == u.tileY * 32) {
            if (gc.findUnitAt(c, r) != null) {
                stopped = true;
                arrive(gc, u);
                return;
            }
            for (int d = 0; d < 8; d += 2) {
                if (u.tileX + Piece.offsets[d][0] == c && u.tileY + Piece.offsets[d][1] == r) u.face(d);
            }
        }
        u.pixelX += 4 * GameCanvas.sign(c * 32 - u.pixelX);
        u.pixelY += 4 * GameCanvas.sign(r * 32 - u.pixelY);
        gc.centerView(u.pixelX, u.pixelY);
        if (u.pixelX == c * 32 && u.pixelY == r * 32) {
            u.tileX = c;
            u.tileY = r;
            reveal(c, r, u.sight);
            if (--steps == 0) arrive(gc, u);
        }
    }

    /** End of a walk: a unit that went into the far (red) band or was stopped is done. */
    private void arrive(GameCanvas gc, Piece u) {
        u.setState(Piece.IDLE);
        u.moved = true;
        phase = 10;
        inputLock = 0;
        gc.centerView(u.pixelX, u.pixelY);
        if (stopped || u.budgetLeft < u.moveLimit) {
            done(u);
            selectedUnit = -1;
        }
        gc.cursorMode = GameCanvas.CURSOR_SELECT;
        gc.updateSelection();
    }

    private void resolveAttack(GameCanvas gc) {
        Piece u = gc.units[walker], p = gc.units[target];
        p.hp -= damage(u, p);
        if (p.hp <= 0) {
            p.hp = 0;
            p.setState(Piece.DEAD);
            u.experience++;
        }
        u.experience++;
        u.level = u.experience / 4;
        u.setState(Piece.IDLE);
        done(u);
        gc.playSound(p.dead ? 4 : 3);
        selectedUnit = -1;
        phase = 10;
        inputLock = 0;
        gc.targetUnit = -1;
        gc.cursorMode = GameCanvas.CURSOR_SELECT;
        gc.clearOverlay();
        gc.updateSelection();
    }

    /** Damage unit u of this side deals to p. */
    int damage(Piece u, Piece p) {
        return u.damageTo(p);
    }

    /** Overlay on the map: the target of a running attack. */
    public void draw(Graphics g, Image[] icons) {
        if (phase == ATTACKING && (timer & 2) != 0) {
            GameCanvas gc = GameCanvas.instance;
            Piece p = gc.units[target];
            g.drawImage(icons[134], p.pixelX - gc.viewX + 16, p.pixelY - gc.viewY + 16,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Uses power choice at the pixel (px,py) picked on the minimap; it acts next turn. */
    public void placeAt(int px, int py, int choice) {
        if (pendingPower >= 0 || !powers[choice]) return;
        powers[choice] = false;
        pendingPower = pendingIndex = choice;
        x = pixelX = px;
        y = pixelY = py;
        tileX = px / 32;
        tileY = py / 32;
        frame = 0;
        record(4, choice, tileX, tileY);
    }

    /** 0 strikes all units in 3x3 for 5, 1 reveals radius 3, 2 heals own units in 3x3 by 5. */
    private void resolvePower() {
        GameCanvas gc = GameCanvas.instance;
        flashTimer = 8;
        if (pendingPower == 0) gc.playSound(8);
        if (pendingPower == 1) {
            reveal(tileX, tileY, 3);
        } else {
            for (int i = 0; i < gc.unitCount; i++) {
                Piece p = gc.units[i];
                if (!p.dead && Math.abs(p.tileX - tileX) <= 1 && Math.abs(p.tileY - tileY) <= 1) {
                    if (pendingPower == 0) {
                        p.hp -= 5;
                        if (p.hp <= 0) {
                            p.hp = 0;
                            p.setState(Piece.DEAD);
                        }
                    } else if (p.side == side) {
                        p.hp = Math.min(p.maxHealth, p.hp + 5);
                    }
                }
            }
        }
        pendingPower = pendingIndex = -1;
    }

    /**
     * Special action 17 repair, 18 spawn, 19 dig, 20 build on the unit's neighbour cells; sounds
     * 9, 10, 11 and 6.
     */
    public void applyAction(Piece piece, int action) {
        GameCanvas gc = GameCanvas.instance;
        int idx = 0;
        for (int d = 0; d < 8; d += 2) {
            int c = piece.tileX + Piece.offsets[d][0], r = piece.tileY + Piece.offsets[d][1];
            if (action == 20 && piece.canBuildAt(c, r)) {
                gc.buildArea(c, r);
            } else if (action == 19 && piece.canDigAt(c, r)) {
                gc.digAt(c, r);
            } else if (action == 17 && piece.canRepairAt(c, r)) {
                Piece p = gc.findUnitAt(c, r);
                p.hp = Math.min(p.maxHealth, p.hp + p.maxHealth / 2);
            } else if (action == 18 && piece.canSpawnAt(c, r)) {
                while (!empty[idx]) idx++;
                positions[idx][0] = (byte) c;
                positions[idx][1] = (byte) r;
                empty[idx] = false;
                spotted[idx] = false;
            }
        }
        for (int i = 0; i < gc.unitCount; i++) {
            if (gc.units[i] == piece) record(3, i, action, -1);
        }
        gc.playSound(action == 20 ? 6 : action - 8);
        done(piece);
        selectedUnit = -1;
        gc.clearOverlay();
        gc.updateSelection();
    }

    /** A unit swallowed by collapsing ground. */
    public void killUnit(Piece p) {
        p.hp = 0;
        p.setState(Piece.DEAD);
    }

    /** A live position of this army stands on (c,r). */
    public boolean isBlocked(int c, int r) {
        for (int k = 0; k < 20; k++) {
            if (!empty[k] && positions[k][0] == c && positions[k][1] == r) return true;
        }
        return false;
    }

    /** A live position of this army that the opponent has seen lies within range of (c,r). */
    public boolean canReach(int c, int r, int range) {
        for (int k = 0; k < 20; k++) {
            int dx = positions[k][0] - c, dy = positions[k][1] - r;
            if (!empty[k] && spotted[k] && dx * dx + dy * dy <= range * range) return true;
        }
        return false;
    }

    /** Runs the next recorded action of the opponent's turn. */
    private void replayNext(GameCanvas gc) {
        ByteArrayInputStream in = replayStream;
        int op = in.read();
        if (op == 1) {
            int u = in.read(), c = in.read(), r = in.read();
            selectedUnit = u;
            gc.clearOverlay();
            gc.prepareMove(gc.units[u]);
            startMove(u, c, r);
        } else if (op == 2) {
            int u = in.read();
            startAttack(u, in.read());
        } else if (op == 3) {
            int u = in.read();
            applyAction(gc.units[u], in.read());
        } else if (op == 4) {
            int k = in.read(), c = in.read();
            placeAt(c * 32, in.read() * 32, k);
        } else if (op == 5) {
            done(gc.units[in.read()]);
        } else {
            replayStream = null;
            endTurn();
        }
    }
}
