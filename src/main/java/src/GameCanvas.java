import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    public static Random random = new Random(System.currentTimeMillis());

    public static long clock;

    public int offsetX;

    public int offsetY;

    public int cursor;

    public int posY;

    public boolean busy;

    public boolean busy2 = false;

    public int continueLevel = -1;

    public int focusPiece = 0;

    public int lastLevel = -1;

    public int level = 1;

    public int clickCount = 0;

    public int elapsedTicks;

    public int frameCounter;

    public boolean running = false;

    public Thread gameThread = null;

    public long lastFrameTime;

    public long lastTick;

    public int gameState;

    public int fallbackScreen;

    public int frameCount;

    private long[][] frameTable;

    public short imageCount;

    public Image[] icons;

    public Image logoImage;

    public Image backgroundImage;

    public Image cursorImage;

    public Image background;

    public Image cursorImage2;

    public Image cellMarkImage;

    public Image epanelImage;

    public Image fontImage;

    public Image overlayImage;

    private InputStream dataStream;

    public int loadIndex;

    public int activeUnitIndex;

    public int loadProgress = 0;

    public boolean soundOn = true;

    public boolean musicOn = true;

    public byte difficulty = 1;

    /**
     * Seconds per difficulty level, indexed by difficulty.
     */
    public static byte[] difficultyTimes = { 15, 25, 40 };

    public short gridCol;

    public short mask;

    public Army[] armies;

    public Army player;

    public Board board;

    public int activeLevel;

    public int bonus2;

    public Menu mainMenu;

    public Menu optionsMenu;

    public Menu controls;

    public Menu itemMenu;

    public Menu confirmMenu;

    public Menu creditsScreen;

    public Menu exitMenu;

    public Menu levelSelectMenu;

    public Menu levelScreen;

    public Menu creditsMenu;

    public Menu dialogScreen;

    public Menu backMenu;

    public Menu choiceMenu;

    public Menu resultMenu;

    public Menu aboutMenu;

    public Menu backMenu2;

    public Menu cancelMenu;

    public Menu audioMenu;

    public Menu currentMenu;

    public int choice = 0;

    public int boardX;

    public int cursorX2;

    public Image backgroundImage2;

    private String[][] menuLabels = new String[ 10 ][ 3 ];

    private String[][] menuHints = new String[ 10 ][ 2 ];

    private String[][] activeLabels;

    private long[] rowStartTimes = new long[ 10 ];

    private long[] endTimes = new long[ 10 ];

    private int[] counts = new int[ 10 ];

    public byte[] enabledFlags = new byte[ 10 ];

    public int boardWidth;

    public int boardHeight;

    public int boardTop;

    public int pixelY;

    public int activeTrigger;

    public int bufferY;

    public short touchX;

    public int mapWidth;

    public int mapHeight;

    public short flags = 0;

    public int mapWidth2;

    public int mapHeight2;

    public int marginBottom;

    public int hitCount;

    public byte[][] terrain;

    public byte[][] collisionData;

    public long nextRepeatTime = 0L;

    public int cursorX;

    public int cursorY;

    public byte cursorMode = 1;

    public int highlightRadius = 0;

    public int holdCount = 0;

    public Piece[] units = null;

    public int mapWidth2Alias;

    public int mapHeight2Alias;

    public byte[][] levelData = new byte[ 10 ][ 2 ];

    public int focusIndex = -1;

    public int stepCount;

    public int[][] itemTable = new int[ 25 ][ 3 ];

    private int activeTriggerAlias;

    private int bufferYAlias;

    public int drawMode;

    public int mode;

    public boolean multiplayer;

    public boolean closing;

    public boolean hasStartBonus;

    public boolean active;

    public int idleFrame;

    // Key codes and the bits each one sets in gridCol while held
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

    public static final int[] keyMap = {
        512, 5, 4, 6, 1, 16, 2, 9, 8, 10
    };

    public int comboIndex;

    public int[] comboCodeA = {
        2, 6, 10, 8
    };

    public int[] comboCodeB = {
        10, 5, 5
    };

    public int creditIndex = 0;

    public String playerName = "";

    public String chatMessage;

    public String currentSuffix = "";

    public String savedName;

    public int maxLives;

    public int maxStage;

    public String lastName;

    public String footerText;

    public String statusText;

    public String goldText;

    public int bonusScore;

    public String bannerText;

    public String headerText;

    public String detailText;

    public long deadline;

    public int bonus;

    public boolean musicMuted = false;

    public short pickupCount;

    public byte rewardIndex = 0;

    public int energy;

    public boolean canJump;

    public boolean canFire;

    public byte phase;

    public long amount;

    public int cooldown;

    public long bonusValue;

    public int lifeSpan;

    public long lastActionTime;

    public long lastSaveTime;

    public long endStamp;

    public int menuTargetState;

    public byte hudIcon;

    public byte connectionMode;

    public Connection connection;

    public long animTime;

    public boolean gameOver;

    public long pausedAt;

    public boolean quitting;

    public int goalCount = 0;

    public byte[] musicData;

    public boolean dirty;

    public boolean needsRepaintAll;

    public int frameIndex;

    public int animFrame = 4;

    public long lastSaveTime2;

    public boolean exitRequested;

    public boolean inMenu;

    public int dialogY = 0;

    public boolean canSkip;

    public boolean requireVisible = false;

    public byte animFrame2;

    public byte animSpeed;

    public byte animLoops;

    public Piece[] goalUnits = new Piece[ 20 ];

    public byte goalMinX;

    public byte goalMinY;

    public byte ammo;

    public byte goalMaxY;

    public byte armor;

    public byte secondGoalNeeded;

    public byte secondGoalListSize;

    public Piece[] bullets = new Piece[ 20 ];

    public byte gravity;

    public byte friction;

    public byte bounce;

    public byte damping;

    public byte[] inputBuffer2 = new byte[20];

    public byte[] loadedUnits = new byte[12];

    public Piece bossSprite;

    public Piece targetSprite;

    public int activeRecord = -1;

    public int bonusTimer = -1;

    public int bonusCount2 = 0;

    public static int levelCount = 17;

    public boolean musicDone;

    public int currentTrack = 0;

    public Player[] musicPlayers = new Player[12];

    private static String pathName;

    private Image fontBuffer;

    public int playerCount;

    public byte[][] mapLayers;

    public char[] charBuffer;

    private int touchXAlias;

    private int charsetLengthAlias;

    public int charWidth;

    public int charHeight;

    public int selectedBonus;

    public int panelWidth;

    public int panelHeight;

    public int scrollMax;

    public int scrollOffset = 0;

    private int shopTab;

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
    public static final String keyTable[][] = {
            keyChars0, keyChars1, keyChars2, keyChars3, keyChars4, keyChars5, keyChars6, keyChars7, keyChars8, keyChars9
    };

    public StringBuffer inputBuffer = new StringBuffer();

    public int cursorIndex;

    public int keyIndex;

    public long waitStart;

    public long waitEnd;

    public int scaleFactor = 1;

    /**
     * Set once from the initial difficulty: 25 * 1000 = 25000. Anything that changes difficulty
     * must recompute it, as loadOptions does.
     */
    public int intervalMs = difficultyTimes[difficulty] * 1000;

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

    public final void start2() {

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
        running = true;
    }

    public final void resume() {
        // Time spent paused is added to endStamp, so timers measured against it skip the pause.
        endStamp += System.currentTimeMillis() - pausedAt;
        dirty = true;
        needsRepaintAll = true;
        running = false;
    }

    public final void run() {
        quitting = false;

        while (!quitting) {
            clock = System.currentTimeMillis();
            // While running is true, which pause sets, no frames are updated; the thread only
            // sleeps.
            if (clock >= lastFrameTime && !running)  // main loop: one frame at most every 62 ms
            {
                // The next frame is due 62 ms after this one starts, whatever time the frame
                // itself takes.
                lastFrameTime = clock + 62L;
                musicDone = false;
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
                    ((MIDlet) GameMIDlet.instance).notifyDestroyed();
                } else {
                    updateFrame();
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

        frameTable = null;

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
        // then the byte length. activeUnitIndex sums the lengths.
        imageCount = di_temp.readShort();
        activeUnitIndex = 0;
        frameTable = new long[imageCount][2];

        for (int i = 0; i < imageCount; i++) {
            frameTable[i][0] = di_temp.readLong();
            frameTable[i][1] = di_temp.readLong();
            activeUnitIndex += frameTable[i][1];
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
                    dataStream.skip(frameTable[start][0]);
                } else {
                    dataStream.skip(frameTable[start][0] - frameTable[loadIndex][0]);
                }
            }
            // One buffer is shared by all entries. It only ever grows, up to the largest entry
            // read.
            if (musicData == null) {
                musicData = new byte[(int) frameTable[start][1]];
            }
            if (start + count > imageCount) {
                count = imageCount - start;
            }
            // loadIndex moves forward before any bytes are read. If a read fails, the next call
            // treats these entries as passed.
            loadIndex = start + count;

            for (int j = start; j < loadIndex; j++) {
                int needRead = (int) frameTable[j][1];
                int totalRead = 0;

                if (musicData.length < needRead) {
                    musicData = new byte[needRead];
                }
                do {
                    count_read = dataStream.read(musicData, totalRead, needRead - totalRead);
                    totalRead += count_read;
                }
                while (count_read != -1 && totalRead < needRead);
                // icons must already hold at least imageCount slots. Failures are swallowed, so a
                // slot may stay unset.
                icons[j] = Image.createImage(musicData, 0, needRead);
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
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordenumeration.nextRecord());
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            soundOn = datainputstream.readBoolean();
            musicOn = datainputstream.readBoolean();
            // The field order must match saveOptions exactly.
            continueLevel = datainputstream.readInt();
            focusPiece = datainputstream.readInt();
            playerName = datainputstream.readUTF();
            currentSuffix = datainputstream.readUTF();
            lastLevel = datainputstream.readInt();
            difficulty = datainputstream.readByte();
            // difficulty indexes difficultyTimes, so a stored value outside 0..2 throws here,
            // leaving intervalMs as it was.
            intervalMs = difficultyTimes[difficulty] * 1000;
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
            dataoutputstream.writeBoolean(musicOn);
            dataoutputstream.writeInt(continueLevel);
            dataoutputstream.writeInt(focusPiece);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeUTF(currentSuffix);
            dataoutputstream.writeInt(lastLevel);
            dataoutputstream.writeByte(difficulty);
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
                gridCol |= keyBits[ i ];
                return;
            }
        }
    }

    public final void keyReleased(int key) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (key == keyCodes[ i ]) {
                // All bits of the released key are cleared. Releasing a two-bit key clears both
                // bits even if another held key also set one.
                gridCol &= ~keyBits[ i ];
                return;
            }
        }
    }

}
