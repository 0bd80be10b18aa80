import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Random random = new Random(System.currentTimeMillis());
    public int offsetX;
    public int offsetY;
    public int scrollX;
    public int posY;
    public int continueLevel = -1;
    public int focusPiece = 0;
    public int level = 1;
    public int clickCount = 0;
    public int elapsedTicks;
    public boolean running = false;
    public Thread gameThread = null;
    public long sleepUntil;
    public int gameState;
    private long[][] frameTable;
    public Image[] icons;
    public Image backgroundImage;
    public Image cursorImage;
    public Image background;
    public Image cursorImage2;
    public Image cellMarkImage;
    public Image fontImage;
    public int activeUnitIndex;
    public boolean musicOn = true;
    public short gridCol;
    public Army[] armies;
    public Army player;
    public Board board;
    public int activeLevel;
    public int bonus2;
    public Menu controls;
    public int boardX;
    public Image backgroundImage2;
    public int boardWidth;
    public int boardHeight;
    public int armyBaseX;
    public int armyBaseY;
    public int mapWidth;
    public int mapHeight;
    public byte[][] terrain;
    public byte[][] collisionData;
    public int cursorX;
    public int cursorY;
    public static final int CURSOR_SELECT = 1;
    public static final int CURSOR_ATTACK = 2;
    public static final int CURSOR_BLOCKED = 3;
    public byte cursorMode = CURSOR_SELECT;
    public int highlightRadius = 0;
    public Piece[] units = null;
    public int mapWidth2;
    public int mapHeight2;
    /**
     * Path cells as (col, row), at most 10.
     */
    public byte[][] levelData = new byte[10][2];
    public int focusIndex = -1;
    public int stepCount;
    public int[][] itemTable = new int[25][3];
    private int activeTrigger;
    private int bufferY;
    public int nextState;
    public boolean multiplayer;
    public boolean closing;
    public boolean hasStartBonus;
    public boolean active;
    public String savedName;
    public int maxLives;
    public int bonus;
    public int energy;
    public byte phase;
    public boolean requireVisible = false;
    public byte animFrame2;
    public byte animSpeed;
    public byte animLoops;
    public Piece[] goalUnits = new Piece[20];
    public byte goalMinX;
    public byte goalMinY;
    public byte ammo;
    public byte goalMaxY;
    public byte armor;
    public byte secondGoalNeeded;
    public byte secondGoalListSize;
    public Piece[] bullets = new Piece[20];
    public byte jumpPower;
    public byte gravity;
    public byte friction;
    public byte bounce;
    public byte[] inputBuffer2 = new byte[20];
    public byte[] loadedUnits = new byte[12];
    public Piece bossSprite;
    public Piece targetSprite;
    public int activeRecord = -1;
    public int bonusTimer = -1;
    public int bonusCount2 = 0;
    /**
     * Also the offset applied to terrain values in loadLevel.
     */
    public static int levelCount = 17;
    public int charHeight;
    public int panelWidth;
    public int panelHeight;
    public int scrollMax;
    public int scrollOffset = 0;

    private void loadLevel(String s) {
        // Per-level state is cleared before the stream is read.
        for (int i = 11; i >= 0; i--)
            loadedUnits[i] = 0;

        board.clear();

        try {
            InputStream inputstreamreader = getClass().getResourceAsStream(s);
            DataInputStream ds = new DataInputStream(inputstreamreader);

            boardHeight = ds.readByte();
            boardWidth = ds.readByte();

            Graphics g;
            (g = backgroundImage2.getGraphics()).setColor(0x6A6652);
            // Clears the board image before tiles are drawn; this covers up to 20 by 20 tiles.
            g.fillRect(0, 0, 200, 200);
            int count = 0;

            for (int i = 0; i < boardWidth; i++)
            {
                for (int k = 0; k < boardHeight; k++)
                {
                    // Cells are indexed [column][row]: k runs over boardHeight and is drawn at x =
                    // k*10, so the first header byte is the horizontal tile count.
                    terrain[k][i] = ds.readByte();
                    if (terrain[k][i] < 0) {
                        // Moves the stored value away from zero by levelCount. Example: 3 becomes
                        // 20, -3 becomes -20.
                        terrain[k][i] -= levelCount;
                    } else {
                        terrain[k][i] += levelCount;
                    }
                    // -1 marks a cell the movement flood has not reached.
                    collisionData[k][i] = -1;
                    int tile;
                    switch (getTileType(k, i))
                    {
                    case 0:
                        tile = 103;
                        break;
                    case 1:
                        tile = 109;
                        break;
                    case 2:
                        tile = 102;
                        break;
                    case 3:
                        tile = 111;
                        break;
                    case 4:
                        tile = 101;
                        break;
                    case 5:
                        tile = 112;
                        break;
                    case 6:
                    case 8:
                    case 9: default:
                        tile = 103;
                        break;
                    case 7:
                        tile = 104;
                        break;
                    case 10:
                        tile = 110;
                        break;
                    }
                    // Anchor 20 is TOP|LEFT; each tile is 10 pixels.
                    g.drawImage(icons[tile], k * 10, i * 10, 20);
                }
            }

            mapWidth2 = ds.readByte();
            byte side0Count = ds.readByte();
            byte side1Count = ds.readByte();
            count = ds.readByte();
            armies[0].init(0, side0Count, (short)0, (hasStartBonus || multiplayer));
            if (multiplayer) {
                player.init(side0Count, side1Count, (short)1, true);
                armies[1] = player;
            } else {
                board.init(side0Count, side1Count, (short)1);
                armies[1] = board;
                if ((!closing) && (hasStartBonus)) {
                    armies[0].ownerId = 0;
                }
            }
            if (active) {
                armies[bonus].health = (short) maxLives;
                // Integer.parseInt throws on a non-numeric name. That exception, or any read
                // error, lands in the empty catch: loading stops and the fields already set are
                // kept.
                armies[bonus].ownerId = Integer.parseInt(savedName);
                (armies[bonus].getPiece()).health = (short) energy;
            }
            swapSlots();
            int l;
            for (l = 0; l < side0Count; l++) {
                readUnit(ds, l, (byte) 0);
            }
            Board opponent = null;
            if (multiplayer == false) {
                opponent = (Board) armies[1];
            }
            // Side-1 units are each followed by 10 cell bytes. These are read even in multiplayer,
            // so the stream layout does not depend on the mode.
            for (; l < side0Count + side1Count; l++) {
                readUnit(ds, l, (byte) 1);
                // Index relative to the side-1 army's first unit.
                int i3 = l - armies[1].unitOffset;
                if (multiplayer == false) {
                    opponent.pieces[i3] = units[l];
                }
                for (int k = 0; k < 10; k++) {
                    board.cells[i3][k] = ds.readByte();
                }
            }
            // Units 0 to mapHeight2-1 belong to sides 0 and 1. Units from mapHeight2 up to
            // mapWidth2 are side 2, which findNextPiece never scans.
            mapHeight2 = l;
            if (multiplayer == false) {
                opponent.refresh();
            }
            for (; l < mapWidth2; l++) {
                readUnit(ds, l, (byte) 2);
            }
            count = ds.readByte();
            for (int k = 0; k < count; k++)
            {
                armies[1].positions[k][0] = ds.readByte();
                armies[1].positions[k][1] = ds.readByte();
                armies[1].moved[k] = false;
            }
            for (int k = 0; k < 3; k++)
            {
                if (ds.readByte() != 0) {
                    armies[0].flags[k] = true;
                } else {
                    armies[0].flags[k] = false;
                }
            }
            for (int k = 0; k < 3; k++)
            {
                if (ds.readByte() != 0) {
                    armies[1].flags[k] = true;
                } else {
                    armies[1].flags[k] = false;
                }
            }
            // These two bytes are present only in single-player with flag 1 or 2 set. Every later
            // read depends on that.
            if ((multiplayer == false) && ((armies[1].flags[1]) || (armies[1].flags[2]))) {
                opponent.rowStartTimes = ds.readByte();
                opponent.enabledFlags = ds.readByte();
            }
            animFrame2 = ds.readByte();
            animLoops = 0;
            animSpeed = 0;
            // Type 1 is an id list. Type 2 is a list plus four bytes. Type 3 is the four bytes
            // only. Any other value reads nothing. A list holds at most 20 ids, the size of
            // inputBuffer2 and goalUnits.
            switch (animFrame2)
            {
            case 1: // '\001'
                animSpeed = ds.readByte();
                animLoops = ds.readByte();
                for (int k = 0; k < animLoops; k++) {
                    inputBuffer2[k] = ds.readByte();
                }
                break;
            case 2: // '\002'
                animSpeed = ds.readByte();
                animLoops = ds.readByte();
                for (int k = 0; k < animLoops; k++) {
                    inputBuffer2[k] = ds.readByte();
                }
                goalMinX = ds.readByte();
                goalMinY = ds.readByte();
                ammo = ds.readByte();
                goalMaxY = ds.readByte();
                break;
            case 3: // '\003'
                goalMinX = ds.readByte();
                goalMinY = ds.readByte();
                ammo = ds.readByte();
                goalMaxY = ds.readByte();
                break;
            }
            // goalUnits must be resolved before the second list below reuses inputBuffer2. An id
            // with no matching unit makes findPieceIndex return -1, the index throws, and the
            // catch ends the load.
            for (int k = 0; k < animLoops; k++) {
                goalUnits[k] = units[findPieceIndex(inputBuffer2[k])];
            }
            armor = ds.readByte();
            secondGoalListSize = 0;
            secondGoalNeeded = 0;
            switch (armor)
            {
            case 1: // '\001'
                secondGoalNeeded = ds.readByte();
                secondGoalListSize = ds.readByte();
                for (int k = 0; k < secondGoalListSize; k++) {
                    inputBuffer2[k] = ds.readByte();
                }
                break;
            case 2: // '\002'
                secondGoalNeeded = ds.readByte();
                secondGoalListSize = ds.readByte();
                for (int k = 0; k < secondGoalListSize; k++) {
                    inputBuffer2[k] = ds.readByte();
                }
                jumpPower = ds.readByte();
                gravity = ds.readByte();
                friction = ds.readByte();
                bounce = ds.readByte();
                break;
            }
            for (int k = 0; k < secondGoalListSize; k++) {
                bullets[k] = units[findPieceIndex(inputBuffer2[k])];
            }
            // Row 0 is fixed; the file supplies stepCount-1 triples after it. With 25 rows, the
            // stored byte must be at most 24.
            stepCount = ds.readByte() + 1;
            itemTable[0][0] = -1;
            itemTable[0][1] = 1;
            itemTable[0][2] = 223;
            for (int k = 1; k < stepCount; k++)
            {
                itemTable[k][0] = (int)ds.readByte();
                itemTable[k][1] = (int)ds.readByte();
                itemTable[k][2] = (int)ds.readByte();
            }

            // Play starts at the first step read from the file, not the fixed row 0.
            activeTrigger = 1;
            bufferY = -1;
            inputstreamreader.close();
        }
        catch (Exception e)
        {
        }
    }

    public final int findPieceIndex(byte typeId) {
        // Scans from the end, so the highest index with that typeId wins; returns -1 when none
        // matches.
        for (int i = mapWidth2 - 1; i >= 0; i--) {
            if (units[i].typeId == typeId) {
                return i;
            }
        }
        return -1;
    }

    public final boolean tryStartPath(int col, int row) {
        focusIndex = -1;
        // A path can start only on a cell the flood reached.
        if (collisionData[col][row] != -1) {
            focusIndex++;
            levelData[focusIndex][0] = (byte) col;
            levelData[focusIndex][1] = (byte) row;
            return extendPath(levelData[focusIndex]);
        }
        return false;
    }

    private boolean extendPath(byte[] path) {
        byte best = -1;
        int bestIndex = 0;
        byte current = collisionData[path[0]][path[1]];
        // Only even direction indices are checked: d steps down by 2 from length-2.
        for (int d = Piece.directions.length-2; d >= 0; d-=2) {
            byte overlay;
            // Climbs to the neighbour with the highest overlay value above the current cell's
            // budget. Values strictly increase at each step, so the recursion ends. On a tie the
            // first direction checked, the highest index, is kept.
            if ((overlay = getOverlayValue(path[0] + Piece.directions[d][0], path[1] + Piece.directions[d][1])) > best && overlay > current) {
                best = overlay;
                bestIndex = d;
            }
        }
        if (best != -1) {
            focusIndex++;
            levelData[focusIndex][0] = (byte) (path[0] + Piece.directions[bestIndex][0]);
            levelData[focusIndex][1] = (byte) (path[1] + Piece.directions[bestIndex][1]);
            return extendPath(levelData[focusIndex]);
        }
        return false;
    }

    private void spreadCost(int col, int row) {
        short cost = (short) collisionData[col][row];
        for (int d = Piece.directions.length-2; d >= 0; d-=2) {
            int nx = col + Piece.directions[d][0];
            int ny = row + Piece.directions[d][1];
            int newCost;
            byte existing;
            // Flood fill of remaining movement budget. A cell is overwritten, and the fill
            // recursed from it, only when the new budget is strictly higher, so each cell improves
            // a bounded number of times and the recursion ends. Example: range 30 on cost-10
            // ground gives neighbours 20, then 10, then 0.
            if (isInsideMap(nx, ny) && (newCost = cost - costFor(targetSprite, nx, ny)) >= 0 && ((existing = collisionData[nx][ny]) == -1 || existing < newCost)) {
                collisionData[nx][ny] = (byte) newCost;
                spreadCost(nx, ny);
            }
        }
    }

    public final void onPieceMoved(Piece mover) {
        // Nothing is updated while active in phase 2.
        if (!(active && phase == 2)) {
            if (activeLevel == bonus2 && !armies[activeLevel].ready) {
                int alternate = 0;
                boolean blocked = mover.isUpBlocked();
                // Each blocked direction disables its control. If any direction is blocked, the
                // menu opens for this mover.
                controls.setEnabled(38, !blocked);
                if (blocked) {
                    alternate = 1;
                }
                blocked = mover.isLeftBlocked();
                controls.setEnabled(37, !blocked);
                if (blocked) {
                    alternate = 1;
                }
                blocked = mover.isDownBlocked();
                controls.setEnabled(35, !blocked);
                if (blocked) {
                    alternate = 1;
                }
                blocked = mover.isRightBlocked();
                controls.setEnabled(36, !blocked);
                if (blocked) {
                    alternate = 1;
                }
                if (alternate != 0) {
                    bossSprite = mover;
                    layoutMenu(controls);
                    setState(20);
                }
            }
            int tileX = pixelToTileX(mover.pixelX);
            int tileY = pixelToTileY(mover.pixelY);
            // The mover's tile is seeded with its full range before the budget spreads outward.
            collisionData[tileX][tileY] = (byte) mover.range;
            // Set only while the flood runs.
            requireVisible = true;
            targetSprite = mover;
            spreadCost(tileX, tileY);
            requireVisible = false;
        }
    }

    private void setCell(int col, int row, byte value) {
        // Out-of-map writes are ignored.
        if (isInsideMap(col, row)) {
            collisionData[col][row] = value;
        }
    }

    public final int getMoveCost(int col, int row) {
        return getCost(col, row, true);
    }

    public final int getCost(int col, int row, boolean z) {
        int cost = 10;
        // Statuses not listed cost 10. Statuses 6 to 9 cost 1000, which costAt treats as
        // impassable.
        switch (getTileStatus(col, row, z))
        {
        case 0: // '\0'
            cost = 10;
            break;
        case 1: // '\001'
            cost = 0;
            break;
        case 2: // '\002'
            cost = 20;
            break;
        case 5: // '\005'
            cost = 100;
            break;
        case 10: // '\n'
            cost = 100;
            break;
        case 4: // '\004'
            cost = 5;
            break;
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            cost = 1000;
            break;
        case 3: // '\003'
            cost = 100;
            break;
        }
        return cost;
    }

    private int costFor(Piece piece, int col, int row) {
        return costAt(piece, getMoveCost(col, row));
    }

    public static int costAt(Piece piece, int cost) {
        if (cost == 1000) return 1000;
        else {
            int adjustedCost;
            // Every step costs at least 10, and 1000 passes through unchanged so the budget always
            // goes negative. Example: cost 20 at moveSpeed 5 gives 25; cost 0 at moveSpeed 10
            // would give 0 and is raised to 10.
            if ((adjustedCost = 10 + cost - piece.moveSpeed) < 10) {
                return 10;
            }
            return adjustedCost;
        }
    }

    private void drawStatusBar(Graphics g)
    {
        drawWindow(g, 0, 120, 176, 90, 4); // lines for bottom text window

        if ((itemTable[activeTrigger][1] == 1))
        {
            g.drawImage(cellMarkImage, 10, 127, 36);
        }
        else
        {
            g.drawImage(cursorImage2, 166, 127, 40);
        }
    }

    private void drawFrame(Graphics g, int narrowx, int narrowy, int widex, int widey)
    {
        for (int i = 10; i < widex-10; i += 50)
        {
            g.drawImage(icons[9], narrowx + i, narrowy, 20);
        }
        g.drawImage(icons[6], narrowx, narrowy, 20);
        g.drawImage(icons[8], narrowx+widex, narrowy, 24);

        for (int i = 9; i < widey-19; i += 50)
        {
            g.drawImage(icons[4], narrowx, narrowy+i, 20);
        }
        for (int i = 9; i < widey-19; i += 50)
        {
            g.drawImage(icons[4], narrowx+widex, narrowy+i, 24);
        }
        // Anchor 36 is BOTTOM|LEFT, placed at the bottom of the 176 by 220 screen.
        g.drawImage(background, 0, 220, 36);
        // The clip is left on the play area for the drawing that follows.
        g.setClip(8, 9, 160, 192);
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        // Resets the clip first, because drawFrame and earlier panels leave it narrowed.
        g.setClip(0, 0, 176, 220);
        g.drawImage(icons[6], x, y, 20);
        g.drawImage(icons[5], x, y+h+0, 36);
        g.drawImage(icons[8], x+w+0, y, 24);
        g.drawImage(icons[7], x+w+0, y+h+0, 40);
        // Each edge is drawn clipped to its own strip, so the 50-pixel repeats do not overrun the
        // corners.
        g.setClip(x+10, y+0, w-20, 9);

        for (int i = 10; i < w-10; i += 50)
        {
            g.drawImage(icons[9], x+i, y, 20);
        }
        g.setClip(x+10, y+h-9, w-20, 9);

        for (int i = 10; i < w-10; i += 50)
        {
            g.drawImage(icons[2], x+i, y+h+0, 36);
        }
        g.setClip(x+0, y+9, 8, h-18);

        for (int i = 9; i < h-9; i += 50)
        {
            g.drawImage(icons[4], x, y+i, 20);
        }
        g.setClip(x+w-8, y+9, 8, h-18);

        for (int i = 9; i < h-9; i += 50)
        {
            g.drawImage(icons[4], x+w+0, y+i, 24);
        }
        // The clip is left on the interior; drawWindow restores full screen after the text.
        g.setClip(x+8, y+9, w-16, h-18);

        for (int j = x+8; j < x + w-8; j += 22)
        {
            for (int l = y+9; l < y + h-9; l += 22)
            {
                g.drawImage(icons[3], j, l, 20);
            }
        }
    }

    private void drawWindow(Graphics g, int x, int y, int w, int h, int textPosition) {
        drawPanel(g, x, y, w, h);
        // Anchor 1 centres the text, anchor 4 left-aligns it.
        if (textPosition == 1) {
            drawPage(g, x + w / 2, y + 17, 1);
        } else {
            drawPage(g, x + 10, y + 17, 4);
        }
        g.setClip(0, 0, 176, 220);
        // The arrows show only when there is more text above or below.
        if (scrollOffset > 0) {
            g.drawImage(icons[1], x+w-10, y+10, 24);
        }
        if (scrollOffset < scrollMax) {
            g.drawImage(icons[0], x+w-10, y+h-10, 40);
        }
    }

    private void drawTooltip(Graphics g, int id, int centerX, int centerY) {
        int width = lineWidth(id);
        int height = charHeight;
        // The panel is padded by 12 pixels around the measured text.
        drawPanel(g, centerX - width / 2 - 12, centerY - height / 2 - 12, width + 24, height + 24);
        drawBitmap(g, id, centerX - width / 2, centerY - height / 2, 4);
    }

    public final void drawLabel(Graphics g, int x, int y) {
        int width = panelWidth;
        int totalH = totalHeight();
        drawPanel(g, x - width / 2 - 10, y - totalH / 2 - 12, width + 20, totalH + 24);
        drawLines(g, x, y - totalH / 2, 0, panelHeight, 1);
    }

    public final void updateSelection() {
        int tileX = pixelToTileX(cursorX);
        int tileY = pixelToTileY(cursorY);
        Army army;
        int unit = (army = armies[activeLevel]).activeUnit; // the currently selected unit
        activeRecord = -1; // select any unit at cursor position
        int newState = 58;
        for (int k = 0; k < mapWidth2; k++)
        {
            Piece piece;
            // Visibility 0 means the tile is visible to side bonus2. Only the first live unit
            // found on the tile is taken.
            if (!(piece = units[k]).dead && piece.tileX == tileX && piece.tileY == tileY && armies[bonus2].visibility[tileX][tileY] == 0) {
                activeRecord = k; // select any unit at cursor position
                break;
            }
        }
        if (unit >= 0) // a unit is selected
        {
            if (activeRecord >= 0) // a unit is present at cursor
            {
                byte side;
                if ((side = units[activeRecord].side) == activeLevel || side == 2) {
                    cursorMode = CURSOR_SELECT;
                } else if ((units[unit].canTarget(units[activeRecord]))) { // can target the unit
                    cursorMode = CURSOR_ATTACK;
                } else {
                    cursorMode = CURSOR_BLOCKED;
                }
            } else if (getOverlayValue(tileX, tileY) == -1) {
                cursorMode = CURSOR_BLOCKED;
            }
        } else {
            cursorMode = CURSOR_SELECT;
        }
        if (army.getUnitCost(unit) < 0 && (!active || phase == 1))
        {
            newState = 65;
        }
        // Resumes from the previously chosen target, so repeated calls cycle through the targets.
        bonusTimer = findNextPiece(bonusTimer);
        bonusCount2 = 0;

        // Shadows the field. The loop steps through targets until the first one comes round again,
        // which findNextPiece guarantees because it scans every entry circularly.
        int bonusTimer = this.bonusTimer;
        if (bonusTimer >= 0)
        {
            // count the targets by cycling until the first one comes round again
            do
            {
                bonusCount2++;
                bonusTimer = findNextPiece(bonusTimer - 1);
            } while (this.bonusTimer != bonusTimer);
            // A target list overrides state 65.
            if (!active || phase != 2) {
                newState = 59;
            }
        }
        // nextState is not touched for side 1 in single-player, where that side is the Board army.
        if (gameState == 5 && (activeLevel != 1 || multiplayer) && !army.finished)
        {
            nextState = newState;
        }
    }

    /**
     * Searches downward with wraparound over at most mapHeight2 entries for a live, visible,
     * targetable piece on another side. Returns -1 when no unit is selected or no piece qualifies.
     */
    private int findNextPiece(int start) {
        int unit;
        if ((unit = armies[activeLevel].activeUnit) < 0) {
            return -1;
        }
        int count = 0;
        do
        {
            if (start < 0) {
                start = mapHeight2 - 1;
            }
            Piece piece;
            if (units[unit].side != (piece = units[start]).side &&
                    !piece.dead &&
                    armies[bonus2].visibility[piece.tileX][piece.tileY] == 0 &&
                    units[unit].canTarget(piece) ) {
                return start;
            }
            start--;
            count++;
        }
        while (count < mapHeight2);
        return -1;
    }

    private void drawBoard(Graphics g, int gridSize, int offX, int offY) {
        g.setColor(0x6A6652);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(backgroundImage2, offX, offY, 20);
        drawFrame(g, 0, 0, 176, 220);

        for (int side = 0; side <= 1; side++)
        {
            // draw an image at the army's location
            if (armies[side].selectedIndex >= 0 && (side == bonus2 || armies[bonus2].visibility[armies[side].tileX][armies[side].tileY] == 0)) {
                g.drawImage(icons[106 + armies[side].frame + side], offX + gridSize * armies[side].tileX, offY + gridSize * armies[side].tileY, 20);
                if (side == bonus2)
                {
                    if (side == 0) {
                        g.setColor(0xff);
                    } else {
                        g.setColor(0xff0000);
                    }
                    int kX = offX + gridSize * pixelToTileX(armies[bonus2].x);
                    int kY = offY + gridSize * pixelToTileY(armies[bonus2].y);
                    g.drawLine(kX, kY, kX + gridSize, kY + gridSize);
                    g.drawLine(kX + gridSize, kY, kX, kY + gridSize);
                }
            }
        }

        for (int i = 0; i < mapWidth2; i++)
        {
            // draw visible units
            if (armies[bonus2].visibility[units[i].tileX][units[i].tileY] == 0 && !units[i].dead)
            {
                if (units[i].side == 0) {
                    g.setColor(0xff);
                } else if (units[i].side == 1) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                if (i == armies[activeLevel].activeUnit)
                {
                    // The active unit's disc grows by highlightRadius on each side.
                    g.fillArc(offX + gridSize * units[i].tileX - highlightRadius, offY + gridSize * units[i].tileY - highlightRadius, gridSize-1 + highlightRadius + highlightRadius, gridSize-1 + highlightRadius + highlightRadius, 0, 360);
                }
                else
                {
                    g.fillArc(offX + gridSize * units[i].tileX, offY + gridSize * units[i].tileY, gridSize-1, gridSize-1, 0, 360);
                }
            }
        }

    }

    private void computeOffsets() {
        if (scrollX > 0) {
            // Centres the board inside the 160 by 192 play area; subtraction binds before the
            // shift. Example: boardHeight 12 gives (160 - 120) >> 1 = 20.
            offsetX = 160 - 10 * boardHeight >> 1;
        } else {
            // Otherwise the offset scales with scrollX.
            offsetX = armyBaseX * scrollX / mapWidth;
        }
        if (posY > 0) {
            offsetY = 192 - 10 * boardWidth >> 1;
        } else {
            offsetY = armyBaseY * posY / mapHeight;
        }
    }

}
