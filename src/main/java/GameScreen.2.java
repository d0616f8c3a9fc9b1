/*
 * Runs the game's main screen: one thread in run() advances one frame at a time, branching on the
 * static gameState byte between loading (100), title (101, 102), intro (10), map play (11) and
 * several timed or scrolling states, then waits until frameDelta milliseconds have passed.
 * loadAssets and loadStageAssets fill the shared static images, text tables and menus and set
 * gameState themselves, so they must run before the states that use those resources. Map play
 * calls the per-frame updaters for magic, dash, timer and regeneration, which share the static HP
 * and MP arrays and the player, then walks spriteList and partyList for collisions, lifetimes and
 * followers. The helpers at the end measure, outline and wrap strings with a font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can be the game thread; most shared game data is static and so
 * survives restart.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    Image backImage;
    Image bannerImage2;
    int miscCounter;
    static int screenOffsetX;
    static int screenOffsetY;
    public int keyDirection;
    static boolean started = false;
    static int markerIndex;
    static int markerRow;
    static int markerColumn;

    public static byte winStreak = 0;
    public static byte streakBonusLow = 10;
    public static byte changeScene = 20;
    public static byte streakBonusMax = 50;

    /**
     * blinkCounter and blinkPhase form a rising and falling counter driven by updateMagic: the
     * counter climbs to 30, falls back to 0, and blinkPhase flips at each end.
     */
    public static int blinkCounter = 0;
    public static boolean blinkPhase = false;
    public static boolean smallForm = false;
    public static byte activeSlot = 0;
    public static boolean smallSprite = false;

    static Image hudHeartImage[];
    static Image roleImages[];
    static Image biaoImages[];
    public static Image panelImage;
    public static Image titleImage;
    public static Image iconImage;
    public static Image cursorImage;
    public static Image shadowImage;
    Image backgroundImage;
    Image borderImage;

    public static boolean magicActive = false;
    public static boolean shrinkActive = false;
    public static boolean dashActive = false;
    public static boolean autoMove = false;
    /**
     * run() handles pendingEvent at the top of its next loop pass, even while screenVisible is false,
     * and then clears this flag.
     */
    public static boolean eventPending;
    public static int pendingEvent;

    int defenseBonus = 1;
    int escapeCharges = 1;

    public String choices[];
    public int actionCounter;
    boolean countFrames;
    int cursorX;
    int cursorY;

    /**
     * The three levels below are changed by run() while colorEditing is on, each clamped to
     * 0..255, and packed into argbColor.
     */
    public static int alphaValue = 255;

    public static int redValue = 0;

    public static int greenValue = 0;

    public static int blueValue = 0;

    /**
     * Packs four 8-bit values into one int with alphaValue in the top byte; the defaults 255, 0,
     * 0, 0 give 0xFF000000, which is negative as an int but has the intended bits. Example: levels
     * 10, 20 and 30 give 0xFF0A141E. It is recomputed only in run() while colorEditing is set.
     */
    public static int argbColor = (alphaValue * 0x1000000) + (redValue * 0x10000) + (greenValue * 256) + blueValue;

    static byte sprData[];
    static byte armData[];
    static byte skiData[];

    /**
     * Labels for the saveSlots menu built in loadStageAssets; that menu's default selection
     * becomes index 1 when no save record exists.
     */
    static final String startMenuLabels[] = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863",
                                             "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static byte gameState;
    /**
     * Frame length in milliseconds: run() waits until this much time has passed since a frame
     * began, state 14 adds it to animElapsed, and timed actors expire after ten times this many
     * lifeTicks.
     */
    public static int frameDelta;
    public static MidiPlayer bgMusic;
    static Image frameImages[];
    static Image adImage;
    Image alertImage;
    Image backgroundImage2;
    Image menuImage;
    int menuCursor;
    int frameCounter;

    static ResourceLoader currentMap;
    static ResourceLoader resources;

    byte returnState;
    boolean screenVisible = true;
    static Actor player;

    /**
     * spriteList holds map actors, and the sprite pass in run() starts at index 1, so index 0 is
     * never handled there; partyList entries from index 1 on are placed each frame from pathBuffer.
     */
    static ObjectList spriteList = new ObjectList(30);
    static ObjectList partyList = new ObjectList(3);

    static Actor enemyUnits[];

    public static int cameraX;
    public static int cameraY;

    static boolean inputLocked;

    boolean battleMode;
    int targetIndex;
    public static int animTick;
    boolean saveExists;

    public static String itemNames[];
    public static String armTexts[];
    public static String sprNames[];
    public static String sprTexts[];
    public static String skiNames[];
    public static String skiTexts[];

    static boolean scriptedMove;
    /**
     * Set twice in loadAssets: first to the count read from g.arm to size the name and text
     * tables, then back to 31 to size itemCounts and buttonStates.
     */
    static int armTotal = 31;
    /**
     * Each row holds x, y and direction; followers read rows 4, 8 and 12, so three followers fit
     * in the 16 rows.
     */
    int[][] pathBuffer = new int[16][3];
    static byte buttonStates[];
    static int itemCounts[];
    /**
     * Per-character stats indexed 0..2; updateMagic and updateDash drain index 0, and regenerate
     * refills the index chosen by activeSlot.
     */
    static int currentHp[] = new int[3];
    static int maxHp[] = new int[3];
    static int currentMp[] = new int[3];
    static int maxMp[] = new int[3];

    Menu mainMenu;
    Menu dialogMenu;
    Menu battleDialog;
    Menu skillMenu;
    Menu mapMenu;
    Menu saveSlots;
    Menu escapeMenu;
    Menu buyMenuC;

    int markerOffset;
    int animTimeout;
    int animElapsed;
    boolean animating;
    int moveDirection;
    int moveStep;
    int moveSteps;
    static int moveActorId;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    private static ObjectList scriptList;
    public static int subState;

    /**
     * Index into enemyUnits that run() deactivates when skillFinished is set, so it must hold a
     * valid index by then.
     */
    public int activeSkillSlot = -1;
    public ObjectList effectList = new ObjectList(20);

    /**
     * While resultPending is set, run() lowers messageDelay by one per frame and uses it to time
     * the result popups and the final state change.
     */
    public boolean resultPending = false;
    public int messageDelay = 0;
    public boolean battleWon = true;
    public String popupLines[];
    public String altPopupLines[];

    public boolean battleStopped = false;
    public boolean introActive = false;
    public String eventTexts[];
    public int eventTurns[];
    public int eventIndex;
    public int puzzleTargets[];
    public int puzzleSlots[][];
    public boolean puzzleActive;
    public int alphaLevels[] =
    {
        1, 125, 255
    };
    public boolean puzzleSolved;
    public int gateActorId;
    public int gateDelay;
    public boolean gateClosing;
    public String nextScript = null;

    /**
     * run() uses only the length, 26, which sets how many 4-frame steps the grid sweep advances
     * before it starts shrinking.
     */
    public int gridColumnsX[] =
    {
        21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
        11, 12
    };
    /**
     * Maps a sweep position to a gridHits index, so gridHits needs an entry for every value
     * listed.
     */
    public int gridOrder[] =
    {
        0, 1, 2, 3, 4, 5, 6
    };
    public int gridHits[];
    public int currentSlot = -1;
    public int slotCount = 7;
    public int activeSlots = 0;
    public Image frameStrip[];
    public boolean gridActive;
    public Image introBuffer;
    public int pageDelay;
    public int lineScroll;
    public int autoReturnTime;
    public int autoReturnCounter;
    boolean timerRunning;
    public boolean colorEditing;
    public int colorStep;

    /**
     * Two bytes that saveData writes over record 1 of the ST record store.
     */
    public static byte saveBuf[] = new byte[2];

    public boolean canMove = true;
    public String pendingScript;
    public boolean savedBattleStopped;
    public boolean skillFinished;

    /**
     * Overwrites record 1 with saveBuf, creating the store if needed. Every exception is caught
     * and dropped, so a failed save gives callers no signal; RecordStore.setRecord also throws
     * when record 1 does not exist yet, which ends here too.
     */
    private void saveData()
    {
        try
        {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore("ST", true)).setRecord(1, saveBuf, 0, saveBuf.length);
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * Loads the text tables from ma.pak, then sets gameState to 100 so run() goes on to load stage
     * assets. g.arm, g.spr and g.ski each start with a big-endian 16-bit count that sizes the
     * matching name and text arrays filled by loadStringPairs.
     */
    public final void loadAssets()
    {
        currentMap = new ResourceLoader("/ma.pak");
        backgroundImage2 = currentMap.loadImage("/m8.i");
        armData = currentMap.loadBytes("/g.arm");
        // the first two bytes hold the entry count
        armTotal = armData[0] << 8 | armData[1] & 255;
        itemNames = new String[armTotal];
        armTexts = new String[armTotal];
        loadStringPairs("/g.ars", armTotal, itemNames, armTexts);
        // Reset after the tables are built, so itemCounts and buttonStates always get 31 entries
        // whatever count the file held.
        armTotal = 31;
        itemCounts = new int[armTotal];
        buttonStates = new byte[armTotal];
        sprData = currentMap.loadBytes("/g.spr");
        int sprCount;
        sprNames = new String[sprCount = sprData[0] << 8 | sprData[1] & 255];
        sprTexts = new String[sprCount];
        loadStringPairs("/g.sps", sprCount, sprNames, sprTexts);
        skiData = currentMap.loadBytes("/g.ski");
        int skiCount;
        skiNames = new String[skiCount = skiData[0] << 8 | skiData[1] & 255];
        skiTexts = new String[skiCount];
        loadStringPairs("/g.sks", skiCount, skiNames, skiTexts);
        repaint();
        gameState = 100;
    }

    /**
     * Loads what the title screen needs and switches gameState to 101. Most images sit in fields
     * and load only while null, so repeated calls reuse them; currentMap is rebuilt on every call,
     * and frameImages and saveSlots are replaced every time.
     */
    public final void loadStageAssets()
    {
        backgroundImage2 = null;
        // resources and bgMusic are static, so they are created once and kept across restart.
        if (resources == null)
        {
            resources = new ResourceLoader("/co.pak");
        }
        if (bgMusic == null)
        {
            bgMusic = new MidiPlayer("/bg.o", "audio/midi", true);
        }
        currentMap = null;
        currentMap = new ResourceLoader("/ma.pak");
        if (menuImage == null)
        {
            menuImage = currentMap.loadImage("/me.i");
        }
        if (adImage == null)
        {
            adImage = currentMap.loadImage("/ad.i");
        }
        if (alertImage == null)
        {
            alertImage = resources.loadImage("/al.i");
        }
        if (backImage == null)
        {
            backImage = currentMap.loadImage("/taiji.i");
        }
        if (bannerImage2 == null)
        {
            bannerImage2 = currentMap.loadImage("/font.i");
        }
        if (hudHeartImage == null)
        {
            hudHeartImage = GameCanvas.splitFrames(resources.loadImage("/hu.i"), 20, 14, -1);
        }
        if (biaoImages == null)
        {
            biaoImages = GameCanvas.splitFrames(resources.loadImage("/biao.i"), 17, 17, -1);
        }
        if (backgroundImage == null)
        {
            backgroundImage = resources.loadImage("/face.i");
        }
        if (borderImage == null)
        {
            borderImage = resources.loadImage("/kuang.i");
        }
        if (hudHeartImage == null)
        {
            hudHeartImage = GameCanvas.splitFrames(resources.loadImage("/hu.i"), 36, 45, -1);
        }
        if (roleImages == null)
        {
            roleImages = GameCanvas.splitFrames(resources.loadImage("/role.i"), 18, 15, -1);
        }
        frameImages = GameCanvas.splitFrames(resources.loadImage("/r.i"), 8, 8, -1);
        saveSlots = new Menu(null, startMenuLabels, 0, 0, 6, 1, 76);
        saveSlots.spacing = 10;
        // Checked only here; saveExists is refreshed only when this method runs again.
        saveExists = hasSaveRecord();
        if (!saveExists)
        {
            saveSlots.defaultSelection = 1;
        }
        menuCursor = 0;
        // In state 101 run() only advances animTick and repaints until another state is set.
        gameState = 101;
    }

    /**
     * Leaves the title screen: drops its images and menu, then either starts play through
     * initGame(true) or sets up the intro. inputLocked stays true until the switch is done.
     */
    public final void restart(boolean fromSave)
    {
        inputLocked = true;
        // -1 lies inside run()'s in-game range of -1..99, so during the switch run() still calls
        // processInput and the shared per-frame updates, with no state branch taken.
        gameState = -1;
        menuImage = null;
        backImage = null;
        bannerImage2 = null;
        adImage = null;
        saveSlots = null;
        System.gc();
        if (fromSave)
        {
            initGame(fromSave);
        }
        else
        {
            scriptList = new ObjectList(90);
            // The intro compares animTick with eventTurns, so the tick restarts at 0 before the
            // script loads.
            animTick = 0;
            introBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            loadScriptFile(resources, "/main.s");
            setGameState(3);
            // State 10 shows the intro pages on their scheduled ticks and then calls
            // initGame(false).
            gameState = 10;
        }
        inputLocked = false;
    }

    /**
     * Called every map frame; while shrinkActive and smallSprite both hold, it drops the player's
     * frames and splits small.i again with the arguments 10 and 12, so the sheet is reloaded on
     * each such frame.
     */
    public final void refreshSmallSprite()
    {
        if (shrinkActive && smallSprite)
        {
            player.frames = null;
            if (player.frames == null)
            {
                player.frames = GameCanvas.splitFrames(resources.loadImage("/small.i"), 10, 12, -1);
            }
        }
    }

    /**
     * Called once per map frame. While magicActive, blinkCounter rises to 30 and falls back to 0,
     * so one full cycle takes about 60 frames, and auto-move steps happen only with magic off or
     * in the rising half. Magic also drains currentMp[0] by one on every tenth animTick and
     * switches off at one third of maxMp[0].
     */
    public final void updateMagic()
    {
        if (magicActive)
        {
            if (!blinkPhase)
            {
                blinkCounter++;
                if (blinkCounter >= 30)
                {
                    blinkPhase = true;
                }
            }
            else if (blinkPhase)
            {
                blinkCounter--;
                if (blinkCounter <= 0)
                {
                    blinkPhase = false;
                }
            }
        }
        // Equivalent to autoMove && (!magicActive || !blinkPhase).
        if (autoMove && !magicActive || autoMove && magicActive && !blinkPhase)
        {
            // move one step at raised speed along the held diagonal
            int savedSpeed = player.speed;
            // The boost applies to this single step; speed is restored right after, so the
            // player's normal speed is unchanged between frames.
            player.speed++;
            // keyDirection values 1, 3, 7 and 9 map to movePlayer directions 7, 8, 5 and 6; any
            // other value moves nothing.
            if (keyDirection == 1)
            {
                movePlayer(7);
            }
            else if (keyDirection == 3)
            {
                movePlayer(8);
            }
            else if (keyDirection == 7)
            {
                movePlayer(5);
            }
            else if (keyDirection == 9)
            {
                movePlayer(6);
            }
            player.speed = savedSpeed;
        }
        if (magicActive)
        {
            if (animTick % 10 == 0)
            {
                currentMp[0]--;
            }
            // Integer division: with maxMp[0] at 90 magic stops once MP reaches 30, and with a max
            // of 2 or less the limit is 0.
            if (currentMp[0] <= maxMp[0] / 3)
            {
                showMessage("\u6cd5\u529b\u4e0d\u591f\u4e86\uff01", 2000);
                magicActive = false;
            }
        }
    }

    /**
     * Drains currentHp[0] by one on every tenth animTick while dashing. At one third of maxHp[0]
     * or less it shows a message, ends the dash, reloads the r0.i frames and sets speed to 4,
     * undoing the dash look and speed in one step.
     */
    public final void updateDash()
    {
        if (dashActive)
        {
            if (animTick % 10 == 0)
            {
                currentHp[0]--;
            }
            if (currentHp[0] <= maxHp[0] / 3)
            {
                showMessage("\u4f53\u529b\u4e0d\u591f\u4e86\uff01", 2000);
                dashActive = false;
                player.frames = null;
                if (player.frames == null)
                {
                    player.frames = GameCanvas.splitFrames(resources.loadImage("/r0.i"), 22, 39, -1);
                    player.speed = 4;
                }
            }
        }
    }

    /**
     * Called on every tenth map frame; it adds one MP only while no dash, shrink or magic is
     * running. activeSlot picks the stat in reverse order: 0 refills index 2, 1 refills index 1, 2
     * refills index 0, and other values refill nothing. Each refill is clamped to its maxMp, so a
     * value already above max is pulled down to it.
     */
    public final void regenerate()
    {
        if (!dashActive && !shrinkActive && !magicActive)
        {
            if (activeSlot == 0)
            {
                currentMp[2]++;
                if (currentMp[2] >= maxMp[2])
                {
                    currentMp[2] = maxMp[2];
                }
            }
            if (activeSlot == 1)
            {
                currentMp[1]++;
                if (currentMp[1] >= maxMp[1])
                {
                    currentMp[1] = maxMp[1];
                }
            }
            if (activeSlot == 2)
            {
                currentMp[0]++;
                if (currentMp[0] >= maxMp[0])
                {
                    currentMp[0] = maxMp[0];
                }
            }
        }
    }

    /**
     * Counts map frames while timerRunning. When the count reaches autoReturnTime it loads
     * notime.s from the current map pack once and resets, so an autoReturnTime of 0 or less fires
     * on the first frame.
     */
    public final void updateTimer()
    {
        if (timerRunning)
        {
            autoReturnCounter++;
            if (autoReturnCounter >= autoReturnTime)
            {
                loadScriptFile(currentMap, "/notime.s");
                timerRunning = false;
                autoReturnCounter = 0;
            }
        }
    }

    /**
     * Game thread body; it never returns. With screenVisible set, states -1..99 get input, animTick,
     * their state branch and the shared effect, battle, map and result updates, while other states
     * only load or repaint. The loop then yields until frameDelta milliseconds have passed since
     * the frame began, so a slow frame is not padded further.
     */
    public final void run()
    {
        while (true)
        {
            if (eventPending)
            {
                handleEvent(pendingEvent);
                eventPending = false;
            }
            if (screenVisible)
            {
                long frameStart = System.currentTimeMillis();
                if (gameState >= -1 && gameState < 100)
                {
                    frameCounter++;
                    processInput();
                    animTick++;
                    // actionCounter counts frames only while countFrames is set.
                    if (countFrames)
                    {
                        actionCounter++;
                    }
                    switch (gameState)
                    {
                    case 10:
                        // intro: each page is shown at its scheduled tick
                        if (animTick > 0 && eventIndex < eventTexts.length)
                        {
                            // Pages appear only on an exact tick match, so eventTurns must rise
                            // strictly and stay above the tick the intro starts at; a page whose
                            // tick has already passed is never shown and holds the intro at that
                            // page.
                            if (animTick == eventTurns[eventIndex])
                            {
                                showIntroPage(eventTexts[eventIndex], currentMap);
                                eventIndex++;
                                pageDelay = 0;
                                lineScroll = 0;
                            }
                            break;
                        }
                        // After the last page the intro waits 15 more ticks, then frees its images
                        // and starts play; reading eventTurns[eventTexts.length - 1] needs at
                        // least one intro page.
                        if (animTick > eventTurns[eventTexts.length - 1] + 15 && eventIndex >= eventTexts.length)
                        {
                            eventIndex = 0;
                            pageDelay = 0;
                            lineScroll = 0;
                            backgroundImage2 = null;
                            introBuffer = null;
                            introActive = false;
                            System.gc();
                            initGame(false);
                        }
                        break;
                    case 11:
                        {
                            // Order per map frame: sprite swap, dash and magic drain, timer, then
                            // regeneration on every tenth tick, all before any movement.
                            refreshSmallSprite();
                            updateDash();
                            updateMagic();
                            updateTimer();
                            if (animTick % 10 == 0)
                            {
                                regenerate();
                            }
                            if (scriptedMove)
                            {
                                // moveStep is post-incremented, so from 0 a move runs moveSteps +
                                // 1 steps; with moveSteps 3, steps run at 0, 1, 2 and 3 and the
                                // fifth frame ends the move.
                                if (moveStep++ <= moveSteps)
                                {
                                    if (moveActorId == 0)
                                    {
                                        movePlayer(moveDirection);
                                    }
                                    else
                                    {
                                        Actor actor;
                                        (actor = findActor(moveActorId)).setDirection(moveDirection);
                                        for (int k = 0; k < actor.directions.length; k++)
                                        {
                                            actor.setDirection(actor.directions[k]);
                                            if (collides(actor))
                                            {
                                                actor.hit = true;
                                                onCollision(actor, actor.direction);
                                                actor.hit = false;
                                            }
                                        }
                                        actor.restoreDirection(moveDirection);
                                    }
                                }
                                else
                                {
                                    // Ending a scripted move restores the battleStopped value
                                    // saved for it, sets subState 3 and clears moveActorId.
                                    battleStopped = savedBattleStopped;
                                    scriptedMove = false;
                                    subState = 3;
                                    moveActorId = -1;
                                }
                            }
                            else
                            {
                                updatePlayer();
                            }
                            int index = 1;
                            while (index < spriteList.size)
                            {
                                Actor actor;
                                // An actor stays unless it is type 5 or 6 and its lifeTicks exceed
                                // frameDelta * 10; with frameDelta 100 the limit is 1000.
                                if ((actor = (Actor) spriteList.elementAt(index)).type != 5 && actor.type != 6 || actor.lifeTicks <= frameDelta * 10)
                                {
                                    // Animated actors update on even frames only, and lifeTicks
                                    // advances only here, so a timed actor with no animation never
                                    // ages.
                                    if (actor.animLength > 0 && frameCounter % 2 == 0)
                                    {
                                        byte savedDirection = actor.direction;
                                        actor.setDirection(savedDirection);
                                        for (int k = 0; k < actor.directions.length; k++)
                                        {
                                            actor.setDirection(actor.directions[k]);
                                            if (collides(actor))
                                            {
                                                actor.hit = true;
                                                onCollision(actor, actor.direction);
                                                if (subState == 5 && returnState == 12)
                                                {
                                                    targetIndex = -1;
                                                    returnState = 11;
                                                }
                                                actor.hit = false;
                                            }
                                        }
                                        actor.restoreDirection(savedDirection);
                                        actor.animFrame++;
                                        actor.lifeTicks++;
                                        // animFrame cycles through 0..animLength inclusive; on
                                        // wrap the saved direction is applied again.
                                        if (actor.animFrame > actor.animLength)
                                        {
                                            actor.animFrame = 0;
                                            actor.setDirection(savedDirection);
                                        }
                                    }
                                    // An actor marked hit that does not ignore hits gets
                                    // onCollision with code 30 and then updateActor.
                                    if (!actor.ignoreHits && actor.hit)
                                    {
                                        if (!actor.ignoreHits)
                                        {
                                            onCollision(actor, 30);
                                        }
                                        updateActor(actor);
                                    }
                                    index++;
                                    continue;
                                }
                                // a timed actor has run out
                                if (actor.type == 5)
                                {
                                    // A type 5 actor triggers at its last position before it is
                                    // removed.
                                    triggerAt(actor.lastX, actor.lastY);
                                }
                                removeActor(actor.id);
                                if (actor.type == 6 && pendingScript != null)
                                {
                                    loadScriptFile(currentMap, pendingScript);
                                    pendingScript = null;
                                    System.gc();
                                }
                                // The break ends the pass at once, so at most one expired actor is
                                // removed per frame and actors after it are not updated this
                                // frame.
                                break;
                            }
                            // followers walk on the leader's recorded path
                            int step = 1;
                            // Follower k, counting from 1, takes pathBuffer row 4k, so the second
                            // party member trails four recorded rows behind and the third eight;
                            // lastX and lastY are set to the new position.
                            for (int k = 1; k < partyList.size; k++)
                            {
                                Actor follower;
                                (follower = (Actor) partyList.elementAt(k)).x = pathBuffer[step * 4][0];
                                follower.y = pathBuffer[step * 4][1];
                                follower.direction = (byte) pathBuffer[step * 4][2];
                                follower.lastX = follower.x;
                                follower.lastY = follower.y;
                                step++;
                                updateActor(follower);
                            }
                            // Only puzzleSlots[k][0] is compared with the fixed seven-value
                            // solution, so puzzleSlots may have at most seven rows; solving needs
                            // at least puzzleTargets.length matches, and puzzleSolved keeps
                            // nextScript from running twice.
                            if (puzzleActive && !puzzleSolved)
                            {
                                int[] solution = {102, 2, 22, 20, 220, 210, 200};
                                int matched = 0;
                                for (int k = 0; k < puzzleSlots.length; k++)
                                {
                                    if (puzzleSlots[k][0] == solution[k])
                                    {
                                        matched++;
                                    }
                                }
                                if (matched >= puzzleTargets.length)
                                {
                                    puzzleSolved = true;
                                    gateClosing = false;
                                    runScript(nextScript);
                                }
                            }
                            // After gateDelay frames, the gate actor's direction is set to 5 again
                            // on every frame while gateClosing stays set.
                            if (gateClosing)
                            {
                                if (gateDelay > 0)
                                {
                                    gateDelay--;
                                }
                                else
                                {
                                    findActor(gateActorId).direction = 5;
                                }
                            }
                            // The sweep steps every fourth frame. While currentSlot advances
                            // through the 26 columns, activeSlots grows to slotCount and each
                            // active gridOrder entry gains a hit; past the end currentSlot stays
                            // on the last column, activeSlots shrinks by one per step, dropped
                            // entries are set to -1 and the rest keep counting, and at zero the
                            // sweep resets and canMove becomes true.
                            if (gridActive && frameCounter % 4 == 0)
                            {
                                currentSlot++;
                                if (currentSlot >= gridColumnsX.length)
                                {
                                    currentSlot = gridColumnsX.length - 1;
                                    activeSlots--;
                                    for (int k = 0; k < slotCount; k++)
                                    {
                                        // Example with slotCount 7 and activeSlots just lowered to
                                        // 5: gridOrder positions 0 and 1 are set to -1 and
                                        // positions 2 to 6 gain one hit.
                                        if (k < slotCount - activeSlots)
                                        {
                                            gridHits[gridOrder[k]] = -1;
                                        }
                                        else
                                        {
                                            gridHits[gridOrder[k]]++;
                                        }
                                    }
                                    if (activeSlots <= 0)
                                    {
                                        activeSlots = 0;
                                        currentSlot = -1;
                                        canMove = true;
                                    }
                                }
                                else
                                {
                                    activeSlots++;
                                    if (activeSlots > slotCount)
                                    {
                                        activeSlots = slotCount;
                                    }
                                    for (int k = 0; k < activeSlots; k++)
                                    {
                                        gridHits[gridOrder[k]]++;
                                    }
                                }
                                // The sweep and its frames are dropped, and nextScript runs, only
                                // once slotCount is 0 or less.
                                if (slotCount <= 0)
                                {
                                    gridActive = false;
                                    frameStrip = null;
                                    runScript(nextScript);
                                }
                            }
                            break;
                        }
                    case 12:
                        // markerOffset is tested before the increment, so it takes the values 1, 2,
                        // 3, 4, 0 and repeats every five frames.
                        if (markerOffset++ > 3)
                        {
                            markerOffset = 0;
                        }
                        break;
                    case 14:
                        // Elapsed milliseconds build up in animElapsed; an animTimeout of 0 or
                        // less never ends this state here.
                        animElapsed += frameDelta;
                        if (animTimeout > 0 && animElapsed >= animTimeout)
                        {
                            animating = false;
                            animElapsed = 0;
                            battleDialog = null;
                            System.gc();
                            setGameState(3);
                            // returnState 126 resumes buyMenuC, 16 and 37 reopen dialogMenu in
                            // that state, and anything else returns to map state 11.
                            if (returnState == 126)
                            {
                                gameState = 126;
                                buyMenuC.activate();
                            }
                            else
                            {
                                gameState = 11;
                            }
                            if (returnState != 16 && returnState != 37)
                            {
                                break;
                            }
                            gameState = returnState;
                            dialogMenu.activate();
                        }
                        break;
                    case 15:
                        // scroll the view until the remaining offset is used up
                        if (scrollX > 0)
                        {
                            scrollX -= scrollSpeed;
                            cursorX -= scrollSpeed;
                            cameraX -= scrollSpeed;
                        }
                        if (scrollX < 0)
                        {
                            scrollX += scrollSpeed;
                            cursorX += scrollSpeed;
                            cameraX += scrollSpeed;
                        }
                        if (scrollY > 0)
                        {
                            scrollY -= scrollSpeed;
                            cursorY -= scrollSpeed;
                            cameraY -= scrollSpeed;
                        }
                        if (scrollY < 0)
                        {
                            scrollY += scrollSpeed;
                            cursorY += scrollSpeed;
                            cameraY += scrollSpeed;
                        }
                        // Input stays locked until the scroll finishes.
                        if (scrollX == 0 && scrollY == 0)
                        {
                            inputLocked = false;
                            setGameState(3);
                            gameState = 11;
                        }
                        break;
                    default:
                        break;
                    }
                    // Finished effects are removed instead of updated; others get one update per
                    // frame.
                    for (int k = 0; k < effectList.size; k++)
                    {
                        if (((Effect) effectList.elementAt(k)).finished)
                        {
                            effectList.removeAt(k--);
                        }
                        else
                        {
                            ((Effect) effectList.elementAt(k)).update();
                        }
                    }
                    // Runs once after a skill ends: the used enemy slot is switched off, the skill
                    // menu is released and screen 52 opens in battle mode.
                    if (skillFinished)
                    {
                        enemyUnits[activeSkillSlot].active = false;
                        skillMenu = null;
                        System.gc();
                        battleMode = true;
                        openScreen(52);
                        skillFinished = false;
                    }
                    // Battle updates are skipped in state 9; map updates run whenever battleMode
                    // is off.
                    if (battleMode && gameState != 9)
                    {
                        updateBattle();
                    }
                    if (!battleMode)
                    {
                        updateMap();
                    }
                    // On a win input is locked; with altPopupLines, popupLines shows at 20 and
                    // altPopupLines at 10, otherwise popupLines shows at 10, and a loss shows one
                    // fixed line at 10. At 0 changeState(57) is called. Starting from 20, the two
                    // popups come ten frames apart and the state change ten frames after the
                    // second.
                    if (resultPending)
                    {
                        updateResult();
                        if (battleWon)
                        {
                            inputLocked = true;
                            if (altPopupLines != null)
                            {
                                if (messageDelay == 20)
                                {
                                    escapeMenu = createPopup(popupLines);
                                }
                                else if (messageDelay == 10)
                                {
                                    escapeMenu = createPopup(altPopupLines);
                                }
                            }
                            else if (messageDelay == 10)
                            {
                                escapeMenu = createPopup(popupLines);
                            }
                        }
                        else if (messageDelay == 10)
                        {
                            String[] lines;
                            (lines = new String[1])[0] = "\u6218\u6597\u5931\u8d25";
                            escapeMenu = createPopup(lines);
                        }
                        if (messageDelay == 0)
                        {
                            changeState(57);
                        }
                        messageDelay--;
                    }
                }
                else
                {
                    // Outside the in-game range only loading and the map menu do work; every state
                    // still repaints.
                    switch (gameState)
                    {
                    // animTick picks the loading step: ticks 12 and 22 reload m8.i and any other
                    // tick from 13 on calls loadStageAssets, which moves on to state 101, so
                    // counting up from below 12 it runs at tick 13.
                    case 100:
                        animTick++;
                        if (animTick == 12)
                        {
                            backgroundImage2 = currentMap.loadImage("/m8.i");
                        }
                        else if (animTick == 22)
                        {
                            backgroundImage2 = currentMap.loadImage("/m8.i");
                        }
                        else if (animTick >= 12)
                        {
                            loadStageAssets();
                        }
                        repaint();
                        break;
                    case 101:
                        animTick++;
                        repaint();
                        break;
                    case 102:
                        mapMenu.update();
                        repaint();
                        break;
                    default:
                        repaint();
                        break;
                    }
                }
                // Runs in every state while colorEditing is set, so mainMenu must exist then;
                // colorStep is added each frame to the level picked by mainMenu.selectedIndex,
                // e.g. redValue 250 with colorStep 10 becomes 255.
                if (colorEditing)
                {
                    // adjust the selected color channel within 0..255
                    switch (mainMenu.selectedIndex)
                    {
                    case 0:
                        redValue += colorStep;
                        if (redValue > 255)
                        {
                            redValue = 255;
                        }
                        if (redValue < 0)
                        {
                            redValue = 0;
                        }
                        break;
                    case 1:
                        greenValue += colorStep;
                        if (greenValue > 255)
                        {
                            greenValue = 255;
                        }
                        if (greenValue < 0)
                        {
                            greenValue = 0;
                        }
                        break;
                    case 2:
                        blueValue += colorStep;
                        if (blueValue > 255)
                        {
                            blueValue = 255;
                        }
                        if (blueValue < 0)
                        {
                            blueValue = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    argbColor = alphaValue * 16777216 + redValue * 65536 + greenValue * 256 + blueValue;
                }
                // Yields in a loop rather than sleeping; a frameDelta of 0 or a frame longer than
                // frameDelta skips the wait.
                while (System.currentTimeMillis() - frameStart < frameDelta)
                {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Sums charWidth over every character of the given font; an empty string gives 0.
     */
    public static final int stringWidth(String text, Font font)
    {
        int width = 0;
        for (int k = 0; k < text.length(); k++)
        {
            width += font.charWidth(text.charAt(k));
        }
        return width;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
     * once in textColor at the exact spot so the fill covers the middle; the reverse order would
     * hide the text. Anchor 20 is Graphics.TOP | Graphics.LEFT, and the graphics color is left set
     * to textColor.
     */
    public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Splits text into lines using GameCanvas.font, breaking at a newline or at the character
     * whose width brings the running total to maxWidth or more; that character starts the next
     * line and counts toward its width, and a newline is dropped. Example with maxWidth 30 and
     * 10-pixel characters: the third character reaches 30, so "abcd" becomes "ab" and "cd". An
     * empty string returns an empty array.
     */
    public static final String[] wrapText(String text, int maxWidth)
    {
        int lineStart = 0;
        int lineEnd = 0;
        int width = 0;
        ObjectList lines = new ObjectList(90);
        for (int k = 0; k < text.length(); k++)
        {
            if ((width += GameCanvas.font.charWidth(text.charAt(k))) >= maxWidth || text.charAt(k) == '\n')
            {
                lineEnd = k;
                lines.add(new String(text.substring(lineStart, lineEnd)));
                lineStart = k;
                if (text.charAt(k) == '\n')
                {
                    lineStart++;
                }
                width = text.charAt(k) == '\n' ? 0 : GameCanvas.font.charWidth(text.charAt(k));
            }
        }
        // The tail after the last break starts at lineEnd, stepping over a newline there; with no
        // break at all lineEnd is 0 and the whole text is one line.
        if (lineEnd < text.length())
        {
            if (text.charAt(lineEnd) == '\n')
            {
                lineEnd++;
            }
            lines.add(new String(text.substring(lineEnd, text.length())));
        }
        String[] result = new String[lines.size];
        for (int k = 0; k < lines.size; k++)
        {
            result[k] = (String) lines.elementAt(k);
        }
        return result;
    }
}
