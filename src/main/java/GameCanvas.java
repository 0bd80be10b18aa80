import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint draws according to gameState, and updateState advances it. In online games, updateState
 * also drives periodic requests through connection.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * All timers in this class compare against this value in milliseconds.
     */
    public static long clock;
    public int offsetX;
    public int offsetY;
    public int cursor;
    public boolean busy;
    public boolean busy2 = false;
    public int pendingChoice = -1;
    public int focusPiece = 0;
    public int clickCount = 0;

    public int frameCounter;
    public long lastTick;
    public int gameState;
    public int fallbackScreen;

    public int frameCount;
    private long[][] frameTable;

    public Image icons[];
    public Image logoImage;
    public Image backgroundImage;
    public Image cursorImage;
    public Image fontImage;
    public Image overlayImage;
    public int loadIndex;

    public int loadProgress = 0;
    public short gridCol;
    public short mask;
    public Army[] armies;
    public int activeLevel;
    public int bonus2;

    public Menu mainMenu;
    public Menu optionsMenu;
    public Menu controls;

    public Menu creditsScreen;
    public Menu aboutMenu;
    public Menu currentMenu;
    public int choice = 0;

    public int boardX;

    public int boardHeight;
    public int x;
    public int targetX;
    public int targetY;
    public int cursorX;
    public int cursorY;
    public Piece[] units = null;

    public boolean multiplayer;
    public boolean closing;
    public boolean active;

    public String playerName = "";
    public String chatMessage;
    public String savedName;
    public String lastName;
    public String footerText;

    public String headerText;
    public String detailText;
    public int bonus;
    public boolean musicMuted = false;
    public byte phase;
    public long bonusValue;
    /**
     * This is the polling and timeout interval in milliseconds, used by states 63 and 65 and by
     * the online polling block.
     */
    public int intervalMs = intervalSeconds[intervalIndex] * 1000;
    public long lastActionTime;
    public long lastSaveTime;
    public long endStamp;
    public Connection connection;
    public long animTime;

    public boolean gameOver;
    public int goalCount = 0;
    public boolean dirty;
    public boolean needsRepaintAll;
    public int frameIndex;
    /**
     * Starts at the bottom of animFrame's 4..6 cycle.
     */
    public int animFrame = 4;
    public long lastSaveTime2;
    public boolean exitRequested;
    public int activeRecord = -1;
    public int charWidth;
    public int charHeight;
    public int panelWidth;
    public int panelHeight;

    public final void paint(Graphics graphics) {
        // The clip is reset every paint because some branches narrow it, such as state 44's top
        // half. Without the reset, that clip would carry into the next frame.
        graphics.setClip(0, 0, 176, 220);
        switch (gameState) {
            case 2:
            case 19:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(logoImage, 88, 110, 3);
                if (gameState == 2) {
                    graphics.setColor(0x000000);
                    // frameCounter must be nonzero here. With loadProgress 45 of 90, this shows
                    // 50% and the bar fills 44 of 88 pixels.
                    graphics.drawString((new StringBuffer()).append(loadProgress * 100 / frameCounter).append("%").toString(), 75, 183, 0);
                    graphics.drawRect(42, 165, 91, 7);
                    graphics.setColor(0x0000bb);
                    graphics.fillRect(44, 167, 88 * loadProgress / frameCounter, 4);
                }
                break;
            case 3:
                graphics.drawImage(backgroundImage, 0, 0, 20);
                break;

            case 4:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 220);
                drawTooltip(graphics, 162, 88, 110);
                break;
            case 5:
                drawMap(graphics);
                armies[activeLevel].draw(graphics, icons);
                if (active) {
                    if (phase == 2) {
                        drawPanel(graphics, 0, 0, 176, 30);
                        drawBitmap(graphics, 149, 88, 9, 1);
                    } else if (phase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(fontImage, 144, 0, 24);
                        // Remaining time of the five-minute limit, shown as m:ss
                        int i = (int) (300000L - (clock - animTime));
                        int j = i / 1000;
                        int k = j / 60;
                        j -= k * 60;
                        drawNumber(graphics, k, 103, 4, 4);
                        drawText(graphics, ":", 103 + charWidth - 2, 3, 4);
                        // Seconds below 10 get a leading zero so the display always shows two
                        // digits.
                        if (j > 9) {
                            drawNumber(graphics, j, 103 + charWidth * 2 - 6, 4, 4);
                        } else {
                            drawNumber(graphics, 0, 103 + charWidth * 2 - 6, 4, 4);
                            drawNumber(graphics, j, 103 + charWidth * 3 - 7, 4, 4);
                        }
                    }
                }
                break;

            case 11:
            case 47:
            case 48:
                if (needsRepaintAll) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                }
                // f runs from -16 at no progress to 16 when loadProgress reaches frameCounter.
                int f = (loadProgress * 32) / frameCounter - 16;
                graphics.drawImage(icons[15], 88, 220, 33);
                graphics.setColor(0x000000);
                // The needle's tip sits on a circle of squared radius 360 and its base at half
                // that offset, so it sweeps left to right as loading advances. With f = -16 the
                // height is isqrt(104) = 10; with f = 0 it is isqrt(360) = 18. The value under the
                // root stays positive only while loadProgress does not exceed frameCounter (|f| ≤
                // 16).
                graphics.drawLine(88 + f / 2, 220 - (isqrt(9 * 40 - f * f) >> 1) - 21, 88 + f, 220 - isqrt(9 * 40 - f * f) - 21);
                if (needsRepaintAll) {
                    drawPanel2(graphics, 0, 0, 176, 170);
                }
                if (gameState == 47) {
                    drawTooltip(graphics, 162, 88, 110);
                }
                break;

            case 6:
            case 7:
            case 98:
                graphics.drawImage(backgroundImage, 0, 0, 20);
                graphics.drawImage(overlayImage, 0, 0, 20);
                drawWindow(graphics, 0, 0, 176, 220, 1);
                break;
            case 1:
            case 30:
                if (dirty) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    drawMenu(graphics, mainMenu, 176 - mainMenu.width + boardX, 95, false);
                }
                break;
            case 50:
                if (dirty) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    drawMenu(graphics, currentMenu, 181 - currentMenu.width, 95, false);
                    if (playerName.length() > 0) {
                        drawPanel(graphics, 20, 0, 136, 30);
                        drawText(graphics, playerName, 88, 9, 1);
                    }
                }
                break;

            case 21:
                if (dirty) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    graphics.drawImage(overlayImage, 0, 0, 20);
                    drawMenu(graphics, creditsScreen, 176 - creditsScreen.width, 95, false);
                }
                break;
            case 24:
            case 36:
            case 45:
            case 49:
                if (dirty) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    drawMenu(graphics, currentMenu, 181 - currentMenu.width, 95, false);
                }
                break;

            case 25:
                graphics.drawImage(backgroundImage, 0, 0, 20);
                drawLabel(graphics, 88, 110);
                break;

            case 20:
                if (dirty) {
                    drawMap(graphics);
                    drawMenu(graphics, controls, 10, 10, false);
                }
                break;

            case 26:
                drawMap(graphics);
                drawTooltip(graphics, 161, 88, 110);
                break;

            case 22:
                if (dirty) {
                    drawMap(graphics);
                    drawMenu(graphics, optionsMenu, 10, 10, false);
                }
                break;
            case 23:
            case 101:
            case 102:
                if (dirty) {
                    drawMenu(graphics, currentMenu, 40, 40, false);
                }
                break;
            case 28:
                drawBoard(graphics, 10, 8 + offsetX, 9 + offsetY);
                graphics.setColor(0xffffff);
                // Coordinates are scaled by 10/32 to match the cell size of 10 passed to
                // drawBoard. For example, 64 maps to 20.
                graphics.drawRect(8 + offsetX + (targetX * 10 / 32), 9 + offsetY + (targetY * 10 / 32), 54, 67);
                break;
            case 34:
                // activeRecord must hold a valid index into units before state 34 is shown; its
                // initial -1 would throw here.
                Piece piece = units[activeRecord];
                drawPanel(graphics, 0, 0, 176, 220);
                int pos = 25 + totalHeight();
                int valueX = 176 - charWidth * 2 - 22;
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(15, pos - 7, 146, 1);
                graphics.drawLine(valueX, pos - 2 + charHeight, valueX + 5, pos);
                graphics.setColor(0xff00);
                // maxHealth must be nonzero. Health 30 of 60 fills 71 of the 143-pixel bar.
                graphics.fillRect(15 + 2, pos + 17, 143 * piece.health / piece.maxHealth, 4);
                graphics.setColor(0);
                graphics.drawRect(15, pos + 15, 146, 7);
                graphics.fillRect(15, pos + 15 + 12, 146, 1);
                drawPage(graphics, 88, 15, 1);
                drawBitmap(graphics, 60 + 20, 22, pos, 4);
                drawNumber(graphics, piece.health, valueX, pos, 8);
                drawNumber(graphics, piece.maxHealth, valueX + 5, pos, 4);
                pos += 32;
                for (int j8 = 0; j8 < 8; j8++) {
                    drawBitmap(graphics, 72 + j8, 136, pos + j8 * 12, 8);
                }
                drawNumber(graphics, piece.attack, 134, pos + 0, 4);
                drawNumber(graphics, piece.defense, 134, pos + 12, 4);
                drawNumber(graphics, piece.movement, 134, pos + 24, 4);
                drawNumber(graphics, piece.range, 134, pos + 36, 4);
                drawNumber(graphics, piece.resistances[0], 134, pos + 48, 4);
                drawNumber(graphics, piece.resistances[1], 134, pos + 60, 4);
                drawNumber(graphics, piece.resistances[2], 134, pos + 72, 4);
                drawNumber(graphics, piece.experience, 134, pos + 84, 4);
                break;

            case 35:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawLabel(graphics, 88, 110);
                break;

            case 39:
            case 42:
            case 46:
                drawMap(graphics);
                drawLabel(graphics, 88, 110);
                break;

            case 43:
                drawMap(graphics);
                drawLabel(graphics, 88, 110);
                break;

            case 44:
                if (needsRepaintAll) {
                    int nn = cursorImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawPanel2(graphics, 0, nn - 9, 176, 220 - nn + 9);
                    // The clip limits the cursor image to the top half of the screen.
                    graphics.setClip(0, 0, 176, 110);
                    graphics.drawImage(cursorImage, 88, 0, 17);
                }
                break;

            case 51:
                if (dirty) {
                    paintMenu(graphics);
                }
                break;
            case 52:
                if (dirty) {
                    paintMenu(graphics);
                    drawMenu(graphics, aboutMenu, 88 - aboutMenu.width / 2, 110 - aboutMenu.height / 2, true);
                }
                break;

            case 53:
                if (dirty) {
                    drawListMenu(graphics, currentMenu, 2, true, 18, 1);
                    drawText(graphics, footerText, 88, 13, 1);
                    drawText(graphics, playerName, 15, 175, 4);
                    drawText(graphics, savedName, 161, 175, 8);
                    drawBitmap(graphics, 132, 15, 175 + charHeight, 4);
                    drawNumber(graphics, bonusValue, 15 + lineWidth(132), 175 + charHeight, 4);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.drawLine(22, 28, 154, 28);
                    graphics.drawLine(22, 171, 154, 171);
                }
                break;

            case 55:
                drawPanel2(graphics, 0, 0, 176, 220);
                break;

            case 72:
                if (dirty) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    drawMenu(graphics, currentMenu, 181 - currentMenu.width, 95, false);
                }
                break;

            case 31:
                drawMap(graphics);
                drawTooltip(graphics, 183, 88, 110);
                break;

            case 33:
            case 103:
                if (needsRepaintAll) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    drawPanel2(graphics, 0, 0, 176, 210);
                }
                break;

            case 32:
                int cameraXPixels1 = 8 + offsetX;
                int cameraYPixels1 = 9 + offsetY;
                drawBoard(graphics, 10, cameraXPixels1, cameraYPixels1);
                graphics.setColor(0xffffff);
                // The same 10/32 scaling as state 28, so a coordinate of 96 lands 30 pixels in.
                graphics.drawRect(cameraXPixels1 + (cursorX * 10 / 32), cameraYPixels1 + (cursorY * 10 / 32), 9, 9);
                break;

            case 29:
            case 40:
            case 41:
                if (needsRepaintAll) {
                    drawMap(graphics);
                    drawStatusBar(graphics);
                }
                break;

            case 64:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 70, 0, panelHeight, 1);
                int ccy = 70 + (totalHeight() + 2);
                drawText(graphics, headerText, 88, ccy, 1);
                drawBitmap(graphics, 142, 88, ccy + 15, 1);
                drawText(graphics, detailText, 88, ccy + 30, 1);
                break;

            case 54:
                if (dirty) {
                    paintStatus(graphics);
                }
                break;

            case 57:
            case 63:
            case 65:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 70, 0, panelHeight, 1);
                if (gameState == 57) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.drawRect(16, 196, 144, 8);
                    // Marker sweeping across the bar once every 1.5 seconds
                    int ii = (int) (clock - clock / 1500L * 1500L);
                    // Using (144 - 8) keeps the 8-pixel marker inside the 144-pixel frame. At ii =
                    // 750 the marker sits at x = 84.
                    graphics.fillRect(16 + (144 - 8) * ii / 1500, 196, 8, 8);
                }
                break;

            case 59:
            case 60:
                drawInputBox(graphics);
                break;

            case 68:
                drawLabel(graphics, 88, 110);
                break;

            case 69:
                drawPanel(graphics, 0, 0, 176, 220);
                drawMenu(graphics, currentMenu, 88 - currentMenu.width / 2, 110 - currentMenu.height / 2, true);
                break;

            case 71:
                if (dirty) {
                    drawListMenu(graphics, currentMenu, 1, true, 80, 4);
                    drawPage(graphics, 88, 10, 1);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);

                    graphics.drawLine(30 - 10, 10 + charHeight + charHeight + 1, 156, 10 + charHeight + charHeight + 1);
                }
                break;

            case 61:
                drawPanel(graphics, 0, 0, 176, 220);
                drawBitmap(graphics, 127, 88, 75, 1);
                drawText(graphics, lastName, 88, 90, 1);
                drawBitmap(graphics, 128, 88, 110, 1);
                drawText(graphics, footerText, 88, 125, 1);
                break;

            case 70:
                if (dirty) {
                    paintStatus(graphics);
                    drawMenu(graphics, currentMenu, 88 - currentMenu.width / 2, 110 - currentMenu.height / 2, true);
                }
                break;

            case 58:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 110 - totalHeight() / 2, 0, panelHeight, 1);
                break;

            case 62:
                if (dirty) {
                    drawMenu(graphics, currentMenu, 88 - currentMenu.width / 2, 110 - currentMenu.height / 2, true);
                }
                break;
            case 67:
                drawMap(graphics);
                int ww = panelWidth;
                int tt = totalHeight() + charHeight + 0;
                drawPanel(graphics, 88 - ww / 2 - 5, 110 - tt / 2 - 12, ww + 10, tt + 24);
                drawText(graphics, headerText, 88, 110 - tt / 2, 1);
                drawLines(graphics, 88, 110 - tt / 2 + charHeight + 0, 0, panelHeight, 1);
                break;

            case 111:
                drawPanel(graphics, 0, 0, 176, 220);
                drawBitmap(graphics, 83, 88, 30, 1);
                drawBitmap(graphics, 93, 88, 65, 1);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffff00);
                graphics.fillRect(20, 80, 136, 20);
                graphics.setColor(0);
                graphics.drawRect(20, 80, 136, 20);
                int textX = 88 - (charWidth + 0) * 4;
                drawText(graphics, chatMessage, textX, 85, 4);
                break;

            default:
                break;
        }

        // The flags are cleared after every paint, so dirty- or needsRepaintAll-guarded states
        // redraw only when asked again. drawStatus is drawn last, on top of every state.
        dirty = false;
        needsRepaintAll = false;
        drawStatus(graphics);
    }

    private void updateState() {
        if (musicMuted) {
            handleMessage();
        }
        // In an online game, phase 0 freezes all state logic and polling.
        if (active && phase == 0) {
            return;
        }
        switch (gameState) {
            case 57:

                // Two minutes after endStamp, a request still running is aborted. The aborting
                // check keeps it from being aborted twice.
                if (clock - endStamp > 120000L && connection.running && !connection.aborting) {
                    connection.abort(false);
                }
                break;

            case 2:
                goalCount = runLoadStep(goalCount);
                break;
            case 1:
                // Each tick divides the offset by four, sliding the menu in. For example 352 → 88
                // → 22 → 5 → 1 → 0, with a full redraw at each step.
                if (boardX != 0) {
                    dirty = true;
                    boardX = boardX >> 2;
                }
                break;

            case 19:
                setState(2);
                break;

            case 3:

                if (lastTick < clock) {
                    setState(1);
                }
                break;


            case 4:

                if (multiplayer) {
                    setState(35);
                } else if (busy2) {
                    setState(5);
                } else {
                    setState(29);
                }
                // busy2 applies to one activation only.
                busy2 = false;
                Army army = armies[bonus].activate();
                // An online game overrides whichever state was chosen above and goes straight to
                // 5. The turn is prepared only once, while phase is still 0.
                if (active) {
                    if (phase == 0) {
                        army.prepareTurn();
                        phase = 2;
                    }
                    lastActionTime = clock;
                    army.waiting = false;
                    army.online = true;
                    setState(5);
                }
                break;

            case 5:

                // Animation counters advance every 150 ms: frameIndex cycles 0..3 and animFrame
                // cycles 4..6.
                if (clock > lastSaveTime2) {
                    if (++frameIndex > 3) {
                        frameIndex = 0;
                    }
                    if (++animFrame > 6) {
                        animFrame = 4;
                    }
                    lastSaveTime2 = clock + 150L;
                }
                army = armies[activeLevel];
                if (army.humanTurn) {
                    updateCursor();
                } else {
                    updateCursor();
                }
                army.update();
                // The second update runs only if the first one left the game in state 5.
                if (gameState == 5) {
                    army.update();
                }
                break;

            case 33:

                // After 90 seconds in state 33 online, an idle timeout is sent synchronously.
                if (active && clock - animTime > 90000L) {
                    connection.prepareIdleTimeout();
                    connection.execute();
                }
                break;

            case 35:
                // The online wait screen gives way to the game after 20 seconds without action.
                if (active && clock - lastActionTime > 20000L) {
                    setState(5);
                }
                break;

            case 63:

                // States 63 and 65 each send their timeout once a full intervalMs has passed since
                // lastActionTime.
                if (clock - lastActionTime > intervalMs) {
                    connection.prepareSearchTimeout();
                    connection.execute();
                }
                break;

            case 65:
                if (clock - lastActionTime > intervalMs) {
                    connection.prepareWaitTimeout();
                    connection.execute();
                }
                break;

            case 11:
                // Only one image loads per tick, so paint can show progress between loads. Each
                // entry's weight comes from column 1 of frameTable.
                if (loadIndex < frameCount) {
                    loadProgress += frameTable[loadIndex][1];
                    loadImages(loadIndex, 1);
                } else {
                    setState(47);
                }
                break;

            case 47:
                initLevel();
                // A null entry at index 251 sends loading on to state 48.
                if (icons[251] == null) {
                    setState(48);
                } else {
                    setState(33);
                }
                // Raising the limit to 252 lets state 48 keep loading while loadIndex stays below
                // 252.
                frameCount = 252;
                break;

            case 48:
                if (loadIndex < frameCount) {
                    loadProgress += frameTable[loadIndex][1];
                    loadImages(loadIndex, 1);
                } else {
                    // Garbage is collected after the last load. An interrupt during the pause is
                    // ignored, and the state still moves to 33.
                    System.gc();
                    try {
                        Thread.sleep(300);
                    } catch (Exception exception) {
                    }
                    setState(33);
                }
                break;

            case 30:
                dirty = true;
                // The reverse slide multiplies by four until the offset passes 352, then leaves
                // for fallbackScreen. It ends only if boardX is nonzero on entry: 1 → 4 → 16 → 64
                // → 256 → 1024.
                boardX = boardX << 2;
                if (boardX > 352) {
                    setState(fallbackScreen);
                }
                break;

            case 28:
            case 32:
                if (armies[activeLevel].humanTurn) {
                    updateCursor();
                } else {
                    updateCursor();
                }
                break;

            case 59:
            case 60:
                tick(clock);
                break;

            case 26:
                setState(5);
                break;

            default:
                break;
        }
        // Periodic server requests while an online game is shown
        if (active && !busy && (gameState == 5 || gameState == 35 || gameState == 22 || gameState == 23 || gameState == 101 || gameState == 20 || gameState == 102 || gameState == 34 || gameState == 28 || gameState == 55 || gameState == 54 || gameState == 70)) {
            // Polling runs only when no request is already running, so at most one asynchronous
            // poll is in flight.
            if ((phase == 1 || phase == 3) && clock - lastSaveTime > (long) intervalMs && !connection.running) {
                // The stamp is pushed one interval into the future, so the next poll comes about
                // two intervals later. With intervalMs 10000 and a poll at clock 0, the next one
                // waits until clock passes 20001.
                lastSaveTime = (clock + (long) intervalMs) + 1L;
                connection.preparePoll();
                connection.executeAsync();
            }
            // State 35 gets neither turn polling nor the time-up check, only the periodic poll
            // above.
            if (gameState != 35) {
                if (phase == 2) {
                    if (clock - lastActionTime > (long) intervalMs && !connection.running) {
                        lastActionTime = (clock + (long) intervalMs) + 1L;
                        connection.prepareTurnPoll();
                        connection.executeAsync();
                    }
                } else if (phase == 1 && clock - animTime > 0x493e0L) {
                    // Moving animTime forward keeps the time-up branch from firing again on the
                    // next tick.
                    animTime = (clock + (long) intervalMs) + 1L;
                    gameOver = true;
                    if (connection.running) {
                        connection.abort(true);
                        try {
                            // This blocks the update thread in 200 ms steps until the aborted
                            // request stops. An interrupt ends the wait early, and the time-up
                            // request is sent anyway.
                            while (connection.running) {
                                Thread.sleep(200);
                            }
                        } catch (Exception exception1) {
                        }
                    }
                    connection.prepareTimeUp();
                    connection.execute();
                }
            }
        }
    }

    private void requestExit() {
        // Setting busy also stops the periodic online polling in updateState.
        if (closing) {
            busy = true;
            setState(1);
        } else {
            exitRequested = true;
            advanceLevel();
        }
    }
}
