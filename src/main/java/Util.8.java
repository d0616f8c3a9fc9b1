/*
 * Runs the tile-map side of the game and sets up battles. It moves the hero and other actors with
 * collision checks, scrolls the map once the hero passes the screen centre, opens dialogs and
 * choice menus, and builds battle rosters. The methods share static state: actorList,
 * actionSprites, the scroll offsets mapOffsetX and mapHeight, screenState and gameMode. Most of
 * them finish by setting screenState and calling setMode. canMove relies on tileIndexAt,
 * isWalkable and the loaded collisionMap. moveHeroDirection relies on isHeroPastCenter and
 * scrollMapBy. initGame must run first, because it creates imageCache, which later methods clear.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Util extends Draw
	implements Runnable
{

	static int          frameCounter;
	static int          frameIndex;
	static boolean             paused = false;
	static int          currentTrack;
	static int fadeStep;
	public static boolean       	keyPressed[] = new boolean[5];
	public static byte                moveSpeed = 10;
	public static byte                gapMedium = 20;
	public  static int                 blinkCounter = 0;
	public  static boolean              soundOn = false;
	public  static byte                bannerIndex = 0;
	public  static boolean               battleOver2 = false;
	boolean                   fireHeld2;
	boolean                   dialogOpen2;
	public static boolean               canExit = false;
	static Image                skillIcons[];
	static Image                itemIcons[];
	Image               background;
	Image buttonImage;

	public static int                 score;
	public static boolean  isBoosted = false;
	public static boolean autoMode = false;
	public static boolean challengeMode = false;
	public static boolean isBoss = false;

	public static boolean  autoAttack = false;
	int            cursorX;
	public static boolean             cursorMoved;
	int                 attackBonus = 1;

	// Skill names
	static final String fightSkillNames[] = {
		"\u7075\u52A8\u516B\u65B9", "\u5929\u5973\u6563\u82B1", "\u795E\u9F99\u4E5D\u8F6C", "\u8FF7\u96FE\u6C89\u4E91", "\u8840\u6740\u529F", "\u8FD4\u56DE"
	};
	int                 hpMax;
	int                 animFrame;
	int                 offsetX;
	int                 offsetY;
	// Color composer labels
	static final String colorLabels[] = {
		"\u7EA2\uFF1A", "\u7EFF\uFF1A", "\u84DD\uFF1A", "\u97F3\u6548\uFF1A", "\u6062\u590D\u9ED8\u8BA4\u503C"
	};
	// SMS reply labels
	static final String smsOptions[] = {
		"\u53D1\u77ED\u4FE1\u56DE\u590D", "\u8FD8\u662F\u7B97\u4E86\u5427"
	};
	static final String armorOffOptions[] = {
		"\u53D6\u6D88\u85E4\u8513\u7532", "\u6682\u65F6\u4E0D\u53D6\u6D88"
	};
	static final String armorOnOptions[] = {
		"\u5F00\u542F\u85E4\u8513\u7532", "\u6682\u65F6\u4E0D\u5F00\u542F"
	};
	static final String swordStopItems[] = {
		"\u505C\u6B62\u9A6D\u5251\u672F", "\u7EE7\u7EED\u9A6D\u5251\u672F"
	};
	static final String swordUseItems[] = {
		"\u4F7F\u7528\u9A6D\u5251\u672F", "\u73B0\u5728\u4E0D\u4F7F\u7528"
	};
	static final String healItems[] = {
		"\u6062\u590D\u6B63\u5E38\u8EAB", "\u6682\u65F6\u4E0D\u6062\u590D"
	};
	static final String shrinkItems[] = {
		"\u4F7F\u7528\u7F29\u9AA8\u529F", "\u6682\u65F6\u4E0D\u4F7F\u7528"
	};
	// Battle command labels
	static final String battleActionItems[] = {
		"\u653B\u51FB", "\u6280\u80FD", "\u9632\u5FA1", "\u7269\u54C1", "\u9003\u8DD1"
	};
	// On / off labels
	static final String onOffItems[] = {
		"\u5F00", "\u5173"
	};
	static byte         screenState;
	public static SoundPlayer audio;
	Image               armImages[][] = new Image[3][1];
	static PackedArchive       eventScript;
	static PackedArchive       resourceLoader;
	byte                attackType;
	static Actor       playerSprite;
	/**
	 * Every actor on the map, searched by level through indexOfSpriteById. Index 0 is special in
	 * canMove: it is checked for collision even when onRight is set, and bumping into it can start
	 * the mode-3 branch.
	 */
	static ObjectList           actorList = new ObjectList(30);
	/**
	 * Actors that addSprite created with onRight set. loadBattleScene builds activeEnemies from
	 * this list.
	 */
	static ObjectList           actionSprites = new ObjectList(3);
	static Actor       activeEnemies[];
	static Actor       enemyMembers[];
	/**
	 * Horizontal scroll offset of the map in pixels. scrollMapBy keeps it at or below zero, and
	 * isOnScreen uses its absolute value as the left edge of the view.
	 */
	public static int           mapOffsetX;
	/**
	 * Despite its name, this is the vertical scroll offset, the counterpart of mapOffsetX.
	 * scrollMapBy, initMap and isOnScreen all treat it as an offset, not as a size.
	 */
	public static int           mapHeight;
	String              dialogLines[];
	static boolean             inputLocked;
	int                 activeIndex;
	boolean                   blocked;
	static Image               hpImage;
	public static int           frameCounter2;
	String currentScene = new String(" ");
	int                 charIndex;
	int                 cursorCol;
	int                 cursorRow;
	int                 boxX;
	int                 boxY;
	int                 boxW;
	int                 boxH;
	byte                boxLayer;
	public static Random random = new Random();
	public static String                itemNames[];
	static boolean             battleActive;
	int                 energy = 30;
	static int                 itemCounts[];
	int                 defenseValues[] = new int[3];
	static int                 hpMax2[] = new int[3];
	static int                 defenseBonus[] = new int[3];
	static int                 agilityBase[] = new int[3];
	static int                 baseAttributes[] = new int[3];
	int                 critValues[] = new int[3];
	int                 dodgeValues[] = new int[3];
	ListMenu            colorMenu;
	ListMenu            buyMenu;
	ListMenu            dialogMenu;
	ListMenu    battleMenu2;
	ListMenu            confirmMenu;
	ListMenu            confirmButton;
	ListMenu            cancelButton;
	static String              messageLines[];
	String              currentMap;
	int                 dialogDelay;
	int                 dialogTimer;
	int                 dialogIndex = 0;
	boolean                   clearBackground;
	int                 offsetX2;
	int                 offsetY2;
	int                 replayLength;
	static int                 currentNpcId;
	static String              bannerLines[];
	int                 enemyX;
	int                 enemyY;
	int                 enemyHp;
	String              enemyTitle;
	private static int                 currentResourceId;
	/**
	 * Created with capacity 90 in initGame. changeScreen and loadBattleScene clear it, so they
	 * must not run before initGame.
	 */
	private static ObjectList           imageCache;
	byte                collisionMap[];
	Image               mapTiles;
	/**
	 * Number of bytes per tile that isWalkable checks for a negative value.
	 */
	byte                collisionLayers = 2;
	int                 mapWidth;
	int                 mapHeight2;
	int                 tileWidth;
	int                 tileHeight;
	Image                backBuffer;
	public boolean                   isSoundEnabled = true;
	public static int                 gameMode;
	public int          activeUnitIndex[];
	public  int          enemyOrder[];
	public  int          enemiesAlive[];
	public  int          heroesAlive[];
	public  int          animFrames[];
	public  static int          damageTable[];
	public  int          enemyCharge[];
	public  int                 cursorTileX;
	public  int                 cursorTileY;
	public  int                 cursorDir;
	public  int                 frameTime;
	public  int                 animState;
	public  ObjectList    effectList = new ObjectList(20);
	/**
	 * Five skill slots per character. learnSkill writes at saveSlotInfo[c] + 1, so with a counter
	 * of 0 the first learned skill lands in slot 1. Further skills are dropped once that index
	 * would reach 5.
	 */
	public byte          saveFlags[][] = new byte[3][5];
	public byte          saveSlotInfo[] = new byte[3];
	public boolean                   isShopOpen;
	public static byte          musicFlags[] = new byte[2];
	public int                 bannerTimer;
	public  boolean      enemyDefeated[];
	public boolean                isFlashing;
	public boolean                isShaking;
	public static boolean                isSoundPlaying;
	public static Sprite                 cursorSprite;
	public static int                 resourceIndex = 0;

	// Checks whether the actor can take its next step: map bounds, collision tiles and other visible actors.
	private boolean canMove(Actor actor)
	{
		// Reset on every call. It is set true only when a map tile blocks the move; actor overlaps
		// return false and leave it false.
		blocked = false;
		int cX = 0;
		// sX and sY are the drawn body box, position plus drawOffset, and are used for the tile
		// and actor probes. oX and oY are the raw position, used only for the map-bounds test.
		int sX = actor.posX + actor.drawOffsetX;
		int sY = actor.posY + actor.drawOffsetY;
		int oX = actor.posX;
		int oY = actor.posY;
		// States 1 to 4 shift the probe by moveSpeed: 1 goes to +Y, 2 to −X, 3 to −Y and 4 to +X.
		// Any other state tests the current spot.
		switch(actor.state)
		{
		default:
			break;

		case 1: // '\001'
			sY += actor.moveSpeed;
			oY += actor.moveSpeed;
			break;

		case 2: // '\002'
			sX -= actor.moveSpeed;
			oX -= actor.moveSpeed;
			break;

		case 3: // '\003'
			sY -= actor.moveSpeed;
			oY -= actor.moveSpeed;
			break;

		case 4: // '\004'
			sX += actor.moveSpeed;
			oX += actor.moveSpeed;
			break;
		}
		// Strict bounds against the map's pixel size. With 20 tiles of 16 pixels (320) and an
		// actor width of 16, oX may be at most 303.
		if(oX >= 0 && oY >= 0 && oX + actor.width < mapWidth * tileWidth && oY + actor.height < mapHeight2 * tileHeight)
		{
			// Nine probe points are tested: the four corners, the four edge midpoints and the
			// centre of the body box. Any probe on an unwalkable tile stops the move.
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth / 2, sY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth / 2, sY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX, sY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth, sY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX, sY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth, sY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth, sY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX, sY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(sX + actor.bodyWidth / 2, sY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			int free = 1;
			for(int index = 0; index < actorList.size; index++)
			{
				Actor actor2;
				// Skips the moving actor itself, actors outside the current view, and onRight
				// actors unless they sit at index 0.
				if((!(actor2 = (Actor)actorList.get(index)).onRight || index <= 0) && !actor2.equals(actor) && isOnScreen((Actor)actorList.get(index)))
				{
					if(actor2.contains(sX, sY))
						free = 0;
					else
					if(actor2.contains(sX + actor.bodyWidth, sY))
						free = 0;
					else
					if(actor2.contains(sX, sY + actor.bodyHeight))
						free = 0;
					else
					if(actor2.contains(sX + actor.bodyWidth, sY + actor.bodyHeight))
						free = 0;
					else
					if(actor2.contains(sX + actor.bodyWidth / 2, sY + actor.bodyHeight / 2))
						free = 0;
					if(free == 0)
					{
						// A selected non-player actor with positive defense that runs into the
						// actor at index 0, while gameMode is 5 and no battle menu exists, becomes
						// activeIndex through its level. Its imagePathAlt script runs when the
						// player's defense is positive, and the game switches to mode 3.
						if(!actor.equals(playerSprite) && index == 0 && actor.selected && actor.defense > 0 && gameMode == 5 && battleMenu2 == null)
						{
							activeIndex = actor.level;
							if(playerSprite.defense > 0)
								loadScript(eventScript, actor.imagePathAlt);
							setMode(3);
						}
						// When the player bumps into another actor, that actor's level becomes
						// activeIndex. If it is ready, it receives the player's state through
						// setAction before the same script and mode-3 switch.
						if(actor.equals(playerSprite))
						{
							activeIndex = actor2.level;
							if(findSpriteById(activeIndex) != null && gameMode == 5 && battleMenu2 == null)
							{
								if(findSpriteById(activeIndex).ready)
								{
									findSpriteById(activeIndex).setAction(playerSprite.state);
									if(playerSprite.defense > 0)
										loadScript(eventScript, findSpriteById(activeIndex).imagePathAlt);
									setMode(3);
								}
							}
						}
						// Any actor overlap refuses the move, whether or not an event was started.
						return false;
					}
				}
			}
			return true;
		} else
		{
			// Leaving the map clears activeIndex only when the moving actor's level is 0.
			if(actor.level == 0)
				activeIndex = -1;
			return false;
		}
	}
	private void updateSoundLabel()
	{
		// Rebuilds menu item 3 from the label text plus an on/off word. A musicFlags[0] value of
		// zero picks the second onOffItems entry. colorMenu must already exist.
		String label = onOffItems[0];
		if(musicFlags[0] == 0)
			label = onOffItems[1];
		colorLabels[3] = "\u97F3\u6548\uFF1A";
		colorMenu.items[3] = new StringBuffer().append(colorLabels[3]).append(label).toString();
	}
	// With a chance of one in chance, sets the actor to a random state from 5 to 8.
	private static void randomizeState(Actor actor, int chance)
	{
		int state = 0;
		// nextInt() % chance may be negative, but only zero passes, so the chance is about one in
		// chance whatever the sign. A chance of 0 would throw ArithmeticException.
		if(random.nextInt() % chance == 0)
			state = Math.abs(random.nextInt() % 4) + 5;
		switch(state)
		{
		case 5: // '\005'
			actor.setState(5);
			return;

		case 6: // '\006'
			actor.setState(6);
			return;

		case 7: // '\007'
			actor.setState(7);
			break;

		case 8: // '\b'
			actor.setState(8);
			return;

		default:
			break;
		}
	}
	/**
	 * Nudges a ready, hittable actor one step. Vertical steps use half of moveSpeed, so moveSpeed
	 * 10 moves 5 pixels up or down and 10 sideways. stepCount rises even for an unknown direction.
	 */
	private static void pushActor(Actor actor, byte direction)
	{
		if(actor.ready && actor.hittable)
		{
			switch(direction)
			{
			case 1: // '\001'
				actor.posY += actor.moveSpeed / 2;
				break;

			case 2: // '\002'
				actor.posX -= actor.moveSpeed;
				break;

			case 3: // '\003'
				actor.posY -= actor.moveSpeed / 2;
				break;

			case 4: // '\004'
				actor.posX += actor.moveSpeed;
				break;

			default:
				break;
			}
			actor.stepCount++;
		}
	}
	// Collision data starts at offset 4, two bytes per tile; a tile is walkable when none of its layers is negative.
	private boolean isWalkable(int tile)
	{
		try
		{
			// A zero first byte marks the tile unwalkable without checking the layers.
			if(collisionMap[tile * 2 + 4] == 0)
				return false;
			for(int layer = 0; layer < collisionLayers; layer++)
				if(collisionMap[tile * 2 + layer + 4] < 0)
					return false;

			return true;
		}
		catch(Exception e1)
		{
			// An index outside the collision data, such as a negative tile, counts as walkable.
			return true;
		}
	}
	private int tileIndexAt(int x, int y)
	{
		// Row-major tile index. With 16×16 tiles and mapWidth 20, the point (35, 50) is row 3,
		// column 2, giving tile 62.
		return y / tileHeight * mapWidth + x / tileWidth;
	}
	private static boolean isOnScreen(Actor actor)
	{
		// Overlap test against a screen-sized view starting at the absolute scroll offsets. With
		// the strict comparisons, an actor that only touches the view edge counts as off screen.
		if(actor.posX + actor.width > Math.abs(mapOffsetX) && actor.posY + actor.height > Math.abs(mapHeight) && actor.posX < Math.abs(mapOffsetX) + screenWidth && actor.posY < Math.abs(mapHeight) + screenHeight)
			return true;
		else
			return false;
	}
	/**
	 * Uses the hero's screen-space centre (offsetX/offsetY). For directions 2 and 3 it is true
	 * once that centre is at or past half the screen. For 4 and 1 it is true once the centre is at
	 * or before half. Any other direction gives true. With screenWidth 240, offsetX 100 and width
	 * 24, the centre is 112, so direction 2 gives false.
	 */
	private static boolean isHeroPastCenter(int direction)
	{
		int sprX = playerSprite.offsetX + playerSprite.width / 2;
		int spY = playerSprite.offsetY + playerSprite.height / 2;
		int hW = screenWidth / 2;
		int hH = screenHeight / 2;
		if(direction == 2)
		{
			if(sprX < hW)
				return false;
			else
				return true;
		}
		if(direction == 4)
		{
			if(sprX > hW)
				return false;
			else
				return true;
		}
		if(direction == 3)
		{
			if(spY < hH)
				return false;
			else
				return true;
		}
		if(direction == 1)
		{
			if(spY > hH)
				return false;
			else
				return true;
		} else
		{
			return true;
		}
	}
	/**
	 * Returns null when no actor has this level, or when the list lookup throws.
	 */
	private Actor findSpriteById(int id)
	{
		try
		{
			int i2;
			if((i2 = indexOfSpriteById(id)) < 0)
				return null;
			else
				return (Actor)actorList.get(i2);
		}
		catch(Exception e2)
		{
			return null;
		}
	}
	/**
	 * Linear search on the level field. It returns the first match or −1.
	 */
	private static int indexOfSpriteById(int id)
	{
		for(int i2 = 0; i2 < actorList.size; i2++)
			if(((Actor)actorList.get(i2)).level == id)
				return i2;

		return -1;
	}
	/**
	 * Shifts the map scroll and the shared offsetX/offsetY by the same amount. It returns false,
	 * changing nothing, when the map edge stops the scroll. Vertical scrolls use half the amount.
	 * Unknown directions return true without scrolling.
	 */
	private boolean scrollMapBy(int direction, int amount)
	{
		int s2 = amount;
		switch(direction)
		{
		case 1: // '\001'
			if(mapHeight + s2 / 2 <= 0)
			{
				mapHeight += s2 / 2;
				offsetY += s2 / 2;
				return true;
			} else
			{
				return false;
			}

		case 2: // '\002'
			// With screenWidth 240 and a 480-pixel-wide map the limit is −240, so at −232 a scroll
			// of 10 would reach −242 and is refused.
			if(mapOffsetX - amount > screenWidth - mapWidth * tileWidth)
			{
				mapOffsetX -= amount;
				offsetX -= amount;
				return true;
			} else
			{
				return false;
			}

		case 3: // '\003'
			if(mapHeight - s2 / 2 > screenHeight - mapHeight2 * tileHeight - s2 / 2)
			{
				mapHeight -= s2 / 2;
				offsetY -= s2 / 2;
				return true;
			} else
			{
				return false;
			}

		case 4: // '\004'
			if(mapOffsetX + amount <= 0)
			{
				mapOffsetX += amount;
				offsetX += amount;
				return true;
			} else
			{
				return false;
			}

		default:
			return true;
		}
	}
	/**
	 * Scrolls the map when the hero is past the centre and the map can still move. Otherwise the
	 * hero itself moves, kept within the screen rectangle.
	 */
	private void moveHeroDirection(int direction)
	{
		if(isHeroPastCenter(direction))
		{
			if(scrollMapBy(direction, playerSprite.moveSpeed))
				playerSprite.step(direction);
			else
				playerSprite.move(direction, 0, 0, screenWidth, screenHeight);
		} else
		{
			playerSprite.move(direction, 0, 0, screenWidth, screenHeight);
		}
	}
	/**
	 * Saves the target tile and the hero's facing, resets the scroll to zero, then replays hero
	 * steps with advance() until the target pixel is covered. Each loop counts by moveSpeed, or by
	 * half of it vertically to match scrollMapBy, not by the actual distance moved. A moveSpeed
	 * below 2 makes the vertical counter stop advancing. Example: mapX 5, tileWidth 16, moveSpeed
	 * 8 and posX 0 give ten horizontal steps.
	 */
	private void initMap(int mapX, int mapY)
	{
		cursorTileX = mapX;
		cursorTileY = mapY;
		cursorDir = playerSprite.state;
		resetCursor();
		mapHeight = 0;
		mapOffsetX = 0;
		playerSprite.reset();
		for(int i2 = playerSprite.posX; i2 < mapX * tileWidth; i2 += playerSprite.moveSpeed)
		{
			moveHeroDirection(2);
			advance();
		}

		for(int i2 = playerSprite.posY; i2 < mapY * tileHeight; i2 += playerSprite.moveSpeed / 2)
		{
			moveHeroDirection(3);
			advance();
		}

	}
	private void showMessage(String title, String message)
	{
		dialogIndex = 0;
		currentMap = title;
		// Wraps the text to 30 pixels less than the screen width. The reset dialogIndex starts the
		// display at the first line.
		messageLines = wrapText(message, screenWidth - 30);
		screenState = 12;
		setMode(4);
	}
	private void showSpeech(String message, int showTime)
	{
		// Keeps the screenState that was active before the speech box in attackType.
		attackType = screenState;
		dialogDelay = showTime;
		dialogTimer = 0;
		clearBackground = false;
		bannerLines = wrapText(message, screenWidth - 40);
		// Centres the box vertically at 17 pixels per line. With screenHeight 320 and 3 lines, its
		// top is (320 − 51) / 2 = 134.
		dialogMenu = new ListMenu(null, bannerLines, 8, (screenHeight - bannerLines.length * 17) / 2, bannerLines.length, 1, screenWidth - 26);
		dialogMenu.enabled = false;
		screenState = 14;
		setMode(4);
	}
	private void setNpcState(int state, int range)
	{
		offsetX2 = state;
		offsetY2 = 0;
		// The actor for currentNpcId must be in actorList, since its moveSpeed is read before any
		// check. Its speed must be non-zero for the division below.
		int sS = findSpriteById(currentNpcId).moveSpeed;
		if(currentNpcId != 0)
			findSpriteById(currentNpcId).state = (byte)state;
		// Number of frames to replay: with tileWidth 16, speed 4 and range 3, this gives 3 × 4 − 1
		// = 11.
		replayLength = range * (tileWidth / sS) - 1;
		battleActive = true;
		setMode(4);
	}
	private void openConfirmMenu()
	{
		// Copies the labels so the menu holds its own array, not the static one.
		String sternItems[] = new String[smsOptions.length];
		for(int i2 = 0; i2 < smsOptions.length; i2++)
			sternItems[i2] = smsOptions[i2];

		confirmMenu = new ListMenu(null, sternItems, 0, 40, 2, 1, 88);
		screenState = 122;
	}
	private void openSwordMenu()
	{
		// bannerIndex chooses the label pair: 0, 1 or 2. Other values leave confirmButton as it
		// was.
		if(bannerIndex == 0)
		{
			String tItmes[] = new String[swordStopItems.length];
			for(int i2 = 0; i2 < swordStopItems.length; i2++)
				tItmes[i2] = swordStopItems[i2];

			confirmButton = new ListMenu(null, tItmes, 0, 40, 2, 1, 88);
		}
		if(bannerIndex == 1)
		{
			String tItmes[] = new String[healItems.length];
			for(int i2 = 0; i2 < healItems.length; i2++)
				tItmes[i2] = healItems[i2];

			confirmButton = new ListMenu(null, tItmes, 0, 40, 2, 1, 88);
		} else
		if(bannerIndex == 2)
		{
			String tIMes[] = new String[armorOffOptions.length];
			for(int i2 = 0; i2 < armorOffOptions.length; i2++)
				tIMes[i2] = armorOffOptions[i2];

			confirmButton = new ListMenu(null, tIMes, 0, 40, 2, 1, 88);
		}
		screenState = 121;
	}
	private void openHatMenu()
	{
		// Same selection by bannerIndex as openSwordMenu, but it fills cancelButton and ends in
		// screenState 120.
		if(bannerIndex == 0)
		{
			String i2Items[] = new String[swordUseItems.length];
			for(int i2 = 0; i2 < swordUseItems.length; i2++)
				i2Items[i2] = swordUseItems[i2];

			cancelButton = new ListMenu(null, i2Items, 0, 40, 2, 1, 88);
		}
		if(bannerIndex == 1)
		{
			String i2Items[] = new String[shrinkItems.length];
			for(int i2 = 0; i2 < shrinkItems.length; i2++)
				i2Items[i2] = shrinkItems[i2];

			cancelButton = new ListMenu(null, i2Items, 0, 40, 2, 1, 88);
		}
		if(bannerIndex == 2)
		{
			String tItems[] = new String[armorOnOptions.length];
			for(int i2 = 0; i2 < armorOnOptions.length; i2++)
				tItems[i2] = armorOnOptions[i2];

			cancelButton = new ListMenu(null, tItems, 0, 40, 2, 1, 88);
		}
		screenState = 120;
	}
	private void changeScreen(int locationMode)
	{
		// Modes 0 and 1 release scene resources; any other value goes to useSkill instead.
		if(locationMode != 0 && locationMode != 1)
		{
			useSkill();
		} else
		{
			currentScene = " ";
			mapTiles = null;
			dialogLines = null;
			confirmMenu = null;
			background = null;
			buttonImage = null;
			itemIcons = null;
			skillIcons = null;
			confirmButton = null;
			cancelButton = null;
			buyMenu = null;
			enemyTitle = null;
			clearImageCache();
			collisionMap = null;
			cursorSprite = null;
			backBuffer = null;
			// The references are dropped before System.gc() so the images and map data can be
			// reclaimed.
			System.gc();
			imageCache.clear();
			currentResourceId = -1;
			resourceIndex = 0;
			// Mode 0 rewinds the audio and reloads at once. Mode 1 only sets isShaking, leaving
			// the reload for later.
			if(locationMode == 0)
			{
				if(audio != null)
					SoundPlayer.rewind();
				isShaking = false;
				loadResources2();
			} else
			{
				isShaking = true;
			}
		}
		System.out.println(Runtime.getRuntime().freeMemory());
	}
	private void addGold(int goldAmount, boolean showMessage)
	{
		// The amount is added to energy, and the optional speech box shows it for 800.
		energy += goldAmount;
		if(showMessage)
			showSpeech((new StringBuffer().append("\u5F97\u5230\uFF1A").append(String.valueOf(goldAmount))).append("\u91D1\u5E01").toString(), 800);
	}
	private Actor addSprite(int type, int state, int tileX, int tileY, boolean onRight, boolean ready, String script, String dialog)
	{
		// charIndex grows on every call and becomes the new actor's id.
		charIndex++;
		setMode(4);
		Actor actor;
		(actor = new Actor(type, charIndex)).setState(state);
		actor.hittable = true;
		actor.onRight = onRight;
		actor.ready = ready;
		actor.imagePathAlt = script;
		actor.imagePathExtra = dialog;
		actor.posX = tileX * tileWidth;
		actor.posY = tileY * tileHeight;
		// When isFlashing is set and the new actor covers a corner of the player's saved box, it
		// is moved one tile down. If canMove rejects that spot, it is moved to one tile above its
		// original spot instead.
		if(isFlashing && (actor.contains(boxX + playerSprite.drawOffsetX, boxY + playerSprite.drawOffsetY) || actor.contains(boxX + playerSprite.drawOffsetX, boxY + playerSprite.drawOffsetY + playerSprite.bodyHeight) || actor.contains(boxX + playerSprite.drawOffsetX + playerSprite.bodyWidth, boxY + playerSprite.drawOffsetY + playerSprite.bodyHeight) || actor.contains(boxX + playerSprite.drawOffsetX + playerSprite.bodyWidth, boxY + playerSprite.drawOffsetY)))
		{
			actor.posY += tileHeight;
			if(!canMove(actor))
				actor.posY -= tileHeight * 2;
			else
			if(!canMove(actor))
				actor.posX += tileWidth;
			else
			if(!canMove(actor))
				actor.posX -= tileWidth * 2;
		}
		// For onRight actors of type 1 or 2, variable R1 or R2 goes from 0 to 1. finishLoading
		// later raises 1 to 2.
		if(onRight)
			if(type == 1)
			{
				if(getVariableValue("R1") == 0)
					setVariable("R1", 1);
			} else
			if(type == 2 && getVariableValue("R2") == 0)
				setVariable("R2", 1);
		actor.setState(state);
		actorList.add(actor);
		if(actor.onRight)
			actionSprites.add(actor);
		setMode(3);
		return actor;
	}
	private void startEvent(int enemyX, int enemyY, int enemyHP)
	{
		// Input stays locked until enterRoom clears inputLocked.
		inputLocked = true;
		this.enemyX = enemyX;
		this.enemyY = enemyY;
		enemyHp = enemyHP;
		screenState = 15;
		setMode(4);
	}
	private void loadBattleScene()
	{
		screenState = 19;
		isSoundPlaying = false;
		frameTime = 0;
		setMode(5);
		imageCache.clear();
		effectList.clear();
		try
		{
			// A failed load of the HP image is ignored, so hpImage may stay as it was.
			hpImage = resourceLoader.loadImage("/hp.i");
		}
		catch(Exception e2) { }
		animState = -2013265920;
		int s = 0;
		int j = 0;
		int k = 0;
		Actor sprite;
		// If the actor from activeIndex exists and paused is set, the roster has bannerTimer + 3
		// members. The first takes that actor's type and the rest take animFrames[0]. With
		// bannerTimer 0 the ids are −1, −2 and −3.
		if((sprite = findSpriteById(activeIndex)) != null && paused)
		{
			int sS = -1 * (bannerTimer + 3);
			enemyMembers = new Actor[-1 * sS];
			for(int j2 = -1; j2 >= sS; j2--)
				if(j2 == -1)
				{
					enemyMembers[s] = new Actor(sprite.type, j2);
					s++;
				} else
				{
					enemyMembers[s] = new Actor(animFrames[0], j2);
					s++;
				}

		} else
		{
			int sS;
			// The random size is 1 to 3 members, and 1 is raised to 3, so a random roster always
			// has 2 or 3 members with types drawn from animFrames.
			if((sS = -1 * (Math.abs(Util.random.nextInt() % 3) + 1)) == -1)
				sS = -3;
			enemyMembers = new Actor[-1 * sS];
			for(int j2 = -1; j2 >= sS; j2--)
			{
				int iE = Math.abs(Util.random.nextInt() % animFrames.length);
				enemyMembers[s] = new Actor(animFrames[iE], j2);
				s++;
			}

		}
		int aCount = actionSprites.size;
		activeUnitIndex = new int[aCount];
		activeEnemies = new Actor[aCount];
		enemyOrder = new int[enemyMembers.length];
		damageTable = new int[3];
		enemyDefeated = new boolean[3];
		for(int i1 = 0; i1 < 3; i1++)
		{
			// Starts each value at two thirds of baseAttributes, rounded down: 30 becomes 20.
			damageTable[i1] = baseAttributes[i1] * 2 / 3;
			enemyDefeated[i1] = true;
		}

		for(int i2 = 0; i2 < aCount; i2++)
		{
			int sS = i2;
			// Slot i takes the action sprite whose type equals i, or else the one at index i. Each
			// gets the image name "/a" plus (type + 1) plus ".i".
			for(int iA = 0; iA < aCount; iA++)
				if(i2 == ((Actor)actionSprites.get(iA)).type)
				{
					sS = iA;
					break;
				}

			activeEnemies[i2] = (Actor)actionSprites.get(sS);
			activeUnitIndex[i2] = -1;
			activeEnemies[i2].hasSign = false;
			activeEnemies[i2].imageName = (new StringBuffer().append("/a").append(activeEnemies[i2].type + 1).append(".i").toString());
		}

		enemyCharge = new int[enemyMembers.length];
		for(int i2 = 0; i2 < enemyMembers.length; i2++)
		{
			enemyOrder[i2] = -1;
			enemyCharge[i2] = 0;
			enemyMembers[i2].hasSign = false;
		}

		// Element 0 holds the count and the rest list indices 0 to n − 1. Two action sprites give
		// [2, 0, 1]. heroesAlive below is built the same way from enemyMembers.
		enemiesAlive = new int[aCount + 1];
		for(int i2 = 0; i2 < enemiesAlive.length; i2++)
			if(i2 == 0)
				enemiesAlive[i2] = aCount;
			else
				enemiesAlive[i2] = i2 - 1;

		heroesAlive = new int[enemyMembers.length + 1];
		for(int i2 = 0; i2 < heroesAlive.length; i2++)
			if(i2 == 0)
				heroesAlive[i2] = enemyMembers.length;
			else
				heroesAlive[i2] = i2 - 1;

		// Called only after every battle array exists.
		setPhase(-1);
	}
	private void initBattleMenu()
	{
		// Cuts fight.i into 16×15 frames for one row of five 25-pixel cells, 47 pixels above the
		// screen bottom, labelled with battleActionItems.
		battleMenu2 = new ListMenu(Draw.splitFrames(resourceLoader.loadImage("/fight.i"), 16, 15, -1), 20, screenHeight - 47, 1, 5);
		battleMenu2.itemDescs = battleActionItems;
		battleMenu2.cellWidth = 25;
		battleMenu2.cellHeight = 25;
		battleMenu2.centerHorizontally();
		battleMenu2.drawFrame = true;
		battleMenu2.activate();
		battleMenu2.enabled = true;
	}
	private void removeSprite(int id)
	{
		// activeIndex is cleared even when no actor matches the id.
		activeIndex = -1;
		int i2;
		if((i2 = indexOfSpriteById(id)) < 0)
			return;
		actorList.remove(i2);
	}
	private void learnSkill(byte charId, byte skillId, boolean showMessage)
	{
		byte bId = charId;
		int sIIndex = saveSlotInfo[bId];
		sIIndex++;
		if(sIIndex < saveFlags[bId].length)
		{
			saveFlags[bId][sIIndex] = skillId;
			saveSlotInfo[bId]++;
		}
		if(showMessage)
			showSpeech((new StringBuffer().append("\u638C\u63E1\uFF1A").append(skillNames[skillId]).toString()), 1000);
	}
	private void addItem(int itemIndex, boolean showMessage)
	{
		// Indexes outside itemCounts are ignored silently, with no message.
		if(itemIndex < 0 || itemIndex >= itemCounts.length)
		{
			return;
		} else
		{
			itemCounts[itemIndex]++;
			if(showMessage)
				showSpeech((new StringBuffer().append("\u5F97\u5230\uFF1A").append(itemNames[itemIndex]).toString()), 1000);
			return;
		}
	}
	private void applySkillEffect(int heroIdx, int skillId, int effectType, int level)
	{
		// Applies only when the hero's defenseValues entry reaches the item's attribute 4. The
		// bonus is level times one attribute: level 2 with attribute 5 at 15 adds 30 to hpMax2.
		// Types 0 and 3 both raise dodge, and unknown types change nothing.
		if(skillId < 0 || skillId >= itemCounts.length)
			return;
		if(defenseValues[heroIdx] >= getItemAttribute(skillId, 4))
			switch(effectType)
			{
			case 0: // '\0'
			case 3: // '\003'
				dodgeValues[heroIdx] += level * getItemAttribute(skillId, 8);
				break;

			case 1: // '\001'
				hpMax2[heroIdx] += level * getItemAttribute(skillId, 5);
				break;

			case 2: // '\002'
				critValues[heroIdx] += level * getItemAttribute(skillId, 7);
				defenseBonus[heroIdx] += level * getItemAttribute(skillId, 6);
				break;

			case 4: // '\004'
				agilityBase[heroIdx] += level * getItemAttribute(skillId, 9);
				break;
			}
	}
	private void enterRoom(String roomName)
	{
		screenState = 9;
		inputLocked = false;
		if(playerSprite != null)
			playerSprite.frame = 7;
		enemyTitle = roomName;
		frameCounter2 = 0;
		// The unsigned shift makes the value non-negative, so the image is r0, r1 or r2. It is
		// split into six equal-width frames stored in armImages[0].
		int rN = (random.nextInt() >>> 1) % 3;
		Image rImg = resourceLoader.loadImage((new StringBuffer().append("/r").append(rN).append(".i").toString()));
		armImages[0] = Draw.splitFrames(rImg, rImg.getWidth() / 6, rImg.getHeight(), -1);
		isShopOpen = false;
		isSoundEnabled = true;
	}
	private void finishLoading()
	{
		// Restores the player position, facing and scroll offsets from the fields used as a
		// snapshot while isFlashing was set.
		if(isFlashing)
		{
			isFlashing = false;
			mapOffsetX = cursorCol;
			mapHeight = cursorRow;
			playerSprite.posX = boxX;
			playerSprite.posY = boxY;
			playerSprite.offsetX = boxW;
			playerSprite.offsetY = boxH;
			playerSprite.state = boxLayer;
			offsetX = hpMax;
			offsetY = animFrame;
		}
		// Raises R1 and R2 from 1 to 2, completing the step that addSprite starts.
		if(getVariableValue("R1") == 1)
			setVariable("R1", 2);
		if(getVariableValue("R2") == 1)
			setVariable("R2", 2);
		screenState = 11;
		System.out.println("loadFinish");
	}
	private void initGame()
	{
		// Created before anything else, because changeScreen and loadBattleScene clear it.
		imageCache = new ObjectList(90);
		for(int i2 = 0; i2 < gameVariables.length; i2++)
			gameVariables[i2] = 0;

		loadScript(resourceLoader, "/var.s");
		gameMode = 3;
		// Blocks, calling step() until something it runs sets gameMode to 5.
		do
		{
			if(gameMode == 5)
				break;
			step();
		} while(true);
	}

}
