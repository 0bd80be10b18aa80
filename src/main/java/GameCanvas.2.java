import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as a Runnable. The key handling below maps press and hold bitmasks onto
 * numbered game states.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * nextRepeatTime and lastActionTime are measured on this clock. Held scrolling repeats every
     * 150 units of it.
     */
    public static long clock;
    public int canvasWidth;
    public int canvasHeight;
    public boolean busy;
    public boolean busy2 = false;
    public int firstLevel = -1;
    public int menuSelection = 0;
    public int lastLevel = -1;
    public int selectedLevel = 1;
    public int menuScroll = 0;
    public int frameCount;
    public long lastFrameTime;
    public int gameState;
    public int previousState;
    public int stateTimer;
    public Image backgroundImage;
    public Image cursorImage;
    public Image frameImage;
    public Image iconImage;
    public Image fontImage;
    public Image logoImage;
    public int textOffset;
    public int scrollOffset = 0;
    public byte speed = 1;
    /**
     * keys holds the bitmask seen now. mask holds the one seen on the previous key update, and
     * updateKeys compares the two.
     */
    public short keys;
    public short mask;
    public Army[] armies;
    public int activeLevel;
    public int bonus2;
    public Menu currentMenu;
    public int choice = 0;
    public int stageIndex;
    public int boardWidth;
    public int navigationDots;
    public int viewX;
    public int viewY;
    public short keyState = 0;
    public int hitCount;
    public int bonusCount;
    public int comboCount;
    public int marginBottom;
    public long nextRepeatTime = 0L;
    public int cursorX;
    public int cursorY;
    public byte cursorMode = 1;
    public int stepCount;
    /**
     * Each of the 25 rows uses column 0 as a stage key, compared with stageIndex >> 1, and column
     * 2 as an offset added to 224 for the text to lay out.
     */
    public int[][] itemTable = new int[25][3];
    private int activeTrigger;
    private int savedTrigger;
    public int nextState;
    public boolean multiplayer;
    public boolean active;
    /**
     * The index into this table is what selectKey receives during text entry. Order matters.
     */
    public static final int[] keyMap = {512, 5, 4, 6, 1, 16, 2, 9, 8, 10};
    public int comboIndex;
    public int[] comboCodeA = {2, 6, 10, 8};
    public int[] comboCodeB = {10, 5, 5};
    public String ip;
    public String lastStr;
    public String footerText;
    public int bonus;
    public byte rewardIndex = 0;
    public int energy;
    public byte linkMode;
    public long lastActionTime;
    public int returnState;
    public byte hudIcon;
    public byte ls;
    public Connection connection;
    public boolean needsRepaintAll;
    public boolean inMenu;
    public boolean canSkip;
    public int activeRecord = -1;
    public int bonusTimer = -1;
    public StringBuffer inputText = new StringBuffer();

    /**
     * Turns the current key bitmask into edges and held keys, and drives state changes from them.
     * It must be called once per update, because mask holds the keys seen on the previous call.
     */
    private void updateKeys() {
        // Any change in the key bitmask is handled as edges, and nothing repeats on that update.
        // The held-key switch at the bottom runs only when keys equals the previous mask.
        if (mask != keys) {
            pressHandled: {
                // keys that went down since the last update
                short pressed = (short) ((mask ^ keys) & keys);
                if (pressed != 0) {
                    // While a menu is open, every press goes to it and the state switch is
                    // skipped.
                    if (currentMenu != null) {
                        handleKey(pressed);
                    } else {
                        // These labels are jump targets for the switch. Breaking pageScroll lands
                        // at the two-line scroll below. Breaking triggerScroll lands at the
                        // trigger text handling. Breaking restartPrompt lands at the restart test.
                        // A plain break from the switch, used by 44 and 103, lands at the
                        // setState(11) test just after it.
                        pageScroll: {
                            triggerScroll: {
                                restartPrompt: {
                                    switch (gameState) {
                                        case 3:
                                            setState(1);
                                            break pressHandled;
                                        case 5: {
                                            Army current = armies[activeLevel];
                                            current.cursorImage = 0L;
                                            // Mode flags follow the held keys in multiplayer, or
                                            // before the first move. After that they stay fixed
                                            // for single play.
                                            if (multiplayer || current.moveCount == 0) {
                                                setModeFlags(keys);
                                            }
                                            // handleInput receives the held keys, not just the
                                            // newly pressed ones.
                                            current.handleInput(keys);
                                            // 0x20 and 0x40 act only while activeLevel equals
                                            // bonus2 and the army is in phase 10.
                                            if ((pressed & 0x20) != 0 && activeLevel == bonus2 && current.phase == 10) {
                                                setState(22);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0 && activeLevel == bonus2 && current.phase == 10) {
                                                switch (nextState) {
                                                    case 58:
                                                        current.cancelAction();
                                                        break;
                                                    case 59:
                                                        bonusTimer = findNextPiece(bonusTimer - 1);
                                                        cursorMode = 2;
                                                        current.selecting = true;
                                                        current.phase = 25;
                                                        break;
                                                    case 65:
                                                        current.confirmAction();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x100) != 0 && bonus2 == activeLevel) {
                                                setState(28);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x200) != 0 && bonus2 == activeLevel
                                                    && (activeRecord >= 0 || armies[bonus2].selectedSpell >= 0)) {
                                                setState(34);
                                            }
                                            break pressHandled;
                                        }
                                        case 6:
                                        case 7:
                                        case 98:
                                            // Any key other than 0x10, 0x40 or 0x800 scrolls one
                                            // line. Those three leave, to state 50 when active and
                                            // to state 1 otherwise.
                                            if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                if ((pressed & 8) != 0) {
                                                    scrollDown(1);
                                                } else if ((pressed & 4) != 0) {
                                                    scrollUp(1);
                                                }
                                                // Zeroing the repeat time lets the first held update
                                                // after a press repeat at once. After that it
                                                // repeats every 150 clock units.
                                                nextRepeatTime = 0L;
                                                break pressHandled;
                                            }
                                            if (active) {
                                                setState(50);
                                                break pressHandled;
                                            }
                                            setState(1);
                                            break pressHandled;
                                        case 11:
                                        case 47:
                                        case 48:
                                            break pageScroll;
                                        case 25:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    setState(36);
                                                }
                                                break pressHandled;
                                            }
                                            setState(1);
                                            break pressHandled;
                                        case 28:
                                            if ((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x40) == 0
                                                    && (pressed & 0x800) == 0) {
                                                break pressHandled;
                                            }
                                            setState(5);
                                            break pressHandled;
                                        case 29:
                                            break triggerScroll;
                                        case 31:
                                            if ((pressed & 0x40) != 0) {
                                                setState(5);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x20) != 0) {
                                                setState(38);
                                            }
                                            break pressHandled;
                                        case 32:
                                            setModeFlags(keys);
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    // The piece is placed only when targetIndex is
                                                    // negative, but confirming returns to state 5 either
                                                    // way.
                                                    if (armies[activeLevel].targetIndex < 0) {
                                                        armies[activeLevel].placeAt(cursorX, cursorY, choice);
                                                    }
                                                    setState(5);
                                                }
                                                break pressHandled;
                                            }
                                            setState(22);
                                            break pressHandled;
                                        case 33:
                                            break restartPrompt;
                                        case 34:
                                            // 0x200 leaves the screen but does not stop here. The
                                            // combo test below then sees 0x200, matches nothing,
                                            // and resets comboIndex.
                                            if ((pressed & 0x200) != 0 && bonus2 == activeLevel) {
                                                setState(5);
                                            }
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                // key sequences entered on this screen
                                                if (!multiplayer && comboIndex < comboCodeA.length
                                                        && pressed == comboCodeA[comboIndex]) {
                                                    comboIndex++;
                                                    if (comboIndex == comboCodeA.length) {
                                                        setState(40);
                                                    }
                                                    break pressHandled;
                                                }
                                                if (!multiplayer && comboIndex < comboCodeB.length
                                                        && pressed == comboCodeB[comboIndex]) {
                                                    comboIndex++;
                                                    if (comboCodeB.length == comboIndex) {
                                                        // Rows run to navigationDots and columns to
                                                        // boardWidth, so cells must be at least that size in
                                                        // both dimensions.
                                                        for (int row = 0; row < navigationDots; row++) {
                                                            for (int col = 0; col < boardWidth; col++) {
                                                                armies[activeLevel].cells[row][col] = 0;
                                                            }
                                                        }
                                                        Army opponent = armies[activeLevel].opponent();
                                                        // The count of 20 is fixed, so opponent().unitFlags
                                                        // must hold at least 20 entries.
                                                        for (int unit = 0; unit < 20; unit++) {
                                                            opponent.unitFlags[unit] = true;
                                                        }
                                                        setState(5);
                                                    }
                                                    break pressHandled;
                                                }
                                                // On a mismatch the position returns to 0. The
                                                // mismatching key is not tested again as the start
                                                // of a new sequence.
                                                comboIndex = 0;
                                                break pressHandled;
                                            }
                                            comboIndex = 0;
                                            setState(5);
                                            break pressHandled;
                                        case 35:
                                            if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                                break pressHandled;
                                            }
                                            setState(5);
                                            break pressHandled;
                                        case 39:
                                            if ((pressed & 0x20) != 0) {
                                                canSkip = false;
                                                setState(33);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0) {
                                                // busy is set before the state change, so
                                                // setState(1) already sees it.
                                                busy = true;
                                                setState(1);
                                            }
                                            break pressHandled;
                                        case 40:
                                            if ((pressed & 8) != 0) {
                                                scrollDown(1);
                                                needsRepaintAll = true;
                                            } else if ((pressed & 4) != 0) {
                                                scrollUp(1);
                                                needsRepaintAll = true;
                                            }
                                            nextRepeatTime = 0L;
                                            if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    requestExit();
                                                }
                                                break pressHandled;
                                            }
                                            activeTrigger++;
                                            needsRepaintAll = true;
                                            // Past the last step, the next 0x10 or 0x40 exits
                                            // instead of laying out more text.
                                            if (activeTrigger < stepCount) {
                                                layoutText(itemTable[activeTrigger][2] + 224, 156, 50, true);
                                                break pressHandled;
                                            }
                                            requestExit();
                                            break pressHandled;
                                        case 41:
                                            if ((pressed & 0x40) != 0) {
                                                busy = true;
                                                setState(39);
                                                break pressHandled;
                                            }
                                            if ((pressed & 8) == 0 && (pressed & 4) == 0) {
                                                break pressHandled;
                                            }
                                            break triggerScroll;
                                        case 42:
                                            if ((pressed & 0x20) != 0) {
                                                busy = true;
                                                if (active) {
                                                    // drop the running link and wait until it is closed
                                                    if (connection.connected) {
                                                        connection.disconnect(true);
                                                        try {
                                                            while (connection.connected) {
                                                                Thread.sleep(200L);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    if (linkMode == 1) {
                                                        // send the recorded game data
                                                        armies[bonus].recordStream.write(14);
                                                        connection.send(armies[bonus].recordStream.toByteArray(), (byte) 3);
                                                    } else {
                                                        connection.sendQuit();
                                                    }
                                                    connection.start();
                                                    break pressHandled;
                                                }
                                                if (multiplayer) {
                                                    setState(43);
                                                    break pressHandled;
                                                }
                                                setState(41);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0) {
                                                setState(5);
                                            }
                                            break pressHandled;
                                        case 43:
                                        case 67:
                                            if ((pressed & 0x40) != 0) {
                                                setState(1);
                                            }
                                            break pressHandled;
                                        case 44:
                                            if ((pressed & 0x10) != 0) {
                                                setState(1);
                                                break pressHandled;
                                            }
                                            // 0x20 and 0x40 are swallowed here. Other keys break
                                            // to the shared handling after the switch, which ends
                                            // in a two-line scroll.
                                            if ((pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                                                break;
                                            }
                                            break pressHandled;
                                        case 46:
                                            if ((pressed & 0x20) != 0) {
                                                // firstLevel and lastLevel both start at -1, so
                                                // selectedLevel becomes -1 unless one of them was
                                                // set before.
                                                busy2 = true;
                                                if (!multiplayer) {
                                                    selectedLevel = firstLevel;
                                                } else {
                                                    selectedLevel = lastLevel;
                                                }
                                                canSkip = false;
                                                setState(11);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0) {
                                                setState(5);
                                            }
                                            break pressHandled;
                                        case 55:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                break pressHandled;
                                            }
                                            inMenu = true;
                                            setState(54);
                                            break pressHandled;
                                        case 57:
                                            // The key is ignored unless the connection is up and
                                            // not busy.
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0 || !connection.connected
                                                    || connection.busy) {
                                                break pressHandled;
                                            }
                                            layoutText(163, 156, 0, true);
                                            nextState = 57;
                                            // This backdates lastActionTime by 120000 clock units,
                                            // so anything that measures time since the last action
                                            // sees that much already elapsed.
                                            lastActionTime = clock - 120000L;
                                            break pressHandled;
                                        case 58:
                                            if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                                                break pressHandled;
                                            }
                                            setState(returnState);
                                            break pressHandled;
                                        case 59:
                                            if ((pressed & 0x20) != 0) {
                                                if (ls != 2 && ls != 1) {
                                                    ip = inputText.toString();
                                                    setState(111);
                                                    break pressHandled;
                                                }
                                                // ls values 1 and 2 store the text as lastStr and
                                                // return to the menu. Any other ls treats it as an
                                                // address.
                                                inMenu = true;
                                                lastStr = inputText.toString();
                                                setState(71);
                                                break pressHandled;
                                            }
                                            // falls through to the text entry handling
                                        case 60:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    inMenu = true;
                                                    footerText = inputText.toString();
                                                    setState(71);
                                                    break pressHandled;
                                                }
                                                // Only an exact match with one keyMap entry selects
                                                // a key. For example, pressed 4 gives index 2. Masks
                                                // found nowhere in the table are ignored.
                                                for (int i = 0; i < keyMap.length; i++) {
                                                    if (keyMap[i] == pressed) {
                                                        selectKey(i);
                                                        break;
                                                    }
                                                }
                                                break pressHandled;
                                            }
                                            // 0x40 or 0x400 deletes a character instead of leaving
                                            // the screen.
                                            backspace();
                                            break pressHandled;
                                        case 61:
                                            if ((pressed & 0x20) != 0) {
                                                // ls 2 registers and any other value logs in. Both
                                                // requests are queued before start().
                                                if (ls == 2) {
                                                    connection.register(lastStr, footerText);
                                                } else {
                                                    connection.login(lastStr, footerText);
                                                }
                                                connection.start();
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                break pressHandled;
                                            }
                                            inMenu = true;
                                            setState(71);
                                            break pressHandled;
                                        case 63:
                                            if ((pressed & 0x40) != 0) {
                                                connection.cancelWaiting();
                                                connection.start();
                                            }
                                            break pressHandled;
                                        case 64:
                                            if ((pressed & 0x40) != 0) {
                                                connection.cancelInvite();
                                                connection.start();
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x20) != 0) {
                                                setState(69);
                                            }
                                            break pressHandled;
                                        case 65:
                                            if ((pressed & 0x40) != 0) {
                                                connection.cancelSearch();
                                                connection.start();
                                            }
                                            break pressHandled;
                                        case 68:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    if (active) {
                                                        connection.claimReward(rewardIndex);
                                                        connection.start();
                                                    } else {
                                                        // One bit is set per reward. For example,
                                                        // rewardIndex 3 sets 0x8. Bits already set stay set.
                                                        energy |= 1 << rewardIndex;
                                                        // The narrowing cast keeps only the low 16 bits, so
                                                        // a reward with rewardIndex 16 or more does not
                                                        // reach rewards.
                                                        armies[0].rewards = (short) energy;
                                                        inMenu = true;
                                                        setState(54);
                                                    }
                                                }
                                                break pressHandled;
                                            }
                                            setState(70);
                                            break pressHandled;
                                        case 103:
                                            break;
                                        case 111:
                                            // The three tests are independent. A press holding
                                            // 0x20 and 0x40 together both starts the connection
                                            // and moves to state 50. 0x10 is tested last, so it
                                            // wins the state.
                                            if ((pressed & 0x20) != 0) {
                                                hudIcon = 50;
                                                connection.connectTo(ip);
                                                connection.start();
                                            }
                                            if ((pressed & 0x40) != 0 || (pressed & 0x800) != 0) {
                                                inMenu = true;
                                                setState(50);
                                            }
                                            if ((pressed & 0x10) != 0) {
                                                setState(59);
                                            }
                                            break pressHandled;
                                        default:
                                            break pressHandled;
                                    }
                                    // Reached only by a plain break from the switch. If none of
                                    // 0x10, 0x20 or 0x40 went down, control falls on to the
                                    // restart test below. That test also fails, so the press ends
                                    // as a two-line scroll.
                                    if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                                        setState(11);
                                        break pressHandled;
                                    }
                                }
                                // Reached from state 33, or by falling through from the test
                                // above. 0x10, 0x20 or 0x40 restarts the game: over the connection
                                // when active, otherwise through state 4. Other keys scroll by two
                                // lines.
                                if ((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                                    break pageScroll;
                                }
                                if (active) {
                                    connection.requestRestart();
                                    connection.start();
                                    break pressHandled;
                                }
                                setState(4);
                                break pressHandled;
                            }
                            if ((pressed & 8) != 0) {
                                scrollDown(1);
                                needsRepaintAll = true;
                            } else if ((pressed & 4) != 0) {
                                scrollUp(1);
                                needsRepaintAll = true;
                            }
                            nextRepeatTime = 0L;
                            if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                if ((pressed & 0x20) != 0) {
                                    if (savedTrigger < 0) {
                                        // This loop has no bound check. itemTable must hold a row
                                        // at or after activeTrigger whose column 0 is non-zero and
                                        // differs from stageIndex >> 1, or the index runs past the
                                        // 25 rows. For example, stageIndex 5 skips rows whose
                                        // column 0 is 0 or 2.
                                        while (itemTable[activeTrigger][0] == 0
                                                || stageIndex >> 1 == itemTable[activeTrigger][0]) {
                                            activeTrigger++;
                                        }
                                    } else {
                                        // A saved trigger takes priority over the skip search and
                                        // is consumed here, so savedTrigger goes back to -1.
                                        activeTrigger = savedTrigger;
                                        savedTrigger = -1;
                                    }
                                    setState(5);
                                }
                                break pressHandled;
                            }
                            // continue
                            activeTrigger++;
                            needsRepaintAll = true;
                            // A non-zero row ends the text run and returns to play. With no saved
                            // trigger, the row also has to differ from stageIndex >> 1. Otherwise
                            // the next row's text is laid out and the screen stays open.
                            if (itemTable[activeTrigger][0] != 0
                                    && (savedTrigger >= 0 || stageIndex >> 1 != itemTable[activeTrigger][0])) {
                                if (savedTrigger >= 0) {
                                    activeTrigger = savedTrigger;
                                    savedTrigger = -1;
                                }
                                setState(5);
                                break pressHandled;
                            }
                            layoutText(itemTable[activeTrigger][2] + 224, 156, 50, true);
                            break pressHandled;
                        }
                        if ((pressed & 8) != 0) {
                            scrollDown(2);
                            needsRepaintAll = true;
                        } else if ((pressed & 4) != 0) {
                            scrollUp(2);
                            needsRepaintAll = true;
                        }
                        nextRepeatTime = 0L;
                    }
                }
            }
            // The mask is cast to byte before widening, so only the low 8 bits count as releases.
            // Letting go of 0x100, 0x200, 0x400 or 0x800 alone gives 0 here. For example, mask
            // 0x120 with keys 0 yields 0x20, but mask 0x100 with keys 0 yields 0.
            short released = (short) (byte) ((mask ^ keys) & mask);
            // keyState is updated only on a low-byte release in states 32, 28 and 5.
            if (released != 0 && (gameState == 32 || gameState == 28 || gameState == 5)) {
                keyState = keys;
            }
            // This must run after the edge tests above. Storing keys earlier would make the next
            // call see no change, so edges would be lost and the held-key branch would run
            // instead.
            mask = keys;
            return;
        }
        // keys held down: repeat scrolling and move the view
        switch (gameState) {
            case 6:
            case 7:
            case 29:
            case 40:
            case 41:
            case 98:
                if (clock >= nextRepeatTime) {
                    nextRepeatTime = clock + 150L;
                    // Down is tested first, so holding both directions scrolls down.
                    if ((keys & 8) != 0) {
                        scrollDown(1);
                        return;
                    }
                    if ((keys & 4) != 0) {
                        scrollUp(1);
                    }
                }
                break;
            case 11:
            case 33:
            case 55:
            case 103:
                if (clock >= nextRepeatTime) {
                    nextRepeatTime = clock + 150L;
                    if ((keys & 8) != 0) {
                        scrollDown(2);
                        needsRepaintAll = true;
                        return;
                    }
                    if ((keys & 4) != 0) {
                        scrollUp(2);
                        needsRepaintAll = true;
                        return;
                    }
                }
                break;
            case 28:
                // Each held update pans 10 pixels. Left beats right and up beats down. The clamps
                // below keep the view in range.
                viewX += 10 * ((keys & 1) != 0 ? -1 : ((keys & 2) != 0 ? 1 : 0));
                viewY += 10 * ((keys & 4) != 0 ? -1 : ((keys & 8) != 0 ? 1 : 0));

                viewX = clampViewX(viewX);
                viewY = clampViewY(viewY);

                // The cursor snaps to the tile under the middle of the view. For example, hitCount
                // 0 and bonusCount 240 put it 120 pixels right of viewX.
                cursorX = tileToPixelX(pixelToTileX(viewX + ((hitCount + bonusCount) >> 1)));
                cursorY = tileToPixelY(pixelToTileY(viewY + ((comboCount + marginBottom) >> 1)));
            // State 28 has no break and continues into this case, so its panning also recomputes
            // offsets.
            case 32:
                computeOffsets();
                return;
            default:
                break;
        }
    }
}
