import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas         extends Canvas
        implements Runnable {

    /**
     * A single shared generator seeded from the clock, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public int scrollX;
    public int scrollY;
    /** True when a game can be continued from the main menu. */
    public boolean hasSavedGame = false;
    /**
     * -1 means no level stored. It is replaced by 1 when a saved game is resumed.
     */
    public int continueLevel   = -1;
    public int focusPiece     = 0;
    public int lastLevel     = -1;
    public int level        = 1;
    /** Text id of the level intro (210 + level - 1). */
    public int levelTextId = 0;
    public long           lastTick;
    public int gameState;
    public int fallbackScreen;
    public int frameCount;
    public Image[] icons;
    public Image background;
    public Image cursorImage2;
    public boolean soundOn  = true;
    public boolean musicOn  = true;
    /** Selected difficulty (0, 1 or 2). */
    public byte    difficulty = 1;
    /** Turn time limits in seconds per difficulty level. */
    public static byte[] difficultyTimes =
            {15, 25, 40};
    public Army[] armies;
    public int activeLevel;
    public int bonusCount;
    public Menu optionsMenu;
    public Menu continueMenu;
    public Menu confirmMenu;
    public Menu creditsScreen;
    public Menu exitMenu;
    public Menu levelSelectMenu;
    public Menu dialogScreen;
    public Menu backMenu;
    public Menu choiceMenu;
    public Menu aboutMenu;
    public Menu cancelMenu;
    public Menu audioMenu;
    public Menu currentMenu;
    public int choice    = 0;
    public int turnCount;
    /**
     * menuLabels, entryIds and entryValues are parallel arrays of 10 rows indexed by the same
     * selection. An index of 10 or more throws ArrayIndexOutOfBoundsException.
     */
    private String[][] menuLabels           = new String[10][3];
    private String[][] activeLabels;
    private long[] entryIds = new long[10];
    private int[] entryValues = new int[10];
    /** Map size in tiles. */
    public int mapRows;
    public int mapColumns;
    /** Map size in pixels (tiles * 32). */
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int maxScrollX;
    public int maxScrollY;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public byte[][] terrain;
    public int   cursorX;
    public int   cursorY;
    public Piece[] units    = null;
    public int[][] itemTable = new int[25][3];
    private int activeTrigger;
    private int previousTrigger;
    public boolean multiplayer;
    public boolean levelSelect;
    public boolean hasStartBonus;
    public boolean active;
    public int creditIndex = 0;
    public String playerName = "";
    public String chatMessage;
    public String currentSuffix = "";
    public String savedName;
    public String lastName;
    public String footerText;
    public String statusText;
    public String goldText;
    public String headerText;
    public String detailText;
    public long           deadline;
    public int localArmy;
    public byte rewardIndex = 0;
    public int    energy;
    public boolean canJump;
    public boolean canFire;
    public byte hintTimer;
    public long amount;
    /** Turn timer duration in milliseconds. */
    public int turnTimeMs = difficultyTimes[difficulty] * 1000;
    /** State to return to when leaving the shop screen. */
    public byte returnState;
    public byte connectionMode;
    public Connection connection;
    public boolean dirty;
    public int frameIndex;
    public int animFrame     = 4;
    public boolean inMenu;
    public boolean canSkip;
    public Piece bossSprite;
    public int currentTrack = 0;

    public final void tick() {
        // While active, the turn does not advance until updateUpload reports true.
        if (active && !updateUpload())
            return;
        // The goal check runs before the completion check, so when both hold in single player the
        // game goes to state 40, not 41.
        if (isGoalMet()) {
            if (multiplayer)
                setState(43);
            else
                setState(40);
            return;
        }
        if (isLevelComplete()) {
            if (multiplayer)
                setState(43);
            else
                setState(41);
            return;
        }
        // Two sides take turns, so activeLevel only ever flips between 0 and 1, e.g. 1 becomes (1
        // + 1) % 2 = 0.
        activeLevel = (activeLevel + 1) % 2;     clearSelection();

        if (!active)
            if (multiplayer)
                bonusCount = armies[activeLevel].moves;
            else
                bonusCount = 0;
        turnCount++;
        int unitIndex;
        // A unit is only handed to onPieceMoved when one is found and, while active, only while
        // hintTimer is non-zero.
        if ((unitIndex = armies[activeLevel].findUnitIndex()) >= 0 && (!active || hintTimer != 0))
            onPieceMoved(units[unitIndex]);
        if (!multiplayer)
            if (turnCount >> 1 == itemTable[activeTrigger][0] && itemTable[activeTrigger][0] >= 0) {
                layoutText(itemTable[activeTrigger][2] + 224, 156, 50,
                           true);
                setState(29);
            } else {
                setState(5);
            }
        else
            setState(35);
    }

    private void handleKey(short key) {
        if (currentMenu == null)
            return;
        int oldValue = currentMenu.selected;
        // In states 53 and 54 key 32 acts as the confirm key 16.
        if (key == 32 && (gameState == 54 || gameState == 53))
            key = 16;
        // Key 2048 can be rewritten twice: first to 64 for the listed states, then to 16 if the
        // current menu is one of the listed menus, which selects that menu's last item and
        // confirms it.
        if (key == 2048) {
            if (gameState == 22 || gameState == 23 || gameState == 101 || gameState == 102 || gameState == 51 || gameState == 53 || gameState == 54 || gameState == 71)
                key = 64;
            if (currentMenu == creditsScreen || currentMenu == levelSelectMenu || currentMenu == confirmMenu || currentMenu == dialogScreen || currentMenu == backMenu || currentMenu == aboutMenu
                    || currentMenu == cancelMenu
                    || currentMenu == exitMenu
                    || currentMenu == audioMenu) {
                currentMenu.selected = currentMenu.count - 1;
                key = 16;
            }
        }
        switch (key) {
            case '\001':
                if (gameState == 102 || gameState == 101 || gameState == 23) {
                    inMenu = true;
                    setState(22);
                }
                break;

            case 2:
                if (gameState == 22) {
                    // A menu entry is identified by firstItem + selected. The case values here and
                    // below are these ids, not positions.
                    switch (optionsMenu.firstItem + optionsMenu.selected) {
                        case 14:
                            setState(23);
                            break;
                        case 15:
                            setState(101);
                            break;
                        case 16:
                            setState(102);
                            break;
                    }
                }
                return;

            case 4:
                // A non-zero amount drops by 4 and is clamped at 0, e.g. 3 becomes 0. The new
                // value is sent and flushed at once.
                currentMenu.step(true);
                if (currentMenu.selected >= oldValue) {
                    if (gameState == 51) {
                        if (amount == 0L)
                            amount = -4L;
                        else {
                            amount -= 4L;
                            if (amount < 0L)
                                amount = 0L;
                        }
                        connection.sendCredit(amount, (byte) 4);
                        connection.flush();
                    } else if (gameState == 53) {
                        if (amount == 0L)
                            amount = -7L;
                        else {
                            amount -= 7L;
                            if (amount < 0L)
                                amount = 0L;
                        }
                        connection.sendDebit(amount, (byte) 7);
                        connection.flush();
                    }
                }
                dirty = true;
                return;
            case 8:
                currentMenu.step(false);

                // Each step raises the amount by 4 in state 51 and by 7 in state 53, and the
                // change is sent immediately.
                if (currentMenu.selected <= oldValue) {
                    if (gameState == 51) {
                        amount += 4L;
                        connection.sendCredit(amount, (byte) 4);
                        connection.flush();
                    } else if (gameState == 53) {
                        amount += 7L;
                        connection.sendDebit(amount, (byte) 7);
                        connection.flush();
                    }
                }
                dirty = true;
                return;
            case 16:
                checkMusic();
                dirty = true;
                switch (gameState) {
                    case 36:
                        if (exitMenu.firstItem + exitMenu.selected == 51) {
                            setState(24);
                            return;
                        }
                        creditIndex = exitMenu.selected;
                        if (levelSelect) {
                            // Intro text ids start at 210 for level 1, e.g. level 3 gives 212.
                            levelTextId = 210 + level - 1;
                            setState(11);
                            return;
                        }
                        // Without level select the intro always uses the first text.
                        levelTextId = 210;
                        setState(103);
                        return;
                    case 45:
                        if (currentMenu.selected == currentMenu.count - 1) {
                            setState(24);
                            return;
                        }
                        // Levels are 1-based, so entry 0 is level 1. The last entry is the back
                        // item.
                        level = levelSelectMenu.selected + 1;
                        setState(36);
                        return;
                    case 49:
                        if (dialogScreen.firstItem + dialogScreen.selected == 288) {
                            setState(24);
                            return;
                        }

                        multiplayer = true;
                        levelSelect = false;
                        // Entries in this dialog start at level 9, e.g. entry 0 gives level 9.
                        level = 9 + dialogScreen.selected;
                        levelTextId = 210 + level - 1;
                        setState(11);
                        return;
                    case 51:
                        setState(52);
                        return;

                    case 53:
                        returnState = 53;
                        connection.sendLabel(activeLabels[currentMenu.selected][0]);
                        connection.flush();
                        return;

                    case 54:
                        // Confirm is ignored when there is no energy left while canFire is set.
                        if (energy == 0 && canFire)
                            return;
                        rewardIndex = (byte) currentMenu.selected;
                        setState(70);
                        return;

                    case 62:
                        if (dialogScreen.firstItem + dialogScreen.selected == 288) {
                            inMenu = true;
                            setState(51);
                            return;
                        }
                        deadline = dialogScreen.selected + 1;
                        connection.sendDeadline(deadline);
                        connection.flush();
                        return;

                    case 71:
                        switch (currentMenu.selected) {
                            case 0:
                                setState(59);
                                return;

                            case 1:
                                setState(60);
                                return;
                        }
                        return;

                    case 72:
                        if (currentMenu.firstItem + currentMenu.selected == 92) {
                            setState(50);
                            return;
                        }
                        // The next entry becomes the difficulty, wrapping past 2 to 0, e.g.
                        // selected 2 gives 3 and so difficulty 0. The menu's own selected value is
                        // not wrapped.
                        currentMenu.selected++;
                        difficulty = (byte) currentMenu.selected;
                        if (difficulty > 2)
                            difficulty = 0;
                        for (int j = 0; j < 3; j++)
                            audioMenu.setChecked(89 + j, !(difficulty == j));
                        // turnTimeMs is derived from difficulty and has to be recomputed whenever
                        // it changes, e.g. difficulty 2 gives 40 * 1000 = 40000 ms.
                        turnTimeMs = difficultyTimes[difficulty] * 1000;
                        layoutMenu(audioMenu);
                        return;
                    case 20:
                        // Apply the chosen action to every neighbouring cell that allows it.
                        boolean flag = false;
                        int action = 0;
                        // Item 34 is the only entry that keeps the current selection.
                        if (continueMenu.firstItem + continueMenu.selected != 34)
                            clearSelection();
                        int k2 = 0;
                        int k3 = 0;
                        int i3 = 0;
                        switch (continueMenu.firstItem + continueMenu.selected) {
                            case 35:
                                // Only even indices of Piece.offsets are visited, starting from
                                // the end. k2 and k3 keep the last matching cell and i3 counts the
                                // matches.
                                for (int k = Piece.offsets.length - 2; k >= 0; k -= 2) {
                                    int x = bossSprite.column +
                                            Piece.offsets[k][0];
                                    int y = bossSprite.row +
                                            Piece.offsets[k][1];
                                    if (bossSprite.canBuildAt(x, y)) {
                                        k2 = x;
                                        k3 = y;
                                        i3++;
                                        flag = true;
                                        setCell(x, y, (byte) bossSprite.team);
                                    }
                                }
                                action = 20;
                                break;
                            case 36:
                                for (int l = Piece.offsets.length - 2; l >= 0; l -= 2) {
                                    int x = bossSprite.column +
                                            Piece.offsets[l][0];
                                    int y = bossSprite.row +
                                            Piece.offsets[l][1];
                                    if (bossSprite.canDigAt(x, y)) {
                                        k2 = x;
                                        k3 = y;
                                        i3++;
                                        flag = true;
                                        setCell(x, y, (byte) bossSprite.team);
                                    }
                                }
                                action = 19;
                                break;
                            case 37:
                                for (int i1 = Piece.offsets.length - 2; i1 >= 0; i1 -= 2) {
                                    int x = bossSprite.column +
                                            Piece.offsets[i1][0];
                                    int y = bossSprite.row +
                                            Piece.offsets[i1][1];
                                    if (bossSprite.canRepairAt(x, y)) {
                                        k2 = x;
                                        k3 = y;
                                        i3++;
                                        flag = true;
                                        setCell(x, y, (byte) bossSprite.team);
                                    }
                                }
                                action = 17;
                                break;
                            case 38:
                                for (int l1 = Piece.offsets.length - 2; l1 >= 0; l1 -= 2) {
                                    int x = bossSprite.column +
                                            Piece.offsets[l1][0];
                                    int y = bossSprite.row +
                                            Piece.offsets[l1][1];
                                    if (bossSprite.canSpawnAt(x, y)) {
                                        k2 = x;
                                        k3 = y;
                                        i3++;
                                        flag = true;
                                        setCell(x, y, (byte) bossSprite.team);
                                    }
                                }
                                action = 18;
                                break;
                        }
                        // The action is applied only when at least one cell matched, and the view
                        // is centred only when exactly one did.
                        if (flag) {
                            if (i3 == 1)
                                centerView(tileToPixelX(k2),
                                           tileToPixelY(k3));
                            armies[activeLevel].applyAttack(bossSprite, action);
                        }
                        setState(5);
                        return;
                }

                switch (currentMenu.firstItem + currentMenu.selected) {
                    case 10:
                        armies[activeLevel].endTurn();
                        return;

                    case 21:
                    case 25:
                    case 42:
                        setState(22);
                        return;

                    case 22:
                    case 56:
                        setState(1);
                        return;

                    case 23:
                        setState(42);
                        return;

                    case 24:
                        setState(31);
                        return;

                    case 13:
                        setState(46);
                        return;

                    case 45:
                        multiplayer = true;
                        levelSelect = false;
                        if (hasSavedGame) {
                            // A missing stored level falls back to level 1.
                            if (lastLevel < 0)
                                lastLevel = 1;
                            level = lastLevel;
                            levelTextId = 210 + level - 1;
                            setState(11);
                            return;
                        }
                        setState(49);
                        return;

                    case 43:
                        multiplayer = false;
                        levelSelect = false;
                        if (hasSavedGame) {
                            if (continueLevel < 0)
                                continueLevel = 1;
                            level = continueLevel;
                            levelTextId = 210 + level - 1;
                            hasStartBonus = false;
                            setState(11);
                            return;
                        }
                        level = 1;
                        hasStartBonus = true;
                        setState(36);
                        return;

                    case 46:
                        multiplayer = false;
                        levelSelect = true;
                        setState(45);
                        return;

                    case 47:
                        hasSavedGame = false;
                        setState(1);
                        return;


                    case 44:
                        // An empty name returns to state 50 instead of sending a login.
                        if (playerName.length() == 0) {
                            setState(50);
                            return;
                        }
                        lastName = playerName;
                        footerText = currentSuffix;
                        connection.sendLogin(playerName, currentSuffix);
                        connection.flush();
                        return;

                    case 95:
                        setState(68);
                        return;

                    case 39:
                        choice = 0;

                        setState(32);
                        return;

                    case 17:
                        setState(34);
                        return;

                    case 98:
                        // All three parallel arrays are read with the same choiceMenu index.
                        deadline = entryValues[choiceMenu.selected];
                        headerText = menuLabels[choiceMenu.selected][0];
                        detailText = menuLabels[choiceMenu.selected][1];
                        connection.sendEntry(entryIds[choiceMenu.selected]);
                        connection.flush();
                        return;

                    case 30:
                        setState(21);
                        return;

                    case 31:
                        setState(7);
                        return;

                    case 33:
                        setState(38);
                        return;

                    case 29:
                    case 86:
                        setState(6);
                        return;



                    case 27:
                    case 88:
                        setState(24);
                        return;

                    case 26:
                    case 9:
                        setState(5);
                        return;

                    case 28:
                        setState(27);
                        return;

                    case 81:
                        amount = 0L;


                        connection.sendCredit(amount, (byte) 4);
                        connection.flush();
                        return;

                    case 97:
                        connection.sendCredit(amount, (byte) 4);
                        connection.flush();
                        return;

                    case 99:
                        setState(62);

                        return;

                    case 32:
                        setState(98);

                        return;

                    case 104:
                        setState(64);
                        return;

                    case 82:
                        amount = 0L;
                        connection.sendDebit(amount, (byte) 7);
                        connection.flush();
                        return;

                    case 101:
                        inMenu = true;
                        setState(51);
                        return;

                    case 100:
                        returnState = 51;
                        connection.sendLabel(menuLabels[choiceMenu.selected][0]);
                        connection.flush();
                        return;

                    case 18:
                        canJump = false;

                        canFire = true;
                        if (active) {
                            statusText = playerName;
                            goldText = savedName;
                        }
                        // While active the local army's gold is shown, otherwise the gold of the
                        // side whose turn it is.
                        if (active)
                            energy = armies[localArmy].gold;
                        else
                            energy = armies[activeLevel].gold;
                        returnState = 5;
                        setState(54);
                        return;

                    case 19:
                        canJump = false;

                        canFire = true;
                        statusText = headerText;
                        goldText = detailText;
                        energy = armies[localArmy]
                                .getOwner().gold;
                        returnState = 5;
                        setState(54);
                        return;

                    case 11:
                        setState(28);
                        return;

                    case 103:
                        canJump = false;
                        canFire = true;
                        statusText = headerText;
                        goldText = detailText;
                        returnState = 69;
                        setState(54);
                        return;

                    case 94:
                        setState(55);
                        return;

                    case 96:
                        inMenu = true;
                        setState(54);
                        return;

                    case 12:
                        setState(26);
                        return;

                    case 102:
                        connection.sendReset();
                        connection.flush();
                        return;

                    case 14:
                        setState(23);
                        return;

                    case 15:
                        setState(101);
                        return;

                    case 16:
                        setState(102);
                        return;

                    case 20:
                        // The trigger in use is saved before trigger 1 is forced.
                        previousTrigger = activeTrigger;
                        activeTrigger = 1;
                        layoutText(itemTable[activeTrigger][2] + 224, 156, 50,
                                   true);
                        setState(29);
                        return;

                    case 41:
                        choice = 2;


                        setState(32);
                        return;

                    case 40:
                        choice = 1;


                        setState(32);
                        return;

                    case 85:
                        lastName = playerName;
                        footerText = currentSuffix;
                        connectionMode = 2;
                        setState(71);
                        return;

                    case 84:
                        lastName = playerName;
                        footerText = currentSuffix;
                        connectionMode = 1;
                        setState(71);
                        return;

                    case 83:
                        connectionMode = 5;
                        chatMessage = playerName;

                        setState(111);
                        return;

                    case 87:
                        setState(72);
                        return;

                    case 52:
                    case 53:
                        // Entry 52 gets the old flag and 53 the new one. stopTrack runs on every
                        // toggle, whether sound is being turned on or off.
                        creditsScreen.setChecked(52, soundOn);
                        soundOn = !soundOn;
                        stopTrack(currentTrack);
                        creditsScreen.setChecked(53, soundOn);
                        if (soundOn)
                            creditsScreen.selected--;
                        else
                            creditsScreen.selected++;
                        layoutMenu(creditsScreen);
                        return;

                    case 54:
                    case 55:
                        creditsScreen.setChecked(54, musicOn);
                        musicOn = !musicOn;
                        creditsScreen.setChecked(55, musicOn);
                        if (musicOn)
                            creditsScreen.selected--;
                        else
                            creditsScreen.selected++;
                        layoutMenu(creditsScreen);
                        return;
                }

                return;

            case 32:


                if (gameState == 22) {
                    setState(5);
                    return;
                }
                if (gameState == 51) {
                    setState(52);
                    return;
                }
                if (gameState == 71) {
                    // A name shorter than 3 characters opens a prompt that returns to state 71
                    // instead of going on to state 61.
                    if (lastName.length() < 3) {
                        startPrompt(139, 71);
                        return;
                    }
                    setState(61);
                    return;
                }
                return;
            case 64:


                // These checks are not chained with else, so every test after the first one reads
                // gameState as it stands after any setState call above it.
                if (gameState == 22) {
                    setState(5);
                } else if (gameState == 23 || gameState == 101 || gameState == 102) {
                    setState(22);
                }
                if (gameState == 51 || gameState == 53) {
                    setState(50);
                    return;
                }
                if (gameState == 20) {
                    setState(5);
                    armies[activeLevel].cancelSelection();
                    return;
                }
                if (gameState == 54) {
                    inMenu = true;
                    // returnState is set by whoever opened this screen, e.g. 5, 51, 53 or 69.
                    setState(returnState);
                    return;
                }
                if (gameState == 71) {
                    setState(50);
                    return;
                }
                return;
        }
    }

    private void initLevel() {
        // The resource name is built from the level number, e.g. level 3 loads "/level3".
        loadLevel("/level" + level);

        canSkip = true;
        // Tiles are 32 pixels, and the subtraction leaves a 176 by 220 viewport. For example, 20
        // columns give 640 px and maxScrollX 464. A map smaller than the viewport gives a negative
        // limit.
        mapPixelWidth = mapColumns * 32;
        mapPixelHeight = mapRows * 32;
        maxScrollX = mapPixelWidth - 176;
        maxScrollY = mapPixelHeight - 220;

        marginTop = 32;
        marginLeft = 32;
        marginRight = 112;
        marginBottom = 144;
        cursorX = 96;
        cursorY = 96;
    }

    /**
     * terrain is indexed [column][row]. The anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawTile(Graphics graphics, int column, int row, int x, int y) {
        int tile = terrain[column][row];
        int frame = frameIndex;
        // Negative tile values are drawn with the alternate frame.
        if (tile < 0) {
            tile = -tile;
            frame = animFrame;
        }
        // Tile 74 always uses the alternate frame.
        if (tile == 74)
            frame = animFrame;
        int tileType;
        // Tile types 3, 4 and 5 get the underlay icons[70 + frame] drawn first, so the tile image
        // lands on top of it.
        if ((tileType = getTileType(column, row)) == 3 || tileType == 5 || tileType == 4)
            graphics.drawImage(icons[70 + frame], x, y, 20);
        // Tiles 70 and 74 draw nothing of their own and show only the underlay, if any.
        if (tile != 70 && tile != 74)
            graphics.drawImage(icons[tile], x, y, 20);
    }

}
