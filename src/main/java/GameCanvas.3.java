import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Random random = new Random(System.currentTimeMillis());
	public static long clock;
	public int scrollX, scrollY;
	public int offsetX;
	public int posY;
	public boolean busy;
	public boolean busy2=false;
	public int continueLevel=-1;
	public int focusPiece=0;
	public int lastLevel=-1;
	public int level=1;
	public int clickCount=0;
	public int elapsedTicks, frameCounter;
	public long lastTick;
	public int gameState, fallbackScreen;
	public int frameCount;
	private long[][] frameTable;
	public short imageCount;
	public Image[] icons;
	public Image logoImage, backgroundImage, cursorImage, background, cursorImage2, fontImage;
	public Image overlayImage;
	public int activeUnitIndex;
	public int loadProgress=0;
	public Army[] armies;
	public Army player;
	public Board board;
	public int activeLevel, bonus2;
	public Menu mainMenu, optionsMenu, controls, itemMenu,
	       confirmMenu, creditsScreen, exitMenu, levelSelectMenu,
	       levelScreen, creditsMenu, dialogScreen, backMenu,
	       choiceMenu, resultMenu, aboutMenu, backMenu2, cancelMenu,
	       audioMenu, currentMenu;
	public int boardX, cursorX2;
	public Image backgroundImage2;
	private String[][] menuLabels = new String[10][3];
	private String[][] menuHints = new String[10][2];
	private String[][] activeLabels;
	public byte[] enabledFlags = new byte[10];
	public int boardWidth, boardHeight, pixelY, bonusCount;
	public byte[][] terrain, collisionData;
	public Piece[] units = null;
	public int[][] itemTable = new int[25][3];
	private int activeTrigger;
	public int drawMode, drawModeAlt;
	public boolean multiplayer, closing, hasStartBonus, active;
	public String playerName = "", chatMessage, currentSuffix = "";
	public int maxStage;
	public String lastName, footerText, statusText, goldText;
	public int bonusScore;
	public String bannerText;
	public int bonus;
	public short pickupCount;
	public byte rewardIndex = 0;
	public int energy;
	public boolean canJump, canFire;
	public byte phase;
	public int lifeSpan;
	public long lastActionTime, endStamp;
	public boolean gameOver;
	public int goalCount = 0;
	public byte[] musicData;
	public boolean dirty, needsRepaintAll, exitRequested, inMenu;
	public int dialogY = 0;
	public boolean canSkip;
	public byte animFrame2, animSpeed, animLoops;
	public Piece[] goalUnits = new Piece[20];
	public byte goalMinX, goalMinY, ammo, goalMaxY, armor, secondGoalNeeded, secondGoalListSize;
	public Piece[] bullets = new Piece[20];
	public byte jumpPower, gravity, friction, bounce;
	public int activeRecord = -1;
	public static int levelCount = 17;
	public int currentTrack = 0;
	public Player[] musicPlayers = new Player[12];
	public int charHeight;

	/**
	 * A request is ignored while active with phase 0; the current state is returned unchanged.
	 */
	public final int setState(int state)
	{
		if(active && phase == 0)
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
			busy = false;
			if(!canSkip)
				initLevel();
			hasStartBonus = false;
			activeLevel = 0;
			bonus2 = 0;
			optionsMenu.setEnabled(12, active);
			optionsMenu.setEnabled(13, active);
			creditsMenu.setEnabled(24, active);
			creditsMenu.setEnabled(22, active);
			optionsMenu.setEnabled(10, active);
			cursorX2 = 0;
			if(active)
			{
				gameOver = false;
				pickupCount = 0;
				// Only the army at index bonus is shown and selected; bonus 1 starts at phase 0
				// and any other value at phase 1.
				armies[bonus].hidden = false;
				armies[bonus].selected = true;
				if(bonus == 1)
					phase = 0;
				else
					phase = 1;
				bonus2 = bonus;
			}
			if(busy2)
			{
				if(!busy)
				{
					if(multiplayer)
						loadGame("MultiPlLevel");
					else
						loadGame("CompanyLevel");
				}
				if(!multiplayer && cursorX2 == 0)
				{
					// Advances to the first itemTable row whose first column is nonzero. This
					// relies on such a row existing within the 25 rows.
					while(itemTable[activeTrigger][0] == 0 || itemTable[activeTrigger][0] == 0)
						activeTrigger++;
				}
				armies[activeLevel].setStartIndex(armies[activeLevel].startIndex);
			} else
			{
				int unitIndex;
				// A current unit of type 3 is stepped past by moving the army's unit index on by
				// one.
				if((unitIndex = armies[activeLevel].getUnitIndex()) >= 0 && units[unitIndex].type == 3)
				{
					unitIndex++;
					armies[activeLevel].setUnitIndex(unitIndex);
				}
				// Phase 1 moves to 3 only here, on the path without busy2.
				if(active && phase == 1)
				{
					phase = 3;
					updateUpload();
				}
				if(level != 1 && !closing && !active && exitRequested)
				{
					saveProgress();
					exitRequested = false;
				}
			}
			if(!active)
			{
				statusText = readText(129);
				// goldText must stay a decimal number, because entering state 54 parses it with
				// Integer.parseInt.
				goldText = String.valueOf(armies[0].gold);
			}
			if(!multiplayer)
				layoutText(itemTable[activeTrigger][2] + 224, 156, 50, true);
			break;
		case 11:
		case 48:
			musicData = null;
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
			drawMode = 62;
			updateSelection();
			break;
		case 39:
		case 40:
			stopTrack(currentTrack);
			break;
		case 44:
			try
			{
				cursorImage = null;
				// One splash image is released and collected before the other is created, so both
				// are never held at once. Entering 44 does the reverse.
				System.gc();
				backgroundImage = Image.createImage("/splash.png");
				musicData = null;
			} catch(Exception _ex) { }
			break;
		}
		// Both draw modes default to 57; the entering cases below override them.
		drawModeAlt = 57;
		drawMode = 57;
		// entering the new state
		switch(state)
		{
		case 1:
			currentMenu = mainMenu;
			boardX = mainMenu.width;
			mainMenu.setEnabled(26, busy);
			mainMenu.setEnabled(28, continueLevel < 0 && lastLevel < 0);
			break;
		case 2:
			goalCount = 0;
			backgroundImage2 = Image.createImage(200, 200);
			terrain = new byte[20][20];
			collisionData = new byte[20][20];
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
			if(activeLevel == bonus2)
				drawMode = 62;
			// gameState is set before updateSelection so that call already sees state 5.
			gameState = 5;
			updateSelection();
			if(activeLevel == 1 && !multiplayer || active && phase == 3)
				drawModeAlt = 60;
			break;
		case 6:
			if(active)
				layoutText(179, 164, 190, true);
			else
				layoutText(180, 164, 190, true);
			drawModeAlt = 66;
			break;
		case 7:
			layoutText(182, 164, 190, true);
			drawModeAlt = 66;
			break;
		case 11:
			layoutText(clickCount, 156, 134 - charHeight, true);
			loadProgress = 0;
			if(musicPlayers[0] != null)
			{
				try
				{
					musicPlayers[0].stop();
				} catch(Exception _ex) { }
				musicPlayers[0] = null;
			}
			currentTrack = 1;
			System.gc();
			// If icons[levelCount] is not loaded, loading resumes with frameCount 135. Otherwise
			// the sizes of entries levelCount..134 are summed into loadProgress and the state
			// becomes 47.
			if(icons[levelCount] == null)
			{
				frameCount = 135;
				frameCounter = activeUnitIndex - elapsedTicks;
			} else
			{
				frameCount = 0;
				for(int levelIndex = levelCount; levelIndex < 135; levelIndex++)
					loadProgress += frameTable[levelIndex][1];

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
			elapsedTicks = 0;
			// Sums the sizes of the first levelCount entries. For example, a sum of 1000 gives
			// frameCounter 7400.
			for(int i = 0; i < levelCount; i++)
				elapsedTicks += frameTable[i][1];

			frameCounter = elapsedTicks + 6400;
			break;
		case 20:
			currentMenu = controls;
			drawModeAlt = 58;
			break;
		case 21:
			currentMenu = creditsScreen;
			break;
		case 22:
			currentMenu = optionsMenu;
			if(bonus2 != activeLevel)
				break;
			levelScreen.setEnabled(20, multiplayer);
			levelScreen.setEnabled(18, multiplayer && !active);
			optionsMenu.setEnabled(13, !multiplayer && continueLevel < 0 || active || multiplayer && lastLevel < 0);
			levelScreen.setEnabled(17, activeRecord < 0);
			levelScreen.setEnabled(19, !active);
			// Item 14 is enabled unless the turn is settled and at least one goal is done. In that
			// case items 39 to 41 are offered only for goals not yet done.
			if(active && phase != 1 || armies[activeLevel].pendingIndex >= 0 || armies[activeLevel].pendingCount > 0
			   || !armies[activeLevel].goalDone[0] && !armies[activeLevel].goalDone[1] && !armies[activeLevel].goalDone[2])
			{
				optionsMenu.setEnabled(14, true);
			} else
			{
				optionsMenu.setEnabled(14, false);
				itemMenu.setEnabled(39, !armies[activeLevel].goalDone[0]);
				itemMenu.setEnabled(40, !armies[activeLevel].goalDone[1]);
				itemMenu.setEnabled(41, !armies[activeLevel].goalDone[2]);
			}
			drawModeAlt = 68;
			break;
		case 23:
			currentMenu = itemMenu;
			drawModeAlt = 64;
			break;
		case 24:
			currentMenu = confirmMenu;
			active = false;
			confirmMenu.setEnabled(43, false);
			confirmMenu.setEnabled(45, false);
			confirmMenu.setEnabled(44, false);
			confirmMenu.setEnabled(46, focusPiece <= 0);
			break;
		case 25:
			drawMode = 63;
			drawModeAlt = 64;
			layoutText(184, 146, 0, true);
			break;
		case 27:
			currentMenu = confirmMenu;
			busy2 = true;
			// Switches to 24 without running case 24's setup, so these confirmMenu flags are kept.
			state = 24;
			confirmMenu.setEnabled(46, true);
			confirmMenu.setEnabled(44, true);
			confirmMenu.setEnabled(43, continueLevel < 0);
			confirmMenu.setEnabled(45, lastLevel < 0);
			break;
		case 32:
			// Falls through to 28. Case 42 below likewise falls through to 31.
			drawMode = 66;
		case 28:
			// Centres the board, 10 pixels per cell. For example, boardHeight 12 gives offsetX 40.
			offsetX = 160 - 10 * boardHeight;
			posY = 192 - 10 * boardWidth;
			computeOffsets();
			drawModeAlt = 67;
			break;
		case 29:
			drawMode = 60;
			drawModeAlt = 61;
			break;
		case 30:
			boardX = 1;
			break;
		case 42:
			layoutText(164, 146, 0, true);
		case 31:
			drawMode = 63;
			drawModeAlt = 64;
			break;
		case 33:
			drawModeAlt = 66;
			layoutText(clickCount, 156, 174, false);
			break;
		case 34:
			// An unset activeRecord adopts the army's record. It must be 0 or more before units is
			// indexed.
			if(activeRecord < 0 && armies[bonus2].recordIndex >= 0)
				activeRecord = armies[bonus2].recordIndex;
			layoutText(185 + units[activeRecord].unitClass, 156, 40, true);
			drawModeAlt = 68;
			break;
		case 35:
			if(active)
			{
				if(armies[activeLevel].winnerIndex == bonus)
					layoutText(154, 146, 1, true);
				else
					layoutText(155, 146, 1, true);
				lastActionTime = clock;
			} else
			if(armies[activeLevel].winnerIndex == 0)
				layoutText(167, 146, 1, true);
			else
				layoutText(168, 146, 1, true);
			drawModeAlt = 61;
			break;
		case 36:
			currentMenu = exitMenu;
			break;
		case 38:
			if(busy)
				saveOptions();
			stopTrack(currentTrack);
			break;
		case 39:
			layoutText(166, 146, 0, true);
			drawMode = 63;
			drawModeAlt = 64;
			break;
		case 40:
			playSound(1);
			// Scans forward to the row marked -2, which must exist.
			while(itemTable[activeTrigger][0] != -2)
				activeTrigger++;
			armies[0].reset();
			layoutText(itemTable[activeTrigger][2] + 224, 156, 50, true);
			drawMode = 60;
			drawModeAlt = 61;
			// focusPiece only grows. State 45 hides level entries at or above it.
			if(focusPiece < level)
				focusPiece = level;
			break;
		case 41:
			playSound(2);
			activeTrigger = 0;
			layoutText(223, 156, 50, true);
			drawModeAlt = 61;
			break;
		case 43:
			if(active)
			{
				if(pickupCount == 3)
				{
					if(gameOver)
						dialogY = 136;
					else
						dialogY = 152;
				} else
				{
					dialogY = 150;
				}
			} else
			if(activeLevel == 0)
				dialogY = 170;
			else
			{
				dialogY = 169;
			}
			busy = true;
			drawModeAlt = 61;
			layoutText(dialogY, 116, 0, true);
			break;
		case 44:
			try
			{
				backgroundImage = null;
				musicData = null;
				System.gc();
				cursorImage = Image.createImage("/wsplash.png");
			} catch(Exception _ex) { }
			// The text sits above the splash: y = 207 minus the image height, so a 100-pixel image
			// gives 107.
			layoutText(209, 156, 220 - cursorImage.getHeight() - 22 + 9, true);
			break;
		case 45:
			currentMenu = levelSelectMenu;
			// The last entry is never hidden by this loop.
			for(int i = 0; i < levelSelectMenu.itemCount - 1; i++)
				levelSelectMenu.hidden[i] = i >= focusPiece;

			break;
		case 46:
			layoutText(165, 146, 0, true);
			drawMode = 63;
			drawModeAlt = 64;
			break;
		case 49:
			currentMenu = dialogScreen;
			break;
		case 50:
			currentMenu = backMenu;
			boolean nameEmpty;
			nameEmpty = playerName.length() == 0;
			backMenu.setEnabled(81, nameEmpty);
			backMenu.setEnabled(82, nameEmpty);
			backMenu.setEnabled(83, nameEmpty);
			phase = -1;
			active = true;
			multiplayer = true;
			closing = false;
			break;
		case 51:
			currentMenu = choiceMenu;
			activeLabels = menuLabels;
			drawMode = 62;
			drawModeAlt = 68;
			break;
		case 52:
			currentMenu = aboutMenu;
			activeLabels = menuLabels;
			boolean enabled;
			enabled = choiceMenu.isEnabled(0);
			currentMenu.setEnabled(98, enabled);
			currentMenu.setEnabled(100, enabled);
			break;
		case 53:
			currentMenu = choiceMenu;
			activeLabels = menuLabels;
			drawMode = 63;
			drawModeAlt = 68;
			break;
		case 54:
			currentMenu = resultMenu;
			activeLabels = menuHints;
			drawMode = 62;
			currentMenu.visibleRows = 6;
			if(energy == 0 && canFire)
			{
				layoutText(157, 156, 220, true);
				drawMode = 57;
			}
			bonusScore = sumSteps(energy);
			// bannerText is the gold left after bonusScore is spent.
			bannerText = String.valueOf(Integer.parseInt(goldText) - bonusScore);
			refreshRows(energy);
			for(int i = 0; i < 10; i++)
			{
				int cost = bonusScore + Army.levelCost[i];
				// energy is a bit mask over the 10 entries. An entry stays enabled if its bit is
				// set. Otherwise it needs bonusScore plus its cost within maxStage and, unless
				// requiredIndex is -1, the required bit set. For example, 30 + 20 > 45 disables
				// it.
				if ((energy >> i & 1) != 1 && (cost > maxStage || Army.requiredIndex[i] != -1 && (energy >> Army.requiredIndex[i] & 1) == 0))
					enabledFlags[i] = 0;
				else
					enabledFlags[i] = 1;
			}

			drawModeAlt = 68;
			break;
		case 55:
			layoutText(115 + rewardIndex, 156, 184, true);
			drawMode = 57;
			drawModeAlt = 68;
			break;
		case 57:
			endStamp = clock;
			layoutText(162, 156, 0, true);
			drawModeAlt = 67;
			break;
		case 58:
			drawMode = 63;
			break;
		case 59:
			// gameState still holds the previous state here, so this tests whether state 71 is
			// being left.
			if(gameState == 71)
				setTyped(lastName);
			else
				setTyped(chatMessage);
			lifeSpan = 125;
			drawMode = 66;
			drawModeAlt = 70;
			break;
		case 60:
			if(gameState == 71)
				setTyped(footerText);
			else
				setTyped(currentSuffix);
			lifeSpan = 126;
			drawMode = 66;
			drawModeAlt = 70;
			break;
		case 61:
			drawMode = 66;
			drawModeAlt = 67;
			break;
		case 62:
			dialogScreen.width = 156;
			dialogScreen.height = 200;
			dialogScreen.refresh();
			currentMenu = dialogScreen;
			break;
		case 63:
			lastActionTime = clock;
			endStamp = clock;
			layoutText(140, 156, 0, true);
			drawModeAlt = 67;
			break;
		case 64:
			layoutText(141, 156, 0, true);
			drawMode = 62;
			drawModeAlt = 67;
			break;
		case 65:
			lastActionTime = clock;
			endStamp = clock;
			layoutText(147, 156, 0, true);
			drawModeAlt = 67;
			break;
		case 67:
			if(pickupCount == 3)
				dialogY = 153;
			else
				dialogY = 151;
			busy = true;
			drawModeAlt = 61;
			layoutText(dialogY, 116, 0, true);
			break;
		case 68:
			layoutText(159, 146, 0, true);
			drawMode = 63;
			drawModeAlt = 64;
			break;
		case 69:
			currentMenu = backMenu2;
			break;
		case 70:
			currentMenu = cancelMenu;
			// Item 95 is enabled when jumping is off, the reward bit is already set, or that entry
			// is disabled.
			cancelMenu.setEnabled(95, !canJump || (energy >> rewardIndex & 1) != 0 || enabledFlags[rewardIndex] == 0);
			break;
		case 71:
			currentMenu = choiceMenu;
			activeLabels = menuLabels;
			currentMenu.visibleRows = 2;
			menuLabels[0][0] = (new StringBuffer()).append(readText(127)).append(lastName).toString();
			menuLabels[1][0] = (new StringBuffer()).append(readText(128)).append(footerText).toString();
			currentMenu.setEnabled(0, false);
			currentMenu.setEnabled(1, false);
			for(int i = 2; i < 10; i++)
				currentMenu.setEnabled(i, true);

			layoutText(160, 164, 1000, true);
			drawModeAlt = 64;
			drawMode = 63;
			break;
		case 72:
			currentMenu = audioMenu;
			break;
		case 98:
			layoutText(181, 164, 190, true);
			drawModeAlt = 66;
			break;
		case 101:
			currentMenu = levelScreen;
			drawModeAlt = 64;
			break;
		case 102:
			currentMenu = creditsMenu;
			drawModeAlt = 64;
			break;
		case 103:
			drawModeAlt = 66;
			layoutText(207, 156, 174, true);
			break;
		case 111:
			drawMode = 66;
			drawModeAlt = 67;
			break;
		}
		if(currentMenu != null)
			layoutMenu(currentMenu);
		inMenu = false;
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
		if((rows = menu.clampSelection(0, menu.itemCount - 1)) > menu.visibleRows)
			rows = menu.visibleRows;
		int maxWidth = 0;
		for(int idx = 0; idx < menu.itemCount; idx++)
		{
			int labelWidth;
			if(!menu.hidden[idx] && (labelWidth = lineWidth(menu.firstIndex + idx)) > maxWidth)
				maxWidth = labelWidth;
		}

		// 5 pixels of padding on each side of the widest visible label. For example, an 80-pixel
		// label and 4 rows give a 90 by 65 menu.
		menu.width = 5 + maxWidth + 5;
		menu.height = rows * 15 + 5;
		// The refresh is skipped while inMenu is set.
		if(!inMenu)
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
						drawBitmap(graphics, menu.firstIndex + idx, left + menu.width / 2, rowY, 1);
					else
						drawBitmap(graphics, menu.firstIndex + idx, left + 5, rowY, 4);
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
		int lastRow = menu.clampSelection(0, menu.itemCount - 1);
		do
		{
			if(!menu.hidden[idx])
			{
				if(shown < menu.visibleRows)
				{
					graphics.setClip(0, 0, 176, 220);
					// In states 54 and 70, disabled entries get a shaded background and a
					// different highlight colour.
					if((gameState == 54 || gameState == 70) && canJump && enabledFlags[idx] == 0)
					{
						graphics.setColor(12303274);
						graphics.fillRect(14, rowY - 2 - 1, 148, rowHeight + 2);
					}
					if(idx == menu.selected)
					{
						if(gameState != 54 && gameState != 70 || !canJump || enabledFlags[idx] != 0)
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
		// States 53, and 51 with entry 0 disabled, always show the arrows.
		if(shown + menu.top > menu.visibleRows || gameState == 53 || gameState == 51 && !currentMenu.isEnabled(0))
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(icons[1], 15 + 146 + 5, titleY, 24);
			graphics.drawImage(icons[0], 15 + 146 + 5, rowY, 40);
		}
	}

	private boolean isGoalMet()
	{
		Army army = armies[bonus2].current();
		int count = 0;
		// animFrame2 selects the goal. 0: every unit of the current army is done. 1: at least
		// animSpeed of the first animLoops goal units are done. 2: at least that many stand in the
		// inclusive box goalMinX..ammo by goalMinY..goalMaxY. 3: any unblocked position lies in
		// that box.
		switch(animFrame2)
		{
		case 0:
			for(int unit = army.startIndex; unit < army.startIndex + army.unitCount; unit++)
			{
				if(!units[unit].done)
					return false;
			}
			return true;

		case 1:
			for(int idx = 0; idx < animLoops; idx++)
			{
				if(goalUnits[idx].done)
					count++;
			}
			if(count >= animSpeed)
				return true;
			break;

		case 2:
			for(int idx = 0; idx < animLoops; idx++)
			{
				int tileX = goalUnits[idx].tileX;
				int tileY = goalUnits[idx].tileY;
				if(tileX >= goalMinX && tileX <= ammo && tileY >= goalMinY && tileY <= goalMaxY)
					count++;
			}
			if(count >= animSpeed)
				return true;
			break;

		case 3:
			for(int idx = 0; idx < 20; idx++)
			{
				// The positions come from armies[bonus2], while blocked comes from its current()
				// army.
				byte[] pos = armies[bonus2].positions[idx];
				if(!army.blocked[idx] && pos[0] >= goalMinX && pos[0] <= ammo && pos[1] >= goalMinY && pos[1] <= goalMaxY)
					return true;
			}
			break;
		}
		return false;
	}

	private boolean isLevelComplete()
	{
		int count = 0;
		// In single-player, a met secondary goal chosen by armor ends the level early. Otherwise
		// every unit of armies[bonus2] must be done; an army with no units counts as complete.
		if(!multiplayer)
		switch(armor)
		{
		case 1:
			for(int idx = 0; idx < secondGoalListSize; idx++)
			{
				if(bullets[idx].done)
					count++;
			}
			if(count >= secondGoalNeeded)
				return true;
			break;

		case 2:
			for(int idx = 0; idx < secondGoalListSize; idx++)
			{
				int tileX = bullets[idx].tileX;
				int tileY = bullets[idx].tileY;
				if(tileX >= jumpPower && tileX <= friction && tileY >= gravity && tileY <= bounce)
					count++;
			}
			if(count >= secondGoalNeeded)
				return true;
			break;
		}
		Army army;
		for(int unit = (army = armies[bonus2]).startIndex; unit < army.startIndex + army.unitCount; unit++)
		{
			if(!units[unit].done)
				return false;
		}
		return true;
	}
}
