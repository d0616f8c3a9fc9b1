/*
 * Keeps the state of a turn-based role-playing game with a three-member party, and drives its
 * menus, equipment and battle arithmetic. Party statistics live in parallel static arrays indexed
 * by a role's type (0 to 2), while actorList and actionSprites hold the Actor objects whose type
 * picks the row. onMenuAction is the hub: it compares the menu that fired with each ListMenu field
 * by reference, performs the chosen action, and sets screenState so later code knows which screen
 * and menu come next. Equipment changes pass through cycleSlot, findSlot and bindArmorSlots over
 * cellData and itemCounts, and battle results come from computeDamage writing into instance
 * fields.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class Util extends Draw implements Runnable {
	static int frameCounter;
	static int sceneTimer;
	static boolean paused = false;
	static int currentTrack;
	static int fadeStep;
	public static boolean[] keyPressed = new boolean[5];
	public static int actionCount = 0;
	public static byte moveSpeed = 10;
	public static byte maxEnergy = 50;
	public static int blinkCounter = 0;
	public static boolean soundOn = false;
	/**
	 * Counts how many times shiftRolesIfIdle has rotated the party, wrapping from 3 back to 0;
	 * onMenuAction uses it to pick which transformation to start or end and how portraits map to
	 * list positions.
	 */
	public static byte bannerIndex = 0;
	public static boolean fighting = false;
	public static boolean battleOver2 = false;
	boolean fireHeld2;
	boolean dialogOpen2;
	public static boolean canExit = false;
	static Image[] skillIcons;
	Image background;
	public static boolean isBoosted = false;
	public static boolean autoMode = false;
	public static boolean challengeMode = false;
	public static boolean isBoss = false;
	int cursorIndex;
	public static int cursorIndex2;
	/**
	 * Remaining uses of the three transformations chosen by bannerIndex 0, 1 and 2 (attackBonus,
	 * chapter, depth); each starts at 1 and is decremented on use, and a value of 0 shows the
	 * out-of-uses speech instead.
	 */
	int attackBonus = 1;
	int chapter = 1;
	int depth = 1;
	/**
	 * 购买
	 */
	static final String[] buildAvailableItems = {"购买辅助技能", "购买战斗法术",
			"购买终极必杀", "购买经验倍增"};
	static final String[] reviveOptions = {"即时复活", "退出游戏"};
	int baseHp = 100;
	public String[] messages;
	public static int alphaChannel = 255;
	public static int colorG = 0;
	public static int colorB = 0;
	public static int blueChannel = 0;
	public static Random random = new Random();
	boolean isActive = true;
	public int currentPage = 0;
	/**
	 * Both are passed to armorMenu.setCoordinates when the equipment screen opens, with one entry
	 * for each of the five slot rows.
	 */
	static int[] armorBonus = {100, 81, 62, 102, 86};
	static int[] armorCost = {14, 34, 61, 50, 80};
	static byte screenState;
	static Image bannerImage;
	static Image arImage;
	Image[] buttonImages = new Image[4];
	Image[][] armImages = new Image[3][1];
	static PackedArchive resourceLoader;
	byte attackType;
	byte attackLevel;
	boolean choiceOpen;
	boolean canMove;
	boolean dying;
	int playerDamage;
	int enemyDamage;
	int enemyBaseAttack;
	int enemyDefense;
	int damageAmount;
	int choice;
	int actionType;
	static Actor playerSprite;
	/**
	 * Holds the party's Actor objects; rotateRoles and shiftRolesIfIdle need at least three
	 * entries and swap frames and names among entries 0, 1 and 2.
	 */
	static ObjectList actorList = new ObjectList(30);
	/**
	 * Actors listed on the equipment screen and the item target menu; getRole reads from it, and
	 * each actor's type selects its statistics row.
	 */
	static ObjectList actionSprites = new ObjectList(3);
	static Actor[] partyMembers;
	static Actor[] enemyMembers;
	static boolean bossActive;
	static boolean downPressed;
	static boolean fireHeld;
	static boolean dialogOpen;
	boolean battleOver;
	int activeIndex;
	/**
	 * Equipment grid: the row is a role type (0 to 2), the column a slot (0 to 4), the value an
	 * index into itemCounts; -1 or itemCounts.length mean the slot is empty.
	 */
	static byte[][] cellData = new byte[3][5];
	static byte[] availableItemIndex;
	static int[] itemCounts;
	/**
	 * Attribute columns passed to itemAttribute: the fromIndex column must equal the slot row, and
	 * the itemSlotField column must equal the role type.
	 */
	byte fromIndex = 1;
	byte itemSlotField = 2;
	int[] attackValues = new int[3];
	int[] nextLevelExp = new int[3];
	int[] defenseValues = new int[3];
	/**
	 * Per-type statistics: addHealth raises hpCurrent up to hpMax2, and addMana raises defenseBase
	 * up to defenseBonus.
	 */
	static int[] hpCurrent = new int[3];
	static int[] hpMax2 = new int[3];
	static int[] defenseBase = new int[3];
	static int[] defenseBonus = new int[3];
	static int[] agilityBase = new int[3];
	static int[] baseAttributes = new int[3];
	/**
	 * critValues feed the party's attack roll and dodgeValues the reduction of incoming damage in
	 * computeDamage.
	 */
	int[] critValues = new int[3];
	int[] dodgeValues = new int[3];
	static int[] roleLuck = new int[3];
	ListMenu colorMenu;
	ListMenu battleMenu;
	ListMenu aboutButton;
	ListMenu buyMenu;
	ListMenu battleMenu2;
	ListMenu infoMenu;
	ListMenu confirmMenu;
	ListMenu confirmButton;
	ListMenu cancelButton;
	ListMenu armorMenu;
	ListMenu infoMenu2;
	ListMenu skillMenu;
	ListMenu mapPanel;
	public static int gameMode;
	/**
	 * activeUnitIndex[0] is the party member acting now and enemyOrder[0] the attacking enemy;
	 * activeHeroIndex indexes the enemy being hit and is negative when none is selected.
	 */
	public int[] activeUnitIndex;
	public int[] enemyOrder;
	public int activeHeroIndex = -1;
	public int enemyTarget = -1;
	public ObjectList effectList = new ObjectList(20);
	public boolean inTargeting = false;
	public byte[][] saveFlags = new byte[3][5];
	public byte[] saveSlotInfo = new byte[3];
	public String message = "";
	public int fadeLevel;
	public int fadeStep2;
	boolean fading;
	boolean busy;
	public boolean confirmed;
	public static byte[] musicFlags = new byte[2];
	/**
	 * Set by the defend command to the acting member's index; computeDamage adds a quarter to that
	 * member's damage reduction once and then resets it to -1.
	 */
	public int lastEnemy;

	/**
	 * Any key release clears every held-key flag, not only the one for that key; on screen 75 it
	 * also clears confirmed.
	 */
	public final void keyReleased(int key) {
		dialogOpen = false;
		fireHeld = false;
		downPressed = false;
		bossActive = false;
		if (screenState == 75) {
			confirmed = false;
		}
	}

	private void resetPool() {
		this.effectList.clear();
	}

	private void useSkill() {
		// Resets the level first; then, if the actor found by activeIndex is ready, it is synced
		// to playerSprite's state, with setAction when the states already match and setState
		// otherwise, before returning to mode 5 on screen 11.
		resetLevel();
		if (findSpriteById(this.activeIndex).ready) {
			if (findSpriteById(this.activeIndex).state == playerSprite.state) {
				findSpriteById(this.activeIndex).setAction(playerSprite.state);
			} else {
				findSpriteById(this.activeIndex).setState(playerSprite.state);
			}
		}
		gameMode = 5;
		screenState = 11;
	}

	private static Actor getRole(int index) {
		// The cast requires that the entry at index is an Actor.
		return (Actor) actionSprites.get(index);
	}

	private void bindArmorSlots(int role) {
		// Shows the equipped item's icon for each of the five slots of the given role; the empty
		// markers -1 and itemCounts.length leave the slot blank.
		byte type = getRole(role).type;
		for (int slot = 0; slot < 5; ++slot) {
			if (cellData[type][slot] < 0
					|| cellData[type][slot] >= itemCounts.length) {
				armorMenu.icons[slot] = null;
				continue;
			}
			armorMenu.icons[slot] = armImages[2][cellData[type][slot]];
		}
	}

	/**
	 * 按 step 在 from 与 to 之间查找可用物品并写入 cellData
	 */
	private boolean findSlot(int role, int kind, int from,
			int to, int step) {
		// Scans item indices from from toward to, by step in the direction their order gives, and
		// stores the first usable one in cellData[kind][role]; callers pass the slot row as role
		// and the role type as kind. Bounds are first clamped to -1 and itemCounts.length. An item
		// qualifies when in stock, its fromIndex attribute equals the row, its itemSlotField
		// attribute equals kind or 9, and fewer than itemCounts[idx] types already hold it in that
		// row. Returns false, leaving cellData untouched, when none qualifies.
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
			for (int idx = from; idx < to; idx += step) {
				if (itemCounts[idx] <= 0 || Util.itemAttribute(idx, this.fromIndex) != role || Util
						.itemAttribute(idx, this.itemSlotField) != kind && Util
						.itemAttribute(idx, this.itemSlotField) != 9) {
					continue;
				}
				// Counts copies already equipped in this row across all three types, so two roles
				// can share an item only when more than one copy is owned.
				int count = 0;
				for (int k = 0; k < 3; ++k) {
					if (cellData[k][role] != idx) {
						continue;
					}
					++count;
				}
				if (count >= itemCounts[idx]) {
					continue;
				}
				cellData[kind][role] = (byte) idx;
				return true;
			}
		} else if (dir < 0) {
			// Descending search with an exclusive end, so with to of -1 the scan stops after index
			// 0.
			for (int idx = from; idx > to; idx -= step) {
				if (itemCounts[idx] <= 0 || Util.itemAttribute(idx, this.fromIndex) != role || Util
						.itemAttribute(idx, this.itemSlotField) != kind && Util
						.itemAttribute(idx, this.itemSlotField) != 9) {
					continue;
				}
				int count = 0;
				for (int k = 0; k < 3; ++k) {
					if (cellData[k][role] != idx) {
						continue;
					}
					++count;
				}
				if (count >= itemCounts[idx]) {
					continue;
				}
				cellData[kind][role] = (byte) idx;
				return true;
			}
		}
		return false;
	}

	private void cycleSlot(int dir) {
		// Moves the selected slot of the current page's role to the next (dir > 0) or previous
		// qualifying item, passing through an empty state. Example with 10 item kinds: the slot
		// holds 3 and dir is 1, nothing qualifies in 4 to 9, so the value stays 3, equals previous
		// and becomes -1; the next press searches from 0.
		int row = this.armorMenu.getSelectedIndex();
		byte type = getRole(this.currentPage).type;
		byte previous = cellData[type][row];
		// The old item's effect is removed before the search and the new one's added after it, so
		// the statistics never count both.
		applySkillEffect(type, previous, row, -1);
		if (dir > 0) {
			// An empty marker is swapped for the opposite end so the search starts at index 0, or
			// at the last index when moving down.
			if (cellData[type][row] == itemCounts.length) {
				cellData[type][row] = -1;
			}
			findSlot(row, type, cellData[type][row] + 1, itemCounts.length,
					1);
		} else {
			if (cellData[type][row] == -1) {
				cellData[type][row] = (byte) itemCounts.length;
			}
			findSlot(row, type, cellData[type][row] - 1, -1, 1);
		}
		// Nothing else was found: the slot becomes empty, using the marker for the direction
		// moved, so the next press in that direction wraps around.
		if (previous == cellData[type][row]) {
			if (dir > 0) {
				cellData[type][row] = -1;
			} else {
				cellData[type][row] = (byte) itemCounts.length;
			}
		}
		applySkillEffect(type, cellData[type][row], row, 1);
	}

	private ListMenu buildMenu() {
		// Two-by-four grid of 25-pixel cells; counts shares the itemCounts array, so later count
		// changes show without rebuilding the menu.
		Image[] images = loadMenuImages();
		ListMenu menu;
		(menu = new ListMenu(images, 0, 0, 2, 4))
				.cellWidth = 25;
		menu.cellHeight = 25;
		menu.counts = itemCounts;
		menu.drawFrame = false;
		return menu;
	}

	private static void rotateRoles() {
		// Rotates frames and typeName one place left among the first three actors: 0 takes 1's, 1
		// takes 2's, and 2 takes the saved values of 0. The statistics arrays are not moved here.
		Actor first = (Actor) actorList.get(0);
		Actor second = (Actor) actorList.get(1);
		Actor third = (Actor) actorList.get(2);
		Image[] images = first.frames;
		String name = first.typeName;
		first.frames = null;
		if (first.frames == null) {
			first.frames = second.frames;
		}
		first.typeName = second.typeName;
		second.frames = null;
		if (second.frames == null) {
			second.frames = third.frames;
		}
		second.typeName = third.typeName;
		third.frames = null;
		if (third.frames == null) {
			third.frames = images;
		}
		third.typeName = name;
	}

	private void shiftRolesIfIdle() {
		// Performs the same left rotation as rotateRoles and also rotates every per-role
		// statistic, the save flags and the slot info, so each member keeps its numbers. It does
		// nothing while any transformation is active. bannerIndex counts rotations modulo 3: after
		// three calls everything is back in place and bannerIndex is 0 again.
		if (!autoMode && !isBoosted && !challengeMode) {
			Actor first = (Actor) actorList.get(0);
			Actor second = (Actor) actorList.get(1);
			Actor third = (Actor) actorList.get(2);
			Image[] images = first.frames;
			String name = first.typeName;
			int savedAttack = attackValues[0];
			int savedNextExp = nextLevelExp[0];
			int savedDefenseValues = defenseValues[0];
			int savedHp = hpCurrent[0];
			int savedHpMax = hpMax2[0];
			int savedDefenseBase = defenseBase[0];
			int savedDefenseBonus = defenseBonus[0];
			int savedAgility = agilityBase[0];
			int savedAttributes = baseAttributes[0];
			int savedCrit = critValues[0];
			int savedDodge = dodgeValues[0];
			int savedLuck = roleLuck[0];
			// saveFlags rows move by reference, not by copying their contents.
			byte[] savedFlags = saveFlags[0];
			byte savedSlotInfo = saveSlotInfo[0];
			first.frames = null;
			if (first.frames == null) {
				first.frames = second.frames;
			}
			first.typeName = second.typeName;
			attackValues[0] = attackValues[1];
			nextLevelExp[0] = nextLevelExp[1];
			defenseValues[0] = defenseValues[1];
			hpCurrent[0] = hpCurrent[1];
			hpMax2[0] = hpMax2[1];
			defenseBase[0] = defenseBase[1];
			defenseBonus[0] = defenseBonus[1];
			agilityBase[0] = agilityBase[1];
			baseAttributes[0] = baseAttributes[1];
			critValues[0] = critValues[1];
			dodgeValues[0] = dodgeValues[1];
			roleLuck[0] = roleLuck[1];
			saveFlags[0] = saveFlags[1];
			saveSlotInfo[0] = saveSlotInfo[1];
			second.frames = null;
			if (second.frames == null) {
				second.frames = third.frames;
			}
			second.typeName = third.typeName;
			attackValues[1] = attackValues[2];
			nextLevelExp[1] = nextLevelExp[2];
			defenseValues[1] = defenseValues[2];
			hpCurrent[1] = hpCurrent[2];
			hpMax2[1] = hpMax2[2];
			defenseBase[1] = defenseBase[2];
			defenseBonus[1] = defenseBonus[2];
			agilityBase[1] = agilityBase[2];
			baseAttributes[1] = baseAttributes[2];
			critValues[1] = critValues[2];
			dodgeValues[1] = dodgeValues[2];
			roleLuck[1] = roleLuck[2];
			saveFlags[1] = saveFlags[2];
			saveSlotInfo[1] = saveSlotInfo[2];
			third.frames = null;
			if (third.frames == null) {
				third.frames = images;
			}
			third.typeName = name;
			attackValues[2] = savedAttack;
			nextLevelExp[2] = savedNextExp;
			defenseValues[2] = savedDefenseValues;
			hpCurrent[2] = savedHp;
			hpMax2[2] = savedHpMax;
			defenseBase[2] = savedDefenseBase;
			defenseBonus[2] = savedDefenseBonus;
			agilityBase[2] = savedAgility;
			baseAttributes[2] = savedAttributes;
			critValues[2] = savedCrit;
			dodgeValues[2] = savedDodge;
			roleLuck[2] = savedLuck;
			saveFlags[2] = savedFlags;
			saveSlotInfo[2] = savedSlotInfo;
			++bannerIndex;
			if (bannerIndex == 3) {
				bannerIndex = 0;
			}
		}
	}

	public final void onMenuAction(Object menu, int action) {
		// Selections from confirmMenu are ignored.
		if ((ListMenu) menu == this.confirmMenu) {
			return;
		}
		if ((ListMenu) menu == this.cancelButton) {
			// Action 0 starts the transformation matching bannerIndex if its counter is above
			// zero: 0 uses attackBonus and sets challengeMode with other frames and speed 8, 1
			// uses chapter and sets autoMode with small frames, 2 uses depth and sets isBoosted
			// with speed 4. Each starts a fade from level 5.
			switch (action) {
				case 0: {
					this.cancelButton = null;
					screenState = 11;
					if (this.attackBonus == 0 && bannerIndex == 0) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (bannerIndex == 0) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						--this.attackBonus;
						challengeMode = true;
						playerSprite.frames = null;
						if (playerSprite.frames == null) {
							playerSprite.frames = Draw
									.splitFrames(resourceLoader.loadImage("/rrr0.i")
											, 43, 47, -1);
							playerSprite.moveSpeed = 8;
						}
					}
					if (this.chapter == 0 && bannerIndex == 1) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (bannerIndex == 1) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						// autoMode is entered only once; choosing it again still fades but spends
						// no use.
						if (!autoMode) {
							--this.chapter;
							autoMode = true;
							playerSprite.frames = null;
							if (playerSprite.frames == null) {
								playerSprite.frames = Draw
										.splitFrames(resourceLoader.loadImage("/small.i")
												, 10, 12, -1);
							}
							setVariable("small", 1);
						}
					}
					if (this.depth == 0 && bannerIndex == 2) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (bannerIndex == 2) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						--this.depth;
						isBoosted = true;
						playerSprite.moveSpeed = 4;
					}
					return;
				}
				case 1: {
					this.cancelButton = null;
					screenState = 11;
					return;
				}
				default: {
					return;
				}
			}
		} else {
			if ((ListMenu) menu == this.confirmButton) {
				// Action 0 ends the transformation chosen by bannerIndex and restores normal
				// frames, but leaving autoMode is refused while isBoss is set. Both actions close
				// the button and return to screen 11.
				switch (action) {
					case 0: {
						if (bannerIndex == 0) {
							challengeMode = false;
							playerSprite.frames = null;
							if (playerSprite.frames == null) {
								playerSprite.frames = Draw
										.splitFrames(resourceLoader.loadImage("/r0" +
												".i"), 22, 39, -1);
								playerSprite.moveSpeed = 4;
							}
						} else if (bannerIndex == 1) {
							if (autoMode) {
								if (isBoss) {
									showSpeech("这里不能变回去！", 2000);
								} else {
									autoMode = false;
									playerSprite.frames = null;
									if (playerSprite.frames == null) {
										playerSprite.frames = Draw
												.splitFrames(resourceLoader.loadImage("/r1" +
												".i"),
														22, 39, -1);
									}
									setVariable("small", 0);
								}
							}
						} else if (bannerIndex == 2) {
							isBoosted = false;
							soundOn = true;
							blinkCounter = 30;
						}
						this.confirmButton = null;
						screenState = 11;
						return;
					}
					case 1: {
						this.confirmButton = null;
						screenState = 11;
						return;
					}
					default: {
						return;
					}
				}
			} else if ((ListMenu) menu == this.infoMenu) {
				if (action == 0) {
					// attackLevel holds the screen to return to; after restoring it, the menu that
					// belongs to that screen is reactivated, or mapPanel when inTargeting.
					screenState = this.attackLevel;
					this.battleOver = true;
					this.infoMenu = null;
					System.gc();
					if (this.inTargeting) {
						if (this.mapPanel != null) {
							this.mapPanel.activate();
							return;
						}
					} else {
						if (screenState == 32 && this.activeHeroIndex < 0) {
							this.skillMenu.activate();
							return;
						}
						if (screenState == 22) {
							this.battleMenu.activate();
							return;
						}
						if (screenState == 23) {
							this.infoMenu2.activate();
							return;
						}
						if (screenState == 19 && this.battleMenu2 != null
								&& this.activeHeroIndex < 0) {
							this.battleMenu2.activate();
							return;
						}
					}
				}
			} else {
				if ((ListMenu) menu == this.aboutButton) {
					switch (action) {
						case 0: {
							// Action 0 opens the equipment screen: it loads portrait frames plus
							// slot and icon images, then builds armImages[1] so list position i
							// shows whoever sits there after the bannerIndex rotations. Example:
							// with bannerIndex 1, position 0 shows portrait 1, matching one left
							// rotation of the party.
							this.buttonImages[0] = resourceLoader
									.loadImage("/role" +
											".i");
							this.armImages[0] = Draw
									.splitFrames(this.buttonImages[0], 18, 15, -1);
							this.armImages[1] = new Image[actionSprites.size];
							this.armImages[2] = Draw
									.splitFrames(resourceLoader.loadImage("/arm.i"), 16
											, 16, -1);
							if (bannerIndex == 0) {
								for (int role = 0; role < this.armImages[1].length; ++role) {
									this.armImages[1][role] = this.armImages[0][getRole(
											role).type];
								}
							} else if (bannerIndex == 1) {
								this.armImages[1][0] = this.armImages[0][1];
								this.armImages[1][1] = this.armImages[0][2];
								this.armImages[1][2] = this.armImages[0][0];
							} else if (bannerIndex == 2) {
								this.armImages[1][0] = this.armImages[0][2];
								this.armImages[1][1] = this.armImages[0][0];
								this.armImages[1][2] = this.armImages[0][1];
							}
							this.buttonImages[1] = resourceLoader
									.loadImage("/mo.i");
							this.buttonImages[2] = resourceLoader
									.loadImage("/st.i");
							this.buttonImages[3] = resourceLoader
									.loadImage("/p.i");
							arImage = resourceLoader.loadImage("/ar.i");
							bannerImage = resourceLoader.loadImage("/num.i");
							Image[] images = new Image[5];
							(this.armorMenu = new ListMenu(images, 0,
									0, 5, 1)).setCoordinates(
									armorBonus, armorCost);
							this.armorMenu.activate();
							this.armorMenu.hide();
							bindArmorSlots(0);
							screenState = 20;
							return;
						}
						case 1: {
							boolean ok;
							// Item use is refused with a speech when nothing is held; otherwise
							// the portrait list is released to free memory before applyItem.
							if (!(ok = hasAvailableItems())) {
								showSpeech("没有任何物品", 1500);
								return;
							}
							if (this.armImages[1] != null) {
								this.armImages[1] = null;
								System.gc();
							}
							applyItem();
							return;
						}
						case 2: {
							this.armImages[0] = null;
							this.armImages[0] = Draw
									.splitFrames(resourceLoader.loadImage("/role.i"), 18, 15, -1);
							this.armImages[1] = new Image[actionSprites.size];
							if (bannerIndex == 0) {
								for (int role = 0; role < this.armImages[1].length; ++role) {
									this.armImages[1][role] = this.armImages[0][getRole(role).type];
								}
							} else if (bannerIndex == 1) {
								this.armImages[1][0] = this.armImages[0][1];
								this.armImages[1][1] = this.armImages[0][2];
								this.armImages[1][2] = this.armImages[0][0];
							} else if (bannerIndex == 2) {
								this.armImages[1][0] = this.armImages[0][2];
								this.armImages[1][1] = this.armImages[0][0];
								this.armImages[1][2] = this.armImages[0][1];
							}
							openSkillMenu(0, 0);
							return;
						}
						case 3: {
							// baseHp serves here as the index into questSteps for the message
							// shown.
							this.message = questSteps[this.baseHp];
							showSpeech(this.message, 3000);
							return;
						}
						case 4: {
							this.attackType = 16;
							closeMenuScene();
							return;
						}
						default: {
							return;
						}
					}
				} else if ((ListMenu) menu == this.buyMenu) {
					switch (action) {
						case 0: {
							this.buyMenu = null;
							screenState = 11;
							return;
						}
						case 1: {
							// Saving is allowed only outside every transformation and while busy
							// is false; either way the buy and about menus are dropped.
							if (!autoMode && !isBoosted && !challengeMode && !busy) {
								saveGame();
							} else {
								showSpeech("特殊状态不能保存", 2000);
							}
							this.buyMenu = null;
							if (this.aboutButton != null) {
								this.aboutButton = null;
							}
							System.gc();
							return;
						}
						case 2: {
							confirmSave();
							return;
						}
						case 3: {
							screenState = -1;
							this.aboutButton = null;
							System.gc();
							changeScreen(0);
							return;
						}
						default: {
							return;
						}
					}
				} else if ((ListMenu) menu == this.colorMenu) {
					switch (action) {
						case 3: {
							// Flips sound according to musicFlags[0]: 1 turns it off, anything
							// else turns it on; the label is then refreshed.
							if (musicFlags[0] == 1) {
								setSoundEnabled(false);
							} else {
								setSoundEnabled(true);
							}
							refreshSoundLabel();
							return;
						}
						case 4: {
							// Restores the four colour channels to 255, 0, 0 and 0.
							alphaChannel = 255;
							colorG = 0;
							colorB = 0;
							blueChannel = 0;
							return;
						}
						default: {
							return;
						}
					}
				} else if ((ListMenu) menu == this.battleMenu2) {
					switch (action) {
						case 0: {
							startAttack();
							return;
						}
						case 1: {
							openSkillMenu(this.activeUnitIndex[0], 1);
							return;
						}
						case 2: {
							// Defend: marks the acting member in lastEnemy so the next enemy hit
							// on that member is reduced further in computeDamage, then ends the
							// turn.
							this.lastEnemy = this.activeUnitIndex[0];
							endTurn();
							releaseScene();
							this.battleOver = true;
							return;
						}
						case 3: {
							boolean ok;
							// With no items, battle mode 3 and screen 19 are restored instead of
							// opening the item list.
							if (!(ok = hasAvailableItems())) {
								showSpeech("没有任何物品", 1500);
								setMode(3);
								screenState = 19;
								return;
							}
							this.armImages[1] = null;
							System.gc();
							applyItem();
							return;
						}
						case 4: {
							// Retreat succeeds only while isActive and when the random value is
							// even (the remainder is 0 for negative even values too), so about
							// half the time; success clears battle flags and sprites and returns
							// to screen 11, failure costs the turn.
							if (random.nextInt() % 2 == 0 && this.isActive) {
								actionCount = 0;
								fighting = false;
								battleOver2 = false;
								this.fireHeld2 = false;
								this.dialogOpen2 = false;
								reviveUnits();
								resetLevel();
								resetPool();
								System.gc();
								screenState = 11;
								return;
							}
							this.battleOver = true;
							showSpeech("撤退失败！", 500);
							endTurn();
							releaseScene();
							setMode(3);
							screenState = 19;
							return;
						}
						default: {
							return;
						}
					}
				} else if ((ListMenu) menu == this.infoMenu2) {
					// An entry is usable only if it still maps to an item in stock, and attribute
					// 1 equal to 8 makes it unusable from this list; otherwise a target list of
					// party names is built and screen 22 shown.
					if (availableItemIndex[this.infoMenu2.getSelectedIndex()] >= 0
							&& itemCounts[availableItemIndex[this.infoMenu2.getSelectedIndex()]] > 0) {
						if (Util
								.itemAttribute(availableItemIndex[this.infoMenu2.getSelectedIndex()],
								1) == 8) {
							return;
						}
						this.messages = new String[actionSprites.size];
						for (int idx = 0; idx < actionSprites.size; ++idx) {
							Actor actor = (Actor) actionSprites.get(idx);
							this.messages[idx] = actor.typeName;
						}
						(this.battleMenu = new ListMenu(null,
								this.messages, 0, 0, actionSprites.size, 1,
								63))
								.cellHeight = 20;
						this.battleMenu.cellWidth = 63;
						this.battleMenu.originX = Draw.baseX + 30;
						this.battleMenu.originY = Draw.baseY + 50;
						this.battleMenu.centerVertically();
						this.battleMenu.centerHorizontally();
						this.battleMenu.reset();
						this.battleMenu.activate();
						screenState = 22;
						return;
					}
				} else if ((ListMenu) menu == this.battleMenu) {
					// Applies the item chosen in infoMenu2 to the member chosen here: attribute 1
					// of 5 restores health, 6 raises defenseBase through addMana, 7 does both, and
					// other values consume nothing.
					byte item = availableItemIndex[this.infoMenu2.getSelectedIndex()];
					int target = this.battleMenu.getSelectedIndex();
					if (item >= 0 && Util
							.itemAttribute(item, 1) >= 5 && Util
							.itemAttribute(item, 1) <= 7) {
						if (Util
								.itemAttribute(item, 1) == 5) {
							addHealth(target, item);
						} else if (Util
								.itemAttribute(item, 1) == 6) {
							addMana(target, item);
						} else if (Util
								.itemAttribute(item, 1) == 7) {
							addHealth(target, item);
							addMana(target, item);
						}
						// When the last copy is used, the count is pinned at 0 and the entry and
						// icon are cleared so it cannot be picked again.
						if (--itemCounts[item] <= 0) {
							itemCounts[item] = 0;
							availableItemIndex[this.infoMenu2.getSelectedIndex()] = -1;
							this.infoMenu2.icons[this.infoMenu2.getSelectedIndex()]
									= null;
							this.infoMenu2.counts = itemCounts;
						}
					}
					if (this.battleMenu != null) {
						this.battleMenu = null;
						System.gc();
					}
					this.infoMenu2.activate();
					screenState = 23;
				}
			}
		}
	}

	private static void addHealth(int target, int item) {
		// Adds item attribute 5 to the target type's hpCurrent, capped at hpMax2; for example 80
		// of 100 plus 30 gives 100.
		byte type = ((Actor) actionSprites.get(target)).type;
		hpCurrent[type] += Util.itemAttribute(item, 5);
		if (hpCurrent[type] > hpMax2[type]) {
			hpCurrent[type] = hpMax2[type];
		}
	}

	private static void addMana(int target, int item) {
		// Same pattern for defenseBase with item attribute 6, capped at defenseBonus.
		byte type = ((Actor) actionSprites.get(target)).type;
		defenseBase[type] += Util.itemAttribute(item, 6);
		if (defenseBase[type] > defenseBonus[type]) {
			defenseBase[type] = defenseBonus[type];
		}
	}

	/**
	 * kind 为 1 时计算敌方造成的伤害，否则计算我方造成的伤害
	 */
	private void computeDamage(int kind) {
		// For kind 1, enemyDamage is the defender's dodgeValues scaled to 95 to 100 percent, plus
		// a quarter if that member defended; damageAmount is the attack (a skill's attribute 3
		// when canMove, else enemy mana at 100 or 101 percent) minus it. Example: dodge 40 at roll
		// 98 gives 39, or 48 after defending; mana 60 then deals 12.
		if (kind == 1) {
			this.enemyDamage = this.dodgeValues[partyMembers[this.enemyTarget]
					.type] * (95 + Math.abs(random.nextInt()) % 6) / 100;
			if (this.enemyTarget == this.lastEnemy) {
				this.enemyDamage += this.enemyDamage / 4;
			}
			if (this.canMove) {
				this.damageAmount = Util.skillAttribute(this.actionType, 3)
						- this.enemyDamage;
			} else {
				this.enemyBaseAttack = enemyMembers[this.enemyOrder[0]]
						.mana * (100 + Math.abs(random.nextInt()) % 2) / 100;
				this.damageAmount = this.enemyBaseAttack - this.enemyDamage;
			}
			// A hit never does less than 10: any result of 0 or below is replaced by a random
			// value from 10 to 19.
			if (this.damageAmount <= 0) {
				this.damageAmount = Math.abs(random.nextInt() % 10) + 10;
			}
			this.lastEnemy = -1;
		} else if (this.dying) {
			this.choice = Util.skillAttribute(this.actionType, 3);
		} else {
			// Party attack: critValues at 100 to 105 percent minus enemy armor at 95 to 100
			// percent. Example: crit 50 at 103 gives 51 and armor 30 at 97 gives 29, so choice is
			// 22.
			this.playerDamage = this.critValues[partyMembers[this.activeUnitIndex[0]]
					.type] * (100 + Math.abs(random.nextInt()) % 6) / 100;
			this.enemyDefense = enemyMembers[this.activeHeroIndex]
					.armor * (95 + Math.abs(random.nextInt()) % 6) / 100;
			this.choice = this.playerDamage - this.enemyDefense;
			if (this.choice <= 0) {
				this.choice = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}
}
