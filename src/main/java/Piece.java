/**
 * One unit on the board. Its stats come from a table per unit kind (0..11) plus the owned
 * upgrades of its army; the level file gives only kind, tile, hp, facing and side.
 */
public class Piece {
    /** The 8 neighbours in facing order; even indices are the orthogonal ones. */
    public static final int[][] offsets = {
        {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };
    /** Animated sprites: 4 walk frames per facing (up, right, down, left); attack uses the third. */
    public static final int[] walkFrames = {0, 4, 8, 12};
    public static final int[] attackFrames = {2, 2, 6, 6, 10, 10, 14, 14};

    public static final int IDLE = 0, WALKING = 1, ATTACKING = 2, DEAD = 3;

    /**
     * Per kind: maxHealth, attack, defense, movement (<= 90, the path holds 10 cells), range,
     * resistances 0..2, moveSpeed (a step costs max(10, 10 + terrain cost - moveSpeed)),
     * moveLimit (budget left that still allows an attack), sight, variant (0 = animated),
     * iconBase, abilities (1 build, 2 dig, 4 repair, 8 spawn), attack type (the resistance it
     * meets).
     */
    private static final int[][] STATS = {
        {10, 4, 2, 30, 1, 0, 1, 0, 10, 10, 3, 0, 135, 0, 0},  // 0 infantry
        {10, 5, 2, 30, 1, 0, 1, 0, 10, 10, 3, 0, 151, 0, 1},  // 1 anti-tank infantry
        {8, 2, 1, 30, 1, 0, 1, 0, 10, 10, 3, 0, 167, 15, 0},  // 2 engineer
        {20, 6, 6, 0, 2, 4, 3, 2, 0, 0, 3, 1, 208, 0, 2},     // 3 bunker (never moves)
        {12, 4, 2, 80, 1, 1, 1, 2, 0, 20, 4, 1, 212, 0, 0},   // 4 scout car
        {16, 7, 4, 60, 1, 4, 1, 2, 0, 20, 3, 1, 216, 0, 1},   // 5 tank
        {20, 9, 6, 40, 1, 5, 2, 3, 0, 20, 3, 1, 220, 0, 1},   // 6 heavy tank
        {10, 7, 1, 40, 3, 1, 1, 1, 0, 40, 3, 1, 224, 0, 2},   // 7 artillery (no attack after a move)
        {10, 8, 1, 40, 4, 1, 1, 1, 0, 40, 3, 1, 228, 0, 2},   // 8 rocket launcher
        {12, 5, 3, 60, 2, 2, 2, 4, 0, 20, 4, 1, 232, 0, 0},   // 9 anti-air
        {12, 6, 3, 60, 2, 3, 3, 0, 90, 20, 5, 1, 236, 0, 1},  // 10 helicopter (every passable step 10)
        {14, 3, 4, 60, 1, 3, 2, 2, 0, 20, 4, 1, 240, 4, 0}    // 11 supply truck (repairs)
    };

    /**
     * Upgrade i adds UPGRADE[i][2] to the STATS column UPGRADE[i][1] (0 health, 1 attack,
     * 2 defense, 3 movement, 4 range, 10 sight) of the kinds in the bit mask UPGRADE[i][0].
     */
    private static final int[][] UPGRADE = {
        {0x007, 1, 2}, {0x007, 2, 2}, {0x007, 3, 10},   // infantry attack, defense, movement
        {0xE70, 1, 2}, {0xE70, 2, 2}, {0xE70, 3, 10},   // vehicles attack, defense, movement
        {0x180, 4, 1}, {0x180, 1, 2},                   // artillery range, attack
        {0xFFF, 0, 4}, {0xFFF, 10, 1}                   // all health, all sight
    };

    public byte id;
    public int type;
    public byte side;
    public int tileX, tileY, pixelX, pixelY, direction, state;
    public boolean dead, walking, attacking, acted, moved;
    public int hp, maxHealth, attack, defense, movement, range, moveSpeed, moveLimit, sight;
    public int[] resistances = new int[3];
    public int variant, iconBase, frameOffset;
    public int experience, level, budgetLeft;
    public byte facing;
    int abilities, attackType;

    /** Loads a unit record of the level; id is the unit's slot, the id the goal lists use. */
    public void applyData(byte tx, byte ty, byte kind, byte hp, byte army, byte dir) {
        Piece[] units = GameCanvas.instance.units;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == this) id = (byte) i;
        }
        type = kind;
        side = army;
        tileX = tx;
        tileY = ty;
        pixelX = tx * 32;
        pixelY = ty * 32;
        experience = level = budgetLeft = 0;
        acted = moved = false;
        setState(IDLE);
        face(dir);
        this.hp = hp > 0 ? hp : maxHealth;
    }

    /** Sets the action state, the flags derived from it and the stats (upgrades, veterancy). */
    public void setState(int s) {
        state = s;
        dead = s == DEAD;
        walking = s == WALKING;
        attacking = s == ATTACKING;
        int[] row = STATS[type];
        maxHealth = row[0];
        attack = row[1];
        defense = row[2];
        movement = row[3];
        range = row[4];
        resistances[0] = row[5];
        resistances[1] = row[6];
        resistances[2] = row[7];
        moveSpeed = row[8];
        moveLimit = row[9];
        sight = row[10];
        variant = row[11];
        iconBase = row[12];
        abilities = row[13];
        attackType = row[14];
        int mask = side < 2 ? GameCanvas.instance.armies[side].upgrades : 0;
        for (int i = 0; i < 10; i++) {
            if ((mask >> i & 1) != 0 && (UPGRADE[i][0] >> type & 1) != 0) {
                int v = UPGRADE[i][2];
                switch (UPGRADE[i][1]) {
                    case 0: maxHealth += v; break;
                    case 1: attack += v; break;
                    case 2: defense += v; break;
                    case 3: if (movement > 0) movement += v; break;
                    case 4: range += v; break;
                    default: sight += v; break;
                }
            }
        }
        attack += level;
    }

    /** Turns to facing d (0..7); facing keeps it for the save game. */
    void face(int d) {
        direction = d;
        facing = (byte) d;
        frameOffset = variant == 0 ? walkFrames[d >> 1] : d >> 1;
    }

    public boolean canTarget(Piece p) {
        int dx = p.tileX - tileX, dy = p.tileY - tileY;
        return !p.dead && p.side != side && dx * dx + dy * dy <= range * range;
    }

    /** Damage this unit deals to p: attack against half of p's defense and its resistance. */
    int damageTo(Piece p) {
        int d = attack - p.defense / 2 - p.resistances[attackType];
        return d < 1 ? 1 : d;
    }

    private boolean able(int bit) {
        return (abilities & bit) != 0 && !acted && !dead;
    }

    private static int terrainType(int c, int r) {
        GameCanvas gc = GameCanvas.instance;
        if (!gc.isInsideMap(c, r)) return 6;
        int v = Math.abs(gc.terrain[c][r]);
        return v >= 17 && v <= 19 ? 5 : v >= 20 && v <= 22 ? 4 : 0;
    }

    /** Build: a collapsed (type 5) tile becomes passable ground again. */
    public boolean canBuildAt(int c, int r) {
        return able(1) && terrainType(c, r) == 5;
    }

    /** Dig: a type 4 tile collapses to type 5. */
    public boolean canDigAt(int c, int r) {
        return able(2) && terrainType(c, r) == 4;
    }

    /** Repair: a damaged unit of the own side stands there. */
    public boolean canRepairAt(int c, int r) {
        if (!able(4)) return false;
        Piece p = GameCanvas.instance.findUnitAt(c, r);
        return p != null && p.side == side && p.hp < p.maxHealth;
    }

    /** Spawn: an empty, passable tile and a free position slot of the own army. */
    public boolean canSpawnAt(int c, int r) {
        GameCanvas gc = GameCanvas.instance;
        if (!able(8) || side > 1 || !gc.isInsideMap(c, r) || gc.findUnitAt(c, r) != null
                || gc.getMoveCost(c, r) >= 1000) return false;
        boolean[] empty = gc.armies[side].empty;
        for (int i = 0; i < 20; i++) {
            if (empty[i]) return true;
        }
        return false;
    }

    private boolean anyNeighbour(int action) {
        for (int d = 0; d < 8; d += 2) {
            int c = tileX + offsets[d][0], r = tileY + offsets[d][1];
            if (action == 0 ? canSpawnAt(c, r) : action == 1 ? canRepairAt(c, r)
                    : action == 2 ? canBuildAt(c, r) : canDigAt(c, r)) return true;
        }
        return false;
    }

    /** True when item 38 (spawn) is possible. */
    public boolean canSpawn() { return anyNeighbour(0); }
    /** Item 37, repair. */
    public boolean canRepair() { return anyNeighbour(1); }
    /** Item 35, build. */
    public boolean canBuild() { return anyNeighbour(2); }
    /** Item 36, dig. */
    public boolean canDig() { return anyNeighbour(3); }
}
