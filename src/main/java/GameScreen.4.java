/*
 * Routes each key press to the handler for the current screen state, held in the static screenState,
 * on a game canvas with a map view, menus, battles and shops. handleKey takes the absolute key
 * code and, unless keysBlocked is set, either moves the player, forwards the key to the menu field
 * that state shows, or starts a battle action or purchase. Most menu states follow one rule: keys
 * are ignored until the menu has been open more than three frames. After that, the back key (6)
 * nulls the menu, calls System.gc and sets screenState to an earlier state, often returnState,
 * reactivating the menu beneath. Party stats sit in static arrays indexed by actor id 0 to 2,
 * shared by the equipment, battle and shop handlers.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

	Image backImage;
	Image frontImage;
	int frameIndex;
	static int timerStart;
	static int timerLength;
	/**
	 * Set to true just before the script of one of the listed unit ids is loaded in the map action
	 * handler.
	 */
	static boolean paused = false;
	static int loadProgress;
	static int loadTarget;

	/**
	 * Index 4 gates key 8 in the map state; indexes 0 to 2 are read against activeSlot by key 9.
	 */
	public static boolean buttonDown[] = new boolean[5];

	public boolean restartMusic;

	public static byte stage_id = 0;
	public static byte stage_count = 10;
	public static byte stage_length = 50;

	public static boolean stage_change = false;
	public static boolean soundFlag = false;
	/**
	 * Takes values 0 to 2 in the shown code; the shop uses it to choose which party id receives a
	 * purchased skill, with a different mapping for each skill.
	 */
	public static byte activeSlot = 0;
	public static boolean endFlag = false;
	boolean battleCursor;
	public static boolean startFlag = false;
	public static int stepCount;
	/**
	 * These three locks make the map action key ignore the listed unit ids, and any one of them
	 * lets key 9 call confirmAction.
	 */
	public static boolean heroLocked = false;
	public static boolean smallForm = false;
	public static boolean battleLocked = false;
	public static boolean backLocked = false;
	public static boolean sceneFlag = false;
	int shopCategory;
	int spellChoice;
	int attackBonus = 1;
	int defenseBonus = 1;
	int escapeCharges = 1;
	boolean expBoostOn = false;
	public int actionCounter;
	boolean countFrames;
	public int targetSlot = 0;
	/**
	 * Popup x anchors indexed by targetSlot 0 to 4; slots 0, 1 and 3 place the info popup 22
	 * pixels to the right, slots 2 and 4 place it its own width to the left.
	 */
	static int barOffsets[] = { 14, 34, 61, 50, 80 };
	/**
	 * Labels for the five icons of the menu that key 7 opens on the map.
	 */
	static final String[] iconMenuLabels = { "\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf" };
	static byte screenState;
	static Image portraitImg;
	static Image equipIcon1;
	Image cursorImg;
	int exitChoice;
	Image buttonImages[] = new Image[4];
	Image partyImages[][] = new Image[3][1];
	static ResourceFile currentMap;
	static ResourceFile resources;
	byte returnState;
	int battleTarget;
	static Actor player;
	static ObjectList partyList = new ObjectList(3);
	static Actor[] allyUnits;
	static Actor[] enemyUnits;
	// each direction key sets two of these flags (diagonal movement)
	static boolean moveNorth;
	static boolean moveSouth;
	static boolean moveWest;
	static boolean moveEast;
	/**
	 * While true, every key is dropped at the top of handleKey; battle handlers set it around
	 * target selection and animation start.
	 */
	static boolean keysBlocked;
	boolean battleMusicOn;
	int contactId;
	boolean talking;
	public static int introTick;
	boolean finished;
	public static String[] itemNames;
	public static String[] armTexts;
	public static String[] skiTexts;
	static boolean inputBlocked;
	public int activeUnit = 0;
	/**
	 * Per actor id, five equipment slots each holding an index into itemNames and armTexts; a
	 * negative value or one at or beyond itemCounts.length counts as empty.
	 */
	static byte skillLevels[][] = new byte[3][5];
	static int itemCounts[];
	/**
	 * Compared, per actor id, against an item's level requirement when equipping.
	 */
	int unitLevels[] = new int[3];
	/**
	 * currentHp, maxHp, currentMp and defBonus are indexed by actor id; purchases copy maxHp into
	 * currentHp, and the revive purchase also copies defBonus into currentMp.
	 */
	static int currentHp[] = new int[3];
	static int maxHp[] = new int[3];
	static int currentMp[] = new int[3];
	static int defBonus[] = new int[3];
	Menu inventoryMenu;
	Menu mainMenu;
	Menu groundLayer;
	Menu dialogMenu;
	Menu pauseMenu;
	Menu skillMenu;
	Menu confirmDialog;
	Menu recoverMenu;
	Menu infoMenu;
	Menu helpMenu;
	Menu armyMenu;
	Menu loadingOverlay;
	Menu battleMenu;
	Menu mapMenu;
	Menu saveSlots;
	Menu buyMenuA;
	Menu buyMenuB;
	Menu buyMenuC;
	Menu endMenu;
	static String[] dialogLines;
	int dialogTimer = 0;
	int tileWidth;
	int tileHeight;
	public static int mapMode;
	public int activeAlly[];
	public int activeSkillSlot = -1;
	public boolean hasHelp = false;
	public int messageDelay = 0;
	/**
	 * Per actor id, five battle card entries holding a battleTarget value, with negative meaning
	 * empty; cardCounts tracks the single-use card stored at position 1.
	 */
	public byte cardTable[][] = new byte[3][5];
	public byte cardCounts[] = new byte[3];
	public String[] eventTexts;
	/**
	 * Only the last entry is read here, when a key skips an event sequence.
	 */
	public int eventTurns[];
	public int eventIndex;
	/**
	 * gridColumnsX and gridRowsY form a 26-cell path of tile coordinates; gridTargets holds path
	 * indexes, gridOrder holds slot numbers, and gridHits is compared with each slot's target.
	 */
	public int gridColumnsX[] = { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13,
			12, 12, 11, 11, 12 };
	public int gridRowsY[] = { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15,
			16, 16, 17, 18 };
	public int gridTargets[] = { 19, 11, 6, 3, 22, 25, 15 };
	public int gridOrder[] = { 0, 1, 2, 3, 4, 5, 6 };
	public int gridHits[];
	public boolean gridFlags[];
	/**
	 * When it equals the last path index (25), the grid check scans the tail of gridOrder rather
	 * than its head.
	 */
	public int currentSlot = -1;
	public int slotCount = 7;
	public int activeSlots = 0;
	public boolean gridActive;
	public int scrollOffset;
	public boolean keyAccepted;
	public int colorStep;
	public boolean canMove = true;
	public boolean flipped;
	boolean useAllUnits = false;
	public boolean battleDone;

	// Dispatches a key event to the handler of the current screen state.
	public final synchronized void handleKey(int keyCode) {
		int event;
		// Negative and positive codes reach the same handlers.
		event = Math.abs(keyCode);
		if (keysBlocked)
			return;

		if (event == 42)
			System.gc();
		switch (screenState) {
		case 10:
			keysBlocked = true;
			// Any key during state 10 jumps to the end: introTick is set 16 past the last event's turn
			// and eventIndex to the event count, with keysBlocked blocking further keys.
			introTick = eventTurns[eventTexts.length - 1] + 16;
			eventIndex = eventTexts.length;
			break;
		case 11:
			if (inputBlocked)
				return;

			switch (event) {
			case 1:
				moveNorth = true;
				moveEast = true;
				break;
			case 2:
				moveSouth = true;
				moveWest = true;
				break;
			case 3:
				moveNorth = true;
				moveWest = true;
				break;
			case 4:
				moveSouth = true;
				moveEast = true;
				break;
			case 5:
			case 53:
				// Talking needs map mode 5, no conversation in progress, no skill menu, and a
				// living unit at contactId.
				if (mapMode == 5 && !talking && getUnit(contactId) != null && skillMenu == null
						&& getUnit(contactId).hp > 0) {
					if (getUnit(contactId).turnsToPlayer)
						getUnit(contactId).face(player.direction);
					// While a lock is on, these ids are skipped entirely; the break leaves the key
					// switch, so the grid check below is skipped as well.
					if ((heroLocked || smallForm || battleLocked)
							&& (getUnit(contactId).id == 15
									|| getUnit(contactId).id == 34
									|| getUnit(contactId).id == 38
									|| getUnit(contactId).id == 39
									|| getUnit(contactId).id == 40
									|| getUnit(contactId).id == 41
									|| getUnit(contactId).id == 49
									|| getUnit(contactId).id == 52 || getUnit(
									contactId).id == 58))
						break;
					if (getUnit(contactId).script != null) {
						if (getUnit(contactId).id == 15
								|| getUnit(contactId).id == 34
								|| getUnit(contactId).id == 38
								|| getUnit(contactId).id == 39
								|| getUnit(contactId).id == 40
								|| getUnit(contactId).id == 41
								|| getUnit(contactId).id == 49
								|| getUnit(contactId).id == 52
								|| getUnit(contactId).id == 58) {
							paused = true;
						}

						loadScriptFile(currentMap,
								getUnit(contactId).script);
					}
					// Called even when the unit has no script.
					setGameState(3);
				}

				// canMove is cleared so later presses do nothing here until it is set true again.
				if (gridActive && canMove) {
					canMove = false;
					// The player's cell is taken at the bottom centre of its sprite; posX 100,
					// width 16 and tileWidth 16 give (100 + 8) / 16 = 6, and posY 200, height 24
					// and tileHeight 16 give 224 / 16 = 14.
					int cellX = (player.posX + player.width / 2)
							/ tileWidth;
					int cellY = (player.posY + player.height)
							/ tileHeight;

					// At the end of the path with slots still inactive, only the last activeSlots
					// entries of gridOrder are scanned; otherwise the first activeSlots entries.
					if (currentSlot == gridColumnsX.length - 1
							&& activeSlots < slotCount) {
						for (int i = slotCount - activeSlots; i < slotCount; i++) {
							// A slot matches when its hit count equals its target and the player
							// stands on that target's cell; slot 0 has target 19, so it needs
							// gridHits[0] == 19 and the player at cell (14, 15).
							if (gridHits[gridOrder[i]] == gridTargets[gridOrder[i]]
									&& cellX == gridColumnsX[gridTargets[gridOrder[i]]]
									&& cellY == gridRowsY[gridTargets[gridOrder[i]]]) {
								// The matched slot is cleared and removed by shifting later
								// entries of gridOrder down one, adding one to each shifted slot's
								// hit count; both counters then drop by one.
								gridFlags[gridOrder[i]] = false;
								for (int j = i; j < slotCount - 1; j++) {
									gridOrder[j] = gridOrder[j + 1];
									gridHits[gridOrder[j]]++;
								}
								slotCount--;
								activeSlots--;
							}
						}
					} else {
						for (int i = 0; i < activeSlots; i++) {
							if (gridHits[gridOrder[i]] == gridTargets[gridOrder[i]]
									&& cellX == gridColumnsX[gridTargets[gridOrder[i]]]
									&& cellY == gridRowsY[gridTargets[gridOrder[i]]]) {
								gridFlags[gridOrder[i]] = false;
								for (int j = i; j < slotCount - 1; j++) {
									gridOrder[j] = gridOrder[j + 1];
									gridHits[gridOrder[j]]++;
								}
								slotCount--;
								activeSlots--;
							}
						}
					}
				}
				break;
			case 6:
				// Help opens from the map and returns to state 11.
				openHelpMenu();
				returnState = 11;
				break;
			case 7:

				// Builds the five-icon menu, using 24 by 24 icons cut from one image and 32 by 32
				// highlight icons cut from another, then enters state 16.
				cursorImg = resources.loadImage("/la.i");
				Image icons[] = GameCanvas.splitImage(
						resources.loadImage("/i.i"), 24, 24,
						-1);
				dialogMenu = new Menu(icons, 0, 60, 1,
						5);
				dialogMenu.itemWidth = 32;
				dialogMenu.itemHeight = 32;
				dialogMenu.labels = iconMenuLabels;
				dialogMenu.bordered = false;
				dialogMenu.highlightIcons = GameCanvas.splitImage(
						resources.loadImage("/ib.i"), 32, 32,
						-1);
				dialogMenu.icons = icons;
				dialogMenu.activate();
				dialogMenu.layout();
				screenState = 16;
				break;
			case 8:
				if (buttonDown[4])
					rotateUnitsWithStats();
				break;
			case 9:
				// Cancels when the button for the current activeSlot is down and that slot's lock
				// is clear; confirmAction can then still run on the same press if any lock
				// applies, with smallForm counting only when backLocked is false.
				if (activeSlot == 2 && heroLocked == false && buttonDown[2]) {
					cancelAction();
				} else if (activeSlot == 1 && smallForm == false
						&& buttonDown[1]) {
					cancelAction();
				} else if (activeSlot == 0 && battleLocked == false
						&& buttonDown[0]) {
					cancelAction();
				}
				if (heroLocked || battleLocked || (smallForm == true && !backLocked)) {
					confirmAction();
				}
				break;
			default:

				break;
			}
			// Map keys never reach the shared break at the end of the outer switch.
			return;
		case 12:
			if (isActionKey(event)) {
				// Each action key moves two entries through dialogLines; with five entries, the
				// third press takes dialogTimer from 4 to 6, which ends the dialog and returns to
				// the map.
				dialogTimer += 2;

				if (dialogTimer >= dialogLines.length) {
					returnState = 12;
					setGameState(3);
					screenState = 11;
					return;
				}
			}
			break;
		case 16:

			// Ignores keys until the menu has been open more than three frames; the other menu
			// states use the same check.
			if (dialogMenu.openFrames <= 3)
				return;
			dialogMenu.onKey(event);

			if (event == 6) {
				cursorImg = null;

				dialogMenu = null;
				screenState = 11;
			}
			break;
		case 18:
			if (pauseMenu.openFrames <= 3)
				return;

			pauseMenu.onKey(event);
			if (event == 6) {
				pauseMenu = null;
				System.gc();
				// Closing the pause menu reactivates the icon menu if it still exists, then
				// returns to whichever state opened the pause menu.
				if (dialogMenu != null) {

					dialogMenu.activate();
				}
				screenState = returnState;
			}
			break;
		case 19: {

			// While a help message is showing, a key only resets messageDelay.
			if (hasHelp) {
				messageDelay = 0;
				return;
			}
			boolean targetConfirmed = false;
			// keysBlocked blocks other keys while targets cycle; it is cleared at the end except when
			// a target is confirmed, where it stays set and battleDone is raised.
			keysBlocked = true;
			cycleSelection(enemyUnits, event);
			if (activeSkillSlot != -1 && skillMenu != null) {
				switch (event) {
				case 6:
					// Back drops the current target and gives focus back to the skill menu.
					releaseSelection(flipped);
					skillMenu.activate();
					skillMenu.focused = true;
					battleMusicOn = true;
					break;
				case 5:
				case 7:
				case 53:
					keysBlocked = true;
					targetConfirmed = true;
					battleDone = true;
					break;
				}
			}
			if (targetConfirmed)
				return;

			if (skillMenu != null) {
				if (skillMenu.focused)
					skillMenu.onKey(event);
			}

			keysBlocked = false;
			break;
		}
		case 20: {
			if (armyMenu.openFrames <= 3)
				return;
			armyMenu.onKey(event);
			// Each direction has two codes; left and right rotate the equipment slot, up and down
			// take the slot from the menu's selection.
			if (event == 1 || event == 50 || event == 2 || event == 56
					|| event == 3 || event == 52 || event == 4 || event == 54) {
				actionCounter = 0;
				if (event == 3 || event == 52) {
					rotateSlot(-1);
				} else if (event == 4 || event == 54)
					rotateSlot(1);
				else
					targetSlot = armyMenu.getSelected();
				byte unitId = getPartyMember(activeUnit).id;
				// item is the item index in the chosen slot; an empty slot clears the popup.
				int item = skillLevels[unitId][targetSlot];
				if (item < 0
						|| item >= itemCounts.length)
					inventoryMenu = null;
				else {
					if (inventoryMenu != null) {
						// A popup younger than four frames blocks this press, returning before
						// updateArmSlots runs.
						if (inventoryMenu.openFrames <= 3)
							return;
						inventoryMenu = null;
					}

					// The item's required level comes from getCellA(item, 4) and is compared with the
					// unit's unitLevels entry; style -1 marks success and 1 marks failure in the
					// popup.
					int requiredLevel = getCellA(item, 4);
					int unitLevel = unitLevels[unitId];
					String info = itemNames[item] + "\uff1a" + armTexts[item] + "\n" + "\u7b49\u7ea7\u8981\u6c42\uff1a"
							+ requiredLevel + "\n";

					boolean result = unitLevel >= requiredLevel;
					String message = null;
					int style;
					if (result) {
						message = info + "\u88c5\u5907\u4f7f\u7528\u6210\u529f";

						style = -1;
					} else {
						message = info + "\u88c5\u5907\u4f7f\u7528\u5931\u8d25";
						style = 1;
					}
					// The message is wrapped at 140 pixels and shown in an unfocused menu 150
					// wide.
					String[] lines = wrapText(message, 140);

					inventoryMenu = new Menu(null,
							lines, 0, 0, lines.length, 1, 150);
					inventoryMenu.focused = false;

					inventoryMenu.style = (byte) style;
					inventoryMenu.x = 170;
					int popupWidth = inventoryMenu.getWidth();
					switch (targetSlot) {
					case 0:
					case 1:
					case 3:
						inventoryMenu.x = barOffsets[targetSlot] + 22;
						break;
					case 2:
					case 4:
						inventoryMenu.x = barOffsets[targetSlot] - popupWidth;
						break;
					default:
						break;
					}
					armyMenu.activate();
					countFrames = true;
				}
				updateArmSlots(activeUnit);
			}
			if (event == 7) {
				if (inventoryMenu != null) {
					inventoryMenu = null;
				}
				// Key 7 moves to the next party member, wrapping; with three members, index 2 goes
				// to 0.
				activeUnit++;
				if (activeUnit >= partyList.size) {
					activeUnit = 0;
				}
				updateArmSlots(activeUnit);
				return;
			}
			if (event == 6) {
				// Leaving equipment frees the portrait, button and party images and returns to the
				// icon menu in state 16.
				for (int i = 0; i < partyImages.length; i++) {
					partyImages[i] = null;
				}

				for (int i = 0; i < buttonImages.length; i++) {
					buttonImages[i] = null;
				}

				portraitImg = null;
				equipIcon1 = null;
				inventoryMenu = null;
				activeUnit = 0;
				System.gc();

				scrollOffset = 0;
				screenState = 16;
				dialogMenu.activate();
				return;
			}
			break;
		}
		case 22:
		{

			if (groundLayer.openFrames <= 3)
				return;

			groundLayer.onKey(event);

			if (event == 6) {
				// Back on the ground layer moves on to the loading overlay in state 23 rather than
				// out of the chain.
				loadingOverlay.activate();
				if (groundLayer != null) {
					groundLayer = null;
				}

				screenState = 23;
			}
			repaint();
			return;
		}
		case 23: {

			if (loadingOverlay.openFrames <= 3)
				return;

			loadingOverlay.onKey(event);

			if (event == 6) {
				if (loadingOverlay != null) {
					loadingOverlay = null;
				}
				partyImages[1] = null;
				portraitImg = null;
				System.gc();

				scrollOffset = 0;
				screenState = returnState;
				// Returning to state 19 or 16 reactivates the menu those states read.
				if (screenState == 19) {
					skillMenu.activate();
					battleMusicOn = true;
				}

				if (screenState == 16) {

					dialogMenu.activate();
				}
				return;
			}
			// Key 35 replaces the overlay icons with fresh slot images.
			if (event == 35) {
				loadingOverlay.icons = getSlotImages();
				return;
			}
			break;
		}
		case 32: {
			battleMenu.onKey(event);
			Actor[] targetUnits = enemyUnits;

			if (event == 6) {
				// With no target chosen yet, back leaves card selection for state 19; otherwise it
				// drops the target and refocuses the card list.
				if (activeSkillSlot == -1) {
					battleMenu = null;
					skillMenu.activate();
					battleMusicOn = true;
					screenState = 19;
				} else {
					releaseSelection(flipped);
					battleMenu.focused = true;
					battleMenu.activate();
					useAllUnits = false;
					flipped = false;
					screenState = 32;
				}
				System.gc();

			} else if (isActionKey(event)
					&& cardTable[allyUnits[activeAlly[0]].id][battleMenu.getSelected()] >= 0) {
				battleTarget = cardTable[allyUnits[activeAlly[0]].id][battleMenu
						.getSelected()];
				if (currentMp[allyUnits[activeAlly[0]].id] < getCellB(
						battleTarget, 2)) {
					// Not enough MP shows a one-second message and stays in state 32.
					showTimedMessage("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 1000);
					setGameState(3);
					battleMenu.activate();
					screenState = 32;
				} else {
					keysBlocked = true;
					if (activeSkillSlot == -1) {
						// pick the first living unit as the initial target
						search: for (int i = 0, j = 1; j != 0;) {
							if (battleTarget <= 1) {
								targetUnits = allyUnits;
								flipped = true;
								allyUnits[activeAlly[0]].selected = false;
							}

							if (targetUnits[i].dead) {
								i++;
								if (i > targetUnits.length - 1) {
									i = 0;
								}
								continue;
							} else {
								// Targets 1, 3, 6, 7 and 10 select every unit in the list; others
								// select the first living unit found.
								switch (battleTarget) {
								case 1:
								case 3:
								case 6:
								case 7:
								case 10:
									useAllUnits = true;
									break;
								default:
									useAllUnits = false;
									break;
								}
								if (useAllUnits) {
									for (int k = 0; k < targetUnits.length; k++) {
										targetUnits[k].selected = true;
									}
								} else {
									targetUnits[i].selected = true;
								}
								activeSkillSlot = i;
								break search;
							}
						}

						battleMenu.focused = false;
						battleMenu.activate();
						repaintNow();
						keysBlocked = false;
						return;
					}
				}
			}
			// After the first target is chosen, later keys move a single selection unless the card
			// hits everyone.
			if (flipped)
				targetUnits = allyUnits;
			if (!useAllUnits) {
				cycleSelection(targetUnits, event);
			}

			// A second action key commits the card.
			if (activeSkillSlot != -1 && isActionKey(event)) {
				// Card 10 is single-use: with a count of 1 it is cleared from position 1 of the
				// owner's row, where slot 0 maps to id 0, slot 1 to id 2 and slot 2 to id 1.
				if (battleTarget == 10) {
					if (activeSlot == 0 && cardCounts[0] == 1) {
						cardTable[0][1] = -1;
						cardCounts[0]--;
					}

					if (activeSlot == 1 && cardCounts[2] == 1) {
						cardTable[2][1] = -1;
						cardCounts[2]--;

					}

					if (activeSlot == 2 && cardCounts[1] == 1) {
						cardTable[1][1] = -1;
						cardCounts[1]--;

					}
				}
				keysBlocked = true;

				for (int i = 0; i < targetUnits.length; i++) {
					targetUnits[i].selected = false;
				}
				battleMusicOn = true;
				screenState = 19;

				// MP is deducted after loadAnimation, still from allyUnits[activeAlly[0]], and
				// only then are both menus dropped.
				beginPhase(58);

				loadAnimation(battleTarget, flipped);
				currentMp[allyUnits[activeAlly[0]].id] -= getCellB(
						battleTarget, 2);
				battleMenu = null;
				skillMenu = null;
				System.gc();
				keysBlocked = false;
				return;
			}
			break;

		}
		case 37: {
			if (battleMenu.openFrames <= 3)
				return;
			battleMenu.onKey(event);
			// Key 7 moves to the next party member and rebuilds the option menu for it.
			if (event == 7) {
				activeUnit++;
				if (activeUnit >= partyList.size) {
					activeUnit = 0;
				}
				openOptionMenu(activeUnit, 0);
				return;
			}
			if (event == 6) {
				activeUnit = 0;
				battleMenu = null;
				partyImages[0] = null;
				partyImages[1] = null;
				System.gc();

				dialogMenu.activate();
				screenState = 16;
				return;
			}
			if (battleMenu.focused) {
				// The action key shows the description of the selected card for two seconds.
				if (event == 5 || event == 53) {
					showTimedMessage(skiTexts[cardTable[((Actor) partyList
							.elementAt(activeUnit)).id][battleMenu.getSelected()]], 2000);
					return;
				}
			}
			break;
		}
		case 38: {
			if (confirmDialog.openFrames <= 3) {
				return;
			}
			confirmDialog.onKey(event);
			break;
		}
		case 75: {
			if (mainMenu.openFrames <= 3) {
				return;
			}
			mainMenu.onKey(event);
			// Left and right set a colour step of -8 or +8 for the selected entry.
			if (event == 3) {
				keyAccepted = true;
				colorStep = -8;
			}
			if (event == 4) {
				keyAccepted = true;
				colorStep = 8;
			}

			if (event == 6) {
				mainMenu = null;
				scrollOffset = 0;
				System.gc();
				pauseMenu.activate();
				screenState = 18;
				return;
			}
			break;
		}

		case 101: {
			// Left and right are turned into up and down for the vertical list.
			if (event == 3)
				event = 1;
			if (event == 4)
				event = 2;
			saveSlots.onKey(event);
			exitChoice = saveSlots.getSelected();

			switch (event) {
			case 5:
			case 7:
			case 53:
				// Choice 0 calls restart(false), choice 1 calls restart(true) only once finished
				// is set, 2 and 3 show optionNames text in a scrollable menu (state 102), and 4
				// opens Settings.
				switch (exitChoice) {
				case 0:
					restart(false);
					break;
				case 1:
					if (!finished)
						break;
					restart(true);
					break;
				case 2:
				case 3: {
					String[] lines = wrapText(optionNames[exitChoice - 2],
							GameCanvas.screenWidth - 30);
					mapMenu = new Menu(null,
							lines, 12, 15, 14, 1, GameCanvas.screenWidth);

					mapMenu.focused = false;
					mapMenu.bordered = false;
					mapMenu.scrollable = true;

					screenState = 102;
					break;
				}
				case 4:
					Settings.open();
					break;
				default:
					break;
				}
				repaint();
				serviceRepaints();
				break;
			case 6:
				screenState = 101;
				break;
			default:
				break;
			}
			return;
		}
		case 102:
			mapMenu.onKey(event);
			if (event == 6) {
				System.gc();
				screenState = 101;
			}
			repaint();
			break;

		case 117:
			endMenu.onKey(event);
			switch (event) {
			case 5:
			case 7:
			case 53:
				spellChoice = endMenu.getSelected();
				// Entry 5 of the spell list returns to the category menu; any other entry opens
				// the shop menu for that spell.
				if (spellChoice == 5) {
					endMenu = null;
					screenState = 125;
					buyMenuB.activate();
					return;
				}
				openShopMenu();
				return;
			case 6:
				// Back from the spell list drops every shop menu and returns to the map.
				buyMenuC = null;

				endMenu = null;
				buyMenuB = null;

				screenState = 11;
				returnState = 11;
				return;
			default:
				return;
			}
		case 120:
			helpMenu.onKey(event);
			if (event == 6) {
				helpMenu = null;
				screenState = 11;
				return;
			}
			break;
		case 121:
			infoMenu.onKey(event);
			if (event == 6) {
				infoMenu = null;
				screenState = 11;
				return;
			}
			break;
		case 122:
			recoverMenu.onKey(event);
			switch (event) {
			case 5:
			case 7:
			case 53: {
				int select = recoverMenu.getSelected();
				switch (select) {
				case 0:
					recoverMenu = null;
					screenState = 11;

					// The full heal applies only if the purchase confirms, and covers every member
					// of partyList.
					if (ConfirmDialog.confirm(2, "\u5168\u5458\u56de\u590d\u8d2d\u4e70\u6210\u529f\uff01")) {
						for (int i = 0; i < partyList.size; i++) {
							byte sid = ((Actor) partyList.elementAt(i)).id;
							currentHp[sid] = maxHp[sid];
						}
					}
					return;
				case 1:
					recoverMenu = null;
					screenState = 11;
					return;
				default:
					break;
				}
				return;
			}
			case 6:
				recoverMenu = null;
				screenState = 11;
				break;
			default:
				break;
			}
			return;
		case 123: {
			// Only the back key is handled here, and it calls restoreState.
			if (event == 6) {
				restoreState();
				return;
			}
			break;
		}
		case 124: {
			buyMenuA.onKey(event);
			switch (event) {
			case 5:
			case 7:
			case 53:
				int select = buyMenuA.getSelected();
				switch (select) {
				case 0:
					buyMenuA = null;
					screenState = 11;

					// The revive purchase sets every member's HP to maxHp and MP to defBonus.
					if (ConfirmDialog.confirm(2, "\u590d\u6d3b\u8d2d\u4e70\u6210\u529f\uff01")) {
						for (int i = 0; i < partyList.size; i++) {
							byte sid = ((Actor) partyList.elementAt(i)).id;
							currentHp[sid] = maxHp[sid];
							currentMp[sid] = defBonus[sid];
						}
					}

					return;
				case 1:

					buyMenuA = null;
					screenState = 11;
					// Choice 1 loads the end script from the resource file.
					loadScriptFile(resources, "/end.s");

					return;
				default:
					break;
				}

				return;
			default:
				break;
			}
			return;
		}

		case 125: {
			buyMenuB.onKey(event);
			switch (event) {
			case 5:
			case 7:
			case 53:
				shopCategory = buyMenuB.getSelected();
				// Category 0 only shows a message, category 2 opens the spell shop, and every
				// other category opens the shop menu.
				if (shopCategory == 0) {
					showTimedMessage("\u8be5\u529f\u80fd\u6682\u672a\u5f00\u653e", 2000);
					return;
				} else if (shopCategory == 2) {
					openSpellShop();
					return;
				}
				openShopMenu();
				return;
			case 6:
				buyMenuB = null;

				screenState = 11;
				returnState = 11;
				return;
			default:
				return;
			}

		}
		case 126: {
			buyMenuC.onKey(event);
			switch (event) {
			case 5:
			case 7:
			case 53:
				int select = buyMenuC.getSelected();
				// Set before any choice runs, so screens opened from here return to this menu.
				returnState = 126;
				switch (select) {
				case 0:
					if (shopCategory == 1) {

						// Category 1 raises attackBonus, defenseBonus and escapeCharges together,
						// once per confirmed purchase.
						if (ConfirmDialog.confirm(2, "\u8f85\u52a9\u6280\u80fd\u8d2d\u4e70\u6210\u529f\uff01")) {
							attackBonus++;
							defenseBonus++;
							escapeCharges++;
						}

						break;
					} else if (shopCategory == 2) {
						boolean isExist = false;
						// Spell choices 0 to 2 teach skills 3, 4 and 6, where slot 0 gives id 2,
						// slot 1 id 1 and slot 2 id 0; containsFlag blocks a second purchase of a
						// skill already held.
						if (spellChoice == 0) {
							// 红叶的法术
							if (activeSlot == 0) {
								isExist = containsFlag((byte) 2, (byte) 3);
							} else if (activeSlot == 1) {
								isExist = containsFlag((byte) 1, (byte) 3);
							} else if (activeSlot == 2) {
								isExist = containsFlag((byte) 0, (byte) 3);
							}

							if (isExist) {
								showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							} else if (ConfirmDialog.confirm(2, "\u6218\u6597\u6cd5\u672f\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 2, (byte) 3, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 1, (byte) 3, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 0, (byte) 3, false);
								}

							}
						}

						if (spellChoice == 1) {
							// 红叶的法术
							if (activeSlot == 0) {
								isExist = containsFlag((byte) 2, (byte) 4);
							} else if (activeSlot == 1) {
								isExist = containsFlag((byte) 1, (byte) 4);
							} else if (activeSlot == 2) {
								isExist = containsFlag((byte) 0, (byte) 4);
							}

							if (isExist) {
								showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							} else if (ConfirmDialog.confirm(2, "\u6218\u6597\u6cd5\u672f\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 2, (byte) 4, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 1, (byte) 4, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 0, (byte) 4, false);
								}

							}

						}

						if (spellChoice == 2) {
							// 红叶的法术
							if (activeSlot == 0) {
								isExist = containsFlag((byte) 2, (byte) 6);
							} else if (activeSlot == 1) {
								isExist = containsFlag((byte) 1, (byte) 6);
							} else if (activeSlot == 2) {
								isExist = containsFlag((byte) 0, (byte) 6);
							}

							if (isExist) {
								showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							} else if (ConfirmDialog.confirm(2, "\u6218\u6597\u6cd5\u672f\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 2, (byte) 6, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 1, (byte) 6, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 0, (byte) 6, false);
								}

							}

						}

						// Spell choices 3 and 4 teach skills 11 and 12 with a different mapping:
						// slot 0 gives id 1, slot 1 id 0 and slot 2 id 2.
						if (spellChoice == 3) {
							// 柳盈风的法术
							if (activeSlot == 0) {
								isExist = containsFlag((byte) 1, (byte) 11);
							} else if (activeSlot == 1) {
								isExist = containsFlag((byte) 0, (byte) 11);
							} else if (activeSlot == 2) {
								isExist = containsFlag((byte) 2, (byte) 11);
							}

							if (isExist) {
								showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							} else if (ConfirmDialog.confirm(2, "\u6218\u6597\u6cd5\u672f\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 1, (byte) 11, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 0, (byte) 11, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 2, (byte) 11, false);
								}

							}

						}

						if (spellChoice == 4) {
							// 柳盈风的法术
							if (activeSlot == 0) {
								isExist = containsFlag((byte) 1, (byte) 12);
							} else if (activeSlot == 1) {
								isExist = containsFlag((byte) 0, (byte) 12);
							} else if (activeSlot == 2) {
								isExist = containsFlag((byte) 2, (byte) 12);
							}

							if (isExist) {
								showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							} else if (ConfirmDialog.confirm(2, "\u6218\u6597\u6cd5\u672f\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 1, (byte) 12, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 0, (byte) 12, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 2, (byte) 12, false);
								}

							}

						}
						break;
					} else if (shopCategory == 3) {

						boolean isExist = false;
						// Category 3 teaches skill 10, where slot 0 gives id 0, slot 1 id 2 and
						// slot 2 id 1.
						if (activeSlot == 0) {
							isExist = containsFlag((byte) 0, (byte) 10);
						} else if (activeSlot == 1) {
							isExist = containsFlag((byte) 2, (byte) 10);
						} else if (activeSlot == 2) {
							isExist = containsFlag((byte) 1, (byte) 10);
						}

						if (isExist) {
							showTimedMessage("\u8be5\u6cd5\u672f\u5df2\u7ecf\u5b58\u5728\uff01", 1000);
							break;
						} else {
							if (ConfirmDialog.confirm(2, "\u7ec8\u6781\u5fc5\u6740\u8d2d\u4e70\u6210\u529f\uff01")) {

								if (activeSlot == 0) {
									learnSkill((byte) 0, (byte) 10, false);
								} else if (activeSlot == 1) {
									learnSkill((byte) 2, (byte) 10, false);
								} else if (activeSlot == 2) {
									learnSkill((byte) 1, (byte) 10, false);
								}

							}
						}

						break;
					} else if (shopCategory == 4) {
						// Category 4 only sets expBoostOn; buying it again changes nothing.
						if (ConfirmDialog.confirm(2, "\u7ecf\u9a8c\u500d\u589e\u8d2d\u4e70\u6210\u529f\uff01")) {
							expBoostOn = true;
						}
					}

					break;

				case 1:
					// Choice 1 shows the selected item's description for three seconds and buys
					// nothing.
					if (shopCategory == 1) {
						showTimedMessage("\u53ef\u907f\u5f00\u654c\u4eba\uff0c\u540c\u65f6\u8f7b\u677e\u5ea6\u8fc7\u67d0\u4e9b\u5173\u5361\uff01",
								3000);
						break;
					} else if (shopCategory == 2) {
						if (spellChoice == 0) {
							showTimedMessage(
									"\u805a\u5929\u5730\u4e4b\u7075\u6c14\u4e8e\u5df1\u8eab\uff0c\u5e76\u77ac\u95f4\u653e\u51fa\u4f24\u654c\u5168\u4f53\u3002\u7ea2\u53f6\u7684\u6cd5\u672f\u3002",
									3000);
						}

						if (spellChoice == 1) {
							showTimedMessage(
									"\u65bd\u6cd5\u8005\u4ee5\u81ea\u8eab\u4e4b\u4fee\u4e3a\u64cd\u7eb5\u81ea\u7136\u4e4b\u529b\uff0c\u4f7f\u98d8\u98d8\u82b1\u74e3\u4ea6\u53ef\u4e3a\u6740\u4eba\u5229\u5668\u3002\u7ea2\u53f6\u7684\u6cd5\u672f\u3002",
									3000);
						}

						if (spellChoice == 2) {
							showTimedMessage("\u4ee5\u79d8\u6cd5\u53ec\u5524\u51fa\u4e5d\u5929\u795e\u9f99\u8f85\u52a9\u4f24\u654c\u3002\u7ea2\u53f6\u7684\u6cd5\u672f\u3002",
									3000);
						}

						if (spellChoice == 3) {
							showTimedMessage(
									"\u501f\u9274\u4e1c\u701b\u5fcd\u672f\u800c\u6f14\u5316\u51fa\u7684\u62db\u5f0f\uff0c\u7528\u6bd2\u70df\u7c89\u5c18\u6740\u654c\u4e8e\u65e0\u58f0\u65e0\u5f62\u3002\u67f3\u76c8\u98ce\u7684\u6cd5\u672f\u3002",
									3000);
						}

						if (spellChoice == 4) {
							showTimedMessage(
									"\u4ee5\u5f3a\u52b2\u7684\u5185\u529b\u55b7\u53d1\u800c\u51fa\uff0c\u538b\u8feb\u7a7a\u6c14\u800c\u5f62\u6210\u7c7b\u4f3c\u5229\u5203\u7684\u6548\u679c\u3002\u67f3\u76c8\u98ce\u7684\u6cd5\u672f\u3002",
									3000);
						}
					} else if (shopCategory == 3) {
						showTimedMessage("\u5cb3\u5343\u4ec7\u7684\u4e0a\u53e4\u7edd\u6280\uff0c\u53ef\u79d2\u6740\u4efb\u4f55\u654c\u4eba\uff01", 3000);
					} else if (shopCategory == 4) {
						showTimedMessage("\u968f\u8fde\u80dc\u573a\u6570\u589e\u52a0\uff0c\u7ecf\u9a8c\u83b7\u5f97\u4e5f\u4f1a\u8d8a\u6765\u8d8a\u5bb9\u6613\uff01", 3000);
					}
					break;

				case 2:

					// Choice 2 goes back to the spell list for category 2 and to the category menu
					// otherwise.
					if (shopCategory == 2) {
						buyMenuC = null;

						screenState = 117;
						endMenu.activate();
					} else {
						buyMenuC = null;

						screenState = 125;
						buyMenuB.activate();
					}

					break;
				default:
					break;
				}
				break;
			case 6:
				// The back key drops both shop menus and returns to the map, resetting
				// returnState.
				buyMenuC = null;
				buyMenuB = null;

				screenState = 11;
				returnState = 11;
				break;
			default:
				break;
			}
			return;
		}
		default:
			break;
		}
	}

}
