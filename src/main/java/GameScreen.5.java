/*
 * Runs the main game canvas: holds party, enemy, item and menu state in fields, many of them
 * static, and turns menu selections into state changes through onMenuAction. Menus report back by
 * object identity, and each branch usually drops the finished menu, focuses the next one and sets
 * gameState. Per-role stats are kept in parallel arrays indexed by a party actor's roleIndex.
 * rotatePartyOrder rotates those arrays together with the first three sprites and advances
 * activeSlot. Equipment slots, consumable items and the battle damage rolls in calcDamage all read
 * the same itemCounts, skillLevels and stat arrays.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
	Image bannerImage;
	Image bannerImage2;
	static int frameTick;
	static int frameCount;
	static boolean paused = false;
	static int cursorIndex2;
	static int cursorIndex;
	static int currentId;
	public static boolean[] buttonDown = new boolean[5];
	public boolean restartMusic;
	public static byte winStreak = 0;
	public static byte changeScene = 20;
	public static byte streakBonusMax = 50;
	public static int blinkCounter = 0;
	public static boolean blinkPhase = false;
	public static boolean soundOn2 = false;
	public static byte activeSlot = 0;
	public static boolean confirmedSave = false;
	public static boolean active = false;
	boolean buildMenuB;
	boolean buildMenuC;
	public static Image hudCoinImage;
	public static Image cursorImage;
	public static Image cursorImage2;
	public static Image frameImage;
	public static Image hudBorderImage;
	public static int gold;
	public static boolean thirdFormActive = false;
	public static boolean smallForm = false;
	public static boolean battleLocked = false;
	public static boolean backLocked = false;
	public static int lastDamage;
	/**
	 * attackBonus, defenseBonus and escapeCharges are the remaining uses of the three forms that
	 * helpMenu applies for activeSlot 0, 1 and 2; each is decremented when its form is used.
	 */
	int attackBonus = 1;
	int defenseBonus = 1;
	int escapeCharges = 1;
	/**
	 * Also read by onMenuAction as the index into hintTexts for the hint message.
	 */
	int health = 100;
	public String[] choices;
	public static int alphaValue = 255;
	public static int redValue = 0;
	public static int greenValue = 0;
	public static int blueValue = 0;
	/**
	 * Passed with barOffsets to armyMenu.setPositions when the five-slot equipment menu is built.
	 */
	static int[] barWidths = {100, 81, 62, 102, 86};
	static int[] barOffsets = {14, 34, 61, 50, 80};
	static byte gameState;
	static Image numberImage;
	static Image arrowImage;
	Image[] buttonImages = new Image[4];
	Image[][] buttonImages2 = new Image[3][1];
	static ResourceLoader resources;
	byte openerState;
	byte returnState;
	boolean cleanupDone;
	boolean defending;
	int allyAttackRoll;
	int allyDefenseRoll;
	int enemyAttackRoll;
	int enemyDefenseRoll;
	int damageAmount;
	int damagePerHit;
	int battleTarget;
	static Actor player;
	static ObjectList spriteList = new ObjectList(30);
	static ObjectList partyList = new ObjectList(3);
	static Actor[] playerUnits;
	static Actor[] enemyUnits;
	static boolean flagOne;
	static boolean flagSideB;
	static boolean flagAlt;
	static boolean downHeld;
	boolean battleMusicOn;
	int contactId;
	public static Random random = new Random();
	boolean canRetreat = true;
	public int activeUnit = 0;
	/**
	 * Indexed [roleIndex][slot] and holding an item index; both -1 and itemCounts.length mean an
	 * empty slot, so updateArmSlots shows no icon for either.
	 */
	static byte[][] skillLevels = new byte[3][5];
	static byte[] buttonStates;
	/**
	 * Owned count per item index; createItemMenu and loadingOverlay share this very array as their
	 * counts, so decrements show up without copying.
	 */
	static int[] itemCounts;
	byte attrPrimary = 1;
	byte attrSecondary = 2;
	int[] attackBonus2 = new int[3];
	int[] defenseBonus2 = new int[3];
	int[] unitLevels = new int[3];
	/**
	 * These per-role arrays are indexed by roleIndex 0..2 and rotated together by
	 * rotatePartyOrder.
	 */
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	static int[] currentMp = new int[3];
	static int[] defBonus = new int[3];
	static int[] chargeRate = new int[3];
	static int[] chargeMax = new int[3];
	int[] attackStat = new int[3];
	int[] defenseStat = new int[3];
	static int[] speedStat = new int[3];
	Menu mainMenu;
	Menu groundLayer;
	Menu dialogMenu;
	Menu pauseMenu;
	Menu skillMenu;
	Menu confirmDialog;
	Menu menuD;
	Menu infoMenu;
	Menu helpMenu;
	Menu armyMenu;
	Menu loadingOverlay;
	Menu battleMenu;
	Menu escapeMenu;
	public static int scriptPhase;
	public int[] activeAlly;
	public int[] activeEnemy;
	/**
	 * -1 means no enemy is selected; otherwise it indexes enemyUnits in calcDamage and blocks the
	 * battleMenu and skillMenu refocus in the confirmDialog branch.
	 */
	public int activeSkillSlot = -1;
	public int enemyTarget = -1;
	public ObjectList effectList = new ObjectList(20);
	public boolean hasHelp = false;
	public byte[][] cardTable = new byte[3][5];
	public byte[] cardCounts = new byte[3];
	public String statusText = "";
	public int darkAlpha;
	public int flashFrame;
	boolean flashing;
	boolean autoMoved;
	public boolean keyAccepted;
	/**
	 * Element 0 decides which way the mainMenu option toggle flips: a value of 1 calls
	 * setToggle(false), anything else calls setToggle(true).
	 */
	public static byte[] saveBuf = new byte[2];
	/**
	 * Set by skillMenu action 2 to the acting ally. calcDamage raises that ally's damage reduction
	 * by a quarter once, then resets this to -1.
	 */
	public int pendingAttackerIndex = -1;

	public final void keyReleased(int key) {
		// Every release clears all held-direction flags, whichever key was let go.
		downHeld = false;
		flagAlt = false;
		flagSideB = false;
		flagOne = false;
		// In state 75, clearing keyAccepted lets the next press there be handled again.
		if (gameState == 75) {
			keyAccepted = false;
		}
	}

	public final void clearEffects() {
		effectList.clear();
	}

	private void finishTurn() {
		// After resetBattle, the current level's scene actor, if enabled, takes the player's
		// facing: keepFacing when they already match, changeFacing otherwise.
		resetBattle();
		if (getSceneActor(contactId).enabled) {
			if (getSceneActor(contactId).facing == player.facing) {
				getSceneActor(contactId).keepFacing(player.facing);
			} else {
				getSceneActor(contactId).changeFacing(player.facing);
			}
		}
		scriptPhase = 5;
		gameState = 11;
	}

	// =========================================================
	// 武将槽管理
	// =========================================================
	public final Actor getPartyUnit(int index) {
		// Party actors are read from partyList in list order; callers then use roleIndex to reach
		// the stat arrays.
		return (Actor) partyList.get(index);
	}

	private void updateArmSlots(int unit) {
		byte side = getPartyUnit(unit).roleIndex;
		for (int slot = 0; slot < 5; slot++) {
			// Only indices inside [0, itemCounts.length) have an icon in the armoury sheet at
			// buttonImages2[2], which dialogMenu action 0 loads before calling this.
			if (skillLevels[side][slot] >= 0 && skillLevels[side][slot] < itemCounts.length) {
				armyMenu.icons[slot] = buttonImages2[2][skillLevels[side][slot]];
			} else {
				armyMenu.icons[slot] = null;
			}
		}
	}

	private boolean assignItemToSlot(int slot, int side, int from, int to, int step) {
		// Clamps the range so a descending search can stop just past index 0 and an ascending one
		// at the array end; 'to' is exclusive in both directions.
		if (from < -1) {
			from = -1;
		}
		if (to > itemCounts.length) {
			to = itemCounts.length;
		}
		int dir = 1;
		if (from > to) {
			dir = -1;
		}
		if (dir > 0) {
			for (int item = from; item < to; item += step) {
				// An item fits when it is owned, its attrPrimary column equals this slot and its
				// attrSecondary column equals the side or 9, which accepts any side.
				if (itemCounts[item] > 0 && getCellA(item, attrPrimary) == slot
						&& (getCellA(item, attrSecondary) == side || getCellA(item, attrSecondary) == 9)) {
					// Counts how many of the three sides already hold this item in this slot. The
					// item can be assigned only while that number is below the owned count, so two
					// owned copies can fill two sides.
					int count = 0;
					for (int k = 0; k < 3; k++) {
						if (skillLevels[k][slot] == item) {
							count++;
						}
					}
					if (count < itemCounts[item]) {
						skillLevels[side][slot] = (byte) item;
						return true;
					}
				}
			}
		} else if (dir < 0) {
			for (int item = from; item > to; item -= step) {
				if (itemCounts[item] > 0 && getCellA(item, attrPrimary) == slot
						&& (getCellA(item, attrSecondary) == side || getCellA(item, attrSecondary) == 9)) {
					int count = 0;
					for (int k = 0; k < 3; k++) {
						if (skillLevels[k][slot] == item) {
							count++;
						}
					}
					if (count < itemCounts[item]) {
						skillLevels[side][slot] = (byte) item;
						return true;
					}
				}
			}
		}
		return false;
	}

	private void rotateSlot(int dir) {
		int slot = armyMenu.selectedIndex();
		byte side = getPartyUnit(activeUnit).roleIndex;
		// applyEquipment is called with -1 for the outgoing item before the change and +1 for the
		// incoming one after it, so each change is bracketed by a matched pair of calls.
		byte old = skillLevels[side][slot];
		applyEquipment(side, old, slot, -1);
		if (dir > 0) {
			// Forward cycling wraps the length marker to -1 so the search starts at index 0;
			// backward wraps -1 to the length so it starts at the last index.
			if (skillLevels[side][slot] == itemCounts.length) {
				skillLevels[side][slot] = -1;
			}
			assignItemToSlot(slot, side, skillLevels[side][slot] + 1, itemCounts.length, 1);
		} else {
			if (skillLevels[side][slot] == -1) {
				skillLevels[side][slot] = (byte) itemCounts.length;
			}
			assignItemToSlot(slot, side, skillLevels[side][slot] - 1, -1, 1);
		}
		// The search starts next to the old value, so an unchanged value means nothing fitted; the
		// slot then becomes an empty marker. Example: with 8 items, slot on item 3 and no fitting
		// item in 4..7, a forward press empties the slot and the next press searches from 0.
		if (old == skillLevels[side][slot]) {
			if (dir > 0) {
				skillLevels[side][slot] = -1;
			} else {
				skillLevels[side][slot] = (byte) itemCounts.length;
			}
		}
		applyEquipment(side, skillLevels[side][slot], slot, 1);
	}

	public final Menu createItemMenu() {
		Image[] images = loadItemIcons();
		Menu menu;
		(menu = new Menu(images, 0, 0, 2, 4)).cellWidth = 25;
		menu.cellHeight = 25;
		menu.counts = itemCounts;
		menu.framed = false;
		return menu;
	}

	// =========================================================
	// 阵型切换
	// =========================================================
	public final void rotateSpriteOrder() {
		// Rotates frames and names left among the first three sprites: sprite 0 gets sprite 1's, 1
		// gets 2's, and 2 gets the saved copy of 0's.
		Actor first = (Actor) spriteList.get(0);
		Actor second = (Actor) spriteList.get(1);
		Actor third = (Actor) spriteList.get(2);
		Image[] images = first.frames;
		String name = first.name;
		first.frames = null;
		if (first.frames == null) {
			first.frames = second.frames;
		}
		first.name = second.name;
		second.frames = null;
		if (second.frames == null) {
			second.frames = third.frames;
		}
		second.name = third.name;
		third.frames = null;
		if (third.frames == null) {
			third.frames = images;
		}
		third.name = name;
	}

	public final void rotatePartyOrder() {
		// Refused while any form from helpMenu is active. activeSlot therefore cannot change while
		// a form is on, and infoMenu reverses the same form that was applied.
		if (!smallForm && !thirdFormActive && !battleLocked) {
			Actor first = (Actor) spriteList.get(0);
			Actor second = (Actor) spriteList.get(1);
			Actor third = (Actor) spriteList.get(2);
			Image[] images = first.frames;
			String name = first.name;
			int savedAttackBonus = attackBonus2[0];
			int savedDefenseBonus = defenseBonus2[0];
			int savedDefenseStats = unitLevels[0];
			int savedCurrentHp = currentHp[0];
			int savedMaxHp = maxHp[0];
			int savedCurrentMp = currentMp[0];
			int savedDefBonus = defBonus[0];
			int savedChargeRate = chargeRate[0];
			int savedChargeMax = chargeMax[0];
			int savedAttackStat = attackStat[0];
			int savedDefenseStat = defenseStat[0];
			int savedSpeedStat = speedStat[0];
			// cardTable rows are moved as array references, so only the row order changes.
			byte[] savedCards = cardTable[0];
			byte savedCardCount = cardCounts[0];
			first.frames = null;
			if (first.frames == null) {
				first.frames = second.frames;
			}
			first.name = second.name;
			attackBonus2[0] = attackBonus2[1];
			defenseBonus2[0] = defenseBonus2[1];
			unitLevels[0] = unitLevels[1];
			currentHp[0] = currentHp[1];
			maxHp[0] = maxHp[1];
			currentMp[0] = currentMp[1];
			defBonus[0] = defBonus[1];
			chargeRate[0] = chargeRate[1];
			chargeMax[0] = chargeMax[1];
			attackStat[0] = attackStat[1];
			defenseStat[0] = defenseStat[1];
			speedStat[0] = speedStat[1];
			cardTable[0] = cardTable[1];
			cardCounts[0] = cardCounts[1];
			second.frames = null;
			if (second.frames == null) {
				second.frames = third.frames;
			}
			second.name = third.name;
			attackBonus2[1] = attackBonus2[2];
			defenseBonus2[1] = defenseBonus2[2];
			unitLevels[1] = unitLevels[2];
			currentHp[1] = currentHp[2];
			maxHp[1] = maxHp[2];
			currentMp[1] = currentMp[2];
			defBonus[1] = defBonus[2];
			chargeRate[1] = chargeRate[2];
			chargeMax[1] = chargeMax[2];
			attackStat[1] = attackStat[2];
			defenseStat[1] = defenseStat[2];
			speedStat[1] = speedStat[2];
			cardTable[1] = cardTable[2];
			cardCounts[1] = cardCounts[2];
			third.frames = null;
			if (third.frames == null) {
				third.frames = images;
			}
			third.name = name;
			attackBonus2[2] = savedAttackBonus;
			defenseBonus2[2] = savedDefenseBonus;
			unitLevels[2] = savedDefenseStats;
			currentHp[2] = savedCurrentHp;
			maxHp[2] = savedMaxHp;
			currentMp[2] = savedCurrentMp;
			defBonus[2] = savedDefBonus;
			chargeRate[2] = savedChargeRate;
			chargeMax[2] = savedChargeMax;
			attackStat[2] = savedAttackStat;
			defenseStat[2] = savedDefenseStat;
			speedStat[2] = savedSpeedStat;
			cardTable[2] = savedCards;
			cardCounts[2] = savedCardCount;
			// activeSlot cycles 0, 1, 2 in step with the rotation.
			activeSlot++;
			if (activeSlot == 3) {
				activeSlot = 0;
			}
		}
	}

	public final void onMenuAction(Object source, int id, int action) {
		if ((Menu) source == menuD) {
			return;
		}
		if ((Menu) source == helpMenu) {
			switch (action) {
			case 0:
				helpMenu = null;
				gameState = 11;
				// Each branch checks its own charge counter only for the matching activeSlot. On
				// success it starts a flash (darkAlpha 5 from frame 0), then swaps the sprite
				// sheet or speed.
				if (attackBonus == 0 && activeSlot == 0) {
					showMessage("次数不够了，您可以在左侧上键菜单中购买技能次数！", 2000);
				} else if (activeSlot == 0) {
					darkAlpha = 5;
					flashFrame = 0;
					flashing = true;
					attackBonus--;
					battleLocked = true;
					player.frames = null;
					if (player.frames == null) {
						player.frames = GameCanvas.splitFrames(resources.loadImage("/rrr0.i"), 43, 47, -1);
						player.speed = 8;
					}
				}
				if (defenseBonus == 0 && activeSlot == 1) {
					showMessage("次数不够了，您可以在左侧上键菜单中购买技能次数！", 2000);
				} else if (activeSlot == 1) {
					darkAlpha = 5;
					flashFrame = 0;
					flashing = true;
					// The small form is applied only when not already active, so a repeat
					// selection uses no charge.
					if (!smallForm) {
						defenseBonus--;
						smallForm = true;
						player.frames = null;
						if (player.frames == null) {
							player.frames = GameCanvas.splitFrames(resources.loadImage("/small.i"), 10, 12, -1);
						}
						setVar("small", 1);
					}
				}
				if (escapeCharges == 0 && activeSlot == 2) {
					showMessage("次数不够了，您可以在左侧上键菜单中购买技能次数！", 2000);
				} else if (activeSlot == 2) {
					darkAlpha = 5;
					flashFrame = 0;
					flashing = true;
					escapeCharges--;
					thirdFormActive = true;
					player.speed = 4;
				}
				break;
			case 1:
				helpMenu = null;
				gameState = 11;
				break;
			}
			return;
		}
		if ((Menu) source == infoMenu) {
			switch (action) {
			case 0:
				// Reverses the form of the current activeSlot: slot 0 restores the 22x39 sheet and
				// speed 4, and slot 1 restores the normal sheet unless backLocked is set.
				if (activeSlot == 0) {
					battleLocked = false;
					player.frames = null;
					if (player.frames == null) {
						player.frames = GameCanvas.splitFrames(resources.loadImage("/r0.i"), 22, 39, -1);
						player.speed = 4;
					}
				} else if (activeSlot == 1) {
					if (smallForm) {
						if (backLocked) {
							showMessage("这里不能变回去！", 2000);
						} else {
							smallForm = false;
							player.frames = null;
							if (player.frames == null) {
								player.frames = GameCanvas.splitFrames(resources.loadImage("/r1.i"), 22, 39, -1);
							}
							setVar("small", 0);
						}
					}
				} else if (activeSlot == 2) {
					thirdFormActive = false;
					// Ending form 2 starts a 30-tick blink phase.
					blinkPhase = true;
					blinkCounter = 30;
				}
				infoMenu = null;
				gameState = 11;
				break;
			case 1:
				infoMenu = null;
				gameState = 11;
				break;
			}
			return;
		}
		if ((Menu) source == confirmDialog) {
			if (action == 0) {
				// Restores the state saved before the confirm dialog and refocuses the menu that
				// owns that state: 32 battleMenu, 22 groundLayer, 23 loadingOverlay, 19 skillMenu.
				// With hasHelp set, escapeMenu is focused instead.
				gameState = returnState;
				battleMusicOn = true;
				confirmDialog = null;
				System.gc();
				if (hasHelp) {
					if (escapeMenu != null) {
						escapeMenu.focus();
						return;
					}
				} else {
					if (gameState == 32 && activeSkillSlot < 0) {
						battleMenu.focus();
						return;
					}
					if (gameState == 22) {
						groundLayer.focus();
						return;
					}
					if (gameState == 23) {
						loadingOverlay.focus();
						return;
					}
					if (gameState == 19 && skillMenu != null && activeSkillSlot < 0) {
						skillMenu.focus();
						return;
					}
				}
			}
		} else {
			if ((Menu) source == dialogMenu) {
				switch (action) {
				case 0: {
					buttonImages[0] = resources.loadImage("/role.i");
					// Portrait frames are 18x15. buttonImages2[1] lists party portraits in the
					// order the current rotation gives. Slot 0 uses each unit's roleIndex; slots 1
					// and 2 hard-code the shifted orders and write three entries, so partyList must
					// hold at least three actors.
					buttonImages2[0] = GameCanvas.splitFrames(buttonImages[0], 18, 15, -1);
					buttonImages2[1] = new Image[partyList.size];
					buttonImages2[2] = GameCanvas.splitFrames(resources.loadImage("/arm.i"), 16, 16, -1);
					if (activeSlot == 0) {
						for (int i = 0; i < buttonImages2[1].length; i++) {
							buttonImages2[1][i] = buttonImages2[0][getPartyUnit(i).roleIndex];
						}
					} else if (activeSlot == 1) {
						buttonImages2[1][0] = buttonImages2[0][1];
						buttonImages2[1][1] = buttonImages2[0][2];
						buttonImages2[1][2] = buttonImages2[0][0];
					} else if (activeSlot == 2) {
						buttonImages2[1][0] = buttonImages2[0][2];
						buttonImages2[1][1] = buttonImages2[0][0];
						buttonImages2[1][2] = buttonImages2[0][1];
					}
					buttonImages[1] = resources.loadImage("/mo.i");
					buttonImages[2] = resources.loadImage("/st.i");
					buttonImages[3] = resources.loadImage("/p.i");
					arrowImage = resources.loadImage("/ar.i");
					numberImage = resources.loadImage("/num.i");
					Image[] images = new Image[5];
					// The equipment menu has five cells, placed from barWidths and barOffsets and
					// filled from the first party unit's slots; state 20 then drives it.
					armyMenu = new Menu(images, 0, 0, 5, 1);
					armyMenu.setPositions(barWidths, barOffsets);
					armyMenu.focus();
					armyMenu.init();
					updateArmSlots(0);
					gameState = 20;
					break;
				}
				case 1: {
					if (!hasAvailableSlots()) {
						showMessage("没有任何物品", 1500);
						break;
					}
					// Party portraits are dropped before opening the item grid and rebuilt by
					// actions 0 and 2.
					if (buttonImages2[1] != null) {
						buttonImages2[1] = null;
						System.gc();
					}
					initNumberMenu();
					break;
				}
				case 2:
					buttonImages2[0] = null;
					buttonImages2[0] = GameCanvas.splitFrames(resources.loadImage("/role.i"), 18, 15, -1);
					buttonImages2[1] = new Image[partyList.size];
					if (activeSlot == 0) {
						for (int i = 0; i < buttonImages2[1].length; i++) {
							buttonImages2[1][i] = buttonImages2[0][getPartyUnit(i).roleIndex];
						}
					} else if (activeSlot == 1) {
						buttonImages2[1][0] = buttonImages2[0][1];
						buttonImages2[1][1] = buttonImages2[0][2];
						buttonImages2[1][2] = buttonImages2[0][0];
					} else if (activeSlot == 2) {
						buttonImages2[1][0] = buttonImages2[0][2];
						buttonImages2[1][1] = buttonImages2[0][0];
						buttonImages2[1][2] = buttonImages2[0][1];
					}
					openOptionMenu(0, 0);
					break;
				case 3:
					statusText = hintTexts[health];
					showMessage(statusText, 3000);
					break;
				case 4:
					// openerState is set to 16 before the pause menu opens.
					openerState = 16;
					openPauseMenu();
					break;
				}
				return;
			}
			if ((Menu) source == pauseMenu) {
				switch (action) {
				case 0:
					pauseMenu = null;
					gameState = 11;
					break;
				case 1:
					// Saving is refused while any form is active or autoMoved is set. Both menus
					// are released either way.
					if (!smallForm && !thirdFormActive && !battleLocked && !autoMoved) {
						saveGame();
					} else {
						showMessage("特殊状态不能保存", 2000);
					}
					pauseMenu = null;
					if (dialogMenu != null) {
						dialogMenu = null;
					}
					System.gc();
					break;
				case 2:
					initMainMenu();
					break;
				case 3:
					// State -1 stops this screen's handling before switchScreen(0) takes over.
					gameState = -1;
					dialogMenu = null;
					System.gc();
					switchScreen(0);
					break;
				}
				return;
			}
			if ((Menu) source == mainMenu) {
				switch (action) {
				case 3:
					if (saveBuf[0] == 1) {
						setToggle(false);
					} else {
						setToggle(true);
					}
					saveOptions();
					break;
				case 4:
					// Resets the colour levels to full alpha 255 with the other channels at 0.
					alphaValue = 255;
					redValue = 0;
					greenValue = 0;
					blueValue = 0;
					break;
				}
				return;
			}
			if ((Menu) source == skillMenu) {
				switch (action) {
				case 0:
					selectNextSprite();
					break;
				case 1:
					openOptionMenu(activeAlly[0], 1);
					break;
				case 2:
					// Marks the acting ally so the next incoming-damage roll for that ally gets
					// the extra reduction in calcDamage.
					pendingAttackerIndex = activeAlly[0];
					removeFirstSelected();
					releaseLayers();
					battleMusicOn = true;
					break;
				case 3: {
					if (!hasAvailableSlots()) {
						showMessage("没有任何物品", 1500);
						// With no items, the battle goes back to state 19 through setGameState(3),
						// as a failed retreat does.
						setGameState(3);
						gameState = 19;
						break;
					}
					buttonImages2[1] = null;
					System.gc();
					initNumberMenu();
					break;
				}
				case 4:
					// nextInt() % 2 can be -1, 0 or 1, and only 0 lets the retreat succeed, so
					// about half of attempts pass while canRetreat holds.
					if (random.nextInt() % 2 == 0 && canRetreat) {
						winStreak = 0;
						confirmedSave = false;
						active = false;
						buildMenuB = false;
						buildMenuC = false;
						resetUnitStates();
						resetBattle();
						clearEffects();
						System.gc();
						gameState = 11;
						break;
					}
					battleMusicOn = true;
					showMessage("撤退失败！", 500);
					removeFirstSelected();
					releaseLayers();
					setGameState(3);
					gameState = 19;
					break;
				}
				return;
			}
			if ((Menu) source == loadingOverlay) {
				// buttonStates maps a grid cell to an item index, with -1 for an empty cell. Items
				// whose column 1 type is 8 are ignored here; other owned items open a list of
				// party names as targets.
				if (buttonStates[loadingOverlay.selectedIndex()] >= 0
						&& itemCounts[buttonStates[loadingOverlay.selectedIndex()]] > 0) {
					if (getCellA(buttonStates[loadingOverlay.selectedIndex()], 1) == 8) {
						return;
					}
					choices = new String[partyList.size];
					for (int i = 0; i < partyList.size; i++) {
						Actor actor = (Actor) partyList.get(i);
						choices[i] = actor.name;
					}
					groundLayer = new Menu(null, choices, 0, 0, partyList.size, 1, 63);
					groundLayer.cellHeight = 20;
					groundLayer.cellWidth = 63;
					// The target list is one column of partyList.size rows, 63x20 cells, placed at
					// baseX+30, baseY+50.
					groundLayer.x = GameCanvas.baseX + 30;
					groundLayer.y = GameCanvas.baseY + 50;
					groundLayer.measure();
					groundLayer.arrange();
					groundLayer.refresh();
					groundLayer.focus();
					gameState = 22;
					return;
				}
			} else if ((Menu) source == groundLayer) {
				byte item = buttonStates[loadingOverlay.selectedIndex()];
				int choice = groundLayer.selectedIndex();
				// Column 1 of an item row selects the effect: 5 restores HP, 6 restores MP, 7
				// restores both. Only these types use up a count.
				if (item >= 0 && getCellA(item, 1) >= 5 && getCellA(item, 1) <= 7) {
					if (getCellA(item, 1) == 5) {
						useHpItem(choice, item);
					} else if (getCellA(item, 1) == 6) {
						useMpItem(choice, item);
					} else if (getCellA(item, 1) == 7) {
						useHpItem(choice, item);
						useMpItem(choice, item);
					}
					// When the last copy is used, the cell is cleared and its icon removed so it
					// cannot be picked again.
					if (--itemCounts[item] <= 0) {
						itemCounts[item] = 0;
						buttonStates[loadingOverlay.selectedIndex()] = -1;
						loadingOverlay.icons[loadingOverlay.selectedIndex()] = null;
						loadingOverlay.counts = itemCounts;
					}
				}
				// Whether or not an item was used, the target list is dropped and focus returns to
				// the item grid in state 23.
				if (groundLayer != null) {
					groundLayer = null;
					System.gc();
				}
				loadingOverlay.focus();
				gameState = 23;
			}
		}
	}

	public final void useHpItem(int index, int item) {
		byte side = ((Actor) partyList.get(index)).roleIndex;
		// Adds column 5 of the item row to the target role's HP, capped at maxHp. Example: HP 80,
		// max 100, item value 50 gives 130, stored as 100.
		currentHp[side] += getCellA(item, 5);
		if (currentHp[side] > maxHp[side]) {
			currentHp[side] = maxHp[side];
		}
	}

	public final void useMpItem(int index, int item) {
		byte side = ((Actor) partyList.get(index)).roleIndex;
		// MP gains come from column 6 and are capped at defBonus for that role, which acts as the
		// MP ceiling here.
		currentMp[side] += getCellA(item, 6);
		if (currentMp[side] > defBonus[side]) {
			currentMp[side] = defBonus[side];
		}
	}

	// phase 为 1 时计算我方受到的伤害，否则计算敌方受到的伤害
	public final void calcDamage(int phase) {
		if (phase == 1) {
			// Phase 1: the ally's defenseStat is scaled by 95..100 percent. Example: defenseStat
			// 40 and a roll of 97 give 40*97/100 = 38, and a marked ally adds 38/4 = 9 for 47.
			allyDefenseRoll = defenseStat[playerUnits[enemyTarget].roleIndex]
					* (95 + Math.abs(random.nextInt()) % 6) / 100;
			if (enemyTarget == pendingAttackerIndex) {
				allyDefenseRoll += allyDefenseRoll / 4;
				pendingAttackerIndex = -1;
			}
			if (cleanupDone) {
				// With cleanupDone set, the incoming value is column 3 of battleTarget's row;
				// otherwise the enemy's attack is scaled by 100 or 101 percent. Example: attack 60
				// gives 60, and 60 - 47 = 13 damage.
				damageAmount = getCellC(battleTarget, 3) - allyDefenseRoll;
			} else {
				enemyAttackRoll = enemyUnits[activeEnemy[0]].attack
						* (100 + Math.abs(random.nextInt()) % 2) / 100;
				damageAmount = enemyAttackRoll - allyDefenseRoll;
			}
			if (damageAmount <= 0) {
				// A result at or below zero is replaced by 10..19, so a hit always deals some
				// damage.
				damageAmount = Math.abs(random.nextInt() % 10) + 10;
			}
			return;
		}
		// When defending is set, the outgoing per-hit value comes straight from column 3 of
		// battleTarget, with no rolls.
		if (defending) {
			damagePerHit = getCellC(battleTarget, 3);
			return;
		}
		// Outgoing damage is ally attack times 100..105 percent minus enemy defense times 95..100
		// percent. Example: attack 50 rolled at 104 gives 52, and defense 20 rolled at 95 gives
		// 19, for 33 per hit.
		allyAttackRoll = attackStat[playerUnits[activeAlly[0]].roleIndex]
				* (100 + Math.abs(random.nextInt()) % 6) / 100;
		enemyDefenseRoll = enemyUnits[activeSkillSlot].defense
				* (95 + Math.abs(random.nextInt()) % 6) / 100;
		damagePerHit = allyAttackRoll - enemyDefenseRoll;
		if (damagePerHit <= 0) {
			damagePerHit = Math.abs(random.nextInt() % 10) + 10;
		}
	}
}
