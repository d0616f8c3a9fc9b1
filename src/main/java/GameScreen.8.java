/*
 * Draws every frame of the game's main canvas, choosing what to draw from the static gameState.
 * The scene states draw a wrapping tile map, sprites, depth-sorted actors and overlays such as
 * fades, flashes, arcs, a spotlight, a radar and the HUD. Later states add menus, battle and
 * dialog panels, a unit status sheet, a typewriter text page, a splash image and a save-slot title
 * screen. paint runs four switch statements in a fixed order, so one state can draw in more than
 * one of them and later layers land on top. paint also advances counters and can change gameState,
 * so the paint rate sets the speed of fades, reveals and typing.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the screen's state in fields, many of them static so other code can read and set them, and
 * draws that state in paint and drawMapLayer.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    Image backImage;
    Image bannerImage2;
    int frameIndex;
    int cursorIndex;
    static int frameTick;
    static int cursorIndex2;
    /**
     * Win-streak count that paint checks against streakBonusLow, streakBonusMid, streakBonusHigh and streakBonusMax
     * to show each experience-multiplier message once; state 19 also draws it as text when
     * expBoostOn is set.
     */
    public static byte winStreak = 0;
    /**
     * streakBonusLow, streakBonusMid, streakBonusHigh and streakBonusMax are the streak thresholds 10, 20, 30 and
     * 50 named in the messages that paint shows when they are reached.
     */
    public static byte streakBonusLow = 10;
    public static byte streakBonusMid = 20;
    public static byte streakBonusHigh = 30;
    public static byte streakBonusMax = 50;
    /**
     * Picks which of iconFrames[0..2] paint draws at (6,6) over the HUD; any other value draws no
     * icon.
     */
    public static byte activeSlot = 0;
    /**
     * shownAt10 and shownAt20 are static, while shownAt30 and shownAt50 are per instance, so only
     * the first two stay set across GameScreen objects.
     */
    public static boolean shownAt10 = false;
    public static boolean shownAt20 = false;
    boolean shownAt30;
    boolean shownAt50;
    static Image[] iconFrames;
    Image backgroundImage;
    Image hudImage;
    /**
     * While true and gameState is not 15, backgroundImage is drawn over the player and bobs by
     * animTick % 5, that is 0 to 4 pixels.
     */
    public static boolean smallForm = false;
    /**
     * In the dialog portrait, a kind-0 actor is drawn at x -4 rather than 6 while this is true.
     */
    public static boolean battleLocked = false;
    boolean expBoostOn = false;
    public int actionCounter;
    boolean countFrames;
    int spriteCount = 0;
    /**
     * spriteImages, spriteX and spriteY are parallel arrays; paint draws the first spriteCount
     * entries above the map, offset by cursorX and cursorY.
     */
    static Image[] spriteImages = new Image[spriteCapacity];
    static int[] spriteX = new int[spriteCapacity];
    static int[] spriteY = new int[spriteCapacity];
    int cursorX;
    int cursorY;
    /**
     * Selects what paint draws; paint itself sets it to 14 when a fire-tile dialog opens and to 3
     * through setGameState at fire step 5.
     */
    static byte gameState;
    /**
     * Added to animElapsed on each battle-dialog frame and compared with animTimeout, so it must
     * use the same time unit as the 4500 timeout.
     */
    public static int frameDelta;
    static Image numberImage;
    static Image adImage;
    Image lightImage;
    Image bannerImage3;
    Image effectImage;
    Image alertImage;
    Image backgroundImage2;
    Image menuImage;
    Image[] buttonImages = new Image[4];
    Image[][] buttonImages2 = new Image[3][1];
    int frameCounter;
    /**
     * Supplies loadImage for the ball and fire images loaded at fire step 5.
     */
    static ResourceLoader currentMap;
    /**
     * Colour constants in 0xRRGGBB form, passed to Graphics.setColor and to the outline colour of
     * drawOutlinedString.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    /**
     * Remembers the state that opened a dialog; paint compares it with 16 for states 22 and 23,
     * with 19 for the battle view, and with 19 or 32 to pick which menu to reset when a timed
     * dialog closes.
     */
    byte openerState;
    static Actor player;
    /**
     * Actors drawn in the scene; paint sorts them by bottom edge every frame before drawing.
     */
    static ObjectList spriteList = new ObjectList(30);
    /**
     * Units indexed by activeUnit; each entry's name is shown in the battle tab and status sheet,
     * and its kind picks the column of the stat arrays.
     */
    static ObjectList partyList = new ObjectList(3);
    /**
     * cameraX and cameraY are added to world coordinates to get screen coordinates for arcs,
     * waypoints, fire tiles and actors.
     */
    public static int cameraX;
    public static int cameraY;
    boolean battleMusicOn;
    /**
     * Shared tick used modulo 3 or 5 for small bobbing offsets; the typing page sets it to 0 each
     * frame.
     */
    public static int animTick;
    public static Random random = new Random();
    boolean spotlightActive;
    boolean leftDone;
    int menuIndex;
    int coinCount = 30;
    public int activeUnit = 0;
    /**
     * These stat arrays are indexed by actor kind (0 to 2), as read by the status sheet in state
     * 20.
     */
    int[] attackBonus2 = new int[3];
    int[] unitLevels = new int[3];
    static int[] currentHp = new int[3];
    static int[] maxHp = new int[3];
    static int[] currentMp = new int[3];
    static int[] defBonus = new int[3];
    static int[] chargeRate = new int[3];
    int[] attackStat = new int[3];
    int[] defenseStat = new int[3];
    Menu inventoryMenu;
    Menu mainMenu;
    Menu groundLayer;
    Menu dialogMenu;
    Menu pauseMenu;
    Menu battleDialog;
    Menu skillMenu;
    Menu confirmDialog;
    Menu menuD;
    Menu infoMenu;
    Menu helpMenu;
    Menu armyMenu;
    Menu loadingOverlay;
    Menu battleMenu;
    Menu mapMenu;
    Menu saveSlots;
    Menu escapeMenu;
    Menu buyMenuA;
    Menu buyMenuB;
    Menu buyMenuC;
    Menu endMenu;
    /**
     * Dialog text lines for state 12, shown two at a time starting at dialogTimer.
     */
    static String[] menuLabels2;
    String dialogTitle;
    int markerOffset;
    int animTimeout;
    int animElapsed;
    int dialogTimer = 0;
    boolean animating;
    static String[] hintTexts;
    String mapName;
    /**
     * Progress count for the loading bar in state 9, divided by loadTotal; fire step 5 sets it
     * back to 0.
     */
    private static int fireTimer;
    /**
     * When null the loading bar and its runner are not drawn; fire step 5 clears it and adds "m".
     */
    private static ObjectList scriptLines;
    /**
     * Tile size in pixels; every world-to-tile conversion in paint divides by these, which is why
     * paint draws the scene only when both are nonzero.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Pre-drawn map image that drawMapLayer blits up to four times to show a wrapped view.
     */
    Image tileImage;
    /**
     * Set only in drawMapLayer's four-quadrant case: the wrap seam (clipRight, clipBottom) and the
     * shifted image origin (clipLeft, clipTop).
     */
    int clipRight;
    int clipBottom;
    int clipLeft;
    int clipTop;
    int scrollTileX;
    int scrollTileY;
    int drawX;
    int drawY;
    public int mapWidth;
    public int viewRows;
    /**
     * Tile column and row where the tile image wraps; drawMapLayer copies them into scrollTileX
     * and scrollTileY.
     */
    int columnOffset;
    int rowOffset;
    /**
     * ARGB colour passed to fillAlphaRect as the battle backdrop, sized to tileImage.
     */
    public int battleBgColor;
    /**
     * Animations added by the bonus particle spawner and drawn at the end of every scene frame.
     */
    public ObjectList effectList = new ObjectList(20);
    public boolean hasHelp = false;
    /**
     * Alpha byte for the white fade at the end of a typing page; adding 8 to a byte wraps 120 to
     * -128, and the high byte of fadeLevel << 24 then keeps rising, so alpha goes 0x78, 0x80, 0x88
     * and up to 0xF8, after which -8 is set to -1 and alpha stays at 0xFF.
     */
    public byte fadeLevel;
    public boolean typing = false;
    /**
     * One-based page number into pageTexts and charPositions; every access uses pageIndex - 1.
     */
    public int pageIndex;
    /**
     * originX and originY place the inner half-ellipse of size marginX by marginY that the arcs
     * surround.
     */
    public int originX;
    public int originY;
    /**
     * Parallel arrays of half-ellipse bounds and colours in world coordinates, drawn when
     * arcsVisible is set.
     */
    public int[] arcX;
    public int[] arcY;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColors;
    /**
     * Index of the arc to outline, or -1 for none; only 0 to 6 are drawn.
     */
    public int ringCount = -1;
    public boolean arcsVisible;
    public boolean signVisible;
    int marginX = 48;
    int marginY = 64;
    /**
     * gridColumnsX and gridRowsY are 26 paired tile coordinates; gridTargets and gridHits hold
     * indexes into both.
     */
    public int[] gridColumnsX = {21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12,
            12, 11, 11, 12};
    public int[] gridRowsY = {21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15,
            16, 16, 17, 18};
    /**
     * For each of the seven pieces, the position index where it is drawn while its gridFlags entry
     * is false.
     */
    public int[] gridTargets = {19, 11, 6, 3, 22, 25, 15};
    /**
     * waypointX (columns) and waypointY (rows) give seven paired tiles; paint links them with
     * white lines and balls, and rings the one the player stands on.
     */
    public int[] waypointX = {21, 19, 17, 15, 14, 12, 12};
    public int[] waypointY = {19, 19, 18, 17, 15, 16, 18};
    /**
     * Piece order used to pick which flagged pieces are drawn at their gridHits positions.
     */
    public int[] gridOrder = {0, 1, 2, 3, 4, 5, 6};
    /**
     * fireXs and fireYs are five paired tiles where fire frames appear one at a time.
     */
    public int[] fireXs = {14, 18, 20, 22, 24};
    public int[] fireYs = {10, 12, 13, 14, 15};
    /**
     * For each piece, the position index where it is drawn once its gridFlags entry is true.
     */
    public int[] gridHits;
    public boolean[] gridFlags;
    /**
     * When it equals the last position index (25), paint draws the last activeSlots pieces of
     * gridOrder rather than the first.
     */
    public int currentSlot = -1;
    public int slotCount = 7;
    public int activeSlots = 0;
    public Image[] frameStrip;
    public boolean gridActive;
    /**
     * Counts the first paints of panel states: for frames 0 and 1 only a 20 by 20 box is drawn,
     * and the full content follows from the third frame.
     */
    public int panelOpenFrames;
    /**
     * Page texts that the typing screen reveals one character per frame in 8-character lines.
     */
    public String[] pageTexts;
    /**
     * Characters shown so far on each page; line = value / 8 and column = value % 8.
     */
    public int[] charPositions;
    /**
     * Off-screen image the typing screen draws into and then copies to the screen.
     */
    public Image introBuffer;
    public int lineIndex = 0;
    public int charIndex = 0;
    /**
     * Frames counted after a page is fully typed; the fade starts at 20 * pageIndex.
     */
    public int pageDelay;
    /**
     * First visible line once typing passes the fifth line.
     */
    public int lineScroll;
    /**
     * flashFrame counts up to flashFrames while flashing, and the screen is filled white on odd
     * frames until then.
     */
    public int flashFrames;
    public int flashFrame;
    boolean flashing;
    /**
     * With autoMoved set, paint shows (timeLimit - timeElapsed) / 10 as the remaining time; 95
     * elapsed of 300 shows 20.
     */
    public int timeLimit;
    public int timeElapsed;
    boolean autoMoved;
    /**
     * Enables the radar in the top right; arrowOffsetX and arrowOffsetY shift the marker, and
     * arrowX and arrowY are recomputed each frame.
     */
    public boolean showArrow;
    public int arrowOffsetX;
    public int arrowOffsetY;
    public int arrowX;
    public int arrowY;
    public Image arrowImageTwo;
    /**
     * When 2, kind-0 actors also advance animCounter while drawn; kinds 1 and 2 always do.
     */
    public int heroMode;
    /**
     * Denominator of the loading bar; at 0 or below state 9 draws only a black screen.
     */
    public int loadTotal;
    /**
     * darkAlpha rises by 2 on even frames until it reaches darkAlphaMax, and is used as the alpha of
     * a dark overlay; darkAlphaMax 0 turns the fade off.
     */
    public int darkAlpha;
    public int darkAlphaMax;
    /**
     * Chooses the particle pattern (1 or 2) added to effectList every eighth frame; 0 adds none.
     */
    public int bonusCount;
    public int effectCount;
    public Image[] effectImages2;
    /**
     * Frames waited before scrolling one line on the typing page; after 7 it scrolls.
     */
    public int waitFrames;
    /**
     * When set, the waypoint path is drawn; fire step 5 loads it.
     */
    public Image ballImage;
    /**
     * Two frames shown at tile (16,17), swapped each time fireStep changes.
     */
    public Image[] fireImages;
    /**
     * Fire animation frames, alternated every frame at each revealed fire tile.
     */
    public Image[] altFrames;
    /**
     * Number of fire tiles revealed, raised every eighth frame and capped at fireXs.length.
     */
    public int fireIndex;
    /**
     * Counts each time the player steps onto or off tile (16,17); steps 1 and 3 (mod 6) open
     * dialogs, and step 5 loads the path and fire images.
     */
    public int fireStep;
    /**
     * True while the player stands on the fire tile, so each arrival and departure counts as one
     * step.
     */
    public boolean onFireTile;
    public String[] fireDialogLines;
    public String[] fireTextLines;
    /**
     * Set on each fireStep change and cleared by the action it causes, so each step acts once.
     */
    public boolean fireDirty;
    public boolean bannerShown;

    /**
     * Draws the pre-drawn map so the view can wrap at tile column scrollTileX and row scrollTileY,
     * splitting the screen at the seam into one, two or four clipped blits. Anchor 20 is
     * Graphics.TOP | LEFT, and tiles are 16 pixels, hence the shifts by 4.
     */
    public final void drawMapLayer(Graphics g) {
        // Keeps only the sub-tile part of the camera: the arithmetic shift floors, so drawX is
        // always in -15..0. cameraX -37 gives -37 + 32 = -5, and cameraX 5 gives 5 - 16 = -11.
        this.drawX = cameraX + (-cameraX >> 4 << 4);
        this.drawY = cameraY + (-cameraY >> 4 << 4);
        this.scrollTileX = this.columnOffset;
        this.scrollTileY = this.rowOffset;
        // With no wrap offset the image is drawn once at the sub-tile offset.
        if (this.scrollTileX == 0 && this.scrollTileY == 0) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(this.tileImage, this.drawX, this.drawY, 20);
        } else if (this.scrollTileY == 0) {
            // The shift binds looser than + and -, so this is (mapWidth + 1 - scrollTileX) * 16;
            // with mapWidth 15 and scrollTileX 4 the seam is 192 pixels plus drawX.
            int splitX = this.mapWidth + 1 - this.scrollTileX << 4;
            splitX += this.drawX;
            g.setClip(0, 0, splitX, GameCanvas.screenHeight);
            // Left part: the image is shifted left by scrollTileX tiles so its columns from the
            // wrap onward fill the space up to the seam.
            g.drawImage(this.tileImage, this.drawX - (this.scrollTileX << 4), this.drawY, 20);
            // Right part: the image's own left edge starts at the seam, filling the rest of the
            // screen with the wrapped columns.
            g.setClip(splitX, 0, GameCanvas.screenWidth - splitX, GameCanvas.screenHeight);
            g.drawImage(this.tileImage, splitX, this.drawY, 20);
        } else if (this.scrollTileX == 0) {
            // Same split vertically, using viewRows and scrollTileY.
            int splitY = this.viewRows + 1 - this.scrollTileY << 4;
            splitY += this.drawY;
            g.setClip(0, 0, GameCanvas.screenWidth, splitY);
            g.drawImage(this.tileImage, this.drawX, this.drawY - (this.scrollTileY << 4), 20);
            g.setClip(0, splitY, GameCanvas.screenWidth, GameCanvas.screenHeight - splitY);
            g.drawImage(this.tileImage, this.drawX, splitY, 20);
        } else {
            // Both offsets are set, so four blits cover the top-left, top-right, bottom-left and
            // bottom-right quadrants around the seam point.
            this.clipRight = this.mapWidth + 1 - this.scrollTileX << 4;
            this.clipRight += this.drawX;
            this.clipBottom = this.viewRows + 1 - this.scrollTileY << 4;
            this.clipBottom += this.drawY;
            this.clipLeft = this.drawX - (this.scrollTileX << 4);
            this.clipTop = this.drawY - (this.scrollTileY << 4);
            g.setClip(0, 0, this.clipRight, this.clipBottom);
            g.drawImage(this.tileImage, this.clipLeft, this.clipTop, 20);
            g.setClip(this.clipRight, 0, GameCanvas.screenWidth - this.clipRight, this.clipBottom);
            g.drawImage(this.tileImage, this.clipRight, this.clipTop, 20);
            g.setClip(0, this.clipBottom, this.clipRight, GameCanvas.screenHeight - this.clipBottom);
            g.drawImage(this.tileImage, this.clipLeft, this.clipBottom, 20);
            g.setClip(this.clipRight, this.clipBottom, GameCanvas.screenWidth - this.clipRight,
                    GameCanvas.screenHeight - this.clipBottom);
            g.drawImage(this.tileImage, this.clipRight, this.clipBottom, 20);
        }
        // Restores the full clip so later drawing in paint is not cut at the seam.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws one frame in four gameState switches and updates the timers they use, so each call
     * also moves animations on by one step.
     */
    public final void paint(Graphics g) {
        g.setFont(GameCanvas.gameFont);
        // States that show the map scene with overlays and the HUD; state 123 below is the pause
        // screen.
        switch (gameState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
            case 117:
            case 120:
            case 121:
            case 122:
            case 124:
            case 125:
            case 126:
                // Every eighth frame while bonusCount is set, a new Animation of effectCount
                // particles is added; patterns 1 and 2 differ only in the values passed to
                // setParticle.
                if (this.bonusCount > 0 && this.frameCounter % 8 == 0) {
                    if (this.bonusCount == 1) {
                        Animation particles = new Animation(this.effectImages2, this.effectCount, 0);
                        for (int index = 0; index < this.effectCount; ++index) {
                            // nextInt can be negative, hence Math.abs; side is 0..3, where 0
                            // starts the particle up to 63 pixels past the left edge, 3 starts it
                            // past the right edge, and 1 or 2 keep the random x across the width.
                            int startX = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            int side;
                            if ((side = Math.abs(random.nextInt() % 4)) == 0) {
                                startX = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                startX = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            // The third argument is nextInt % 30 - 30, so -59..-1, and the fourth
                            // is -1..-3.
                            particles.setParticle(index, startX, random.nextInt() % 30 - 30,
                                    -(Math.abs(random.nextInt() % 3) + 1), 8, GameCanvas.screenHeight / 2);
                        }
                        this.effectList.add(particles);
                    } else if (this.bonusCount == 2) {
                        Animation particles = new Animation(this.effectImages2, this.effectCount, 0);
                        for (int index = 0; index < this.effectCount; ++index) {
                            int startX = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            int side;
                            if ((side = Math.abs(random.nextInt() % 4)) == 0) {
                                startX = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                startX = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            // Here the third argument is -29..0, the fourth -2..2, and the fifth
                            // alternates 4 and 3 by index parity.
                            particles.setParticle(index, startX, -1 * Math.abs(random.nextInt() % 30),
                                    random.nextInt() % 3, 4 - index % 2, GameCanvas.screenHeight / 2);
                        }
                        this.effectList.add(particles);
                    }
                }
                // States 22 and 23 draw the scene only when openerState is 16; all other listed
                // states always do.
                if ((gameState != 23 && gameState != 22) || this.openerState == 16) {
                    // Any exception while drawing the scene or effects is dropped, so the rest of
                    // that layer is skipped for the frame while the overlays after the catch still
                    // draw.
                    try {
                        // Nonzero tile sizes guard the many divisions by tileWidth and tileHeight
                        // below.
                        if (this.tileWidth != 0 && this.tileHeight != 0 && gameState != 9) {
                            g.setColor(0);
                            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // scrollMap runs each frame before drawMapLayer, which reads
                            // columnOffset and rowOffset.
                            this.scrollMap();
                            this.drawMapLayer(g);

                            for (int index = 0; index < this.spriteCount; ++index) {
                                GameCanvas.drawImageAt(g, spriteImages[index], spriteX[index] + this.cursorX,
                                        spriteY[index] + this.cursorY);
                            }

                            int fadeAlpha = 0;

                            // The dark overlay's alpha is darkAlpha. With darkAlphaMax 100 it climbs
                            // by 2 every other frame and reaches 100 after about 100 frames;
                            // fadeAlpha copies it, capped at 120, to slide the banner.
                            if (this.darkAlphaMax != 0) {
                                GameCanvas.fillAlphaRect(g, this.darkAlpha << 24 | 0x60606, 0, 0,
                                        GameCanvas.screenWidth, GameCanvas.screenHeight, false);

                                if (this.frameCounter % 2 == 0 && this.darkAlpha < this.darkAlphaMax) {
                                    this.darkAlpha += 2;
                                }

                                if ((fadeAlpha = this.darkAlpha) > 120) {
                                    fadeAlpha = 120;
                                }
                            }

                            // menuIndex cycles 0..31, so an effect is spawned once per 32 frames,
                            // within 29 pixels of a point 20 pixels above the screen centre.
                            if (this.leftDone) {
                                if (this.menuIndex++ > 30) {
                                    this.menuIndex = 0;
                                }

                                if (this.menuIndex == 10) {
                                    spawnEffect(random.nextInt() % 30 + GameCanvas.screenWidth / 2,
                                            random.nextInt() % 30 + GameCanvas.screenHeight / 2 - 20, 50, 40, 0, 0,
                                            false);
                                }
                            }

                            // The flash runs for flashFrames frames, filling white on odd frames
                            // so it blinks.
                            if (this.flashing && this.flashFrame < this.flashFrames) {
                                if (this.frameCounter % 2 == 1) {
                                    g.setColor(colorWhite);
                                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                }

                                ++this.flashFrame;
                            }

                            // Upper half-ellipses (0 to 180 degrees) drawn from the last index
                            // down, so lower indexes end up on top; signVisible adds a black inner
                            // one at the origin.
                            if (this.arcsVisible) {
                                for (int index = this.arcX.length - 1; index >= 0; --index) {
                                    g.setColor(this.arcColors[index]);
                                    g.fillArc(this.arcX[index] + cameraX, this.arcY[index] + cameraY,
                                            this.arcWidth[index], this.arcHeight[index], 0, 180);
                                }

                                if (this.signVisible) {
                                    g.setColor(0);
                                    g.fillArc(this.originX + cameraX, this.originY + cameraY, this.marginX,
                                            this.marginY, 0, 180);
                                }
                            }

                            // The player's tile is found from the horizontal centre and bottom
                            // edge; only the first matching waypoint gets a ring, 5 pixels larger
                            // on each side, whose colour changes every frame through four values.
                            if (this.gridActive) {
                                for (int index = 0; index < this.waypointX.length; ++index) {
                                    if ((player.worldX + player.width / 2) / this.tileWidth == this.waypointX[index]
                                            && (player.worldY + player.height) / this.tileHeight
                                            == this.waypointY[index]) {
                                        int phase = this.frameCounter % 4;
                                        int color = 0;
                                        switch (phase) {
                                            case 0:
                                                color = 15856652;
                                                break;

                                            case 1:
                                                color = 15060001;
                                                break;

                                            case 2:
                                                color = 15046945;
                                                break;

                                            case 3:
                                                color = 3540740;
                                                break;

                                            default:
                                                break;
                                        }

                                        g.setColor(color);
                                        g.fillArc(this.waypointX[index] * this.tileWidth - 5 + cameraX,
                                                this.waypointY[index] * this.tileHeight - 5 + cameraY,
                                                this.tileWidth + 10, this.tileHeight + 10, 0, 360);
                                        break;
                                    }
                                }
                            }

                            // Lines join the centres of consecutive waypoints and a ball is drawn
                            // at each one; the last ball is drawn after the loop, as the loop
                            // stops one short to use index + 1.
                            if (this.ballImage != null) {
                                for (int index = 0; index < this.waypointX.length - 1; ++index) {
                                    g.setColor(colorWhite);
                                    g.drawLine(this.waypointX[index] * this.tileWidth + cameraX + this.tileWidth / 2,
                                            this.waypointY[index] * this.tileHeight + cameraY + this.tileHeight / 2,
                                            this.waypointX[index + 1] * this.tileWidth + cameraX + this.tileWidth / 2,
                                            this.waypointY[index + 1] * this.tileHeight + cameraY
                                                    + this.tileHeight / 2);
                                    GameCanvas.drawImageAt(g, this.ballImage,
                                            this.waypointX[index] * this.tileWidth + cameraX,
                                            this.waypointY[index] * this.tileHeight + cameraY);
                                }

                                GameCanvas.drawImageAt(g, this.ballImage,
                                        this.waypointX[this.waypointX.length - 1] * this.tileWidth + cameraX,
                                        this.waypointY[this.waypointX.length - 1] * this.tileHeight + cameraY);
                            }

                            // One more fire tile shows every 8 frames, so all five are out after
                            // about 40 frames.
                            if (this.altFrames != null) {
                                if (this.frameCounter % 8 == 0) {
                                    ++this.fireIndex;
                                }

                                if (this.fireIndex > this.fireXs.length) {
                                    this.fireIndex = this.fireXs.length;
                                }

                                for (int index = 0; index < this.fireIndex; ++index) {
                                    GameCanvas.drawImageAt(g, this.altFrames[this.frameCounter % 2],
                                            this.fireXs[index] * this.tileWidth + cameraX,
                                            this.fireYs[index] * this.tileHeight + cameraY);
                                }
                            }

                            // Unflagged pieces are drawn at their gridTargets positions and
                            // flagged ones at their gridHits positions.
                            if (this.gridActive) {
                                for (int index = 0; index < this.gridOrder.length; ++index) {
                                    if (!this.gridFlags[index]) {
                                        GameCanvas.drawImageAt(g, this.frameStrip[index],
                                                this.gridColumnsX[this.gridTargets[index]] * this.tileWidth + cameraX,
                                                this.gridRowsY[this.gridTargets[index]] * this.tileHeight + cameraY);
                                    }
                                }

                                // At the last position the loop runs over the tail of gridOrder:
                                // slotCount 7 and activeSlots 3 draw gridOrder[4..6]; otherwise it
                                // uses the first activeSlots entries.
                                if (this.currentSlot == this.gridColumnsX.length - 1
                                        && this.activeSlots < this.slotCount) {
                                    for (int index = this.slotCount - this.activeSlots; index < this.slotCount;
                                            ++index) {
                                        if (this.gridFlags[this.gridOrder[index]]) {
                                            GameCanvas.drawImageAt(g, this.frameStrip[this.gridOrder[index]],
                                                    this.gridColumnsX[this.gridHits[this.gridOrder[index]]]
                                                            * this.tileWidth + cameraX,
                                                    this.gridRowsY[this.gridHits[this.gridOrder[index]]]
                                                            * this.tileHeight + cameraY);
                                        }
                                    }
                                } else {
                                    for (int index = 0; index < this.activeSlots; ++index) {
                                        if (this.gridFlags[this.gridOrder[index]]) {
                                            GameCanvas.drawImageAt(g, this.frameStrip[this.gridOrder[index]],
                                                    this.gridColumnsX[this.gridHits[this.gridOrder[index]]]
                                                            * this.tileWidth + cameraX,
                                                    this.gridRowsY[this.gridHits[this.gridOrder[index]]]
                                                            * this.tileHeight + cameraY);
                                        }
                                    }
                                }
                            }

                            // Tile (16,17) is tested using the player's centre x and bottom edge
                            // plus 10 pixels; stepping on and stepping off each raise fireStep
                            // once.
                            if (this.fireImages != null) {
                                if (!this.onFireTile && (player.worldX + player.width / 2) / this.tileWidth == 16
                                        && (player.worldY + player.height + 10) / this.tileHeight == 17) {
                                    this.onFireTile = true;
                                    ++this.fireStep;
                                    this.fireDirty = true;
                                }

                                if (this.onFireTile && ((player.worldX + player.width / 2) / this.tileWidth != 16
                                        || (player.worldY + player.height + 10) / this.tileHeight != 17)) {
                                    this.onFireTile = false;
                                    ++this.fireStep;
                                    this.fireDirty = true;
                                }

                                // At steps 1 and 3 (mod 6) a modal dialog opens and gameState
                                // becomes 14, with the old state saved in openerState. Step 3
                                // uses fireDialogLines, a narrower width and the piece images as
                                // icons. The dialog is centred at 17 pixels per line, so 4 lines
                                // on a 320-pixel screen start at y 126.
                                if ((this.fireStep % 6 == 1 || this.fireStep % 6 == 3) && this.fireDirty) {
                                    this.fireDirty = false;
                                    this.openerState = gameState;
                                    this.animTimeout = 4500;
                                    String[] lines = this.fireTextLines;
                                    int dialogWidth = GameCanvas.screenWidth - 50;
                                    if (this.fireStep % 6 == 3) {
                                        lines = this.fireDialogLines;
                                        dialogWidth = GameCanvas.screenWidth - 80;
                                    }

                                    this.battleDialog = new Menu(null, lines, 2,
                                            (GameCanvas.screenHeight - lines.length * 17) / 2, lines.length, 1,
                                            dialogWidth);
                                    if (this.fireStep % 6 == 3) {
                                        this.battleDialog.icons = this.frameStrip;
                                    }

                                    this.battleDialog.selected = -1;
                                    this.battleDialog.selectable = false;
                                    gameState = 14;
                                }

                                // Step 5 loads the ball and fire images, resets scriptLines and the
                                // loading count, and calls setGameState(3).
                                if (this.fireStep == 5 && this.fireDirty) {
                                    this.fireDirty = false;
                                    this.ballImage = currentMap.loadImage("/ball.i");
                                    this.altFrames = GameCanvas.splitFrames(currentMap.loadImage("/fire.i"), 10, 17,
                                            -1);
                                    scriptLines.clear();
                                    scriptLines.add("m");
                                    fireTimer = 0;
                                    this.setGameState(3);
                                }

                                // Even fireStep values show fireImages[1] and odd ones
                                // fireImages[0], so the image changes with every step.
                                GameCanvas.drawImageAt(g, this.fireImages[(this.fireStep + 1) % 2],
                                        16 * this.tileWidth + cameraX, 17 * this.tileHeight + cameraY);
                            }

                            // order actors by their bottom edge so lower ones are drawn on top
                            int[] sortKeys = new int[spriteList.size];
                            // Selection sort over parallel key and index arrays; only sortIndex is
                            // used to draw. Bottom edges 50, 30 and 40 give the draw order 1, 2,
                            // 0.
                            int[] sortIndex = new int[spriteList.size];

                            for (int index = 0; index < sortKeys.length; ++index) {
                                sortKeys[index] = ((Actor) spriteList.get(index)).worldY
                                        + ((Actor) spriteList.get(index)).height;
                                sortIndex[index] = index;
                            }

                            for (int index = 0; index < spriteList.size - 1; ++index) {
                                int minKey = sortKeys[index];
                                int minIndex = sortIndex[index];
                                int minPos = index;

                                for (int next = index + 1; next < spriteList.size; ++next) {
                                    if (sortKeys[next] < minKey) {
                                        minKey = sortKeys[next];
                                        minIndex = sortIndex[next];
                                        minPos = next;
                                    }
                                }

                                sortKeys[minPos] = sortKeys[index];
                                sortKeys[index] = minKey;
                                sortIndex[minPos] = sortIndex[index];
                                sortIndex[index] = minIndex;
                            }

                            // Only visible actors that isOnScreen accepts are drawn, and only
                            // drawn actors advance animCounter.
                            for (int index = 0; index < sortIndex.length; ++index) {
                                Actor actor;
                                if ((actor = (Actor) spriteList.get(sortIndex[index])).visible
                                        && isOnScreen(actor)) {
                                    actor.draw(g, cameraX, cameraY);
                                    if ((actor.kind == 0 && this.heroMode == 2) || actor.kind == 1
                                            || actor.kind == 2) {
                                        ++actor.animCounter;
                                    }
                                }
                            }

                            // The banner slides in from the left as fadeAlpha grows; at the cap of
                            // 120 its x is 40 minus its width, so a 30-pixel banner stops at x 10.
                            if (this.bannerShown) {
                                GameCanvas.drawImageAt(g, this.bannerImage3,
                                        fadeAlpha / 2 - this.bannerImage3.getWidth() - 20, 20);
                            }

                            // On even frames the selected ring and the one inside it (the origin
                            // arc for ring 0) are outlined in white, making the pair blink.
                            if (this.arcsVisible && this.ringCount >= 0 && this.ringCount < 7
                                    && this.frameCounter % 2 == 0 && !this.signVisible) {
                                g.setColor(colorWhite);
                                g.drawArc(this.arcX[this.ringCount] + cameraX, this.arcY[this.ringCount] + cameraY,
                                        this.arcWidth[this.ringCount], this.arcHeight[this.ringCount], 0, 180);
                                if (this.ringCount == 0) {
                                    g.drawArc(this.originX + cameraX, this.originY + cameraY, this.marginX,
                                            this.marginY, 0, 180);
                                } else {
                                    g.drawArc(this.arcX[this.ringCount - 1] + cameraX,
                                            this.arcY[this.ringCount - 1] + cameraY,
                                            this.arcWidth[this.ringCount - 1], this.arcHeight[this.ringCount - 1], 0,
                                            180);
                                }
                            }

                            // Blacks out everything except a 64 by 64 window around the player's
                            // centre, then draws lightImage in each corner, mirrored or rotated so
                            // one image frames all four.
                            if (this.spotlightActive) {
                                int lightX = player.screenX + player.width / 2 - 32;
                                int lightY = player.screenY + player.height / 2 - 32;
                                g.setColor(0);
                                g.fillRect(0, 0, GameCanvas.screenWidth, lightY);
                                g.fillRect(0, lightY + 64, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                g.fillRect(0, lightY, lightX, 64);
                                g.fillRect(lightX + 64, lightY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                GameCanvas.drawImageAt(g, this.lightImage, lightX, lightY);
                                GameCanvas.drawImageTransformed(g, this.lightImage,
                                        lightX + (64 - this.lightImage.getWidth()), lightY, GameCanvas.transMirror);
                                GameCanvas.drawImageTransformed(g, this.lightImage,
                                        lightX + (64 - this.lightImage.getWidth()),
                                        lightY + (64 - this.lightImage.getHeight()), GameCanvas.transRot180);
                                GameCanvas.drawImageTransformed(g, this.lightImage, lightX,
                                        lightY + (64 - this.lightImage.getHeight()), GameCanvas.transMirrorRot180);
                            }
                        }

                        for (int index = 0; index < this.effectList.size; ++index) {
                            ((Animation) this.effectList.get(index)).draw(g);
                        }
                    } catch (Exception e) {
                    }

                    // In state 16 the dialog is drawn with effectImage on its left and a mirrored
                    // copy on its right.
                    if (this.dialogMenu != null && gameState == 16) {
                        this.dialogMenu.draw(g);
                        GameCanvas.drawImageAt(g, this.effectImage, this.dialogMenu.x - 5, this.dialogMenu.y + 15);
                        GameCanvas.drawImageTransformed(g, this.effectImage,
                                this.dialogMenu.x + this.dialogMenu.width() - 1, this.dialogMenu.y + 15,
                                GameCanvas.transMirror);
                    }

                    // For its first two frames the overlay shows only a small centred box, and the
                    // break leaves the whole first switch, so the radar, map name, streak messages
                    // and HUD are skipped on those frames.
                    if (this.loadingOverlay != null) {
                        if (this.panelOpenFrames <= 1) {
                            this.drawPanel(g, (GameCanvas.screenWidth - 20) / 2, (GameCanvas.screenHeight - 20) / 2,
                                    20, 20, true);
                            ++this.panelOpenFrames;
                            break;
                        }
                        this.drawInfoPanel(g);
                    }

                    // The radar circle sits 40 pixels from the right edge. On a 240-pixel screen
                    // radarX is 200 and its centre is (215,25), and the marker is at 200 +
                    // arrowOffsetX + 15 - playerTileX, then clipped to the 26 by 26 inside.
                    if (this.showArrow) {
                        this.arrowX = GameCanvas.screenWidth - 10 - 15;
                        this.arrowY = 25;
                        int radarX = GameCanvas.screenWidth - 10 - 30;
                        g.setColor(65280);
                        g.fillArc(radarX - 2, 8, 34, 34, 0, 360);
                        int baseX = radarX + this.arrowOffsetX;
                        int baseY = 10 + this.arrowOffsetY;
                        int markX = baseX + (this.arrowX - radarX - player.worldX / this.tileWidth);
                        int markY = baseY + (this.arrowY - 10 - player.worldY / this.tileHeight);
                        g.setClip(radarX + 2, 12, 26, 26);
                        g.setColor(colorRed);
                        g.drawLine(markX, markY, this.arrowX, this.arrowY);
                        g.drawArc(markX, markY, 1, 1, 0, 360);
                        g.drawArc(markX - 1, markY - 1, 2, 2, 0, 360);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.arrowImageTwo, this.arrowX - this.arrowImageTwo.getWidth() / 2,
                                this.arrowY - this.arrowImageTwo.getHeight() / 2, 20);
                    }

                    g.setColor(0, 0, 0);
                    // Right-aligned by assuming 16 pixels per character, not by measuring the
                    // font.
                    if (this.mapName != null) {
                        drawOutlinedString(g, this.mapName, GameCanvas.screenWidth - this.mapName.length() * 16 - 2,
                                2, 0, 16776960);
                    }

                    if (smallForm && gameState != 15) {
                        GameCanvas.drawImageAt(g, this.backgroundImage, player.screenX + 1,
                                player.screenY - 3 + animTick % 5);
                    }

                    if (this.autoMoved) {
                        g.setColor(colorWhite);
                        g.drawString("剩余时间：" + (this.timeLimit - this.timeElapsed) / 10, 130, 300, 20);
                    }

                    // Each threshold shows its message for 3000 once; the flags stop it repeating
                    // on later frames.
                    if (winStreak >= streakBonusLow && !shownAt10) {
                        showMessage("连胜已达10次，现在开始您得到的经验值变为平时1.5倍！", 3000);
                        shownAt10 = true;
                    }

                    if (winStreak >= streakBonusMid && !shownAt20) {
                        showMessage("连胜已达20次，现在开始您得到的经验值变为平时2倍！", 3000);
                        shownAt20 = true;
                    }

                    if (winStreak >= streakBonusHigh && !this.shownAt30) {
                        showMessage("连胜已达30次，现在开始您得到的经验值变为平时3倍！", 3000);
                        this.shownAt30 = true;
                    }

                    if (winStreak >= streakBonusMax && !this.shownAt50) {
                        showMessage("连胜已达50次，现在开始您得到的经验值变为平时5倍！", 3000);
                        this.shownAt50 = true;
                    }

                    // HUD frame, with the active-slot icon drawn one pixel inside it.
                    GameCanvas.drawImageAt(g, this.hudImage, 5, 5);

                    if (activeSlot == 0) {
                        GameCanvas.drawImageAt(g, iconFrames[0], 6, 6);
                    } else if (activeSlot == 1) {
                        GameCanvas.drawImageAt(g, iconFrames[1], 6, 6);
                    } else if (activeSlot == 2) {
                        GameCanvas.drawImageAt(g, iconFrames[2], 6, 6);
                    }
                }
                break;

            // Pause screen text split by wrapText and centred, 22 pixels per line, within
            // canvasHeight.
            case 123:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);
                String[] pauseLines = wrapText("游戏暂停"
                                + "\n" + "按左软键返回"
                                + "\n\n" + "如果您在打电话，请在挂断电话后返回游戏！\n",
                        GameCanvas.screenWidth);

                for (int line = 0; line < pauseLines.length; ++line) {
                    drawOutlinedString(g, pauseLines[line],
                            (GameCanvas.screenWidth - GameCanvas.gameFont.stringWidth(pauseLines[line])) / 2,
                            (GameCanvas.canvasHeight - pauseLines.length * 22) / 2 + line * 22, 16776960, 0);
                }
                break;

            default:
                break;
        }

        // Second layer: state 22 draws groundLayer over whatever the first switch drew.
        switch (gameState) {
            case 22:
                this.groundLayer.draw(g);
                break;

            default:
                break;
        }

        // Third layer: loading bar, dialog, battle, status and menu states.
        switch (gameState) {
            // Loading bar: fireTimer 30 of loadTotal 60 gives a 57-pixel bar (capped at 115) and
            // the runner at x 60 (capped at 120); a loadTotal of 0 or less returns before any
            // later layer.
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.loadTotal <= 0) {
                    return;
                }

                g.setColor(16768000);
                int barWidth;
                if ((barWidth = fireTimer * 115 / this.loadTotal) > 115) {
                    barWidth = 115;
                }

                if (scriptLines != null) {
                    g.fillRect(GameCanvas.panelX + 6, GameCanvas.panelY + GameCanvas.screenHeight / 2, barWidth, 12);
                }

                this.drawPanel(g, GameCanvas.panelX + 4, GameCanvas.panelY + GameCanvas.screenHeight / 2, 120, 13,
                        false);
                int frame = animTick % 3;
                int runnerX;
                if ((runnerX = fireTimer * 120 / this.loadTotal) > 120) {
                    runnerX = 120;
                }

                if (scriptLines != null && this.buttonImages2[0][frame] != null) {
                    GameCanvas.drawImageTransformed(g, this.buttonImages2[0][frame], GameCanvas.panelX + runnerX,
                            GameCanvas.panelY + GameCanvas.screenHeight / 2 - 45, GameCanvas.transMirror);
                }
                break;
            }
            case 12: {
                // The portrait comes from the actor whose name matches dialogTitle; if none
                // matches, portraitWidth stays 0 and the name tab shrinks to the text plus 14.
                int actorIndex = this.findActorIndex(this.dialogTitle);
                int portraitWidth = 0;
                Actor actor = null;
                if (actorIndex >= 0) {
                    portraitWidth = (actor = this.actorAt(actorIndex)).width;
                }

                this.drawPanel(g, 2, GameCanvas.screenHeight - 56, GameCanvas.screenWidth - 4, 47, true);
                this.drawPanel(g, 2, GameCanvas.screenHeight - 80,
                        measureText(this.dialogTitle, GameCanvas.gameFont) + portraitWidth + 14, 25, true);
                if (actorIndex >= 0) {
                    // The portrait is clipped to actor.width by 18 pixels so only the top of the
                    // frame shows in the name tab.
                    g.setClip(6, GameCanvas.screenHeight - 76, actor.width, 18);
                    int frame;
                    if ((frame = 0 * actor.frameDelay) >= actor.frames.length) {
                        frame = actor.frames.length - 1;
                    }

                    if (actor.kind == 0 && battleLocked) {
                        GameCanvas.drawImageAt(g, actor.frames[frame], -4, GameCanvas.screenHeight - 76);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } else {
                        GameCanvas.drawImageAt(g, actor.frames[frame], 6, GameCanvas.screenHeight - 76);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }

                drawOutlinedString(g, this.dialogTitle, 8 + portraitWidth + 3, GameCanvas.screenHeight - 78, 0,
                        colorWhite);
                int shown = 0;

                // Shows at most two lines from dialogTimer, 18 pixels apart; advancing dialogTimer
                // pages through menuLabels2.
                for (int line = this.dialogTimer; line < menuLabels2.length; ++line) {
                    drawOutlinedString(g, menuLabels2[line], 9,
                            GameCanvas.screenHeight - 67 + 17 + (line - this.dialogTimer) * 18, 0, colorWhite);
                    if (++shown >= 2) {
                        break;
                    }
                }

                // Continue marker at the bottom centre, bobbing by markerOffset.
                GameCanvas.drawImageAt(g, adImage, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight - 17 + this.markerOffset);
                break;
            }
            case 14:
            case 37:
                if (this.battleMenu != null) {
                    this.battleMenu.draw(g);
                    // Once the menu has opened past step 3, a name tab for the active unit is
                    // drawn above it, then each unit icon spaced by its width plus 4, with a panel
                    // behind the active one.
                    if (this.battleMenu.openStep >= 3) {
                        int menuX = this.battleMenu.x;
                        int menuY = this.battleMenu.y;
                        String unitName = ((Actor) partyList.get(this.activeUnit)).name;
                        this.drawPanel(g, menuX, menuY - 25, GameCanvas.gameFont.stringWidth(unitName) + 4, 24, true);
                        drawOutlinedString(g, unitName, menuX + 2, menuY - 22, colorRed, colorWhite);

                        for (int index = 0; index < this.buttonImages2[1].length; ++index) {
                            if (index == this.activeUnit) {
                                this.drawPanel(g,
                                        this.battleMenu.x + index * (this.buttonImages2[1][index].getWidth() + 4) + 3,
                                        this.battleMenu.y + 3, this.buttonImages2[1][index].getWidth() + 3,
                                        this.buttonImages2[1][index].getHeight() + 4, false);
                            }

                            GameCanvas.drawImageAt(g, this.buttonImages2[1][index],
                                    this.battleMenu.x + index * (this.buttonImages2[1][index].getWidth() + 4) + 5,
                                    this.battleMenu.y + 4);
                        }
                    }
                }

                if (this.battleDialog != null) {
                    if (this.animating) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }

                    // && binds tighter than ||, so the dialog shows whenever fireStep is above 0,
                    // or at step 0 only if hintTexts is not empty; the continue marker appears
                    // once animTimeout is 0 or below and openStep is past 2.
                    if (this.fireStep == 0 && hintTexts.length > 0 || this.fireStep > 0) {
                        this.battleDialog.draw(g);
                        if (this.animTimeout <= 0 && this.battleDialog.openStep > 2) {
                            GameCanvas.drawImageAt(g, adImage,
                                    this.battleDialog.x + this.battleDialog.width() - 10,
                                    this.battleDialog.y + this.battleDialog.height() - 18 + animTick % 3);
                        }
                    }
                }
                break;

            case 18:
                if (this.pauseMenu != null) {
                    this.pauseMenu.draw(g);
                }
                break;

            case 19:
            case 23:
            case 32:
            case 38:
                // Battle view for states 19, 32 and 38, and for 23 only when the battle state
                // opened it.
                if (gameState == 19 || gameState == 32 || gameState == 38
                        || (this.openerState == 19 && (gameState == 23 || gameState == 22))) {
                    GameCanvas.fillAlphaRect(g, this.battleBgColor, 0, 0, this.tileImage.getWidth(),
                            this.tileImage.getHeight(), true);
                    this.paintBattle(g);
                    if (this.hasHelp && this.escapeMenu != null) {
                        this.escapeMenu.draw(g);
                    }

                    // battleMusicOn is cleared on every frame the skill menu is shown.
                    if (this.skillMenu != null) {
                        this.battleMusicOn = false;
                        this.skillMenu.draw(g);
                    }

                    if (this.battleMenu != null) {
                        this.battleMenu.draw(g);
                    }

                    if (this.loadingOverlay != null) {
                        if (this.panelOpenFrames <= 1) {
                            ++this.panelOpenFrames;
                        } else {
                            this.drawInfoPanel(g);
                        }
                    }

                    // A timed dialog: frameDelta accumulates until animTimeout, then the dialog is
                    // dropped and the skill menu or battle menu is reset, depending on whether
                    // state 19 or 32 opened it.
                    if (this.battleDialog != null) {
                        this.battleDialog.draw(g);
                        this.animElapsed += frameDelta;
                        if (this.animElapsed >= this.animTimeout) {
                            this.animElapsed = 0;
                            this.battleDialog = null;
                            System.gc();
                            if (this.openerState == 19 && this.skillMenu != null) {
                                this.skillMenu.reset();
                            }

                            if (this.openerState == 32 && this.battleMenu != null) {
                                this.battleMenu.reset();
                            }
                        }
                    }

                    if (this.confirmDialog != null) {
                        this.confirmDialog.draw(g);
                    }
                }

                if (this.expBoostOn && gameState == 19) {
                    g.setColor(255, 255, 255);
                    g.drawString("连胜：" + winStreak, 140, 3, 20);
                }
                break;

            // Unit status sheet: a small box for two frames, then the full panel, drawn 10 pixels
            // higher by moving panelY and putting it back afterwards.
            case 20: {
                if (this.panelOpenFrames <= 1) {
                    this.drawPanel(g, (GameCanvas.screenWidth - 20) / 2, (GameCanvas.screenHeight - 20) / 2, 20, 20,
                            true);
                    ++this.panelOpenFrames;
                    break;
                }

                int savedPanelY = GameCanvas.panelY;
                GameCanvas.panelY -= 10;
                this.drawPanel(g, GameCanvas.panelX, GameCanvas.panelY, 128, 126, true);

                for (int index = 0; index < this.buttonImages2[1].length; ++index) {
                    if (index == this.activeUnit) {
                        this.drawPanel(g, GameCanvas.panelX + 7 + index * 20 - 2, GameCanvas.panelY + 7 - 2,
                                this.buttonImages2[1][index].getWidth() + 4,
                                this.buttonImages2[1][index].getHeight() + 4, false);
                    }

                    GameCanvas.drawImageAt(g, this.buttonImages2[1][index], GameCanvas.panelX + 7 + index * 20,
                            GameCanvas.panelY + 7);
                }

                GameCanvas.drawImageAt(g, this.buttonImages[1], GameCanvas.panelX + 7, GameCanvas.panelY + 28);
                GameCanvas.drawImageAt(g, this.buttonImages[2], GameCanvas.panelX + 7, GameCanvas.panelY + 40);
                drawOutlinedString(g, ((Actor) partyList.get(this.activeUnit)).name, GameCanvas.panelX + 76,
                        GameCanvas.panelY + 5, colorRed, colorWhite);
                GameCanvas.drawImageAt(g, this.buttonImages[3], GameCanvas.panelX + 60, GameCanvas.panelY + 23);
                this.armyMenu.draw(g);
                GameCanvas.drawNumber(g, numberImage, this.coinCount + "", GameCanvas.panelX + 23,
                        GameCanvas.panelY + 28, 6, 0);
                // The stat rows use the active unit's kind as the index and sit 12 pixels apart,
                // from panelY + 42 down to + 114.
                byte kind = ((Actor) partyList.get(this.activeUnit)).kind;
                GameCanvas.drawNumber(g, numberImage, this.unitLevels[kind] + "", GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42, 6, 0);
                GameCanvas.drawNumber(g, numberImage, this.attackBonus2[kind] + "", GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 12, 6, 0);
                GameCanvas.drawNumber(g, numberImage, this.attackStat[kind] + "", GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 24, 6, 0);
                GameCanvas.drawNumber(g, numberImage, this.defenseStat[kind] + "", GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 36, 6, 0);
                GameCanvas.drawNumber(g, numberImage, chargeRate[kind] + "", GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 48, 6, 0);
                GameCanvas.drawNumber(g, numberImage, currentHp[kind] + "/" + maxHp[kind], GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 60, 6, 0);
                GameCanvas.drawNumber(g, numberImage, currentMp[kind] + "/" + defBonus[kind], GameCanvas.panelX + 29,
                        GameCanvas.panelY + 42 + 72, 6, 0);
                // panelY must be restored before the inventory menu draws and before other code
                // reads it.
                GameCanvas.panelY = savedPanelY;
                if (this.inventoryMenu != null) {
                    this.inventoryMenu.draw(g);
                }

                // At actionCounter 25 the inventory menu is dropped and countFrames stops.
                if (this.actionCounter == 25) {
                    if (this.inventoryMenu != null) {
                        this.inventoryMenu = null;
                        System.gc();
                    }

                    this.countFrames = false;
                }
                break;
            }

            case 75:
                this.mainMenu.draw(g);
                // The main menu draws on every frame, and the colour picker joins it from the
                // third frame.
                if (this.panelOpenFrames <= 1) {
                    ++this.panelOpenFrames;
                    break;
                }
                this.drawColorPicker(g, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 48);
                break;

            case 117:
                if (this.endMenu != null) {
                    this.endMenu.draw(g);
                }
                break;

            case 120:
                if (this.helpMenu != null) {
                    this.helpMenu.draw(g);
                }
                break;

            case 121:
                if (this.infoMenu != null) {
                    this.infoMenu.draw(g);
                }
                break;

            case 122:
                if (this.menuD != null) {
                    this.menuD.draw(g);
                }
                break;

            case 124:
                // States 124 and 126 show a purchase-price notice above their menu.
                drawOutlinedString(g, "短信购买每次1.5元", 0, GameCanvas.screenHeight - 25, 0, 16776960);
                if (this.buyMenuA != null) {
                    this.buyMenuA.draw(g);
                }
                break;

            case 125:
                if (this.buyMenuB != null) {
                    this.buyMenuB.draw(g);
                }
                break;

            case 126:
                drawOutlinedString(g, "短信购买每次1.5元", 0, GameCanvas.screenHeight - 25, 0, 16776960);
                if (this.buyMenuC != null) {
                    this.buyMenuC.draw(g);
                }
                break;

            default:
                break;
        }

        // Fourth layer: typing page, splash, title screen with save slots, and map menu.
        switch (gameState) {
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.introBuffer == null) {
                    return;
                }

                Graphics pageGraphics = this.introBuffer.getGraphics();
                if (this.typing) {
                    if (this.pageTexts != null && this.pageIndex <= this.pageTexts.length
                            && this.pageTexts[this.pageIndex - 1] != null
                            && this.charPositions[this.pageIndex - 1] < this.pageTexts[this.pageIndex - 1].length()) {
                        this.lineIndex = this.charPositions[this.pageIndex - 1] / 8;
                        this.charIndex = this.charPositions[this.pageIndex - 1] % 8;
                        // On reaching the start of the sixth line or later, typing pauses 7
                        // frames, re-showing the buffer, then scrolls up one line.
                        if (this.lineIndex > 4 && this.charIndex == 0) {
                            if (this.waitFrames < 7) {
                                ++this.waitFrames;
                                animTick = 0;
                                g.drawImage(this.introBuffer, 0, 0, 20);
                                return;
                            }

                            this.waitFrames = 0;
                            ++this.lineScroll;
                        }

                        pageGraphics.setColor(0);
                        pageGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.backgroundImage2 != null) {
                            pageGraphics.drawImage(this.backgroundImage2,
                                    (GameCanvas.screenWidth - this.backgroundImage2.getWidth()) / 2, 50, 20);
                        }

                        pageGraphics.setColor(colorRed);
                        pageGraphics.setFont(GameCanvas.gameFont);
                        // Text is clipped below y 90, starting at x 57 and y 140 with 18-pixel
                        // lines relative to lineScroll.
                        pageGraphics.setClip(0, 90, GameCanvas.screenWidth, GameCanvas.screenHeight - 90);
                        this.lineIndex = this.charPositions[this.pageIndex - 1] / 8;
                        this.charIndex = this.charPositions[this.pageIndex - 1] % 8;
                        if (this.lineIndex >= 0 && this.charIndex >= 0) {
                            for (int line = this.lineScroll; line <= this.lineIndex - 1; ++line) {
                                drawOutlinedString(pageGraphics,
                                        "" + this.pageTexts[this.pageIndex - 1].substring(line * 8, line * 8 + 8), 57,
                                        140 + (line - this.lineScroll) * 18, 150, colorWhite);
                            }

                            drawOutlinedString(pageGraphics,
                                    "" + this.pageTexts[this.pageIndex - 1].substring(this.lineIndex * 8,
                                            this.lineIndex * 8 + this.charIndex + 1), 57,
                                    140 + (this.lineIndex - this.lineScroll) * 18, 150, colorWhite);
                        }

                        animTick = 0;
                        // One more character each frame.
                        ++this.charPositions[this.pageIndex - 1];
                    }

                    if (this.introBuffer != null) {
                        g.drawImage(this.introBuffer, 0, 0, 20);
                        if (this.pageIndex <= this.pageTexts.length && this.charPositions[this.pageIndex - 1]
                                < this.pageTexts[this.pageIndex - 1].length() - 1) {
                            // Only the second pass draws, redrawing the current partial line into
                            // the buffer after it was copied, so it shows on the next frame.
                            for (int pass = 0; pass < 2; ++pass) {
                                if (pass == 1) {
                                    int start = 0;
                                    if (this.lineIndex > 0) {
                                        start = this.lineIndex * 8;
                                    }

                                    drawOutlinedString(pageGraphics,
                                            "" + this.pageTexts[this.pageIndex - 1].substring(start,
                                                    this.lineIndex * 8 + this.charIndex + 1), 57,
                                            140 + (this.lineIndex - this.lineScroll) * 18, 150, colorWhite);
                                }
                            }
                        }
                    }

                    // After a full page, pageDelay waits 20 * pageIndex frames (40 for page 2),
                    // then the white fade rises each frame as fadeLevel describes.
                    if (this.charPositions[this.pageIndex - 1] >= this.pageTexts[this.pageIndex - 1].length()) {
                        ++this.pageDelay;
                        if (this.pageDelay >= 20 * this.pageIndex) {
                            if (this.fadeLevel > -10 && this.fadeLevel < 0) {
                                this.fadeLevel = -1;
                            } else {
                                this.fadeLevel += 8;
                            }

                            GameCanvas.fillAlphaRect(g, this.fadeLevel << 24 | 0xFFFFFF, 0, 0, GameCanvas.screenWidth,
                                    GameCanvas.screenHeight, false);
                            return;
                        }
                        animTick = 0;
                        return;
                    }
                }
                break;
            }
            case 100:
                g.setColor(colorWhite);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.backgroundImage2 != null) {
                    // Anchor 3 is HCENTER | VCENTER, so the splash image is centred on a white
                    // screen.
                    g.drawImage(this.backgroundImage2, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                    return;
                }
                break;

            case 101: {
                g.drawImage(this.menuImage, 0, 0, 20);
                // frameIndex moves every 4 paints and cycles 0..11, giving four groups of three
                // 98-pixel-wide frames from backImage, each group drawn with a different argument;
                // a full cycle takes 48 paints.
                ++this.cursorIndex;
                if (this.cursorIndex >= 4) {
                    ++this.frameIndex;
                    this.cursorIndex = 0;
                }

                if (this.frameIndex > 11) {
                    this.frameIndex = 0;
                }

                if (this.frameIndex >= 0 && this.frameIndex <= 2) {
                    drawClippedRegion(g, this.backImage, this.frameIndex * 98, 0, 98, 98, 0, 71, 66);
                }

                if (this.frameIndex >= 3 && this.frameIndex <= 5) {
                    drawClippedRegion(g, this.backImage, (this.frameIndex - 3) * 98, 0, 98, 98, 6, 71, 66);
                }

                if (this.frameIndex >= 6 && this.frameIndex <= 8) {
                    drawClippedRegion(g, this.backImage, (this.frameIndex - 6) * 98, 0, 98, 98, 3, 71, 66);
                }

                if (this.frameIndex >= 9 && this.frameIndex <= 11) {
                    drawClippedRegion(g, this.backImage, (this.frameIndex - 9) * 98, 0, 98, 98, 5, 71, 66);
                }

                g.drawImage(this.bannerImage2, 12, 72, 20);
                String slotName;
                // The selected save slot's name is centred at y 245 between two bobbing alertImage
                // arrows; the empty slot shows a no-save notice in yellow instead.
                int nameWidth = measureText(slotName = saveSlots.items[saveSlots.selectedIndex()],
                        GameCanvas.gameFont);
                int nameX = (GameCanvas.screenWidth - nameWidth) / 2;
                GameCanvas.drawImageAt(g, this.alertImage, nameX - 30 + animTick % 3, 250);
                GameCanvas.drawImageTransformed(g, this.alertImage, nameX + 5 - animTick % 3 + nameWidth, 250,
                        GameCanvas.transMirror);
                if (saveSlots.selectedIndex() == saveSlots.emptyIndex) {
                    drawOutlinedString(g, "没有存档", nameX, 245, 0, colorYellow);
                    return;
                }
                drawOutlinedString(g, slotName, nameX, 245, 0, colorWhite);
                return;
            }

            case 102:
                g.setColor(colorBlack);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.mapMenu.draw(g);
                break;

            default:
                break;
        }
    }
}
