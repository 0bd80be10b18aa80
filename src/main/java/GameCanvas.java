import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * paint draws according to gameState, and updateState advances it. In online games, updateState
 * also drives periodic requests through connection.
 */
/**
 * Canvas that also runs as a Runnable. The key handling below maps press and hold bitmasks onto
 * numbered game states.
 */
/**
 * Canvas that draws the board in 32 px tiles, scrolled by (viewX, viewY) in pixels, and
 * holds the board state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    /**
     * A single shared generator seeded from the clock, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * All timers in this class compare against this value in milliseconds.
     */
    /**
     * nextRepeatTime and lastActionTime are measured on this clock. Held scrolling repeats every
     * 150 units of it.
     */
    public static long clock;

    public int offsetX;

    public int offsetY;

    public int spareWidth;

    public int spareHeight;

    public boolean noGame;

    /** True when the next start loads the saved game. */
    public boolean loadSaved = false;

    /**
     * -1 means no level stored. It is replaced by 1 when a saved game is resumed.
     */
	/** 单人游戏存档关卡 */
    public int continueLevel = -1;

    public int levelsWon = 0;

	/** 多人游戏存档关卡 */
    public int lastLevel = -1;

	/** 当前关卡 */
    public int level = 1;

    /** Text id of the level intro (210 + level - 1). */
    public int levelTextId = 0;

    public int startupBytes;

    public int loadTotal;

    public boolean paused = false;

    public Thread gameThread = null;

    public long nextFrameTime;

    public long splashEndTime;

	/** 游戏状态 */
    public int gameState;

    public int fallbackScreen;

    public int loadEnd;

    private long[][] resourceTable;

    public short imageCount;

	/** 显示的图片集合 */
    public Image[] icons;

    public Image logoImage;

	/** 引导界面图片指针 */
    public Image backgroundImage;

    public Image endingImage;

	/** 面板图片指针 */
    public Image panelImage;

    public Image rightFaceImage;

    public Image leftFaceImage;

    public Image epanelImage;

    public Image timerPanelImage;

    public Image overlayImage;

    private InputStream dataStream;

	/** 图片载入进度 */
    public int loadIndex;

    public int resourceBytes;

	/** 图片与声效加载进度 */
    public int loadProgress = 0;

	/** 声效开关 */
    public boolean soundOn = true;

    public boolean vibrationOn = true;

    /** Selected online update interval (0, 1 or 2). */
	/** 难度 */
    public byte intervalIndex = 1;

    /**
     * Seconds per update interval, indexed by intervalIndex.
     */
    /** Online update intervals in seconds. */
    public static byte[] intervalSeconds = { 15, 25, 40 };

    /**
     * keys holds the bitmask seen now. previousKeys holds the one seen on the previous key update, and
     * updateKeys compares the two.
     */
    public short keys;

    public short previousKeys;

	/** 部队信息 */
    public Army[] armies;

    public Army player;

    public Board board;

    public int turnSide;

    public int viewSide;

    public Menu mainMenu;

    public Menu inGameMenu;

    public Menu actionMenu;

    public Menu supportMenu;

    public Menu gameTypeMenu;

    public Menu optionsMenu;

    public Menu difficultyMenu;

	/** 关卡选择界面 */
    public Menu levelSelectMenu;

    public Menu infoMenu;

    public Menu quitMenu;

    public Menu mapMenu;

    public Menu onlineMenu;

    public Menu listMenu;

    public Menu shopMenu;

    public Menu openGamesMenu;

    public Menu joinRequestMenu;

    public Menu upgradeMenu;

	/** 难度选择界面 */
    public Menu intervalMenu;

    public Menu currentMenu;

    public int choice = 0;

    public int menuSlideX;

    public int turnCount;

    public Image minimapImage;

    /**
     * menuLabels, gameIds, joinIds and gameMaps are parallel arrays of 10 rows indexed by the same
     * selection. An index of 10 or more throws ArrayIndexOutOfBoundsException.
     */
    private String[][] menuLabels = new String[ 10 ][ 3 ];

    private String[][] shopLabels = new String[ 10 ][ 2 ];

    private String[][] activeLabels;

    private long[] joinIds = new long[ 10 ];

    private long[] gameIds = new long[ 10 ];

    private int[] gameMaps = new int[ 10 ];

    public byte[] enabledFlags = new byte[ 10 ];

    /** Map size in tiles. */
    public int boardRows;

    public int boardColumns;

    /** Map size in pixels (tiles * 32). */
    public int mapPixelWidth;

    public int mapPixelHeight;

    public int viewX;

    public int viewY;

    public short cursorDirs;

    public int maxViewX;

    public int maxViewY;

    public short keyState = 0;

    public int marginLeft;

    public int marginRight;

    public int marginTop;

    public int marginBottom;

	/** 地图地形数组 */
    public byte[][] terrain;

    public byte[][] moveOverlay;

    public long nextRepeatTime = 0L;

	/** 光标列坐标 */
    public int cursorX;

	/** 光标行坐标 */
    public int cursorY;

    public static final int CURSOR_SELECT = 1;
    public static final int CURSOR_ATTACK = 2;
    public static final int CURSOR_BLOCKED = 3;
    public byte cursorMode = CURSOR_SELECT;

    public int highlightRadius = 0;

    public int cursorFrame = 0;

	/** 角色数组 */
    public Piece[] units = null;

	/** 角色数量 */
    public int unitCount;

    public int armyUnitCount;

    /**
     * Path cells as (col, row), at most 10.
     */
    public byte[][] pathCells = new byte[ 10 ][ 2 ];

    public int pathEnd = -1;

    public int storyLength;

    /**
     * Each of the 25 rows uses column 0 as a stage key, compared with turnCount >> 1, and column
     * 2 as an offset added to 224 for the text to lay out.
     */
    public int[][] storyTable = new int[ 25 ][ 3 ];

    private int storyRow;

    private int savedStoryRow;

	/** 左/右下方提示图标 */
	public int leftSoftKey, rightSoftKey;

	/** 是否是多人游戏 */
    public boolean multiplayer;

    public boolean levelSelect;

    public boolean newCampaign;

    public boolean onlineGame;

    public int walkFrame;

    // Key codes and the bits each one sets in keys while held
    public int[] keyCodes = {
        52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -8, -11
    };

    /**
     * Each entry pairs with the keyCodes entry at the same index. 5, 6, 9 and 10 are unions of two
     * single bits, so one key sets two directions.
     */
    public int[] keyBits = {
        1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024, 2048
    };

    /**
     * The index into this table is what selectKey receives during text entry. Order matters.
     */
    public static final int[] keyMap = {
        512, 5, 4, 6, 1, 16, 2, 9, 8, 10
    };

    public int comboIndex;

    public int[] winCombo = {
        2, 6, 10, 8
    };

    public int[] revealCombo = {
        10, 5, 5
    };

    public int difficulty = 0;

    public String playerName = "";

    public String lookupName;

    public String password = "";

    public String ownGoldText;

    public int ownUpgradeMask;

    public int shopGold;

    public String loginName;

    public String footerText;

	/** 战中关卡文字信息 */
    public String shopTitle;

    public String goldText;

    public int spentGold;

    public String goldLeftText;

    public String opponentName;

    public String opponentGoldText;

    public long onlineMap;

    public int localSide;

    public boolean replyReady = false;

    public short onlineResult;

    public byte upgradeIndex = 0;

    public int upgradeMask;

	/** 能否移动 */
    public boolean canBuy;

	/** 能否攻击 */
    public boolean viewOnly;

    public byte phase;

    public long pageOffset;

    public int pageRows;

    public long ownRank;

    public int promptTextId;

    public long lastActionTime;

    public long lastPollTime;

    public long waitSince;

    public int menuTargetState;

    /** State to return to when leaving the shop screen. */
    public byte returnState;

    public byte connectionMode;

    public Connection connection;

    public long turnStart;

    public boolean timeUp;

    public long pausedAt;

    public boolean quitting;

    public int loadStep = 0;

    public byte[] imageBuffer;

    public boolean dirty;

    public boolean needsRepaintAll;

    public int frameIndex;

    /**
     * Starts at the bottom of animFrame's 4..6 cycle.
     */
    public int animFrame = 4;

    public long nextAnimTime;

    public boolean savePending;

    public boolean keepMenuScroll;

    public int endTextId = 0;

    public boolean levelLoaded;

    public boolean requireVisible = false;

    public byte goalType;

    public byte goalNeeded;

    public byte goalListSize;

    public Piece[] goalUnits = new Piece[ 20 ];

    public byte goalMinX;

    public byte goalMinY;

    public byte goalMaxX;

    public byte goalMaxY;

    public byte lossType;

    public byte lossNeeded;

    public byte lossListSize;

    public Piece[] lossUnits = new Piece[ 20 ];

    public byte lossMinX;

    public byte lossMinY;

    public byte lossMaxX;

    public byte lossMaxY;

    public byte[] pieceIds = new byte[20];

    public byte[] loadedTypes = new byte[12];

    public Piece actionPiece;

    public Piece floodPiece;

    public int cursorUnit = -1;

    public int targetUnit = -1;

    public int targetCount = 0;

    /**
     * Also the offset applied to terrain values in loadLevel.
     */
    public static int firstTileImage = 17;

    public boolean soundPlayed;

    public int currentTrack = 0;

    public Player[] musicPlayers = new Player[12];

    private static String resourcePath;

    private Image fontBuffer;

    public int textCount;

    public byte[][] texts;

    public char[] charset;

    private int glyphsPerRow;

	private int charsetLength;

    public int charWidth;

    public int charHeight;

    public int layoutTextId;

    public int layoutWidth;

    public int lineCount;

    public int scrollMax;

    public int scrollOffset = 0;

    private int visibleLines;

    private short[][] lineSpans;

    public static final String keyChars0[] = {"0"};

    public static final String keyChars1[] = {"-", "1"};

    public static final String keyChars2[] = {"a", "b", "c", "2"};

    public static final String keyChars3[] = {"d", "e", "f", "3"};

    public static final String keyChars4[] = {"g", "h", "i", "4"};

    public static final String keyChars5[] = {"j", "k", "l", "5"};

    public static final String keyChars6[] = {"m", "n", "o", "6"};

    public static final String keyChars7[] = {"p", "q", "r", "s", "7"};

    public static final String keyChars8[] = {"t", "u", "v", "8"};

    public static final String keyChars9[] = {"w", "x", "y", "z", "9"};

    /**
     * Indexed by digit. Each press cycles through the entry, and the digit itself comes last.
     */
	/** 输入法按键字符表 */
    public static final String keyTable[][] = {
            keyChars0, keyChars1, keyChars2, keyChars3, keyChars4, keyChars5, keyChars6, keyChars7, keyChars8, keyChars9
    };

    public StringBuffer inputBuffer = new StringBuffer();

    public int cursorIndex;

    public int keyIndex;

    public long waitStart;

    public long waitEnd;

    public int inputMode = 1;

    /**
     * Set once from the initial intervalIndex: 25 * 1000 = 25000. Anything that changes intervalIndex
     * must recompute it, as loadOptions does.
     */
    /**
     * This is the polling and timeout interval in milliseconds, used by states 63 and 65 and by
     * the online polling block.
     */
    public int intervalMs = intervalSeconds[intervalIndex] * 1000;


    public GameCanvas() {

        // The most recently built canvas becomes the shared instance.
        instance = this;
        fallbackScreen =  0;
        gameState = 0;
    }

    public static final int randomInt(int range) {
        // Returns 0 for range <= 0, which also avoids dividing by zero. Otherwise the result lies
        // in 0..range, range included. For range 3 the divisor is 715827882, and only the largest
        // nextInt values reach 3.
        return range > 0 ? Math.abs(random.nextInt() / (2147483647 / range)) : 0;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        } else {
            return value > 0 ? 1 : 0;
        }
    }

    /**
     * Integer square root by Newton's method; the average is rounded up, so the loop stops once
     * the estimate stops falling. Worked values: 12 gives 3, 15 gives 4, 16 gives 4. Zero and
     * negative input give 0.
     */
    private static int isqrt(int v) {
        int answer = v;
        if (v <= 0) {
            return 0;
        }
        int n;
        // The first guess is picked by the size of v, so large inputs need few iterations.
        if ((v & 0xFFFF0000) > 0) {
            n = (v & 0xFF000000) > 0 ? 16383 : 1023;
        } else if ((v & 0xFF00) > 0) {
            n = 63;
        } else {
            n = v > 4 ? 7 : v;
        }
        while (true) {
            int sum = v / n + n;
            n = (sum >> 1) + (sum & 1);
            if (answer <= n) {
                break;
            }
            answer = n;
        }

        // Rounded-up averages can settle one too high when v equals answer*(answer-1). For v=12
        // the loop settles on 4; 12/4 is 3 with no remainder, so the result becomes 3.
        if (v / answer == answer - 1 && v % answer == 0) {
            answer--;
        }
        return answer;
    }

    public final void startGame() {

        try {
            // The state is set before the thread starts, so the first frame already sees state 19.
            // Any exception is swallowed and the display may stay unchanged.
            setState(19);
            gameThread = new Thread(this);
            connection = new Connection();
            gameThread.start();
            connection.start();
            quitting = false;
            setFullScreenMode(true);
                GameMIDlet.display.setCurrent(this);
        } catch (Exception _EX) {
        }
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    public final void pause() {
        // clock is the start time of the last loop pass, not the exact moment of the pause.
        pausedAt = clock;
        stopTrack(currentTrack);
        paused = true;
    }

    public final void resume() {
        // Time spent paused is added to waitSince, so timers measured against it skip the pause.
        waitSince += System.currentTimeMillis() - pausedAt;
        dirty = true;
        needsRepaintAll = true;
        paused = false;
    }

    public final void run() {
        quitting = false;

        while (!quitting) {
            clock = System.currentTimeMillis();
            // While paused is true, which pause sets, no frames are updated; the thread only
            // sleeps.
            if (clock >= nextFrameTime && !paused)  // main loop: one frame at most every 62 ms
            {
                // The next frame is due 62 ms after this one starts, whatever time the frame
                // itself takes.
                nextFrameTime = clock + 62L;
                soundPlayed = false;
                // State 38 shuts down: the resource file is closed, the connection is stopped and
                // the MIDlet is destroyed. The close error is ignored so shutdown still completes.
                if (gameState == 38)
                {
                    quitting = true;
                    try {
                        closeResourceFile();
                    } catch (Exception _ex) {
                    }
                    gameThread = null;
                    quitting = true;
                    connection.shutdown();
                    GameMIDlet.instance.notifyDestroyed();
                } else {
                    updateKeys();
                    updateState();
                    repaint();

                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {

                    }
                    // Waits for the queued paint to finish before the next frame changes state.
                    serviceRepaints();
                }
            } else {

                try {
                    Thread.sleep(50L);
                } catch (Exception _ex) {
                }
            }
        }
    }

    /**
     * dataStream must be non-null here. openResourceFile checks it before calling.
     */
    private void closeResourceFile() throws Exception {
        dataStream.close();
        dataStream = null;

        resourceTable = null;

        imageCount = 0;
        loadIndex = 0;
    }

    private void openResourceFile() throws Exception {

        if (dataStream != null)
        {
            closeResourceFile();
        }

        dataStream = getClass().getResourceAsStream("/resources.pak");
        DataInputStream di_temp = new DataInputStream(dataStream);

        // Header layout: a short with the entry count, then two longs per entry, the offset and
        // then the byte length. resourceBytes sums the lengths.
        imageCount = di_temp.readShort();
        resourceBytes = 0;
        resourceTable = new long[imageCount][2];

        for (int i = 0; i < imageCount; i++) {
            resourceTable[i][0] = di_temp.readLong();
            resourceTable[i][1] = di_temp.readLong();
            resourceBytes += resourceTable[i][1];
        }
    }

    private int loadImages(int start, int count) {

        int count_read = 0;

        try {

            if (loadIndex != start) {
                // A backward move reopens the stream and skips to the entry's offset from the
                // start. A forward move skips only the gap, which assumes the stream sits at the
                // start of entry loadIndex.
                if (loadIndex > start) // open stream again
                {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    dataStream =
                            getClass().getResourceAsStream("/resources.pak");
                    dataStream.skip(resourceTable[start][0]);
                } else {
                    dataStream.skip(resourceTable[start][0] - resourceTable[loadIndex][0]);
                }
            }
            // One buffer is shared by all entries. It only ever grows, up to the largest entry
            // read.
            if (imageBuffer == null) {
                imageBuffer = new byte[(int) resourceTable[start][1]];
            }
            if (start + count > imageCount) {
                count = imageCount - start;
            }
            // loadIndex moves forward before any bytes are read. If a read fails, the next call
            // treats these entries as passed.
            loadIndex = start + count;

            for (int j = start; j < loadIndex; j++) {
                int needRead = (int) resourceTable[j][1];
                int totalRead = 0;

                if (imageBuffer.length < needRead) {
                    imageBuffer = new byte[needRead];
                }
                do {
                    count_read = dataStream.read(imageBuffer, totalRead, needRead - totalRead);
                    totalRead += count_read;
                }
                while (count_read != -1 && totalRead < needRead);
                // icons must already hold at least imageCount slots. Failures are swallowed, so a
                // slot may stay unset.
                icons[j] = Image.createImage(imageBuffer, 0, needRead);
            }
        } catch (Exception e) {
        }
        // This is the index of the next entry to load, and can be passed as start to continue in
        // order.
        return loadIndex;
    }

    private void loadOptions() {
        RecordStore recordstore;
        try {
            // Passing true creates the store when missing. An empty store makes nextRecord throw,
            // and the defaults stay. A failure part way through keeps the fields read so far.
            recordstore = RecordStore.openRecordStore("options", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordenumeration.nextRecord()));
            soundOn = datainputstream.readBoolean();
            vibrationOn = datainputstream.readBoolean();
            // The field order must match saveOptions exactly.
            continueLevel = datainputstream.readInt();
            levelsWon = datainputstream.readInt();
            playerName = datainputstream.readUTF();
            password = datainputstream.readUTF();
            lastLevel = datainputstream.readInt();
            intervalIndex = datainputstream.readByte();
            // intervalIndex indexes intervalSeconds, so a stored value outside 0..2 throws here,
            // leaving intervalMs as it was.
            intervalMs = intervalSeconds[intervalIndex] * 1000;
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            return;
        }
    }

    private void saveOptions() {
        RecordStore recordstore;
        try {
            // Passing false makes this fail silently if loadOptions has never created the store.
            recordstore = RecordStore.openRecordStore("options", false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            // Every record is removed first, so the store holds a single record and loadOptions
            // reads that one.
            do {
                if (!recordenumeration.hasNextElement()) {
                    break;
                }
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            } while (true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(soundOn);
            dataoutputstream.writeBoolean(vibrationOn);
            dataoutputstream.writeInt(continueLevel);
            dataoutputstream.writeInt(levelsWon);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeUTF(password);
            dataoutputstream.writeInt(lastLevel);
            dataoutputstream.writeByte(intervalIndex);
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            return;
        }
    }

    public final void keyPressed(int key) {
        // The codes in keyCodes are distinct, so scanning from the end finds the same match as
        // scanning from the start.
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (key == keyCodes[ i ]) {
                keys |= keyBits[ i ];
                return;
            }
        }
    }

    public final void keyReleased(int key) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (key == keyCodes[ i ]) {
                // All bits of the released key are cleared. Releasing a two-bit key clears both
                // bits even if another held key also set one.
                keys &= ~keyBits[ i ];
                return;
            }
        }
    }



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
                    // loadTotal must be nonzero here. With loadProgress 45 of 90, this shows
                    // 50% and the bar fills 44 of 88 pixels.
                    graphics.drawString((new StringBuffer()).append(loadProgress * 100 / loadTotal).append("%").toString(), 75, 183, 0);
                    graphics.drawRect(42, 165, 91, 7);
                    graphics.setColor(0x0000bb);
                    graphics.fillRect(44, 167, 88 * loadProgress / loadTotal, 4);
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
                armies[turnSide].draw(graphics, icons);
                if (onlineGame) {
                    if (phase == 2) {
                        drawPanel(graphics, 0, 0, 176, 30);
                        drawTextById(graphics, 149, 88, 9, 1);
                    } else if (phase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.drawImage(timerPanelImage, 144, 0, 24);
                        // Remaining time of the five-minute limit, shown as m:ss
                        int j = (int) (300000L - (clock - turnStart)) / 1000;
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
                // f runs from -16 at no progress to 16 when loadProgress reaches loadTotal.
                int f = (loadProgress * 32) / loadTotal - 16;
                graphics.drawImage(icons[15], 88, 220, 33);
                graphics.setColor(0x000000);
                // The needle's tip sits on a circle of squared radius 360 and its base at half
                // that offset, so it sweeps left to right as loading advances. With f = -16 the
                // height is isqrt(104) = 10; with f = 0 it is isqrt(360) = 18. The value under the
                // root stays positive only while loadProgress does not exceed loadTotal (|f| ≤
                // 16).
                graphics.drawLine(88 + f / 2, 220 - (isqrt(9 * 40 - f * f) >> 1) - 21, 88 + f, 220 - isqrt(9 * 40 - f * f) - 21);
                if (needsRepaintAll) {
                    drawTitledWindow(graphics, 0, 0, 176, 170);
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
                    drawMenu(graphics, mainMenu, 176 - mainMenu.width + menuSlideX, 95, false);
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
                    drawMenu(graphics, optionsMenu, 176 - optionsMenu.width, 95, false);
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
                    drawMenu(graphics, actionMenu, 10, 10, false);
                }
                break;

            case 26:
                drawMap(graphics);
                drawTooltip(graphics, 161, 88, 110);
                break;

            case 22:
                if (dirty) {
                    drawMap(graphics);
                    drawMenu(graphics, inGameMenu, 10, 10, false);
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
                drawMinimap(graphics, 10, 8 + offsetX, 9 + offsetY);
                graphics.setColor(0xffffff);
                // Coordinates are scaled by 10/32 to match the cell size of 10 passed to
                // drawMinimap. For example, 64 maps to 20.
                graphics.drawRect(8 + offsetX + (viewX * 10 / 32), 9 + offsetY + (viewY * 10 / 32), 54, 67);
                break;
            case 34:
                // cursorUnit must hold a valid index into units before state 34 is shown; its
                // initial -1 would throw here.
                Piece piece = units[cursorUnit];
                drawPanel(graphics, 0, 0, 176, 220);
                int pos = 25 + totalHeight();
                int valueX = 176 - charWidth * 2 - 22;
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(15, pos - 7, 146, 1);
                graphics.drawLine(valueX, pos - 2 + charHeight, valueX + 5, pos);
                graphics.setColor(0xff00);
                // maxHealth must be nonzero. Health 30 of 60 fills 71 of the 143-pixel bar.
                graphics.fillRect(15 + 2, pos + 17, 143 * piece.hp / piece.maxHealth, 4);
                graphics.setColor(0);
                graphics.drawRect(15, pos + 15, 146, 7);
                graphics.fillRect(15, pos + 15 + 12, 146, 1);
                drawPage(graphics, 88, 15, 1);
                drawTextById(graphics, 60 + 20, 22, pos, 4);
                drawNumber(graphics, piece.hp, valueX, pos, 8);
                drawNumber(graphics, piece.maxHealth, valueX + 5, pos, 4);
                pos += 32;
                for (int j8 = 0; j8 < 8; j8++) {
                    drawTextById(graphics, 72 + j8, 136, pos + j8 * 12, 8);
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
                    int nn = endingImage.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawTitledWindow(graphics, 0, nn - 9, 176, 220 - nn + 9);
                    // The clip limits the ending image to the top half of the screen.
                    graphics.setClip(0, 0, 176, 110);
                    graphics.drawImage(endingImage, 88, 0, 17);
                }
                break;

            case 51:
                if (dirty) {
                    drawGameList(graphics);
                }
                break;
            case 52:
                if (dirty) {
                    drawGameList(graphics);
                    drawMenu(graphics, openGamesMenu, 88 - openGamesMenu.width / 2, 110 - openGamesMenu.height / 2, true);
                }
                break;

            case 53:
                if (dirty) {
                    drawListMenu(graphics, currentMenu, 2, true, 18, 1);
                    drawText(graphics, footerText, 88, 13, 1);
                    drawText(graphics, playerName, 15, 175, 4);
                    drawText(graphics, ownGoldText, 161, 175, 8);
                    drawTextById(graphics, 132, 15, 175 + charHeight, 4);
                    drawNumber(graphics, ownRank, 15 + lineWidth(132), 175 + charHeight, 4);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.drawLine(22, 28, 154, 28);
                    graphics.drawLine(22, 171, 154, 171);
                }
                break;

            case 55:
                drawTitledWindow(graphics, 0, 0, 176, 220);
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
                    drawTitledWindow(graphics, 0, 0, 176, 210);
                }
                break;

            case 32:
                int mapLeft = 8 + offsetX;
                int mapTop = 9 + offsetY;
                drawMinimap(graphics, 10, mapLeft, mapTop);
                graphics.setColor(0xffffff);
                // The same 10/32 scaling as state 28, so a coordinate of 96 lands 30 pixels in.
                graphics.drawRect(mapLeft + (cursorX * 10 / 32), mapTop + (cursorY * 10 / 32), 9, 9);
                break;

            case 29:
            case 40:
            case 41:
                if (needsRepaintAll) {
                    drawMap(graphics);
                    drawStoryWindow(graphics);
                }
                break;

            case 64:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 70, 0, lineCount, 1);
                int ccy = 70 + (totalHeight() + 2);
                drawText(graphics, opponentName, 88, ccy, 1);
                drawTextById(graphics, 142, 88, ccy + 15, 1);
                drawText(graphics, opponentGoldText, 88, ccy + 30, 1);
                break;

            case 54:
                if (dirty) {
                    drawShop(graphics);
                }
                break;

            case 57:
            case 63:
            case 65:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 70, 0, lineCount, 1);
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
                drawTextById(graphics, 127, 88, 75, 1);
                drawText(graphics, loginName, 88, 90, 1);
                drawTextById(graphics, 128, 88, 110, 1);
                drawText(graphics, footerText, 88, 125, 1);
                break;

            case 70:
                if (dirty) {
                    drawShop(graphics);
                    drawMenu(graphics, currentMenu, 88 - currentMenu.width / 2, 110 - currentMenu.height / 2, true);
                }
                break;

            case 58:
                drawPanel(graphics, 0, 0, 176, 220);
                drawLines(graphics, 88, 110 - totalHeight() / 2, 0, lineCount, 1);
                break;

            case 62:
                if (dirty) {
                    drawMenu(graphics, currentMenu, 88 - currentMenu.width / 2, 110 - currentMenu.height / 2, true);
                }
                break;
            case 67:
                drawMap(graphics);
                int ww = layoutWidth;
                int tt = totalHeight() + charHeight;
                drawPanel(graphics, 88 - ww / 2 - 5, 110 - tt / 2 - 12, ww + 10, tt + 24);
                drawText(graphics, opponentName, 88, 110 - tt / 2, 1);
                drawLines(graphics, 88, 110 - tt / 2 + charHeight, 0, lineCount, 1);
                break;

            case 111:
                drawPanel(graphics, 0, 0, 176, 220);
                drawTextById(graphics, 83, 88, 30, 1);
                drawTextById(graphics, 93, 88, 65, 1);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffff00);
                graphics.fillRect(20, 80, 136, 20);
                graphics.setColor(0);
                graphics.drawRect(20, 80, 136, 20);
                int textX = 88 - charWidth * 4;
                drawText(graphics, lookupName, textX, 85, 4);
                break;

            default:
                break;
        }

        // The flags are cleared after every paint, so dirty- or needsRepaintAll-guarded states
        // redraw only when asked again. drawSoftKeys is drawn last, on top of every state.
        dirty = false;
        needsRepaintAll = false;
        drawSoftKeys(graphics);
    }

    private void updateState() {
        if (replyReady) {
            handleMessage();
        }
        // In an online game, phase 0 freezes all state logic and polling.
        if (onlineGame && phase == 0) {
            return;
        }
        switch (gameState) {
            case 57:

                // Two minutes after waitSince, a request still running is aborted. The aborting
                // check keeps it from being aborted twice.
                if (clock - waitSince > 120000L && connection.running && !connection.aborting) {
                    connection.abort(false);
                }
                break;

            case 2:
                loadStep = runLoadStep(loadStep);
                break;
            case 1:
                // Each tick divides the offset by four, sliding the menu in. For example 352 → 88
                // → 22 → 5 → 1 → 0, with a full redraw at each step.
                if (menuSlideX != 0) {
                    dirty = true;
                    menuSlideX = menuSlideX >> 2;
                }
                break;

            case 19:
                setState(2);
                break;

            case 3:

                if (splashEndTime < clock) {
                    setState(1);
                }
                break;


            case 4:

                if (multiplayer) {
                    setState(35);
                } else if (loadSaved) {
                    setState(5);
                } else {
                    setState(29);
                }
                // loadSaved applies to one activation only.
                loadSaved = false;
                Army army = armies[localSide].activate();
                // An online game overrides whichever state was chosen above and goes straight to
                // 5. The turn is prepared only once, while phase is still 0.
                if (onlineGame) {
                    if (phase == 0) {
                        army.prepareTurn();
                        phase = 2;
                    }
                    lastActionTime = clock;
                    army.waiting = false;
                    army.remote = true;
                    setState(5);
                }
                break;

            case 5:

                // Animation counters advance every 150 ms: frameIndex cycles 0..3 and animFrame
                // cycles 4..6.
                if (clock > nextAnimTime) {
                    if (++frameIndex > 3) {
                        frameIndex = 0;
                    }
                    if (++animFrame > 6) {
                        animFrame = 4;
                    }
                    nextAnimTime = clock + 150L;
                }
                army = armies[turnSide];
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
                if (onlineGame && clock - turnStart > 90000L) {
                    connection.prepareIdleTimeout();
                    connection.execute();
                }
                break;

            case 35:
                // The online wait screen gives way to the game after 20 seconds without action.
                if (onlineGame && clock - lastActionTime > 20000L) {
                    setState(5);
                }
                break;

            case 63:

                // States 63 and 65 each send their timeout once a full intervalMs has passed since
                // lastActionTime.
                if (clock - lastActionTime > intervalMs) {
                    connection.prepareJoinPoll();
                    connection.execute();
                }
                break;

            case 65:
                if (clock - lastActionTime > intervalMs) {
                    connection.prepareHostPoll();
                    connection.execute();
                }
                break;

            case 11:
                // Only one image loads per tick, so paint can show progress between loads. Each
                // entry's weight comes from column 1 of resourceTable.
                if (loadIndex < loadEnd) {
                    loadProgress += resourceTable[loadIndex][1];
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
                loadEnd = 252;
                break;

            case 48:
                if (loadIndex < loadEnd) {
                    loadProgress += resourceTable[loadIndex][1];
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
                // for fallbackScreen. It ends only if menuSlideX is nonzero on entry: 1 → 4 → 16 → 64
                // → 256 → 1024.
                menuSlideX = menuSlideX << 2;
                if (menuSlideX > 352) {
                    setState(fallbackScreen);
                }
                break;

            case 28:
            case 32:
                if (armies[turnSide].humanTurn) {
                    updateCursor();
                } else {
                    updateCursor();
                }
                break;

            case 59:
            case 60:
                updateTyping(clock);
                break;

            case 26:
                setState(5);
                break;

            default:
                break;
        }
        // Periodic server requests while an online game is shown
        if (onlineGame && !noGame && (gameState == 5 || gameState == 35 || gameState == 22 || gameState == 23 || gameState == 101 || gameState == 20 || gameState == 102 || gameState == 34 || gameState == 28 || gameState == 55 || gameState == 54 || gameState == 70)) {
            // Polling runs only when no request is already running, so at most one asynchronous
            // poll is in flight.
            if ((phase == 1 || phase == 3) && clock - lastPollTime > intervalMs && !connection.running) {
                // The stamp is pushed one interval into the future, so the next poll comes about
                // two intervals later. With intervalMs 10000 and a poll at clock 0, the next one
                // waits until clock passes 20001.
                lastPollTime = (clock + intervalMs) + 1L;
                connection.preparePoll();
                connection.executeAsync();
            }
            // State 35 gets neither turn polling nor the time-up check, only the periodic poll
            // above.
            if (gameState != 35) {
                if (phase == 2) {
                    if (clock - lastActionTime > intervalMs && !connection.running) {
                        lastActionTime = (clock + intervalMs) + 1L;
                        connection.prepareTurnPoll();
                        connection.executeAsync();
                    }
                } else if (phase == 1 && clock - turnStart > 0x493e0L) {
                    // Moving turnStart forward keeps the time-up branch from firing again on the
                    // next tick.
                    turnStart = (clock + intervalMs) + 1L;
                    timeUp = true;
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

    private void finishLevel() {
        // Setting noGame also stops the periodic online polling in updateState.
        if (levelSelect) {
            noGame = true;
            setState(1);
        } else {
            savePending = true;
            advanceLevel();
        }
    }

    /**
     * Turns the current key bitmask into edges and held keys, and drives state changes from them.
     * It must be called once per update, because previousKeys holds the keys seen on the previous call.
     */
    private void updateKeys() {
        // Any change in the key bitmask is handled as edges, and nothing repeats on that update.
        // The held-key switch at the bottom runs only when keys equals previousKeys.
        if (previousKeys != keys) {
            pressHandled: {
                // keys that went down since the last update
                short pressed = (short) ((previousKeys ^ keys) & keys);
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
                                            Army current = armies[turnSide];
                                            current.cursorImage = 0L;
                                            // Mode flags follow the held keys in multiplayer, or
                                            // while no walk, attack or computer turn holds inputLock.
                                            if (multiplayer || current.inputLock == 0) {
                                                setModeFlags(keys);
                                            }
                                            // handleInput receives the held keys, not just the
                                            // newly pressed ones. A 0x40 that leaves target mode
                                            // there does not enter it again below.
                                            boolean targeting = current.phase == 25;
                                            current.handleInput(keys);
                                            // 0x20 and 0x40 act only while turnSide equals
                                            // viewSide and the army is in phase 10.
                                            if ((pressed & 0x20) != 0 && turnSide == viewSide && current.phase == 10) {
                                                setState(22);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0 && turnSide == viewSide && current.phase == 10 && !targeting) {
                                                switch (rightSoftKey) {
                                                    case 58:
                                                        current.cancelAction();
                                                        break;
                                                    case 59:
                                                        targetUnit = findNextPiece(targetUnit - 1);
                                                        cursorMode = CURSOR_ATTACK;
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
                                            if ((pressed & 0x100) != 0 && viewSide == turnSide) {
                                                setState(28);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x200) != 0 && viewSide == turnSide
                                                    && (cursorUnit >= 0 || armies[viewSide].selectedUnit >= 0)) {
                                                setState(34);
                                            }
                                            break pressHandled;
                                        }
                                        case 6:
                                        case 7:
                                        case 98:
                                            // Any key other than 0x10, 0x40 or 0x800 scrolls one
                                            // line. Those three leave, to state 50 when online and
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
                                            if (onlineGame) {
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
                                                    // The power is placed only when pendingPower is
                                                    // negative, but confirming returns to state 5 either
                                                    // way.
                                                    if (armies[turnSide].pendingPower < 0) {
                                                        armies[turnSide].placeAt(cursorX, cursorY, choice);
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
                                            if ((pressed & 0x200) != 0 && viewSide == turnSide) {
                                                setState(5);
                                            }
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                // key sequences entered on this screen
                                                if (!multiplayer && comboIndex < winCombo.length
                                                        && pressed == winCombo[comboIndex]) {
                                                    comboIndex++;
                                                    if (comboIndex == winCombo.length) {
                                                        setState(40);
                                                    }
                                                    break pressHandled;
                                                }
                                                if (!multiplayer && comboIndex < revealCombo.length
                                                        && pressed == revealCombo[comboIndex]) {
                                                    comboIndex++;
                                                    if (revealCombo.length == comboIndex) {
                                                        // Columns run to boardColumns and rows to
                                                        // boardRows, so cells must be at least that size in
                                                        // both dimensions.
                                                        for (int col = 0; col < boardColumns; col++) {
                                                            for (int row = 0; row < boardRows; row++) {
                                                                armies[turnSide].cells[col][row] = 0;
                                                            }
                                                        }
                                                        Army opponent = armies[turnSide].getOpponent();
                                                        // The count of 20 is fixed, so opponent.spotted
                                                        // must hold at least 20 entries.
                                                        for (int unit = 0; unit < 20; unit++) {
                                                            opponent.spotted[unit] = true;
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
                                                levelLoaded = false;
                                                setState(33);
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) != 0) {
                                                // noGame is set before the state change, so
                                                // setState(1) already sees it.
                                                noGame = true;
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
                                                    finishLevel();
                                                }
                                                break pressHandled;
                                            }
                                            storyRow++;
                                            needsRepaintAll = true;
                                            // Past the last step, the next 0x10 or 0x40 exits
                                            // instead of laying out more text.
                                            if (storyRow < storyLength) {
                                                layoutText(storyTable[storyRow][2] + 224, 156, 50, true);
                                                break pressHandled;
                                            }
                                            finishLevel();
                                            break pressHandled;
                                        case 41:
                                            if ((pressed & 0x40) != 0) {
                                                noGame = true;
                                                setState(39);
                                                break pressHandled;
                                            }
                                            if ((pressed & 8) == 0 && (pressed & 4) == 0) {
                                                break pressHandled;
                                            }
                                            break triggerScroll;
                                        case 42:
                                            if ((pressed & 0x20) != 0) {
                                                noGame = true;
                                                if (onlineGame) {
                                                    // drop the running link and wait until it is closed
                                                    if (connection.running) {
                                                        connection.abort(true);
                                                        try {
                                                            while (connection.running) {
                                                                Thread.sleep(200L);
                                                            }
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                    if (phase == 1) {
                                                        // send the recorded game data
                                                        armies[localSide].recordStream.write(14);
                                                        connection.send(armies[localSide].recordStream.toByteArray(), (byte) 3);
                                                    } else {
                                                        connection.sendQuit();
                                                    }
                                                    connection.flush();
                                                    break pressHandled;
                                                }
                                                if (multiplayer) {
                                                    // The side that surrenders loses: state 43 names turnSide the winner.
                                                    turnSide = (turnSide + 1) % 2;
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
                                                // continueLevel and lastLevel both start at -1, so
                                                // level becomes -1 unless one of them was
                                                // set before.
                                                loadSaved = true;
                                                if (!multiplayer) {
                                                    level = continueLevel;
                                                } else {
                                                    level = lastLevel;
                                                }
                                                levelLoaded = false;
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
                                            keepMenuScroll = true;
                                            setState(54);
                                            break pressHandled;
                                        case 57:
                                            // The key is ignored unless a request is running and
                                            // not already aborting.
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0 || !connection.running
                                                    || connection.aborting) {
                                                break pressHandled;
                                            }
                                            layoutText(163, 156, 0, true);
                                            rightSoftKey = 57;
                                            // This backdates waitSince by 120000 clock units,
                                            // so anything that measures time since the last action
                                            // sees that much already elapsed.
                                            waitSince = clock - 120000L;
                                            break pressHandled;
                                        case 58:
                                            if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                                                break pressHandled;
                                            }
                                            setState(menuTargetState);
                                            break pressHandled;
                                        case 59:
                                            if ((pressed & 0x20) != 0) {
                                                if (connectionMode != 2 && connectionMode != 1) {
                                                    lookupName = inputBuffer.toString();
                                                    setState(111);
                                                    break pressHandled;
                                                }
                                                // connectionMode values 1 and 2 store the text as
                                                // loginName and return to the menu. Any other
                                                // connectionMode treats it as a player name to look up.
                                                keepMenuScroll = true;
                                                loginName = inputBuffer.toString();
                                                setState(71);
                                                break pressHandled;
                                            }
                                            // falls through to the text entry handling
                                        case 60:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    keepMenuScroll = true;
                                                    footerText = inputBuffer.toString();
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
                                                // connectionMode 2 registers and any other value logs
                                                // in. Both requests are sent by flush().
                                                if (connectionMode == 2) {
                                                    connection.register(loginName, footerText);
                                                } else {
                                                    connection.login(loginName, footerText);
                                                }
                                                connection.flush();
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                break pressHandled;
                                            }
                                            keepMenuScroll = true;
                                            setState(71);
                                            break pressHandled;
                                        case 63:
                                            if ((pressed & 0x40) != 0) {
                                                connection.cancelWaiting();
                                                connection.flush();
                                            }
                                            break pressHandled;
                                        case 64:
                                            if ((pressed & 0x40) != 0) {
                                                connection.declineChallenger();
                                                connection.flush();
                                                break pressHandled;
                                            }
                                            if ((pressed & 0x20) != 0) {
                                                setState(69);
                                            }
                                            break pressHandled;
                                        case 65:
                                            if ((pressed & 0x40) != 0) {
                                                connection.cancelSearch();
                                                connection.flush();
                                            }
                                            break pressHandled;
                                        case 68:
                                            if ((pressed & 0x40) == 0 && (pressed & 0x800) == 0) {
                                                if ((pressed & 0x20) != 0) {
                                                    if (onlineGame) {
                                                        connection.buyUpgrade(upgradeIndex);
                                                        connection.flush();
                                                    } else {
                                                        // One bit is set per upgrade. For example,
                                                        // upgradeIndex 3 sets 0x8. Bits already set stay set.
                                                        upgradeMask |= 1 << upgradeIndex;
                                                        // The narrowing cast keeps only the low 16 bits, so
                                                        // an upgrade with upgradeIndex 16 or more does not
                                                        // reach the army's upgrades.
                                                        armies[0].upgrades = (short) upgradeMask;
                                                        keepMenuScroll = true;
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
                                                returnState = 50;
                                                connection.requestProfile(lookupName);
                                                connection.flush();
                                            }
                                            if ((pressed & 0x40) != 0 || (pressed & 0x800) != 0) {
                                                keepMenuScroll = true;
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
                                // above. 0x10, 0x20 or 0x40 starts play: over the connection
                                // when online, otherwise through state 4. Other keys scroll by two
                                // lines.
                                if ((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                                    break pageScroll;
                                }
                                if (onlineGame) {
                                    connection.requestStart();
                                    connection.flush();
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
                                    if (savedStoryRow < 0) {
                                        // This loop has no bound check. storyTable must hold a row
                                        // at or after storyRow whose column 0 is non-zero and
                                        // differs from turnCount >> 1, or the index runs past the
                                        // 25 rows. For example, turnCount 5 skips rows whose
                                        // column 0 is 0 or 2.
                                        while (storyTable[storyRow][0] == 0
                                                || turnCount >> 1 == storyTable[storyRow][0]) {
                                            storyRow++;
                                        }
                                    } else {
                                        // A saved story row takes priority over the skip search and
                                        // is consumed here, so savedStoryRow goes back to -1.
                                        storyRow = savedStoryRow;
                                        savedStoryRow = -1;
                                    }
                                    setState(5);
                                }
                                break pressHandled;
                            }
                            // continue
                            storyRow++;
                            needsRepaintAll = true;
                            // A non-zero row ends the text run and returns to play. With no saved
                            // story row, the row also has to differ from turnCount >> 1. Otherwise
                            // the next row's text is laid out and the screen stays open.
                            if (storyTable[storyRow][0] != 0
                                    && (savedStoryRow >= 0 || turnCount >> 1 != storyTable[storyRow][0])) {
                                if (savedStoryRow >= 0) {
                                    storyRow = savedStoryRow;
                                    savedStoryRow = -1;
                                }
                                setState(5);
                                break pressHandled;
                            }
                            layoutText(storyTable[storyRow][2] + 224, 156, 50, true);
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
            // The result is cast to byte before widening, so only the low 8 bits count as releases.
            // Letting go of 0x100, 0x200, 0x400 or 0x800 alone gives 0 here. For example, previousKeys
            // 0x120 with keys 0 yields 0x20, but previousKeys 0x100 with keys 0 yields 0.
            short released = (byte) ((previousKeys ^ keys) & previousKeys);
            // keyState is updated only on a low-byte release in states 32, 28 and 5.
            if (released != 0 && (gameState == 32 || gameState == 28 || gameState == 5)) {
                keyState = keys;
            }
            // This must run after the edge tests above. Storing keys earlier would make the next
            // call see no change, so edges would be lost and the held-key branch would run
            // instead.
            previousKeys = keys;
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

                // The cursor snaps to the tile under the middle of the view. For example, marginLeft
                // 0 and marginRight 240 put it 120 pixels right of viewX.
                cursorX = tileToPixelX(pixelToTileX(viewX + ((marginLeft + marginRight) >> 1)));
                cursorY = tileToPixelY(pixelToTileY(viewY + ((marginTop + marginBottom) >> 1)));
            // State 28 has no break and continues into this case, so its panning also recomputes
            // offsets.
            case 32:
                computeOffsets();
                return;
            default:
                break;
        }
    }

	/**
	 * A request is ignored in an online game with phase 0; the current state is returned unchanged.
	 */
	public final int setState(int state)
	{
		if(onlineGame && phase == 0)
			return gameState;
		currentMenu = null;
		// leaving the current state
		switch(gameState)
		{
		// Leaving state 1 diverts to 30: the requested state lands in gameState and so becomes
		// fallbackScreen at the end. For example, going from 1 to 22 enters 30 with fallbackScreen
		// 22.
		case 1:
			gameState = state;
			state = 30;
			break;
		case 2:
			currentTrack = 1;
			playSound(0);
			break;
		case 4:
			noGame = false;
			if(!levelLoaded)
				initLevel();
			newCampaign = false;
			turnSide = 0;
			viewSide = 0;
			inGameMenu.setHidden(12, onlineGame);
			inGameMenu.setHidden(13, onlineGame);
			quitMenu.setHidden(24, onlineGame);
			quitMenu.setHidden(22, onlineGame);
			inGameMenu.setHidden(10, onlineGame);
			turnCount = 0;
			if(onlineGame)
			{
				timeUp = false;
				onlineResult = 0;
				// Only the army at index localSide is shown and selected; localSide 1 starts at phase 0
				// and any other value at phase 1.
				armies[localSide].hidden = false;
				armies[localSide].selected = true;
				if(localSide == 1)
					phase = 0;
				else
					phase = 1;
				viewSide = localSide;
			}
			if(loadSaved)
			{
				if(!noGame)
				{
					if(multiplayer)
						loadGame("MultiPlLevel");
					else
						loadGame("CompanyLevel");
				}
				if(!multiplayer && turnCount == 0)
				{
					// Advances to the first storyTable row whose first column is nonzero. This
					// relies on such a row existing within the 25 rows.
					while(storyTable[storyRow][0] == 0 || storyTable[storyRow][0] == 0)
						storyRow++;
				}
				armies[turnSide].openTurn(armies[turnSide].startIndex);
			} else
			{
				int unitIndex;
				// The side that plays here first opens on its first ready unit.
				if(turnSide == viewSide)
					armies[turnSide].openTurn(armies[turnSide].startIndex);
				// A current unit of type 3 is stepped past by moving the army's unit index on by
				// one.
				if((unitIndex = armies[turnSide].getUnitIndex()) >= 0 && units[unitIndex].type == 3)
				{
					unitIndex++;
					armies[turnSide].setUnitIndex(unitIndex);
				}
				// Phase 1 moves to 3 only here, on the path without loadSaved.
				if(onlineGame && phase == 1)
				{
					phase = 3;
					advanceOnlinePhase();
				}
				if(level != 1 && !levelSelect && !onlineGame && savePending)
				{
					saveProgress();
					savePending = false;
				}
			}
			if(!onlineGame)
			{
				shopTitle = readText(129);
				// goldText must stay a decimal number, because entering state 54 parses it with
				// Integer.parseInt.
				goldText = String.valueOf(armies[0].bonusGold);
			}
			if(!multiplayer)
				layoutText(storyTable[storyRow][2] + 224, 156, 50, true);
			break;
		case 11:
		case 48:
			imageBuffer = null;
			System.gc();
			break;
		case 21:
			saveOptions();
			break;
		case 26:
			saveProgress();
			break;
		case 29:
			// 62 is seen only by updateSelection; it is reset to 57 just below.
			leftSoftKey = 62;
			updateSelection();
			break;
		case 39:
		case 40:
			stopTrack(currentTrack);
			break;
		case 44:
			try
			{
				endingImage = null;
				// One splash image is released and collected before the other is created, so both
				// are never held at once. Entering 44 does the reverse.
				System.gc();
				backgroundImage = Image.createImage("/splash.png");
				imageBuffer = null;
			} catch(Exception _ex) { }
			break;
		}
		// Both draw modes default to 57; the entering cases below override them.
		rightSoftKey = 57;
		leftSoftKey = 57;
		// entering the new state
		switch(state)
		{
		case 1:
			currentMenu = mainMenu;
			menuSlideX = mainMenu.width;
			mainMenu.setHidden(26, noGame);
			mainMenu.setHidden(28, continueLevel < 0 && lastLevel < 0);
			break;
		case 2:
			loadStep = 0;
			minimapImage = Image.createImage(200, 200);
			terrain = new byte[20][20];
			moveOverlay = new byte[20][20];
			units = new Piece[30];
			for(int i = 0; i < 30; i++)
				units[i] = new Piece();
			// Only armies[0] is created here; armies[1] stays null.
			armies = new Army[2];
			armies[0] = new Army();
			player = new Army();
			board = new Board();
			break;
		case 3:
			logoImage = null;
			break;
		case 5:
			if(turnSide == viewSide)
				leftSoftKey = 62;
			// gameState is set before updateSelection so that call already sees state 5.
			gameState = 5;
			updateSelection();
			if(turnSide == 1 && !multiplayer || onlineGame && phase == 3)
				rightSoftKey = 60;
			break;
		case 6:
			if(onlineGame)
				layoutText(179, 164, 190, true);
			else
				layoutText(180, 164, 190, true);
			rightSoftKey = 66;
			break;
		case 7:
			layoutText(182, 164, 190, true);
			rightSoftKey = 66;
			break;
		case 11:
			layoutText(levelTextId, 156, 134 - charHeight, true);
			loadProgress = 0;
			if(musicPlayers[0] != null)
			{
				try
				{
					musicPlayers[0].stop();
					musicPlayers[0].close();
				} catch(Exception _ex) { }
				musicPlayers[0] = null;
			}
			currentTrack = 1;
			System.gc();
			// If icons[firstTileImage] is not loaded, loading resumes with loadEnd 135. Otherwise
			// the sizes of entries firstTileImage..134 are summed into loadProgress and the state
			// becomes 47.
			if(icons[firstTileImage] == null)
			{
				loadEnd = 135;
				loadTotal = resourceBytes - startupBytes;
			} else
			{
				loadEnd = 0;
				for(int levelIndex = firstTileImage; levelIndex < 135; levelIndex++)
					loadProgress += resourceTable[levelIndex][1];

				state = 47;
			}
			break;
		case 19:
			try
			{
				openResourceFile();
				icons = new Image[imageCount];
				logoImage = Image.createImage("/logo.png");
			} catch(Exception _ex) { }
			startupBytes = 0;
			// Sums the sizes of the first firstTileImage entries. For example, a sum of 1000 gives
			// loadTotal 7400.
			for(int i = 0; i < firstTileImage; i++)
				startupBytes += resourceTable[i][1];

			loadTotal = startupBytes + 6400;
			break;
		case 20:
			currentMenu = actionMenu;
			rightSoftKey = 58;
			break;
		case 21:
			currentMenu = optionsMenu;
			break;
		case 22:
			currentMenu = inGameMenu;
			if(viewSide != turnSide)
				break;
			infoMenu.setHidden(20, multiplayer);
			infoMenu.setHidden(18, multiplayer && !onlineGame);
			inGameMenu.setHidden(13, !multiplayer && continueLevel < 0 || onlineGame || multiplayer && lastLevel < 0);
			infoMenu.setHidden(17, cursorUnit < 0);
			infoMenu.setHidden(19, !onlineGame);
			// Item 14 is hidden online outside phase 1, while a power is pending, once a unit has
			// acted, or when no power is left. Otherwise items 39 to 41 are offered only for the
			// powers still available.
			if(onlineGame && phase != 1 || armies[turnSide].pendingIndex >= 0 || armies[turnSide].actedCount > 0
			   || !armies[turnSide].powers[0] && !armies[turnSide].powers[1] && !armies[turnSide].powers[2])
			{
				inGameMenu.setHidden(14, true);
			} else
			{
				inGameMenu.setHidden(14, false);
				supportMenu.setHidden(39, !armies[turnSide].powers[0]);
				supportMenu.setHidden(40, !armies[turnSide].powers[1]);
				supportMenu.setHidden(41, !armies[turnSide].powers[2]);
			}
			rightSoftKey = 68;
			break;
		case 23:
			currentMenu = supportMenu;
			rightSoftKey = 64;
			break;
		case 24:
			currentMenu = gameTypeMenu;
			onlineGame = false;
			gameTypeMenu.setHidden(43, false);
			gameTypeMenu.setHidden(45, false);
			gameTypeMenu.setHidden(44, false);
			gameTypeMenu.setHidden(46, levelsWon <= 0);
			break;
		case 25:
			leftSoftKey = 63;
			rightSoftKey = 64;
			layoutText(184, 146, 0, true);
			break;
		case 27:
			currentMenu = gameTypeMenu;
			loadSaved = true;
			// Switches to 24 without running case 24's setup, so these gameTypeMenu flags are kept.
			state = 24;
			gameTypeMenu.setHidden(46, true);
			gameTypeMenu.setHidden(44, true);
			gameTypeMenu.setHidden(43, continueLevel < 0);
			gameTypeMenu.setHidden(45, lastLevel < 0);
			break;
		case 32:
			// Falls through to 28. Case 42 below likewise falls through to 31.
			leftSoftKey = 66;
		case 28:
			// Centres the board, 10 pixels per cell. For example, boardColumns 12 gives spareWidth 40.
			spareWidth = 160 - 10 * boardColumns;
			spareHeight = 192 - 10 * boardRows;
			computeOffsets();
			rightSoftKey = 67;
			break;
		case 29:
			leftSoftKey = 60;
			rightSoftKey = 61;
			break;
		case 30:
			menuSlideX = 1;
			break;
		case 42:
			layoutText(164, 146, 0, true);
		case 31:
			leftSoftKey = 63;
			rightSoftKey = 64;
			break;
		case 33:
			rightSoftKey = 66;
			layoutText(levelTextId, 156, 174, false);
			break;
		case 34:
			// An unset cursorUnit adopts the army's selectedUnit. It must be 0 or more before units is
			// indexed.
			if(cursorUnit < 0 && armies[viewSide].selectedUnit >= 0)
				cursorUnit = armies[viewSide].selectedUnit;
			layoutText(185 + units[cursorUnit].type, 156, 40, true);
			rightSoftKey = 68;
			// A key sequence starts afresh on every visit.
			comboIndex = 0;
			break;
		case 35:
			if(onlineGame)
			{
				if(armies[turnSide].side == localSide)
					layoutText(154, 146, 1, true);
				else
					layoutText(155, 146, 1, true);
				lastActionTime = clock;
			} else
			if(armies[turnSide].side == 0)
				layoutText(167, 146, 1, true);
			else
				layoutText(168, 146, 1, true);
			rightSoftKey = 61;
			break;
		case 36:
			currentMenu = difficultyMenu;
			break;
		case 38:
			if(noGame)
				saveOptions();
			stopTrack(currentTrack);
			break;
		case 39:
			layoutText(166, 146, 0, true);
			leftSoftKey = 63;
			rightSoftKey = 64;
			break;
		case 40:
			playSound(1);
			// Scans forward to the row marked -2, which must exist.
			while(storyTable[storyRow][0] != -2)
				storyRow++;
			armies[0].winLevel();
			layoutText(storyTable[storyRow][2] + 224, 156, 50, true);
			leftSoftKey = 60;
			rightSoftKey = 61;
			// levelsWon only grows. State 45 hides level entries at or above it.
			if(levelsWon < level)
				levelsWon = level;
			break;
		case 41:
			playSound(2);
			storyRow = 0;
			layoutText(223, 156, 50, true);
			rightSoftKey = 61;
			break;
		case 43:
			if(onlineGame)
			{
				if(onlineResult == 3)
				{
					if(timeUp)
						endTextId = 136;
					else
						endTextId = 152;
				} else
				{
					endTextId = 150;
				}
			} else
			if(turnSide == 0)
				endTextId = 170;
			else
			{
				endTextId = 169;
			}
			noGame = true;
			rightSoftKey = 61;
			layoutText(endTextId, 116, 0, true);
			break;
		case 44:
			try
			{
				backgroundImage = null;
				imageBuffer = null;
				System.gc();
				endingImage = Image.createImage("/wsplash.png");
			} catch(Exception _ex) { }
			// The text sits above the splash: y = 207 minus the image height, so a 100-pixel image
			// gives 107.
			layoutText(209, 156, 220 - endingImage.getHeight() - 22 + 9, true);
			break;
		case 45:
			currentMenu = levelSelectMenu;
			// The last entry is never hidden by this loop.
			for(int i = 0; i < levelSelectMenu.itemCount - 1; i++)
				levelSelectMenu.hidden[i] = i >= levelsWon;

			break;
		case 46:
			layoutText(165, 146, 0, true);
			leftSoftKey = 63;
			rightSoftKey = 64;
			break;
		case 49:
			currentMenu = mapMenu;
			break;
		case 50:
			currentMenu = onlineMenu;
			boolean nameEmpty;
			nameEmpty = playerName.length() == 0;
			onlineMenu.setHidden(81, nameEmpty);
			onlineMenu.setHidden(82, nameEmpty);
			onlineMenu.setHidden(83, nameEmpty);
			phase = -1;
			onlineGame = true;
			multiplayer = true;
			levelSelect = false;
			break;
		case 51:
			currentMenu = listMenu;
			activeLabels = menuLabels;
			leftSoftKey = 62;
			rightSoftKey = 68;
			break;
		case 52:
			currentMenu = openGamesMenu;
			activeLabels = menuLabels;
			boolean hidden;
			hidden = listMenu.isHidden(0);
			currentMenu.setHidden(98, hidden);
			currentMenu.setHidden(100, hidden);
			break;
		case 53:
			currentMenu = listMenu;
			activeLabels = menuLabels;
			leftSoftKey = 63;
			rightSoftKey = 68;
			break;
		case 54:
			currentMenu = shopMenu;
			activeLabels = shopLabels;
			leftSoftKey = 62;
			currentMenu.visibleRows = 6;
			if(upgradeMask == 0 && viewOnly)
			{
				layoutText(157, 156, 220, true);
				leftSoftKey = 57;
			}
			spentGold = sumCosts(upgradeMask);
			// goldLeftText is the gold left after spentGold is spent.
			goldLeftText = String.valueOf(Integer.parseInt(goldText) - spentGold);
			refreshRows(upgradeMask);
			for(int i = 0; i < 10; i++)
			{
				int cost = spentGold + Army.itemCosts[i];
				// upgradeMask is a bit mask over the 10 entries. An entry stays enabled if its bit is
				// set. Otherwise it needs spentGold plus its cost within shopGold and, unless
				// requiredIndex is -1, the required bit set. For example, 30 + 20 > 45 disables
				// it.
				if ((upgradeMask >> i & 1) != 1 && (cost > shopGold || Army.requiredIndex[i] != -1 && (upgradeMask >> Army.requiredIndex[i] & 1) == 0))
					enabledFlags[i] = 0;
				else
					enabledFlags[i] = 1;
			}

			rightSoftKey = 68;
			break;
		case 55:
			layoutText(115 + upgradeIndex, 156, 184, true);
			leftSoftKey = 57;
			rightSoftKey = 68;
			break;
		case 57:
			waitSince = clock;
			layoutText(162, 156, 0, true);
			rightSoftKey = 67;
			break;
		case 58:
			leftSoftKey = 63;
			break;
		case 59:
			// gameState still holds the previous state here, so this tests whether state 71 is
			// being left.
			if(gameState == 71)
				setTyped(loginName);
			else
				setTyped(lookupName);
			promptTextId = 125;
			leftSoftKey = 66;
			rightSoftKey = 70;
			break;
		case 60:
			if(gameState == 71)
				setTyped(footerText);
			else
				setTyped(password);
			promptTextId = 126;
			leftSoftKey = 66;
			rightSoftKey = 70;
			break;
		case 61:
			leftSoftKey = 66;
			rightSoftKey = 67;
			break;
		case 62:
			mapMenu.width = 156;
			mapMenu.height = 200;
			mapMenu.refresh();
			currentMenu = mapMenu;
			break;
		case 63:
			lastActionTime = clock;
			waitSince = clock;
			layoutText(140, 156, 0, true);
			rightSoftKey = 67;
			break;
		case 64:
			layoutText(141, 156, 0, true);
			leftSoftKey = 62;
			rightSoftKey = 67;
			break;
		case 65:
			lastActionTime = clock;
			waitSince = clock;
			layoutText(147, 156, 0, true);
			rightSoftKey = 67;
			break;
		case 67:
			if(onlineResult == 3)
				endTextId = 153;
			else
				endTextId = 151;
			noGame = true;
			rightSoftKey = 61;
			layoutText(endTextId, 116, 0, true);
			break;
		case 68:
			layoutText(159, 146, 0, true);
			leftSoftKey = 63;
			rightSoftKey = 64;
			break;
		case 69:
			currentMenu = joinRequestMenu;
			break;
		case 70:
			currentMenu = upgradeMenu;
			// Item 95 is hidden when buying is off, the upgrade bit is already set, or that entry
			// is disabled.
			upgradeMenu.setHidden(95, !canBuy || (upgradeMask >> upgradeIndex & 1) != 0 || enabledFlags[upgradeIndex] == 0);
			break;
		case 71:
			currentMenu = listMenu;
			activeLabels = menuLabels;
			currentMenu.visibleRows = 2;
			menuLabels[0][0] = (new StringBuffer()).append(readText(127)).append(loginName).toString();
			menuLabels[1][0] = (new StringBuffer()).append(readText(128)).append(footerText).toString();
			currentMenu.setHidden(0, false);
			currentMenu.setHidden(1, false);
			for(int i = 2; i < 10; i++)
				currentMenu.setHidden(i, true);

			layoutText(160, 164, 1000, true);
			rightSoftKey = 64;
			leftSoftKey = 63;
			break;
		case 72:
			currentMenu = intervalMenu;
			break;
		case 98:
			layoutText(181, 164, 190, true);
			rightSoftKey = 66;
			break;
		case 101:
			currentMenu = infoMenu;
			rightSoftKey = 64;
			break;
		case 102:
			currentMenu = quitMenu;
			rightSoftKey = 64;
			break;
		case 103:
			rightSoftKey = 66;
			layoutText(207, 156, 174, true);
			break;
		case 111:
			leftSoftKey = 66;
			rightSoftKey = 67;
			break;
		}
		if(currentMenu != null)
			layoutMenu(currentMenu);
		keepMenuScroll = false;
		dirty = true;
		needsRepaintAll = true;
		// The previous state is kept in fallbackScreen so it can be returned to.
		fallbackScreen = gameState;
		gameState = state;
		return gameState;
	}

	private void layoutMenu(Menu menu)
	{
		int rows;
		// Visible height is capped at visibleRows.
		if((rows = menu.countShown(0, menu.itemCount - 1)) > menu.visibleRows)
			rows = menu.visibleRows;
		int maxWidth = 0;
		for(int idx = 0; idx < menu.itemCount; idx++)
		{
			int labelWidth;
			if(!menu.hidden[idx] && (labelWidth = lineWidth(menu.firstItem + idx)) > maxWidth)
				maxWidth = labelWidth;
		}

		// 5 pixels of padding on each side of the widest visible label. For example, an 80-pixel
		// label and 4 rows give a 90 by 65 menu.
		menu.width = 5 + maxWidth + 5;
		menu.height = rows * 15 + 5;
		// The refresh is skipped while keepMenuScroll is set.
		if(!keepMenuScroll)
			menu.refresh();
	}

	private void drawMenu(Graphics graphics, Menu menu, int left, int top, boolean centered)
	{
		int menuWidth = menu.width;
		int menuHeight = menu.height;
		int rowY = top + 5;
		// The panel extends 10 pixels beyond the menu on every side.
		drawPanel(graphics, left - 10, top - 10, menuWidth + 20, menuHeight + 20);
		int idx = menu.top;
		int shown = 0;
		graphics.setColor(16776960);
		// The do-while reads hidden[top] at least once, so menu.top must be below itemCount.
		do
		{
			if(!menu.hidden[idx])
			{
				if(idx == menu.selected)
				{
					graphics.setClip(0, 0, 176, 220);
					graphics.fillRect(left + 5, rowY - 2, menuWidth - 10, 15);
				}
				// Rows past visibleRows are counted but not drawn, so the count below can detect
				// overflow.
				if(shown < menu.visibleRows)
				{
					if(centered)
						drawTextById(graphics, menu.firstItem + idx, left + menu.width / 2, rowY, 1);
					else
						drawTextById(graphics, menu.firstItem + idx, left + 5, rowY, 4);
					rowY += 15;
				}
				shown++;
			}
			idx++;
		} while(idx < menu.itemCount);
		// scroll arrows when not all rows fit
		if(shown + menu.top > menu.visibleRows)
		{
			graphics.setClip(0, 0, 176, 220);
			// Anchors 24 (RIGHT|TOP) and 40 (RIGHT|BOTTOM) pin the scroll arrows to the menu's
			// right edge.
			graphics.drawImage(icons[1], left + menuWidth, top, 24);
			graphics.drawImage(icons[0], left + menuWidth, top + menuHeight, 40);
		}
	}

	private void drawListMenu(Graphics graphics, Menu menu, int columns, boolean clearBackground, int top, int align)
	{
		int titleY;
		int rowY = (titleY = 10 + top) + 5 + 3;
		// Three-column entries take two text lines, so the highlight is doubled.
		int rowHeight = columns != 3 ? 15 : 30;
		if(clearBackground)
			drawPanel(graphics, 0, 0, 176, 220);
		int idx = menu.top;
		int shown = 0;
		int lastRow = menu.countShown(0, menu.itemCount - 1);
		do
		{
			if(!menu.hidden[idx])
			{
				if(shown < menu.visibleRows)
				{
					graphics.setClip(0, 0, 176, 220);
					// In states 54 and 70, disabled entries get a shaded background and a
					// different highlight colour.
					if((gameState == 54 || gameState == 70) && canBuy && enabledFlags[idx] == 0)
					{
						graphics.setColor(12303274);
						graphics.fillRect(14, rowY - 2 - 1, 148, rowHeight + 2);
					}
					if(idx == menu.selected)
					{
						if(gameState != 54 && gameState != 70 || !canBuy || enabledFlags[idx] != 0)
							graphics.setColor(16776960);
						else
							graphics.setColor(15658564);
						graphics.fillRect(15, rowY - 2, 146, rowHeight);
					}
					// Separators are drawn between rows only, not above the first or from lastRow
					// on, and never in states 53, 54, 70 or 71.
					if(shown > 0 && shown < lastRow && gameState != 54 && gameState != 70 && gameState != 71 && gameState != 53)
					{
						graphics.setColor(0);
						graphics.drawLine(15, rowY - 4, 15 + 146, rowY - 4);
					}
					switch(columns)
					{
					case 1:
						if(align == 1)
							drawText(graphics, activeLabels[idx][0], 15 + 146 / 2, rowY, 1);
						else
							drawText(graphics, activeLabels[idx][0], 15, rowY, 4);
						break;

					case 2:
						drawText(graphics, activeLabels[idx][0], 15, rowY, 4);
						// Anchor 8 (RIGHT) right-aligns the second column at x 161.
						drawText(graphics, activeLabels[idx][1], 15 + 146, rowY, 8);
						break;

					case 3:
						drawText(graphics, activeLabels[idx][0], 15, rowY, 4);
						drawText(graphics, activeLabels[idx][1], 15 + 146, rowY, 8);
						rowY += 15;
						drawText(graphics, activeLabels[idx][2], 15 + 146 / 2, rowY, 1);
						break;
					}
					rowY += 18;
				}
				shown++;
			}
			idx++;
		} while(idx < menu.itemCount);
		// States 53, and 51 with entry 0 shown, always show the arrows.
		if(shown + menu.top > menu.visibleRows || gameState == 53 || gameState == 51 && !currentMenu.isHidden(0))
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(icons[1], 15 + 146 + 5, titleY, 24);
			graphics.drawImage(icons[0], 15 + 146 + 5, rowY, 40);
		}
	}

	private boolean isGoalMet()
	{
		Army army = armies[viewSide].getOpponent();
		int count = 0;
		// goalType selects the goal. 0: every unit of the opponent is dead. 1: at least
		// goalNeeded of the first goalListSize goal units are dead. 2: at least that many stand in the
		// inclusive box goalMinX..goalMaxX by goalMinY..goalMaxY. 3: any non-empty position lies in
		// that box.
		switch(goalType)
		{
		case 0:
			for(int unit = army.startIndex; unit < army.startIndex + army.unitCount; unit++)
			{
				if(!units[unit].dead)
					return false;
			}
			return true;

		case 1:
			for(int idx = 0; idx < goalListSize; idx++)
			{
				if(goalUnits[idx].dead)
					count++;
			}
			if(count >= goalNeeded)
				return true;
			break;

		case 2:
			for(int idx = 0; idx < goalListSize; idx++)
			{
				int tileX = goalUnits[idx].tileX;
				int tileY = goalUnits[idx].tileY;
				if(tileX >= goalMinX && tileX <= goalMaxX && tileY >= goalMinY && tileY <= goalMaxY)
					count++;
			}
			if(count >= goalNeeded)
				return true;
			break;

		case 3:
			for(int idx = 0; idx < 20; idx++)
			{
				// The positions come from armies[viewSide], while the empty flags come from its
				// opponent.
				byte[] pos = armies[viewSide].positions[idx];
				if(!army.empty[idx] && pos[0] >= goalMinX && pos[0] <= goalMaxX && pos[1] >= goalMinY && pos[1] <= goalMaxY)
					return true;
			}
			break;
		}
		return false;
	}

	private boolean isLevelLost()
	{
		int count = 0;
		// In single-player, a met loss condition chosen by lossType loses the level. Otherwise it
		// is lost once every unit of armies[viewSide] is dead; an army with no units counts as lost.
		if(!multiplayer)
		switch(lossType)
		{
		case 1:
			for(int idx = 0; idx < lossListSize; idx++)
			{
				if(lossUnits[idx].dead)
					count++;
			}
			if(count >= lossNeeded)
				return true;
			break;

		case 2:
			for(int idx = 0; idx < lossListSize; idx++)
			{
				int tileX = lossUnits[idx].tileX;
				int tileY = lossUnits[idx].tileY;
				if(tileX >= lossMinX && tileX <= lossMaxX && tileY >= lossMinY && tileY <= lossMaxY)
					count++;
			}
			if(count >= lossNeeded)
				return true;
			break;
		}
		Army army;
		for(int unit = (army = armies[viewSide]).startIndex; unit < army.startIndex + army.unitCount; unit++)
		{
			if(!units[unit].dead)
				return false;
		}
		return true;
	}


    public final void nextTurn() {
        // In an online game, the turn does not advance until advanceOnlinePhase reports true.
        if (onlineGame && !advanceOnlinePhase())
            return;
        // The goal check runs before the loss check, so when both hold in single player the
        // game goes to state 40, not 41.
        if (isGoalMet()) {
            if (multiplayer)
                setState(43);
            else
                setState(40);
            return;
        }
        if (isLevelLost()) {
            if (multiplayer)
                setState(43);
            else
                setState(41);
            return;
        }
        // Two sides take turns, so turnSide only ever flips between 0 and 1, e.g. 1 becomes (1
        // + 1) % 2 = 0.
        turnSide = (turnSide + 1) % 2;     clearOverlay();

        if (!onlineGame)
            if (multiplayer)
                viewSide = armies[turnSide].side;
            else
                viewSide = 0;
        turnCount++;
        int unitIndex;
        // A unit is only handed to prepareMove when one is found and, in an online game, only while
        // phase is non-zero.
        if ((unitIndex = armies[turnSide].findUnitIndex()) >= 0 && (!onlineGame || phase != 0))
            prepareMove(units[unitIndex]);
        if (!multiplayer)
            if (turnCount >> 1 == storyTable[storyRow][0] && storyTable[storyRow][0] >= 0) {
                layoutText(storyTable[storyRow][2] + 224, 156, 50,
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
            if (currentMenu == optionsMenu || currentMenu == levelSelectMenu || currentMenu == gameTypeMenu || currentMenu == mapMenu || currentMenu == onlineMenu || currentMenu == openGamesMenu
                    || currentMenu == upgradeMenu
                    || currentMenu == difficultyMenu
                    || currentMenu == intervalMenu) {
                currentMenu.selected = currentMenu.itemCount - 1;
                key = 16;
            }
        }
        switch (key) {
            case 1:
                if (gameState == 102 || gameState == 101 || gameState == 23) {
                    keepMenuScroll = true;
                    setState(22);
                }
                break;

            case 2:
                if (gameState == 22) {
                    // A menu entry is identified by firstItem + selected. The case values here and
                    // below are these ids, not positions.
                    switch (inGameMenu.firstItem + inGameMenu.selected) {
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
                // A non-zero pageOffset drops by 4 and is clamped at 0, e.g. 3 becomes 0. The new
                // value is sent and flushed at once.
                currentMenu.step(true);
                if (currentMenu.selected >= oldValue) {
                    if (gameState == 51) {
                        if (pageOffset == 0L)
                            pageOffset = -4L;
                        else {
                            pageOffset -= 4L;
                            if (pageOffset < 0L)
                                pageOffset = 0L;
                        }
                        connection.requestGames(pageOffset, (byte) 4);
                        connection.flush();
                    } else if (gameState == 53) {
                        if (pageOffset == 0L)
                            pageOffset = -7L;
                        else {
                            pageOffset -= 7L;
                            if (pageOffset < 0L)
                                pageOffset = 0L;
                        }
                        connection.requestRanking(pageOffset, (byte) 7);
                        connection.flush();
                    }
                }
                dirty = true;
                return;
            case 8:
                currentMenu.step(false);

                // Each step raises the pageOffset by 4 in state 51 and by 7 in state 53, and the
                // change is sent immediately.
                if (currentMenu.selected <= oldValue) {
                    if (gameState == 51) {
                        pageOffset += 4L;
                        connection.requestGames(pageOffset, (byte) 4);
                        connection.flush();
                    } else if (gameState == 53) {
                        pageOffset += 7L;
                        connection.requestRanking(pageOffset, (byte) 7);
                        connection.flush();
                    }
                }
                dirty = true;
                return;
            case 16:
                playSelectSound();
                dirty = true;
                switch (gameState) {
                    case 36:
                        if (difficultyMenu.firstItem + difficultyMenu.selected == 51) {
                            setState(24);
                            return;
                        }
                        difficulty = difficultyMenu.selected;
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
                        if (currentMenu.selected == currentMenu.itemCount - 1) {
                            setState(24);
                            return;
                        }
                        // Levels are 1-based, so entry 0 is level 1. The last entry is the back
                        // item.
                        level = levelSelectMenu.selected + 1;
                        setState(36);
                        return;
                    case 49:
                        if (mapMenu.firstItem + mapMenu.selected == 288) {
                            setState(24);
                            return;
                        }

                        multiplayer = true;
                        levelSelect = false;
                        // Entries in this dialog start at level 9, e.g. entry 0 gives level 9.
                        level = 9 + mapMenu.selected;
                        levelTextId = 210 + level - 1;
                        setState(11);
                        return;
                    case 51:
                        setState(52);
                        return;

                    case 53:
                        returnState = 53;
                        connection.requestProfile(activeLabels[currentMenu.selected][0]);
                        connection.flush();
                        return;

                    case 54:
                        // Confirm is ignored when there is no upgrade to show while viewOnly is set.
                        if (upgradeMask == 0 && viewOnly)
                            return;
                        upgradeIndex = (byte) currentMenu.selected;
                        setState(70);
                        return;

                    case 62:
                        if (mapMenu.firstItem + mapMenu.selected == 288) {
                            keepMenuScroll = true;
                            setState(51);
                            return;
                        }
                        onlineMap = mapMenu.selected + 1;
                        connection.createGame(onlineMap);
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
                        // The next entry becomes the interval, wrapping past 2 to 0, e.g.
                        // selected 2 gives 3 and so intervalIndex 0. The menu's own selected value is
                        // not wrapped.
                        currentMenu.selected++;
                        intervalIndex = (byte) currentMenu.selected;
                        if (intervalIndex > 2)
                            intervalIndex = 0;
                        for (int j = 0; j < 3; j++)
                            intervalMenu.setHidden(89 + j, !(intervalIndex == j));
                        // intervalMs is derived from intervalIndex and has to be recomputed whenever
                        // it changes, e.g. intervalIndex 2 gives 40 * 1000 = 40000 ms.
                        intervalMs = intervalSeconds[intervalIndex] * 1000;
                        layoutMenu(intervalMenu);
                        return;
                    case 20:
                        // Apply the chosen action to every neighbouring cell that allows it.
                        boolean matched = false;
                        int action = 0;
                        // Item 34 is the only entry that keeps the current selection.
                        if (actionMenu.firstItem + actionMenu.selected != 34)
                            clearOverlay();
                        int lastX = 0;
                        int lastY = 0;
                        int matches = 0;
                        switch (actionMenu.firstItem + actionMenu.selected) {
                            case 35:
                                // Only even indices of Piece.offsets are visited, starting from
                                // the end. lastX and lastY keep the last matching cell and matches counts the
                                // matches.
                                for (int k = Piece.offsets.length - 2; k >= 0; k -= 2) {
                                    int x = actionPiece.tileX +
                                            Piece.offsets[k][0];
                                    int y = actionPiece.tileY +
                                            Piece.offsets[k][1];
                                    if (actionPiece.canBuildAt(x, y)) {
                                        lastX = x;
                                        lastY = y;
                                        matches++;
                                        matched = true;
                                        setOverlayValue(x, y, actionPiece.side);
                                    }
                                }
                                action = 20;
                                break;
                            case 36:
                                for (int l = Piece.offsets.length - 2; l >= 0; l -= 2) {
                                    int x = actionPiece.tileX +
                                            Piece.offsets[l][0];
                                    int y = actionPiece.tileY +
                                            Piece.offsets[l][1];
                                    if (actionPiece.canDigAt(x, y)) {
                                        lastX = x;
                                        lastY = y;
                                        matches++;
                                        matched = true;
                                        setOverlayValue(x, y, actionPiece.side);
                                    }
                                }
                                action = 19;
                                break;
                            case 37:
                                for (int i1 = Piece.offsets.length - 2; i1 >= 0; i1 -= 2) {
                                    int x = actionPiece.tileX +
                                            Piece.offsets[i1][0];
                                    int y = actionPiece.tileY +
                                            Piece.offsets[i1][1];
                                    if (actionPiece.canRepairAt(x, y)) {
                                        lastX = x;
                                        lastY = y;
                                        matches++;
                                        matched = true;
                                        setOverlayValue(x, y, actionPiece.side);
                                    }
                                }
                                action = 17;
                                break;
                            case 38:
                                for (int l1 = Piece.offsets.length - 2; l1 >= 0; l1 -= 2) {
                                    int x = actionPiece.tileX +
                                            Piece.offsets[l1][0];
                                    int y = actionPiece.tileY +
                                            Piece.offsets[l1][1];
                                    if (actionPiece.canSpawnAt(x, y)) {
                                        lastX = x;
                                        lastY = y;
                                        matches++;
                                        matched = true;
                                        setOverlayValue(x, y, actionPiece.side);
                                    }
                                }
                                action = 18;
                                break;
                        }
                        // The action is applied only when at least one cell matched, and the view
                        // is centred only when exactly one did.
                        if (matched) {
                            if (matches == 1)
                                centerView(tileToPixelX(lastX),
                                           tileToPixelY(lastY));
                            armies[turnSide].applyAction(actionPiece, action);
                        }
                        setState(5);
                        return;
                }

                switch (currentMenu.firstItem + currentMenu.selected) {
                    case 10:
                        armies[turnSide].endTurn();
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
                        if (loadSaved) {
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
                        if (loadSaved) {
                            if (continueLevel < 0)
                                continueLevel = 1;
                            level = continueLevel;
                            levelTextId = 210 + level - 1;
                            newCampaign = false;
                            setState(11);
                            return;
                        }
                        level = 1;
                        newCampaign = true;
                        setState(36);
                        return;

                    case 46:
                        multiplayer = false;
                        levelSelect = true;
                        setState(45);
                        return;

                    case 47:
                        loadSaved = false;
                        setState(1);
                        return;


                    case 44:
                        // An empty name returns to state 50 instead of sending a login.
                        if (playerName.length() == 0) {
                            setState(50);
                            return;
                        }
                        loginName = playerName;
                        footerText = password;
                        connection.login(playerName, password);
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
                        // All three parallel arrays are read with the same listMenu index.
                        onlineMap = gameMaps[listMenu.selected];
                        opponentName = menuLabels[listMenu.selected][0];
                        opponentGoldText = menuLabels[listMenu.selected][1];
                        connection.joinGame(joinIds[listMenu.selected]);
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
                        pageOffset = 0L;


                        connection.requestGames(pageOffset, (byte) 4);
                        connection.flush();
                        return;

                    case 97:
                        connection.requestGames(pageOffset, (byte) 4);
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
                        pageOffset = 0L;
                        connection.requestRanking(pageOffset, (byte) 7);
                        connection.flush();
                        return;

                    case 101:
                        keepMenuScroll = true;
                        setState(51);
                        return;

                    case 100:
                        returnState = 51;
                        connection.requestProfile(menuLabels[listMenu.selected][0]);
                        connection.flush();
                        return;

                    case 18:
                        canBuy = false;

                        viewOnly = true;
                        if (onlineGame) {
                            shopTitle = playerName;
                            goldText = ownGoldText;
                        }
                        // In an online game the local army's upgrades are shown, otherwise those of
                        // the side whose turn it is.
                        if (onlineGame)
                            upgradeMask = armies[localSide].upgrades;
                        else
                            upgradeMask = armies[turnSide].upgrades;
                        returnState = 5;
                        setState(54);
                        return;

                    case 19:
                        canBuy = false;

                        viewOnly = true;
                        shopTitle = opponentName;
                        goldText = opponentGoldText;
                        upgradeMask = armies[localSide]
                                .getOpponent().upgrades;
                        returnState = 5;
                        setState(54);
                        return;

                    case 11:
                        setState(28);
                        return;

                    case 103:
                        canBuy = false;
                        viewOnly = true;
                        shopTitle = opponentName;
                        goldText = opponentGoldText;
                        returnState = 69;
                        setState(54);
                        return;

                    case 94:
                        setState(55);
                        return;

                    case 96:
                        keepMenuScroll = true;
                        setState(54);
                        return;

                    case 12:
                        setState(26);
                        return;

                    case 102:
                        connection.acceptChallenger();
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
                        // The story row in use is saved before row 1 is forced.
                        savedStoryRow = storyRow;
                        storyRow = 1;
                        layoutText(storyTable[storyRow][2] + 224, 156, 50,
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
                        loginName = playerName;
                        footerText = password;
                        connectionMode = 2;
                        setState(71);
                        return;

                    case 84:
                        loginName = playerName;
                        footerText = password;
                        connectionMode = 1;
                        setState(71);
                        return;

                    case 83:
                        connectionMode = 5;
                        lookupName = playerName;

                        setState(111);
                        return;

                    case 87:
                        setState(72);
                        return;

                    case 52:
                    case 53:
                        // Entry 52 gets the old flag and 53 the new one. stopTrack runs on every
                        // toggle, whether sound is being turned on or off.
                        optionsMenu.setHidden(52, soundOn);
                        soundOn = !soundOn;
                        stopTrack(currentTrack);
                        optionsMenu.setHidden(53, soundOn);
                        if (soundOn)
                            optionsMenu.selected--;
                        else
                            optionsMenu.selected++;
                        layoutMenu(optionsMenu);
                        return;

                    case 54:
                    case 55:
                        optionsMenu.setHidden(54, vibrationOn);
                        vibrationOn = !vibrationOn;
                        optionsMenu.setHidden(55, vibrationOn);
                        if (vibrationOn)
                            optionsMenu.selected--;
                        else
                            optionsMenu.selected++;
                        layoutMenu(optionsMenu);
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
                    if (loginName.length() < 3) {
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
                    armies[turnSide].cancelAction();
                    return;
                }
                if (gameState == 54) {
                    keepMenuScroll = true;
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

        levelLoaded = true;
        // Tiles are 32 pixels, and the subtraction leaves a 176 by 220 viewport. For example, 20
        // columns give 640 px and maxViewX 464. A map smaller than the viewport gives a negative
        // limit.
        mapPixelWidth = boardColumns * 32;
        mapPixelHeight = boardRows * 32;
        maxViewX = mapPixelWidth - 176;
        maxViewY = mapPixelHeight - 220;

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



    private void drawMap(Graphics graphics) {
        // Number of visible tiles (cols, rows) and the partial pixel offset
        // used to scroll the grid smoothly.
        int visibleW = 7;
        int visibleH = 8;
        // Sub-tile scroll offset. For example, viewX 70 gives startTx 2 and offsetX 6, so the
        // first column is drawn at x = -6.
        int offsetX  = this.viewX % 32;
        int offsetY  = this.viewY % 32;

        int startTx = this.viewX / 32;
        int startTy = this.viewY / 32;
        // This shrinks the window so cell indexing stays on the board. Columns are bounded by
        // boardColumns and rows by boardRows. For example, boardColumns 10 with startTx 5 gives
        // visibleW 5.
        if (startTx + visibleW >= this.boardColumns) visibleW = this.boardColumns - startTx;
        if (startTy + visibleH >= this.boardRows)  visibleH = this.boardRows  - startTy;

        // First pass: tiles whose cell in the viewing army's grid is non-zero,
        // drawn underneath the overlay image.
        int px = 0;
        int py = 0;
        // A non-zero cell in bg's grid marks a hidden tile. Those tiles are drawn before the
        // overlay image, so the overlay covers them.
        Army bg = this.armies[this.viewSide];
        Army fg = this.armies[this.turnSide];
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
                    // moveOverlay holds -1 for cells the overlay did not reach (see
                    // clearOverlay). The outline is drawn only when the viewing army is the one
                    // whose turn it is.
                    if (this.moveOverlay[startTx + x][startTy + y] > -1 && this.turnSide == this.viewSide) {
                        int limit;
                        // Cells below the selected unit's moveLimit are outlined in red with limit
                        // 0, so an edge appears only toward a neighbour that is -1 (unreached or
                        // off the map). Other cells are outlined in green with limit moveLimit, so
                        // an edge appears toward any neighbour below moveLimit. Together these
                        // outline each band's boundary.
                        if (this.moveOverlay[startTx + x][startTy + y] < this.units[this.armies[this.turnSide].selectedUnit].moveLimit) {
                            graphics.setColor(0xff0000);
                            limit = 0;
                        } else {
                            graphics.setColor(0x6000);
                            limit = this.units[this.armies[this.turnSide].selectedUnit].moveLimit;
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
                if (bg.cells[startTx + x][startTy + y] != 0 && ((x - 1 >= 0 && armies[this.viewSide].cells[startTx + x - 1][startTy + y] == 0) || (x + 1 < visibleW && armies[this.viewSide].cells[startTx + x + 1][startTy + y] == 0) || (y - 1 >= 0 && armies[this.viewSide].cells[startTx + x][startTy + y - 1] == 0) || (y + 1 < visibleH && armies[this.viewSide].cells[startTx + x][startTy + y + 1] == 0))) {
                    graphics.drawImage(this.icons[127], (px - offsetX) - 4, (py - offsetY) - 4, Graphics.LEFT | Graphics.TOP);
                }
                py += 32;
            }
            py = 0;
            px += 32;
        }

        // Units are drawn from the highest index down, so lower indices end up on top. Dead units
        // leave a remains icon, and the selected unit is skipped.
        for (int t = this.unitCount - 1; t >= 0; --t) {
            if (t != fg.selectedUnit) {
                Piece u;
                if ((u = this.units[t]).dead && bg.cells[u.tileX][u.tileY] == 0) {
                    int icon = 115;
                    if (u.variant == 0) icon = 207;
                    graphics.drawImage(this.icons[icon], u.pixelX - this.viewX + 16, u.pixelY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Markers of this army's positions, and of the opponent's where spotted.
        Army opponent = bg.getOpponent();
        // Each army has 20 position slots, the same count used by digAt.
        for (int t = 20-1; t >= 0; --t) {
            this.drawTileMarker(graphics, bg, t, (startTx), (startTy), visibleW, visibleH);
            if (opponent.spotted[t]) {
                this.drawTileMarker(graphics, opponent, t, startTx, startTy, visibleW, visibleH);
            }
        }

        for (int t = this.unitCount - 1; t >= 0; --t) {
            Piece u;
            if (!(u = this.units[t]).dead && bg.cells[u.tileX][u.tileY] == 0) {
                if (u.variant == 0) {
                    if (u.attacking) {
                        graphics.drawImage(this.icons[u.iconBase + Piece.attackFrames[u.direction]], u.pixelX - this.viewX + 16, u.pixelY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (u.walking) {
                        // walkFrame is shared by all walking units and advances once per walking
                        // unit drawn, cycling through 0..3.
                        ++this.walkFrame;
                        if (this.walkFrame > 3) {
                            this.walkFrame = 0;
                        }
                        graphics.drawImage(this.icons[u.iconBase + Piece.walkFrames[u.direction >> 1] + this.walkFrame], u.pixelX - this.viewX + 16, u.pixelY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(this.icons[u.iconBase + u.frameOffset], u.pixelX - this.viewX + 16, u.pixelY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    graphics.drawImage(this.icons[u.iconBase + u.frameOffset], u.pixelX - this.viewX + 16, u.pixelY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.turnSide == this.viewSide && u.side == this.viewSide && !u.walking) {
                    if (!u.acted && t != bg.selectedUnit) {
                        graphics.drawImage(this.icons[114], u.pixelX - this.viewX+32, u.pixelY - this.viewY, Graphics.TOP | Graphics.RIGHT);
                    }

                    // highlightRadius cycles through 0, 1 and 2, so this marker shows on 0 and 2,
                    // which is two thirds of the time.
                    if (t == bg.selectedUnit && this.highlightRadius%2 == 0) {
                        graphics.drawImage(this.icons[113], u.pixelX - this.viewX+32, u.pixelY - this.viewY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }

        // Health bars: a black backing bar for every unit, then blue for the first
        // army, red for the second and gray for the rest.
        graphics.setColor(0);
        for (int t = this.unitCount - 1; t >= 0; --t) {
            this.drawHealthBar(graphics, bg, t, 31);
        }

        graphics.setColor(172);
        // armies[0]'s pieces are taken to occupy indices 0..armies[0].unitCount-1, and armies[1]'s
        // start at armies[1].startIndex.
        for (int t = this.armies[0].unitCount - 1; t >= 0; --t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        graphics.setColor(0xac0000);
        for (int t = this.armies[1].startIndex; t < this.armies[1].startIndex + this.armies[1].unitCount; ++t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        graphics.setColor(0xaaaaaa);
        // Indices from armyUnitCount up to unitCount - 1 get gray bars.
        for (int t = this.armyUnitCount; t < this.unitCount; ++t) {
            this.drawHealthBar(graphics, bg, t, -1);
        }

        for (int a = 0; a <= 1; ++a) {
            Army army;
            // Only the first two armies have a marker, and only when pendingPower is 0 or more. While
            // flashTimer is positive, the flash icons replace the normal ones.
            if ((army = this.armies[a]).pendingPower >= 0) {
                int x = army.pixelX - this.viewX + 16;
                int y = army.pixelY - this.viewY + 16;
                if (army.flashTimer > 0) {
                    if (army.pendingPower == 1) {
                        graphics.drawImage(this.icons[123], x, y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(this.icons[122], x + 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (army.pendingPower == 1) {
                    graphics.drawImage(this.icons[126], x, y, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(this.icons[125], x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Range indicator: red markers on enemies inside that range and a circle
        // radius for the selected unit.
        if ((this.keys & 128) != 0 && (this.turnSide == this.viewSide)) {
            int unitIdx;
            if ((unitIdx = this.cursorUnit) < 0)  unitIdx = this.armies[this.turnSide].selectedUnit;

           Piece selected;
            if (unitIdx >= 0 && !(selected = this.units[unitIdx]).dead && bg.cells[selected.tileX][selected.tileY] == 0) {
                int range = selected.range;
                graphics.setColor(0xff0000);
                for (int t = 0; t < this.armyUnitCount ; ++t) {
                    Piece u;
                    if (t != unitIdx && !(u = this.units[t]).dead && selected.side != u.side && (bg.cells[u.tileX][u.tileY] == 0) && selected.canTarget(u)
                       ) {
                       this.drawCursorAt(graphics, u.pixelX, u.pixelY);
                    }
                }
                int radius;
                // The radius is range * 32 px. drawArc takes a bounding box, so the box is offset
                // by the radius from the tile centre. For example, range 3 gives radius 96 and a
                // box 192 px wide.
                graphics.drawArc(selected.pixelX - this.viewX + 16 - (radius = range * 32), selected.pixelY - this.viewY + 16 - radius, radius + radius, radius + radius, 0, 360);
            }
        }

        graphics.setColor(0xffffff);

        // Cursor: corner brackets around the cursor tile by default, a target marker
        // in CURSOR_ATTACK mode and an animation in CURSOR_BLOCKED mode; nothing in mode 0.
        if (this.turnSide == this.viewSide || this.cursorMode == CURSOR_ATTACK) {
            switch (this.cursorMode) {
            case 0:
                break;
            default:
                int x = this.cursorX - this.viewX;
                int y = this.cursorY - this.viewY;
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
            case CURSOR_ATTACK:
                graphics.setColor(0xff0000);
                this.drawCursorAt(graphics, this.cursorX, this.cursorY);
                break;
            case CURSOR_BLOCKED:
                // cursorFrame cycles through 0..3, so cursorFrame/2 shows icons 131, 131, 132, 132,
                // each frame lasting two draws.
                ++this.cursorFrame;
                if (this.cursorFrame > 3) {
                    this.cursorFrame = 0;
                }
                graphics.drawImage(this.icons[131 + this.cursorFrame/2], this.cursorX - this.viewX + 16, this.cursorY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }


        if (this.targetUnit >= 0 && (this.turnSide == this.viewSide)) {
            graphics.drawImage(this.epanelImage, 176, 180, Graphics.TOP | Graphics.RIGHT);
           // The ones digit is drawn at x 163 and the tens digit at x 151.
           this.drawNumber(graphics, this.targetCount%10, 163, 184, 4);
           this.drawNumber(graphics, this.targetCount/10, 151, 184, 4);
        }
    }

    private void drawTileMarker(Graphics graphics, Army army, int index, int startTx, int startTy, int visibleW, int visibleH) {
        if (!army.empty[index]) {
           byte coord;
            // positions holds tile coordinates, and the marker is drawn only inside the visible
            // tile window.
            if ((coord = army.positions[index][0]) >= startTx && coord < startTx + visibleW) {
                if ((coord = army.positions[index][1]) >= startTy && coord < startTy + visibleH) {
                    graphics.drawImage(this.icons[124], this.tileToPixelX(army.positions[index][0]) - this.viewX + 16, this.tileToPixelY(army.positions[index][1]) - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void drawHealthBar(Graphics graphics, Army army, int index, int fixedWidth) {
       Piece unit;
        if (!(unit = this.units[index]).dead) {
            if (army.cells[unit.tileX][unit.tileY] == 0) {
                if (fixedWidth < 0) {
                    // The bar width is scaled to hp. For example, hp 5 with maxHealth 10 gives 31 * 5
                    // / 10 = 15 px. maxHealth must be non-zero.
                    fixedWidth = 31 * unit.hp / unit.maxHealth;
                }

                // The bar sits 3 px above the tile and is inset 1 px from its left edge.
                graphics.fillRect(unit.pixelX - this.viewX + 1, unit.pixelY - this.viewY - 3, fixedWidth, 3);
            }
        }
    }

    private void drawCursorAt(Graphics graphics, int mapX, int mapY) {
        graphics.drawImage(this.icons[134], mapX - this.viewX + 16, mapY - this.viewY + 16, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void setModeFlags(short newKeys) {
        // XOR of the old and new key masks yields every key that changed, both presses and
        // releases, and those bits are merged into cursorDirs.
        this.applyDirFlags((short)(this.keyState ^ newKeys));

        // When only the low four direction bits (or none) are set, the cursor goes back to the
        // corner-bracket mode.
        if (newKeys <= 15) {
            this.cursorMode = CURSOR_SELECT;
        }
        this.keyState = newKeys;
    }

    private void updateCursor() {
        // highlightRadius steps through 0..2, advancing once every 150 clock units.
        this.highlightRadius = (int)(clock / 150L % 3L);
        if ((this.cursorDirs & 15) != 0) {

            if ((this.cursorDirs & 1) != 0) {
                // The cursor moves 10 px per call along each pending axis.
                this.cursorX -= 10;
            } else if ((this.cursorDirs & 2) != 0) {
                this.cursorX += 10;
            }

            if ((this.cursorDirs & 4) != 0) {
                this.cursorY -= 10;
            } else if ((this.cursorDirs & 8) != 0) {
                this.cursorY += 10;
            }

            this.centerView(this.cursorX, this.cursorY);
            // Once the pressed keys differ from the pending directions, each axis stops at the
            // next tile edge. The cursor moves 10 px per call, so "% 32 < 10" catches every
            // boundary crossing exactly once. For example, cursorX 70 gives 70 % 32 = 6, which
            // snaps to 64.
            if (this.cursorDirs != this.keyState) {
                if (this.cursorX % 32 < 10 && this.cursorDirs != 0) {
                    this.cursorDirs &= -2;
                    this.cursorDirs &= -3;
                    this.cursorX = this.tileToPixelX(this.pixelToTileX(this.cursorX));
                }

                if (this.cursorY % 32 < 10 && this.cursorDirs != 0) {
                    this.cursorDirs &= -5;
                    this.cursorDirs &= -9;
                   this.cursorY = this.tileToPixelY(this.pixelToTileY(this.cursorY));
                }
            }

            // Selection is updated only after every direction bit has been cleared, that is, after
            // the cursor has settled on a tile.
            if (this.cursorDirs == 0) {
                this.updateSelection();
            }
        }
    }

    private void applyDirFlags(short dirMask) {
        // Bits as used by updateCursor: 1 is left, 2 is right, 4 is up and 8 is down. A newly set
        // direction clears its opposite, so each axis has at most one pending direction.
        this.cursorDirs |= dirMask & 0x0F;

        if ((dirMask & 0x01) != 0) {
            this.cursorDirs &= ~0x02;
        } else if ((dirMask & 0x02) != 0) {
            this.cursorDirs &= ~0x01;
        }

        if ((dirMask & 0x04) != 0) {
            this.cursorDirs &= ~0x08;
            return;
        }

        if ((dirMask & 0x08) != 0) {
            this.cursorDirs &= ~0x04;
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
        if (this.cursorX - this.viewX < this.marginLeft)     this.viewX = this.cursorX - this.marginLeft;
        if (this.cursorX > this.viewX + this.marginRight)   this.viewX = this.cursorX - this.marginRight;
        if (this.cursorY - this.viewY < this.marginTop)   this.viewY = this.cursorY - this.marginTop;
        if (this.cursorY > this.viewY + this.marginBottom) this.viewY = this.cursorY - this.marginBottom;

        this.viewX = this.clampViewX(this.viewX);
        this.viewY = this.clampViewY(this.viewY);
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
        if (x > this.mapPixelWidth - 32) return this.mapPixelWidth - 32;
        return x;
    }

    private int clampToWorldY(int y) {
        if (y < 0) return 0;
        if (y > this.mapPixelHeight - 32) return this.mapPixelHeight - 32;
        return y;
    }

    private int clampViewX(int x) {
        if (x < 0) return 0;
        if (x > this.maxViewX) return this.maxViewX;
        // Non-negative odd offsets are rounded up to even. For example, 37 becomes 38.
        return x + x%2;
    }

    private int clampViewY(int y) {
        if (y < 0) return 0;
        if (y > this.maxViewY) return this.maxViewY;
        return y + y%2;
    }

    /** Clamps 'col' to [0, boardColumns - 1] — the legal tile-column range. */
    public final int clampColumn(int col) {
        if (col < 0) {
            return 0;
        }
        if (col >= this.boardColumns) {
            return this.boardColumns - 1;
        }
        return col;
    }

    /** Clamps 'row' to [0, boardRows - 1] — the legal tile-row range. */
    public final int clampRow(int row) {
        if (row < 0) {
            return 0;
        }
        if (row >= this.boardRows) {
            return this.boardRows - 1;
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

    public final int tileToScreenX(int tx) { return 32*tx - this.viewX; }
    public final int tileToScreenY(int ty) { return 32*ty - this.viewY; }

    /**
     * Rounds down to a tile origin. For example, 70 becomes 64.
     */
    public static int snapToTileX(int px) { return (px / 32) * 32; }
    public static int snapToTileY(int py) { return (py / 32) * 32; }

    public final int getCursorTileX() { return this.cursorX / 32; }
    public final int getCursorTileY() { return this.cursorY / 32; }

    public final boolean isInsideMap(int x, int y) {
        if (x >= 0 && x < this.boardColumns && y >= 0 && y < this.boardRows) {
            return true;
        }
        return false;
    }

    // ---- Region helpers (flood these markers across connected cells) -

    public final void buildArea(int x, int y) {
        // Each visited cell changes from 17..19 (type 5) to 20..22 (type 4). It then fails the
        // type test, which is what ends the recursion. Recursion depth grows with the region size.
        // A negative (animated) value keeps its sign: -17..-19 become -20..-22, and back.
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
            case -17:
            case -18:
            case -19:
                this.terrain[x][y] -= 3;
                break;
        }
        this.buildArea(x + 1, y);
        this.buildArea(x - 1, y);
        this.buildArea(x, y - 1);
        this.buildArea(x, y + 1);
    }

    public final void digAt(int tx, int ty) {
        // This turns the connected 20..22 region back into 17..19 (type 4 to type 5) before
        // scanning units and positions on type 5 tiles.
        this.digArea(tx, ty);
        for (int t = 0; t < this.unitCount; ++t) {
            if (getTileType(this.units[t].tileX, this.units[t].tileY) == 5) {
                // Every unit standing on a type 5 tile is handed to the current army's killUnit.
                this.armies[this.turnSide].killUnit(this.units[t]);
            }
        }

        for (int a = 0; a < this.armies.length; ++a) {
            for (int t = 0; t < 20; ++t) {
                if (!this.armies[a].empty[t]) {
                    // Live positions of every army that lie on type 5 tiles are marked
                    // empty. Once empty, a position is skipped by drawTileMarker.
                    if (getTileType(this.armies[a].positions[t][0], this.armies[a].positions[t][1]) == 5) {
                        this.armies[a].empty[t] = true;
                    }
                }
            }
        }
    }

    private void digArea(int x, int y) {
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
        case -20:
        case -21:
        case -22:
            this.terrain[x][y] += 3;
            break;
    }

        this.digArea(x - 1, y);
        this.digArea(x + 1, y);
        this.digArea(x, y - 1);
        this.digArea(x, y + 1);
    }

    /** Returns the *tile type* at (x, y). Returns 6 for off-map or blocked cells. */
    public final int getTileStatus(int x, int y, boolean withUnits) {
        // 6 means unusable. It is returned for off-map tiles, blocked tiles, tiles the opponent
        // can reach within moveRange, and, when withUnits is set, occupied tiles.
        if (!this.isInsideMap(x, y)) {
            return 6;
        }
        if (this.armies[this.turnSide].isBlocked(x, y)) {
            return 6;
        }

        if ((this.armies[this.turnSide].getOpponent()).canReach(x, y, this.armies[this.turnSide].moveRange)) {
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
        for (int t = 0; t < this.unitCount; ++t) {
            Piece u;
            // Returns the first living unit in index order. When requireVisible is set, a unit
            // counts only if its tile is zero in the current army's grid.
            if (!(u = this.units[t]).dead && x == u.tileX && y == u.tileY && (!this.requireVisible || this.armies[this.turnSide].cells[x][y] == 0)) {
                return u;
            }
        }
        return null;
    }

    public final void clearOverlay() {
        for (int x = this.boardColumns - 1; x >= 0; --x) {
            for (int y = this.boardRows - 1; y >= 0; --y) {
                // -1 is also what getOverlayValue returns off the map, so outlines close along the
                // board border.
                this.moveOverlay[x][y] = -1;
            }
        }
    }

    /** Returns the overlay byte at (x, y), or -1 if outside the map. */
    public final byte getOverlayValue(int x, int y) {
        if (this.isInsideMap(x, y)) {
            return this.moveOverlay[x][y];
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
            this.armies[armyIndex].reveal(tx, ty, this.units[slot].sight);
        }
        // The piece's type indexes the 12-entry loadedTypes array.
        this.loadedTypes[this.units[slot].type] = 1;
    }


    private void loadLevel(String path) {
        // Per-level state is cleared before the stream is read.
        for (int i = 11; i >= 0; i--)
            loadedTypes[i] = 0;

        board.clear();

        try {
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream ds = new DataInputStream(in);

            boardColumns = ds.readByte();
            boardRows = ds.readByte();

            Graphics g;
            (g = minimapImage.getGraphics()).setColor(0x6A6652);
            // Clears the board image before tiles are drawn; this covers up to 20 by 20 tiles.
            g.fillRect(0, 0, 200, 200);
            int count = 0;

            for (int i = 0; i < boardRows; i++)
            {
                for (int k = 0; k < boardColumns; k++)
                {
                    // Cells are indexed [column][row]: k runs over boardColumns and is drawn at x =
                    // k*10, so the first header byte is the horizontal tile count.
                    terrain[k][i] = ds.readByte();
                    if (terrain[k][i] < 0) {
                        // Moves the stored value away from zero by firstTileImage. Example: 3 becomes
                        // 20, -3 becomes -20.
                        terrain[k][i] -= firstTileImage;
                    } else {
                        terrain[k][i] += firstTileImage;
                    }
                    // -1 marks a cell the movement flood has not reached.
                    moveOverlay[k][i] = -1;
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

            unitCount = ds.readByte();
            byte side0Count = ds.readByte();
            byte side1Count = ds.readByte();
            count = ds.readByte();
            armies[0].init(0, side0Count, (short)0, (newCampaign || multiplayer));
            if (multiplayer) {
                player.init(side0Count, side1Count, (short)1, true);
                armies[1] = player;
            } else {
                board.init(side0Count, side1Count, (short)1);
                armies[1] = board;
                if ((!levelSelect) && (newCampaign)) {
                    armies[0].bonusGold = 0;
                }
            }
            if (onlineGame) {
                armies[localSide].upgrades = (short) ownUpgradeMask;
                // Integer.parseInt throws on a non-numeric name. That exception, or any read
                // error, lands in the empty catch: loading stops and the fields already set are
                // kept.
                armies[localSide].bonusGold = Integer.parseInt(ownGoldText);
                (armies[localSide].getOpponent()).upgrades = (short) upgradeMask;
            }
            resetArmies();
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
                int index = l - armies[1].startIndex;
                if (multiplayer == false) {
                    opponent.pieces[index] = units[l];
                }
                for (int k = 0; k < 10; k++) {
                    board.orders[index][k] = ds.readByte();
                }
            }
            // Units 0 to armyUnitCount-1 belong to sides 0 and 1. Units from armyUnitCount up to
            // unitCount are side 2, which findNextPiece never scans.
            armyUnitCount = l;
            if (multiplayer == false) {
                opponent.refresh();
            }
            for (; l < unitCount; l++) {
                readUnit(ds, l, (byte) 2);
            }
            count = ds.readByte();
            for (int k = 0; k < count; k++)
            {
                armies[1].positions[k][0] = ds.readByte();
                armies[1].positions[k][1] = ds.readByte();
                armies[1].empty[k] = false;
            }
            for (int k = 0; k < 3; k++)
            {
                if (ds.readByte() != 0) {
                    armies[0].powers[k] = true;
                } else {
                    armies[0].powers[k] = false;
                }
            }
            for (int k = 0; k < 3; k++)
            {
                if (ds.readByte() != 0) {
                    armies[1].powers[k] = true;
                } else {
                    armies[1].powers[k] = false;
                }
            }
            // These two bytes are present only in single-player with power 1 or 2 set. Every later
            // read depends on that.
            if ((multiplayer == false) && ((armies[1].powers[1]) || (armies[1].powers[2]))) {
                opponent.powerCol = ds.readByte();
                opponent.powerRow = ds.readByte();
            }
            goalType = ds.readByte();
            goalListSize = 0;
            goalNeeded = 0;
            // Type 1 is an id list. Type 2 is a list plus four bytes. Type 3 is the four bytes
            // only. Any other value reads nothing. A list holds at most 20 ids, the size of
            // pieceIds and goalUnits.
            switch (goalType)
            {
            case 1:
                goalNeeded = ds.readByte();
                goalListSize = ds.readByte();
                for (int k = 0; k < goalListSize; k++) {
                    pieceIds[k] = ds.readByte();
                }
                break;
            case 2:
                goalNeeded = ds.readByte();
                goalListSize = ds.readByte();
                for (int k = 0; k < goalListSize; k++) {
                    pieceIds[k] = ds.readByte();
                }
                goalMinX = ds.readByte();
                goalMinY = ds.readByte();
                goalMaxX = ds.readByte();
                goalMaxY = ds.readByte();
                break;
            case 3:
                goalMinX = ds.readByte();
                goalMinY = ds.readByte();
                goalMaxX = ds.readByte();
                goalMaxY = ds.readByte();
                break;
            }
            // goalUnits must be resolved before the second list below reuses pieceIds. An id
            // with no matching unit makes findPieceIndex return -1, the index throws, and the
            // catch ends the load.
            for (int k = 0; k < goalListSize; k++) {
                goalUnits[k] = units[findPieceIndex(pieceIds[k])];
            }
            lossType = ds.readByte();
            lossListSize = 0;
            lossNeeded = 0;
            switch (lossType)
            {
            case 1:
                lossNeeded = ds.readByte();
                lossListSize = ds.readByte();
                for (int k = 0; k < lossListSize; k++) {
                    pieceIds[k] = ds.readByte();
                }
                break;
            case 2:
                lossNeeded = ds.readByte();
                lossListSize = ds.readByte();
                for (int k = 0; k < lossListSize; k++) {
                    pieceIds[k] = ds.readByte();
                }
                lossMinX = ds.readByte();
                lossMinY = ds.readByte();
                lossMaxX = ds.readByte();
                lossMaxY = ds.readByte();
                break;
            }
            for (int k = 0; k < lossListSize; k++) {
                lossUnits[k] = units[findPieceIndex(pieceIds[k])];
            }
            // Row 0 is fixed; the file supplies storyLength-1 triples after it. With 25 rows, the
            // stored byte must be at most 24.
            storyLength = ds.readByte() + 1;
            storyTable[0][0] = -1;
            storyTable[0][1] = 1;
            storyTable[0][2] = 223;
            for (int k = 1; k < storyLength; k++)
            {
                storyTable[k][0] = ds.readByte();
                storyTable[k][1] = ds.readByte();
                storyTable[k][2] = ds.readByte();
            }

            // Play starts at the first step read from the file, not the fixed row 0.
            storyRow = 1;
            savedStoryRow = -1;
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    public final int findPieceIndex(byte id) {
        // Scans from the end, so the highest index with that id wins; returns -1 when none
        // matches.
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public final boolean findPath(int col, int row) {
        pathEnd = -1;
        // A path can start only on a cell the flood reached.
        if (moveOverlay[col][row] != -1) {
            pathEnd++;
            pathCells[pathEnd][0] = (byte) col;
            pathCells[pathEnd][1] = (byte) row;
            return extendPath(pathCells[pathEnd]);
        }
        return false;
    }

    private boolean extendPath(byte[] path) {
        byte best = -1;
        int bestIndex = 0;
        byte current = moveOverlay[path[0]][path[1]];
        // Only even direction indices are checked: d steps down by 2 from length-2.
        for (int d = Piece.offsets.length-2; d >= 0; d-=2) {
            byte overlay;
            // Climbs to the neighbour with the highest overlay value above the current cell's
            // budget. Values strictly increase at each step, so the recursion ends. On a tie the
            // first direction checked, the highest index, is kept.
            if ((overlay = getOverlayValue(path[0] + Piece.offsets[d][0], path[1] + Piece.offsets[d][1])) > best && overlay > current) {
                best = overlay;
                bestIndex = d;
            }
        }
        if (best != -1) {
            pathEnd++;
            pathCells[pathEnd][0] = (byte) (path[0] + Piece.offsets[bestIndex][0]);
            pathCells[pathEnd][1] = (byte) (path[1] + Piece.offsets[bestIndex][1]);
            return extendPath(pathCells[pathEnd]);
        }
        return false;
    }

    private void spreadCost(int col, int row) {
        short cost = moveOverlay[col][row];
        for (int d = Piece.offsets.length-2; d >= 0; d-=2) {
            int nx = col + Piece.offsets[d][0];
            int ny = row + Piece.offsets[d][1];
            int newCost;
            byte existing;
            // Flood fill of remaining movement budget. A cell is overwritten, and the fill
            // recursed from it, only when the new budget is strictly higher, so each cell improves
            // a bounded number of times and the recursion ends. Example: range 30 on cost-10
            // ground gives neighbours 20, then 10, then 0.
            if (isInsideMap(nx, ny) && (newCost = cost - costFor(floodPiece, nx, ny)) >= 0 && ((existing = moveOverlay[nx][ny]) == -1 || existing < newCost)) {
                moveOverlay[nx][ny] = (byte) newCost;
                spreadCost(nx, ny);
            }
        }
    }

    public final void prepareMove(Piece mover) {
        // Nothing is updated in an online game in phase 2.
        if (!(onlineGame && phase == 2)) {
            if (turnSide == viewSide && !armies[turnSide].autoFocused) {
                int anyAction = 0;
                boolean available = mover.canSpawn();
                // Each action that is possible shows its item. If any action is possible, the
                // menu opens for this mover.
                actionMenu.setHidden(38, !available);
                if (available) {
                    anyAction = 1;
                }
                available = mover.canRepair();
                actionMenu.setHidden(37, !available);
                if (available) {
                    anyAction = 1;
                }
                available = mover.canBuild();
                actionMenu.setHidden(35, !available);
                if (available) {
                    anyAction = 1;
                }
                available = mover.canDig();
                actionMenu.setHidden(36, !available);
                if (available) {
                    anyAction = 1;
                }
                if (anyAction != 0) {
                    actionPiece = mover;
                    layoutMenu(actionMenu);
                    setState(20);
                }
            }
            int tileX = pixelToTileX(mover.pixelX);
            int tileY = pixelToTileY(mover.pixelY);
            // The mover's tile is seeded with its full range before the budget spreads outward.
            moveOverlay[tileX][tileY] = (byte) mover.movement;
            // Set only while the flood runs.
            requireVisible = true;
            floodPiece = mover;
            spreadCost(tileX, tileY);
            requireVisible = false;
        }
    }

    private void setOverlayValue(int col, int row, byte value) {
        // Out-of-map writes are ignored.
        if (isInsideMap(col, row)) {
            moveOverlay[col][row] = value;
        }
    }

    public final int getMoveCost(int col, int row) {
        return getCost(col, row, true);
    }

    public final int getCost(int col, int row, boolean withUnits) {
        int cost = 10;
        // Statuses not listed cost 10. Statuses 6 to 9 cost 1000, which stepCost treats as
        // impassable.
        switch (getTileStatus(col, row, withUnits))
        {
        case 0:
            cost = 10;
            break;
        case 1:
            cost = 0;
            break;
        case 2:
            cost = 20;
            break;
        case 5:
            cost = 100;
            break;
        case 10:
            cost = 100;
            break;
        case 4:
            cost = 5;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            cost = 1000;
            break;
        case 3:
            cost = 100;
            break;
        }
        return cost;
    }

    private int costFor(Piece piece, int col, int row) {
        return stepCost(piece, getMoveCost(col, row));
    }

    public static int stepCost(Piece piece, int cost) {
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

    private void drawStoryWindow(Graphics g)
    {
        drawWindow(g, 0, 120, 176, 90, 4); // lines for bottom text window

        if ((storyTable[storyRow][1] == 1))
        {
            g.drawImage(leftFaceImage, 10, 127, 36);
        }
        else
        {
            g.drawImage(rightFaceImage, 166, 127, 40);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        for (int i = 10; i < w-10; i += 50)
        {
            g.drawImage(icons[9], x + i, y, 20);
        }
        g.drawImage(icons[6], x, y, 20);
        g.drawImage(icons[8], x+w, y, 24);

        for (int i = 9; i < h-19; i += 50)
        {
            g.drawImage(icons[4], x, y+i, 20);
        }
        for (int i = 9; i < h-19; i += 50)
        {
            g.drawImage(icons[4], x+w, y+i, 24);
        }
        // Anchor 36 is BOTTOM|LEFT, placed at the bottom of the 176 by 220 screen.
        g.drawImage(panelImage, 0, 220, 36);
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

    private void drawWindow(Graphics g, int x, int y, int w, int h, int align) {
        drawPanel(g, x, y, w, h);
        // Anchor 1 centres the text, anchor 4 left-aligns it.
        if (align == 1) {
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
        drawTextById(g, id, centerX - width / 2, centerY - height / 2, 4);
    }

    public final void drawLabel(Graphics g, int x, int y) {
        int width = layoutWidth;
        int totalH = totalHeight();
        drawPanel(g, x - width / 2 - 10, y - totalH / 2 - 12, width + 20, totalH + 24);
        drawLines(g, x, y - totalH / 2, 0, lineCount, 1);
    }

    public final void updateSelection() {
        int tileX = pixelToTileX(cursorX);
        int tileY = pixelToTileY(cursorY);
        Army army;
        int unit = (army = armies[turnSide]).selectedUnit; // the currently selected unit
        cursorUnit = -1; // select any unit at cursor position
        int rightKey = 58;
        for (int k = 0; k < unitCount; k++)
        {
            Piece piece;
            // Visibility 0 means the tile is visible to side viewSide. Only the first live unit
            // found on the tile is taken.
            if (!(piece = units[k]).dead && piece.tileX == tileX && piece.tileY == tileY && armies[viewSide].cells[tileX][tileY] == 0) {
                cursorUnit = k; // select any unit at cursor position
                break;
            }
        }
        if (unit >= 0) // a unit is selected
        {
            if (cursorUnit >= 0) // a unit is present at cursor
            {
                byte side;
                if ((side = units[cursorUnit].side) == turnSide || side == 2) {
                    cursorMode = CURSOR_SELECT;
                } else if ((units[unit].canTarget(units[cursorUnit]))) { // can target the unit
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
        if (army.getUnitCost(unit) < 0 && (!onlineGame || phase == 1))
        {
            rightKey = 65;
        }
        // Resumes from the previously chosen target, so repeated calls cycle through the targets.
        targetUnit = findNextPiece(targetUnit);
        targetCount = 0;

        // A copy of the field. The loop steps through targets until the first one comes round again,
        // which findNextPiece guarantees because it scans every entry circularly.
        int target = this.targetUnit;
        if (target >= 0)
        {
            // count the targets by cycling until the first one comes round again
            do
            {
                targetCount++;
                target = findNextPiece(target - 1);
            } while (this.targetUnit != target);
            // A target list overrides soft key 65 with 59.
            if (!onlineGame || phase != 2) {
                rightKey = 59;
            }
        }
        // rightSoftKey is not touched for side 1 in single-player, where that side is the Board army.
        if (gameState == 5 && (turnSide != 1 || multiplayer) && !army.finished)
        {
            rightSoftKey = rightKey;
        }
    }

    /**
     * Searches downward with wraparound over at most armyUnitCount entries for a live, visible,
     * targetable piece on another side. Returns -1 when no unit is selected or no piece qualifies.
     */
    int findNextPiece(int start) {
        int unit;
        if ((unit = armies[turnSide].selectedUnit) < 0) {
            return -1;
        }
        int count = 0;
        do
        {
            if (start < 0) {
                start = armyUnitCount - 1;
            }
            Piece piece;
            if (units[unit].side != (piece = units[start]).side &&
                    !piece.dead &&
                    armies[viewSide].cells[piece.tileX][piece.tileY] == 0 &&
                    units[unit].canTarget(piece) ) {
                return start;
            }
            start--;
            count++;
        }
        while (count < armyUnitCount);
        return -1;
    }

    private void drawMinimap(Graphics g, int gridSize, int offX, int offY) {
        g.setColor(0x6A6652);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(minimapImage, offX, offY, 20);
        drawFrame(g, 0, 0, 176, 220);

        for (int side = 0; side <= 1; side++)
        {
            // draw an image at the army's location
            if (armies[side].pendingPower >= 0 && (side == viewSide || armies[viewSide].cells[armies[side].tileX][armies[side].tileY] == 0)) {
                g.drawImage(icons[106 + armies[side].frame + side], offX + gridSize * armies[side].tileX, offY + gridSize * armies[side].tileY, 20);
                if (side == viewSide)
                {
                    if (side == 0) {
                        g.setColor(0xff);
                    } else {
                        g.setColor(0xff0000);
                    }
                    int kX = offX + gridSize * pixelToTileX(armies[viewSide].x);
                    int kY = offY + gridSize * pixelToTileY(armies[viewSide].y);
                    g.drawLine(kX, kY, kX + gridSize, kY + gridSize);
                    g.drawLine(kX + gridSize, kY, kX, kY + gridSize);
                }
            }
        }

        for (int i = 0; i < unitCount; i++)
        {
            // draw visible units
            if (armies[viewSide].cells[units[i].tileX][units[i].tileY] == 0 && !units[i].dead)
            {
                if (units[i].side == 0) {
                    g.setColor(0xff);
                } else if (units[i].side == 1) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xbbbbbb);
                }
                if (i == armies[turnSide].selectedUnit)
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
        if (spareWidth > 0) {
            // Centres the board inside the 160 by 192 play area; subtraction binds before the
            // shift. Example: boardColumns 12 gives (160 - 120) >> 1 = 20.
            offsetX = 160 - 10 * boardColumns >> 1;
        } else {
            // Otherwise the offset scales with spareWidth.
            offsetX = viewX * spareWidth / maxViewX;
        }
        if (spareHeight > 0) {
            offsetY = 192 - 10 * boardRows >> 1;
        } else {
            offsetY = viewY * spareHeight / maxViewY;
        }
    }


	/**
	 * The store is emptied first so it only ever holds this one record, which loadGame reads back
	 * as the first record. Every write below must stay in the same order and width as the matching
	 * read in loadGame.
	 */
	private void saveGame(String rmsName) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(rmsName, true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			while (recordEnumeration.hasNextElement()) {
				recordStore.deleteRecord(recordEnumeration.nextRecordId());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(turnCount);
			dos.writeInt(storyRow);
			dos.writeInt(turnSide);
			dos.writeInt(difficulty);
			// Only tiles of type 4 or 5 are stored, each as (j, i, byte). The list ends with -666,
			// which a non-negative index can never equal.
			for (int i = 0; i < boardRows; i++) {
				for (int j = 0; j < boardColumns; j++) {
					int t = getTileType(j, i);
					// 只保存类型为4和5的格子
					if (t == 4 || t == 5) {
						dos.writeInt(j);
						dos.writeInt(i);
						dos.writeByte(terrain[j][i]);
					}
				}
			}
			// 格子记录结束标记
			dos.writeInt(-666);
			// The upgrade mask is stored as a short.
			dos.writeShort(armies[0].upgrades);
			dos.writeShort(armies[1].upgrades);
			for (int i = 0; i < 2; i++) {
				dos.writeInt(armies[i].startIndex);
				dos.writeInt(armies[i].unitCount);
				dos.writeInt(armies[i].phase);
				dos.writeBoolean(armies[i].defeated);
				for (int j = 0; j < boardColumns; j++) {
					for (int k = 0; k < boardRows; k++) {
						dos.writeByte(armies[i].cells[j][k]);
					}
				}
				for (int j = 0; j < 20; j++) {
					dos.writeByte(armies[i].positions[j][0]);
					dos.writeByte(armies[i].positions[j][1]);
					dos.writeBoolean(armies[i].empty[j]);
					dos.writeBoolean(armies[i].spotted[j]);
				}
				dos.writeInt(armies[i].unitsBuilt);
				dos.writeInt(armies[i].unitsLost);
				dos.writeInt(armies[i].unitsKilled);
				dos.writeInt(armies[i].damageDealt);
				dos.writeInt(armies[i].damageTaken);
				dos.writeInt(armies[i].citiesCaptured);
				dos.writeInt(armies[i].citiesLost);
				dos.writeInt(armies[i].goldEarned);
				dos.writeInt(armies[i].goldSpent);
				dos.writeInt(armies[i].turnsPlayed);
				dos.writeInt(armies[i].healCount);
				dos.writeInt(armies[i].inputLock);
			}
			// 保存角色状态及坐标
			for (int i = 0; i < unitCount; i++) {
				dos.writeByte(units[i].id);
				dos.writeInt(units[i].tileX);
				dos.writeInt(units[i].tileY);
				dos.writeInt(units[i].state);
				dos.writeInt(units[i].hp);
				dos.writeInt(units[i].experience);
				dos.writeInt(units[i].level);
				dos.writeInt(units[i].budgetLeft);
				dos.writeBoolean(units[i].moved);
				dos.writeByte(units[i].facing);
				dos.writeBoolean(units[i].acted);
			}
			if (!multiplayer) {
				dos.writeInt(armies[0].bonusGold);
				Board w = (Board) armies[1];
				// The orders are refreshed before writing, so the saved table matches the current
				// units.
				w.updateOrders();
				for (int i = 0; i < w.unitCount; i++) {
					for (int j = 0; j < 10; j++) {
						dos.writeByte(w.orders[i][j]);
					}
				}
			}
			// 记录游标位置
			dos.writeInt(cursorX);
			dos.writeInt(cursorY);
			recordStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// Any failure marks both the single-player and the multiplayer save as absent, not
			// just the slot being written.
			continueLevel = lastLevel = -1;
		}
	}

	/**
	 * A missing record or a short read throws and is swallowed. Fields read before the failure
	 * keep their new values, and the rest keep their old ones.
	 */
	private void loadGame(String rmsName) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(rmsName, true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordEnumeration.nextRecord()));
			turnCount = dis.readInt();
			storyRow = dis.readInt();
			turnSide = dis.readInt();
			difficulty = dis.readInt();
			int col, row;
			// Pairs are read until the -666 marker. The first value is the column index, matching the
			// j written in saveGame.
			while ((col = dis.readInt()) != -666) {
				row = dis.readInt();
				terrain[col][row] = dis.readByte();
			}
			armies[0].upgrades = dis.readShort();
			armies[1].upgrades = dis.readShort();
			resetArmies();
			// This is rebuilt as the sum of both armies' saved unit counts.
			armyUnitCount = 0;
			for (int i = 0; i < 2; i++) {
				armies[i].startIndex = dis.readInt();
				armies[i].unitCount = dis.readInt();
				armyUnitCount += armies[i].unitCount;
				armies[i].phase = dis.readInt();
				armies[i].defeated = dis.readBoolean();
				for (int j = 0; j < boardColumns; j++) {
					for (int k = 0; k < boardRows; k++) {
						armies[i].cells[j][k] = dis.readByte();
					}
				}
				for (int j = 0; j < 20; j++) {
					armies[i].positions[j][0] = dis.readByte();
					armies[i].positions[j][1] = dis.readByte();
					armies[i].empty[j] = dis.readBoolean();
					armies[i].spotted[j] = dis.readBoolean();
				}
				armies[i].unitsBuilt = dis.readInt();
				armies[i].unitsLost = dis.readInt();
				armies[i].unitsKilled = dis.readInt();
				armies[i].damageDealt = dis.readInt();
				armies[i].damageTaken = dis.readInt();
				armies[i].citiesCaptured = dis.readInt();
				armies[i].citiesLost = dis.readInt();
				armies[i].goldEarned = dis.readInt();
				armies[i].goldSpent = dis.readInt();
				armies[i].turnsPlayed = dis.readInt();
				armies[i].healCount = dis.readInt();
				armies[i].inputLock = dis.readInt();
			}
			Piece unit = null;
			// This loop relies on unitCount matching the saved unit count. The record has no
			// count, so a mismatch shifts every later field.
			for (int i = 0; i < unitCount; i++) {
				int k;
				// If the saved id belongs to another slot, the two units are swapped so that
				// units[i] holds it, and it is then filled in at i.
				if ((k = findPieceIndex(dis.readByte())) != i) { // 存档中的角色与当前索引不同时交换
					unit = units[i];
					units[i] = units[k];
					units[k] = unit;
					k = i;
				}
				units[k].tileX = dis.readInt();
				units[k].tileY = dis.readInt();
				// Pixel positions are derived from the tile just read, so tileX and tileY must be
				// assigned first.
				units[k].pixelX = tileToPixelX(units[k].tileX);
				units[k].pixelY = tileToPixelY(units[k].tileY);
				units[k].state = dis.readInt();
				units[k].setState(units[k].state);
				units[k].hp = dis.readInt();
				units[k].experience = dis.readInt();
				units[k].level = dis.readInt();
				units[k].budgetLeft = dis.readInt();
				units[k].moved = dis.readBoolean();
				units[k].facing = dis.readByte();
				units[k].acted = dis.readBoolean();
			}
			if (!multiplayer) {
				armies[0].bonusGold = dis.readInt();
				Board w = (Board) armies[1];
				for (int i = 0; i < w.unitCount; i++) {
					for (int j = 0; j < 10; j++) {
						w.orders[i][j] = dis.readByte();
					}
				}
			}
			cursorX = dis.readInt();
			cursorY = dis.readInt();
			clearOverlay();
			// Multiplayer views from the side to move, while single player always views from
			// side 0.
			if (multiplayer) {
				viewSide = turnSide;
			} else {
				viewSide = 0;
			}
			centerView(cursorX, cursorY);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void drawSoftKey(Graphics g, int x, int anchor, int code) {
		switch (code) {
			case 58:
			case 59:
			case 61:
				// Anchor 32 is Graphics.BOTTOM, so every icon sits on y 218 of the 176x220 screen.
				// Codes not listed draw nothing.
				g.drawImage(icons[16], x, 218, anchor | Graphics.BOTTOM);
				break;
			case 60:
			case 64:
			case 67:
			case 68:
				g.drawImage(icons[13], x, 218, anchor | Graphics.BOTTOM);
				break;
			case 62:
				g.drawImage(icons[12], x, 218, anchor | Graphics.BOTTOM);
				break;
			case 63:
			case 66:
				g.drawImage(icons[14], x, 218, anchor | Graphics.BOTTOM);
				break;
			case 65:
				g.drawImage(icons[11], x, 218, anchor | Graphics.BOTTOM);
				break;
			case 70:
				g.drawImage(icons[10], x, 218, anchor | Graphics.BOTTOM);
				break;
		}
	}

	private void drawSoftKeys(Graphics g) {
		g.setClip(0, 0, 176, 220);
		// 57 means there is no hint icon. The right icon is right-anchored at x 174 and the left
		// one is left-anchored at x 2.
		if (rightSoftKey != 57) {
			drawSoftKey(g, 174, Graphics.RIGHT, rightSoftKey);
		}
		if (leftSoftKey != 57) {
			drawSoftKey(g, 2, Graphics.LEFT, leftSoftKey);
		}
	}

	private void advanceLevel() {
		level++;
		levelTextId++;
		timeUp = false;
		// Passing level 8 goes to state 44 instead of the next stage.
		if (level > 8) {
			noGame = true;
			setState(44);
		} else {
			canBuy = true;
			viewOnly = false;
			upgradeMask = armies[0].upgrades;
			shopGold = armies[0].bonusGold;
			goldText = String.valueOf(shopGold);
			shopTitle = readText(129);
			returnState = 11;
			// Level 2 shows prompt 158 before entering state 54, while other levels enter it
			// directly.
			if (level == 2) {
				startPrompt(158, 54);
			} else {
				setState(54);
			}
		}
	}

	private Player createPlayer(String source, String type) {
		Player player = null;
		try {
			// Any failure leaves the result null. Callers wrap each use of a player in try/catch.
			player = Manager.createPlayer(getClass().getResourceAsStream(source), type);
			player.realize();
			player.prefetch();
			player.setLoopCount(1);
		} catch (Exception e) {
		}
		return player;
	}

	private void playSelectSound() {
		// 400 is Player.STARTED, so track 0 is left alone while it is already playing. Otherwise
		// track 7 is started.
		if (currentTrack == 0 && musicPlayers[currentTrack].getState() == Player.STARTED) {
			return;
		}
		playSound(7);
	}

	public final void playSound(int sound) {
		// There are 12 player slots, so sound must be below 12. Once soundPlayed is true, later calls
		// neither switch tracks nor vibrate while it stays true.
		if (soundOn && !soundPlayed && sound < 12) {
			try {
				musicPlayers[currentTrack].stop();
			} catch (Exception e) {
			}
			currentTrack = sound;
			try {
				musicPlayers[currentTrack].setMediaTime(0L);
				musicPlayers[currentTrack].setLoopCount(1);
			} catch (Exception e1) {
			}
			try {
				musicPlayers[currentTrack].start();
			} catch (Exception e2) {
			}
		}
		// Vibration happens only for sound 8, and it is gated by vibrationOn rather than soundOn.
		if (vibrationOn && sound == 8 && !soundPlayed) {
			try {
				GameMIDlet.display.vibrate(350);
			} catch (Exception e3) {
			}
		}
		soundPlayed = true;
	}

	private void stopTrack(int track) {
		try {
			musicPlayers[track].stop();
		} catch (Exception ignored) {
		}
	}

	private void saveProgress() {
		if (multiplayer) {
			// The level is set before saving, so a failed save resets it back to -1.
			lastLevel = level;
			saveGame("MultiPlLevel");
		} else {
			continueLevel = level;
			saveGame("CompanyLevel");
		}
		saveOptions();
	}

	/**
	 * This returns the next step. Steps 0 and 4 can return unchanged so that the caller repeats
	 * them.
	 */
	private int runLoadStep(int step) {
		switch (step) {
			case 0:
				// Images are loaded one per pass until nextFrameTime. If the deadline passes, 0 is
				// returned and loading resumes on the next call.
				while (clock < nextFrameTime) {
					if (loadIndex < firstTileImage) {
						loadProgress += resourceTable[loadIndex][1];
						loadImages(loadIndex, 1);
						clock = System.currentTimeMillis();
						continue;
					}
					try {
						// The first missing image aborts the rest of this list and leaves those
						// fields null.
						backgroundImage = Image.createImage("/splash.png");
						rightFaceImage = Image.createImage("/face1.png");
						leftFaceImage = Image.createImage("/face2.png");
						panelImage = Image.createImage("/panel.png");
						timerPanelImage = Image.createImage("/tpanel.png");
						epanelImage = Image.createImage("/epanel.png");
						overlayImage = Image.createImage("/shadow.png");
					} catch (Exception e11) {
					}
					step = 1;
					loadProgress += 400;
					break;
				}
				break;
			case 1:
				loadOptions();
				noGame = true;
				try {
					loadFont("/text.res", Image.createImage("/font_image.png"), 30, "/chars.txt");
					InputStream is = getClass().getResourceAsStream("/url.txt");
					StringBuffer sb = new StringBuffer();
					// The first two bytes are skipped, and the rest is read as little-endian
					// UTF-16. For example, bytes 0x41 0x00 give 'A'. Reading stops at LF, CR,
					// space or end of stream.
					is.read();
					is.read(); // Unicode编码多出的两个字节
					int ch_1, ch_2, ch_comb;
					while ((ch_1 = is.read()) != -1 && (ch_2 = is.read()) != -1 && (ch_comb = ((ch_2 << 8) | (ch_1 & 0xFF))) != 10 &&
							ch_comb != 13 &&
							ch_comb != 32) {
						sb.append((char) ch_comb);
					}
					connection.url = sb.toString();
					is.close();
					System.gc();
					// 设置版本号
					String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
					int n = 0, len = version.length();
					// The version is appended after the first zero byte of row 181, as charset
					// indices. A character missing from the charset leaves its byte unchanged.
					while (texts[181][n] != 0) {
						n++;
					}
					for (int i = 0; i < len; i++) {
						char ch = version.charAt(i);
						for (int k = 0; k < charsetLength; k++) {
							if (charset[k] == ch) {
								texts[181][n + i] = (byte) k;
								break;
							}
						}
					}
				} catch (Exception e21) {
				}
				// The step advances even if anything above failed.
				step = 2;
				loadProgress += 300;
				break;
			case 2:
				mainMenu = new Menu(8, 26);
				mainMenu.style = 6;
				layoutMenu(mainMenu);
				step = 3;
				loadProgress += 400;
				break;
			case 3:
				actionMenu = new Menu(5, 34);
				supportMenu = new Menu(4, 39);
				layoutMenu(supportMenu);
				gameTypeMenu = new Menu(5, 43);
				gameTypeMenu.style = 7;
				mapMenu = new Menu(6, 283);
				layoutMenu(mapMenu);
				levelSelectMenu = new Menu(14, 275);
				levelSelectMenu.style = 7;
				optionsMenu = new Menu(5, 52);
				optionsMenu.setHidden(54, !vibrationOn);
				optionsMenu.setHidden(55, vibrationOn);
				optionsMenu.setHidden(52, !soundOn);
				optionsMenu.setHidden(53, soundOn);
				layoutMenu(optionsMenu);
				// This preselects the last item.
				optionsMenu.selected = optionsMenu.itemCount - 1;
				intervalMenu = new Menu(4, 89);
				for (int i = 0; i < 3; i++) {
					// This is true for every entry except the current interval.
					intervalMenu.setHidden(89 + i, intervalIndex != i);
				}
				infoMenu = new Menu(5, 17);
				quitMenu = new Menu(4, 22);
				difficultyMenu = new Menu(4, 48);
				layoutMenu(difficultyMenu);
				inGameMenu = new Menu(8, 9);
				layoutMenu(inGameMenu);
				onlineMenu = new Menu(8, 81);
				onlineMenu.style = 6;
				listMenu = new Menu(10, 0);
				shopMenu = new Menu(10, 0);
				openGamesMenu = new Menu(5, 97);
				joinRequestMenu = new Menu(3, 102);
				upgradeMenu = new Menu(3, 94);
				step = 4;
				loadProgress += 400;
				break;
			case 4:
				if (currentTrack < 12) {
					// This loads one player per call. Tracks 0–2 are MIDI and 3–11 are WAV, for
					// example "/0.mid" and "/5.wav".
					musicPlayers[currentTrack] = createPlayer(new StringBuffer().append("/").append(currentTrack).append(currentTrack < 3 ? ".mid" : ".wav").toString(),
							currentTrack < 3 ? "audio/midi" : "audio/x-wav");
					currentTrack++;
					loadProgress += 400;
					break;
				}
				// The splash screen is given 5 seconds.
				splashEndTime = System.currentTimeMillis() + 5000L;
				setState(3);
				break;
		}
		return step;
	}

	private void drawTitledWindow(Graphics g, int x, int y, int width, int height) {
		drawPanel(g, x, y, width, height);
		int y2 = y + 15 + charHeight;
		if (gameState != 44) {
			// The title defaults to text 275 plus the level index. States 103 and 55 use their own
			// texts, and state 44 has no title, so the page starts 15 px below the top.
			int t = 275 + level - 1;
			if (gameState == 103) {
				t = 208;
			} else if (gameState == 55) {
				t = 105 + upgradeIndex;
			}
			drawTextById(g, t, 88, y + charHeight, 1);
		} else {
			y2 = y + 15;
		}
		drawPage(g, x + 10, y2, 4);
		g.setClip(0, 0, 176, 220);
		if (gameState != 44) {
			g.drawLine(20, y + charHeight + charHeight + 1, 156, y + charHeight + charHeight + 1);
		}
		// A scroll arrow appears only where there are more lines in that direction.
		if (scrollOffset > 0) {
			g.drawImage(icons[1], x + width - 10, y + 10, Graphics.RIGHT | Graphics.TOP);
		}
		if (scrollOffset < scrollMax) {
			g.drawImage(icons[0], x + width - 10, y + height - 10, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void drawInputBox(Graphics g) {
		drawPanel(g, 0, 0, 176, 220);
		drawTextById(g, promptTextId, 88, 65, 1);
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.drawRect(20, 80, 136, 20);
		g.setColor(12303291);
		// The cursor blinks, staying on for 500 ms and off for 500 ms.
		if (clock / 500L % 2L == 0L) {
			// The text starts at 88 − 4·charWidth, so the cursor sits after the last character.
			// With charWidth 8 and two characters, that is 56 + 16 = 72.
			g.fillRect(88 - (4 - inputBuffer.length()) * charWidth, 85, charWidth, charHeight);
		}
		drawText(g, inputBuffer.toString(), 88 - 4 * charWidth, 85, 4);
		if (inputMode == 2) {
			// The row of characters for the current key is drawn in 8 px steps, with the selected
			// one highlighted.
			int row = keyIndex; // 使用的行
			for (int i = 0; i < keyTable[row].length; i++) {
				if (cursorIndex == i) {
					g.setClip(0, 0, 176, 220);
					g.fillRect(10 + 8 * i, 10, charWidth, charHeight);
				}
				drawText(g, keyTable[row][i], 10 + 8 * i, 10, 4);
			}
		}
	}


    private void handleMessage() {
        this.replyReady = false;
        this.connection.dataStream.position = 0;
        // the first byte of the reply selects how the rest is read
        switch (this.connection.dataStream.read()) {
            case 0:
                if (this.onlineGame && this.phase == 1) {
                    this.lastPollTime = clock;
                }
                this.lastActionTime = clock + 60000L;
                this.setState(4);
                break;
            case 1: 
            case 2: 
                this.startPrompt(133, 24);
                break;
            case 3: 
                this.startPrompt(135, 24);
                break;
            case 4: {
                this.playerName = this.loginName;
                this.shopTitle = this.playerName;
                this.password = this.footerText;
                this.shopGold = (int)this.connection.dataStream.read(4);
                this.ownGoldText = String.valueOf(this.shopGold);
                this.goldText = this.ownGoldText;
                this.ownUpgradeMask = (short) this.connection.dataStream.read(2);
                this.canBuy = true;
                this.viewOnly = false;
                this.upgradeMask = this.ownUpgradeMask;
                this.returnState = 50;
                this.setState(54);
                break;
            }
            case 5: {
                this.playerName = "";
                this.password = "";
                this.startPrompt(138, 50);
                break;
            }
            case 6: {
                this.playerName = this.loginName;
                this.password = this.footerText;
                this.ownGoldText = String.valueOf(this.connection.dataStream.read(4));
                this.ownUpgradeMask = (short) this.connection.dataStream.read(2);
                this.setState(50);
                break;
            }
            case 7: {
                this.password = "";
                this.playerName = "";
                this.startPrompt(137, 50);
                break;
            }
            case 34: {
                this.lastPollTime = clock;
            }
            case 8: 
            case 10: {
                break;
            }
            case 29: {
                this.abortSession();
                break;
            }
            case 28: {
                this.lastActionTime = clock;
                break;
            }
            case 12: {
                this.setState(63);
                break;
            }
            case 17: {
                this.setState(63);
                break;
            }
            case 31: {
                this.lastActionTime = clock;
                this.setState(5);
                break;
            }
            case 27: {
                short status = (short)this.connection.dataStream.read(2);
                this.onlineResult = this.connection.dataStream.read();
                if (status == 1) {
                    if (this.onlineResult == 1) {
                        this.setState(43);
                        break;
                    }
                    this.setState(67);
                    break;
                }
                this.abortSession();
                break;
            }
            case 13: {
                this.opponentName = this.connection.dataStream.readString();
                this.opponentGoldText = String.valueOf(this.connection.dataStream.read(4));
                this.upgradeMask = (short) this.connection.dataStream.read(2);
                this.setState(64);
                break;
            }
            case 30: {
                this.onlineResult = 3;
                this.setState(43);
                break;
            }
            case 21: {
                this.setState(65);
                break;
            }
            case 26: {
                this.setState(65);
                break;
            }
            case 32: {
                this.startPrompt(156, 50);
                break;
            }
            case 24: {
                this.startPrompt(148, 50);
                break;
            }
            case 15: {
                this.lastActionTime = clock;
                this.startPrompt(144, 63);
                break;
            }
            case 14: {
                this.setState(63);
                break;
            }
            case 20: {
                this.startPrompt(145, 50);
                break;
            }
            case 11: {
                this.upgradeMask = (int)(this.connection.dataStream.read(2) & 0xFFFFL);
                this.shopGold = (int)this.connection.dataStream.read(4);
                this.goldText = String.valueOf(this.shopGold);
                this.shopTitle = this.connection.dataStream.readString();
                if (this.shopTitle.compareTo(this.playerName) == 0) {
                    this.canBuy = true;
                    this.viewOnly = false;
                } else {
                    this.canBuy = false;
                    this.viewOnly = true;
                }
                this.setState(54);
                break;
            }
            case 33: {
                this.upgradeMask |= 1 << this.upgradeIndex;
                this.ownUpgradeMask = this.upgradeMask;
                this.armies[0].upgrades = (short)this.upgradeMask;
                this.keepMenuScroll = true;
                this.setState(54);
                break;
            }
            case 23: 
            case 25: {
                this.connection.dataStream.read(4);
                this.upgradeMask = (short) this.connection.dataStream.read(2);
                this.level = 9 + (int)this.onlineMap - 1;
                this.levelTextId = 210 + this.level - 1;
                this.turnStart = clock;
                this.setState(11);
                this.localSide = 1;
                break;
            }
            case 16: {
                this.level = 9 + (int)this.onlineMap - 1;
                this.levelTextId = 210 + this.level - 1;
                this.turnStart = clock;
                this.setState(11);
                this.localSide = 0;
                break;
            }
            case 22: {
                this.setState(50);
                break;
            }
            case 9: {
                int i;
                this.pageRows = this.readRowCount();
                this.pageOffset = this.connection.dataStream.read(8);
                for (i = 0; i < this.pageRows; ++i) {
                    this.menuLabels[i][1] = String.valueOf((int)this.connection.dataStream.read(4));
                    this.menuLabels[i][0] = this.connection.dataStream.readString();
                    this.listMenu.setHidden(i, false);
                }
                long total = this.connection.dataStream.read(8);
                this.ownRank = this.connection.dataStream.read(8);
                this.footerText = String.valueOf(String.valueOf(String.valueOf(String.valueOf(this.pageOffset + 1L).concat("-")).concat(String.valueOf(this.pageOffset + (long)this.pageRows))).concat(this.readText(131))).concat(String.valueOf(total));
                for (i = this.pageRows; i < 10; ++i) {
                    this.listMenu.setHidden(i, true);
                }
                this.listMenu.visibleRows = 7;
                this.setState(53);
                break;
            }
            case 18: {
                this.setState(50);
                break;
            }
            case 19: {
                this.pageRows = this.readRowCount();
                this.pageOffset = this.connection.dataStream.read(8);
                for (int i = 0; i < this.pageRows; ++i) {
                    this.gameIds[i] = this.connection.dataStream.read(8);
                    this.joinIds[i] = this.connection.dataStream.read(8);
                    this.menuLabels[i][0] = this.connection.dataStream.readString();
                    this.menuLabels[i][1] = String.valueOf(this.connection.dataStream.read(4));
                    this.gameMaps[i] = (int)this.connection.dataStream.read(8);
                    int textId = 283 + this.gameMaps[i] - 1;
                    this.menuLabels[i][2] = textId >= 283 && textId < this.texts.length ? this.readText(textId) : "";
                    this.listMenu.setHidden(i, false);
                }
                for (int i = this.pageRows; i < 10; ++i) {
                    this.listMenu.setHidden(i, true);
                }
                this.listMenu.visibleRows = 4;
                this.setState(51);
            }
        }
    }

    private int readRowCount() {
        int rows = this.connection.dataStream.read();
        if (rows < 0) {
            return 0;
        }
        return rows > this.menuLabels.length ? this.menuLabels.length : rows;
    }

    public final void startPrompt(int promptId, int nextState) {
        this.layoutText(promptId, 156, 0, true);
        this.menuTargetState = nextState;
        this.setState(58);
    }

    private boolean advanceOnlinePhase() {
        switch (this.phase) {
            case 1: {
                int resultFlag = 0;
                if (this.isGoalMet()) {
                    resultFlag = 1;
                } else if (this.isLevelLost()) {
                    resultFlag = 2;
                }
                this.inGameMenu.setHidden(10, true);
                for (int index = this.unitCount - 1; index >= 0; --index) {
                    Piece piece;
                    if ((piece = this.units[index]).dead) continue;
                    piece.acted = true;
                }
                this.clearOverlay();
                this.updateSelection();
                if (this.connection.running) {
                    this.connection.abort(true);
                    try {
                        while (this.connection.running) {
                            Thread.sleep(200L);
                        }
                    } catch (Exception exception) {}
                }
                this.connection.send(this.armies[this.localSide].recordStream.toByteArray(), (byte)resultFlag);
                this.connection.flush();
                this.phase = 2;
                return false;
            }
            case 2: {
                Army opponent;
                this.inGameMenu.setHidden(10, true);
                (opponent = this.armies[this.localSide].getOpponent()).replayStream.reset();
                opponent.replayStream.read();
                opponent.replayStream.read();
                opponent.replayStream.read();
                opponent.replayStream.read();
                this.phase = 3;
                this.playSound(7);
                break;
            }
            case 3: {
                if (this.onlineResult == 1) {
                    this.setState(43);
                    return false;
                }
                if (this.onlineResult != 0) {
                    this.setState(67);
                    return false;
                }
                this.inGameMenu.setHidden(10, false);
                this.turnStart = clock;
                this.phase = 1;
            }
        }
        return true;
    }

    private void refreshRows(int mask) {
        int row = 0;
        while (row < 10) {
            this.shopMenu.setHidden(row, false);
            if ((mask >> row & 1) == 0) {
                if (!this.viewOnly) {
                    this.shopLabels[row][0] = new StringBuffer().append(" ").append(this.readText(105 + row)).toString();
                    this.shopLabels[row][1] = String.valueOf(Army.itemCosts[row]);
                } else {
                    this.shopMenu.setHidden(row, true);
                }
            } else if (!this.viewOnly) {
                this.shopLabels[row][0] = new StringBuffer().append("+").append(this.readText(105 + row)).toString();
                this.shopLabels[row][1] = "-";
            } else {
                this.shopLabels[row][0] = new StringBuffer().append(" ").append(this.readText(105 + row)).toString();
                this.shopLabels[row][1] = "";
            }
            ++row;
        }
    }

    private static short sumCosts(int mask) {
        short total = 0;
        for (int index = 0; index < 10; ++index) {
            if ((mask >> index & 1) == 0) continue;
            total = (short)(total + Army.itemCosts[index]);
        }
        return total;
    }

    private void resetArmies() {
        Army leftArmy = this.armies[0];
        Army rightArmy = this.armies[1];
        leftArmy.resetState();
        rightArmy.resetState();
        leftArmy.applyOpponent(rightArmy.self);
        rightArmy.applyOpponent(leftArmy.self);
    }

    private void drawShop(Graphics graphics) {
        this.drawPanel(graphics, 0, 0, 176, 220);
        if (this.upgradeMask == 0 && this.viewOnly) {
            this.drawPage(graphics, 88, 110 - this.totalHeight() / 2, 1);
        } else {
            this.drawListMenu(graphics, this.shopMenu, 2, true, 60, 1);
        }
        this.drawText(graphics, this.shopTitle, 88, 16, 1);
        this.drawTextById(graphics, 142, 10, 34, 4);
        this.drawText(graphics, this.goldText, 166, 34, 8);
        this.drawTextById(graphics, 143, 10, 52, 4);
        this.drawText(graphics, this.goldLeftText, 166, 52, 8);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawLine(20, 70, 156, 70);
    }

    private void drawGameList(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(40, 28, 136, 28);
        this.drawListMenu(graphics, this.listMenu, 3, true, 18, 1);
        this.drawTextById(graphics, 130, 88, 13, 1);
    }

    private void loadFont(String textPath, Image image, int columns, String charsPath) throws Exception {
        int i;
        int j;
        int k;
        GameCanvas.resourcePath = textPath;
        this.fontBuffer = image;
        this.glyphsPerRow = columns;
        this.charWidth = this.fontBuffer.getWidth() / this.glyphsPerRow;
        InputStream is = this.getClass().getResourceAsStream(GameCanvas.resourcePath);
        DataInputStream dataInputStream = new DataInputStream(is);
        this.charsetLength = dataInputStream.readShort();
        this.textCount = dataInputStream.readShort();
        this.texts = new byte[this.textCount][];
        short[][] textLengths = new short[this.textCount][1];
        for (i = 0; i < this.textCount; ++i) {
            dataInputStream.readShort();
            textLengths[i][0] = dataInputStream.readShort();
            this.texts[i] = null;
        }
        this.charHeight = this.charsetLength % this.glyphsPerRow == 0 ? this.fontBuffer.getHeight() / (this.charsetLength / this.glyphsPerRow) : this.fontBuffer.getHeight() / (this.charsetLength / this.glyphsPerRow + 1);
        i = 0;
        int n = this.textCount;
        while (i < n) {
            this.texts[i] = new byte[textLengths[i][0]];
            k = 0;
            n = textLengths[i][0];
            while (k < n) {
                this.texts[i][k] = dataInputStream.readByte();
                ++k;
            }
            textLengths[i] = null;
            ++i;
            n = this.textCount;
        }
        is.close();
        System.gc();
        is = this.getClass().getResourceAsStream(charsPath);
        this.charset = new char[this.charsetLength];
        j = is.read();
        j = is.read();
        k = 0;
        n = this.charsetLength;
        while (k < n) {
            // each char is two bytes, low byte first
            j = is.read();
            int high = is.read();
            this.charset[k] = (char)((high & 0xFF) << 8 | j);
            ++k;
        }
        is.close();
    }

    private void drawTextById(Graphics graphics, int textId, int x, int y, int align) {
        int i;
        int cur_x = x;
        int cur_y = y;
        if (this.texts[textId] == null) {
            return;
        }
        byte[] bitmap = this.texts[textId];
        int length = bitmap.length;
        if (align == 1) {
            cur_x = x - (length * this.charWidth) / 2;
        } else if (align == 8) {
            cur_x = x - (length * this.charWidth);
        }
        i = 0;
        int n = length;
        while (i < n) {
            if (bitmap[i] == -1) {
                cur_x += this.charWidth;
            } else if (bitmap[i] == -2) {
                cur_x = x;
                cur_y += this.charHeight;
            } else {
                graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, cur_x - (bitmap[i] & 0xFF) % this.glyphsPerRow * this.charWidth, cur_y - (bitmap[i] & 0xFF) / this.glyphsPerRow * this.charHeight, 20);
                cur_x += this.charWidth;
            }
            ++i;
            n = length;
        }
    }

    private void drawText(Graphics graphics, String text, int x, int y, int align) {
        int cur_x = x;
        int cur_y = y;
        int length = text.length();
        if (align == 1) {
            cur_x = x - (length * this.charWidth) / 2;
        } else if (align == 8) {
            cur_x = x - (length * this.charWidth);
        }
        for (int i = 0; i < length; ++i) {
            byte t = -1;
            char c = text.charAt(i);
            for (int j = 0; j < this.charsetLength; ++j) {
                if (this.charset[j] != c) continue;
                t = (byte)j;
                break;
            }
            if (t == -1) {
                cur_x += this.charWidth;
                continue;
            }
            if (t == -2) {
                cur_x = x;
                cur_y += this.charHeight;
                continue;
            }
            graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
            graphics.drawImage(this.fontBuffer, cur_x - (t & 0xFF) % this.glyphsPerRow * this.charWidth, cur_y - (t & 0xFF) / this.glyphsPerRow * this.charHeight, 20);
            cur_x += this.charWidth;
        }
    }

    private String readText(int textId) {
        byte[] bitmap = this.texts[textId];
        StringBuffer buffer = new StringBuffer(10);
        for (int i = 0; i < bitmap.length; ++i) {
            if (bitmap[i] == -2) {
                buffer.append('\n');
                continue;
            }
            if (bitmap[i] == -1) {
                buffer.append(' ');
                continue;
            }
            buffer.append(this.charset[bitmap[i] & 0xFF]);
        }
        return buffer.toString();
    }

    public final void layoutText(int textId, int width, int maxHeight, boolean resetScroll) {
        int i;
        int len;
        this.layoutTextId = textId;
        this.layoutWidth = width;
        byte[] bitmap = this.texts[this.layoutTextId];
        this.lineCount = 1;
        int widthCount = 0;
        int j = 0;
        int length = bitmap.length;
        int lineEmpty = 1;
        int lineStart = 0;
        StringBuffer lengths = new StringBuffer(10);
        StringBuffer offsets = new StringBuffer(10);
        lengths.append('\u0000');
        offsets.append('\u0000');
        while (j < length) {
            if (bitmap[j] == -2) {
                lengths.setCharAt(lengths.length() - 1, (char)(j - lineStart));
                lineEmpty = 1;
                widthCount = 0;
                lengths.append('\u0000');
                offsets.append((char)(++j));
                lineStart = j;
                ++this.lineCount;
                continue;
            }
            i = j;
            if (bitmap[i] == -1) {
                ++i;
            } else {
                while (i < length && bitmap[i] != -2 && bitmap[i] != -1) {
                    ++i;
                }
            }
            if (widthCount + (len = i - j) * this.charWidth > this.layoutWidth) {
                if (lineEmpty != 0) {
                    // a single word wider than the line is cut where the line ends
                    j += (this.layoutWidth - widthCount) / this.charWidth;
                    widthCount = 0;
                    lineEmpty = 1;
                    lengths.setCharAt(lengths.length() - 1, (char)(j - lineStart));
                    lineStart = j;
                    offsets.append((char)j);
                    lengths.append('\u0000');
                } else {
                    if (bitmap[j] == -1 || bitmap[j] == -2) {
                        ++j;
                    }
                    widthCount = 0;
                    lineEmpty = 1;
                    lengths.setCharAt(lengths.length() - 1, (char)(j - lineStart - 1));
                    lengths.append('\u0000');
                    offsets.append((char)j);
                    lineStart = j;
                }
                ++this.lineCount;
                continue;
            }
            j += len;
            lineEmpty = 0;
            widthCount += len * this.charWidth;
        }
        lengths.setCharAt(lengths.length() - 1, (char)(length - lineStart));
        this.lineSpans = null;
        this.lineSpans = new short[lengths.length()][2];
        int i2 = 0;
        int n = lengths.length();
        while (i2 < n) {
            this.lineSpans[i2][0] = (short)offsets.charAt(i2);
            this.lineSpans[i2][1] = (short)lengths.charAt(i2);
            ++i2;
        }
        this.visibleLines = 1;
        int height = this.charHeight;
        i2 = 1;
        n = this.lineCount;
        while (i2 < n && (height += this.charHeight) <= maxHeight) {
            ++this.visibleLines;
            ++i2;
            n = this.lineCount;
        }
        if (this.lineCount <= this.visibleLines) {
            this.scrollMax = 0;
        } else {
            this.scrollMax = this.lineCount - this.visibleLines;
        }
        if (resetScroll) {
            this.setScroll(0);
        }
    }

    private int lineWidth(int textId) {
        return this.texts[textId].length * this.charWidth;
    }

    private int totalHeight() {
        return this.lineCount * this.charHeight;
    }

    private void drawPage(Graphics graphics, int x, int y, int align) {
        int n = this.lineCount - this.scrollOffset;
        int countAtOnce = n > this.visibleLines ? this.visibleLines : n;
        this.drawLines(graphics, x, y, this.scrollOffset, countAtOnce, align);
    }

    private void scrollDown(int rows) {
        this.scrollOffset += rows;
        if (this.scrollOffset > this.scrollMax) {
            this.scrollOffset = this.scrollMax;
        }
    }

    private void scrollUp(int rows) {
        this.scrollOffset -= rows;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void setScroll(int offset) {
        this.scrollOffset = offset;
        if (this.scrollOffset > this.scrollMax) {
            this.scrollOffset = this.scrollMax;
            return;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void drawLines(Graphics graphics, int x, int y, int start, int count, int align) {
        int i;
        int j;
        if (this.texts[this.layoutTextId] == null) {
            return;
        }
        int cur_x = x;
        int cur_y = y;
        byte[] bitmap = null;
        bitmap = this.texts[this.layoutTextId];
        int finish = start + count;
        i = start;
        int n = finish;
        while (i < n) {
            if (align == 4) {
                cur_x = x;
            } else {
                cur_x = align == 1 ? x - (this.lineSpans[i][1] * this.charWidth) / 2 : x - (this.lineSpans[i][1] * this.charWidth);
            }
            j = this.lineSpans[i][0];
            n = this.lineSpans[i][0] + this.lineSpans[i][1];
            while (j < n) {
                graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, cur_x - (bitmap[j] & 0xFF) % this.glyphsPerRow * this.charWidth, cur_y - (bitmap[j] & 0xFF) / this.glyphsPerRow * this.charHeight, 20);
                cur_x += this.charWidth;
                ++j;
                n = this.lineSpans[i][0] + this.lineSpans[i][1];
            }
            cur_y += this.charHeight;
            ++i;
            n = finish;
        }
    }

    private void drawNumber(Graphics graphics, long value, int x, int y, int align) {
        String strNum = String.valueOf(value);
        if (align == 8) {
            x -= strNum.length() * this.charWidth;
        } else if (align == 1) {
            x -= (strNum.length() * this.charWidth) / 2;
        }
        int j = 0;
        for (int len = strNum.length(); j < len; ++j) {
            if (value < 0L && j == 0) {
                // glyph 10 of the digit strip is the minus sign
                graphics.setClip(x, y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, x - 10 * this.charWidth, y, 20);
                x += this.charWidth;
                continue;
            }
            graphics.setClip(x, y, this.charWidth, this.charHeight);
            graphics.drawImage(this.fontBuffer, x - (strNum.charAt(j) - 48) * this.charWidth, y, 20);
            x += this.charWidth;
        }
    }

    private void selectKey(int key) {
        if (this.inputMode == 2 && key == this.keyIndex) {
            ++this.cursorIndex;
            if (this.cursorIndex >= GameCanvas.keyTable[this.keyIndex].length) {
                this.cursorIndex = 0;
            }
            this.waitStart = this.waitEnd;
            return;
        }
        if (key >= 0 && key < GameCanvas.keyTable.length) {
            if (this.inputMode == 2) {
                this.typeChar(this.keyIndex, this.cursorIndex);
            }
            this.keyIndex = key;
            this.cursorIndex = 0;
            this.waitStart = this.waitEnd;
            this.inputMode = 2;
        }
    }

    private void updateTyping(long currentTime) {
        this.waitEnd = currentTime;
        if (this.inputMode == 2 && this.waitEnd > this.waitStart + 800L) {
            this.typeChar(this.keyIndex, this.cursorIndex);
            this.inputMode = 1;
        }
    }

    private char typeChar(int key, int index) {
        char character = '\uffff';
        if (key >= 0 && key < GameCanvas.keyTable.length) {
            if (index >= 0 && index < GameCanvas.keyTable[key].length) {
                if (this.inputBuffer.length() == 8) {
                    this.inputBuffer.setCharAt(this.inputBuffer.length() - 1, GameCanvas.keyTable[key][index].charAt(0));
                } else {
                    this.inputBuffer.append(GameCanvas.keyTable[key][index]);
                }
            }
        }
        return character;
    }

    private void backspace() {
        if (this.inputBuffer.length() > 0) {
            this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1);
        }
    }

    private void setTyped(String text) {
        if (this.inputBuffer.length() > 0) {
            this.inputBuffer.delete(0, this.inputBuffer.length());
        }
        if (text.length() > 0) {
            this.inputBuffer.append(text);
        }
    }

    /** Leaves the online game: ends polling and returns to the online menu. */
    private void abortSession() {
        noGame = true;
        setState(50);
    }
}
