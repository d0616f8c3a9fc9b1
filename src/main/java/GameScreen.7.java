/*
 * Runs a turn-based battle and scrolls a tiled map on screen, holding most of the shared battle
 * and UI state in static fields. handleEvent works as the battle's state machine: phase events
 * resolve an ally's action (52, 53, 58) or an enemy's action (54, 55, 59), and events 60 and 57
 * compute rewards and then tear the battle down. Both sides keep front-first action queues
 * (activeAlly, activeEnemy) and standing lists (standingAllies, standingEnemies) that must be shifted together
 * whenever a unit falls. resetBattle releases images and arrays and hands control back to the
 * background music. scrollMap keeps a back buffer as a ring of 16-pixel tile slots and redraws
 * only the strips that the camera has exposed.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle flow, music and map scrolling.
public final class GameScreen extends GameCanvas implements Runnable {

    Image mainImage;
    Image auxImage;
    static boolean paused = false;
    static int cursorIndex2;
    static int hoverSlot;
    static int currentId;
    static int currentSlot2;
    // When set, the background music is restarted the next time it is played.
    public boolean restartMusic;

    // Difficulty and progression thresholds
    public static byte winStreak = 0;
    public static byte streakBonusLow = 10;
    public static byte streakBonusMid = 20;
    public static byte streakBonusHigh = 30;
    public static byte streakBonusMax = 50;

    public static int blinkCounter = 0;
    public static boolean blinkPhase = false;
    public static boolean soundOn2 = false;

    public static boolean dirty2 = false;
    public static boolean battleEnded = false;
    public static byte activeSlot = 0;

    // Shared UI/resources
    static Image[] bgImages;
    public static Image hudHeartImage;
    public static Image hudCoinImage;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image cursorImage2;
    public static Image frameImage;
    public static Image hudStarImage;
    public static Image hudBorderImage;
    public static Image bannerImage; 
    public static boolean backLocked = false;
    int mapLeft;

    public static boolean soundOn;
    int escapeCharges = 1;
	boolean expBoostOn = false;
	static byte gameState;
	public static MidiPlayer bgMusic;
	public static MidiPlayer battleMusic;
	static ResourceLoader currentMap;
	static ResourceLoader  resources;
	
	static byte cachedCount;
	/**
	 * cachedNames and cachedImages are parallel arrays, and only the first cachedCount entries are
	 * searched; unloadImageGroup clears an image row but keeps its name slot.
	 */
	static String[] cachedNames = new  String[GameScreen.cacheCapacity];
	static Image[][] cachedImages = new Image[GameScreen.cacheCapacity][1];
	
	byte  stateAfterSync;
	static int currentPhase;
	boolean attackDone;
	boolean attacking;
	
	static boolean enemyTurn;

	boolean cleanupDone;
	static boolean enemyTurn2;
	boolean defending ;
	boolean isHit;
	int hitsLeft;
	int perHitDamage;
	int targetHead;
	static ObjectList partyList = new ObjectList(3);
	static Actor[] playerUnits;
	static Actor[] enemyUnits;

	// camera
	public static int cameraX;
	public static int cameraY;
	static boolean   flagOne;
	static boolean   flagSideB;  
	static boolean   flagAlt;  
	static boolean   downHeld;
	static boolean inputLocked;
	int animTimer;
	boolean battlePlaying;
	int contactId;
	static Image[] effectImages = new Image[3];
	static Image digitImage;
	public static Random generator = new Random();
	public static String[] itemNames;
	boolean exitAllowed = true;
	static int[] itemCounts;
	/**
	 * Both arrays are indexed by an actor's roleIndex: levelBoost collects experience toward
	 * getUpgradeCost, and unitLevel2 is compared before and after upgradeUnit to detect a
	 * level-up.
	 */
	int[] levelBoost = new int[3];
	int[] unitLevel2 = new int[3];
	/**
	 * Hit points are kept per role rather than per Actor, so every battle reads and writes them
	 * through playerUnits[i].roleIndex; healing is clamped to maxHp.
	 */
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	Menu itemList_loadingOverlay;
	Menu skillMenu;
	Menu loadingOverlay;
	Menu battleMenu;
	Menu escapeMenu;
	public static int[] varValues = {
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,0,
			0, 0, 0, 0, 0,0,0,0,
	};
	/** Tileset image that map tiles are drawn from. */
	Image mapImage;

	/** Number of map columns. */
	int mapCols;

	/** Number of map rows. */
	int mapCols2;
	
	/** Pixel width of one map tile. */
	int tileWidth;

	/** Pixel height of one map tile. */
	int tileHeight;

	/** Image whose size bounds the strips cleared while scrolling. */
	Image tileImage;
	// Set when the whole view must be redrawn.
	public boolean drawEnabled = true;
	int oldCamX;
	int oldCamY;
	public int viewColumn;
	public int viewRow;
	public int viewSize;
	public int deltaX;
	public int deltaY;
	public int tileIndex;
	public int mapWidth;
	public int viewRows;
	/**
	 * Entry i holds the screen column (or row) that buffer slot i currently shows; indexOfColumn
	 * and indexOfRow invert this mapping.
	 */
	public int[] columnOrder;
	public int[] rowOrder;
	int columnOffset;
	int rowOffset;
	/**
	 * Strips are drawn at slot index times 16 pixels with anchor 20, which is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	Graphics backBuffer;
	/**
	 * Both layers are indexed [column][row]; a value of 0 means an empty cell, and any other value
	 * v reads tileXs[v-1] and tileYs[v-1], with ground drawn before objects.
	 */
	byte[][] groundLayer2;
	byte[][] objectLayer;
	public int[] tileXs;
	public int[] tileYs;
	/**
	 * Action queues with the acting unit at index 0; activeAllyIndex and activeEnemyIndex hold the
	 * last used index, -1 means empty, and vacated tail slots are set to -1.
	 */
	public int[] activeAlly;
	public int[] activeEnemy;

	/**
	 * Entry 0 counts the units still standing (it is decremented on each death, and reaching 0
	 * ends the battle), and the following entries list their indices.
	 */
	public int[] standingAllies;
	public int[] standingEnemies;

	public int activeAllyIndex = -1;
	public int activeEnemyIndex = -1;
	public int activeSkillSlot = -1;
	public int enemyTarget = -1;
	
	public static int[] allyActionFlags;
	public int[] enemyActionFlags;
	
	/**
	 * Indexed by slot 0 to 2 and added to Actor.baseX and baseY; event 53 uses them to place the
	 * defeat effect over an enemy's slot.
	 */
	public static final int[] slotOffsetX = { 24, 0, -24 };
	public static final int[] slotOffsetY = { -12, 0, 12 };
	public int animation;

	public boolean hasHelp = false;
	public int messageDelay = 0;

	public boolean hasRewards = true;
	/**
	 * Entry 0 reports the item or gold drop, and entries 1 onward report the experience gained;
	 * altPopupLines carries the level-up lines.
	 */
	public String[] popupLines;
	public String[] altPopupLines;
	public int[] alphaLevels = { 1, 125, 255, };
	public int counter;
	/**
	 * When set, event 53 adds perHitDamage to allies' hp instead of subtracting it from enemies,
	 * and it is cleared at the end of that event.
	 */
	public boolean flipped;
	public boolean[] roleVisible;
	
	public int pendingAttackerIndex = -1;

	/**
	 * When set, event 53 points activeSkillSlot at each living enemy in turn, so every one of them
	 * takes perHitDamage.
	 */
	boolean fireAllFlag = false;

	/**
	 * Dispatches a battle event code, and it may call itself with 60 when the last unit on one
	 * side falls. Phase events chain to each other through beginPhase, and System.gc runs after
	 * every event.
	 */
	public final void handleEvent(int event) {

		// Any pending action is cancelled on every event, and the animation timer is kept only
		// while defending.
		currentPhase = -1;
		if (!defending) animTimer = 0;
		int i;
		switch (event) {
			case 51:
				inputLocked = false;
				break;
			// Ends the front-queued ally's action, and when the ally is not defending it moves
			// straight on to damage resolution.
			case 52:
				attackDone = false;	
				playerUnits[activeAlly[0]].endAction();
				if (!defending ){

					beginPhase(53);
				}
				break;
			// Resolves the front ally's action against the target in activeSkillSlot, or against
			// every target when fireAllFlag or a multi-target heal is in effect.
			case 53:
			{
				animation = -2013265920;
				attacking = false;
				isHit = false;
				if (defending){
					defending = false;
				}
				boolean ko = false;
				
				// hpIndex keeps the original target slot, because fireAllFlag rewrites
				// activeSkillSlot inside the loop below.
				Actor[] targetArray = enemyUnits;
				int hpIndex = activeSkillSlot;
				if (flipped){
					targetArray = playerUnits;
					for ( i = 0; i < playerUnits.length; i++) {
						if (!playerUnits[i].dead){
							// With targetHead 0, the first living ally found redirects i to
							// activeSkillSlot and the loop then breaks, so only that one ally is
							// healed; otherwise every living ally is healed.
							if (targetHead == 0) {
								i = activeSkillSlot;
							}
							byte role = playerUnits[i].roleIndex;

							currentHp[role] += perHitDamage;
							if (currentHp[role] > maxHp[role]) {
								// Clamp to max value
								currentHp[role] = maxHp[role];
							}
							if (targetHead == 0) {
								break;
							}
						}
					}


				}else{
					// Without fireAllFlag the loop stops after the first living enemy, and that
					// pass only damages activeSkillSlot.
					for ( i = 0; i < enemyUnits.length; i++) {
						if (!enemyUnits[i].dead) {

							if (fireAllFlag) {
								// Hit every living enemy in turn
								activeSkillSlot = i;
							}

							enemyUnits[activeSkillSlot].hp -= perHitDamage;

							if (enemyUnits[activeSkillSlot].hp <= 0) {
								ko = true;

								// Mark unit as inactive
								enemyUnits[activeSkillSlot].dead = true;
								// A fallen enemy lowers the standing count; once it reaches 0, the
								// defeat effect spawns, the reward event runs and resolution stops
								// here.
								standingEnemies[0] -= 1;

								if (standingEnemies[0] <= 0){
									// The effect is centred on the slot, for example slot 0 gives
									// baseX + 24 + width/2 and baseY - 12 + height/2.
									spawnEffect(  Actor.baseX+slotOffsetX[activeSkillSlot] + (enemyUnits[activeSkillSlot].width  / 2), Actor.baseY+slotOffsetY[activeSkillSlot] + (enemyUnits[activeSkillSlot].height / 2),
											(40), 20,1,1,
											true );

									handleEvent(60);
									// expBoostOn raises winStreak by one per won battle, which
									// moves later rewards into the higher experience tiers.
									if (expBoostOn) {
										winStreak++;
									}
									return;

								}else{

									// Removes the fallen enemy from the action queue by shifting
									// the later entries left, so that a dead unit never gets a
									// turn.
									int removeIndex = -1;
									for (int j = 0; j <= activeEnemyIndex; j++) {
										if (activeEnemy[j] == activeSkillSlot) {
											removeIndex = j;
											break;
										}
									}

									if (removeIndex >= 0) {
										for (int j = removeIndex; j < activeEnemyIndex; j++) {
											activeEnemy[j] = activeEnemy[j + 1];
										}
										activeEnemy[activeEnemyIndex] = -1;
										activeEnemyIndex--;
									}

									spawnEffect(  Actor.baseX+slotOffsetX[activeSkillSlot] + (enemyUnits[activeSkillSlot].width  / 2), Actor.baseY+slotOffsetY[activeSkillSlot] + (enemyUnits[activeSkillSlot].height / 2),
											(40), 20,1,1,
											true );

									int removeIndex2 = -1;
									// The search covers entries 1 to count+1, because the count
									// has already been decremented while the list still holds the
									// fallen index.
									for (int j = 1; j <= standingEnemies[0]+1; j++) {
										if (standingEnemies[j] == activeSkillSlot) {
											removeIndex2 = j;
											break;
										}
									}

									if (removeIndex2 >= 0) {
										for (int j = removeIndex2; j < standingEnemies[0] + 1; j++) {
											standingEnemies[j] = standingEnemies[j + 1];
										}
									}

									// The old tail entry is set to -1 after the shift, which
									// leaves the list count entries long.
									standingEnemies[standingEnemies[0] + 1] = -1;

								}
							}

							if (!fireAllFlag) {
								break;
							}
						}
					}
				}

				// The acting ally's turn ends, its action flag is cleared and the ally queue moves
				// forward one place.
				if (targetArray[hpIndex].hp > 0 || ko ) {
					playerUnits[activeAlly[0]].acting = false;
					allyActionFlags[playerUnits[activeAlly[0]].roleIndex] = 0;
					for (int j = 0; j < activeAllyIndex; j++) {
						activeAlly[j] = activeAlly[j + 1];
					}
					activeAlly[activeAllyIndex] = -1;

				}

				activeAllyIndex--;
				activeSkillSlot = -1;

				// Every surviving ally's role is shown again once the action resolves.
				for ( i = 0; i < playerUnits.length; i++) {
					if (!playerUnits[i].dead){
						roleVisible[playerUnits[i].roleIndex] = true;
					}
				}

				flipped = false;
				
				inputLocked = false;
				break;
			}
			// Starts the enemy phase by clearing enemyTurn and beginning phase 55.
			case 54:
				System.gc();
				enemyTurn = false;
				beginPhase(55);
				break;
			// Applies the front-queued enemy's attack, subtracting hitsLeft from the hp of the
			// ally in enemyTarget.
			case 55:
			{
				animation = -2013265920;

				// A negative timer on the acting enemy is clamped to 0 before the attack is
				// applied.
				if (enemyUnits[activeEnemy[0]].timer < 0) {
					enemyUnits[activeEnemy[0]].timer = 0;
				}
				boolean allyDied =false;

				byte role ;

				// Damage goes to the hp of the target's role, not to a per-unit value.
				role = playerUnits[enemyTarget].roleIndex;
				enemyTurn2 = false;
				currentHp[role] -= hitsLeft;
				// Hp is clamped at 0, so a fallen ally is stored with 0 and not with a negative
				// value.
				if (currentHp[role] <= 0) {
					currentHp[role] = 0;
					playerUnits[enemyTarget].dead = true;

					standingAllies[0] -= 1;
					// Input stays locked while the battle menus are released.
					inputLocked = true;
					releaseLayers();
					inputLocked = false;


					allyDied = true;
					// When no allies remain standing, the reward event 60 runs and the rest of
					// this event is skipped.
					if (standingAllies[0] <= 0) {
						standingAllies[0] = 0;

						handleEvent(60);

						return;
					}else{

						// Takes the fallen ally out of the action queue and the standing list in
						// the same way event 53 does for enemies.
						int removeIndex = -1;
						for (int k = 0; k <= activeAllyIndex; k++) {
							if (activeAlly[k] == enemyTarget) {
								removeIndex = k;
								break;
							}
						}

						if (removeIndex >= 0) {
							for (int k = removeIndex; k < activeAllyIndex; k++) {
								activeAlly[k] = activeAlly[k + 1];
							}
							activeAlly[activeAllyIndex] = -1;
							activeAllyIndex--;
						}

						int removeIndex2 = -1;
						for (int k = 1; k <= standingAllies[0]+1; k++) {
							if (standingAllies[k] == enemyTarget) {
								removeIndex2 = k;
								break;
							}
						}

						if (removeIndex2 >= 0) {
							for (int k = removeIndex2; k < standingAllies[0] + 1; k++) {
								standingAllies[k] = standingAllies[k + 1];
							}
						}

						standingAllies[standingAllies[0] + 1] = -1;

					}

				}

				// Ends the acting enemy's turn and moves the enemy queue forward one place.
				if (currentHp[role] >= 0 ||allyDied) {

					enemyUnits[activeEnemy[0]].acting = false;
					enemyActionFlags[activeEnemy[0]] = 0;
					for (i = 0; i < activeEnemyIndex; i++) {
						activeEnemy[i] = activeEnemy[i + 1];
					}
					activeEnemy[activeEnemyIndex] = -1;
					activeEnemyIndex--;

				}

				// Every surviving ally's role is shown again after the enemy turn.
				for ( i = 0; i < playerUnits.length; i++) {

					if (!playerUnits[i].dead){
						roleVisible[playerUnits[i].roleIndex] = true;
					}
				}

				enemyTarget = -1;
				inputLocked = false;

				break;
			}case 57:
			{
				// Ends the battle: when allies survive, the level actor is run or removed; when
				// they do not, the state is reset and the end script or the exit menu follows.
				hasRewards = true;
				exitAllowed = true;
				clearMessages();
				if (standingAllies[0] > 0) {

					// A script on the level unit is loaded only while paused; a unit without a
					// script is removed through removeContactActor.
					if (this.contactId >= 0) {
						Actor unit = getUnit(this.contactId);
						if (unit.script != null) {
							if (paused)
								loadScriptFile(currentMap, getUnit(this.contactId).script);

						} else {
							removeContactActor();
						}

					} else {

						removeContactActor();
					}

					paused = false;
					gameState = 11;
					resetUnitStates();
					resetBattle();
					counter = 0;
					this.inputLocked = false;
				} else {
					// After a defeat, units are revived and the battle is torn down before the
					// exit path is chosen.
					resetUnitStates();
					resetBattle();

					counter = 0;
					gameState = 11;
					inputLocked = false;

					// The end script runs when varValues[1] equals 3; otherwise the exit menu
					// opens.
					if (varValues[1] == 3) {
						loadScriptFile(resources, "/end.s");
					} else {
						openExitMenu();
					}
				}
				break;
			}
			// Drops the effect images before the ally damage phase, and event 59 does the same
			// before the enemy damage phase.
			case 58:
				defending = false;
				isHit = true;
				if (effectImages!=null) {
					for (i = 0; i < effectImages.length; ++i)
						effectImages[i] = null;
				}

				System.gc();


				beginPhase(53);
				break;
			case 59:
				cleanupDone=false;
				if (effectImages!=null) {
					for (i = 0; i < effectImages.length; ++i)
						effectImages[i] = null;
				}

				System.gc();



				beginPhase(55);
				break;



			// Builds the reward popup after a win; after a defeat it only sets a short message
			// delay.
			case 60: // reward screen
				inputLocked = true;

				battlePlaying = false;

				hasHelp = true;
				if (standingAllies[0] > 0) {

					// Every enemy's exp is summed; living and fallen enemies both count.
					int totalExp = 0;

					int enemyIdx ;
					int expGain;

					for ( enemyIdx = 0; enemyIdx <enemyUnits.length; enemyIdx++) {
						totalExp += enemyUnits[enemyIdx].exp;
					}

					// Higher winStreak tiers multiply the experience gained
					if(winStreak>=streakBonusLow&&winStreak<streakBonusMid)
					{
						// The base share is the total scaled by a random 100 to 105 percent and
						// split over enemyUnits.length - 1. For example, a total of 120 with a
						// roll of 3 and 4 enemies gives 12360/100 = 123, then 123/3 = 41, and this
						// tier raises it to 41*3/2 = 61.
						expGain = (totalExp*(100+Math.abs(generator.nextInt())%6))/100/(enemyUnits.length-1);
						expGain = expGain * 3 / 2;
					}else	if(winStreak>=streakBonusMid&&winStreak<streakBonusHigh){
						expGain = (totalExp*(100+Math.abs(generator.nextInt())%6))/100/(enemyUnits.length-1);
						expGain*=2;
					}else	if(winStreak>=streakBonusHigh&&winStreak<streakBonusMax){
						expGain = (totalExp*(100+Math.abs(generator.nextInt())%6))/100/(enemyUnits.length-1);
						expGain*=3;
					}else	if(winStreak>=streakBonusMax){
						expGain = (totalExp*(100+Math.abs(generator.nextInt())%6))/100/(enemyUnits.length-1);
						expGain*=5;
					}else{
						expGain = (totalExp*(100+Math.abs(generator.nextInt())%6))/100/(enemyUnits.length-1);
					}

					// The popup has one reward line plus one line per unit in partyList.
					popupLines = new String[partyList.size+1];

					// About one time in three, the drop is 10 gold instead of an item.
					if (Math.abs(generator.nextInt())%3==1) {


						int halfExp =0;

						for (int ax = 0; ax < playerUnits.length; ++ax) {
							halfExp = (int) (playerUnits[ax].exp/2);
						}
						
						if(halfExp/6<=0)
							halfExp = 6;
						
						Math.abs(generator.nextInt()%(halfExp/6));

						addGold(10,false);

						popupLines[0] = "得到金币："+10;

					}else{
						// The base pick lies in 0 to itemCounts.length-3. Unless a second roll
						// comes out as 1 (about a third of the time), it is replaced by 21 plus 0
						// to 5, so for example a 4 gives item 25.
						int itemId=	Math.abs(generator.nextInt()%(itemCounts.length-2));

						if (Math.abs(generator.nextInt()%3)!=1) {
							itemId=21+Math.abs(generator.nextInt()%6);
						}

						itemCounts[itemId] += 1;

						popupLines[0] = "得到："+itemNames[itemId];

					}

					// A single unit gets a plain experience line; with several units each line is
					// prefixed with the unit's name.
					if(playerUnits.length==1)
						popupLines[1] =    "经验："+"+"+expGain ;
					else
						for ( i = 0; i < playerUnits.length; ++i) {
							popupLines[i+1] = playerUnits[i].name + " " + "经验："+"+"+expGain;
					}

					// Collects level-up messages; upgradeUnit is called at most once per role
					// here, and a message is added only if the level actually rose.
					ObjectList levelUps = new ObjectList(10);
					byte   role;
					for (int unitIdx = 0; unitIdx < playerUnits.length; ++unitIdx) {
						role = playerUnits[unitIdx].roleIndex;
						levelBoost[role] += expGain;
						int oldLevel = unitLevel2[role];
						if (levelBoost[role] >= getUpgradeCost(role)) {
						
							upgradeUnit(role);
						}

						String unitName = "";

						if (oldLevel < unitLevel2[role]) {
							if (playerUnits.length > 1)
								unitName = playerUnits[unitIdx].name + " ";

							String levelText = "升级至："+unitLevel2[role];
							levelUps.add(unitName + levelText);
						}
					}

					// The message delay is 10, or 20 when there are level-up lines to show.
					messageDelay = 10;

					if (levelUps.size > 0) {
						altPopupLines = new String[levelUps.size];

						for (i = 0; i < levelUps.size; ++i) {
							altPopupLines[i] = (String) levelUps.get(i);
						}

						messageDelay = 20;
					}
				} else {
					// hasRewards false tells the popup that there is nothing to list after a
					// defeat.
					hasRewards = false;
					messageDelay = 10;
				}

				inputLocked = false;
				break;
		}

		System.gc();
	}

	/**
	 * Battle music is stopped first, so that only one MIDI player is ever active. The restartMusic
	 * flag is consumed here and cleared before the play call.
	 */
	public final void playBackgroundMusic() {

		// Stop battle music if active.
		if (battleMusic != null) {
			battleMusic.stop();
			battleMusic = null;
		}

		// Restart the background music player when requested.
		if (restartMusic && bgMusic != null) {
			bgMusic.stop();
			bgMusic = null;
			bgMusic = new MidiPlayer("/bg.o", "audio/midi", true);
		}

		restartMusic = false;

		// Create the background music player if there is none.
		if (bgMusic == null) {
			bgMusic = new MidiPlayer("/bg.o", "audio/midi", true);
		}

		bgMusic.play();
	}

	/**
	 * The background player is dropped rather than paused, so the next playBackgroundMusic starts
	 * it from a new MidiPlayer; the battle player is reused if it exists.
	 */
	public final void playFightMusic() {
	
		// Stop background music if it is currently playing.
		if (bgMusic != null) {
			bgMusic.stop();
			bgMusic = null;
		}

		// Create the battle music player if there is none.
		if (battleMusic == null) 
			battleMusic = new MidiPlayer("/ft.o", "audio/midi", true);

		battleMusic.play();
	}
	
	/**
	 * Drops the battle menu references so the memory can be reclaimed; it runs while a fallen ally
	 * is processed.
	 */
	public final void releaseLayers() {

		battleMenu = null;
		loadingOverlay = null;
		itemList_loadingOverlay = null;
		skillMenu = null;

		System.gc();
	}
	
	/**
	 * compareTo == 0 means the names are equal; only the first match is cleared. A missing key
	 * does nothing.
	 */
	public final void unloadImageGroup(String cacheKey) {

		int cacheIndex = -1;

		for (int i = 0; i < cachedCount; i++) {
			if (cacheKey.compareTo(cachedNames[i]) == 0) {
				cacheIndex = i;
				break;
			}
		}

		// Only the image row is dropped; the name and cachedCount stay, so the slot can still be
		// found by its key later.
		if (cacheIndex != -1) {
			if (cachedImages[cacheIndex] != null) {
				cachedImages[cacheIndex] = null;
				System.gc();
			}
		}
	}
	
	/**
	 * Enemy image groups must be unloaded before enemyUnits is set to null below, since their keys
	 * are read from the units.
	 */
	public final void resetBattle() {
		
		for (int enemyIdx =  0; enemyIdx < enemyUnits.length; ++enemyIdx) {
			unloadImageGroup(enemyUnits[enemyIdx].imageKey);
		}

		hudHeartImage  = null;
		hudCoinImage  = null;
		logoImage= null;
		cursorImage  = null;
		cursorImage2  = null;
		frameImage  = null;

		hudStarImage  = null;
		hudBorderImage  = null;
		bannerImage= null;

		animation = 0;
		hasHelp = false;
		stateAfterSync = 0;
		drawEnabled = true;
		escapeMenu = null;

		skillMenu = null;

		battleMenu=null;

		digitImage = null;

		activeAlly = null;

		activeEnemy = null;

		standingAllies = null;

		standingEnemies = null;

		roleVisible = null;
		altPopupLines = null;
		pendingAttackerIndex = -1;
		activeAllyIndex = -1;
		activeEnemyIndex = -1;
		activeSkillSlot = -1;
		enemyTarget = -1;

		// Both unit arrays are set to null, so any battle event run after this point would fail
		// until a new battle sets them again.
		enemyUnits = null;
		playerUnits = null;
		System.gc();

		// Leaving a battle always switches back to the background music.
		playBackgroundMusic();

		inputLocked = false;
	}
	
	/**
	 * Revives every actor in partyList for the next battle; a role with 0 hp or less comes back
	 * with 1, and any other hp is kept.
	 */
	public final void resetUnitStates() {
		for (int i = 0; i < partyList.size; i++) {
			((Actor) partyList.get(i)).dead = false;
			byte role = ((Actor) partyList.get(i)).roleIndex;

			// Fallen units come back with one hit point
			if (currentHp[role] <= 0) {
				currentHp[role] = 1;
			}
		}
	}

	/**
	 * Removes the actor whose id is contactId.
	 */
	public final void removeContactActor() {
		removeActorById(contactId);
	}

	/**
	 * Checks the key pairs in a fixed priority and fires only the first matching event, so flagOne
	 * with flagAlt wins over every other pair.
	 */
	public final void handleKeyCombo() {
		
		if (flagOne && flagAlt) {
			
			triggerEvent(5);
			return;
		}
		
		if (flagOne && downHeld) {
			
			triggerEvent(6);
			return;
		}
		
		if (flagSideB && flagAlt) {
			
			triggerEvent(7);
			return;
		}

		if (flagSideB && downHeld) {

			triggerEvent(8);
		}
	}
	
	/**
	 * Returns the buffer slot that currently shows the given screen column, or -1 when there is
	 * none.
	 */
	public final int indexOfColumn(int column) {
		for (int i = 0; i < columnOrder.length; i++) {
			if (columnOrder[i] == column) return i;
		}
		return -1;
	}

	public final int indexOfRow(int row) {
		for (int i = 0; i < rowOrder.length; i++) {
			if (rowOrder[i] == row) return i;
		}
		return -1;
	}

	/**
	 * Draws a region of an image; the parameters are those of
	 * {@link javax.microedition.lcdui.Graphics#drawRegion(Image,int,int,int,int,int,int,int,int) drawRegion()}.
	 */
	public static final void drawImageRegion(Graphics g, Image src,
			int x_src, int y_src, int width, int height,
			int transform, int x_dest, int y_dest, int anchor) {
		g.drawRegion(src, x_src, y_src, width, height, transform,x_dest, y_dest, anchor);
	}

	/**
	 * Keeps the back buffer in step with the camera. After a full redraw, each call draws only the
	 * columns and rows that have come into view since oldCamX and oldCamY.
	 */
	public final void scrollMap() {
		int i;
		int j;
		
		 if(drawEnabled)
				{
			 // The view spans mapWidth+1 columns and viewRows+1 rows, so that a partly visible
			 // tile at each edge still fits in the buffer.
			 columnOrder = new int[ mapWidth+1];	 
			 rowOrder = new int[ viewRows+1];
			 
			  viewSize = columnOrder.length;
			  for (i = 0; i < viewSize; i++)
				  columnOrder[i] = i ;
			  viewSize = rowOrder.length;
			  for (i = 0; i < viewSize; i++)
				  rowOrder[i] = i ;
			  
			  // Unary minus binds tighter than the shift, so the tile column is (-cameraX) >> 4;
			  // for example, a cameraX of -40 gives column 2.
			  viewColumn = -cameraX>>4;
			  viewRow = -cameraY>>4;	
			  
			  // drawMap paints the whole view with the identity slot order set up above.
			  drawMap();
			  oldCamX = viewColumn;
			  oldCamY = viewRow;
			  
				// The whole view was redrawn, so the ring offsets start over
				rowOffset = 0;
				columnOffset = 0;
				drawEnabled = false;
				
				}else{

					// The back buffer is used as a ring: columnOrder/rowOrder map
					// screen tiles to buffer slots, and only the strips that
					// scrolled into view are redrawn.
					deltaX = (-cameraX>>4) - oldCamX;
					// For example, when the camera moves from -32 to -48 the column goes from 2 to
					// 3, so deltaX is 1.
					deltaY = (-cameraY>>4) - oldCamY;
				
				if (deltaX != 0 || deltaY != 0) {
					int slotOffset;
					int mapStrip;
					int stepsRight=0;
					int stepsDown=0;
					int stepsLeft=0;
					int stepsUp=0;
					viewColumn = -cameraX>>4;
					// Column strips use the previous viewRow and rowOrder; the row pass below then
					// fills the newly exposed rows across every column.
					if (deltaX > 0)
					{   
						viewSize = viewRows+1;
						for (j = 0; j < deltaX; j++) 
						{
							// Screen column 0 goes out of view first; for example, with deltaX 1
							// the slot showing column 0 is cleared and reused.
							slotOffset = indexOfColumn(deltaX - 1 - j)<<4;
							// That slot receives the map column that has just entered at the right
							// edge, one column further left for each extra step.
							mapStrip = viewColumn + mapWidth - stepsRight;
							
							// The whole strip is cleared first, so cells outside the map or empty
							// in both layers come out blank.
							backBuffer.fillRect(slotOffset, 0, tileWidth,tileImage.getHeight());
							if (mapStrip >= 0 && mapStrip < mapCols) 
							{
								for (i = 0; i < viewSize; i++) 
								{
									// Rows outside the map are skipped, so cameras near the edges
									// do not index outside the layers.
									if (viewRow+rowOrder[i] >= 0 && viewRow+rowOrder[i] < mapCols2) 
									{
										tileIndex = groundLayer2[mapStrip][viewRow+rowOrder[i]];
										if (tileIndex != 0) 
										{
											drawImageRegion(backBuffer, mapImage,	
													tileXs[tileIndex-1],
													tileYs[tileIndex-1],
													tileWidth,
													tileHeight,
													0, slotOffset, i << 4, 20);
										}
										tileIndex =  objectLayer[mapStrip][viewRow+rowOrder[i]];
										if (tileIndex != 0) 
										{
											drawImageRegion(backBuffer, mapImage,	
													tileXs[tileIndex-1],
													tileYs[tileIndex-1],
													tileWidth,
													tileHeight,
													0, slotOffset, i << 4, 20);
										}
									}
								}
							}
							stepsRight++;
						}
						
						viewSize = columnOrder.length;
						columnOffset = (columnOffset+1) % viewSize;
						for (i = 0; i < viewSize; i++) 
						{
							// The slot order is rotated so that the reused slots now show the
							// rightmost columns; for example, with 11 slots and deltaX 1, value 0
							// becomes 10 and value 1 becomes 0.
							columnOrder[i] = (columnOrder[i]+viewSize - deltaX) % viewSize;
						}
						
						// Records the tile column the buffer now matches, which is the baseline
						// for the next deltaX.
						oldCamX = viewColumn;
					} else if (deltaX < 0){
						
						viewSize = viewRows+1;
						// Runs once per column scrolled in from the left, -deltaX times in all.
						for (j = mapWidth; j > mapWidth + deltaX; j--) 
						{
							
							// The rightmost screen columns leave the view; for example, with
							// deltaX -1 and mapWidth 10 the slot showing column 10 is reused.
							slotOffset = indexOfColumn(mapWidth+deltaX+1+stepsLeft)<<4;
							
							// It is redrawn with the new leftmost map columns, starting at
							// viewColumn.
							mapStrip = viewColumn + stepsLeft;
							
							backBuffer.fillRect(slotOffset, 0, tileWidth,tileImage.getHeight());
							if (mapStrip >= 0 && mapStrip < mapCols) 
							{
								for (i = 0; i < viewSize; i++) 
								{
									if (viewRow+rowOrder[i] >= 0 && viewRow+rowOrder[i] < mapCols2)
									{
										
										tileIndex = groundLayer2[mapStrip][viewRow+rowOrder[i]];
										if (tileIndex != 0) 
										{
											drawImageRegion(backBuffer, mapImage,	
													tileXs[tileIndex-1],
													tileYs[tileIndex-1],
													tileWidth,
													tileHeight,
													0, slotOffset, i<<4, 20);
										}
										tileIndex = objectLayer[mapStrip][viewRow+rowOrder[i]];
										if (tileIndex != 0) 
										{
											drawImageRegion(backBuffer, mapImage,	
													tileXs[tileIndex-1],
													tileYs[tileIndex-1],
													tileWidth,
													tileHeight,
													0, slotOffset, i<<4, 20);
										}
									}
								}
							}
							stepsLeft++;
							
						}
						viewSize = columnOrder.length;

				               columnOffset = (columnOffset+viewSize-1) % viewSize ;
						for (i = 0; i < viewSize; i++)
						{
							// Adding -deltaX moves each slot one step right; for example, with 11
							// slots, value 10 becomes 0 and the reused slot becomes the left edge.
							columnOrder[i] = (columnOrder[i]-deltaX) % viewSize;
						}
						oldCamX = viewColumn;
					}
					
					// viewRow is updated only now, so the row strips below are drawn against the
					// column order that has just been rotated.
					viewRow = -cameraY>>4;	

					// Row scrolling mirrors the column case: the top rows leave and their slots
					// are redrawn with the rows entering at the bottom.
					if (deltaY > 0){
						viewSize = mapWidth+1;
						for (j = 0; j < deltaY; j++) {
							
							slotOffset = indexOfRow(deltaY-1 - j)<<4;
							// The new bottom map row is viewRow + viewRows, one row further up for
							// each extra step.
							mapStrip = viewRow + viewRows - stepsDown;
							
							backBuffer.fillRect(0, slotOffset, tileImage.getWidth(),tileHeight);
							if (mapStrip >= 0 && mapStrip < mapCols2) 
							{
								for (i = 0; i < viewSize; i++) {
									if (viewColumn + columnOrder[i] >= 0 && viewColumn + columnOrder[i] < mapCols) {
										
										tileIndex = groundLayer2[viewColumn + columnOrder[i]][mapStrip];
										if (tileIndex  != 0) 
										{
											drawImageRegion(backBuffer, mapImage,	tileXs[tileIndex-1], tileYs[tileIndex-1],tileWidth,tileHeight,	0, i<<4,slotOffset, 20);
										}
										
										tileIndex = objectLayer[viewColumn + columnOrder[i]][mapStrip];
										if (tileIndex  != 0) {
											drawImageRegion(backBuffer, mapImage,	tileXs[tileIndex-1], tileYs[tileIndex-1],	tileWidth,tileHeight,	0,i<<4,slotOffset, 20);
										}
									}
								}
							}
							stepsDown++;
						}
						
						viewSize = rowOrder.length;
						rowOffset = (rowOffset+ 1) % viewSize;
						for (i = 0; i < viewSize; i++) {
							// The row slot order is rotated the same way as the columns, so the
							// reused slots map to the bottom rows.
							rowOrder[i] = (rowOrder[i]+viewSize - deltaY) %  viewSize;
						}
						oldCamY = viewRow;
					} else if (deltaY < 0){
						viewSize = mapWidth+1;
						
						for (j = viewRows; j > viewRows + deltaY; j--) {
							// When scrolling up, the bottom rows leave the view and their slots
							// are redrawn with the rows entering at the top, starting at viewRow.
							slotOffset = indexOfRow(viewRows + deltaY + 1+stepsUp)<<4;
							mapStrip = viewRow + stepsUp;
							
							backBuffer.fillRect(0, slotOffset, tileImage.getWidth(),tileHeight);
							if (mapStrip >= 0 && mapStrip < mapCols2) {
								for (i = 0; i < viewSize; i++) {
									if (viewColumn + columnOrder[i] >= 0 && viewColumn + columnOrder[i] < mapCols) {
										
										tileIndex = groundLayer2[viewColumn + columnOrder[i]][mapStrip];
										if (tileIndex  != 0) {
											drawImageRegion(backBuffer, mapImage,	tileXs[tileIndex-1]  , tileYs[tileIndex-1] ,tileWidth,tileHeight,0, i<<4,slotOffset, 20);
										}
										
										tileIndex = objectLayer[viewColumn + columnOrder[i]][mapStrip];
										if (tileIndex  != 0) {
											drawImageRegion(backBuffer, mapImage,
													tileXs[tileIndex-1], tileYs[tileIndex-1],	tileWidth,tileHeight,0,i<<4,slotOffset, 20);
										}
									}
								}
							}
							stepsUp++;
							
						}
						
						viewSize = rowOrder.length;
						rowOffset = (rowOffset+viewSize-1) % viewSize ;
						for (i = 0; i < viewSize; i++) {
							// Adding -deltaY moves each row slot down one or more places, and the
							// modulo wraps the bottom slot round to the top.
							rowOrder[i] = (rowOrder[i]-deltaY) % viewSize;
						}
						
						oldCamY = viewRow;
					}
				}
			}
	}

}
