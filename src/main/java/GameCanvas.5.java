import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the board in 32 px tiles, scrolled by (armyBaseX, armyBaseY) in pixels, and
 * holds the board state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long clock;
    public int state;
    public int subState;
    public int nextState;
    public boolean paused;
    public int menuIndex = -1;
    public int menuOffset = 0;
    public int pendingIndex = -1;
    public int speed = 1;
    public int frameCount = 0;
    public int screenWidth;
    public int screenHeight;
    public boolean running = false;
    public Thread thread = null;
    public long lastTick;
    public int tickCount;
    public int turnCount;
    public Image[] icons;
    public Image backgroundImage;
    public Image epanelImage;
    public Image overlayImage;
    public int originX;
    public int originY;
    public int selection = 0;
    public short gridCol;
    public Army[] armies;
    public int level;
    public int levelDifficulty;
    public int turn = 0;
    public int boardWidth;
    public int boardHeight;
    public int boardTop;
    public int pixelY;
    public int armyBaseX;
    public int armyBaseY;
    public short pendingEffect;
    public int mapWidth;
    public int mapHeight;
    public short keyState = 0;
    public int hitCount;
    public int bonusCount;
    public int comboCount;
    public int marginBottom;
    public byte[][] terrain;
    public byte[][] collisionData;
    public int cursorX;
    public int cursorY;
    public byte cursorMode = 1;
    public int highlightRadius = 0;
    public int holdCount = 0;
    public Piece[] units = null;
    public int mapWidth2;
    public int mapHeight2;
    public int idleFrame;
    public boolean requireVisible = false;
    public byte[] loadedUnits = new byte[12];
    public int activeRecord = -1;
    public int bonusTimer = -1;
    public int bonusCount2 = 0;

    private void drawMap(Graphics graphics) {
        // Number of visible tiles (cols, rows) and the partial pixel offset
        // used to scroll the grid smoothly.
        int visibleW = 7;
        int visibleH = 8;
        // Sub-tile scroll offset. For example, armyBaseX 70 gives startTx 2 and offsetX 6, so the
        // first column is drawn at x = -6.
        int offsetX  = this.armyBaseX % 32;
        int offsetY  = this.armyBaseY % 32;

        int startTx = this.armyBaseX / 32;
        int startTy = this.armyBaseY / 32;
        // This shrinks the window so cell indexing stays on the board. Columns are bounded by
        // boardHeight and rows by boardWidth. For example, boardHeight 10 with startTx 5 gives
        // visibleW 5.
        if (startTx + visibleW >= this.boardHeight) visibleW = this.boardHeight - startTx;
        if (startTy + visibleH >= this.boardWidth)  visibleH = this.boardWidth  - startTy;

        // First pass: tiles whose cell in the viewing army's grid is non-zero,
        // drawn underneath the overlay image.
        int px = 0;
        int py = 0;
        // A non-zero cell in bg's grid marks a hidden tile. Those tiles are drawn before the
        // overlay image, so the overlay covers them.
        Army bg = this.armies[this.levelDifficulty];
        Army fg = this.armies[this.level];
        for (int x = 0; x < visibleW; ++x) {
            for (int y = 0; y < visibleH; ++y) {
                if (bg.cells[startTx+x][startTy + y] != 0)
                    drawTile(graphics, startTx + x, startTy + y, px - offsetX, py-offsetY);
                py += 32;
            }
            py = 0;
            px += 32;
        }

        // Overlay image, then the remaining tiles on top of it.
        graphics.drawImage(this.overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        px = 0;
        py = 0;
        for (int x = 0; x < visibleW; ++x) {
            for (int y = 0; y < visibleH; ++y) {
                if (bg.cells[startTx + x][startTy + y] == 0)
                    drawTile(graphics, startTx + x, startTy + y, px - offsetX, py-offsetY);

                if (fg.selectedUnit < 0) {
                    py += 32;
                } else {
                    // collisionData holds -1 for cells the overlay did not reach (see
                    // clearOverlay). The outline is drawn only when the viewing army is the one
                    // whose turn it is.
                    if (this.collisionData[startTx + x][startTy + y] > -1 && this.level == this.levelDifficulty) {
                        int limit;
                        // Cells below the selected unit's moveLimit are outlined in red with limit
                        // 0, so an edge appears only toward a neighbour that is -1 (unreached or
                        // off the map). Other cells are outlined in green with limit moveLimit, so
                        // an edge appears toward any neighbour below moveLimit. Together these
                        // outline each band's boundary.
                        if (this.collisionData[startTx + x][startTy + y] < this.units[this.armies[this.level].selectedUnit].moveLimit) {
                            graphics.setColor(0xff0000);
                            limit = 0;
                        } else {
                            graphics.setColor(0x6000);
                            limit = this.units[this.armies[this.level].selectedUnit].moveLimit;
                        }

                        if (getOverlayValue(startTx + x - 1, startTy + y) < limit) {
                            graphics.drawLine(px - offsetX, py - offsetY, px - offsetX, (py - offsetY) + 32 - 1);
                        }

                        if (getOverlayValue(startTx + x + 1, startTy + y) < limit) {
                            graphics.drawLine((px + 32) - offsetX - 1, py - offsetY, (px + 32) - offsetX - 1, (py - offsetY) + 32 - 1);
                        }

                        if (getOverlayValue(startTx + x, startTy + y - 1) < limit) {
                            graphics.drawLine(px - offsetX, py - offsetY, (px-offsetX) + 32 - 1, py - offsetY);
                        }

                        if (getOverlayValue(startTx + x, startTy + y + 1) < limit) {
                            graphics.drawLine(px - offsetX, (py - offsetY) + 32 - 1, (px - offsetX) + 32 - 1, (py - offsetY) + 32 - 1);
                        }
                    }
                    py += 32;
                }
            }
            py = 0;
            px += 32;
        }

        // Edge marker on hidden tiles that border a visible one.
        px = 0;
        for (int x = 0; x < visibleW; ++x) {
            for (int y = 0; y < visibleH; ++y) {
                // Neighbours are checked only inside the visible window, so tiles on the window
                // edge are compared inward only. The marker is shifted 4 px up and left.
                if (bg.cells[startTx + x][startTy + y] != 0 && ((x - 1 >= 0 && armies[this.levelDifficulty].cells[startTx + x - 1][startTy + y] == 0) || (x + 1 < visibleW && armies[this.levelDifficulty].cells[startTx + x + 1][startTy + y] == 0) || (y - 1 >= 0 && armies[this.levelDifficulty].cells[startTx + x][startTy + y - 1] == 0) || (y + 1 < visibleH && armies[this.levelDifficulty].cells[startTx + x][startTy + y + 1] == 0))) {
                    graphics.drawImage(this.icons[127], (px - offsetX) - 4, (py - offsetY) - 4, Graphics.LEFT | Graphics.TOP);
                }
                py += 32;
            }
            py = 0;
            px += 32;
        }

        // Units are drawn from the highest index down, so lower indices end up on top. Dead units
        // leave a remains icon, and the selected unit is skipped.
        for (int t = this.mapWidth2 - 1; t >= 0; --t) {
            if (t != fg.selectedUnit) {
                Piece u;
                if ((u = this.units[t]).dead && bg.cells[u.tileX][u.tileY] == 0) {
                    int icon = 115;
                    if (u.variant == 0) icon = 207;
                    graphics.drawImage(this.icons[icon], u.pixelX - this.armyBaseX + 16, u.pixelY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Markers of this army's positions, and of the opponent's where flagged.
        Army opponent = bg.getOpponent();
        // Each army has 20 position slots, the same count used by refreshSelection.
        for (int t = 20-1; t >= 0; --t) {
            this.drawTileMarker(graphics, bg, t, (startTx), (startTy), visibleW, visibleH);
            if (opponent.highlighted[t]) {
                this.drawTileMarker(graphics, opponent, t, startTx, startTy, visibleW, visibleH);
            }
        }

        for (int t = this.mapWidth2 - 1; t >= 0; --t) {
            Piece u;
            if (!(u = this.units[t]).dead && bg.cells[u.tileX][u.tileY] == 0) {
                if (u.variant == 0) {
                    if (u.attacking) {
                        graphics.drawImage(this.icons[u.iconBase + Piece.attackFrames[u.direction]], u.pixelX - this.armyBaseX + 16, u.pixelY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (u.walking) {
                        // idleFrame is shared by all walking units and advances once per walking
                        // unit drawn, cycling through 0..3.
                        ++this.idleFrame;
                        if (this.idleFrame > 3) {
                            this.idleFrame = 0;
                        }
                        graphics.drawImage(this.icons[u.iconBase + Piece.walkFrames[u.direction >> 1] + this.idleFrame], u.pixelX - this.armyBaseX + 16, u.pixelY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(this.icons[u.iconBase + u.frameOffset], u.pixelX - this.armyBaseX + 16, u.pixelY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    graphics.drawImage(this.icons[u.iconBase + u.frameOffset], u.pixelX - this.armyBaseX + 16, u.pixelY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.level == this.levelDifficulty && u.armyIndex == this.levelDifficulty && !u.walking) {
                    if (!u.acted && t != bg.selectedUnit) {
                        graphics.drawImage(this.icons[114], u.pixelX - this.armyBaseX+32, u.pixelY - this.armyBaseY, Graphics.TOP | Graphics.RIGHT);
                    }

                    // highlightRadius cycles through 0, 1 and 2, so this marker shows on 0 and 2,
                    // which is two thirds of the time.
                    if (t == bg.selectedUnit && this.highlightRadius%2 == 0) {
                        graphics.drawImage(this.icons[113], u.pixelX - this.armyBaseX+32, u.pixelY - this.armyBaseY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }

        // Health bars: a black backing bar for every unit, then blue for the first
        // army, red for the second and gray for the rest.
        graphics.setColor(0);
        for (int t = this.mapWidth2 - 1; t >= 0; --t) {
            this.drawHealthBar(graphics, bg, t, 31);
        }

        graphics.setColor(172);
        // armies[0]'s pieces are taken to occupy indices 0..pieceCount-1, and armies[1]'s start at
        // firstPiece.
        for (int t = this.armies[0].pieceCount - 1; t >= 0; --t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        graphics.setColor(0xac0000);
        for (int t = this.armies[1].firstPiece; t < this.armies[1].firstPiece + this.armies[1].pieceCount; ++t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        graphics.setColor(0xaaaaaa);
        // Indices from mapHeight2 up to mapWidth2 - 1 get gray bars.
        for (int t = this.mapHeight2; t < this.mapWidth2; ++t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        for (int a = 0; a <= 1; ++a) {
            Army army;
            // Only the first two armies have a marker, and only when owner is 0 or more. While
            // flashTimer is positive, the flash icons replace the normal ones.
            if ((army = this.armies[a]).owner >= 0) {
                int x = army.pixelX - this.armyBaseX + 16;
                int y = army.pixelY - this.armyBaseY + 16;
                if (army.flashTimer > 0) {
                    if (army.owner == 1) {
                        graphics.drawImage(this.icons[123], x, y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(this.icons[122], x + 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (army.owner == 1) {
                    graphics.drawImage(this.icons[126], x, y, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(this.icons[125], x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Range indicator: red markers on enemies inside that range and a circle
        // radius for the selected unit.
        if ((this.gridCol & 128) != 0 && (this.level == this.levelDifficulty)) {
            int unitIdx;
            if ((unitIdx = this.activeRecord) < 0)  unitIdx = this.armies[this.level].selectedUnit;

           Piece selected;
            if (unitIdx >= 0 && !(selected = this.units[unitIdx]).dead && bg.cells[selected.tileX][selected.tileY] == 0) {
                int range = selected.range;
                graphics.setColor(0xff0000);
                for (int t = 0; t < this.mapHeight2 ; ++t) {
                    Piece u;
                    if (t != unitIdx && !(u = this.units[t]).dead && selected.armyIndex != u.armyIndex && (bg.cells[u.tileX][u.tileY] == 0) && selected.inRangeOf(u)
                       ) {
                       this.drawCursorAt(graphics, u.pixelX, u.pixelY);
                    }
                }
                int radius;
                // The radius is range * 32 px. drawArc takes a bounding box, so the box is offset
                // by the radius from the tile centre. For example, range 3 gives radius 96 and a
                // box 192 px wide.
                graphics.drawArc(selected.pixelX - this.armyBaseX + 16 - (radius = range * 32), selected.pixelY - this.armyBaseY + 16 - radius, radius + radius, radius + radius, 0, 360);
            }
        }

        graphics.setColor(0xffffff);

        // Cursor: corner brackets around the cursor tile by default, a target marker
        // in mode 2 and an animation in mode 3; nothing in mode 0.
        if (this.level == this.levelDifficulty || this.cursorMode == 2) {
            switch (this.cursorMode) {
            case 0:
                break;
            default:
                int x = this.cursorX - this.armyBaseX;
                int y = this.cursorY - this.armyBaseY;
                // The 8 px corner brackets are pushed outward by highlightRadius (0..2), which
                // makes them pulse.
                graphics.drawLine(x - this.highlightRadius, y - this.highlightRadius, x + 8 - this.highlightRadius, y - this.highlightRadius);
                graphics.drawLine(x - this.highlightRadius, y - this.highlightRadius, x - this.highlightRadius, y - this.highlightRadius + 8);
                graphics.drawLine(x - this.highlightRadius, y + this.highlightRadius + 32, x + 8 - this.highlightRadius, y + this.highlightRadius + 32);
                graphics.drawLine(x - this.highlightRadius, y + this.highlightRadius + 32, x - this.highlightRadius, y + this.highlightRadius - 8 + 32);
                graphics.drawLine(x + this.highlightRadius + 32, y - this.highlightRadius, x + 32 - 8 + this.highlightRadius, y - this.highlightRadius);
                graphics.drawLine(x + this.highlightRadius + 32, y - this.highlightRadius, x + 32 + this.highlightRadius, y - this.highlightRadius + 8);
                graphics.drawLine(x + this.highlightRadius + 32, y + this.highlightRadius + 32, x + 32 - 8 + this.highlightRadius, y + 32 + this.highlightRadius);
                graphics.drawLine(x + this.highlightRadius + 32, y + this.highlightRadius + 32, x + 32 + this.highlightRadius, y + this.highlightRadius + 32 - 8);
                break;
            case 2:
                graphics.setColor(0xff0000);
                this.drawCursorAt(graphics, this.cursorX, this.cursorY);
                break;
            case 3:
                // holdCount cycles through 0..3, so holdCount/2 shows icons 131, 131, 132, 132,
                // each frame lasting two draws.
                ++this.holdCount;
                if (this.holdCount > 3) {
                    this.holdCount = 0;
                }
                graphics.drawImage(this.icons[131 + this.holdCount/2], this.cursorX - this.armyBaseX + 16, this.cursorY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }


        if (this.bonusTimer >= 0 && (this.level == this.levelDifficulty)) {
            graphics.drawImage(this.epanelImage, 176, 180, Graphics.TOP | Graphics.RIGHT);
           // The ones digit is drawn at x 163 and the tens digit at x 151.
           this.drawNumber(graphics, this.bonusCount2%10, 163, 184, 4);
           this.drawNumber(graphics, this.bonusCount2/10, 151, 184, 4);
        }
    }

    private void drawTileMarker(Graphics graphics, Army army, int index, int startTx, int startTy, int visibleW, int visibleH) {
        if (!army.captured[index]) {
           byte coord;
            // positions holds tile coordinates, and the marker is drawn only inside the visible
            // tile window.
            if ((coord = army.positions[index][0]) >= startTx && coord < startTx + visibleW) {
                if ((coord = army.positions[index][1]) >= startTy && coord < startTy + visibleH) {
                    graphics.drawImage(this.icons[124], this.tileToPixelX(army.positions[index][0]) - this.armyBaseX + 16, this.tileToPixelY(army.positions[index][1]) - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void drawHealthBar(Graphics graphics, Army army, int index, int fixedWidth) {
       Piece unit;
        if (!(unit = this.units[index]).dead) {
            if (army.cells[unit.tileX][unit.tileY] == 0) {
                if (fixedWidth < 0) {
                    // The bar width is scaled to hp. For example, hp 5 with maxHp 10 gives 31 * 5
                    // / 10 = 15 px. maxHp must be non-zero.
                    fixedWidth = 31 * unit.hp / unit.maxHp;
                }

                // The bar sits 3 px above the tile and is inset 1 px from its left edge.
                graphics.fillRect(unit.pixelX - this.armyBaseX + 1, unit.pixelY - this.armyBaseY - 3, fixedWidth, 3);
            }
        }
    }

    private void drawCursorAt(Graphics graphics, int mapX, int mapY) {
        graphics.drawImage(this.icons[134], mapX - this.armyBaseX + 16, mapY - this.armyBaseY + 16, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void setModeFlags(short newKeys) {
        // XOR of the old and new key masks yields every key that changed, both presses and
        // releases, and those bits are merged into pendingEffect.
        this.applyDirFlags((short)(this.keyState ^ newKeys));

        // When only the low four direction bits (or none) are set, the cursor goes back to the
        // corner-bracket mode.
        if (newKeys <= 15) {
            this.cursorMode = 1;
        }
        this.keyState = newKeys;
    }

    private void updateCursor() {
        // highlightRadius steps through 0..2, advancing once every 150 clock units.
        this.highlightRadius = (int)(clock / 150L % 3L);
        if ((this.pendingEffect & 15) != 0) {

            if ((this.pendingEffect & 1) != 0) {
                // The cursor moves 10 px per call along each pending axis.
                this.cursorX -= 10;
            } else if ((this.pendingEffect & 2) != 0) {
                this.cursorX += 10;
            }

            if ((this.pendingEffect & 4) != 0) {
                this.cursorY -= 10;
            } else if ((this.pendingEffect & 8) != 0) {
                this.cursorY += 10;
            }

            this.centerView(this.cursorX, this.cursorY);
            // Once the pressed keys differ from the pending directions, each axis stops at the
            // next tile edge. The cursor moves 10 px per call, so "% 32 < 10" catches every
            // boundary crossing exactly once. For example, cursorX 70 gives 70 % 32 = 6, which
            // snaps to 64.
            if (this.pendingEffect != this.keyState) {
                if (this.cursorX % 32 < 10 && this.pendingEffect != 0) {
                    this.pendingEffect &= -2;
                    this.pendingEffect &= -3;
                    this.cursorX = this.tileToPixelX(this.pixelToTileX(this.cursorX));
                }

                if (this.cursorY % 32 < 10 && this.pendingEffect != 0) {
                    this.pendingEffect &= -5;
                    this.pendingEffect &= -9;
                   this.cursorY = this.tileToPixelY(this.pixelToTileY(this.cursorY));
                }
            }

            // Selection is updated only after every direction bit has been cleared, that is, after
            // the cursor has settled on a tile.
            if (this.pendingEffect == 0) {
                this.updateSelection();
            }
        }
    }

    private void applyDirFlags(short dirMask) {
        // Bits as used by updateCursor: 1 is left, 2 is right, 4 is up and 8 is down. A newly set
        // direction clears its opposite, so each axis has at most one pending direction.
        this.pendingEffect |= (short)(dirMask & 0x0F);

        if ((dirMask & 0x01) != 0) {
            this.pendingEffect &= ~0x02;
        } else if ((dirMask & 0x02) != 0) {
            this.pendingEffect &= ~0x01;
        }

        if ((dirMask & 0x04) != 0) {
            this.pendingEffect &= ~0x08;
            return;
        }

        if ((dirMask & 0x08) != 0) {
            this.pendingEffect &= ~0x04;
        }
    }

    // ---- Camera + cursor helpers ------------------------------------

    /** Move the cursor to (x, y) and scroll the camera to keep it visible. */
    public final void centerView(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;

        // Clamp the cursor to the world bounds.
        this.cursorX = this.clampToWorldX(this.cursorX);
        this.cursorY = this.clampToWorldY(this.cursorY);

        // Pan the camera if the cursor is too close to any edge of the viewport.
        if (this.cursorX - this.armyBaseX < this.hitCount)     this.armyBaseX = this.cursorX - this.hitCount;
        if (this.cursorX > this.armyBaseX + this.bonusCount)   this.armyBaseX = this.cursorX - this.bonusCount;
        if (this.cursorY - this.armyBaseY < this.comboCount)   this.armyBaseY = this.cursorY - this.comboCount;
        if (this.cursorY > this.armyBaseY + this.marginBottom) this.armyBaseY = this.cursorY - this.marginBottom;

        this.armyBaseX = this.clampViewX(this.armyBaseX);
        this.armyBaseY = this.clampViewY(this.armyBaseY);
    }

    /**
     * Slide the view one step toward (tx, ty); returns true when reached.
     */
    public final boolean moveCursorToward(int tx, int ty, int speed) {
        int gx = tileToPixelX(tx);
        int gy = tileToPixelY(ty);
        int dx = sign(gx - this.cursorX);
        int dy = sign(gy - this.cursorY);
        int nx = this.cursorX + speed * dx;
        int ny = this.cursorY + speed * dy;
        // Once the remaining distance is at most speed, the cursor snaps onto the target, so it
        // never overshoots.
        if (Math.abs(gx - nx) <= speed) nx = gx;
        if (Math.abs(gy - ny) <= speed) ny = gy;
        this.centerView(nx, ny);
        // The return value compares against the unclamped step, not against the cursor after
        // centerView.
        return gx == nx && gy == ny;
    }

    private int clampToWorldX(int x) {
        if (x < 0) return 0;
        // The limit is the left edge of the last tile, so the cursor's 32 px tile stays inside the
        // world.
        if (x > this.boardTop - 32) return this.boardTop - 32;
        return x;
    }

    private int clampToWorldY(int y) {
        if (y < 0) return 0;
        if (y > this.pixelY - 32) return this.pixelY - 32;
        return y;
    }

    private int clampViewX(int x) {
        if (x < 0) return 0;
        if (x > this.mapWidth) return this.mapWidth;
        // Non-negative odd offsets are rounded up to even. For example, 37 becomes 38.
        return x + x%2;
    }

    private int clampViewY(int y) {
        if (y < 0) return 0;
        if (y > this.mapHeight) return this.mapHeight;
        return y + y%2;
    }

    /** Clamps 'col' to [0, boardHeight - 1] — the legal tile-column range. */
    public final int clampColumn(int col) {
        if (col < 0) {
            return 0;
        }
        if (col >= this.boardHeight) {
            return this.boardHeight - 1;
        }
        return col;
    }

    /** Clamps 'row' to [0, boardWidth - 1] — the legal tile-row range. */
    public final int clampRow(int row) {
        if (row < 0) {
            return 0;
        }
        if (row >= this.boardWidth) {
            return this.boardWidth - 1;
        }
        return row;
    }

    // ---- Pixel <-> tile conversions ---------------------------------
    // TILE = 32 px

    public static int tileToPixelX(int tx) { return 32*tx; }
    public static int tileToPixelY(int ty) { return 32*ty; }
    /**
     * Integer division truncates toward zero, so these conversions hold only for non-negative
     * pixels. For example, 70 gives tile 2.
     */
    public static int pixelToTileX(int px) { return px/32; }
    public static int pixelToTileY(int py) { return py/32; }

    public final int tileToScreenX(int tx) { return 32*tx - this.armyBaseX; }
    public final int tileToScreenY(int ty) { return 32*ty - this.armyBaseY; }

    /**
     * Rounds down to a tile origin. For example, 70 becomes 64.
     */
    public static int snapToTileX(int px) { return (px / 32) * 32; }
    public static int snapToTileY(int py) { return (py / 32) * 32; }

    public final int getCursorTileX() { return this.cursorX / 32; }
    public final int getCursorTileY() { return this.cursorY / 32; }

    public final boolean isInsideMap(int x, int y) {
        if (x >= 0 && x < this.boardHeight && y >= 0 && y < this.boardWidth) {
            return true;
        }
        return false;
    }

    // ---- Region helpers (flood these markers across connected cells) -

    public final void highlightArea(int x, int y) {
        // Each visited cell changes from 17..19 (type 5) to 20..22 (type 4). It then fails the
        // type test, which is what ends the recursion. Recursion depth grows with the region size.
        if (getTileType(x, y) != 5)
            return;

       switch (this.terrain[x][y]) {
            case 17:
                this.terrain[x][y] = 20;
                break;
            case 18:
                this.terrain[x][y] = 21;
                break;
            case 19:
                this.terrain[x][y] = 22;
                break;
        }
        this.highlightArea(x + 1, y);
        this.highlightArea(x - 1, y);
        this.highlightArea(x, y - 1);
        this.highlightArea(x, y + 1);
    }

    public final void refreshSelection(int tx, int ty) {
        // This turns the connected 20..22 region back into 17..19 (type 4 to type 5) before
        // scanning units and positions on type 5 tiles.
        this.unhighlightArea(tx, ty);
        for (int t = 0; t < this.mapWidth2; ++t) {
            if (getTileType(this.units[t].tileX, this.units[t].tileY) == 5) {
                // Every unit standing on a type 5 tile is handed to the current army's addUnit.
                this.armies[this.level].addUnit(this.units[t]);
            }
        }

        for (int a = 0; a < this.armies.length; ++a) {
            for (int t = 0; t < 20; ++t) {
                if (!this.armies[a].captured[t]) {
                    // Uncaptured positions of every army that lie on type 5 tiles are marked
                    // captured. Once captured, a position is skipped by drawTileMarker.
                    if (getTileType(this.armies[a].positions[t][0], this.armies[a].positions[t][1]) == 5) {
                        this.armies[a].captured[t] = true;
                    }
                }
            }
        }
    }

    private void unhighlightArea(int x, int y) {
        if (getTileType(x, y) != 4)
            return;

        switch (this.terrain[x][y]) {
        case 20:
            this.terrain[x][y] = 17;
            break;
        case 21:
            this.terrain[x][y] = 18;
            break;
        case 22:
            this.terrain[x][y] = 19;
            break;
    }

        this.unhighlightArea(x - 1, y);
        this.unhighlightArea(x + 1, y);
        this.unhighlightArea(x, y - 1);
        this.unhighlightArea(x, y + 1);
    }

    /** Returns the *tile type* at (x, y). Returns 6 for off-map or blocked cells. */
    public final int getTileStatus(int x, int y, boolean withUnits) {
        // 6 means unusable. It is returned for off-map tiles, blocked tiles, tiles the opponent
        // can reach within moveRange, and, when withUnits is set, occupied tiles.
        if (!this.isInsideMap(x, y)) {
            return 6;
        }
        if (this.armies[this.level].isBlocked(x, y)) {
            return 6;
        }

        if ((this.armies[this.level].getOpponent()).canReach(x, y, this.armies[this.level].moveRange)) {
            return 6;
        }

        if (withUnits && this.findUnitAt(x, y) != null) {
            return 6;
        }

        return getTileType(x, y);
    }

    private int getTileType(int x, int y) {
        if (!this.isInsideMap(x, y)) return 6;

       int v;
        // Math.abs makes the terrain byte's sign irrelevant. Both 23..32 and 33..34 map to type 0,
        // and any unlisted value maps to 6.
        if ((v = Math.abs(this.terrain[x][y])) >= 17 && v <= 19) return 5;
        if (v >= 20 && v <= 22) return 4;
        if (v >= 23 && v <= 32) return 0;
        if (v >= 33 && v <= 34) return 0;
        if (v >= 35 && v <= 38) return 7;
        if (v >= 39 && v <= 49) return 1;
        if (v >= 50 && v <= 76) return 3;
        if (v >= 77 && v <= 87) return 2;
        if (v >= 88 && v <= 95) return 9;
        if (v >= 96 && v <= 100) return 10;
        return 6;
    }

    public final Piece findUnitAt(int x, int y) {
        for (int t = 0; t < this.mapWidth2; ++t) {
            Piece u;
            // Returns the first living unit in index order. When requireVisible is set, a unit
            // counts only if its tile is zero in the current army's grid.
            if (!(u = this.units[t]).dead && x == u.tileX && y == u.tileY && (!this.requireVisible || this.armies[this.level].cells[x][y] == 0)) {
                return u;
            }
        }
        return null;
    }

    public final void clearOverlay() {
        for (int x = this.boardHeight - 1; x >= 0; --x) {
            for (int y = this.boardWidth - 1; y >= 0; --y) {
                // -1 is also what getOverlayValue returns off the map, so outlines close along the
                // board border.
                this.collisionData[x][y] = (byte) -1;
            }
        }
    }

    /** Returns the overlay byte at (x, y), or -1 if outside the map. */
    public final byte getOverlayValue(int x, int y) {
        if (this.isInsideMap(x, y)) {
            return this.collisionData[x][y];
        }
        return -1;
    }

    // ---- Unit data reading -------------------------------------------

    private void readUnit(DataInputStream in, int slot, byte armyIndex) throws Exception {
        // The stream order is fixed: kind, tx, ty, hp, direction.
        byte kind = in.readByte();
        byte tx = in.readByte();
        byte ty = in.readByte();
        byte hp = in.readByte();
        byte direction = in.readByte();
        this.units[slot].applyData(tx, ty, kind, hp, armyIndex, direction);

        // Units with armyIndex 2 are not placed into any army's grid.
        if (armyIndex != 2) {
            this.armies[armyIndex].placeUnit(tx, ty, this.units[slot].strength);
        }
        // The piece's slot value indexes the 12-entry loadedUnits array.
        this.loadedUnits[this.units[slot].slot] = 1;
    }
}
