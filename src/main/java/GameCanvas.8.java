import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random(System.currentTimeMillis());
    public static long clock = 0L;
    public int viewWidth;
    public int viewHeight;
    public static final String[][] keyTable = new String[][]{((GameCanvas)null).keyChars0, ((GameCanvas)null).keyChars1, ((GameCanvas)null).keyChars2, ((GameCanvas)null).keyChars3, ((GameCanvas)null).keyChars4, ((GameCanvas)null).keyChars5, ((GameCanvas)null).keyChars6, ((GameCanvas)null).keyChars7, ((GameCanvas)null).keyChars8, ((GameCanvas)null).keyChars9};
    public boolean busy2 = false;
    public int continueLevel = -1;
    public int focusPiece = 0;
    public int level = 1;
    public int clickCount = 0;
    public long lastFrameTime = 0L;
    public long lastTick = 0L;
    public short imageCount;
    public Image icons[];
    public Image logoImage;
    public Image cursorImage;
    public Image background;
    public Image cursorImage2;
    public Image cellMarkImage;
    public Image epanelImage;
    private InputStream dataStream;
    public byte difficulty = 1;
    public short mask;
    public Army armies[];
    public int bonus2;
    public Menu optionsMenu;
    public Menu choiceMenu;
    public Menu resultMenu;
    public int choice = 0;
    public int boardX;
    public int cursorX2;
    private String[][] menuLabels = new String[10][3];
    private String[][] menuHints = new String[10][2];
    private long[] rowStartTimes = new long[10];
    private long[] endTimes = new long[10];
    private int[] counts = new int[10];
    public Piece[] pieces = null;
    public int mapWidth2;
    public boolean active;
    public String playerName = "";
    public String currentSuffix = "";
    public String savedName;
    public int maxLives;
    public int maxStage;
    public String lastName;
    public String footerText;
    public String statusText;
    public String goldText;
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
    public long lastActionTime;
    public long lastSaveTime;
    public int menuTargetState;
    public byte hudIcon;
    public Connection connection;
    public long animTime;
    public boolean inMenu;
    private static String resourcePath;
    private Image fontBuffer;
    public int playerCount;
    public byte[][] mapLayers;
    public char[] charBuffer;
    private int touchX;
    private int charsetLength;
    public int charWidth;
    public int charHeight;
    public int selectedBonus;
    public int panelWidth;
    public int panelHeight;
    public int scrollMax;
    public int scrollOffset = 0;
    private int shopTab;
    private short lineSpans[][];
    public StringBuffer inputBuffer = new StringBuffer();
    public int cursorIndex;
    public int keyIndex;
    public long waitStart;
    public long waitEnd;
    public int scaleFactor = 1;

    private void handleMessage() {
        this.musicMuted = false;
        byte packetCode;
        this.connection.dataStream.position = 0;
        // the first byte of the reply selects how the rest is read
        switch (packetCode = this.connection.dataStream.read()) {
            case 0:
                if (this.active && this.phase == 1) {
                    this.lastSaveTime = clock;
                }
                this.lastActionTime = clock + 60000L;
                this.changeState(4);
                break;
            case 1: 
            case 2: 
                this.startPrompt(133, 24);
                break;
            case 3: 
                this.startPrompt(135, 24);
                break;
            case 4: {
                this.playerName = this.lastName;
                this.statusText = this.playerName;
                this.currentSuffix = this.footerText;
                this.maxStage = (int)this.connection.dataStream.read(4);
                this.savedName = String.valueOf(this.maxStage);
                this.goldText = this.savedName;
                this.maxLives = (short)(int)this.connection.dataStream.read(2);
                this.canJump = true;
                this.canFire = false;
                this.energy = this.maxLives;
                this.hudIcon = 50;
                this.changeState(54);
                break;
            }
            case 5: {
                this.playerName = "";
                this.currentSuffix = "";
                this.startPrompt(138, 50);
                break;
            }
            case 6: {
                this.playerName = this.lastName;
                this.currentSuffix = this.footerText;
                this.savedName = String.valueOf(this.connection.dataStream.read(4));
                this.maxLives = (short)(int)this.connection.dataStream.read(2);
                this.changeState(50);
                break;
            }
            case 7: {
                this.currentSuffix = "";
                this.playerName = "";
                this.startPrompt(137, 50);
                break;
            }
            case 34: {
                this.lastSaveTime = clock;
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
                this.changeState(63);
                break;
            }
            case 17: {
                this.changeState(63);
                break;
            }
            case 31: {
                this.lastActionTime = clock;
                this.changeState(5);
                break;
            }
            case 27: {
                short status = (short)this.connection.dataStream.read(2);
                this.pickupCount = this.connection.dataStream.read();
                if (status == 1) {
                    if (this.pickupCount == 1) {
                        this.changeState(43);
                        break;
                    }
                    this.changeState(67);
                    break;
                }
                this.abortSession();
                break;
            }
            case 13: {
                this.headerText = this.connection.dataStream.readString();
                this.detailText = String.valueOf(this.connection.dataStream.read(4));
                this.energy = (short)(int)this.connection.dataStream.read(2);
                this.changeState(64);
                break;
            }
            case 30: {
                this.pickupCount = 3;
                this.changeState(43);
                break;
            }
            case 21: {
                this.changeState(65);
                break;
            }
            case 26: {
                this.changeState(65);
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
                this.changeState(63);
                break;
            }
            case 20: {
                this.startPrompt(145, 50);
                break;
            }
            case 11: {
                this.energy = (int)(this.connection.dataStream.read(2) & 0xFFFFL);
                this.maxStage = (int)this.connection.dataStream.read(4);
                this.goldText = String.valueOf(this.maxStage);
                this.statusText = this.connection.dataStream.readString();
                if (this.statusText.compareTo(this.playerName) == 0) {
                    this.canJump = true;
                    this.canFire = false;
                } else {
                    this.canJump = false;
                    this.canFire = true;
                }
                this.changeState(54);
                break;
            }
            case 33: {
                this.energy |= 1 << this.rewardIndex;
                this.maxLives = this.energy;
                this.armies[0].rewardMask = (short)this.energy;
                this.inMenu = true;
                this.changeState(54);
                break;
            }
            case 23: 
            case 25: {
                this.connection.dataStream.read(4);
                this.energy = (short)(int)this.connection.dataStream.read(2);
                this.level = 9 + (int)this.deadline - 1;
                this.clickCount = 210 + this.level - 1;
                this.animTime = clock;
                this.changeState(11);
                this.bonus = 1;
                break;
            }
            case 16: {
                this.level = 9 + (int)this.deadline - 1;
                this.clickCount = 210 + this.level - 1;
                this.animTime = clock;
                this.changeState(11);
                this.bonus = 0;
                break;
            }
            case 22: {
                this.changeState(50);
                break;
            }
            case 9: {
                int i;
                this.cooldown = this.readRowCount();
                this.amount = this.connection.dataStream.read(8);
                for (i = 0; i < this.cooldown; ++i) {
                    this.menuLabels[i][1] = String.valueOf((int)this.connection.dataStream.read(4));
                    this.menuLabels[i][0] = this.connection.dataStream.readString();
                    this.choiceMenu.setItemHidden(i, false);
                }
                long scrollTo = this.connection.dataStream.read(8);
                this.bonusValue = this.connection.dataStream.read(8);
                this.footerText = String.valueOf(String.valueOf(String.valueOf(String.valueOf(this.amount + 1L).concat("-")).concat(String.valueOf(this.amount + (long)this.cooldown))).concat(this.readText(131))).concat(String.valueOf(scrollTo));
                for (i = this.cooldown; i < 10; ++i) {
                    this.choiceMenu.setItemHidden(i, true);
                }
                this.choiceMenu.visibleRows = 7;
                this.changeState(53);
                break;
            }
            case 18: {
                this.changeState(50);
                break;
            }
            case 19: {
                this.cooldown = this.readRowCount();
                this.amount = this.connection.dataStream.read(8);
                for (int i = 0; i < this.cooldown; ++i) {
                    this.endTimes[i] = this.connection.dataStream.read(8);
                    this.rowStartTimes[i] = this.connection.dataStream.read(8);
                    this.menuLabels[i][0] = this.connection.dataStream.readString();
                    this.menuLabels[i][1] = String.valueOf(this.connection.dataStream.read(4));
                    this.counts[i] = (int)this.connection.dataStream.read(8);
                    int textId = 283 + this.counts[i] - 1;
                    this.menuLabels[i][2] = textId >= 283 && textId < this.mapLayers.length ? this.readText(textId) : "";
                    this.choiceMenu.setItemHidden(i, false);
                }
                for (int i = this.cooldown; i < 10; ++i) {
                    this.choiceMenu.setItemHidden(i, true);
                }
                this.choiceMenu.visibleRows = 4;
                this.changeState(51);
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
        this.changeState(58);
    }

    private boolean updateUpload() {
        switch (this.phase) {
            case 1: {
                int resultFlag = 0;
                if (this.isGoalMet()) {
                    resultFlag = 1;
                } else if (this.isLevelComplete()) {
                    resultFlag = 2;
                }
                this.optionsMenu.setItemHidden(10, true);
                for (int index = this.mapWidth2 - 1; index >= 0; --index) {
                    Piece piece;
                    if ((piece = this.pieces[index]).finished) continue;
                    piece.stopped = true;
                }
                this.clearOverlay();
                this.updateSelection();
                if (this.connection.busy) {
                    this.connection.cancel(true);
                    try {
                        while (this.connection.busy) {
                            Thread.sleep(200L);
                        }
                    } catch (Exception exception) {}
                }
                this.connection.setRequest(this.armies[this.bonus].moveLog.toByteArray(), (byte)resultFlag);
                this.connection.start();
                this.phase = 2;
                return false;
            }
            case 2: {
                Army player;
                this.optionsMenu.setItemHidden(10, true);
                (player = this.armies[this.bonus].getReplay()).replayStream.reset();
                player.replayStream.read();
                player.replayStream.read();
                player.replayStream.read();
                player.replayStream.read();
                this.phase = 3;
                this.playSound(7);
                break;
            }
            case 3: {
                if (this.pickupCount == 1) {
                    this.changeState(43);
                    return false;
                }
                if (this.pickupCount != 0) {
                    this.changeState(67);
                    return false;
                }
                this.optionsMenu.setItemHidden(10, false);
                this.animTime = clock;
                this.phase = 1;
            }
        }
        return true;
    }

    private void refreshRows(int mask) {
        int row = 0;
        while (row < 10) {
            this.resultMenu.setItemHidden(row, false);
            if ((mask >> row & 1) == 0) {
                if (!this.canFire) {
                    this.menuHints[row][0] = new StringBuffer().append(" ").append(this.readText(105 + row)).toString();
                    this.menuHints[row][1] = String.valueOf(Army.itemCosts[row]);
                } else {
                    this.resultMenu.setItemHidden(row, true);
                }
            } else if (!this.canFire) {
                this.menuHints[row][0] = new StringBuffer().append("+").append(this.readText(105 + row)).toString();
                this.menuHints[row][1] = "-";
            } else {
                this.menuHints[row][0] = new StringBuffer().append(" ").append(this.readText(105 + row)).toString();
                this.menuHints[row][1] = "";
            }
            ++row;
        }
    }

    private static short sumSteps(int mask) {
        short total = 0;
        for (int index = 0; index < 10; ++index) {
            if ((mask >> index & 1) == 0) continue;
            total = (short)(total + Army.itemCosts[index]);
        }
        return total;
    }

    private void swapSlots() {
        Army leftArmy = this.armies[0];
        Army rightArmy = this.armies[1];
        leftArmy.resetState();
        rightArmy.resetState();
        leftArmy.applyOpponent(rightArmy.snapshot);
        rightArmy.applyOpponent(leftArmy.snapshot);
    }

    private void paintStatus(Graphics graphics) {
        this.drawPanel(graphics, 0, 0, 176, 220);
        if (this.energy == 0 && this.canFire) {
            this.drawPage(graphics, 88, 110 - this.totalHeight() / 2, 1);
        } else {
            this.drawMenu(graphics, this.resultMenu, 2, true, 60, 1);
        }
        this.drawText(graphics, this.statusText, 88, 16, 1);
        this.drawBitmap(graphics, 142, 10, 34, 4);
        this.drawText(graphics, this.goldText, 166, 34, 8);
        this.drawBitmap(graphics, 143, 10, 52, 4);
        this.drawText(graphics, this.bannerText, 166, 52, 8);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawLine(20, 70, 156, 70);
    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(40, 28, 136, 28);
        this.drawMenu(graphics, this.choiceMenu, 3, true, 18, 1);
        this.drawBitmap(graphics, 130, 88, 13, 1);
    }

    private void loadFont(String imagePath, Image image, int width, String charsPath) throws Exception {
        int i;
        int j;
        int k;
        GameCanvas.resourcePath = imagePath;
        this.fontBuffer = image;
        this.touchX = width;
        this.charWidth = this.fontBuffer.getWidth() / this.touchX;
        InputStream is = this.getClass().getResourceAsStream(GameCanvas.resourcePath);
        DataInputStream dataInputStream = new DataInputStream(is);
        this.charsetLength = dataInputStream.readShort();
        this.playerCount = dataInputStream.readShort();
        this.mapLayers = new byte[this.playerCount][];
        short[][] layerLengths = new short[this.playerCount][1];
        int ia = 0;
        int ib = 0;
        for (i = 0; i < this.playerCount; ++i) {
            ia = dataInputStream.readShort();
            ib = dataInputStream.readShort();
            layerLengths[i][0] = (short)ib;
            this.mapLayers[i] = null;
        }
        this.charHeight = this.charsetLength % this.touchX == 0 ? this.fontBuffer.getHeight() / (this.charsetLength / this.touchX) : this.fontBuffer.getHeight() / (this.charsetLength / this.touchX + 1);
        i = 0;
        int n = this.playerCount;
        while (i < n) {
            this.mapLayers[i] = new byte[layerLengths[i][0]];
            k = 0;
            n = layerLengths[i][0];
            while (k < n) {
                this.mapLayers[i][k] = dataInputStream.readByte();
                ++k;
            }
            layerLengths[i] = null;
            ++i;
            n = this.playerCount;
        }
        is.close();
        System.gc();
        is = this.getClass().getResourceAsStream(charsPath);
        dataInputStream = new DataInputStream(is);
        this.charBuffer = new char[this.charsetLength];
        j = is.read();
        j = is.read();
        k = 0;
        n = this.charsetLength;
        while (k < n) {
            // each char is two bytes, low byte first
            j = is.read();
            int high = is.read();
            this.charBuffer[k] = (char)((high & 0xFF) << 8 | j);
            ++k;
        }
        is.close();
    }

    private void drawBitmap(Graphics graphics, int selectedBonus, int x, int y, int align) {
        int i;
        int cur_x = x;
        int cur_y = y;
        if (this.mapLayers[selectedBonus] == null) {
            return;
        }
        byte[] bitmap = null;
        bitmap = this.mapLayers[selectedBonus];
        int length = bitmap.length;
        if (align == 1) {
            cur_x = x - (length * (this.charWidth + 0) - 0) / 2;
        } else if (align == 8) {
            cur_x = x - (length * (this.charWidth + 0) - 0);
        }
        i = 0;
        int n = length;
        while (i < n) {
            if (bitmap[i] == -1) {
                cur_x += this.charWidth + 0;
            } else if (bitmap[i] == -2) {
                cur_x = x;
                cur_y += this.charHeight + 0;
            } else {
                graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, cur_x - (bitmap[i] & 0xFF) % this.touchX * this.charWidth, cur_y - (bitmap[i] & 0xFF) / this.touchX * this.charHeight, 20);
                cur_x += this.charWidth + 0;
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
            cur_x = x - (length * (this.charWidth + 0) - 0) / 2;
        } else if (align == 8) {
            cur_x = x - (length * (this.charWidth + 0) - 0);
        }
        for (int i = 0; i < length; ++i) {
            byte t = -1;
            char c = text.charAt(i);
            for (int j = 0; j < this.charsetLength; ++j) {
                if (this.charBuffer[j] != c) continue;
                t = (byte)j;
                break;
            }
            if (t == -1) {
                cur_x += this.charWidth + 0;
                continue;
            }
            if (t == -2) {
                cur_x = x;
                cur_y += this.charHeight + 0;
                continue;
            }
            graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
            graphics.drawImage(this.fontBuffer, cur_x - (t & 0xFF) % this.touchX * this.charWidth, cur_y - (t & 0xFF) / this.touchX * this.charHeight, 20);
            cur_x += this.charWidth + 0;
        }
    }

    private String readText(int selectedBonus) {
        byte[] bitmap = null;
        bitmap = this.mapLayers[selectedBonus];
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
            buffer.append(this.charBuffer[bitmap[i] & 0xFF]);
        }
        return buffer.toString();
    }

    public final void layoutText(int selectedBonus, int width, int maxHeight, boolean flag) {
        int i;
        int len;
        this.selectedBonus = selectedBonus;
        int maxHeight2 = maxHeight;
        this.panelWidth = width;
        byte[] bitmap = this.mapLayers[this.selectedBonus];
        this.panelHeight = 1;
        int widthCount = 0;
        int j = 0;
        int length = bitmap.length;
        int lastEnd = 1;
        int start = 0;
        int end = 0;
        int last = 0;
        StringBuffer lengths = new StringBuffer(10);
        StringBuffer offsets = new StringBuffer(10);
        lengths.append('\u0000');
        offsets.append('\u0000');
        while (j < length) {
            if (bitmap[j] == -2) {
                lengths.setCharAt(lengths.length() - 1, (char)(j - last));
                lastEnd = 1;
                widthCount = 0;
                lengths.append('\u0000');
                offsets.append((char)(++j));
                last = j;
                ++this.panelHeight;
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
            if (widthCount + (len = i - j) * (this.charWidth + 0) - 0 > this.panelWidth) {
                if (lastEnd != 0) {
                    // a single word wider than the line is cut where the line ends
                    j += (this.panelWidth - widthCount + 0) / (this.charWidth + 0);
                    widthCount = 0;
                    lastEnd = 1;
                    lengths.setCharAt(lengths.length() - 1, (char)(j - last));
                    last = j;
                    offsets.append((char)j);
                    lengths.append('\u0000');
                } else {
                    if (bitmap[j] == -1 || bitmap[j] == -2) {
                        ++j;
                    }
                    widthCount = 0;
                    lastEnd = 1;
                    lengths.setCharAt(lengths.length() - 1, (char)(j - last - 1));
                    lengths.append('\u0000');
                    offsets.append((char)j);
                    last = j;
                }
                ++this.panelHeight;
                continue;
            }
            j += len;
            lastEnd = 0;
            widthCount += len * (this.charWidth + 0);
        }
        lengths.setCharAt(lengths.length() - 1, (char)(length - last));
        this.lineSpans = (short[][])null;
        this.lineSpans = new short[lengths.length()][2];
        int i2 = 0;
        int n = lengths.length();
        while (i2 < n) {
            this.lineSpans[i2][0] = (short)offsets.charAt(i2);
            this.lineSpans[i2][1] = (short)lengths.charAt(i2);
            ++i2;
        }
        this.shopTab = 1;
        int height = this.charHeight;
        i2 = 1;
        n = this.panelHeight;
        while (i2 < n && (height += 0 + this.charHeight) <= maxHeight2) {
            ++this.shopTab;
            ++i2;
            n = this.panelHeight;
        }
        if (this.panelHeight <= this.shopTab) {
            this.scrollMax = 0;
        } else {
            this.scrollMax = this.panelHeight - this.shopTab + 1;
        }
        if (flag) {
            this.setScroll(0);
        }
    }

    private int lineWidth(int selectedBonus) {
        int length = this.mapLayers[selectedBonus].length;
        return length * (this.charWidth + 0) - 0;
    }

    private int totalHeight() {
        return this.panelHeight * (this.charHeight + 0) - 0;
    }

    private void drawPage(Graphics graphics, int x, int y, int align) {
        int n = this.panelHeight - this.scrollOffset;
        int countAtOnce = n > this.shopTab ? this.shopTab : n;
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
        if (this.mapLayers[this.selectedBonus] == null) {
            return;
        }
        int cur_x = x;
        int cur_y = y;
        byte[] bitmap = null;
        bitmap = this.mapLayers[this.selectedBonus];
        int finish = start + count;
        i = start;
        int n = finish;
        while (i < n) {
            if (align == 4) {
                cur_x = x;
            } else {
                cur_x = align == 1 ? x - (this.lineSpans[i][1] * (this.charWidth + 0) - 0) / 2 : x - (this.lineSpans[i][1] * (this.charWidth + 0) - 0);
            }
            j = this.lineSpans[i][0];
            n = this.lineSpans[i][0] + this.lineSpans[i][1];
            while (j < n) {
                graphics.setClip(cur_x, cur_y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, cur_x - (bitmap[j] & 0xFF) % this.touchX * this.charWidth, cur_y - (bitmap[j] & 0xFF) / this.touchX * this.charHeight, 20);
                cur_x += this.charWidth + 0;
                ++j;
                n = this.lineSpans[i][0] + this.lineSpans[i][1];
            }
            cur_y += this.charHeight + 0;
            ++i;
            n = finish;
        }
    }

    private void drawNumber(Graphics graphics, long value, int x, int y, int align) {
        String strNum = String.valueOf(value);
        if (align == 8) {
            x -= strNum.length() * (this.charWidth + 0) - 0;
        } else if (align == 1) {
            x -= (strNum.length() * (this.charWidth + 0) - 0) / 2;
        }
        int j = 0;
        for (int len = strNum.length(); j < len; ++j) {
            if (value < 0L && j == 0) {
                // glyph 10 of the digit strip is the minus sign
                graphics.setClip(x, y, this.charWidth, this.charHeight);
                graphics.drawImage(this.fontBuffer, x - 10 * this.charWidth, y, 20);
                x += this.charWidth + 0;
                continue;
            }
            graphics.setClip(x, y, this.charWidth, this.charHeight);
            graphics.drawImage(this.fontBuffer, x - (strNum.charAt(j) - 48) * this.charWidth, y, 20);
            x += this.charWidth + 0;
        }
    }

    private void selectKey(int key) {
        if (this.scaleFactor == 2 && key == this.keyIndex) {
            ++this.cursorIndex;
            if (this.cursorIndex >= GameCanvas.keyTable[this.keyIndex].length) {
                this.cursorIndex = 0;
            }
            this.waitStart = this.waitEnd;
            return;
        }
        if (key >= 0 && key < GameCanvas.keyTable.length) {
            if (this.scaleFactor == 2) {
                this.pressKey(this.keyIndex, this.cursorIndex);
            }
            this.keyIndex = key;
            this.cursorIndex = 0;
            this.waitStart = this.waitEnd;
            this.scaleFactor = 2;
        }
    }

    private void tick(long currentTime) {
        this.waitEnd = currentTime;
        if (this.scaleFactor == 2 && this.waitEnd > this.waitStart + 800L) {
            this.pressKey(this.keyIndex, this.cursorIndex);
            this.scaleFactor = 1;
        }
    }

    private char pressKey(int curKey, int keyID) {
        char character = (char)65535;
        if (curKey >= 0 && curKey < GameCanvas.keyTable.length) {
            if (keyID >= 0 && keyID < GameCanvas.keyTable[curKey].length) {
                if (this.inputBuffer.length() == 8) {
                    this.inputBuffer.setCharAt(this.inputBuffer.length() - 1, GameCanvas.keyTable[curKey][keyID].charAt(0));
                } else {
                    this.inputBuffer.append(GameCanvas.keyTable[curKey][keyID]);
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
}
