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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Random random = new Random(System.currentTimeMillis());
	public static long clock;
	public int cameraY;
	public int cursor;
	public boolean busy;
	public boolean busy2 = false;
	/** 单人游戏存档关卡 */
	public int continueLevel = -1;
	public int menuIndex = 0;
	/** 多人游戏存档关卡 */
	public int lastLevel = -1;
	/** 当前关卡 */
	public int level = 1;
	public int levelCounter = 0;
	public int tick;
	public boolean running = false;
	public long frameDeadline;
	public long splashDeadline;
	/** 游戏状态 */
	public int gameState;
	private long[][] frameTable;
	public short chapter;
	/** 显示的图片集合 */
	public Image[] icons;
	public Image imgLogo;
	/** 引导界面图片指针 */
	public Image imgSplash;
	public Image imgBackground;
	/** 面板图片指针 */
	public Image imgPanel;
	public Image imgFace1;
	public Image imgFace2;
	public Image imgEPanel;
	public Image imgTPanel;
	public Image imgShadow;
	/** 图片载入进度 */
	public int loadIndex;
	public int activeUnitIndex;
	/** 图片与声效加载进度 */
	public int loadProgress = 0;
	/** 声效开关 */
	public boolean soundOn = true;
	public boolean musicOn = true;
	/** 难度 */
	public byte difficulty = 1;
	/** 部队信息 */
	public Army[] armies;
	public int roundCount;
	public int currentRound;
	public Menu mainMenu;
	public Menu inGameMenu;
	public Menu helpMenu;
	public Menu confirmMenu;
	public Menu unitMenu;
	public Menu optionsMenu;
	public Menu exitMenu;
	/** 关卡选择界面 */
	public Menu levelSelectMenu;
	public Menu pauseMenu;
	public Menu languageMenu;
	public Menu campaignMenu;
	public Menu buildMenu;
	public Menu unitInfoMenu;
	public Menu cityInfoMenu;
	public Menu aboutMenu;
	public Menu smallMenu;
	public Menu confirmExitMenu;
	/** 难度选择界面 */
	public Menu difficultyMenu;
	public int selectedOption = 0;
	public int mapWidth;
	public int mapCenterX;
	public int statusBarWidth;
	public int statusBarHeight;
	public int turnCountTop;
	public int moraleBarIndex;
	public int actedIconIndex;
	/** 地图地形数组 */
	public byte[][] terrain;
	/** 光标列坐标 */
	public int tileX;
	/** 光标行坐标 */
	public int tileY;
	/** 角色数组 */
	public Piece[] units = null;
	/** 角色数量 */
	public int unitCount;
	public int numberofUnits;
	private int mapCenterY;
	/** 左/右下方提示图标 */
	public int borderInfo1;
	public int borderInfo2;
	/** 是否是多人游戏 */
	public boolean multiplayer;
	public int creditIndex = 0;
	public int maxStage;
	/** 战中关卡文字信息 */
	public String statusText;
	public String goldText;
	public byte victoryIndex = 0;
	public int goldAmount;
	/** 能否移动 */
	public boolean canMove;
	/** 能否攻击 */
	public boolean canAttack;
	public int promptTextId;
	public byte dialogType;
	public Connection connection;
	public boolean messageShown;
	public static int imageCount = 17;
	public boolean musicDone;
	public int currentTrack = 0;
	public Player[] musicPlayers = new Player[12];
	public byte[][] mapLayers;
	public char[] charBuffer;
	private int charsetLength;
	public int charWidth;
	public int charHeight;
	public int maxTopLine;
	public int topLine = 0;
	/** 输入法按键字符表 */
	public static final String[][] keyTable = {GameCanvas.key0Chars, GameCanvas.key1Chars, GameCanvas.key2Chars,
			GameCanvas.key3Chars, GameCanvas.key4Chars, GameCanvas.key5Chars, GameCanvas.key6Chars,
			GameCanvas.key7Chars, GameCanvas.key8Chars, GameCanvas.key9Chars};
	public StringBuffer inputBuffer = new StringBuffer();
	public int cursorIndex;
	public int keyIndex;
	public int inputMode = 1;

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
			dos.writeInt(mapCenterX);
			dos.writeInt(mapCenterY);
			dos.writeInt(roundCount);
			dos.writeInt(creditIndex);
			// Only tiles of type 4 or 5 are stored, each as (j, i, byte). The list ends with -666,
			// which a non-negative index can never equal.
			for (int i = 0; i < statusBarWidth; i++) {
				for (int j = 0; j < statusBarHeight; j++) {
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
			// Gold is stored as a short, so values above 32767 do not survive a save and load.
			dos.writeShort(armies[0].gold);
			dos.writeShort(armies[1].gold);
			for (int i = 0; i < 2; i++) {
				dos.writeInt(armies[i].score);
				dos.writeInt(armies[i].unitCount);
				dos.writeInt(armies[i].phase);
				dos.writeBoolean(armies[i].defeated);
				for (int j = 0; j < statusBarHeight; j++) {
					for (int k = 0; k < statusBarWidth; k++) {
						dos.writeByte(armies[i].tileFlags[j][k]);
					}
				}
				for (int j = 0; j < 20; j++) {
					dos.writeByte(armies[i].slots[j][0]);
					dos.writeByte(armies[i].slots[j][1]);
					dos.writeBoolean(armies[i].slotUsed[j]);
					dos.writeBoolean(armies[i].slotActive[j]);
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
				dos.writeInt(armies[i].moveCount);
			}
			// 保存角色状态及坐标
			for (int i = 0; i < unitCount; i++) {
				dos.writeByte(units[i].id);
				dos.writeInt(units[i].col);
				dos.writeInt(units[i].row);
				dos.writeInt(units[i].state);
				dos.writeInt(units[i].hp);
				dos.writeInt(units[i].experience);
				dos.writeInt(units[i].level);
				dos.writeInt(units[i].ammo);
				dos.writeBoolean(units[i].moved);
				dos.writeByte(units[i].rank);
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
			dos.writeInt(tileX);
			dos.writeInt(tileY);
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
			ByteArrayInputStream bis = new ByteArrayInputStream(recordEnumeration.nextRecord());
			DataInputStream dis = new DataInputStream(bis);
			mapCenterX = dis.readInt();
			mapCenterY = dis.readInt();
			roundCount = dis.readInt();
			creditIndex = dis.readInt();
			int p, q;
			// Pairs are read until the -666 marker. The first value is the row index, matching the
			// j written in saveGame.
			while ((p = dis.readInt()) != -666) {
				q = dis.readInt();
				terrain[p][q] = dis.readByte();
			}
			armies[0].gold = dis.readShort();
			armies[1].gold = dis.readShort();
			swapSlots();
			// This is rebuilt as the sum of both armies' saved unit counts.
			numberofUnits = 0;
			for (int i = 0; i < 2; i++) {
				armies[i].score = dis.readInt();
				armies[i].unitCount = dis.readInt();
				numberofUnits += armies[i].unitCount;
				armies[i].phase = dis.readInt();
				armies[i].defeated = dis.readBoolean();
				for (int j = 0; j < statusBarHeight; j++) {
					for (int k = 0; k < statusBarWidth; k++) {
						armies[i].tileFlags[j][k] = dis.readByte();
					}
				}
				for (int j = 0; j < 20; j++) {
					armies[i].slots[j][0] = dis.readByte();
					armies[i].slots[j][1] = dis.readByte();
					armies[i].slotUsed[j] = dis.readBoolean();
					armies[i].slotActive[j] = dis.readBoolean();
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
				armies[i].moveCount = dis.readInt();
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
				units[k].col = dis.readInt();
				units[k].row = dis.readInt();
				// Pixel positions are derived from the tile just read, so col and row must be
				// assigned first.
				units[k].pixelX = tileToPixelX(units[k].col);
				units[k].pixelY = tileToPixelY(units[k].row);
				units[k].state = dis.readInt();
				units[k].setState(units[k].state);
				units[k].hp = dis.readInt();
				units[k].experience = dis.readInt();
				units[k].level = dis.readInt();
				units[k].ammo = dis.readInt();
				units[k].moved = dis.readBoolean();
				units[k].rank = dis.readByte();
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
			tileX = dis.readInt();
			tileY = dis.readInt();
			clearOverlay();
			// Multiplayer resumes at the saved round, while single player restarts its round
			// counter at 0.
			if (multiplayer) {
				currentRound = roundCount;
			} else {
				currentRound = 0;
			}
			centerView(tileX, tileY);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void drawIcon(Graphics g, int x, int anchor, int code) {
		switch (code) {
			case 58:
			case 59:
			case 61:
				// Anchor 32 is Graphics.BOTTOM, so every icon sits on y 218 of the 176x220 screen.
				// Codes not listed draw nothing.
				g.drawImage(icons[16], x, 218, anchor | 32);
				break;
			case 60:
			case 64:
			case 67:
			case 68:
				g.drawImage(icons[13], x, 218, anchor | 32);
				break;
			case 62:
				g.drawImage(icons[12], x, 218, anchor | 32);
				break;
			case 63:
			case 66:
				g.drawImage(icons[14], x, 218, anchor | 32);
				break;
			case 65:
				g.drawImage(icons[11], x, 218, anchor | 32);
				break;
			case 70:
				g.drawImage(icons[10], x, 218, anchor | 32);
				break;
		}
	}

	private void drawStatus(Graphics g) {
		g.setClip(0, 0, 176, 220);
		// 57 means there is no hint icon. The right icon is right-anchored at x 174 and the left
		// one is left-anchored at x 2.
		if (borderInfo2 != 57) {
			drawIcon(g, 174, 8, borderInfo2);
		}
		if (borderInfo1 != 57) {
			drawIcon(g, 2, 4, borderInfo1);
		}
	}

	private void advanceLevel() {
		level++;
		levelCounter++;
		messageShown = false;
		// Passing level 8 goes to state 44 instead of the next stage.
		if (level > 8) {
			busy = true;
			setState(44);
		} else {
			canMove = true;
			canAttack = false;
			goldAmount = armies[0].gold;
			maxStage = armies[0].bonusGold;
			goldText = String.valueOf(maxStage);
			statusText = readText(129);
			dialogType = 11;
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

	private void checkMusic() {
		// 400 is Player.STARTED, so track 0 is left alone while it is already playing. Otherwise
		// track 7 is started.
		if (currentTrack == 0 && musicPlayers[currentTrack].getState() == 400L) {
			return;
		}
		playSound(7);
	}

	public final void playSound(int t) {
		// There are 12 player slots, so t must be below 12. Once musicDone is true, later calls
		// neither switch tracks nor vibrate while it stays true.
		if (soundOn && !musicDone && t < 12) {
			try {
				musicPlayers[currentTrack].stop();
			} catch (Exception e) {
			}
			currentTrack = t;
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
		// Vibration happens only for t 8, and it is gated by musicOn rather than soundOn.
		if (musicOn && t == 8 && !musicDone) {
			try {
				GameMIDlet.display.vibrate(350);
			} catch (Exception e3) {
			}
		}
		musicDone = true;
	}

	private void stopTrack(int p) {
		try {
			musicPlayers[p].stop();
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
				// Images are loaded one per pass until frameDeadline. If the deadline passes, 0 is
				// returned and loading resumes on the next call.
				while (clock < frameDeadline) {
					if (loadIndex < imageCount) {
						loadProgress += frameTable[loadIndex][1];
						loadImages(loadIndex, 1);
						clock = System.currentTimeMillis();
						continue;
					}
					try {
						// The first missing image aborts the rest of this list and leaves those
						// fields null.
						imgSplash = Image.createImage("/splash.png");
						imgFace1 = Image.createImage("/face1.png");
						imgFace2 = Image.createImage("/face2.png");
						imgPanel = Image.createImage("/panel.png");
						imgTPanel = Image.createImage("/tpanel.png");
						imgEPanel = Image.createImage("/epanel.png");
						imgShadow = Image.createImage("/shadow.png");
					} catch (Exception e11) {
					}
					step = 1;
					loadProgress += 400;
					break;
				}
				break;
			case 1:
				loadOptions();
				busy = true;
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
					String version = ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Version");
					int n = 0, len = version.length();
					// The version is appended after the first zero byte of row 181, as charset
					// indices. A character missing from the charset leaves its byte unchanged.
					while (mapLayers[181][n] != 0) {
						n++;
					}
					for (int i = 0; i < len; i++) {
						char ch = version.charAt(i);
						for (int k = 0; k < charsetLength; k++) {
							if (charBuffer[k] == ch) {
								mapLayers[181][n + i] = (byte) k;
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
				helpMenu = new Menu(5, 34);
				confirmMenu = new Menu(4, 39);
				layoutMenu(confirmMenu);
				unitMenu = new Menu(5, 43);
				unitMenu.style = 7;
				campaignMenu = new Menu(6, 283);
				layoutMenu(campaignMenu);
				levelSelectMenu = new Menu(14, 275);
				levelSelectMenu.style = 7;
				optionsMenu = new Menu(5, 52);
				optionsMenu.addItem(54, !musicOn);
				optionsMenu.addItem(55, musicOn);
				optionsMenu.addItem(52, !soundOn);
				optionsMenu.addItem(53, soundOn);
				layoutMenu(optionsMenu);
				// This preselects the last item.
				optionsMenu.selectedIndex = optionsMenu.itemCount - 1;
				difficultyMenu = new Menu(4, 89);
				for (int i = 0; i < 3; i++) {
					// This is true for every level except the current difficulty.
					difficultyMenu.addItem(89 + i, difficulty != i);
				}
				pauseMenu = new Menu(5, 17);
				languageMenu = new Menu(4, 22);
				exitMenu = new Menu(4, 48);
				layoutMenu(exitMenu);
				inGameMenu = new Menu(8, 9);
				layoutMenu(inGameMenu);
				buildMenu = new Menu(8, 81);
				buildMenu.style = 6;
				unitInfoMenu = new Menu(10, 0);
				cityInfoMenu = new Menu(10, 0);
				aboutMenu = new Menu(5, 97);
				smallMenu = new Menu(3, 102);
				confirmExitMenu = new Menu(3, 94);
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
				splashDeadline = System.currentTimeMillis() + 5000L;
				setState(3);
				break;
		}
		return step;
	}

	private void drawPanel2(Graphics g, int x, int y, int width, int height) {
		drawPanel(g, x, y, width, height);
		int y2 = y + 15 + charHeight;
		if (gameState != 44) {
			// The title defaults to text 275 plus the level index. States 103 and 55 use their own
			// texts, and state 44 has no title, so the page starts 15 px below the top.
			int t = 275 + level - 1;
			if (gameState == 103) {
				t = 208;
			} else if (gameState == 55) {
				t = 105 + victoryIndex;
			}
			drawBitmap(g, t, 88, y + charHeight, 1);
		} else {
			y2 = y + 15;
		}
		drawPage(g, x + 10, y2, 4);
		g.setClip(0, 0, 176, 220);
		if (gameState != 44) {
			g.drawLine(20, y + charHeight + charHeight + 1, 156, y + charHeight + charHeight + 1);
		}
		// A scroll arrow appears only where there are more lines in that direction.
		if (topLine > 0) {
			g.drawImage(icons[1], x + width - 10, y + 10, Graphics.RIGHT | Graphics.TOP);
		}
		if (topLine < maxTopLine) {
			g.drawImage(icons[0], x + width - 10, y + height - 10, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void drawInputBox(Graphics g) {
		drawPanel(g, 0, 0, 176, 220);
		drawBitmap(g, promptTextId, 88, 65, 1);
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.drawRect(20, 80, 136, 20);
		g.setColor(12303291);
		// The cursor blinks, staying on for 500 ms and off for 500 ms.
		if (clock / 500L % 2L == 0L) {
			// The text starts at 88 − 4·charWidth, so the cursor sits after the last character.
			// With charWidth 8 and two characters, that is 56 + 16 = 72.
			g.fillRect(88 - (4 - inputBuffer.length()) * (0 + charWidth), 85, charWidth, charHeight);
		}
		drawText(g, inputBuffer.toString(), 88 - (4) * (0 + charWidth), 85, 4);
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
}
