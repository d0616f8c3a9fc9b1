/*
 * Sets up the game's full-screen canvas state. Nearly all game data lives in static fields shared
 * by the whole program. The constructor fixes a 240x320 screen and centres a 128x128 layout inside
 * it. It then reads the stored sound settings from the "ST" record store, shifts the main-menu
 * coordinates onto that layout, appends price text to the intro and starts a thread on this
 * object. Only after that thread is running does loadResources open the main archive, fill the
 * item, sprite and skill name tables and set screenState to 100. setSoundEnabled and saveSettings
 * keep record 1 of the same store in step with musicFlags.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start a Thread on this very object; setFullScreenMode
 * and repaint are inherited through Draw.
 */
public final class Util extends Draw implements Runnable {

    static int frameCounter;
    static int sceneTimer;
    public int cursorX2;

    // === Track/fade
    static boolean paused = false;
    static int currentTrack;
    static int fadeStep;
    static int lastSetVar;
    static int lastSetValue;
    /**
     * Static, so the started thread and every instance read and write the same five key flags;
     * only indexes 0 to 4 exist.
     */
    public static boolean[] keyPressed = new boolean[5];
    public static int actionCount = 0;
    // === Byte config
    public static byte moveSpeed = 10;
    public static byte gapMedium = 20;
    public static byte gapLarge = 30;
    /**
     * These settings are bytes, so any value written to them must fit in -128..127; the defaults
     * 10, 20, 30 and 50 all do.
     */
    public static byte maxEnergy = 50;
    public static int blinkCounter = 0;
    public static boolean soundOn = false;
    public static byte bannerIndex = 0;
    public static boolean fighting = false;
    public static boolean battleOver2 = false;
    boolean fireHeld2;
    boolean dialogOpen2;
    public static boolean canExit = false;

    // === Image arrays
    static Image[] skillIcons;
    static Image[] itemIcons;
    static Image[] fontImages;
    Image background;
    Image buttonImage;

    // === Score/player stats
    public static int score;
    public static boolean isBoosted = false;
    public static boolean autoMode = false;
    public static boolean challengeMode = false;
    public static boolean isBoss = false;
    public static boolean autoAttack = false;
    int cursorX;
    int cursorIndex;
    public static boolean cursorMoved;
    public static int cursorIndex2;

    // === Progress
    int attackBonus = 1;
    int chapter = 1;
    int depth = 1;
    boolean bossFlag = false;

    // === Buy skill names
    static final String[] buySkillNames = new String[]{"购买辅助技能", "购买战斗法术", "购买终极必杀", "购买经验倍增"};

    // === Fight skill names
    static final String[] fightSkillNames = new String[]{
        "灵动八方", "天女散花", "神龙九转", "迷雾沉云", "血杀功", "返回"
    };
    // === Revive options
    static final String[] reviveOptions = new String[]{"即时复活", "退出游戏"};

    static final String[] buyOptions = new String[]{"购买", "说明", "返回"};

    int hpMax;
    int animFrame;
    int baseHp = 100;
    public String[] messages;
    public int messageIndex;
    boolean isMenuOpen;

    // === Image cache (20 slots)
    static byte IMAGE_SLOTS = 20;
    int spriteCount = 0;
    /**
     * Sized from IMAGE_SLOTS when the class loads, as are the two parallel arrays below, which
     * share one index per slot; changing IMAGE_SLOTS later resizes none of them.
     */
    static Image[] spriteImages = new Image[IMAGE_SLOTS];
    static int[] iconOffsets = new int[IMAGE_SLOTS];
    static int[] colorCache = new int[IMAGE_SLOTS];
    int offsetX;
    int offsetY;
    // === Colour channels, combined into an ARGB value
    public static int alphaChannel = 0xFF;
    public static int redChannel = 0;
    public static int greenChannel = 0;
    public static int blueChannel = 0;
    /**
     * Worked out once at class load: 0xFF * 0x1000000 overflows into the sign bit, giving
     * 0xFF000000 (-16777216), opaque black with all channels at 0. The sum is not redone here when
     * a channel field changes.
     */
    public static int argbColor = alphaChannel * 0x1000000 + redChannel * 0x10000 + greenChannel * 0x100 + blueChannel;

    public int selectedCategory = 0;

    // === Main menu item positions, shifted to the screen origin in the constructor
    static int[] menuItemX = new int[]{100, 81, 62, 102, 86};
    /**
     * Paired by index with menuItemX. Both hold offsets inside the 128x128 layout until the
     * constructor adds originX and originY. For example, entry 0 becomes (156, 110) on the 240x320
     * screen.
     */
    static int[] menuItemY = new int[]{14, 34, 61, 50, 80};

    public static byte rowHeight = 36;

    // === Raw table data read from the main archive
    static byte[] spriteData;
    /**
     * Each of these buffers is kept whole after loadResources reads its entry count from the first
     * two bytes.
     */
    static byte[] itemData;
    static byte[] skillData;

    static byte fontSize = 18;
    static byte lineGap = 2;
    static byte marginX = 10;
    static byte marginY = 6;

    // === Game intro and help text
    static String gameIntro = "\n- \u6e38\u620f\u63cf\u8ff0 -\n\u5b8b\u672b\u5e74\u95f4\uff0c\u5f3a\u5927\u7684\u8499\u53e4\u519b\u7edf\u6cbb\u4e86\u5317\u65b9\uff0c\u65f6\u65f6\u51c6\u5907\u5357\u4e0b\u4fb5\u5b8b\uff0c\u5357\u5b8b\u5371\u5982\u7d2f\u5375\u3002\u4eba\u6c11\u751f\u6d3b\u6781\u5ea6\u56f0\u82e6\uff0c\u7cbe\u795e\u65e0\u6240\u4f9d\u6258\uff0c\u8bf8\u591a\u601d\u60f3\u6559\u6d3e\u4e5f\u6d3b\u8dc3\u8d77\u6765\uff0c\u5176\u4e2d\u4e0d\u4e4f\u4e00\u4e9b\u90aa\u6559\u4ece\u4e2d\u4f5c\u795f\u3002\u56e0\u6b64\uff0c\u671d\u5ef7,\u5916\u65cf\u548c\u6c11\u95f4\u6559\u6d3e\u4e4b\u95f4\u5f62\u6210\u4e86\u5fae\u5999\u7684\u5173\u7cfb\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002  \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u8d2d\u4e70\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n#\u952e\uff1a\u5728\u7279\u6b8a\u72b6\u6001\u4e0b\u5f00\u542f\u7279\u6b8a\u6a21\u5f0f\n*\u952e\uff1a\u653e\u5f03\u7279\u6b8a\u6a21\u5f0f\n\u6570\u5b57\u952e8\uff1a\u4eba\u7269\u5207\u6362\n\u77ed\u4fe1\u8d2d\u4e70\u6bcf\u6b21:\n";
    // === Main menu items
    static final String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    // === Category names
    static final String[] categoryNames = new String[]{"属性", "物品", "技能", "任务", "系统"};
    // === Submenu items
    static final String[] subMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    // === Color labels
    static final String[] colorLabels = new String[]{"\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a", "\u97f3\u6548\uff1a",
            "\u6062\u590d\u9ed8\u8ba4\u503c"};

    // === Quest steps
    static final String[] questSteps = new String[]{
        "\u53bb\u5148\u7956\u7960\u5802", "\u5728\u7960\u5802\u91cc\u8f6c\u8f6c",
        "\u627e\u56de\u5148\u7956\u9057\u7269", "\u5bfb\u627e\u6389\u843d\u7269", "\u56de\u53bb\u627e\u6bcd\u4eb2",
        "\u4ece\u5357\u8fb9\u4e0b\u5c71", "\u53bb\u8475\u4ed9\u9547", "\u5bfb\u627e\u5ba2\u6808",
        "\u627e\u5ba2\u6808\u638c\u67dc", "\u5728\u8475\u4ed9\u9547\u5bfb\u627e\u53ef\u7591\u7684\u7ebf\u7d22",
        "\u8fdb\u5165\u5bc6\u5ba4", "\u5e72\u6389\u9ed1\u8863\u5934\u9886", "\u8d76\u5f80\u8944\u9633\u57ce",
        "\u8d76\u5f80\u8944\u9633\u57ce\u5317", "\u5e72\u6389\u8499\u53e4\u519b\u5b98",
        "\u53bb\u8944\u9633\u57ce\u4e1c", "\u53bb\u8944\u9633\u57ce\u4e1c\u7684\u7834\u5e99\u8c03\u67e5",
        "\u53bb\u8944\u9633\u5317\u95e8\u627e\u5b88\u57ce\u5b98", "\u8d76\u53bb\u6c74\u6881",
        "\u53bb\u5bcc\u6237\u4eba\u5bb6\u501f\u5bbf", "\u51fa\u53bb\u770b\u770b\u60c5\u51b5",
        "\u5e72\u6389\u795e\u79d8\u4eba", "\u53bb\u6c74\u6881\u5357\u95e8\u8c03\u67e5",
        "\u5bfb\u627e\u6563\u53d1\u90aa\u6c14\u7684\u623f\u95f4", "\u4e0e\u5929\u52ab\u6559\u51b3\u6218"
    };
    // === Confirmation choices
    static final String[] smsOptions = new String[]{"\u53d1\u77ed\u4fe1\u56de\u590d", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    /**
     * Each confirmation array holds exactly two choices, at indexes 0 and 1.
     */
    static final String[] cancelVineArmorOptions = new String[]{"\u53d6\u6d88\u85e4\u8513\u7532", "\u6682\u65f6\u4e0d\u53d6\u6d88"};
    static final String[] enableVineArmorOptions = new String[]{"\u5f00\u542f\u85e4\u8513\u7532", "\u6682\u65f6\u4e0d\u5f00\u542f"};
    static final String[] stopSwordArtOptions = new String[]{"\u505c\u6b62\u9a6d\u5251\u672f", "\u7ee7\u7eed\u9a6d\u5251\u672f"};
    static final String[] useSwordArtOptions = new String[]{"\u4f7f\u7528\u9a6d\u5251\u672f", "\u73b0\u5728\u4e0d\u4f7f\u7528"};
    static final String[] restoreBodyOptions = new String[]{"\u6062\u590d\u6b63\u5e38\u8eab", "\u6682\u65f6\u4e0d\u6062\u590d"};
    static final String[] shrinkBodyOptions = new String[]{"\u4f7f\u7528\u7f29\u9aa8\u529f", "\u6682\u65f6\u4e0d\u4f7f\u7528"};

    // === Skill names
    static final String[] skillNames = new String[]{
        "归元护体","气贯如虹","","灵动八方","天女散花",
        "偷龙转凤","神龙九转","","","无极气功",
        "天火烈爆","迷雾沉云","血杀功"
    };
    // === Battle action menu
    static final String[] battleActionItems = new String[]{
        "\u653b\u51fb","\u6280\u80fd","\u9632\u5fa1","\u7269\u54c1","\u9003\u8dd1"
    };
    // === On/off values
    static final String[] onOffLabels = new String[]{"\u5f00", "\u5173"};

    /**
     * Keeps the byte default 0 until loadResources sets it to 100 as its final step. That step
     * comes after all three name tables have been filled.
     */
    static byte screenState;

    // === Misc
    private Thread gameThread;
    /**
     * Given 100 by the constructor before gameThread.start, so the started thread sees this value
     * from its first step.
     */
    public static int gameSpeed;

    public static SoundPlayer audio;
    static Image[] effectImages;
    static Image bannerImage;
    static Image arImage;
    static Image adImage;
    Image dialogImage;
    Image buttonBgImage;
    Image alertImage;
    Image overlayImage;
    Image backgroundImage;
    int dialogChoice;
    Image[] buttonImages = new Image[4];
    /**
     * Starts as three one-element inner arrays; each inner array can be replaced by a longer one
     * without touching the outer array.
     */
    Image[][] armImages = new Image[3][1];
    int frameCount;

    // === Base resources
    static PackedArchive mainArchive;
    static PackedArchive resourceLoader;

    // === Sub-image cache (12 slots)
    static byte cacheSize;
    /**
     * Like IMAGE_SLOTS, only read when the class loads; the two cache arrays below keep length 12
     * even if this byte changes later.
     */
    static byte IMAGE_CACHE_SIZE = 12;
    static String[] cacheNames = new String[IMAGE_CACHE_SIZE];
    /**
     * cacheNames[i] and cachedImages[i] describe the same cache entry. Each cachedImages entry
     * starts as a one-element array.
     */
    static Image[][] cachedImages = new Image[IMAGE_CACHE_SIZE][1];

    /**
     * These colours are plain 0xRRGGBB values with no alpha byte, unlike argbColor.
     */
    static int colorRed = 0xFF0000;
    static int colorWhite = 0xFFFFFF;
    static int blackColor = 0;
    static int colorYellow = 0xFFFF00;
    static int colorGreen = 0x00FF00;

    byte attackType;
    byte attackLevel;
    boolean isPlayerTurn = true;

    static int gold;
    boolean enemyPhaseShown;
    boolean choiceOpen;

    static boolean attackMode;

    boolean canMove;
    static boolean attackDone;
    boolean dying;
    boolean isFinished;

    int playerDamage;
    int enemyDamage;
    int enemyBaseAttack;
    int enemyDefense;
    int damageAmount;
    int choice;
    int actionType;

    static Actor playerSprite;
    static ObjectList actorList = new ObjectList(30);
    static ObjectList groupList = new ObjectList(3);

    static Actor[] activeEnemies;
    static Actor[] enemyMembers;
    public static int mapOffsetX;
    public static int mapHeight;
    String currentText;
    String[] dialogLines;
    int[] eventCodes;
    static boolean bossActive;
    static boolean downPressed;
    static boolean fireHeld;
    static boolean dialogOpen;
    static boolean inputLocked;
    int actionCounter;

    boolean battleOver;
    int activeIndex;
    boolean blocked;

    static Image[] cachedImages2 = new Image[3];
    static Image hpImage;
    int selectIndex;

    public static int flashCount;

    String errorMessage = null;
    int fadeAlpha;
    String heroName;
    String currentScene = new String(" ");
    int charIndex;
    boolean hasSound;
    int cursorCol;
    int cursorRow;
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    byte boxLayer;
    /**
     * Static, so all code that uses it draws from one shared sequence.
     */
    public static Random random = new Random();

    // === String tables loaded from the main archive
    public static String[] ITEM_NAMES;
    /**
     * Filled in pairs by loadResources. ITEM_NAMES and ARMOR_DESCS get the count read from /g.arm,
     * OPPONENT_SPRITES and SPRITE_LABELS the count from /g.spr, and SKILL_CODES and
     * SKILL_ANIM_FILES the count from /g.ski. All six stay null until then.
     */
    public static String[] ARMOR_DESCS;
    public static String[] OPPONENT_SPRITES;
    public static String[] SPRITE_LABELS;
    public static String[] SKILL_CODES;
    public static String[] SKILL_ANIM_FILES;

    boolean focusOnPlayer;
    static boolean battleActive;
    boolean isActive = true;
    static byte maxLevel = 5;
    int energy = 30;

    public int currentPage = 0;

    /**
     * Holds two meanings in turn. loadResources briefly sets it to the item count from /g.arm,
     * then resets it to 31, the size used for itemCounts and availableItemIndex.
     */
    static int recordCount = 31;

    static byte[][] cellData = new byte[3][5];

    int[][] cellValues = new int[16][3];
    static byte[] availableItemIndex;
    /**
     * Always 31 long, whatever length ITEM_NAMES has, because loadResources sizes it only after
     * resetting recordCount.
     */
    static int[] itemCounts;

    byte fromIndex = 1;
    byte itemSlotField = 2;
    /**
     * The per-member stat arrays all have three entries. Those marked static are shared by every
     * instance, while the rest belong to this instance.
     */
    int[] attackValues = new int[3];
    int[] nextLevelExp = new int[3];
    int[] defenseValues = new int[3];
    static int[] hpCurrent = new int[3];
    static int[] hpMax2 = new int[3];
    static int[] defenseBase = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] agilityBase = new int[3];
    static int[] baseAttributes = new int[3];
    int[] critValues = new int[3];
    int[] dodgeValues = new int[3];
    static int[] roleLuck = new int[3];

    MenuPanel equipMenu;
    MenuPanel colorMenu;
    MenuPanel battleMenu;
    MenuPanel aboutButton;
    MenuPanel buyMenu;
    MenuPanel dialogMenu;
    MenuPanel battleMenu2;
    MenuPanel infoMenu;
    MenuPanel confirmMenu;
    MenuPanel confirmButton;
    MenuPanel cancelButton;
    MenuPanel armorMenu;
    MenuPanel infoMenu2;
    MenuPanel skillMenu;
    MenuPanel equipButton;
    MenuPanel mainMenu;
    MenuPanel mapPanel;
    MenuPanel downButton;
    MenuPanel dialogMenu2;
    MenuPanel helpMenu;
    MenuPanel messagePanel;

    static String[] chapterNames;
    String currentMap;
    int animFrame2;
    int dialogDelay;
    int dialogTimer;
    int dialogIndex = 0;
    boolean clearBackground;
    int offsetX2;
    int offsetY2;
    int replayLength;
    static int currentNpcId;
    static String[] bannerLines;
    int enemyX;
    int enemyY;
    int enemyHp;
    String enemyTitle;
    private static int pendingCount;
    private static ObjectList pendingList;
    /**
     * Equal to the 45 entries of soundCodes and progressFlags.
     */
    public static int recordSize = 45;

    /**
     * Both soundCodes and progressFlags hold 45 entries, so an index that is valid for one is
     * valid for the other.
     */
    public static String[] soundCodes = new String[]{
        "s","gs","del","say","good","blue","ss","bao","ctr","sound",
        "smax","emg1","sok","sp","ping","blow","send","give",
        "R1","R2","mci","xci","sci","yiwu","yiwu2","bao5",
        "small","jiguan1","jiguan2","jiguanall",
        "bao1","bao2","bao3","bao4","bao8","bao9","kaimen",
        "bao10","bao11","bao12","bao6","bao13","bao7","bao14","sms"
    };
    // === One counter per entry of soundCodes
    public static int[] progressFlags = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    // === Collision data ===
    byte[] collisionMap;
    Image mapTiles;
    byte collisionLayers = 2;
    int mapWidth;
    int mapHeight2;
    int tileWidth;
    int tileHeight;
    Image backBuffer;

    // === Sound flags
    public boolean isSoundEnabled = true;

    int hitX;
    int hitY;

    public int mapTileX;
    public int mapTileY;
    public int loopCount;
    public int deltaTileX;
    public int deltaTileY;
    public int currentTile;
    public int pointerEndX;
    int doorX;
    int doorY;
    int exitX;
    int exitY;
    int chestX;
    int chestY;
    int viewCols;
    int viewRows;
    int pathLength;
    int clipRightX;
    int clipBottomY;
    int pathIndex;
    public int pixelOffsetX;
    public int pixelOffsetY;

    public int[] colOrder;
    public int[] pathY;
    int dstX;
    int dstY;

    Graphics screenGraphics;
    byte[][] layerBase;
    byte[][] layerOverlay;
    public int[] hitboxX;
    public int[] hitboxY;
    public static int gameMode;
    public static String statusText;
    public int[] fadeInTimes;
    public int[] fadeOutTimes;
    public int[] frameTimes;
    public int[] animStates;
    /**
     * Slot indexes start at -1, outside every array, so nothing is selected or picked at the
     * start.
     */
    public int selectedSlot = -1;
    public int targetSlot = -1;
    public int[] slotOrder;
    public int pickedSlot = -1;
    public int dropSlot = -1;
    public static int[] partyOrder;
    public int[] turnOrder;
    /**
     * Three offsets per axis, mirrored about the middle entry. Index 0 shifts by (+24, -12), index
     * 1 not at all, and index 2 by (-24, +12), matching the three-entry stat arrays.
     */
    public static final int[] SLOT_OFFSET_X = {24, 0, -24};
    public static final int[] SLOT_OFFSET_Y = {-12, 0, 12};
    public int attackerIndex;
    public int targetIndex;
    public int damageShown;
    public int hitFrame;
    public int effectFrame;
    public int effectX;
    public int effectY;
    public int effectSpeed = 2;
    public static int shakeX;
    public static int shakeY;
    public int targetX;
    public int targetY;

    public ObjectList effectList = new ObjectList(20);
    int[] buffTimers = new int[12];
    int[] debuffTimers = new int[12];
    public boolean inTargeting = false;
    public int previewIndex = 0;
    public boolean continueGame = true;
    public String[] saveTexts;
    public String[] hintTexts;
    /**
     * Same 3x5 shape as cellData.
     */
    public byte[][] saveFlags = new byte[3][5];
    public byte[] saveSlotInfo = new byte[3];
    public boolean autoRunning = false;
    public String message = "";
    public byte fadeLevel2;
    public boolean hasDialog = false;
    public String[] dialogLines2;
    public int[] dialogTimes;
    public int dialogIndex3;
    public static Image effectImage;
    public int[] shopPrices;
    public int[][] shopStock;
    public boolean isShopOpen;
    public boolean isBuying;
    public int descScroll;
    public int shopPage;
    public boolean showDialog;

    public String completionMessage;

    public int[] hpTable;
    public int[] mpTable;
    public int[] attackTable;
    public int[] idTable;
    public int[] levelTable;
    public boolean[] flags;

    public int lastSkillIndex;
    public int maxSkillCount;
    public int queueHead;
    public boolean isCasting;
    public int castTime;

    public String[] labelNames;
    public int[] skillCosts;
    public Image bannerImage2;
    public int skillX;
    public int skillY;

    public int pageDelay;
    public int scrollY;
    public int fadeLevel;
    public int frameIndex3;
    boolean busy;
    public int dialogIndex2;
    public int dialogStep;
    boolean dialogShown;
    public int battleMode;
    public int entryIndex;
    public int activeEnemyType;
    public int activeEnemyLevel;

    public Image[] effectImages2;
    public boolean confirmed;
    public int cooldown;
    // === Stored settings; entry 0 is the sound switch
    public static byte[] musicFlags = new byte[2];
    public int goldAmount;
    public int expAmount;
    public int cycleCount;
    public int fadeStep3;
    public int deathCount;

    public boolean isMusicOn;

    public String bannerText;
    public int bannerTimer;
    public boolean autoPlay;

    public boolean[] enemyDefeated;
    public int lastEnemy;

    boolean dialogActive;
    public boolean enemyMode;
    public boolean isFlashing;
    public boolean isShaking;
    public byte shakeLevel;

    public static boolean isSoundPlaying;

    public static Sprite cursorSprite;
    public static int frameIndex = 0;

    public static int[] pixelBuffer;

    public boolean isEnding;

    static final String[] smsOptions2 = new String[]{"\u53d1\u9001\u77ed\u4fe1\u5427","\u8fd8\u662f\u7b97\u4e86\u5427"};
    MenuPanel dialogBox2;

    /**
     * Four entries, the same count as buySkillNames.
     */
    static final String[] pricePackNames = new String[]{"\u8865\u88408\u4e2a/","\u8865\u84dd8\u4e2a/","\u5168\u88655\u4e2a/","\u7ec8\u6781\u5fc5\u67401\u6b21/"};
    int nextState;
    public int selectedSkill;

    /**
     * Order matters here. The screen size must be set before originX, originY and pixelBuffer use
     * it. SmsConfig.load must run before its priceText is appended. The thread starts before
     * loadResources, so it can run while the name tables are still null and screenState is still
     * 0.
     */
    public Util() {
        int[] levelColors = {1, 125, 255};
        completionMessage = null;
        // hpTable and mpTable both hold 26 entries.
        hpTable = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        mpTable = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        attackTable = new int[]{19, 11, 6, 3, 22, 25, 15};
        int[] skillRowX = {21, 19, 17, 15, 14, 12, 12};
        int[] skillRowY = {19, 19, 18, 17, 15, 16, 18};
        idTable = new int[]{0, 1, 2, 3, 4, 5, 6};
        int[] itemRowX = {14, 18, 20, 22, 24};
        int[] itemRowY = {10, 12, 13, 14, 15};
        lastSkillIndex = -1;
        // Matches the seven entries of attackTable and idTable; lastSkillIndex starts at -1,
        // outside those tables.
        maxSkillCount = 7;
        queueHead = 0;
        skillX = 0;
        skillY = 0;
        isMusicOn = true;
        bannerTimer = 0;
        lastEnemy = -1;
        dialogActive = false;
        shakeLevel = 0;
        selectedSkill = 0;
        setFullScreenMode(true);
        // The screen size is fixed here rather than read from the device, so every layout value
        // below assumes 240x320.
        Draw.screenWidth = 240;
        Draw.screenHeight = 320;
        Draw.fullHeight = 320;
        // Centre the 128x128 layout on the screen
        Draw.originX = Draw.screenWidth - 128 >> 1;
        // Subtraction binds before >>, so this is (320 - 128) >> 1 = 96. Likewise, originX is (240
        // - 128) >> 1 = 56.
        Draw.originY = Draw.screenHeight - 128 >> 1;
        // One int for each pixel in a quarter of the screen's rows: 240 * (320 >> 2) = 19200
        // entries.
        pixelBuffer = new int[Draw.screenWidth * (Draw.screenHeight >> 2)];
        try {
            // Opens the "ST" store, or creates it when absent. A new store is empty, so its first
            // addRecord gets id 1, the id that getRecord here and setRecord in saveSettings both
            // use.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                // Whatever length record 1 has replaces the two-byte default array.
                musicFlags = store.getRecord(1);
            } else {
                // First run: both settings default to 1 before being written as the store's first
                // record.
                musicFlags[1] = 1;
                musicFlags[0] = 1;
                store.addRecord(musicFlags, 0, musicFlags.length);
            }
            // Not reached if an earlier call throws; the catch below then leaves the store open
            // and musicFlags as it was at that point.
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        // Shifts the shared static arrays in place, so each further instance would add the origin
        // again. With originX 56 and originY 96, entry 0 moves from (100, 14) to (156, 110).
        for (int index = 0; index < menuItemX.length; index++) {
            menuItemX[index] += Draw.originX;
            menuItemY[index] += Draw.originY;
        }
        SmsConfig.load();
        // gameIntro is static, so the price text is appended once per construction, after
        // SmsConfig.load has run.
        gameIntro = gameIntro + SmsConfig.priceText;
        gameSpeed = 100;
        gameThread = new Thread(this);
        // Starting here, before loadResources, means the new thread and the rest of this
        // constructor run at the same time.
        gameThread.start();
        loadResources();
    }

    /**
     * Sets entry 0 of musicFlags to 1 or 0 and switches SoundPlayer to match. It then writes the
     * whole array back, so the stored setting always follows the last call.
     */
    private void setSoundEnabled(boolean enabled) {
        if (enabled) {
            musicFlags[0] = 1;
            SoundPlayer.enableSound();
        } else {
            musicFlags[0] = 0;
            SoundPlayer.disableSound();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 with the current musicFlags. It depends on the record the constructor
     * created, and any failure, such as an invalid record id or an unopenable store, is dropped
     * without a trace.
     */
    private static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, musicFlags, 0, musicFlags.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads three tables from the main archive the same way. It takes the 16-bit entry count from
     * bytes 0 and 1, sizes two string arrays to it, then passes both to loadStringTable with the
     * matching name file.
     */
    private void loadResources() {
        mainArchive = new PackedArchive("/ma.pak");
        try {
            // A failed load is ignored, leaving overlayImage null.
            overlayImage = Image.createImage("/QQlogo_2.png");
        } catch (IOException ignored) {
        }
        // Each table starts with a big-endian 16-bit entry count
        itemData = mainArchive.readFile("/g.arm");
        // Parsed as (b0 << 8) | (b1 & 0xff), so bytes 0x01 0x2C give 256 + 44 = 300. Only the
        // second byte is masked, so a count must stay below 0x8000 to come out positive.
        recordCount = itemData[0] << 8 | itemData[1] & 0xff;
        ITEM_NAMES = new String[recordCount];
        ARMOR_DESCS = new String[recordCount];
        loadStringTable("/g.ars", ITEM_NAMES, ARMOR_DESCS);
        // Reset so itemCounts and availableItemIndex always get 31 entries, whatever count /g.arm
        // held.
        recordCount = 31;
        itemCounts = new int[recordCount];
        availableItemIndex = new byte[recordCount];
        spriteData = mainArchive.readFile("/g.spr");
        // Same two-byte count layout as the item table, kept in a local so recordCount is not
        // touched.
        int spriteTotal = spriteData[0] << 8 | spriteData[1] & 0xff;
        OPPONENT_SPRITES = new String[spriteTotal];
        SPRITE_LABELS = new String[spriteTotal];
        loadStringTable("/g.sps", OPPONENT_SPRITES, SPRITE_LABELS);
        skillData = mainArchive.readFile("/g.ski");
        // Same layout again; SKILL_CODES and SKILL_ANIM_FILES end up the same length.
        int skillTotal = skillData[0] << 8 | skillData[1] & 0xff;
        SKILL_CODES = new String[skillTotal];
        SKILL_ANIM_FILES = new String[skillTotal];
        loadStringTable("/g.sks", SKILL_CODES, SKILL_ANIM_FILES);
        repaint();
        // Set only after the repaint request above has been made and all three tables are filled.
        screenState = 100;
    }
}
