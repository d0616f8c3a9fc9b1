/*
 * Sets up the game's full-screen canvas state. Nearly all game data lives in static fields shared
 * by the whole program. The constructor fixes a 240x320 screen and centres a 128x128 layout inside
 * it. It then reads the stored sound settings from the "ST" record store, shifts the main-menu
 * coordinates onto that layout, appends price text to the intro and starts a thread on this
 * object. Only after that thread is running does loadResources open the main archive, fill the
 * item, sprite and skill name tables and set screenState to 100. setSoundEnabled and saveSettings
 * keep record 1 of the same store in step with musicFlags.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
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
    public int autoWalkKey;

    // === Track/fade
    static boolean scriptedBattle = false;
    static int walkerType;
    static int fadeStep;
    static int lastSetVar;
    static int lastSetValue;
    /**
     * Static, so the started thread and every instance read and write the same five key flags;
     * only indexes 0 to 4 exist.
     */
    public static boolean[] unlockFlags = new boolean[5];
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
    public static byte leaderIndex = 0;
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
    public static boolean vineArmorActive = false;
    public static boolean shrinkActive = false;
    public static boolean swordArtActive = false;
    public static boolean isBoss = false;
    public static boolean autoWalk = false;
    int cursorX;
    int cursorIndex;
    public static boolean keyWaiting;
    public static int lastKeyCode;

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

    int savedOffsetX;
    int savedOffsetY;
    int questStep = 100;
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
    static int[] spriteX = new int[IMAGE_SLOTS];
    static int[] spriteY = new int[IMAGE_SLOTS];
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

    public int selectedEquipSlot = 0;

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

    private Thread gameThread;
    /**
     * Given 100 by the constructor before gameThread.start, so the started thread sees this value
     * from its first step.
     */
    public static int gameSpeed;

    public static SoundPlayer audio;
    static Image[] panelImages;
    static Image bannerImage;
    static Image arImage;
    static Image adImage;
    Image dialogImage;
    Image buttonBgImage;
    Image alertImage;
    static Image overlayImage;
    Image backgroundImage;
    int dialogChoice;
    Image[] buttonImages = new Image[4];
    /**
     * Starts as three one-element inner arrays; each inner array can be replaced by a longer one
     * without touching the outer array.
     */
    Image[][] armImages = new Image[3][1];
    static int frameCount;

    // === Base resources
    static PackedArchive mainArchive;
    static PackedArchive resourceLoader;

    // === Sub-image cache (12 slots)
    /**
     * Number of used entries in cacheNames and cacheImages; loadImages searches and appends only
     * below this count.
     */
    static byte cacheSize;
    /**
     * Like IMAGE_SLOTS, only read when the class loads; the two cache arrays below keep length 12
     * even if this byte changes later.
     */
    static byte IMAGE_CACHE_SIZE = 12;
    static String[] cacheNames = new String[IMAGE_CACHE_SIZE];

    /**
     * These colours are plain 0xRRGGBB values with no alpha byte, unlike argbColor.
     */
    static int colorRed = 0xFF0000;
    static int colorWhite = 0xFFFFFF;
    static int blackColor = 0;
    static int colorYellow = 0xFFFF00;
    static int colorGreen = 0x00FF00;

    byte returnState;
    byte attackLevel;
    boolean isPlayerTurn = true;

    static int battlePhase;
    static boolean partyLunging;
    static boolean enemyHitShown;

    static boolean enemyLunging;

    boolean enemyCasting;
    static boolean partyHitShown;
    boolean partyCasting;
    boolean isFinished;

    int playerDamage;
    int enemyDamage;
    int enemyBaseAttack;
    int enemyDefense;
    int damageAmount;
    int actionAmount;
    int actionType;

    static Actor playerSprite;
    static ObjectList actorList = new ObjectList(30);
    static ObjectList groupList = new ObjectList(3);

    static Actor[] partyUnits;
    static Actor[] enemyMembers;
    public static int mapOffsetX;
    public static int mapScrollY;
    String currentText;
    static String[] eventScriptNames;
    int[] eventCodes;
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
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
    int savedMapOffsetX;
    int savedMapScrollY;
    int savedPlayerX;
    int savedPlayerY;
    int savedPlayerOffsetX;
    int savedPlayerOffsetY;
    byte savedPlayerState;
    /**
     * Static, so all code that uses it draws from one shared sequence.
     */
    public static Random random = new Random();

    // === String tables loaded from the main archive
    public static String[] ITEM_NAMES;
    /**
     * Filled in pairs by loadResources. ITEM_NAMES and ARMOR_DESCS get the count read from /g.arm,
     * OPPONENT_SPRITES and SPRITE_LABELS the count from /g.spr, and SKILL_CODES and
     * SKILL_DESCS the count from /g.ski. All six stay null until then.
     */
    public static String[] ARMOR_DESCS;
    public static String[] OPPONENT_SPRITES;
    public static String[] SPRITE_LABELS;
    public static String[] SKILL_CODES;
    public static String[] SKILL_DESCS;

    boolean focusOnPlayer;
    static boolean npcWalking;
    boolean isActive = true;
    static byte maxLevel = 5;
    int money = 30;

    public int currentPage = 0;

    /**
     * Holds two meanings in turn. loadResources briefly sets it to the item count from /g.arm,
     * then resets it to 31, the size used for itemCounts and availableItemIndex.
     */
    static int recordCount = 31;

    /**
     * Per-role slot table of 3 roles by 5 slots; loadGame fills it with -1, and levelUp passes
     * columns 0 to 3 to applyItemEffect.
     */
    static byte[][] cellData = new byte[3][5];

    /**
     * Indexed [slot][role], the reverse of the other per-role tables; save and load both walk 16
     * slots for each role.
     */
    int[][] playerTrail = new int[16][3];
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
    int[] roleExp = new int[3];
    int[] nextLevelExp = new int[3];
    int[] roleLevels = new int[3];
    static int[] hpCurrent = new int[3];
    static int[] maxHealth = new int[3];
    static int[] mana = new int[3];
    static int[] maxMana = new int[3];
    static int[] agilityBase = new int[3];
    static int[] baseAttributes = new int[3];
    int[] critValues = new int[3];
    int[] dodgeValues = new int[3];
    static int[] roleIds = new int[3];

    ListMenu equipMenu;
    ListMenu colorMenu;
    ListMenu battleMenu;
    ListMenu categoryMenu;
    ListMenu systemMenu;
    ListMenu dialogMenu;
    ListMenu battleMenu2;
    ListMenu infoMenu;
    ListMenu confirmMenu;
    ListMenu abilityOffMenu;
    ListMenu abilityOnMenu;
    ListMenu armorMenu;
    ListMenu infoMenu2;
    ListMenu skillMenu;
    ListMenu textPage;
    ListMenu mainMenu;
    ListMenu mapPanel;
    ListMenu deathMenu;
    ListMenu shopItemMenu;
    ListMenu productMenu;
    ListMenu spellShopMenu;

    static String[] chapterNames;
    String dialogSpeaker;
    int animFrame2;
    int dialogDelay;
    int dialogTimer;
    int dialogIndex = 0;
    boolean clearBackground;
    int walkState;
    int walkStep;
    int walkLength;
    static int currentNpcId;
    static String[] bannerLines;
    int panRemainX;
    int panRemainY;
    int panStep;
    String enemyTitle;
    private static int pendingCount;
    private static ObjectList pendingList;
    /**
     * Equal to the 45 entries of variableNames and variableValues.
     */
    public static int recordSize = 45;

    /**
     * Both variableNames and variableValues hold 45 entries, so an index that is valid for one is
     * valid for the other.
     */
    public static String[] variableNames = new String[]{
        "s","gs","del","say","good","blue","ss","bao","ctr","sound",
        "smax","emg1","sok","sp","ping","blow","send","give",
        "R1","R2","mci","xci","sci","yiwu","yiwu2","bao5",
        "small","jiguan1","jiguan2","jiguanall",
        "bao1","bao2","bao3","bao4","bao8","bao9","kaimen",
        "bao10","bao11","bao12","bao6","bao13","bao7","bao14","sms"
    };
    // === One counter per entry of variableNames
    public static int[] variableValues = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    // === Collision data ===
    byte[] collisionMap;
    Image mapTiles;
    byte collisionLayers = 2;
    int mapWidth;
    int mapRows;
    int tileWidth;
    int tileHeight;
    Image backBuffer;

    // === Sound flags
    public boolean mapNeedsRedraw = true;

    int bufferTileX;
    int bufferTileY;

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
    public int[] rowOrder;
    int seamCol;
    int seamRow;

    Graphics backBufferGraphics;
    byte[][] layerBase;
    byte[][] layerOverlay;
    public int[] tileSrcX;
    public int[] tileSrcY;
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
    public static int effectFrame;
    public static int effectTick;
    // Read by Actor and ListMenu; nothing in the game sets them.
    static boolean partyHidden;
    static int leftOverlay;
    static int rightOverlay;
    static int platformType;
    public int effectX;
    public int effectY;
    public int effectSpeed = 2;
    public static int shakeX;
    public static int shakeY;
    public int targetX;
    public int targetY;

    public ObjectList effectList = new ObjectList(20);
    int[] chainX = new int[12];
    int[] chainY = new int[12];
    public boolean inTargeting = false;
    public int previewIndex = 0;
    public boolean continueGame = true;
    public String[] saveTexts;
    public String[] hintTexts;
    /**
     * Same 3x5 shape as cellData.
     */
    public byte[][] roleSkills = new byte[3][5];
    public byte[] lastSkillSlot = new byte[3];
    public boolean autoRunning = false;
    public String message = "";
    public byte fadeLevel2;
    public boolean hasDialog = false;
    public String[] slidePaths;
    public int[] slideTimes;
    public int slideIndex;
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
    public int[] storyTypedCounts;
    public Image bannerImage2;
    public int skillX;
    public int skillY;

    public int pageDelay;
    public int scrollY;
    public int fadeLevel;
    public int frameIndex3;
    boolean countdownActive;
    public int countdownLimit;
    public int countdownTicks;
    boolean dialogShown;
    public int battleMode;
    public int entryIndex;
    public int activeEnemyType;
    public int activeEnemyLevel;

    public Image[] weatherImages;
    public boolean confirmed;
    public int weatherMode;
    // === Stored settings; entry 0 is the sound switch
    public static byte[] musicFlags = new byte[2];
    public int encounterMinSteps;
    public int expAmount;
    public int cycleCount;
    public int fadeStep3;
    public int deathCount;

    public boolean isMusicOn;

    public String bannerText;
    public int extraEnemyCount;
    public boolean targetingOwnSide;

    public boolean[] awaitingCommand;
    public int lastEnemy;

    boolean dialogActive;
    public boolean groupTarget;
    public boolean restoringSave;
    public boolean isShaking;
    public byte shakeLevel;

    public static boolean isSoundPlaying;

    public static Sprite cursorSprite;
    public static int frameIndex = 0;

    public static int[] pixelBuffer;

    public boolean isEnding;

    static final String[] smsOptions2 = new String[]{"\u53d1\u9001\u77ed\u4fe1\u5427","\u8fd8\u662f\u7b97\u4e86\u5427"};
    ListMenu dialogBox2;

    /**
     * Four entries, the same count as buySkillNames.
     */
    static final String[] pricePackNames = new String[]{"\u8865\u88408\u4e2a/","\u8865\u84dd8\u4e2a/","\u5168\u88655\u4e2a/","\u7ec8\u6781\u5fc5\u67401\u6b21/"};
    int nextState;
    public int selectedSkill;

    /**
     * Order matters here. The screen size must be set before originX, originY and pixelBuffer use
     * it. SmsConfig.loadConfig must run before its price is appended. The thread starts before
     * loadResources, so it can run while the name tables are still null and screenState is still
     * 0.
     */
    public Util() {
        completionMessage = null;
        // hpTable and mpTable both hold 26 entries.
        hpTable = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        mpTable = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        attackTable = new int[]{19, 11, 6, 3, 22, 25, 15};
        idTable = new int[]{0, 1, 2, 3, 4, 5, 6};
        lastSkillIndex = -1;
        // Matches the seven entries of attackTable and idTable; lastSkillIndex starts at -1,
        // outside those tables.
        maxSkillCount = 7;
        queueHead = 0;
        skillX = 0;
        skillY = 0;
        isMusicOn = true;
        extraEnemyCount = 0;
        lastEnemy = -1;
        dialogActive = false;
        shakeLevel = 0;
        selectedSkill = 0;
        setFullScreenMode(true);
        // The screen size is fixed here rather than read from the device, so every layout value
        // below assumes 240x320.
        Draw.screenWidth = 240;
        Draw.screenHeight = 320;
        Draw.displayHeight = 320;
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
        SmsConfig.loadConfig();
        // gameIntro is static, so the price text is appended once per construction, after
        // SmsConfig.loadConfig has run.
        gameIntro = gameIntro + SmsConfig.price;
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
            SoundPlayer.play();
        } else {
            musicFlags[0] = 0;
            SoundPlayer.rewind();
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
     * Answers the sound question: keeps the choice already put in musicFlags[0] in the "ST" store,
     * builds the title screen and starts the music, which SoundPlayer plays only when sound is on.
     */
    private void confirmSoundChoice() {
        saveSettings();
        loadResources2();
        SoundPlayer.play();
    }

    /**
     * Reads three tables from the main archive the same way. It takes the 16-bit entry count from
     * bytes 0 and 1, sizes two string arrays to it, then passes both to loadStringTable with the
     * matching name file.
     */
    private void loadResources() {
        eventScript = new PackedArchive("/ma.pak");
        try {
            // A failed load is ignored, leaving overlayImage null.
            overlayImage = Image.createImage("/QQlogo_2.png");
        } catch (IOException ignored) {
        }
        // Each table starts with a big-endian 16-bit entry count
        itemData = eventScript.getData("/g.arm");
        // Parsed as (b0 << 8) | (b1 & 0xff), so bytes 0x01 0x2C give 256 + 44 = 300. Only the
        // second byte is masked, so a count must stay below 0x8000 to come out positive.
        recordCount = itemData[0] << 8 | itemData[1] & 0xff;
        ITEM_NAMES = new String[recordCount];
        ARMOR_DESCS = new String[recordCount];
        splitPairs("/g.ars", ITEM_NAMES, ARMOR_DESCS);
        // Reset so itemCounts and availableItemIndex always get 31 entries, whatever count /g.arm
        // held.
        recordCount = 31;
        itemCounts = new int[recordCount];
        availableItemIndex = new byte[recordCount];
        spriteData = eventScript.getData("/g.spr");
        // Same two-byte count layout as the item table, kept in a local so recordCount is not
        // touched.
        int spriteTotal = spriteData[0] << 8 | spriteData[1] & 0xff;
        OPPONENT_SPRITES = new String[spriteTotal];
        SPRITE_LABELS = new String[spriteTotal];
        splitPairs("/g.sps", OPPONENT_SPRITES, SPRITE_LABELS);
        skillData = eventScript.getData("/g.ski");
        // Same layout again; SKILL_CODES and SKILL_DESCS end up the same length.
        int skillTotal = skillData[0] << 8 | skillData[1] & 0xff;
        SKILL_CODES = new String[skillTotal];
        SKILL_DESCS = new String[skillTotal];
        splitPairs("/g.sks", SKILL_CODES, SKILL_DESCS);
        repaint();
        // Set only after the repaint request above has been made and all three tables are filled.
        screenState = 100;
    }

    /*
     * Holds the game's shared state in static and instance fields and moves it between memory, a
     * record store and packed map data. loadGame resets the party, items and flags, then either starts
     * a new game through a script or rebuilds everything from the single record that saveGame writes,
     * field by field in the same order. changeScene swaps the archive in eventScript, and enterLevel
     * then parses one map block from it with byteCursor and readByte into tile layers, an event table,
     * tile coordinates and a back buffer. loadImages caches split images by path until clearImageCache
     * empties the cache, which enterLevel and changeScene both do.
     */
    public static boolean[] keyFlags = new boolean[5];
    static PackedArchive eventScript;
    /**
     * cacheNames and cacheImages are parallel arrays: the path at index i names the split frames
     * stored at the same index.
     */
    static Image[][] cacheImages = new Image[IMAGE_CACHE_SIZE][1];
    boolean pending;
    static ObjectList actionSprites = new ObjectList(3);
    static boolean mapEventActive;
    static boolean mapEventPending;
    static boolean mapEventDone;
    static boolean mapEventShown;
    int byteCursor;
    int savedPosX;
    int savedPosY;
    boolean effectActive;
    static boolean effectPending;
    boolean firstFrame = true;
    private static int messageActive;
    private static ObjectList scriptLines;
    /**
     * Has 45 entries to match recordSize, because saveGame writes exactly recordSize of them.
     */
    public static int[] eventflags={
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,0,0};//ゲーム進行状況
    Image mapImage;
    public int tilesPerRow;
    public int visibleCols;
    public int visibleRows;
    public static int mode;
    public static String nextText;
    public boolean skillMenuOpen = false;
    boolean flashActive;
    public int messageCount;
    boolean messageDocLoaded;
    public int count;
    public int stepCount;
    public Image[] npcImageCache;
    public boolean ready;
    public int dropPairListActive;
    public static Sprite effectSprite;

	/**
	 * The parameter is stored into restoringSave; false starts a new game and true
	 * tries to restore the saved record.
	 */
	private void loadGame(boolean restore){
        this.restoringSave=restore;
		if(!isShaking){ SoundPlayer.play(); }
		isShaking=false;
		shrinkActive=false;
		leaderIndex = 0;
        swordArtActive=false;
        vineArmorActive=false;
		actionCount = 0;
		fighting = false;
		battleOver2 = false;
        fireHeld2 = false;
        dialogOpen2 = false;
        score = 0;
		soundOn = true;
		blinkCounter = 30;
        // Every per-run field is reset before either branch, so a restore begins from the same
        // clean state as a new game.
        for (int j = 0; j < 5; j++) {
            unlockFlags[j] = false;
        }
        playerSprite=new Actor(0,0);
        playerSprite.onRight=true;
        /* プレイヤーの初期化 */
        for(int m=0;m<3;m++){
           roleExp[m] = 0;
           nextLevelExp[m] = 0;
           roleLevels[m] = 1;
           hpCurrent[m] = getEnemyValue(m,2);
           maxHealth[m] = hpCurrent[m];
           mana[m] = getEnemyValue(m,3);
           maxMana[m] = mana[m];
           agilityBase[m] = getEnemyValue(m,4);
           baseAttributes[m]=getEnemyValue(m,5);
           critValues[m]=getEnemyValue(m,7);
           dodgeValues[m]=getEnemyValue(m,8);
           roleIds[m]=m;
        }
    	roleLevels[0] = 1;
    	roleExp[0] = 0;
        // Only role 0 gets a starting experience target; the others keep the 0 set in the loop
        // above.
        nextLevelExp[0] = 100;
        for (int m = 0; m < 3; m++) {
            for (int r = 0; r < 5; r++) {
                roleSkills[m][r] = -1;
            }
            lastSkillSlot[m] = -1;
        }
        adImage=resourceLoader.loadImage("/ad.i");
        mapScrollY=0;mapOffsetX=0;
        for (int m = 0; m < 3; m++) {
            for (int r = 0; r < 5; r++) {
                cellData[m][r] = -1;
            }
        }
        /* アイテムの初期化 */
        for (int m = 0; m <itemCounts.length; m++) {
            itemCounts[m] = 0;
            availableItemIndex[m] = -1;
        }
    	initGame();
        // A new game sets the progress counters directly and hands control to the start script
        // without touching the record store.
        if(!restore){
            attackBonus = 1;
            chapter = 1;
            depth = 1;
            money = 30;
		    loadScript(resourceLoader, "/start.s");
            return;
    	}else{
    		RecordStore store=null;
    		try{
    			// Opening with create=true means a missing store is made empty, so the else branch
    			// covers both a first run and an empty store.
    			if((store=RecordStore.openRecordStore("S1", true)).getNumRecords()>0){
    				gameMode=5;
    				scriptLines.clear();
    				count=0;
    				System.gc();
    				currentScene=" ";
    				refreshScreen();
    		        DataInputStream in;
    				// saveGame deletes and recreates the store before adding one record, so the
    				// save is always record 1.
    				ByteArrayInputStream bytes=new ByteArrayInputStream(store.getRecord(1));
    		        in=new DataInputStream(bytes);
    				// The first short is the flag count that was written; the reads below must
    				// stay in the same order and width as the writes in saveGame.
    				short flagCount=in.readShort();
    			    for(int m=0;m<flagCount;m++){
    			    	variableValues[m]=in.readInt();
    			    }
    				mapOffsetX=in.readShort();
    				mapScrollY=in.readShort();
    				playerSprite.posX=in.readShort();
    				playerSprite.posY=in.readShort();
    				playerSprite.offsetX=in.readShort();
    				playerSprite.offsetY=in.readShort();
    				playerSprite.state=in.readByte();
    				questStep=in.readInt();
    				savedMapOffsetX=mapOffsetX;
    				savedMapScrollY=mapScrollY;
    		        // Each string is stored as a one-byte length followed by its raw bytes.
    		        byte[] nameBytes=new byte[in.readByte()];
    		        in.read(nameBytes);
    		        heroName=new String(nameBytes);
    		        byte[] mapNameBytes=new byte[in.readByte()];
    		        in.read(mapNameBytes);
    		        // This is the value saveGame wrote from currentText.
    		        String mapName=new String(mapNameBytes);
    				money=in.readInt();
    				for(int m=0;m<itemCounts.length;m++){
    					itemCounts[m]=in.readInt();
    				}
					for(int m=0;m<3;m++){
						for (int r = 0; r < 5; r++) {
							cellData[m][r]=in.readByte();
						}
						for(int r=0;r<5;r++){
							roleSkills[m][r] = in.readByte();
						}
						lastSkillSlot[m] = in.readByte();
						roleExp[m]=in.readInt();
	                   	nextLevelExp[m]=in.readInt();
						roleLevels[m]=in.readByte();
						hpCurrent[m]=in.readInt();
						maxHealth[m]=in.readInt();
						mana[m]=in.readInt();
						maxMana[m]=in.readInt();
						agilityBase[m]=in.readInt();
						baseAttributes[m]=in.readInt();
                        critValues[m]=in.readInt();
                        dodgeValues[m]=in.readInt();
						roleIds[m]=in.readInt();
                        for(int r=0;r<16;r++){
							playerTrail[r][m]=in.readShort();
						}
					}

					shakeLevel=in.readByte();
				        offsetX=in.readInt();
				        offsetY=in.readInt();
				        leaderIndex=in.readByte();
				        score=in.readInt();
					for (int m=0;m<5;m++) unlockFlags[m]=in.readBoolean();
				        bossFlag=in.readBoolean();
				        attackBonus=in.readInt();
				        chapter=in.readInt();
				        depth=in.readInt();
	                    actionCount=in.readInt();
                        // The restored position and state are copied into the saved-position
                        // fields, and offsetX/offsetY into savedOffsetX and savedOffsetY, after all reads
                        // finish.
                        savedPlayerX = playerSprite.posX;
						savedPlayerY = playerSprite.posY;
						savedPlayerOffsetX = playerSprite.offsetX;
						savedPlayerOffsetY = playerSprite.offsetY;
						savedPlayerState = playerSprite.state;
						savedOffsetX = offsetX;
						savedOffsetY = offsetY;
						scriptLineIndex = 0;
				        // Two prefixed names are queued in scriptLines, one for the hero name and
				        // one for the saved map name.
				        scriptLines.add(new StringBuffer().append("M").append(heroName).toString());
				        scriptLines.add(new StringBuffer().append("6").append(mapName).toString());
				        in.close();
				        store.closeRecordStore();
				        System.gc();
		                gameMode=3;
			}else{
    				gameMode=3;
    				store.closeRecordStore();
			}
		}catch(Exception e){
			// A record that cannot be read closes the store and goes back to the title.
			e.printStackTrace();
			try{ store.closeRecordStore(); }catch(Exception e2){}
			changeScreen(0);
			return;
		}
    	}
    }


    /**
     * Serializes the same fields that loadGame reads, in the same order and width; adding a field
     * means changing both methods together.
     */
    private void saveGame(){
    	RecordStore store=null;
    	try{
    		// The store is opened (creating it if needed) only so it can be closed and deleted,
    		// which leaves exactly one record after the add below.
    		store=RecordStore.openRecordStore("S1",true);
	        store.closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(bytes);
            out.writeShort(recordSize);
            for(int m=0;m<recordSize;m++){
            	out.writeInt(variableValues[m]);
            }
            out.writeShort(mapOffsetX);
        	out.writeShort(mapScrollY);
            out.writeShort(playerSprite.posX);
            out.writeShort(playerSprite.posY);
            out.writeShort(playerSprite.offsetX);
            out.writeShort(playerSprite.offsetY);
            out.writeByte(playerSprite.state);
            out.writeInt(questStep);
            // Written as a byte, so it must fit the one-byte length that loadGame reads back.
            out.writeByte(heroName.getBytes().length);
            out.write(heroName.getBytes());
            out.writeByte(currentText.getBytes().length);
            out.write(currentText.getBytes());
            /* 所持品とお金を保存 */
			out.writeInt(money);
			for(int m=0;m<itemCounts.length;m++){
				out.writeInt(itemCounts[m]);
			}
			/* 全3キャラALL */
			for(int m=0;m<3;m++){
				for(int r=0;r<5;r++){
					out.writeByte(cellData[m][r]);
				}
				for(int r=0;r<5;r++){
                    out.writeByte(roleSkills[m][r]);
				}
				out.writeByte(lastSkillSlot[m]);
				out.writeInt(roleExp[m]);
				out.writeInt(nextLevelExp[m]);
				out.writeByte(roleLevels[m]);
				out.writeInt(hpCurrent[m]);
				out.writeInt(maxHealth[m]);
				out.writeInt(mana[m]);
				out.writeInt(maxMana[m]);
				out.writeInt(agilityBase[m]);
				out.writeInt(baseAttributes[m]);
                out.writeInt(critValues[m]);
                out.writeInt(dodgeValues[m]);
				out.writeInt(roleIds[m]);
                for(int r=0;r<16;r++){
					out.writeShort(playerTrail[r][m]);
				}
			}
			out.writeByte(shakeLevel);
			out.writeInt(offsetX);
			out.writeInt(offsetY);
			out.writeByte(leaderIndex);
			out.writeInt(score);
			for (int m=0;m<5;m++) out.writeBoolean(unlockFlags[m]);
			out.writeBoolean(bossFlag);
			out.writeInt(attackBonus);
			out.writeInt(chapter);
			out.writeInt(depth);
			out.writeInt(actionCount);

			// The store is recreated and the whole buffer is written as a single record.
			store=RecordStore.openRecordStore("S1",true);
		    byte[] data=bytes.toByteArray();
		    store.addRecord(data,0,data.length);
		    store.closeRecordStore();
		    bytes.close();
		    out.close();
		    showSpeech("游戏已保存",2000);
		    hasSound=true;
    	}catch(Exception e){
    	    e.printStackTrace();
    	    showSpeech("保存失败",2000);
    	    try{ store.closeRecordStore(); }catch(Exception e2){}
    	}
    }
    /**
     * Empties both actor lists and replaces the image cache arrays with fresh empty ones of
     * IMAGE_CACHE_SIZE, resetting cacheSize to 0.
     */
    private static void clearImageCache(){
        actorList.clear();
        actionSprites.clear();
        // The old arrays are dropped before gc so their images can be freed before the new arrays
        // are allocated.
        cacheNames = null;
        cacheImages = null;
        System.gc();
        cacheNames = new String[IMAGE_CACHE_SIZE];
        cacheImages = new Image[IMAGE_CACHE_SIZE][1];
        cacheSize = 0;
    }
    /**
     * Returns the frames for a path, loading and splitting them on first use; callers must stay
     * within IMAGE_CACHE_SIZE distinct paths between clears, because a new path is stored at index
     * cacheSize.
     */
    public static Image[] loadImages(PackedArchive archive,String path,int width,int height) {
        int cacheIndex = -1;
        int i = 0;
        while (i < cacheSize) {
            if (path.compareTo(cacheNames[i]) == 0) {
                cacheIndex = i;
                break;
            }
            ++i;
        }
        if (cacheIndex == -1) {
            cacheNames[cacheSize] = path;
            cacheImages[cacheSize] = Draw.splitImage(archive.loadImage(path),width,height,-1);
            cacheSize++;
            return cacheImages[cacheSize - 1];
        }
        // A cached name whose frames were set to null is reloaded in place instead of being
        // appended again.
        if (cacheImages[cacheIndex] == null) {
            cacheImages[cacheIndex] = Draw.splitImage(archive.loadImage(path),width,height,-1);
        }
        return cacheImages[cacheIndex];
    }


    /**
     * Adds a growth step to the role's current target, based on the counter in roleLevels that
     * levelUp increments. Integer math runs left to right, for example at 0 with target 100 the
     * result is 100 + 150*1/10 + 200 = 315, and at 10 the step is 950*13/10 + 550 = 1785.
     */
    private int getNextExp(int role) {
        if(roleLevels[role] >= 0 && roleLevels[role] < 10){
            return nextLevelExp[role] + (150 * (roleLevels[role] + 1) / (10 - roleLevels[role]) + 200);
        }else if(roleLevels[role] >= 10 && roleLevels[role] < 20){
            return nextLevelExp[role] + (950 * (roleLevels[role] + 3) / (20 - roleLevels[role]) + 550);
        }else if(roleLevels[role] >= 20 && roleLevels[role] < 30){
            return nextLevelExp[role] + (9000 * roleLevels[role] / (30 - roleLevels[role]) + 3500);
        }else {
            return nextLevelExp[role] + nextLevelExp[role] * 102 / 100;
        }
    }
    /**
     * Sets the next experience target from the old counter, then raises the counter and scales the
     * role's stats.
     */
    private void levelUp(int index) {
        nextLevelExp[index] = getNextExp(index);
        roleLevels[index]++;
        int hpRate=0;
        int defenseRate=0;
        int critRate=0;
        int dodgeRate=0;
        switch(index){
        case 0:
            hpRate=105;
            defenseRate=102;
            critRate=105;
            dodgeRate=104;
            break;
        case 1:
            hpRate=104;
            defenseRate=102;
            critRate=104;
            dodgeRate=103;
            break;
        case 2:
            hpRate=103;
            defenseRate=104;
            critRate=103;
            dodgeRate=102;
            break;
        }
        // 装備効果を外してから能力値を伸ばし、付け直す
        for (int j = 0; j < 4; j++) {
        	applyItemEffect(index,cellData[index][j],j,-1);
        }
        // Rates are percentages over divisor; integer truncation means a stat of 50 at 101/100
        // stays 50, while 200 at 105/100 becomes 210.
        int divisor=100;
        if (roleLevels[index] > 40 && roleLevels[index] <= 50) {
            hpRate=101;
            defenseRate=101;
            critRate=101;
            dodgeRate=101;
        } else if(roleLevels[index] >= 50 && roleLevels[index] < 60) {
            hpRate=108;
            defenseRate=108;
            critRate=108;
            dodgeRate=108;
            divisor=105;
        } else if (roleLevels[index] >= 70 && roleLevels[index] < 90) {
            hpRate=108;
            defenseRate=108;
            critRate=108;
            dodgeRate=108;
            divisor=106;
        } else if (roleLevels[index] >= 90 && roleLevels[index] < 120) {
            hpRate=121;
            defenseRate=121;
            critRate=121;
            dodgeRate=121;
            divisor=120;
        } else if (roleLevels[index] >= 120) {
            hpRate=201;
            defenseRate=201;
            critRate=201;
            dodgeRate=201;
            divisor=200;
        }
        maxHealth[index]=maxHealth[index]*hpRate/divisor;
        maxMana[index]=maxMana[index]*defenseRate/divisor;
        critValues[index]=critValues[index]*critRate/divisor;
        dodgeValues[index]=dodgeValues[index]*dodgeRate/divisor;
        for (int j = 0; j < 4; j++) {
        	applyItemEffect(index,cellData[index][j],j,1);
        }
        // A level up refills current HP to the new maximum and resets mana to the scaled
        // value.
        hpCurrent[index] = maxHealth[index];
        mana[index] = maxMana[index];
    }

    /**
     * Records the scene in errorMessage and returns true in every case; the same scene name is a
     * no-op, and any other name frees the map and caches before opening the new archive.
     */
    private boolean changeScene(String scene){
        errorMessage=scene;
        if(currentScene.compareTo(scene)==0) return true;
        releaseMap();
        clearImageCache();
    	// The old archive is released and gc runs before the new one is built, so both are never
    	// held at once.
    	eventScript=null;
        System.gc();
        currentScene=scene;
    	eventScript=new PackedArchive(scene);
        setGameMode(3);
        return true;
    }
    /**
     * Sequential reader over collisionMap; each call consumes one byte at byteCursor, so the parse
     * order in enterLevel fixes the data layout.
     */
    private byte readByte(){
		byte value=collisionMap[byteCursor];
		byteCursor++;
		return value;
	}
    /**
     * Resets all per-map state, then parses the named block from eventScript and loads the tile
     * image from palFile; changeScene must have set eventScript first.
     */
    private boolean enterLevel(String mapName,String palFile){
        /* 新的マップを移动した時に初始化 */
        setGameMode(4);
        mapScrollY=0;
        mapOffsetX=0;
        offsetY=0;
        spriteCount=0;
        offsetX=0;
        backBuffer=null;
        isActive=true;
        clearImageCache();
        spriteImages=new Image[IMAGE_SLOTS];
        effectSprite=null;
        effectList.clear();
        mapEventShown=false;
        mapEventDone=false;
        mapEventPending=false;
        mapEventActive=false;
        effectPending=false;
        flashActive=false;
        autoWalk=false;
        isBoss=false;
        effectActive=false;
        skillMenuOpen=false;
        mapScrollY=0;
        mapOffsetX=0;
        stepCount=0;
        dropPairListActive=0;
        // When flag 1 equals 0x21, the message counters are left as they were.
        if(variableValues[1]!=0x21) {
        	messageDocLoaded=false;
    		messageCount=0;
        }
        playerSprite.moveSpeed=4;
        dialogImage=null;
        overlayImage=null;
        npcImageCache=null;
        collisionMap=null;
        System.gc();
        currentText=currentScript;
        eventScriptNames=null;
        charIndex=0;
        playerSprite.reset();
        // The player is re-added after clearImageCache emptied both lists.
        actorList.add(playerSprite);
        actionSprites.add(playerSprite);
        byteCursor=0;
        collisionMap=eventScript.getData(mapName);
        // The header is four bytes: the map width and height in cells, then the tile width and
        // height in pixels.
        mapWidth=readByte();
        mapRows=readByte();
        tileWidth=readByte();
        tileHeight=readByte();
        layerBase=new byte[mapWidth][mapRows];
        layerOverlay=new byte[mapWidth][mapRows];
        // Cells are stored row by row, each as a base byte followed by an overlay byte, and the
        // absolute value is kept.
        for(int y=0;y<mapRows;y++){
        	for(int x=0;x<mapWidth;x++){
                layerBase[x][y]=(byte)Math.abs(collisionMap[byteCursor]);
                byteCursor++;
                layerOverlay[x][y]=(byte)Math.abs(collisionMap[byteCursor]);
                byteCursor++;
            }
        }
        // イベント: 16bitのコード, 長さ, 文字列
        byte eventCount=readByte();
        eventScriptNames=new String[eventCount];
        eventCodes=new int[eventCount];
        int j=0;
		// Each event is a two-byte code with the high byte first, a length byte, then that many
		// string bytes; for example, 0x01 then 0x2C give code 300.
		for(int i=0;i<eventCount;i ++){
			int code=readByte()<<8|readByte()&0xff;
			byte length=readByte();
			eventCodes[j]=code;
			String text=new String(collisionMap,byteCursor,length);
			byteCursor+=length;
			eventScriptNames[j]=text;
			j=j+1;
		}
		// One trailing byte after the event table is skipped.
		readByte();
        loadMapImage(palFile);
        // The tile image is cut into 16-pixel cells; a 64x32 image gives 4 columns and 2 rows, and
        // tile 5 sits at (16,16).
        int tileCols=mapImage.getWidth()>>4;
        int tileRows=mapImage.getHeight()>>4;
        tilesPerRow=tileCols;
        int tileCount=tileCols*tileRows;
        tileSrcX=new int[tileCount];
        tileSrcY=new int[tileCount];
        // 16x16タイルの画像内座標
        for(int row=0;row<tileRows;row ++){
            for(int col=0;col<tileCols;col ++) {
                tileSrcX[row*tileCols+col]=col<<4;
                tileSrcY[row*tileCols+col]=row<<4;
            }
        }
        visibleCols=Draw.screenWidth>>4;
        visibleRows=Draw.screenHeight>>4;
        // The buffer is one tile wider and taller than the screen in tiles; a 176x208 screen gives
        // 11 and 13 tiles and a 192x224 buffer.
        backBuffer=Image.createImage((visibleCols+1)<<4,(visibleRows+1)<<4);
        backBufferGraphics=backBuffer.getGraphics();
        backBufferGraphics.setColor(0);
        tilesPerRow=mapImage.getWidth()>>4;
        setGameMode(3);
    	if(getVariableValue("R1") == 2){
            addSprite(1,7,playerSprite.posX/tileWidth,playerSprite.posY/tileHeight,true,true,null,null);
        }
        // Each extra party member is placed on the player's current tile when its variable equals
        // 2.
        if(getVariableValue("R2") == 2){
            addSprite(2,7,playerSprite.posX/tileWidth,playerSprite.posY/tileHeight,true,true,null,null);
        }
        if(leaderIndex==1){
            rotateRoles();
            // leaderIndex is reassigned after the rotations, so it ends with the value it had
            // before them.
            leaderIndex=1;
        }else if(leaderIndex==2){
            rotateRoles();
            rotateRoles();
            leaderIndex=2;
        }
        // canExit is true only while loadSmallIcon runs.
        canExit = true;
        loadSmallIcon();
        canExit = false;
		if(swordArtActive) playerSprite.moveSpeed=8;
        return true;
    }
    private void releaseMap(){
        mapImage=null;
        System.gc();
    }
    private void loadMapImage(String imageName){
        releaseMap();
        mapImage=eventScript.loadImage(imageName);
        System.gc();
    }

    /**
     * Returns the first event with this code whose text is not null, or -1; with duplicate codes
     * the earlier one wins.
     */
    private int findEventIndex(int eventId){
        for(int i=0;i<eventCodes.length;i++){
            if(eventId== eventCodes[i]&& eventScriptNames[i]!=null) return i;
        }
        return -1;
    }

    public static boolean isSelectKey(int keyCode){
        // 53 is Canvas.KEY_NUM5; the two negative codes are accepted alongside it.
        return keyCode==-6||keyCode==53||keyCode==-5;
    }
	/**
	 * Only records the last key code and sets a flag for later handling, and ignores keys while
	 * inputLocked is set.
	 */
	public final void keyPressed(int keyCode){
		if(inputLocked) return;
	    lastKeyCode = keyCode;
        keyWaiting = true;
    }


    /*
     * A Runnable game screen, a Draw subclass that run() treats as a Canvas, which loads shared
     * archives, images and audio and then drives the whole game from one loop thread. The loop reads
     * screenState: values from -1 to 99 run world, scripted-scene, dialog and scroll logic, then
     * update effects, battle and defeat sequences. Higher values (100 and up) run only splash or menu
     * work and a repaint. Most state is static and shared with other code, such as key flags, stat
     * arrays and sprite lists. The loop stops when screenState becomes -10, and helper methods at the
     * end measure, outline and wrap text.
     */

	static int baseX;

	static int baseY;


	static boolean started = false;

	static int lastX;

	static int lastY;

	/**
	 * One flag per tracked key.
	 */







	public static boolean optionOn = false;

	boolean waitingInput;

	boolean inputDone;


	static Image icons[];


	/**
	 * Cell size, in pixels, of the square glyph tiles cut from the digit sheet.
	 */
	static final int DIGIT_H = 17;


	/**
	 * Cell width and height used to cut the role icon sheet.
	 */
	static final int FRAME_W = 18, FRAME_H = 15;





	int cursorY;


	public static int pendingKey;


	static final String[] reviveMenuItems = { "即时复活", "退出游戏" };



	boolean messageTicking;

	/**
	 * Sized by slotCount, which Draw provides.
	 */
	static int[] slotValues = new int[slotCount];



	// packed ARGB colour built from the channels above

	static int[] layoutX = { 100, 81, 62, 102, 86 };

	static int[] layoutY = { 14, 34, 61, 50, 80 };


	/**
	 * Selects the loop branch: -10 ends the thread, -1 to 99 are in-game states, 100 shows logos,
	 * 101 and 102 are menu states.
	 */

	/**
	 * Milliseconds per frame; run() waits until this much time has passed since each frame
	 * started.
	 */


















	public static int mapOffsetY;




	public static int frameCounter2;



	/**
	 * Sixteen rows of x, y and direction; the action sprite loop reads only rows 4, 8 and 12.
	 */

	/**
	 * Index 0 is drained by challenge mode; regeneration picks the index from leaderIndex.
	 */


	/**
	 * Current values, capped by the matching maxMana entries during regeneration.
	 */






















	public int selectedTarget = -1;






	public String[] loseItems;










	public int fuseIndex;

	public int fuseTimer;

	public boolean fuseArmed;
















	public int moveDelta;



	public boolean autoMode2;


	ListMenu pricePackMenu;

	public int actionId;

	/**
	 * Builds the main menu screen and ends in state 101. The shared archive and audio are created
	 * only once, but the event archive is opened again on every call. Images load only while their
	 * fields are null.
	 */
	private void loadResources2() {
		overlayImage = null;
		if (resourceLoader == null) {
			resourceLoader = new PackedArchive("/co.pak");
		}
		if (audio == null) {
			audio = new SoundPlayer("/bg.o", "audio/midi", true);
		}
		eventScript = null;
		eventScript = new PackedArchive("/ma.pak");
		if (backgroundImage == null) {
			backgroundImage = eventScript.loadImage("/me.i");
		}
		if (adImage == null) {
			adImage = eventScript.loadImage("/ad.i");
		}
		if (alertImage == null) {
			alertImage = resourceLoader.loadImage("/al.i");
		}
		if (buttonImage == null) {
			buttonImage = resourceLoader.loadImage("/kuang.i");
		}
		if (fontImages == null) {
			// Splits sheets into equal cells so glyphs and icons can be drawn by index.
			fontImages = Draw.splitImage(resourceLoader.loadImage("/biao.i"),
					DIGIT_H, DIGIT_H, -1);
		}
		if (icons == null) {
			icons = Draw.splitImage(resourceLoader
					.loadImage("/role.i"), FRAME_W, FRAME_H,
					-1);
		}
		panelImages = Draw.splitImage(resourceLoader
				.loadImage("/r.i"), 8, 8, -1);
		// With the link option there are 6 slots: the loop fills 0 to 4, then slot 4 gets the link
		// name and slot 5 gets the exit item again, so exit stays last.
		String[] options = new String[mainMenuItems.length
				+ (SmsConfig.showLink ? 1 : 0)];
		for (int i = 0; i < mainMenuItems.length; i++) {
			options[i] = mainMenuItems[i];
		}
		if (SmsConfig.showLink) {
			options[options.length - 2] = SmsConfig.linkName;
			options[options.length - 1] = mainMenuItems[mainMenuItems.length - 1];
		}
		mainMenu = new ListMenu(null, options,
				0, 0, options.length, 1, 76);
		mainMenu.animStep = 10;
		// Without sound support the menu starts with entry 1 as its last selection.
		hasSound = hasSaveData();
		if (!hasSound) {
			mainMenu.disabledIndex = 1;
		}
		dialogChoice = 0;
		screenState = 101;
	}

	/**
	 * Nulls menu images and the menu before gc so their memory can be freed before loadGame
	 * allocates the scene.
	 */
	private void resetScene(boolean restore) {
		screenState = -1;
		backgroundImage = null;
		adImage = null;
		mainMenu = null;
		System.gc();
		loadGame(restore);
	}

	/**
	 * Runs each frame of state 11; while shrinkActive and canExit both hold, the player frames are cut
	 * again from small.i in 10x12 cells every time.
	 */
	private static void loadSmallIcon() {
		if (shrinkActive && canExit) {
			playerSprite.frames = null;
			if (playerSprite.frames == null) {
				playerSprite.frames = Draw.splitImage(resourceLoader
						.loadImage("/small.i"), 10, 12, -1);
			}
		}
	}

	/**
	 * While boosted, blinkCounter climbs to 30 and then falls to 0, flipping soundOn at each end.
	 * This opens and closes the auto-step window below.
	 */
	private void updateMagic() {
		if (vineArmorActive) {
			if (!soundOn) {
				blinkCounter++;
				if (blinkCounter >= 30) {
					soundOn = true;
				}
			} else if (soundOn) {
				blinkCounter--;
				if (blinkCounter <= 0) {
					soundOn = false;
				}
			}
		}
		// Auto stepping runs when not boosted, or when boosted while soundOn is false. Speed is
		// raised by one only for these steps and then restored.
		if (autoWalk && !vineArmorActive || autoWalk && vineArmorActive && !soundOn) {
			int savedSpeed = playerSprite.moveSpeed;
			playerSprite.moveSpeed++;
			if (autoWalkKey == 1) {
				stepUnit(7);
			} else if (autoWalkKey == 3) {
				stepUnit(8);
			} else if (autoWalkKey == 7) {
				stepUnit(5);
			} else if (autoWalkKey == 9) {
				stepUnit(6);
			}
			playerSprite.moveSpeed = savedSpeed;
		}
		if (vineArmorActive) {
			// Drains one point every 10 frames; with maxMana[0] at 90, the boost ends once
			// mana[0] reaches 30.
			if (frameCounter2 % 10 == 0) {
				mana[0]--;
			}
			if (mana[0] <= maxMana[0] / 3) {
				showSpeech("法力不够了！", 2000);
				vineArmorActive = false;
			}
		}
	}

	/**
	 * Same drain rule on hpCurrent[0]. When it ends, the player gets the 22x39 r0.i frames and
	 * speed 4.
	 */
	private void updateStrength() {
		if (swordArtActive) {
			if (frameCounter2 % 10 == 0) {
				hpCurrent[0]--;
			}
			if (hpCurrent[0] <= maxHealth[0] / 3) {
				showSpeech("体力不够了！", 2000);
				swordArtActive = false;
				playerSprite.frames = null;
				if (playerSprite.frames == null) {
					playerSprite.frames = Draw.splitImage(resourceLoader
							.loadImage("/r0.i"), 22, 39, -1);
					playerSprite.moveSpeed = 4;
				}
			}
		}
	}

	/**
	 * Called every 10th frame of state 11 and only when no mode is active. leaderIndex 0, 1 and 2
	 * raise mana entries 2, 1 and 0 by one, clamped to the matching maxMana value.
	 */
	private static void regenerateStats() {
		if (!swordArtActive && !shrinkActive && !vineArmorActive) {
			if (leaderIndex == 0) {
				mana[2]++;
				if (mana[2] >= maxMana[2])
					mana[2] = maxMana[2];
			}
			if (leaderIndex == 1) {
				mana[1]++;
				if (mana[1] >= maxMana[1])
					mana[1] = maxMana[1];
			}
			if (leaderIndex == 2) {
				mana[0]++;
				if (mana[0] >= maxMana[0])
					mana[0] = maxMana[0];
			}
		}
	}

	/**
	 * Counts frames while countdownActive; at countdownLimit it runs the notime.s script once and clears the
	 * flag.
	 */
	private void updateNotice() {
		if (countdownActive) {
			countdownTicks++;
			if (countdownTicks >= countdownLimit) {
				loadScript(eventScript, "/notime.s");
				countdownActive = false;
				countdownTicks = 0;
			}
		}
	}

	public final void run() {
		while (true) {
			// Stop request: release audio and effects, then leave the loop, which ends the thread.
			if (screenState == -10) {
				if (audio != null) {
					SoundPlayer.rewind();
					SoundPlayer.release();
					audio = null;
				}
				Effects.shutdown();
				return;
			}
			// Key input stored by another thread is handled here, so game state changes only on
			// the loop thread.
			if (keyWaiting) {
				keyWaiting = false;
				handleKey(lastKeyCode);
			}
			if (isPlayerTurn) {
				long frameStart = System.currentTimeMillis();
				if (screenState >= -1 && screenState < 100) {
					frameCount++;
					step();
					frameCounter2++;
					if (isMenuOpen) {
						messageIndex++;
					}
					switch (screenState) {
					case 10:
						// frameCounter2 rises by one per frame, so each slideTimes entry is
						// matched exactly once; slideTimes must have an entry for every line.
						if (frameCounter2 > 0 && slideIndex < slidePaths.length) {
							if (frameCounter2 == slideTimes[slideIndex]) {
								showPicture(
										slidePaths[slideIndex],
										eventScript);
								slideIndex++;
								pageDelay = 0;
								scrollY = 0;
							}
						} else if (frameCounter2 > slideTimes[slidePaths.length - 1] + 15
								&& slideIndex >= slidePaths.length) {
							slideIndex = 0;
							pageDelay = 0;
							scrollY = 0;
							overlayImage = null;
							bannerImage2 = null;
							hasDialog = false;
							System.gc();
							loadGame(false);
						}
						break;
					case 11:
						loadSmallIcon();
						updateStrength();
						updateMagic();
						updateNotice();
						if (frameCounter2 % 10 == 0) {
							regenerateStats();
						}
						if (npcWalking) {
							// Post-increment: a step runs each frame while the counter before
							// increment is at most walkLength. Id 0 moves the player; other ids
							// try each action code on the found actor, push it where canMove
							// allows, then restore walkState as its state.
							if (walkStep++ <= walkLength) {
								if (currentNpcId == 0) {
									stepUnit(walkState);
								} else {
									Actor actor = findSpriteById(currentNpcId);
									actor.setAction(walkState);
									for (int k = 0; k < actor.actionCodes.length; k++) {
										actor.setAction(actor.actionCodes[k]);
										if (canMove(actor)) {
											actor.ready = true;
											pushActor(actor,
													actor.state);
											actor.ready = false;
										}
									}
									actor.setState(walkState);
								}
							} else {
								autoRunning = autoMode2;
								npcWalking = false;
								gameMode = 3;
								currentNpcId = -1;
							}
						} else {
							stepDiagonally();
						}
						// Index 0 is skipped. Removing an actor shifts the list, so the loop
						// breaks and finishes the scan next frame.
						for (int i = 1; i < actorList.size; i++) {
							Actor actor = (Actor) actorList.get(i);
							if ((actor.attack == 5 || actor.attack == 6)
									&& actor.age > gameSpeed * 10) {
								removeSprite(actor.id);
								if (actor.attack == 6
										&& bannerText != null) {
									loadScript(
											eventScript,
											bannerText);
									bannerText = null;
									System.gc();
								}
								break;
							} else {
								// Moves only on even frames. shiftX counts steps and resets after
								// passing mirrorShift, which resets the action to the stored
								// direction.
								if (actor.mirrorShift > 0
										&& frameCount % 2 == 0) {
									byte dir = actor.state;
									actor.setAction(dir);
									for (int k = 0; k < actor.actionCodes.length; k++) {
										actor
												.setAction(actor.actionCodes[k]);
										if (canMove(actor)) {
											actor.ready = true;
											pushActor(
													actor, actor.state);
											if (gameMode == 5
													&& returnState == 12) {
												activeIndex = -1;
												returnState = 11;
											}
											actor.ready = false;
										}
									}
									actor.setState(dir);
									actor.shiftX++;
									actor.age++;
									if (actor.shiftX > actor.mirrorShift) {
										actor.shiftX = 0;
										actor.setAction(dir);
									}
								}
								if (!actor.onRight
										&& actor.ready) {
									if (!actor.onRight) {
										randomizeState(
												actor, 30);
									}
									updateActor(actor);
								}
							}
						}
						// Action sprite m takes position and direction from playerTrail row m*4, so
						// only three sprites after index 0 fit the 16-row table.
						int slot = 1;
						for (int m = 1; m < actionSprites.size; m++) {
							Actor actor = (Actor) actionSprites.get(m);
							actor.spawnX = playerTrail[slot * 4][0];
							actor.spawnY = playerTrail[slot * 4][1];
							actor.state = (byte) playerTrail[slot * 4][2];
							actor.posX = actor.spawnX;
							actor.posY = actor.spawnY;
							slot++;
							updateActor(actor);
						}
						// Counts entries whose first column equals the expected sequence, position
						// by position. With 3 prices, the event fires once 3 positions match, and
						// isBuying stops a second firing.
						if (isShopOpen && !isBuying) {
							final int[] expected = { 102, 2, 22, 20, 220, 210, 200 };
							int matches = 0;
							for (int j = 0; j < shopStock.length; j++) {
								if (shopStock[j][0] == expected[j]) {
									matches++;
								}
							}
							if (matches >= shopPrices.length) {
								isBuying = true;
								fuseArmed = false;
								loadSceneScript(completionMessage);
							}
						}
						// Counts down, then sets the target sprite to state 5 on every later frame
						// while armed.
						if (fuseArmed) {
							if (fuseTimer > 0) {
								fuseTimer--;
							} else {
								Actor target = findSpriteById(fuseIndex);
								target.state = 5;
							}
						}
						// Every 4th frame the index advances. While it is inside hpTable,
						// queueHead grows toward maxSkillCount and those entries rise. At the end
						// it shrinks: with maxSkillCount 3 and queueHead 3 becoming 2, entry 0 is
						// set to -1 and entries 1 and 2 rise.
						if (isCasting && frameCount % 4 == 0) {
							lastSkillIndex++;
							if (lastSkillIndex >= hpTable.length) {
								lastSkillIndex = hpTable.length - 1;
								queueHead--;
								for (int m = 0; m < maxSkillCount; m++) {
									if (m < maxSkillCount - queueHead) {
										levelTable[idTable[m]] = -1;
									} else {
										levelTable[idTable[m]]++;
									}
								}
								if (queueHead <= 0) {
									queueHead = 0;
									lastSkillIndex = -1;
									isMusicOn = true;
								}
							} else {
								queueHead++;
								if (queueHead > maxSkillCount) {
									queueHead = maxSkillCount;
								}
								for (int m = 0; m < queueHead; m++) {
									levelTable[idTable[m]]++;
								}
							}
							if (maxSkillCount <= 0) {
								isCasting = false;
								loadSceneScript(completionMessage);
							}
						}
						break;
					case 12:
						if (animFrame2++ > 3) {
							animFrame2 = 0;
						}
						break;
					case 14:
						// The timer gains gameSpeed each frame, so dialogDelay is in milliseconds.
						// Order matters: the 16/37 and 119 checks replace the default state 11 or
						// 126.
						dialogTimer += gameSpeed;
						if (dialogDelay > 0 && dialogTimer >= dialogDelay) {
							clearBackground = false;
							dialogTimer = 0;
							dialogMenu = null;
							System.gc();
							setGameMode(3);
							if (returnState == 126) {
								screenState = 126;
								productMenu.activate();
							} else {
								screenState = 11;
							}
							if (returnState == 16
									|| returnState == 37) {
								screenState = returnState;
								categoryMenu.activate();
							}
							if (returnState == 119) {
								screenState = 119;
								pricePackMenu.activate();
							}
						}
						break;
					case 15:
						// Moves each remaining offset toward zero by panStep per frame. Offsets
						// must be multiples of panStep to reach zero; for example, panRemainX 12 with
						// step 4 takes three frames.
						if (panRemainX > 0) {
							panRemainX -= panStep;
							offsetX -= panStep;
							mapOffsetX -= panStep;
						}
						if (panRemainX < 0) {
							panRemainX += panStep;
							offsetX += panStep;
							mapOffsetX += panStep;
						}
						if (panRemainY > 0) {
							panRemainY -= panStep;
							offsetY -= panStep;
							mapScrollY -= panStep;
						}
						if (panRemainY < 0) {
							panRemainY += panStep;
							offsetY += panStep;
							mapScrollY += panStep;
						}
						if (panRemainX == 0 && panRemainY == 0) {
							inputLocked = false;
							setGameMode(3);
							screenState = 11;
						}
						break;
					}
					for (int effectIdx = 0; effectIdx < effectList.size; effectIdx++) {
						if (((ParticleSystem) effectList
								.get(effectIdx)).finished) {
							effectList.remove(effectIdx--);
						} else {
							((ParticleSystem) effectList
									.get(effectIdx)).update();
						}
					}

					// Ends the active hero's battle once, then sets battleOver, which routes later
					// frames to updateState.
					if (isEnding) {
						enemyMembers[selectedTarget].hasSign = false;
						battleMenu2 = null;
						System.gc();
						battleOver = true;
						setPhase(52);
						isEnding = false;
					}
					
					if (battleOver && screenState != 9) {
						updateState();
					}
					if (!battleOver) {
						refreshScreen();
					}
					// previewIndex counts down one per frame: result menus are built at 20 and 10,
					// and at 0 state 57 runs.
					if (inTargeting) {
						releaseScene();
						if (continueGame) {
							inputLocked = true;
							if (loseItems != null) {
								if (previewIndex == 20) {
									mapPanel = createMenu(hintTexts);
								} else if (previewIndex == 10) {
									mapPanel = createMenu(loseItems);
								}
							} else if (previewIndex == 10) {
								mapPanel = createMenu(hintTexts);
							}
						} else if (previewIndex == 10) {
							String[] options = new String[1];
							options[0] = "战斗失败";
							mapPanel = createMenu(options);
						}
						if (previewIndex == 0) {
							runState(57);
						}
						previewIndex--;
					}
				} else {
					switch (screenState) {
					case 100:
						frameCounter2++;
						try {
							// Each logo extends the splash by 10 frames. A failed load leaves the
							// overlay unchanged, and state -126 follows once frameCounter2 reaches
							// actionId.
							if (SmsConfig.showSpLogo) {
								SmsConfig.showSpLogo = false;
								actionId += 10;
								overlayImage = Image.createImage("/sp.png");
							}
							if (SmsConfig.showStudioLogo && frameCounter2 >= actionId) {
								SmsConfig.showStudioLogo = false;
								actionId += 10;
								overlayImage = Image.createImage("/HKN.png");
							}
						} catch (IOException e) {
						}
						if (frameCounter2 >= actionId) {
							screenState = -126;
						}
						repaint();
						break;
					case 101:
						frameCounter2++;
						repaint();
						break;
					case 102:
						textPage.scroll();
						repaint();
						break;
					default:
						repaint();
						break;
					}
				}
				// Adjusts the colour channel chosen in colorMenu by moveDelta, clamps it to 0..255
				// and repacks; red 16, green 0 and blue 8 give 0xFF100008.
				if (confirmed) {
					switch (colorMenu.selected) {
					case 0:
						redChannel += moveDelta;
						if (redChannel > 255)
							redChannel = 255;
						if (redChannel < 0)
							redChannel = 0;
						break;
					case 1:
						greenChannel += moveDelta;
						if (greenChannel > 255)
							greenChannel = 255;
						if (greenChannel < 0)
							greenChannel = 0;
						break;
					case 2:
						blueChannel += moveDelta;
						if (blueChannel > 255)
							blueChannel = 255;
						if (blueChannel < 0)
							blueChannel = 0;
						break;
					}
					argbColor = alphaChannel * 16777216 + redChannel * 65536 + greenChannel
							* 256 + blueChannel;
				}
				// Yields until gameSpeed milliseconds have passed since the frame began, which
				// fixes the frame rate.
				while (System.currentTimeMillis() - frameStart < gameSpeed) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Sums per-character widths; an empty string gives 0.
	 */
	public static int measureText(String str, Font f) {
		int width = 0;
		for (int i = 0; i < str.length(); i++) {
			width += f.charWidth(str.charAt(i));
		}
		return width;
	}

	/**
	 * Draws the text in the highlight colour at four one-pixel offsets and then in the main colour
	 * on top; anchor 20 is TOP|LEFT.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int highlight, int main) {
		g.setColor(highlight);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(main);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Breaks a line when the running width reaches maxWidth or at a newline. The breaking
	 * character starts the next line, or is skipped if it is a newline, and its width is not
	 * counted again. Without breaks the whole string is one line; an empty string gives an empty
	 * array.
	 */
	public static String[] wrapText(String txt, int maxWidth) {
		int lastBreak = 0, cursor = 0, lineWidth = 0;
		ObjectList lines = new ObjectList(90);
		for (int i = 0; i < txt.length(); i++) {
			if ((lineWidth += Draw.font.charWidth(txt.charAt(i))) >= maxWidth
					|| txt.charAt(i) == '\n') {
				lastBreak = i;
				lines.add(new String(txt.substring(cursor, lastBreak)));
				cursor = i;
				if (txt.charAt(i) == '\n') {
					cursor++;
				}
				lineWidth = 0;
			}
		}
		// lastBreak is where the last line stopped, so the tail starts there, or one past it after
		// a newline.
		if (lastBreak < txt.length()) {
			if (txt.charAt(lastBreak) == '\n') {
				lastBreak++;
			}
			lines.add(new String(txt.substring(lastBreak, txt.length())));
		}
		String[] result = new String[lines.size];
		for (int j = 0; j < lines.size; j++) {
			result[j] = (String) lines.get(j);
		}
		return result;
	}

    /*
     * Turns each key press into game actions, chosen by the current value of screenState, and keeps
     * the game's shared state in the fields of this class. Most screens hand the key to their open
     * ListMenu first. The menu code then checks the key: -7 backs out, and -6, -5 or 53 confirm.
     * Before a screen opens a sub-screen it often stores its own state number in returnState, so that
     * backing out can return there. Purchase screens grant items, skills or stats only when
     * SmsConfig.sendPromo(0) returns true. While inputLocked is set, every key is dropped.
     */

    /**
     * Holds the game's shared state. Screen code and the Runnable side reach most of it through static
     * fields, and the handler below reads and writes the rest as instance fields. repaint() and
     * serviceRepaints() are called as inherited members through Draw.
     */






    /**
     * Unlock flags checked in state 11. Entries 0 to 2 gate the '#' menu together with
     * leaderIndex, and entry 4 gates the menu opened by key 56.
     */





    public static boolean appPaused = false;

    /**
     * Compared only with 0, 1 and 2. In the purchase screens it chooses which role row receives a
     * bought skill, so the same purchase can land in a different row of roleSkills.
     */










    /**
     * vineArmorActive, shrinkActive and swordArtActive are paired with leaderIndex 2, 1 and 0 respectively by
     * the '#' check in state 11.
     */












    /**
     * The order matches the cursorX cases 0 to 3 in state 126. The messages in that state name the
     * same goods, for example cursorX 3 reports that the experience multiplier is already bought.
     */









    /**
     * Used in state 20 as a vertical pixel anchor for the equipment popup, one entry per slot. For
     * slot 0 the popup top is 14 + 22 = 36, and for slot 2 it is 61 minus the box height.
     */
    static int[] armorCost = {14, 34, 61, 50, 80};

    /**
     * Labels for the five-icon menu that key -6 opens in state 11, one per 24x24 icon slice.
     */

    /**
     * The switch key of handleKey. Every screen transition below is a write to this field,
     * sometimes followed by enable() on the menu that regains focus.
     */







    /**
     * Archive that script paths are loaded from when the player interacts with a sprite, and in
     * the purchase flow of state 127.
     */

    /**
     * Archive that menu images are loaded from. The "/end.s" script in state 124 is also loaded
     * from it.
     */

    /**
     * Holds the state to return to when a sub-screen closes. States 18 and 23 copy it straight
     * into screenState, and states 117 and 119 set or test it.
     */



    /**
     * The party list. currentPage walks over it and wraps at size, and each entry's type indexes
     * the per-role arrays.
     */

    /**
     * In state 32 the acting unit is partyUnits[partyQueue[0]]. Its type indexes the mana
     * pool, and support skills target this list instead of enemyMembers.
     */

    /**
     * The default target list for skill selection in state 32, and the list moveTargetCursor
     * walks in state 19.
     */


    /**
     * downHeld, upHeld, leftHeld and rightHeld are raised in pairs by the movement keys of
     * state 11; each key sets exactly two of the four.
     */



    /**
     * When true, handleKey returns at once. States 10, 19 and 32 set it, and some paths return
     * with it still set.
     */






    public static String[] itemNames;

    public static String[] armDescs;

    public static String[] skillDescs;



    /**
     * Item id per role type and equipment slot. Only ids from 0 up to itemCounts.length - 1
     * produce a popup in state 20.
     */


    /**
     * Per-role value compared against an item's required level in state 20. The item equips only
     * when this value is at least the requirement.
     */

    /**
     * Current HP per role type. The restore purchases in states 122 and 124 copy maxHealth into it
     * for every party member.
     */


    /**
     * Mana pool per role type. State 32 checks it against getSkillValue(actionType, 2) and
     * subtracts that cost, and state 124 refills it from maxMana.
     */


























    public int[] partyQueue;

    /**
     * Index of the highlighted target in state 32, or -1 while no target is chosen. That value
     * decides whether -7 cancels only the targeting or leaves the whole skill screen.
     */



    /**
     * Skill id per role type and menu slot. A negative value is read as an empty slot, and using
     * skill 10 writes -1 into slot 1 of one row.
     */

    /**
     * Per-role count tied to skill 10. Using that skill decrements the count only when it is
     * exactly 1.
     */


    /**
     * Time mark per entry of slidePaths. State 10 reads the last mark to jump past the whole
     * dialog.
     */















    /**
     * Entry 0 records the sound choice from state -126: 1 after key -6, 0 after key -7.
     */






    /**
     * Picks where states 117 and 126 return after openFightSkillMenu. 1 returns to 37, 2 to 32
     * and 3 to 125.
     */

    /**
     * Dispatches one key code by screenState. Because the method is synchronized, calls on the
     * same instance run one at a time. No state falls through into another, since every case ends
     * in a return.
     */
    private synchronized void handleKey(int keyCode)
    {
        // The lock is tested before anything else, so even the gc request below is skipped while a
        // screen has input frozen.
        if (inputLocked) return;
        // Key 42 requests a collection in every state. In state 11 the same code then reaches case
        // 42 and may open a menu.
        if (keyCode == 42)
        {
            System.gc();
        }
        switch (screenState)
        {
            // Only -6 and -7 leave this prompt. Both set the flag first and then call
            // confirmSoundChoice, and any other key is ignored.
            case -126:
                // 选择是否开启音乐
                if (keyCode == -6)
                {
                    musicFlags[0] = 1;
                    confirmSoundChoice();
                }
                if (keyCode == -7)
                {
                    musicFlags[0] = 0;
                    confirmSoundChoice();
                    return;
                }
                return;
            // Any key skips the timed dialog. The counter is set 16 past the last line's time
            // mark, so a last mark of 200 gives 216, and the index is set to the end. This method
            // never clears the lock in this state.
            case 10:
                inputLocked = true;
                frameCounter2 = slideTimes[slidePaths.length - 1] + 16;
                slideIndex = slidePaths.length;
                return;
            // Keys are ignored while npcWalking is set. Each case returns on its own, so only
            // one action runs per key.
            case 11:
                if (npcWalking) return;
                switch (keyCode)
                {
                    // Storing 11 lets screens that restore returnState come back to this state.
                    case -7:
                        openShopMenu();
                        returnState = 11;
                        return;
                    // The icons and selection frames are sliced anew from the archive on each
                    // opening. The back key in state 16 drops them again, together with the
                    // background image.
                    case -6:
                    {
                        buttonBgImage = resourceLoader.loadImage("/la.i");
                        Image[] icons = Draw.splitImage(resourceLoader.loadImage("/i.i"), 24, 24, -1);
                        categoryMenu = new ListMenu(icons, 0, 60, 1, 5);
                        categoryMenu.cellWidth = 32;
                        categoryMenu.cellHeight = 32;
                        categoryMenu.itemDescs = categoryNames;
                        categoryMenu.drawFrame = false;
                        categoryMenu.cursorImages = Draw.splitImage(resourceLoader.loadImage("/ib.i"), 32, 32, -1);
                        categoryMenu.icons = icons;
                        categoryMenu.activate();
                        categoryMenu.reset();
                        screenState = 16;
                        return;
                    }
                    // Acts on the sprite found by activeIndex only in gameMode 5, when nothing
                    // blocks it, no battle menu is open and the sprite still has actions left.
                    // findSpriteById is called again for every test, so each test sees whatever
                    // that lookup returns at the time.
                    case -5:
                    case 53:
                        if (gameMode == 5 && !blocked && findSpriteById(activeIndex) != null && battleMenu2 == null
                                && findSpriteById(activeIndex).hp > 0)
                        {
                            if (findSpriteById(activeIndex).ready)
                                findSpriteById(activeIndex).setAction(playerSprite.state);

                            // When any of the three mode flags is on, interacting with a sprite of
                            // the listed types does nothing, and setGameMode(3) is skipped too.
                            if ((vineArmorActive || shrinkActive || swordArtActive) && (findSpriteById(activeIndex).type == 15 || findSpriteById(activeIndex).type == 34 || findSpriteById(activeIndex).type == 38 || findSpriteById(activeIndex).type == 39 || findSpriteById(activeIndex).type == 40 || findSpriteById(activeIndex).type == 41 || findSpriteById(activeIndex).type == 49 || findSpriteById(activeIndex).type == 52 || findSpriteById(activeIndex).type == 58))
                            {
                                return;
                            }

                            // A sprite with an alternative path loads it as a script from
                            // eventScript. The listed types also raise scriptedBattle first.
                            if (findSpriteById(activeIndex).scriptPath != null)
                            {
                                if (findSpriteById(activeIndex).type == 15 || findSpriteById(activeIndex).type == 34 || findSpriteById(activeIndex).type == 38 || findSpriteById(activeIndex).type == 39 || findSpriteById(activeIndex).type == 40 || findSpriteById(activeIndex).type == 41 || findSpriteById(activeIndex).type == 49 || findSpriteById(activeIndex).type == 52 || findSpriteById(activeIndex).type == 58)
                                {
                                    scriptedBattle = true;
                                }
                                loadScript(eventScript, findSpriteById(activeIndex).scriptPath);
                            }
                            setGameMode(3);
                        }

                        // This block runs apart from the sprite interaction above and consumes
                        // isMusicOn, so one press handles the matching at most once.
                        if (isCasting && isMusicOn)
                        {
                            isMusicOn = false;
                            // 玩家脚下所在的格子
                            int tileX = (playerSprite.posX + playerSprite.width / 2) / tileWidth;
                            int tileY = (playerSprite.posY + playerSprite.height) / tileHeight;
                            // When lastSkillIndex is the last index of hpTable, only the tail
                            // window from maxSkillCount - queueHead up to maxSkillCount is
                            // scanned. In every other case slots 0 up to queueHead - 1 are
                            // scanned.
                            if (lastSkillIndex == hpTable.length - 1 && queueHead < maxSkillCount)
                            {
                                for (int slot = maxSkillCount - queueHead; slot < maxSkillCount; ++slot)
                                {
                                    // An entry matches only when its levelTable and attackTable
                                    // values are equal and the tile computed above equals the
                                    // hpTable and mpTable values at that attackTable index.
                                    if (levelTable[idTable[slot]] == attackTable[idTable[slot]]
                                            && tileX == hpTable[attackTable[idTable[slot]]]
                                            && tileY == mpTable[attackTable[idTable[slot]]])
                                    {
                                        // The matched id is cleared in flags and removed by
                                        // shifting the later ids one place left. Each shifted id's
                                        // levelTable value rises by one, and both counts shrink by
                                        // one.
                                        flags[idTable[slot]] = false;
                                        for (int next = slot; next < maxSkillCount - 1; ++next)
                                        {
                                            idTable[next] = idTable[next + 1];
                                            levelTable[idTable[next]]++;
                                        }
                                        --maxSkillCount;
                                        --queueHead;
                                    }
                                }
                                return;
                            }
                            // Same removal as above, but the scan covers the head of the queue, 0
                            // up to queueHead.
                            for (int slot = 0; slot < queueHead; ++slot)
                            {
                                if (levelTable[idTable[slot]] == attackTable[idTable[slot]]
                                        && tileX == hpTable[attackTable[idTable[slot]]]
                                        && tileY == mpTable[attackTable[idTable[slot]]])
                                {
                                    flags[idTable[slot]] = false;
                                    for (int next = slot; next < maxSkillCount - 1; ++next)
                                    {
                                        idTable[next] = idTable[next + 1];
                                        levelTable[idTable[next]]++;
                                    }
                                    --maxSkillCount;
                                    --queueHead;
                                }
                            }
                        }
                        return;
                    // The arrow code and the keypad digit in each case raise the same pair of
                    // flags, so -4 and 9 act alike, and so do -3 with 1, -2 with 7, and -1 with 3.
                    case -4:
                    case 57:                                 //数字键9
                        downHeld = true;
                        rightHeld = true;
                        return;
                    case -3:
                    case 49:                                 //数字键1
                        upHeld = true;
                        leftHeld = true;
                        return;
                    case -2:
                    case 55:                                 //数字键7
                        downHeld = true;
                        leftHeld = true;
                        return;
                    case -1:
                    case 51:                                 //数字键3
                        upHeld = true;
                        rightHeld = true;
                        return;
                    // The '#' menu opens only for the current leaderIndex. Its paired mode flag
                    // must be off and its unlockFlags entry on: index 2 pairs with vineArmorActive, 1
                    // with shrinkActive and 0 with swordArtActive.
                    case 35:
                        if (leaderIndex == 2 && !vineArmorActive && unlockFlags[2])
                        {
                            openAbilityOnMenu();
                            return;
                        }
                        if (leaderIndex == 1 && !shrinkActive && unlockFlags[1])
                        {
                            openAbilityOnMenu();
                            return;
                        }
                        if (leaderIndex == 0 && !swordArtActive && unlockFlags[0])
                        {
                            openAbilityOnMenu();
                            return;
                        }
                        return;
                    // The menu opens when vineArmorActive or swordArtActive is on, or when shrinkActive is on
                    // and isBoss is off. Otherwise the key is ignored.
                    case 42:
                        if (!vineArmorActive && !swordArtActive && (!shrinkActive || isBoss))
                        {
                            return;
                        }
                        openAbilityOffMenu();
                        return;
                    // Key 56 rotates the party through shiftRolesIfIdle only when unlockFlags[4] is
                    // set.
                    case 56:
                        if (unlockFlags[4])
                        {
                            shiftRolesIfIdle();
                        }
                        return;
                    default:
                        return;
                }
            // Chapter names go past two at a time. With 5 names, presses take dialogIndex from 0
            // to 2, 4 and 6, and the third press ends the screen, storing 12 in returnState.
            case 12:
                if (isSelectKey(keyCode))
                {
                    dialogIndex += 2;
                    if (dialogIndex >= messageLines.length)
                    {
                        returnState = 12;
                        setGameMode(3);
                        screenState = 11;
                    }
                }
                return;
            // Keys are ignored until the menu's animStep passes 3, so a press during the opening
            // animation cannot reach the menu. The same guard is used by the other animated menus
            // below.
            case 16:
                if (categoryMenu.animStep <= 3)
                    return;
                categoryMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    buttonBgImage = null;
                    categoryMenu = null;
                    screenState = 11;
                    return;
                }
                return;
            // Back returns to whichever state returnState holds. The category menu is re-enabled
            // only if it still exists.
            case 18:
                if (systemMenu.animStep <= 3)
                    return;
                systemMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    systemMenu = null;
                    System.gc();
                    if (categoryMenu != null)
                    {
                        categoryMenu.activate();
                    }
                    screenState = returnState;
                    return;
                }
                return;
            // While inTargeting is set, a key only resets previewIndex. Otherwise the selection
            // moves over enemyMembers with input locked.
            case 19:
                if (inTargeting)
                {
                    previewIndex = 0;
                    return;
                }
                else
                {
                    boolean confirmedTarget = false;
                    inputLocked = true;
                    moveTargetCursor(enemyMembers, keyCode);
                    // This applies only when a target is highlighted and the battle menu exists.
                    // -7 cancels the targeting and gives focus back to the menu. A confirm key
                    // sets isEnding and returns with the lock still held.
                    if (selectedTarget != -1 && battleMenu2 != null)
                    {
                        if (keyCode == -7)
                        {
                            clearTargetSelection(targetingOwnSide);
                            battleMenu2.activate();
                            battleMenu2.enabled = true;
                            battleOver = true;
                        }
                        else if (keyCode == -6 || keyCode == -5 || keyCode == 53)
                        {
                            inputLocked = true;
                            isEnding = true;
                            confirmedTarget = true;
                        }
                    }

                    if (confirmedTarget)
                    {
                        return;
                    }
                    else
                    {
                        // Without a confirmed target the battle menu gets the key if it holds
                        // focus ('#' also closes it), and the lock taken above is released.
                        if (battleMenu2 != null && battleMenu2.enabled)
                        {
                            battleMenu2.handleKey(keyCode);
                            if (keyCode == 35)
                                openPricePackMenu();
                        }

                        inputLocked = false;
                        return;
                    }
                }
            // Equipment screen. The slot menu gets every key, and selectedEquipSlot is reset to 0
            // before direction keys recompute it.
            case 20:
                if (armorMenu.animStep <= 3)
                    return;
                armorMenu.handleKey(keyCode);
                selectedEquipSlot = 0;
                if (keyCode == -1 || keyCode == 50  //数字键2
                        || keyCode == -2 || keyCode == 56   //数字键8
                        || keyCode == -3 || keyCode == 52   //数字键4
                        || keyCode == -4 || keyCode == 54)    //数字键6
                {
                    messageIndex = 0;
                    // Left codes cycle with -1 and right codes with +1. The failure branch below
                    // applies the opposite step, so an item the role cannot use leaves the slot as
                    // it was.
                    if (keyCode == -3 || keyCode == 52)
                    {
                        cycleSlot(-1);
                    }
                    else if (keyCode == -4 || keyCode == 54)
                    {
                        cycleSlot(1);
                    }

                    selectedEquipSlot = armorMenu.getSelectedIndex();
                    // 当前角色类型
                    byte roleType = getRole(currentPage).type;

                    // The role's type and the selected slot pick the item id. An id outside 0 up
                    // to itemCounts.length - 1 clears the popup instead.
                    byte item = cellData[roleType][selectedEquipSlot];
                    if (item >= 0 && item < itemCounts.length)
                    {
                        if (equipMenu != null)
                        {
                            // If the previous popup is still opening, the method returns here,
                            // after cycleSlot has run but before the slots are rebound.
                            if (equipMenu.animStep <= 3)
                                return;

                            equipMenu = null;
                        }

                        // 装备要求的最低等级
                        int requiredLevel = getItemValue(item, 4);
                        String info = ITEM_NAMES[item] + "：" + ARMOR_DESCS[item] + "\n" + "等级要求：" + requiredLevel + "\n";
                        String message;
                        byte resultState = 1;
                        // The item equips when the role's value meets the requirement. For
                        // example, a value of 12 against a requirement of 10 succeeds, and the
                        // popup gets selectedIndex -1 instead of 1.
                        if (roleLevels[roleType] >= requiredLevel)
                        {
                            resultState = -1;
                            message = info + "装备使用成功";
                        }
                        else
                        {
                            message = info + "装备使用失败";
                            if (keyCode == -4 || keyCode == 54)
                            {
                                cycleSlot(-1);
                            }
                            else if (keyCode == -3 || keyCode == 52)
                            {
                                cycleSlot(1);
                            }
                        }
                        // Text wraps at 140 pixels inside a popup 150 wide. The originY of 170 is
                        // only a default, since the switch below always replaces it for slots 0 to
                        // 4.
                        String[] lines = wrapText(message, 140);
                        equipMenu = new ListMenu(null, lines, 0, 0, lines.length, 1, 150);
                        equipMenu.enabled = false;
                        equipMenu.colorFlag = resultState;
                        equipMenu.originY = 170;
                        int boxHeight = equipMenu.getBoxHeight();

                        // 提示框放在所选装备栏的下方或上方
                        switch (selectedEquipSlot)
                        {
                            // Slots 0, 1 and 3 get the popup 22 pixels below their anchor. Slots 2
                            // and 4 get it a full box height above theirs, so for slot 4 with a
                            // box 40 high the top is 80 - 40 = 40.
                            case 0:
                            case 1:
                            case 3:
                                equipMenu.originY = menuItemY[selectedEquipSlot] + 22;
                                break;
                            case 2:
                            case 4:
                                equipMenu.originY = menuItemY[selectedEquipSlot] - boxHeight;
                                break;
                            default:
                                break;
                        }

                        armorMenu.activate();
                        isMenuOpen = true;
                    }
                    else
                    {
                        equipMenu = null;
                    }

                    bindArmorSlots(currentPage);
                }
                // -6 moves to the next party member and wraps to 0 at actionSprites.size. Any open
                // popup is dropped first.
                if (keyCode == -6)
                {
                    if (equipMenu != null)
                    {
                        equipMenu = null;
                    }
                    ++currentPage;
                    if (currentPage >= actionSprites.size)
                        currentPage = 0;
                    bindArmorSlots(currentPage);
                    return;
                }
                else if (keyCode == -7)
                {
                    // Backing out releases every image this screen holds and resets the page
                    // before returning to the category menu.
                    for (int row = 0; row < armImages.length; ++row)
                    {
                        armImages[row] = null;
                    }
                    for (int index = 0; index < buttonImages.length; ++index)
                    {
                        buttonImages[index] = null;
                    }
                    bannerImage = null;
                    arImage = null;
                    equipMenu = null;
                    currentPage = 0;
                    System.gc();
                    panelDelay = 0;
                    screenState = 16;
                    categoryMenu.activate();
                    return;
                }
                return;
            // The key goes to the menu first. -7 then hands focus to infoMenu2 in state 23, and a
            // repaint is requested whatever the key.
            case 22:
                if (battleMenu.animStep <= 3)
                    return;
                battleMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    infoMenu2.activate();
                    if (battleMenu != null)
                        battleMenu = null;
                    screenState = 23;
                }
                repaint();
                return;
            // Back clears images and returns to returnState. State 19 needs its battle menu
            // re-enabled and battleOver set, and state 16 needs the category menu re-enabled.
            case 23:
                if (infoMenu2.animStep <= 3)
                    return;
                infoMenu2.handleKey(keyCode);
                if (keyCode == -7)
                {
                    if (infoMenu2 != null)
                        infoMenu2 = null;
                    armImages[1] = null;
                    bannerImage = null;
                    System.gc();
                    panelDelay = 0;
                    screenState = returnState;
                    if (screenState == 19)
                    {
                        battleMenu2.activate();
                        battleOver = true;
                    }
                    if (screenState == 16)
                        categoryMenu.activate();
                    return;
                }
                else if (keyCode == 35)
                {
                    infoMenu2.icons = collectArmorIcons();
                }
                return;
            // Two steps share this state. First the skill menu holds focus; after a skill is
            // chosen, skillMenu.flag is false and keys move a target highlight instead.
            case 32:
                //选择技能和目标
                {
                    skillMenu.handleKey(keyCode);
                    Actor[] targets = enemyMembers;
                    // While a target is highlighted, -7 only cancels the targeting and stays in
                    // state 32. With no target it leaves for the battle menu in state 19.
                    if (keyCode == -7)
                    {
                        if (selectedTarget != -1)
                        {
                            clearTargetSelection(targetingOwnSide);
                            skillMenu.enabled = true;
                            skillMenu.activate();
                            groupTarget = false;
                            targetingOwnSide = false;
                            screenState = 32;
                        }
                        else
                        {
                            skillMenu = null;
                            battleMenu2.activate();
                            battleOver = true;
                            screenState = 19;
                        }
                        System.gc();
                    }
                    else if (isSelectKey(keyCode) && skillMenu.getSelectedIndex() == skillMenu.itemCount - 1)
                    {
                        returnState = 32;
                        cursorX = 1;
                        nextState = 2;
                        openFightSkillMenu();
                    }
                    else if (isSelectKey(keyCode) && roleSkills[partyUnits[partyQueue[0]].type][skillMenu.getSelectedIndex()] >= 0)
                    {
                        actionType = roleSkills[partyUnits[partyQueue[0]].type]
                                [skillMenu.getSelectedIndex()];
                        if (mana[partyUnits[partyQueue[0]].type]
                                < getSkillValue(actionType, 2))
                        {
                            showSpeech("法力不足，无法使用此武术！", 1000);
                            setGameMode(3);
                            skillMenu.activate();
                            screenState = 32;
                        }
                        else
                        {
                            inputLocked = true;
                            // No target yet, so the first target whose dead flag is false is
                            // searched from index 0, wrapping at the end of the list.
                            if (selectedTarget == -1)
                            {
                                // 找到第一个存活的目标
                                boolean searching = true;
                                int target = 0;
                                while (searching)
                                {
                                    // 辅助类技能作用于本方
                                    if (actionType <= 1)
                                    {
                                        // Marks that the own side is being targeted; later keys in
                                        // this state read targetingOwnSide to keep using partyUnits.
                                        targets = partyUnits;
                                        targetingOwnSide = true;
                                        partyUnits[partyQueue[0]].hasSign = false;
                                    }
                                    if (!targets[target].dead)
                                    {
                                        // 群体技能
                                        switch (actionType)
                                        {
                                            case 1:
                                            case 3:
                                            case 6:
                                            case 7:
                                            case 10:
                                                groupTarget = true;
                                                break;
                                            default:
                                                groupTarget = false;
                                                break;
                                        }

                                        // A group skill marks every entry in the list, and the
                                        // keys after it do not move the highlight.
                                        if (groupTarget)
                                        {
                                            for (int index = 0; index < targets.length; ++index)
                                            {
                                                targets[index].hasSign = true;
                                            }
                                        }
                                        else
                                        {
                                            targets[target].hasSign = true;
                                        }

                                        // Clearing searching and continuing ends the loop with the
                                        // found index stored as the highlighted target.
                                        selectedTarget = target;
                                        searching = false;
                                        continue;
                                    }
                                    ++target;
                                    if (target > targets.length - 1)
                                    {
                                        target = 0;
                                    }
                                }

                                // Focus moves from the skill menu to target selection. The screen
                                // is refreshed and the lock taken during the search is released.
                                skillMenu.enabled = false;
                                skillMenu.activate();
                                refreshScreen();
                                inputLocked = false;
                                return;
                            }
                        }
                    }
                    if (targetingOwnSide)
                        targets = partyUnits;
                    if (!groupTarget)
                        moveTargetCursor(targets, keyCode);
                    // A confirm key with a target highlighted carries out the skill.
                    if (selectedTarget != -1 && isSelectKey(keyCode))
                    {
                        // Skill 10 is used up from slot 1 of one role row. leaderIndex 0 uses row
                        // 0, 1 uses row 2 and 2 uses row 1, the same rows the skill 10 purchases
                        // write to. The slot is cleared only when that row's count is exactly 1.
                        if (actionType == 10)
                        {
                            if (leaderIndex == 0 && lastSkillSlot[0] == 1)
                            {
                                roleSkills[0][1] = -1;
                                --lastSkillSlot[0];
                            }
                            if (leaderIndex == 1 && lastSkillSlot[2] == 1)
                            {
                                roleSkills[2][1] = -1;
                                --lastSkillSlot[2];
                            }
                            if (leaderIndex == 2 && lastSkillSlot[1] == 1)
                            {
                                roleSkills[1][1] = -1;
                                --lastSkillSlot[1];
                            }
                        }
                        // Highlights are cleared and the battle moves to state 19 with phase 58.
                        // Stage images for the chosen skill and side are loaded before the mana
                        // cost is taken from the acting unit.
                        inputLocked = true;
                        for (int index = 0; index < targets.length; ++index)
                        {
                            targets[index].hasSign = false;
                        }
                        battleOver = true;
                        screenState = 19;
                        setPhase(58);
                        loadStageImages(actionType, targetingOwnSide);
                        // 扣除法力值
                        mana[partyUnits[partyQueue[0]].type] -= getSkillValue(actionType, 2);
                        skillMenu = null;
                        battleMenu2 = null;
                        System.gc();
                        inputLocked = false;
                        return;
                    }
                    return;
                }
            // Skill browsing outside battle. -6 pages through the party and rebuilds the menu for
            // the new member.
            case 37:
                if (skillMenu.animStep <= 3)
                    return;
                skillMenu.handleKey(keyCode);
                if (keyCode == -6)
                {
                    ++currentPage;
                    if (currentPage >= actionSprites.size)
                        currentPage = 0;
                    openSkillMenu(currentPage, 0);
                    return;
                }
                // Back drops the menu and the role images and gives focus to the category menu.
                if (keyCode == -7)
                {
                    currentPage = 0;
                    skillMenu = null;
                    armImages[0] = null;
                    armImages[1] = null;
                    System.gc();
                    categoryMenu.activate();
                    screenState = 16;
                    return;
                }
                // Confirm on the last entry opens the shop with nextState 1. Any other entry shows
                // the description of the skill id stored at that slot for the current member, with
                // a duration argument of 2000.
                if (skillMenu.enabled && (keyCode == -5 || keyCode == 53))
                {
                    if (skillMenu.getSelectedIndex() == skillMenu.itemCount - 1)
                    {
                        returnState = 37;
                        cursorX = 1;
                        nextState = 1;
                        openFightSkillMenu();
                        return;
                    }
                    else
                    {
                        showSpeech(SKILL_DESCS[roleSkills[((Actor) actionSprites.get(currentPage)).type]
                                [skillMenu.getSelectedIndex()]], 2000);
                    }
                }
                return;
            case 38:
                if (infoMenu.animStep <= 3)
                    return;
                infoMenu.handleKey(keyCode);
                return;
            // -3 and -4 each raise confirmed, with moveDelta -8 and +8. -7 returns to the buy menu
            // in state 18.
            case 75:
                if (colorMenu.animStep <= 3)
                    return;
                colorMenu.handleKey(keyCode);
                if (keyCode == -3)
                {
                    confirmed = true;
                    moveDelta = -8;
                }
                if (keyCode == -4)
                {
                    confirmed = true;
                    moveDelta = 8;
                }
                if (keyCode == -7)
                {
                    colorMenu = null;
                    panelDelay = 0;
                    System.gc();
                    systemMenu.activate();
                    screenState = 18;
                    return;
                }
                return;
            // -3 and -4 are folded into -1 and -2, the codes paired with keys 2 and 8 in state 20,
            // so horizontal keys also move this vertical list.
            case 101:
                if (keyCode == -3)
                    keyCode = -1;

                if (keyCode == -4)
                    keyCode = -2;

                mainMenu.handleKey(keyCode);
                dialogChoice = mainMenu.getSelectedIndex();

                switch (keyCode)
                {
                    case -7:
                        screenState = 101;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Entry 0 calls resetScene(false). Entry 1 calls resetScene(true) only
                        // when hasSound is set. Entries 2 and 3 show the intro or about text,
                        // entry 4 opens the link or goes to state -10, and entry 5 goes to -10.
                        switch (dialogChoice)
                        {
                            case 0:
                                resetScene(false);
                                break;
                            case 1:
                                if (hasSound)
                                {
                                    resetScene(true);
                                }
                                break;
                            case 2:
                            case 3:
                                // Text wraps 30 pixels narrower than the screen. The page is a
                                // non-selectable ListMenu with clipping on, shown in state 102.
                                String[] lines = wrapText(dialogChoice == 2 ? gameIntro : SmsConfig.aboutText, Draw.screenWidth - 30);
                                textPage = new ListMenu(null, lines, 12, 15, 14, 1, Draw.screenWidth);
                                textPage.enabled = false;
                                textPage.drawFrame = false;
                                textPage.clipEnabled = true;
                                screenState = 102;
                                break;
                            case 4:
                                if (SmsConfig.showLink)
                                {
                                    Effects.midlet.openUrl(SmsConfig.linkUrl);
                                }
                                else
                                {
                                    screenState = -10;
                                }
                                break;
                            case 5:
                                screenState = -10;
                                break;
                            default:
                                break;
                        }
                        // serviceRepaints after repaint makes the new screen draw before the
                        // handler returns.
                        repaint();
                        serviceRepaints();
                        return;
                    case 42:
                        return;
                    default:
                        return;
                }
            // Scrolls the text page. Back returns to the main menu.
            case 102:
                textPage.handleKey(keyCode);
                if (keyCode == -7)
                {
                    System.gc();
                    screenState = 101;
                }
                repaint();
                return;
            // A shop list shared by several callers. Back picks the return state from returnState,
            // and when returnState is 126 it follows nextState instead.
            case 117:
                spellShopMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        switch (returnState)
                        {
                            case 32:
                                productMenu = null;
                                spellShopMenu = null;
                                shopItemMenu = null;
                                screenState = 32;
                                skillMenu.activate();
                                return;
                            case 37:
                                productMenu = null;
                                spellShopMenu = null;
                                shopItemMenu = null;
                                screenState = 37;
                                skillMenu.activate();
                                return;
                            case 125:
                                spellShopMenu = null;
                                screenState = 125;
                                shopItemMenu.activate();
                                return;
                            case 126:
                                returnState = 117;
                                if (nextState == 1)
                                {
                                    spellShopMenu = null;
                                    skillMenu.activate();
                                    screenState = 37;
                                    return;
                                }
                                if (nextState == 2)
                                {
                                    spellShopMenu = null;
                                    skillMenu.activate();
                                    screenState = 32;
                                    return;
                                }
                                if (nextState == 3)
                                {
                                    spellShopMenu = null;
                                    shopItemMenu.activate();
                                    screenState = 125;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        // Entry 5 acts as a second back entry with the same routing as -7. Any
                        // other entry calls openShopActionMenu.
                        cursorIndex = spellShopMenu.getSelectedIndex();
                        if (cursorIndex == 5)
                        {
                            spellShopMenu = null;
                            switch (returnState)
                            {
                                case 32:
                                    productMenu = null;
                                    spellShopMenu = null;
                                    shopItemMenu = null;
                                    screenState = 32;
                                    skillMenu.activate();
                                    break;
                                case 37:
                                    productMenu = null;
                                    spellShopMenu = null;
                                    shopItemMenu = null;
                                    screenState = 37;
                                    skillMenu.activate();
                                    break;
                                case 125:
                                    screenState = 125;
                                    shopItemMenu.activate();
                                    return;
                                case 126:
                                    returnState = 117;
                                    if (nextState == 1)
                                    {
                                        skillMenu.activate();
                                        screenState = 37;
                                        return;
                                    }
                                    if (nextState == 2)
                                    {
                                        skillMenu.activate();
                                        screenState = 32;
                                        return;
                                    }
                                    if (nextState == 3)
                                    {
                                        spellShopMenu = null;
                                        shopItemMenu.activate();
                                        screenState = 125;
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }

                        openShopActionMenu();
                        return;
                    default:
                        return;
                }
            // Every key here first stores 119 in returnState. Back returns to the battle menu in
            // state 19.
            case 119:
                pricePackMenu.handleKey(keyCode);
                returnState = 119;
                switch (keyCode)
                {
                    case -7:
                        pricePackMenu = null;
                        screenState = 19;
                        battleMenu2.activate();
                        returnState = 119;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = pricePackMenu.getSelectedIndex();
                        switch (choice)
                        {
                            case 0:
                                // Entries 0 to 2 grant items only after sendPromo returns true.
                                // Each adds a run of an item with false and one last add with
                                // true, so entries 0 and 1 give 8 units and entry 2 gives 4 + 1 =
                                // 5 units of item 27.
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int count = 0; count < 7; ++count)
                                    {
                                        addItem(22, false);
                                    }
                                    addItem(22, true);
                                }
                                return;
                            case 1:
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int count = 0; count < 7; ++count)
                                    {
                                        addItem(26, false);
                                    }
                                    addItem(26, true);
                                }
                                return;
                            case 2:
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int count = 0; count < 4; ++count)
                                    {
                                        addItem(27, false);
                                    }
                                    addItem(27, true);
                                }
                                return;
                            // Skill 10 goes to role row 0, 2 or 1 for leaderIndex 0, 1 or 2.
                            // Ownership is checked before sendPromo, so a skill already owned is
                            // refused without any request.
                            case 3:
                                boolean owned = false;
                                if (leaderIndex == 0)
                                {
                                    owned = hasSkill((byte) 0, (byte) 10);
                                }
                                else if (leaderIndex == 1)
                                {
                                    owned = hasSkill((byte) 2, (byte) 10);
                                }
                                else if (leaderIndex == 2)
                                {
                                    owned = hasSkill((byte) 1, (byte) 10);
                                }

                                if (owned)
                                {
                                    showSpeech("该法术已经存在！", 1000);
                                    return;
                                }

                                if (SmsConfig.sendPromo(0))
                                {
                                    if (leaderIndex == 0)
                                    {
                                        learnSkill((byte) 0, (byte) 10, false);
                                    }
                                    else if (leaderIndex == 1)
                                    {
                                        learnSkill((byte) 2, (byte) 10, false);
                                    }
                                    else if (leaderIndex == 2)
                                    {
                                        learnSkill((byte) 1, (byte) 10, false);
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Simple panels 120 and 121 pass keys to their menu and return to state 11 on -7.
            case 120:
                abilityOnMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    abilityOnMenu = null;
                    screenState = 11;
                }
                return;
            case 121:
                abilityOffMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    abilityOffMenu = null;
                    screenState = 11;
                    return;
                }
                return;
            // Entry 0 closes the menu and, if sendPromo succeeds, refills HP to maxHealth for every
            // party member's role type. Entry 1 and -7 just close.
            case 122:
                confirmMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        confirmMenu = null;
                        screenState = 11;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = confirmMenu.getSelectedIndex();
                        switch (choice)
                        {
                            case 0:
                                confirmMenu = null;
                                screenState = 11;
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int index = 0; index < actionSprites.size; ++index)
                                    {
                                        byte roleType = ((Actor) actionSprites.get(index)).type;
                                        hpCurrent[roleType] = maxHealth[roleType];
                                    }
                                    return;
                                }
                                return;
                            case 1:
                                confirmMenu = null;
                                screenState = 11;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // State 123 ignores every key.
            case 123:
                if (keyCode == -7)
                {
                    return;
                }
                return;
            // There is no -7 case here. Entry 0 restores HP and mana for the party when sendPromo
            // succeeds. If it fails, or entry 1 is chosen, the "/end.s" script is loaded.
            case 124:
                deathMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    case -6:
                    case -5:
                    case 53:
                        int choice = deathMenu.getSelectedIndex();
                        switch (choice)
                        {
                            case 0:
                                deathMenu = null;
                                screenState = 11;
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int index = 0; index < actionSprites.size; ++index)
                                    {
                                        byte roleType = ((Actor) actionSprites.get(index)).type;
                                        hpCurrent[roleType] = maxHealth[roleType];
                                        mana[roleType] = maxMana[roleType];
                                    }
                                    return;
                                }
                                loadScript(resourceLoader, "/end.s");
                                return;
                            case 1:
                                deathMenu = null;
                                screenState = 11;
                                loadScript(resourceLoader, "/end.s");
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Shop root. Entry 1 goes through openFightSkillMenu with nextState 3 so the list
            // returns here; any other entry calls openShopActionMenu.
            case 125:
                shopItemMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        shopItemMenu = null;
                        screenState = 11;
                        returnState = 11;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        cursorX = shopItemMenu.getSelectedIndex();
                        if (cursorX == 1)
                        {
                            returnState = 125;
                            nextState = 3;
                            openFightSkillMenu();
                            return;
                        } else
                        {
                            openShopActionMenu();
                            return;
                        }
                    default:
                        return;
                }
            // Detail screen for one product, chosen by cursorX and, for spells, cursorIndex. The
            // entries are buy, describe and back, and 126 is stored in returnState so state 117
            // knows where control came from.
            case 126:
                productMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    // With cursorX 1 the product came from the spell list in state 117, so back
                    // returns there; other products return to state 125.
                    case -7:
                        if (cursorX == 1)
                        {
                            productMenu = null;
                            screenState = 117;
                            spellShopMenu.activate();
                            return;
                        }
                        productMenu = null;
                        screenState = 125;
                        shopItemMenu.activate();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = productMenu.getSelectedIndex();
                        returnState = 126;
                        switch (choice)
                        {
                            case 0:
                                // 购买
                                if (cursorX == 0)
                                {
                                    if (SmsConfig.sendPromo(0))
                                    {
                                        ++attackBonus;
                                        ++chapter;
                                        ++depth;
                                    }
                                    return;
                                }
                                // Spells 3, 4 and 6 go to role row 2, 1 or 0 for leaderIndex 0, 1
                                // or 2, and spells 11 and 12 go to row 1, 0 or 2. The two groups
                                // follow the two owners named in the descriptions under choice 1.
                                // cursorIndex is fixed during the call, so only one block below
                                // runs.
                                if (cursorX == 1)
                                {
                                    boolean owned = false;
                                    if (cursorIndex == 0)
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 3);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 3);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 3);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (leaderIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 3, false);
                                            }
                                            else if (leaderIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 3, false);
                                            }
                                            else if (leaderIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 3, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 1)
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 4);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 4);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 4);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (leaderIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 4, false);
                                            }
                                            else if (leaderIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 4, false);
                                            }
                                            else if (leaderIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 4, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 2)
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 6);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 6);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 6);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (leaderIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 6, false);
                                            }
                                            else if (leaderIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 6, false);
                                            }
                                            else if (leaderIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 6, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 3)
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 11);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 11);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 11);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (leaderIndex == 0)
                                            {
                                                learnSkill((byte) 1, (byte) 11, false);
                                            }
                                            else if (leaderIndex == 1)
                                            {
                                                learnSkill((byte) 0, (byte) 11, false);
                                            }
                                            else if (leaderIndex == 2)
                                            {
                                                learnSkill((byte) 2, (byte) 11, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 4)
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 12);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 12);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 12);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (leaderIndex == 0)
                                            {
                                                learnSkill((byte) 1, (byte) 12, false);
                                            }
                                            else if (leaderIndex == 1)
                                            {
                                                learnSkill((byte) 0, (byte) 12, false);
                                            }
                                            else if (leaderIndex == 2)
                                            {
                                                learnSkill((byte) 2, (byte) 12, false);
                                            }
                                        }
                                    }
                                    return;
                                }
                                // Same skill 10 purchase and row mapping as entry 3 of state 119.
                                if (cursorX == 2)
                                {
                                    boolean owned = false;
                                    if (leaderIndex == 0)
                                    {
                                        owned = hasSkill((byte) 0, (byte) 10);
                                    }
                                    else if (leaderIndex == 1)
                                    {
                                        owned = hasSkill((byte) 2, (byte) 10);
                                    }
                                    else if (leaderIndex == 2)
                                    {
                                        owned = hasSkill((byte) 1, (byte) 10);
                                    }

                                    if (owned)
                                    {
                                        showSpeech("该法术已经存在！", 1000);
                                        return;
                                    }

                                    if (SmsConfig.sendPromo(0))
                                    {
                                        if (leaderIndex == 0)
                                        {
                                            learnSkill((byte) 0, (byte) 10, false);
                                        }
                                        else if (leaderIndex == 1)
                                        {
                                            learnSkill((byte) 2, (byte) 10, false);
                                        }
                                        else if (leaderIndex == 2)
                                        {
                                            learnSkill((byte) 1, (byte) 10, false);
                                        }
                                    }
                                    return;
                                }
                                // The experience purchase can be made once. bossFlag records it,
                                // and a second attempt only shows a message.
                                if (cursorX == 3)
                                {
                                    if (bossFlag)
                                    {
                                        showSpeech("已购买经验倍增！", 1000);
                                        return;
                                    }

                                    if (SmsConfig.sendPromo(0))
                                    {
                                        bossFlag = true;
                                    }
                                }
                                return;
                            // Shows the text for the current product with a duration argument of
                            // 3000, choosing the spell text by cursorIndex when cursorX is 1.
                            case 1:
                                // 说明
                                if (cursorX == 0)
                                {
                                    showSpeech("可避开敌人，同时轻松度过某些关卡！购买一次只能使用一次！", 3000);
                                    return;
                                }
                                if (cursorX == 1)
                                {
                                    if (cursorIndex == 0)
                                    {
                                        showSpeech("聚天地之灵气于己身，并瞬间放出伤敌全体。红叶的法术。购买一次可以长期使用！", 3000);
                                    }
                                    if (cursorIndex == 1)
                                    {
                                        showSpeech("施法者以自身之修为操纵自然之力，使飘飘花瓣亦可为杀人利器。红叶的法术。购买一次可以长期使用！", 3000);
                                    }
                                    if (cursorIndex == 2)
                                    {
                                        showSpeech("以秘法召唤出九天神龙伤敌。红叶的法术。购买一次可以长期使用！", 3000);
                                    }
                                    if (cursorIndex == 3)
                                    {
                                        showSpeech("借鉴东瀛忍术而演化出的招式，用毒烟粉尘杀敌于无声无形。柳盈风的法术。购买一次可以长期使用！", 3000);
                                    }
                                    if (cursorIndex == 4)
                                    {
                                        showSpeech("以强劲的内力喷发而出，压迫空气而形成类似利刃的效果。柳盈风的法术。购买一次可以长期使用！", 3000);
                                        return;
                                    }

                                    return;
                                }
                                if (cursorX == 2)
                                {
                                    showSpeech("岳千仇的上古绝技，可秒杀任何敌人！购买一次只能使用一次！", 3000);
                                    return;
                                }
                                if (cursorX == 3)
                                {
                                    showSpeech("随连胜场数增加，经验获得也会越来越容易！购买一次可以长期使用！", 3000);
                                }
                                return;
                            // The same return routing as -7 above.
                            case 2:
                                // 返回
                                if (cursorX == 1)
                                {
                                    productMenu = null;
                                    screenState = 117;
                                    spellShopMenu.activate();
                                    return;
                                }
                                productMenu = null;
                                screenState = 125;
                                shopItemMenu.activate();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Entry 0 closes the menu and, if sendPromo succeeds, sets the "sms" variable, grants
            // skill 10 to the leaderIndex row and adds five of item 27. The game is saved before
            // "/5to9.s" loads, so the grant is stored before the script moves the scene on. If
            // sendPromo fails, changeScreen(0) is called.
            case 127:
                confirmMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        confirmMenu = null;
                        screenState = 11;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = confirmMenu.getSelectedIndex();
                        switch (choice)
                        {
                            case 0:
                                confirmMenu = null;
                                screenState = 11;
                                if (SmsConfig.sendPromo(0))
                                {
                                    setVariable("sms", 1);
                                    if (leaderIndex == 0)
                                    {
                                        learnSkill((byte) 0, (byte) 10, false);
                                    }
                                    else if (leaderIndex == 1)
                                    {
                                        learnSkill((byte) 2, (byte) 10, false);
                                    }
                                    else if (leaderIndex == 2)
                                    {
                                        learnSkill((byte) 1, (byte) 10, false);
                                    }

                                    for (int count = 0; count < 5; ++count)
                                    {
                                        addItem(27, false);
                                    }

                                    saveGame();
                                    loadScript(eventScript, "/5to9.s");
                                    return;
                                }
                                changeScreen(0);
                                return;
                            case 1:
                                confirmMenu = null;
                                screenState = 11;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }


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
	/**
	 * Counts how many times shiftRolesIfIdle has rotated the party, wrapping from 3 back to 0;
	 * onMenuAction uses it to pick which transformation to start or end and how portraits map to
	 * list positions.
	 */
	/**
	 * Remaining uses of the three transformations chosen by leaderIndex 0, 1 and 2 (attackBonus,
	 * chapter, depth); each starts at 1 and is decremented on use, and a value of 0 shows the
	 * out-of-uses speech instead.
	 */
	/**
	 * 购买
	 */
	static final String[] buildAvailableItems = {"购买辅助技能", "购买战斗法术",
			"购买终极必杀", "购买经验倍增"};
	public static int colorG = 0;
	public static int colorB = 0;
	/**
	 * Holds the same values as menuItemX starts with, one per slot row, but nothing reads it; the
	 * equipment screen passes menuItemX and menuItemY to armorMenu.setCoordinates.
	 */
	static int[] armorBonus = {100, 81, 62, 102, 86};
	/**
	 * Holds the party's Actor objects; rotateRoles and shiftRolesIfIdle need at least three
	 * entries and swap frames and names among entries 0, 1 and 2.
	 */
	/**
	 * Actors listed on the equipment screen and the item target menu; getRole reads from it, and
	 * each actor's type selects its statistics row.
	 */
	static Actor[] partyMembers;
	/**
	 * Equipment grid: the row is a role type (0 to 2), the column a slot (0 to 4), the value an
	 * index into itemCounts; -1 or itemCounts.length mean the slot is empty.
	 */
	/**
	 * Attribute columns passed to getItemValue: the fromIndex column must equal the slot row, and
	 * the itemSlotField column must equal the role type.
	 */
	/**
	 * Per-type statistics: addHealth raises hpCurrent up to maxHealth, and addMana raises mana
	 * up to maxMana.
	 */
	/**
	 * critValues feed the party's attack roll and dodgeValues the reduction of incoming damage in
	 * computeDamage.
	 */
	/**
	 * partyQueue[0] is the party member acting now and enemyQueue[0] the attacking enemy;
	 * selectedTarget indexes the enemy being hit and is negative when none is selected.
	 */
	public int[] enemyQueue;
	public int enemyTarget = -1;
	public int fadeStep2;
	boolean fading;
	/**
	 * Set by the defend command to the acting member's index; computeDamage adds a quarter to that
	 * member's damage reduction once and then resets it to -1.
	 */

	/**
	 * Any key release clears every held-key flag, not only the one for that key; on screen 75 it
	 * also clears confirmed.
	 */
	public final void keyReleased(int key) {
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		if (screenState == 75) {
			confirmed = false;
		}
	}

	private void clearEffects() {
		this.effectList.clear();
	}

	private void returnToMap() {
		// Resets the level first; then, if the actor found by activeIndex is ready, it is synced
		// to playerSprite's state, with setAction when the states already match and setState
		// otherwise, before returning to mode 5 on screen 11.
		resetBattle();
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

	private void bindArmorSlots(int memberIndex) {
		// Shows the equipped item's icon for each of the five slots of the given party member; the
		// empty markers -1 and itemCounts.length leave the slot blank.
		byte type = getRole(memberIndex).type;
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
	private boolean findSlot(int row, int type, int from,
			int to, int step) {
		// Scans item indices from from toward to, by step in the direction their order gives, and
		// stores the first usable one in cellData[type][row]; row is the equipment slot and type
		// the role type. Bounds are first clamped to -1 and itemCounts.length. An item
		// qualifies when in stock, its fromIndex attribute equals the row, its itemSlotField
		// attribute equals type or 9, and fewer than itemCounts[idx] types already hold it in that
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
				if (itemCounts[idx] <= 0 || Util.getItemValue(idx, this.fromIndex) != row || Util
						.getItemValue(idx, this.itemSlotField) != type && Util
						.getItemValue(idx, this.itemSlotField) != 9) {
					continue;
				}
				// Counts copies already equipped in this row across all three types, so two roles
				// can share an item only when more than one copy is owned.
				int count = 0;
				for (int k = 0; k < 3; ++k) {
					if (cellData[k][row] != idx) {
						continue;
					}
					++count;
				}
				if (count >= itemCounts[idx]) {
					continue;
				}
				cellData[type][row] = (byte) idx;
				return true;
			}
		} else if (dir < 0) {
			// Descending search with an exclusive end, so with to of -1 the scan stops after index
			// 0.
			for (int idx = from; idx > to; idx -= step) {
				if (itemCounts[idx] <= 0 || Util.getItemValue(idx, this.fromIndex) != row || Util
						.getItemValue(idx, this.itemSlotField) != type && Util
						.getItemValue(idx, this.itemSlotField) != 9) {
					continue;
				}
				int count = 0;
				for (int k = 0; k < 3; ++k) {
					if (cellData[k][row] != idx) {
						continue;
					}
					++count;
				}
				if (count >= itemCounts[idx]) {
					continue;
				}
				cellData[type][row] = (byte) idx;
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
		applyItemEffect(type, previous, row, -1);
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
		applyItemEffect(type, cellData[type][row], row, 1);
	}

	private ListMenu buildMenu() {
		// Two-by-four grid of 25-pixel cells; counts shares the itemCounts array, so later count
		// changes show without rebuilding the menu.
		Image[] images = collectArmorIcons();
		ListMenu menu = new ListMenu(images, 0, 0, 2, 4);
		menu.cellWidth = 25;
		menu.cellHeight = 25;
		menu.counts = itemCounts;
		menu.drawFrame = false;
		return menu;
	}

	private static void rotateRoles() {
		// Rotates frames and name one place left among the first three actors: 0 takes 1's, 1
		// takes 2's, and 2 takes the saved values of 0. The statistics arrays are not moved here.
		Actor first = (Actor) actorList.get(0);
		Actor second = (Actor) actorList.get(1);
		Actor third = (Actor) actorList.get(2);
		Image[] firstFrames = first.frames;
		String firstName = first.name;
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
			third.frames = firstFrames;
		}
		third.name = firstName;
	}

	private void shiftRolesIfIdle() {
		// Performs the same left rotation as rotateRoles and also rotates every per-role
		// statistic, the save flags and the slot info, so each member keeps its numbers. It does
		// nothing while any transformation is active. leaderIndex counts rotations modulo 3: after
		// three calls everything is back in place and leaderIndex is 0 again.
		if (!shrinkActive && !vineArmorActive && !swordArtActive) {
			Actor first = (Actor) actorList.get(0);
			Actor second = (Actor) actorList.get(1);
			Actor third = (Actor) actorList.get(2);
			Image[] firstFrames = first.frames;
			String firstName = first.name;
			int savedAttack = roleExp[0];
			int savedNextExp = nextLevelExp[0];
			int savedDefenseValues = roleLevels[0];
			int savedHp = hpCurrent[0];
			int savedHpMax = maxHealth[0];
			int savedDefenseBase = mana[0];
			int savedDefenseBonus = maxMana[0];
			int savedAgility = agilityBase[0];
			int savedAttributes = baseAttributes[0];
			int savedCrit = critValues[0];
			int savedDodge = dodgeValues[0];
			int savedLuck = roleIds[0];
			// roleSkills rows move by reference, not by copying their contents.
			byte[] savedFlags = roleSkills[0];
			byte savedSlotInfo = lastSkillSlot[0];
			first.frames = null;
			if (first.frames == null) {
				first.frames = second.frames;
			}
			first.name = second.name;
			roleExp[0] = roleExp[1];
			nextLevelExp[0] = nextLevelExp[1];
			roleLevels[0] = roleLevels[1];
			hpCurrent[0] = hpCurrent[1];
			maxHealth[0] = maxHealth[1];
			mana[0] = mana[1];
			maxMana[0] = maxMana[1];
			agilityBase[0] = agilityBase[1];
			baseAttributes[0] = baseAttributes[1];
			critValues[0] = critValues[1];
			dodgeValues[0] = dodgeValues[1];
			roleIds[0] = roleIds[1];
			roleSkills[0] = roleSkills[1];
			lastSkillSlot[0] = lastSkillSlot[1];
			second.frames = null;
			if (second.frames == null) {
				second.frames = third.frames;
			}
			second.name = third.name;
			roleExp[1] = roleExp[2];
			nextLevelExp[1] = nextLevelExp[2];
			roleLevels[1] = roleLevels[2];
			hpCurrent[1] = hpCurrent[2];
			maxHealth[1] = maxHealth[2];
			mana[1] = mana[2];
			maxMana[1] = maxMana[2];
			agilityBase[1] = agilityBase[2];
			baseAttributes[1] = baseAttributes[2];
			critValues[1] = critValues[2];
			dodgeValues[1] = dodgeValues[2];
			roleIds[1] = roleIds[2];
			roleSkills[1] = roleSkills[2];
			lastSkillSlot[1] = lastSkillSlot[2];
			third.frames = null;
			if (third.frames == null) {
				third.frames = firstFrames;
			}
			third.name = firstName;
			roleExp[2] = savedAttack;
			nextLevelExp[2] = savedNextExp;
			roleLevels[2] = savedDefenseValues;
			hpCurrent[2] = savedHp;
			maxHealth[2] = savedHpMax;
			mana[2] = savedDefenseBase;
			maxMana[2] = savedDefenseBonus;
			agilityBase[2] = savedAgility;
			baseAttributes[2] = savedAttributes;
			critValues[2] = savedCrit;
			dodgeValues[2] = savedDodge;
			roleIds[2] = savedLuck;
			roleSkills[2] = savedFlags;
			lastSkillSlot[2] = savedSlotInfo;
			++leaderIndex;
			if (leaderIndex == 3) {
				leaderIndex = 0;
			}
		}
	}

	public final void onMenuAction(Object menu, int action) {
		// Selections from confirmMenu are ignored.
		if ((ListMenu) menu == this.confirmMenu) {
			return;
		}
		if ((ListMenu) menu == this.abilityOnMenu) {
			// Action 0 starts the transformation matching leaderIndex if its counter is above
			// zero: 0 uses attackBonus and sets swordArtActive with other frames and speed 8, 1
			// uses chapter and sets shrinkActive with small frames, 2 uses depth and sets vineArmorActive
			// with speed 4. Each starts a fade from level 5.
			switch (action) {
				case 0: {
					this.abilityOnMenu = null;
					screenState = 11;
					if (this.attackBonus == 0 && leaderIndex == 0) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (leaderIndex == 0) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						--this.attackBonus;
						swordArtActive = true;
						playerSprite.frames = null;
						if (playerSprite.frames == null) {
							playerSprite.frames = Draw
									.splitImage(resourceLoader.loadImage("/rrr0.i")
											, 43, 47, -1);
							playerSprite.moveSpeed = 8;
						}
					}
					if (this.chapter == 0 && leaderIndex == 1) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (leaderIndex == 1) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						// shrinkActive is entered only once; choosing it again still fades but spends
						// no use.
						if (!shrinkActive) {
							--this.chapter;
							shrinkActive = true;
							playerSprite.frames = null;
							if (playerSprite.frames == null) {
								playerSprite.frames = Draw
										.splitImage(resourceLoader.loadImage("/small.i")
												, 10, 12, -1);
							}
							setVariable("small", 1);
						}
					}
					if (this.depth == 0 && leaderIndex == 2) {
						showSpeech("次数不够了，您可以在购买菜单中购买技能次数！",
								2000);
					} else if (leaderIndex == 2) {
						this.fadeLevel = 5;
						this.fadeStep2 = 0;
						this.fading = true;
						--this.depth;
						vineArmorActive = true;
						playerSprite.moveSpeed = 4;
					}
					return;
				}
				case 1: {
					this.abilityOnMenu = null;
					screenState = 11;
					return;
				}
				default: {
					return;
				}
			}
		} else {
			if ((ListMenu) menu == this.abilityOffMenu) {
				// Action 0 ends the transformation chosen by leaderIndex and restores normal
				// frames, but leaving shrinkActive is refused while isBoss is set. Both actions close
				// the button and return to screen 11.
				switch (action) {
					case 0: {
						if (leaderIndex == 0) {
							swordArtActive = false;
							playerSprite.frames = null;
							if (playerSprite.frames == null) {
								playerSprite.frames = Draw
										.splitImage(resourceLoader.loadImage("/r0" +
												".i"), 22, 39, -1);
								playerSprite.moveSpeed = 4;
							}
						} else if (leaderIndex == 1) {
							if (shrinkActive) {
								if (isBoss) {
									showSpeech("这里不能变回去！", 2000);
								} else {
									shrinkActive = false;
									playerSprite.frames = null;
									if (playerSprite.frames == null) {
										playerSprite.frames = Draw
												.splitImage(resourceLoader.loadImage("/r1" +
												".i"),
														22, 39, -1);
									}
									setVariable("small", 0);
								}
							}
						} else if (leaderIndex == 2) {
							vineArmorActive = false;
							soundOn = true;
							blinkCounter = 30;
						}
						this.abilityOffMenu = null;
						screenState = 11;
						return;
					}
					case 1: {
						this.abilityOffMenu = null;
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
						if (screenState == 32 && this.selectedTarget < 0) {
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
								&& this.selectedTarget < 0) {
							this.battleMenu2.activate();
							return;
						}
					}
				}
			} else {
				if ((ListMenu) menu == this.categoryMenu) {
					switch (action) {
						case 0: {
							// Action 0 opens the equipment screen: it loads portrait frames plus
							// slot and icon images, then builds armImages[1] so list position i
							// shows whoever sits there after the leaderIndex rotations. Example:
							// with leaderIndex 1, position 0 shows portrait 1, matching one left
							// rotation of the party.
							this.buttonImages[0] = resourceLoader
									.loadImage("/role" +
											".i");
							this.armImages[0] = Draw
									.splitImage(this.buttonImages[0], 18, 15, -1);
							this.armImages[1] = new Image[actionSprites.size];
							this.armImages[2] = Draw
									.splitImage(resourceLoader.loadImage("/arm.i"), 16
											, 16, -1);
							if (leaderIndex == 0) {
								for (int role = 0; role < this.armImages[1].length; ++role) {
									this.armImages[1][role] = this.armImages[0][getRole(
											role).type];
								}
							} else if (leaderIndex == 1) {
								this.armImages[1][0] = this.armImages[0][1];
								this.armImages[1][1] = this.armImages[0][2];
								this.armImages[1][2] = this.armImages[0][0];
							} else if (leaderIndex == 2) {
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
							(this.armorMenu = new ListMenu(new Image[5], 0,
									0, 5, 1)).setCoordinates(
									menuItemX, menuItemY);
							this.armorMenu.activate();
							this.armorMenu.usePointer();
							bindArmorSlots(0);
							screenState = 20;
							return;
						}
						case 1: {
							// Item use is refused with a speech when nothing is held; otherwise
							// the portrait list is released to free memory before applyItem.
							if (!hasUsableArmor()) {
								showSpeech("没有任何物品", 1500);
								return;
							}
							if (this.armImages[1] != null) {
								this.armImages[1] = null;
								System.gc();
							}
							openItemMenu();
							return;
						}
						case 2: {
							this.armImages[0] = null;
							this.armImages[0] = Draw
									.splitImage(resourceLoader.loadImage("/role.i"), 18, 15, -1);
							this.armImages[1] = new Image[actionSprites.size];
							if (leaderIndex == 0) {
								for (int role = 0; role < this.armImages[1].length; ++role) {
									this.armImages[1][role] = this.armImages[0][getRole(role).type];
								}
							} else if (leaderIndex == 1) {
								this.armImages[1][0] = this.armImages[0][1];
								this.armImages[1][1] = this.armImages[0][2];
								this.armImages[1][2] = this.armImages[0][0];
							} else if (leaderIndex == 2) {
								this.armImages[1][0] = this.armImages[0][2];
								this.armImages[1][1] = this.armImages[0][0];
								this.armImages[1][2] = this.armImages[0][1];
							}
							openSkillMenu(0, 0);
							return;
						}
						case 3: {
							// questStep serves here as the index into questSteps for the message
							// shown.
							this.message = questSteps[this.questStep];
							showSpeech(this.message, 3000);
							return;
						}
						case 4: {
							this.returnState = 16;
							openPauseMenu();
							return;
						}
						default: {
							return;
						}
					}
				} else if ((ListMenu) menu == this.systemMenu) {
					switch (action) {
						case 0: {
							this.systemMenu = null;
							screenState = 11;
							return;
						}
						case 1: {
							// Saving is allowed only outside every transformation and while no countdown runs
							// is false; either way the buy and about menus are dropped.
							if (!shrinkActive && !vineArmorActive && !swordArtActive && !countdownActive) {
								saveGame();
							} else {
								showSpeech("特殊状态不能保存", 2000);
							}
							this.systemMenu = null;
							if (this.categoryMenu != null) {
								this.categoryMenu = null;
							}
							System.gc();
							return;
						}
						case 2: {
							openSettingsMenu();
							return;
						}
						case 3: {
							screenState = -1;
							this.categoryMenu = null;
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
							updateSoundLabel();
							return;
						}
						case 4: {
							// Restores the four colour channels to 255, 0, 0 and 0.
							alphaChannel = 255;
							redChannel = 0;
							greenChannel = 0;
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
							selectFirstEnemy();
							return;
						}
						case 1: {
							openSkillMenu(this.partyQueue[0], 1);
							return;
						}
						case 2: {
							// Defend: marks the acting member in lastEnemy so the next enemy hit
							// on that member is reduced further in computeDamage, then ends the
							// turn.
							this.lastEnemy = this.partyQueue[0];
							dequeueActor();
							releaseScene();
							this.battleOver = true;
							return;
						}
						case 3: {
							// With no items, battle mode 3 and screen 19 are restored instead of
							// opening the item list.
							if (!hasUsableArmor()) {
								showSpeech("没有任何物品", 1500);
								setGameMode(3);
								screenState = 19;
								return;
							}
							this.armImages[1] = null;
							System.gc();
							openItemMenu();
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
								resetBattle();
								clearEffects();
								System.gc();
								screenState = 11;
								return;
							}
							this.battleOver = true;
							showSpeech("撤退失败！", 500);
							dequeueActor();
							releaseScene();
							setGameMode(3);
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
								.getItemValue(availableItemIndex[this.infoMenu2.getSelectedIndex()],
								1) == 8) {
							return;
						}
						this.messages = new String[actionSprites.size];
						for (int idx = 0; idx < actionSprites.size; ++idx) {
							Actor actor = (Actor) actionSprites.get(idx);
							this.messages[idx] = actor.name;
						}
						(this.battleMenu = new ListMenu(null,
								this.messages, 0, 0, actionSprites.size, 1,
								63))
								.cellHeight = 20;
						this.battleMenu.cellWidth = 63;
						this.battleMenu.originX = baseX + 30;
						this.battleMenu.originY = baseY + 50;
						this.battleMenu.centerVertically();
						this.battleMenu.centerHorizontally();
						this.battleMenu.reset();
						this.battleMenu.activate();
						screenState = 22;
						return;
					}
				} else if ((ListMenu) menu == this.battleMenu) {
					// Applies the item chosen in infoMenu2 to the member chosen here: attribute 1
					// of 5 restores health, 6 raises mana through addMana, 7 does both, and
					// other values consume nothing.
					byte item = availableItemIndex[this.infoMenu2.getSelectedIndex()];
					int target = this.battleMenu.getSelectedIndex();
					if (item >= 0 && Util
							.getItemValue(item, 1) >= 5 && Util
							.getItemValue(item, 1) <= 7) {
						if (Util
								.getItemValue(item, 1) == 5) {
							addHealth(target, item);
						} else if (Util
								.getItemValue(item, 1) == 6) {
							addMana(target, item);
						} else if (Util
								.getItemValue(item, 1) == 7) {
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
		// Adds item attribute 5 to the target type's hpCurrent, capped at maxHealth; for example 80
		// of 100 plus 30 gives 100.
		byte type = ((Actor) actionSprites.get(target)).type;
		hpCurrent[type] += Util.getItemValue(item, 5);
		if (hpCurrent[type] > maxHealth[type]) {
			hpCurrent[type] = maxHealth[type];
		}
	}

	private static void addMana(int target, int item) {
		// Same pattern for mana with item attribute 6, capped at maxMana.
		byte type = ((Actor) actionSprites.get(target)).type;
		mana[type] += Util.getItemValue(item, 6);
		if (mana[type] > maxMana[type]) {
			mana[type] = maxMana[type];
		}
	}

	/**
	 * kind 为 1 时计算敌方造成的伤害，否则计算我方造成的伤害
	 */
	private void computeDamage(int kind) {
		// For kind 1, enemyDamage is the defender's dodgeValues scaled to 95 to 100 percent, plus
		// a quarter if that member defended; damageAmount is the attack (a skill's attribute 3
		// when enemyCasting, else enemy mana at 100 or 101 percent) minus it. Example: dodge 40 at roll
		// 98 gives 39, or 48 after defending; mana 60 then deals 12.
		if (kind == 1) {
			this.enemyDamage = this.dodgeValues[partyUnits[this.enemyTarget]
					.type] * (95 + Math.abs(random.nextInt()) % 6) / 100;
			if (this.enemyTarget == this.lastEnemy) {
				this.enemyDamage += this.enemyDamage / 4;
				this.lastEnemy = -1;
			}
			if (this.enemyCasting) {
				this.damageAmount = Util.getSkillValue(this.actionType, 3)
						- this.enemyDamage;
			} else {
				this.enemyBaseAttack = enemyMembers[this.enemyQueue[0]]
						.attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
				this.damageAmount = this.enemyBaseAttack - this.enemyDamage;
			}
			// A hit never does less than 10: any result of 0 or below is replaced by a random
			// value from 10 to 19.
			if (this.damageAmount <= 0) {
				this.damageAmount = Math.abs(random.nextInt() % 10) + 10;
			}
		} else if (this.partyCasting) {
			this.actionAmount = Util.getSkillValue(this.actionType, 3);
		} else {
			// Party attack: critValues at 100 to 105 percent minus enemy armor at 95 to 100
			// percent. Example: crit 50 at 103 gives 51 and armor 30 at 97 gives 29, so actionAmount is
			// 22.
			this.playerDamage = this.critValues[partyUnits[this.partyQueue[0]]
					.type] * (100 + Math.abs(random.nextInt()) % 6) / 100;
			this.enemyDefense = enemyMembers[this.selectedTarget]
					.armor * (95 + Math.abs(random.nextInt()) % 6) / 100;
			this.actionAmount = this.playerDamage - this.enemyDefense;
			if (this.actionAmount <= 0) {
				this.actionAmount = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}

    /*
     * Runs a turn-based battle loop. updateState is the per-tick step: it fills each side's readiness
     * gauges, queues the units that become ready, starts phases through setPhase, advances the current
     * phase's timer, spawns skill particle effects and then repaints. setPhase stores the phase number
     * in battlePhase, resets actionCounter and sets the attack origin and deltas. While phase 52, 53, 54, 55,
     * 58 or 59 is active, no new turn starts. loadStageImages rebuilds cachedImages for a skill id and
     * picks overlayColor, and the skill effects in updateState draw from those images.
     */

	/**
	 * With targetsOwnSide set, reads packed entry 3 for skill into actionAmount; otherwise calls computeDamage
	 * with 1 when enemyCasting is set, else 0. Ids without a case leave cachedImages null.
	 */
	private void loadStageImages(int skill, boolean targetsOwnSide)
	{
		if(targetsOwnSide)
			actionAmount = getSkillValue(skill, 3);
		else
			computeDamage(enemyCasting? 1 : 0);
		// Nulling the array first means every case allocates a fresh array sized for its skill, so
		// the per-slot null checks below always load and images from an earlier skill are never
		// reused.
		cachedImages = null;
		switch(skill)
		{
		default:
			break;

		case 0:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg01.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mg02.i");
			overlayColor = 0x8800ff00;
			break;

		case 10:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(partyCasting)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg81.i");
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg82.i");
			} else
			{
				// When not partyCasting, each archive image is copied through its Graphics into a blank
				// mutable image of the same size, so the cached slot holds the mutable copy.
				Image source = resourceLoader.loadImage("/mg81.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(source.getWidth(), source.getHeight());
				if(source != null)
					drawImage(cachedImages[0].getGraphics(), source, 0, 0, transMirror);
				source = resourceLoader.loadImage("/mg82.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(source.getWidth(), source.getHeight());
				if(source != null)
					drawImage(cachedImages[1].getGraphics(), source, 0, 0, transMirror);
			}
			overlayColor = 0x880000ff;
			break;

		case 1:
			if(cachedImages == null)
				cachedImages = new Image[3];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg00.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mg01.i");
			if(cachedImages[2] == null)
				cachedImages[2] = resourceLoader.loadImage("/mg02.i");
			break;

		case 11:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg11.i");
			overlayColor = 0x880000ff;
			break;

		case 4:
			if(cachedImages == null)
				cachedImages = new Image[3];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg5.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mgh1.i");
			if(cachedImages[2] == null)
				cachedImages[2] = resourceLoader.loadImage("/mgh2.i");
			overlayColor = 0x880000ff;
			break;

		case 3:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg41.i");
			if(partyCasting)
			{
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg42.i");
			} else
			{
				Image source = resourceLoader.loadImage("/mg42.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(source.getWidth(), source.getHeight());
				Graphics graphics = cachedImages[1].getGraphics();
				if(source != null)
					drawImage(graphics, source, 0, 0, transMirror);
				// Asks the VM to collect once the temporary source image is no longer needed.
				System.gc();
			}
			overlayColor = 0x88ff00ff;
			break;

		case 6:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(partyCasting)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg7.i");
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg71.i");
			} else
			{
				Image source = resourceLoader.loadImage("/mg7.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(source.getWidth(), source.getHeight());
				if(source != null)
					drawImage(cachedImages[0].getGraphics(), source, 0, 0, transMirror);
				source = resourceLoader.loadImage("/mg71.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(source.getWidth(), source.getHeight());
				if(source != null)
					drawImage(cachedImages[1].getGraphics(), source, 0, 0, transMirror);
			}
			// Gives staggered values 0, 6, 12 … 66, one per entry.
			for(int j = 0; j < chainX.length; j++)
				chainX[j] = j * 6;

			// Twelve samples of a wave with amplitude 30 at 30-degree steps: 30·sin 30° = 15,
			// 30·sin 60° ≈ 26, a peak of 30 at index 3, and the negative half from index 7.
			chainY = new int[] {
				0, 15, 26, 30, 26, 15, 0, -15, -26, -30, 
				-26, -15
			};
			overlayColor = 0x8800ff00;
			break;

		case 9:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg9.i");
			overlayColor = 0x880000ff;
			break;

		case 12:
			if(cachedImages == null)
				cachedImages = new Image[1];
			// With neither partyCasting nor enemyCasting set, slot 0 stays null; the skill-12 effect in
			// updateState checks for this and spawns nothing.
			if(partyCasting)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg12.i");
			} else
			if(enemyCasting)
			{
				Image source = resourceLoader.loadImage("/mg12.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(source.getWidth(), source.getHeight());
				if(source != null)
					drawImage(cachedImages[0].getGraphics(), source, 0, 0, transMirror);
			}
			overlayColor = 0x880000ff;
			break;

		case 5:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg6.i");
			// Alpha 0xb4 is more opaque than the 0x88 used by the other skills.
			overlayColor = 0xb4000000;
			break;
		}
	}

	private void setPhase(int phase)
	{
		// Flushes the pending frame before the phase state changes.
		refreshScreen();
		battlePhase = phase;
		actionCounter = 0;
		battleOver = true;
		switch(battlePhase)
		{
		default:
			break;

		case 53:
			enemyHitShown = true;
			break;

		case 52:
			groupTarget = false;
			partyLunging = true;
			computeDamage(0);
			// Example: partyQueue[0] = 0 and selectedTarget = 2 give attackX 24 and attackY
			// -12, deltaX 24 - (-24) = 48, and deltaY -12 - 12 = -24.
			attackX = OFFSET_X[partyQueue[0]];
			attackY = OFFSET_Y[partyQueue[0]];
			deltaX = OFFSET_X[partyQueue[0]] - OFFSET_X[selectedTarget];
			deltaY = OFFSET_Y[partyQueue[0]] - OFFSET_Y[selectedTarget];
			break;

		case 54:
			enemyHitShown = false;
			partyLunging = false;
			releaseScene();
			for(int j = 0; j < partyUnits.length; j++)
				partyUnits[j].hasSign = false;

			screenState = 19;
			enemyLunging = true;
			// partyAlive[0] holds a count and entries 1..count hold slots. abs(nextInt() % n)
			// lies in 0..n-1, so adding 1 gives 1..n; for example, n = 3 picks index 1, 2 or 3. A
			// count of zero makes % throw ArithmeticException, so at least one entry is required.
			enemyTarget = partyAlive[Math.abs(random.nextInt() % partyAlive[0]) + 1];
			computeDamage(1);
			attackX = OFFSET_X[enemyQueue[0]];
			attackY = OFFSET_Y[enemyQueue[0]];
			deltaX = OFFSET_X[enemyTarget] - OFFSET_X[enemyQueue[0]];
			deltaY = OFFSET_Y[enemyTarget] - OFFSET_Y[enemyQueue[0]];
			break;

		case 55:
			partyHitShown = true;
			break;

		case 59:
			// Must be set before loadStageImages below, which then calls computeDamage(1); it also
			// makes updateState run the skill effect from the left lane and finish with
			// runState(59).
			enemyCasting = true;
			releaseScene();
			screenState = 19;
			for(int k = 0; k < partyUnits.length; k++)
				partyUnits[k].hasSign = false;

			enemyTarget = partyAlive[Math.abs(random.nextInt() % partyAlive[0]) + 1];
			// The skill id is read from the acting member's hp field and then selects the images
			// and packed data.
			skillId = enemyMembers[enemyQueue[0]].hp;
			loadStageImages(skillId, false);
			// Subtracts packed entry 2 of the skill from the acting member's cooldown.
			enemyMembers[enemyQueue[0]].cooldown -= getSkillValue(skillId, 2);
			break;

		case 58:
			partyCasting = true;
			// Places the origin in the right lane, 5 pixels above its y.
			attackX = Actor.laneRightX + OFFSET_X[partyQueue[0]];
			attackY = (Actor.laneRightY - 5) + OFFSET_Y[partyQueue[0]];
			deltaX = OFFSET_X[partyQueue[0]] - OFFSET_X[selectedTarget];
			deltaY = OFFSET_Y[partyQueue[0]] - OFFSET_Y[selectedTarget];
			break;
		}
	}

	private void refreshScreen()
	{
		// serviceRepaints blocks until the requested paint has run, so the screen is current when
		// the call returns.
		repaint();
		serviceRepaints();
	}

	private void updateState()
	{
		for(int i = 0; i < partyUnits.length; i++)
		{
			Actor actor = partyUnits[i];
			byte type = actor.type;
			// Gauges fill only while below full. Example: agilityBase 30 and baseAttributes 100
			// give 30, 60, 90, then 100 after clamping on the fourth tick, when the unit is queued
			// once.
			if(!actor.dead && partyGauge[type] < baseAttributes[type])
			{
				partyGauge[type] += agilityBase[type];
				if(partyGauge[type] >= baseAttributes[type])
				{
					partyGauge[type] = baseAttributes[type];
					// The queue counter starts at -1, so the first ready unit lands in slot 0; the
					// code below reads partyQueue[0] as the head.
					partyQueue[++partyQueueEnd] = i;
				}
			}
		}

		// The head unit's awaitingCommand flag opens the battle menu once and is cleared here, but
		// only while no numbered phase is running.
		if(partyQueue[0] >= 0 && awaitingCommand[partyUnits[partyQueue[0]].type] && battlePhase != 53 && battlePhase != 52 && battlePhase != 58 && battlePhase != 59 && battlePhase != 54 && battlePhase != 55)
		{
			awaitingCommand[partyUnits[partyQueue[0]].type] = false;
			partyUnits[partyQueue[0]].hasSign = true;
			initBattleMenu();
		}
		for(int j = 0; j < enemyMembers.length; j++)
		{
			Actor member = enemyMembers[j];
			if(!member.dead && enemyCharge[j] < member.range)
			{
				enemyCharge[j] += member.speed;
				if(enemyCharge[j] >= member.range)
				{
					enemyCharge[j] = member.range;
					// Fills enemyQueue the same way as the loop above, with speed and range taken
					// from each member.
					enemyQueue[++enemyQueueEnd] = j;
				}
			}
		}

		if(enemyQueueEnd >= 0 && battlePhase != 53 && battlePhase != 52 && battlePhase != 58 && battlePhase != 59 && battlePhase != 54 && battlePhase != 55)
		{
			// A ready entry in enemyQueue starts phase 54, the turn that picks a random target,
			// unless another phase is running.
			if(selectedTarget != -1)
				clearTargetSelection(targetingOwnSide);
			Math.abs(random.nextInt() % 100);
			setPhase(54);
		}
		// setPhase zeroes actionCounter, so this increment makes the first tick of a new phase
		// count as 1; the == 1 and == 3 checks below depend on that.
		actionCounter++;
		switch(battlePhase)
		{
		case 52:
			// Phase 52 shows the bubble on tick 5 and calls runState on tick 9.
			if(actionCounter == 5)
				partyUnits[partyQueue[0]].showBubble(0, 600);
			if(actionCounter > 8)
				runState(52);
			break;

		case 57:
			runState(57);
			break;

		case 51:
			runState(51);
			break;

		case 53:
			if(actionCounter == 3)
				runState(53);
			break;

		case 54:
			if(actionCounter > 11)
				runState(54);
			break;

		case 55:
			if(actionCounter == 3)
				runState(55);
			break;
		}
		if(partyCasting || enemyCasting)
		{
			// A skill effect finishes with runState(58), or with runState(59) when enemyCasting is set.
			int endState = 58;
			if(enemyCasting)
				endState = 59;
			switch(skillId)
			{
			case 12:
				if(actionCounter == 1)
				{
					if(cachedImages[0] == null)
						break;
					ParticleSystem spreadParticles = new ParticleSystem(cachedImages[0], 20, 1);
					int startX = Actor.laneRightX;
					int startY = Actor.laneRightY;
					int sourceSlot = partyQueue[0];
					// By default particles start in the right lane and move left; with enemyCasting set
					// they start in the left lane at the acting member's offset and move right.
					int direction = -1;
					if(enemyCasting)
					{
						startX = Actor.laneLeftX;
						startY = Actor.laneLeftY;
						sourceSlot = enemyQueue[0];
						direction = 1;
					}
					for(int i = 0; i < 20; i++)
						spreadParticles.addParticle(i, startX + OFFSET_X[sourceSlot], startY + OFFSET_Y[sourceSlot], direction * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);

					effectList.add(spreadParticles);
				}
				if(actionCounter > 10)
					runState(endState);
				break;

			case 11:
				if(actionCounter > 15)
				{
					runState(endState);
					break;
				}
				int laneX = Actor.laneLeftX;
				int laneY = Actor.laneLeftY;
				int hitSlot = selectedTarget;
				if(enemyCasting)
				{
					laneX = Actor.laneRightX;
					laneY = Actor.laneRightY;
					hitSlot = enemyTarget;
				}
				if(cachedImages[0] == null)
					break;
				ParticleSystem risingParticles = new ParticleSystem(cachedImages[0], 5, 1);
				for(int i = 0; i < 5; i++)
					risingParticles.addParticle(i, laneX + OFFSET_X[hitSlot] + Math.abs(random.nextInt() % 40), laneY + OFFSET_Y[hitSlot] + Math.abs(random.nextInt() % 40), 0, -10, 10);

				effectList.add(risingParticles);
				break;

			case 10:
				if(actionCounter > 15)
				{
					runState(endState);
					break;
				}
				int driftX = -1;
				if(enemyCasting)
					driftX = 1;
				if(cachedImages == null)
					break;
				ParticleSystem fallingParticles = new ParticleSystem(cachedImages, 10, 1);
				for(int i = 0; i < 10; i++)
					fallingParticles.addParticle(i, Math.abs(random.nextInt() % Draw.screenWidth), -20, driftX * 15, 15, 15);

				effectList.add(fallingParticles);
				break;
			}
		}
		refreshScreen();
	}

	/**
	 * One flag per input key, five in all.
	 */
	int menuTimer;
	int skillId;
	/**
	 * Replaced in loadStageImages by an array sized for the current skill.
	 */
	static Image cachedImages[] = new Image[3];
	/**
	 * agilityBase, baseAttributes and partyGauge are indexed by Actor.type, which allows three
	 * types.
	 */
	/**
	 * Entry 0 is the live count; entries 1..count are the slot indices that can be targeted.
	 */
	public int partyAlive[];
	public int partyQueueEnd = -1;
	public int enemyQueueEnd = -1;
	public static int partyGauge[];
	public int enemyCharge[];
	/**
	 * Screen offsets of the three formation slots: x falls 24 per slot while y rises 12.
	 */
	public static final int OFFSET_X[] = {
		24, 0, -24
	};
	public static final int OFFSET_Y[] = {
		-12, 0, 12
	};
	public int attackX;
	public int attackY;
	public int deltaX;
	public int deltaY;
	// ARGB colour chosen per skill in loadStageImages
	public int overlayColor;

    /*
     * Draws every frame of the game from the static screenState, using four switches in a row over
     * the same Graphics. The first switch is the world pass for the listed states: weather particles,
     * the scrolled map, overlays, depth-sorted actors, the spotlight mask, particle effects, the HUD
     * and the one-time win-streak messages. The second switch adds the battle menu for state 22. The
     * third draws per-state panels such as the loading bar, dialogue, skill and status sheets, the
     * battle screen, colour bars and the SMS price screens. The fourth draws full-screen states such
     * as the two-choice prompt, the typed story, the splash, the save-slot picker and the equip
     * screen. Painting also changes shared state: it advances panelDelay, fadeStep2, dialog timers and
     * story counters, and it drops finished menus, so the order of the switches matters.
     */

    /**
     * Holds the shared game state that paint reads; fields are set elsewhere, and many are static, so
     * every instance sees the same actors, camera and stats.
     */
	static int currentKey;
	static int previousKey;
	static boolean loaded = false;
	/**
	 * Compared each frame against the four streakBonus thresholds below; crossing one triggers
	 * that threshold's message once.
	 */
	public static int winStreak = 0;
	public static byte streakBonusLow = 10;
	public static byte streakBonusMid = 20;
	public static byte streakBonusHigh = 30;
	public static byte streakBonusMax = 50;
	public static byte itemIconIndex = 0;
	/**
	 * These two flags are static, but bonus30Shown and bonus50Shown are instance fields, so a new
	 * Util instance would show the 30 and 50 messages again while these two stay set.
	 */
	public static boolean bonus10Shown = false;
	public static boolean bonus20Shown = false;
	boolean bonus30Shown;
	boolean bonus50Shown;
	Image cheatImage;
	public static boolean showMarker = false;
	public static boolean portraitShifted = false;
	boolean showStreak = false;
	public int equipStep;
	boolean dLocked;
	/**
	 * Number of valid entries in overlayImages, overlayX and overlayY; only indices below it are
	 * drawn.
	 */
	int overlayCount = 0;
	static Image[] overlayImages = new Image[IMAGE_SLOTS];
	static int[] overlayX = new int[IMAGE_SLOTS];
	static int[] overlayY = new int[IMAGE_SLOTS];
	/**
	 * Selects which branches of each switch in paint run; the same value can match cases in
	 * several switches in one frame.
	 */
	static byte gameState;
	/**
	 * Added to dialogElapsed on each battle-screen paint, so a timed dialog's duration is measured
	 * in these units, not in paint calls.
	 */
	static Image digitFont;
	static Image arrowImage;
	Image cornerImage;
	Image pointerImage;
	Image splashImage;
	Image menuBackground;
	Image[][] iconSets = new Image[3][1];
	/**
	 * Drives per-frame cadence: weather spawns when it is a multiple of 8, and the fade flash
	 * fills white on odd values.
	 */
	int frameTick;
	static int colorBlack = 0;
	/**
	 * Lets a state know where it came from; for example, states 22 and 23 draw the world only when
	 * this is 16, and the battle screen for state 23 only when this is 19.
	 */
	byte previousState;
	static Actor player;
	/**
	 * Drawn back to front by bottom edge each frame through a separate index array, so the list
	 * itself is never reordered by paint.
	 */
	/**
	 * Indexed by selectedActor to get the name and type shown on the skill and status panels.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Animation counter used modulo small numbers for bobbing pointers and markers; the story
	 * screen resets it to 0 while text is typing.
	 */
	public static int animTick;
	boolean spotlight;
	int statPoints = 30;
	public int selectedActor = 0;
	/**
	 * The stat arrays have length 3 and are indexed by an actor's type, so a type must be 0, 1 or
	 * 2.
	 */
	int[] attack = new int[3];
	int[] level = new int[3];
	static int[] hp = new int[3];
	static int[] maxHp = new int[3];
	static int[] mp = new int[3];
	static int[] maxMp = new int[3];
	static int[] experience = new int[3];
	int[] defense = new int[3];
	int[] agility = new int[3];
	ListMenu saveSlotMenu;
	String speakerName;
	int arrowOffset;
	/**
	 * A positive value makes the battle-screen dialog close itself once dialogElapsed reaches it;
	 * with zero or less, the state-14/37 dialog shows its continue arrow instead.
	 */
	int dialogDuration;
	int dialogElapsed;
	/**
	 * First line of eventScriptNames shown in the bottom dialogue panel; at most two lines from here
	 * are drawn.
	 */
	int dialogLineIndex = 0;
	boolean dialogBlackout;
	static String[] pendingDialog;
	String hudText;
	/**
	 * Progress measured against loadTotal; the loading bar and icon are scaled from this ratio and
	 * clamped.
	 */
	private static int loadProgress;
	private static ObjectList loadQueue;
	Image battleImage;
	public int battleBgColor;
	public boolean showMap = false;
	/**
	 * Alpha byte for the story fade-out overlay, shifted into the top 8 bits of an ARGB colour.
	 */
	public boolean storyActive = false;
	public int storyPage;
	/**
	 * Counts paint calls since a panel opened; while it is 0 or 1, several panels show a
	 * placeholder or nothing, and the real content appears from the third frame on.
	 */
	public int panelDelay;
	public String[] storyPages;
	/**
	 * Per-page count of characters already typed on the story screen; storyPage is 1-based into
	 * this and storyPages.
	 */
	public int[] storyCharCounts;
	public Image storyBuffer;
	public int storyLine;
	public int storyColumn;
	public int storyWait;
	public int storyScroll;
	public int fadeDuration;
	public int fadeTick;
	/**
	 * Both are in tenths; the on-screen countdown divides their difference by 10.
	 */
	public int timeLimit;
	public int timeElapsed;
	boolean timerVisible;
	public int loadTotal;
	/**
	 * 0 disables weather; 1 and 2 pick two different particle spawn patterns.
	 */
	public int weatherType;
	public int particleCount;
	public Image[] particleImages;
	public int storyPause;
	public int dialogMode;

	  /**
	   * Draws one frame; all decisions come from screenState, returnState and the non-null menu
	   * boxes, and several branches return early so later switches never run for those states.
	   */
	  public final void paint(Graphics graphics) {
		      graphics.setFont(Draw.font);
		      // These states share the world pass; states 22 and 23 appear here but are further
		      // gated by returnState.
		      switch(screenState) {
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
		      case 119:
		      case 120:
		      case 121:
		      case 122:
		      case 124:
		      case 125:
		      case 126:
		      case 127:
		         // Every 8th frame while weather is on, a new ParticleSystem with weatherParticleCount
		         // particles is built and appended to effectList, which paints it later in this
		         // pass.
		         if(this.weatherMode > 0 && this.frameCount % 8 == 0) {
		            int spawnX = 0;
		            int spawnY = 0;
		            if(this.weatherMode == 1) {
		               ParticleSystem particles = new ParticleSystem(this.weatherImages, this.weatherParticleCount, 0);

		               for(int p = 0; p < this.weatherParticleCount; p++) {
		                  // Start x is usually on screen; side is 0..3, so about a quarter of
		                  // particles start up to 64 px left of the screen and a quarter start up
		                  // to 64 px past the right edge, e.g. width 240 with a roll of 10 gives x
		                  // = 250.
		                  int x = Math.abs(random.nextInt() % Draw.screenWidth);
		                  int side;
		                  // some particles start off-screen to the left or right
		                  if((side = Math.abs(random.nextInt() % 4)) == 0) {
		                     x = -1 * Math.abs(random.nextInt() % 64);
		                  } else if(side == 3) {
		                     x = Math.abs(random.nextInt() % 64) + Draw.screenWidth;
		                  }

		                  // Pattern 1: random() % 30 ranges -29..29, so start y is -59..-1 above
		                  // the screen; the third value is always -1..-3, and the fifth is fixed
		                  // at 8.
		                  particles.addParticle(p, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, Draw.screenHeight / 2);
		               }

		               this.effectList.add(particles);
		            } else if(this.weatherMode == 2) {
		               ParticleSystem particles = new ParticleSystem(this.weatherImages, this.weatherParticleCount, 0);

		               for(int p = 0; p < this.weatherParticleCount; p++) {
		                  int x = Math.abs(random.nextInt() % Draw.screenWidth);
		                  int side;
		                  if((side = Math.abs(random.nextInt() % 4)) == 0) {
		                     x = -1 * Math.abs(random.nextInt() % 64);
		                  } else if(side == 3) {
		                     x = Math.abs(random.nextInt() % 64) + Draw.screenWidth;
		                  }

		                  // Pattern 2: start y is -29..0, the third value is -2..2 so it can drift
		                  // either way, and the fifth alternates 4 and 3 by particle index.
		                  particles.addParticle(p, x, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - p % 2, Draw.screenHeight / 2);
		               }

		               this.effectList.add(particles);
		            }
		         }

		         // Precedence makes this (not 23 and not 22) or returnState == 16, so 22 and 23
		         // reuse the world view only when entered from 16.
		         if(screenState != 23 && screenState != 22 || this.returnState == 16) {
		            // Any exception while drawing the map, actors or effects leaves the rest of
		            // that block undrawn for this frame, and the HUD below still runs.
		            try {
		               // With no map size set, the screen is not cleared and no actors are drawn;
		               // only effects and the HUD follow.
		               if(this.mapWidth != 0 && this.mapRows != 0 && screenState != 9) {
		                  graphics.setColor(0);
		                  graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		                  // Scrolling is updated before paintMap so the map, overlays and actors
		                  // in this frame use the same camera position.
		                  this.updateScroll();
		                  this.paintMap(graphics);

		                  // Overlays are stored in map coordinates and shifted by the current map
		                  // offset so they scroll with the map.
		                  for(int n = 0; n < this.spriteCount; n++) {
		                     Draw.drawImage(graphics, spriteImages[n], spriteX[n] + this.mapOffsetX, spriteY[n] + this.mapScrollY);
		                  }

		                  // While fading, every odd frameCount the whole scene is covered in white,
		                  // giving a flash that lasts fadeLevel paints; actors are drawn on top
		                  // of it.
		                  if(this.fading && this.fadeStep2 < this.fadeLevel) {
		                     if(this.frameCount % 2 == 1) {
		                        graphics.setColor(colorWhite);
		                        graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		                     }

		                     this.fadeStep2++;
		                  }

		                  // Depth is each actor's bottom edge (posY + height), so an actor
		                  // standing lower on the screen is drawn later and appears in front.
		                  int[] depths = new int[actorList.size];
		                  int[] order = new int[actorList.size];

		                  for(int n = 0; n < depths.length; n++) {
		                     depths[n] = ((Actor)actorList.get(n)).posY + ((Actor)actorList.get(n)).height;
		                     order[n] = n;
		                  }

		                  // selection sort so actors further down are drawn on top
		                  for(int n = 0; n < actorList.size - 1; n++) {
		                     int minDepth = depths[n];
		                     int minIndex = order[n];
		                     int minPos = n;

		                     for(int m = n + 1; m < actorList.size; m++) {
		                        if(depths[m] < minDepth) {
		                           minDepth = depths[m];
		                           minIndex = order[m];
		                           minPos = m;
		                        }
		                     }

		                     depths[minPos] = depths[n];
		                     depths[n] = minDepth;
		                     order[minPos] = order[n];
		                     order[n] = minIndex;
		                  }

		                  for(int n = 0; n < order.length; n++) {
		                     Actor actor;
		                     // Only hittable, on-screen actors are drawn; drawCount grows for
		                     // types 1 and 2 on every such draw, and for type 0 only in battleMode
		                     // 2.
		                     if((actor = (Actor)actorList.get(order[n])).hittable && isOnScreen(actor)) {
		                        actor.drawAnimated(graphics, mapOffsetX, mapScrollY);
		                        if(actor.type == 0 && this.battleMode == 2 || actor.type == 1 || actor.type == 2) {
		                           actor.drawCount++;
		                        }
		                     }
		                  }

		                  // black out everything except a 64x64 window around the player
		                  if(this.spotlight) {
		                     int left = playerSprite.offsetX + playerSprite.width / 2 - 32;
		                     int top = playerSprite.offsetY + playerSprite.height / 2 - 32;
		                     graphics.setColor(0);
		                     graphics.fillRect(0, 0, Draw.screenWidth, top);
		                     graphics.fillRect(0, top + 64, Draw.screenWidth, Draw.screenHeight);
		                     graphics.fillRect(0, top, left, 64);
		                     graphics.fillRect(left + 64, top, Draw.screenWidth, Draw.screenHeight);
		                     // One corner image is drawn at all four corners of the window,
		                     // mirrored or rotated so each faces inward.
		                     Draw.drawImage(graphics, this.cornerImage, left, top);
		                     Draw.drawImage(graphics, this.cornerImage, left + (64 - this.cornerImage.getWidth()), top, Draw.transMirror);
		                     Draw.drawImage(graphics, this.cornerImage, left + (64 - this.cornerImage.getWidth()), top + (64 - this.cornerImage.getHeight()), Draw.transRotate180);
		                     Draw.drawImage(graphics, this.cornerImage, left, top + (64 - this.cornerImage.getHeight()), Draw.transMirrorRotate180);
		                  }
		               }

		               // Effects are painted after the actors and the spotlight, so particles stay
		               // visible over the darkened area.
		               for(int n = 0; n < this.effectList.size; n++) {
		                  ((ParticleSystem)this.effectList.get(n)).paint(graphics);
		               }
		            } catch (Exception ignored) {
		            }

		            if(this.categoryMenu != null && screenState == 16) {
		               this.categoryMenu.paint(graphics);
		               // Side images are placed just outside the about box's left and right edges,
		               // 15 px below its top.
		               Draw.drawImage(graphics, this.buttonBgImage, this.categoryMenu.originX - 5, this.categoryMenu.originY + 15);
		               Draw.drawImage(graphics, this.buttonBgImage, this.categoryMenu.originX + this.categoryMenu.getBoxWidth() - 1, this.categoryMenu.originY + 15, Draw.transMirror);
		            }

		            if(this.infoMenu2 != null) {
		               // For the first two frames a small 20x20 centred panel stands in for the
		               // info panel, and the break skips the rest of this case, so the HUD, timer
		               // and streak messages are not drawn in those frames.
		               if(this.panelDelay <= 1) {
		                  this.drawPanel(graphics, (Draw.screenWidth - 20) / 2, (Draw.screenHeight - 20) / 2, 20, 20, true);
		                  this.panelDelay++;
		                  break;
		               }

		               this.drawItemMenu(graphics);
		            }

		            graphics.setColor(0, 0, 0);
		            if(this.enemyTitle != null) {
		               // The text is right-aligned on the assumption of 16 px per character, e.g.
		               // a 3-character string starts at screenWidth - 50.
		               drawOutlinedText(graphics, this.enemyTitle, Draw.screenWidth - this.enemyTitle.length() * 16 - 2, 2, 0, 16776960);
		            }

		            if(shrinkActive && screenState != 15) {
		               // The marker bobs 0..4 px above the player through animTick % 5.
		               Draw.drawImage(graphics, this.background, playerSprite.offsetX + 1, playerSprite.offsetY - 3 + animTick % 5);
		            }

		            if(this.countdownActive) {
		               graphics.setColor(colorWhite);
		               // Remaining time is shown in whole units; e.g. countdownLimit 600 and
		               // countdownTicks 150 show 45.
		               graphics.drawString("\u5269\u4f59\u65f6\u95f4\uff1a" + (this.countdownLimit - this.countdownTicks) / 10, 130, 300, 20);
		            }

		            // Each threshold message is queued once, when the streak first reaches it; a
		            // streak that jumps past several thresholds queues all of them in one frame.
		            if(actionCount >= streakBonusLow && !bonus10Shown) {
		               this.showSpeech("\u8fde\u80dc10\u6b21\uff0c\u4ee5\u540e\u5f97\u5230\u7ecf\u9a8c\u503c\u4e3a1.5\u500d\uff01", 3000);
		               bonus10Shown = true;
		            }

		            if(actionCount >= streakBonusMid && !bonus20Shown) {
		               this.showSpeech("\u8fde\u80dc20\u6b21\uff0c\u4ee5\u540e\u5f97\u5230\u7ecf\u9a8c\u503c\u4e3a2\u500d\uff01", 3000);
		               bonus20Shown = true;
		            }

		            if(actionCount >= streakBonusHigh && !this.bonus30Shown) {
		               this.showSpeech("\u8fde\u80dc\u5df2\u8fbe30\u6b21\uff0c\u73b0\u5728\u5f00\u59cb\u60a8\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u53d8\u4e3a\u5e73\u65f63\u500d\uff01", 3000);
		               this.bonus30Shown = true;
		            }

		            if(actionCount >= streakBonusMax && !this.bonus50Shown) {
		               this.showSpeech("\u8fde\u80dc\u5df2\u8fbe50\u6b21\uff0c\u73b0\u5728\u5f00\u59cb\u60a8\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u53d8\u4e3a\u5e73\u65f65\u500d\uff01", 3000);
		               this.bonus50Shown = true;
		            }

		            Draw.drawImage(graphics, buttonImage, 5, 5);
		            // Values 0..2 pick the item icon drawn over the cheat image; any other value
		            // draws none.
		            if(leaderIndex == 0) {
		               Draw.drawImage(graphics, icons[0], 6, 6);
		               break;
		            }

		            if(leaderIndex == 1) {
		               Draw.drawImage(graphics, icons[1], 6, 6);
		               break;
		            }

		            if(leaderIndex == 2) {
		               Draw.drawImage(graphics, icons[2], 6, 6);
		            }
		         }
		         break;
		      // Wraps the message to the screen width and centres it vertically with a 22 px line
		      // pitch; e.g. 4 lines on displayHeight 320 start at y 116.
		      case 123: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.displayHeight);
		         String[] lines = wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n", Draw.screenWidth);

		         for(int n = 0; n < lines.length; n++) {
		            drawOutlinedText(graphics, lines[n], (Draw.screenWidth - Draw.font.stringWidth(lines[n])) / 2, (Draw.displayHeight - lines.length * 22) / 2 + n * 22, 16776960, 0);
		         }

		         break;
		      }
		      default:
		         break;
		      }

		      // In state 22 the battle menu is drawn over whatever the world pass left; battleMenu
		      // must be set before this state is entered.
		      switch(screenState) {
		      case 22:
		         this.battleMenu.paint(graphics);
		         break;
		      default:
		         break;
		      }

		      switch(screenState) {
		      // The early return when loadTotal is 0 or less avoids dividing by it below and also
		      // skips the last switch.
		      case 9: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		         if(this.loadTotal <= 0) {
		            return;
		         }

		         graphics.setColor(16768000);
		         int barWidth;
		         // Bar width scales progress to 115 px and is clamped; e.g. 3 of 6 gives 57.
		         if((barWidth = loadProgress * 115 / this.loadTotal) > 115) {
		            barWidth = 115;
		         }

		         // The filled bar and the moving icon show only while loadQueue exists; the frame
		         // panel is drawn either way.
		         if(loadQueue != null) {
		            graphics.fillRect(Draw.originX + 6, Draw.originY + Draw.screenHeight / 2, barWidth, 12);
		         }

		         this.drawPanel(graphics, Draw.originX + 4, Draw.originY + Draw.screenHeight / 2, 120, 13, false);
		         int frame = animTick % 3;
		         int iconX;
		         // The icon slides 0..120 px across the bar, on the same ratio but a slightly
		         // wider range than the fill.
		         if((iconX = loadProgress * 120 / this.loadTotal) > 120) {
		            iconX = 120;
		         }

		         if(loadQueue != null && this.armImages[0][frame] != null) {
		            Draw.drawImage(graphics, this.armImages[0][frame], Draw.originX + iconX, Draw.originY + Draw.screenHeight / 2 - 45, Draw.transMirror);
		         }
		         break;
		      }
		      case 12: {
		         // A negative index means no actor has that name; the name tab then has no
		         // portrait and starts the text at x 11.
		         int speakerIndex = findActorId(this.dialogSpeaker);
		         int portraitWidth = 0;
		         Actor speaker = null;
		         if(speakerIndex >= 0) {
		            portraitWidth = (speaker = this.findSpriteById(speakerIndex)).width;
		         }

		         this.drawPanel(graphics, 2, Draw.screenHeight - 56, Draw.screenWidth - 4, 47, true);
		         // The name tab is sized to the name's width plus the portrait width plus 14 px of
		         // padding.
		         this.drawPanel(graphics, 2, Draw.screenHeight - 80, measureText(this.dialogSpeaker, Draw.font) + portraitWidth + 14, 25, true);
		         if(speakerIndex >= 0) {
		            // Clipping to the speaker's width and 18 px high shows only the top strip of
		            // its first frame as a portrait; the full clip is restored afterwards so later
		            // drawing is not cut off.
		            graphics.setClip(6, Draw.screenHeight - 76, speaker.width, 18);
		            int frame;
		            if((frame = 0 * speaker.frameSeqChoice) >= speaker.frames.length) {
		               frame = speaker.frames.length - 1;
		            }

		            // A type-0 speaker is drawn 10 px further left when swordArtActive is set,
		            // changing which part of its frame falls inside the clip.
		            if(speaker.type == 0 && swordArtActive) {
		               Draw.drawImage(graphics, speaker.frames[frame], -4, Draw.screenHeight - 76);
		               graphics.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
		            } else {
		               Draw.drawImage(graphics, speaker.frames[frame], 6, Draw.screenHeight - 76);
		               graphics.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
		            }
		         }

		         drawOutlinedText(graphics, this.dialogSpeaker, 8 + portraitWidth + 3, Draw.screenHeight - 78, 0, colorWhite);
		         int shown = 0;

		         // Shows up to two lines starting at dialogIndex, 18 px apart; advancing that
		         // index scrolls the text.
		         for(int line = this.dialogIndex; line < messageLines.length; line++) {
		            drawOutlinedText(graphics, messageLines[line], 9, Draw.screenHeight - 67 + 17 + (line - this.dialogIndex) * 18, 0, colorWhite);
		            if(++shown >= 2) {
		               break;
		            }
		         }

		         // animFrame2 lets other code bob the continue arrow vertically.
		         Draw.drawImage(graphics, adImage, Draw.screenWidth / 2, Draw.screenHeight - 17 + this.animFrame2);
		         break;
		      }
		      case 14:
		      case 37:
		         // Skipped when coming from state 126; the name tab and icon row appear only once
		         // animStep reaches 3.
		         if(this.skillMenu != null && this.returnState != 126) {
		            this.skillMenu.paint(graphics);
		            if(this.skillMenu.animStep >= 3) {
		               int menuX = this.skillMenu.originX;
		               int menuY = this.skillMenu.originY;
		               String name = ((Actor)actionSprites.get(this.currentPage)).name;
		               this.drawPanel(graphics, menuX, menuY - 25, Draw.font.stringWidth(name) + 4, 24, true);
		               drawOutlinedText(graphics, name, menuX + 2, menuY - 22, colorRed, colorWhite);

		               for(int n = 0; n < this.armImages[1].length; n++) {
		                  if(n == this.currentPage) {
		                     // The selected icon gets a frame; icons are spaced by their own width
		                     // plus 4 px, so the frame uses the same step.
		                     this.drawPanel(graphics, this.skillMenu.originX + n * (this.armImages[1][n].getWidth() + 4) + 3, this.skillMenu.originY + 3, this.armImages[1][n].getWidth() + 3, this.armImages[1][n].getHeight() + 4, false);
		                  }

		                  Draw.drawImage(graphics, this.armImages[1][n], this.skillMenu.originX + n * (this.armImages[1][n].getWidth() + 4) + 5, this.skillMenu.originY + 4);
		               }
		            }
		         }

		         if(this.dialogMenu != null) {
		            // clearBackground blanks everything drawn so far, leaving only the dialog box
		            // on black.
		            if(this.clearBackground) {
		               graphics.setColor(0);
		               graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		            }

		            // In mode 0 the dialog shows only while bannerLines has entries, so
		            // bannerLines must be non-null then; any positive mode always shows it.
		            if(this.dialogMode == 0 && bannerLines.length > 0 || this.dialogMode > 0) {
		               this.dialogMenu.paint(graphics);
		               if(this.dialogDelay <= 0 && this.dialogMenu.animStep > 2) {
		                  Draw.drawImage(graphics, adImage, this.dialogMenu.originX + this.dialogMenu.getBoxWidth() - 10, this.dialogMenu.originY + this.dialogMenu.getBoxHeight() - 18 + animTick % 3);
		               }
		            }
		         }
		         break;
		      case 18:
		         if(this.systemMenu != null) {
		            this.systemMenu.paint(graphics);
		         }
		         break;
		      case 19:
		      case 23:
		      case 32:
		      case 38:
		         // States 19, 32 and 38 always show the battle screen; 23 shows it only when
		         // returnState is 19.
		         if(screenState == 19 || screenState == 32 || screenState == 38 || this.returnState == 19 && (screenState == 23 || screenState == 22)) {
		            Draw.fillAlphaRect(graphics, this.battleBgColor, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), true);
		            this.paintBattle(graphics);
		            if(this.inTargeting && this.mapPanel != null) {
		               this.mapPanel.paint(graphics);
		            }

		            if(this.battleMenu2 != null) {
		               // Whenever the second battle menu is visible, battleOver is cleared on every
		               // frame, so the battle waits while a command is chosen.
		               this.battleOver = false;
		               this.battleMenu2.paint(graphics);
		            }

		            if(this.skillMenu != null) {
		               this.skillMenu.paint(graphics);
		            }

		            // Unlike the world pass, the battle screen draws no placeholder during the
		            // first two frames; the info panel just appears on the third.
		            if(this.infoMenu2 != null) {
		               if(this.panelDelay <= 1) {
		                  this.panelDelay++;
		               } else {
		                  this.drawItemMenu(graphics);
		               }
		            }

		            if(this.dialogMenu != null) {
		               this.dialogMenu.paint(graphics);
		               // Timed dialogs close on their own: e.g. duration 3000 with frameCount 100
		               // closes after 30 paints, after which the menu that opened them is
		               // reactivated based on returnState.
		               this.dialogElapsed += frameCount;
		               if(this.dialogElapsed >= this.dialogDelay) {
		                  this.dialogElapsed = 0;
		                  this.dialogMenu = null;
		                  System.gc();
		                  if(this.returnState == 19 && this.battleMenu2 != null) {
		                     this.battleMenu2.activate();
		                  }

		                  if(this.returnState == 32 && this.skillMenu != null) {
		                     this.skillMenu.activate();
		                  }
		               }
		            }

		            if(this.infoMenu != null) {
		               this.infoMenu.paint(graphics);
		            }
		         }

		         // The streak count and the shop hint are drawn only in state 19, on top of the
		         // battle screen.
		         if(this.bossFlag && screenState == 19) {
		            graphics.setColor(255, 255, 255);
		            graphics.drawString("\u8fde\u80dc\uff1a" + actionCount, 140, 3, 20);
		         }

		         if(screenState == 19) {
		            drawOutlinedText(graphics, "\u6309#\u952e\u8d2d\u4e70\u9053\u5177", 2, 2, 0, 16776960);
		         }
		         break;
		      case 20: {
		         // Same two-frame placeholder as the info panel; the break skips the whole status
		         // sheet for those frames.
		         if(this.panelDelay <= 1) {
		            this.drawPanel(graphics, (Draw.screenWidth - 20) / 2, (Draw.screenHeight - 20) / 2, 20, 20, true);
		            this.panelDelay++;
		            break;
		         }

		         int savedOriginY = Draw.originY;
		         // originY is moved up 10 px only for the sheet and restored before equipMenu
		         // paints, so the equip menu and later frames use the unshifted value.
		         Draw.originY -= 10;
		         this.drawPanel(graphics, Draw.originX, Draw.originY, 128, 126, true);

		         // Icons sit 20 px apart, and the selected one is framed 2 px larger on each side.
		         for(int n = 0; n < this.armImages[1].length; n++) {
		            if(n == this.currentPage) {
		               this.drawPanel(graphics, Draw.originX + 7 + n * 20 - 2, Draw.originY + 7 - 2, this.armImages[1][n].getWidth() + 4, this.armImages[1][n].getHeight() + 4, false);
		            }

		            Draw.drawImage(graphics, this.armImages[1][n], Draw.originX + 7 + n * 20, Draw.originY + 7);
		         }

		         Draw.drawImage(graphics, this.buttonImages[1], Draw.originX + 7, Draw.originY + 28);
		         Draw.drawImage(graphics, this.buttonImages[2], Draw.originX + 7, Draw.originY + 40);
		         drawOutlinedText(graphics, ((Actor)actionSprites.get(this.currentPage)).name, Draw.originX + 76, Draw.originY + 5, colorRed, colorWhite);
		         Draw.drawImage(graphics, this.buttonImages[3], Draw.originX + 60, Draw.originY + 23);
		         this.armorMenu.paint(graphics);
		         Draw.drawDigits(graphics, bannerImage, "" + this.money, Draw.originX + 23, Draw.originY + 28, 6, 0);
		         // All stats come from the arrays at the selected sprite's type, so the sheet
		         // shows per-type values, not per-actor ones.
		         byte type = ((Actor)actionSprites.get(this.currentPage)).type;
		         Draw.drawDigits(graphics, bannerImage, "" + this.roleLevels[type], Draw.originX + 29, Draw.originY + 42, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, "" + this.roleExp[type], Draw.originX + 29, Draw.originY + 42 + 12, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, "" + this.critValues[type], Draw.originX + 29, Draw.originY + 42 + 24, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, "" + this.dodgeValues[type], Draw.originX + 29, Draw.originY + 42 + 36, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, "" + agilityBase[type], Draw.originX + 29, Draw.originY + 42 + 48, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, hpCurrent[type] + "/" + maxHealth[type], Draw.originX + 29, Draw.originY + 42 + 60, 6, 0);
		         Draw.drawDigits(graphics, bannerImage, mana[type] + "/" + maxMana[type], Draw.originX + 29, Draw.originY + 42 + 72, 6, 0);
		         Draw.originY = savedOriginY;
		         if(this.equipMenu != null) {
		            this.equipMenu.paint(graphics);
		         }

		         // When messageIndex reaches 25, the equip menu is released and isMenuOpen is cleared,
		         // whether or not a menu was still open.
		         if(this.messageIndex == 25) {
		            if(this.equipMenu != null) {
		               this.equipMenu = null;
		               System.gc();
		            }

		            this.isMenuOpen = false;
		         }
		         break;
		      }
		      case 75:
		         // colorMenu must be non-null in state 75; it is painted on every frame, and the
		         // colour bars follow from the third frame on.
		         this.colorMenu.paint(graphics);
		         if(this.panelDelay <= 1) {
		            this.panelDelay++;
		            break;
		         }

		         this.drawColorBars(graphics, Draw.screenWidth / 2 - 10, Draw.screenHeight / 2 - 48);
		         break;
		      case 117:
		         if(this.spellShopMenu != null) {
		            this.spellShopMenu.paint(graphics);
		         }
		         break;
		      case 119:
		         // The SMS price lines sit in the bottom 35 px in yellow, and the same pair is
		         // repeated for states 122, 124, 126 and 127 before their own menu.
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, Draw.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, Draw.screenHeight - 20, 0, 16776960);
		         if(this.pricePackMenu != null) {
		            this.pricePackMenu.paint(graphics);
		         }
		         break;
		      case 120:
		         if(this.abilityOnMenu != null) {
		            this.abilityOnMenu.paint(graphics);
		         }
		         break;
		      case 121:
		         if(this.abilityOffMenu != null) {
		            this.abilityOffMenu.paint(graphics);
		         }
		         break;
		      case 122:
		      case 127:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, Draw.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, Draw.screenHeight - 20, 0, 16776960);
		         if(this.confirmMenu != null) {
		            this.confirmMenu.paint(graphics);
		         }
		         break;
		      case 124:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, Draw.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, Draw.screenHeight - 20, 0, 16776960);
		         if(this.deathMenu != null) {
		            this.deathMenu.paint(graphics);
		         }
		         break;
		      case 125:
		         if(this.shopItemMenu != null) {
		            this.shopItemMenu.paint(graphics);
		         }
		         break;
		      case 126:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, Draw.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, Draw.screenHeight - 20, 0, 16776960);
		         if(this.productMenu != null) {
		            this.productMenu.paint(graphics);
		         }
		         break;
		      default:
		         break;
		      }

		      // Full-screen states; some return here, which only ends the frame since this is the
		      // last switch.
		      switch(screenState) {
		      case -126:
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		         graphics.setColor(colorWhite);
		         // The question is centred 30 px above mid-screen, and the two choices sit in the
		         // bottom-left and bottom-right corners.
		         graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", (Draw.screenWidth - Draw.font.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) / 2, (Draw.screenHeight >> 1) - 30, 20);
		         graphics.drawString("\u662f", 5, Draw.screenHeight - 30, 20);
		         graphics.drawString("\u5426", Draw.screenWidth - 20, Draw.screenHeight - 30, 20);
		         return;
		      case 10: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		         // Without a story buffer the screen stays black.
		         if(this.storyBuffer == null) {
		            return;
		         }

		         Graphics bufferGraphics = this.storyBuffer.getGraphics();
		         if(this.storyActive) {
		            // story text is typed out one character per frame, 8 characters per line
		            if(this.storyTexts != null && this.storyPage <= this.storyTexts.length && this.storyTexts[this.storyPage - 1] != null && this.storyTypedCounts[this.storyPage - 1] < this.storyTexts[this.storyPage - 1].length()) {
		               this.storyLine = this.storyTypedCounts[this.storyPage - 1] / 8;
		               this.storyColumn = this.storyTypedCounts[this.storyPage - 1] % 8;
		               if(this.storyLine > 4 && this.storyColumn == 0) {
		                  if(this.storyPause < 7) {
		                     this.storyPause++;
		                     animTick = 0;
		                     graphics.drawImage(this.storyBuffer, 0, 0, 20);
		                     return;
		                  }

		                  this.storyPause = 0;
		                  this.storyScroll++;
		               }

		               bufferGraphics.setColor(0);
		               // The buffer is rebuilt from scratch each step: splash at y 50, then text
		               // clipped to y 90 and below so scrolled lines vanish under the splash area.
		               bufferGraphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		               if(this.overlayImage != null) {
		                  bufferGraphics.drawImage(this.overlayImage, (Draw.screenWidth - this.overlayImage.getWidth()) / 2, 50, 20);
		               }

		               bufferGraphics.setColor(colorRed);
		               bufferGraphics.setFont(Draw.font);
		               bufferGraphics.setClip(0, 90, Draw.screenWidth, Draw.screenHeight - 90);
		               this.storyLine = this.storyTypedCounts[this.storyPage - 1] / 8;
		               this.storyColumn = this.storyTypedCounts[this.storyPage - 1] % 8;
		               if(this.storyLine >= 0 && this.storyColumn >= 0) {
		                  // Full lines from storyScroll up to the line before the current one are
		                  // drawn 18 px apart from y 140.
		                  for(int line = this.storyScroll; line <= this.storyLine - 1; line++) {
		                     drawOutlinedText(bufferGraphics, "" + this.storyTexts[this.storyPage - 1].substring(line * 8, line * 8 + 8), 57, 140 + (line - this.storyScroll) * 18, 150, colorWhite);
		                  }

		                  // The current line is drawn through column + 1 characters, so the
		                  // character just counted is visible in this frame.
		                  drawOutlinedText(bufferGraphics, "" + this.storyTexts[this.storyPage - 1].substring(this.storyLine * 8, this.storyLine * 8 + this.storyColumn + 1), 57, 140 + (this.storyLine - this.storyScroll) * 18, 150, colorWhite);
		               }

		               animTick = 0;
		               // One character is typed per paint, and animTick is held at 0 while typing.
		               this.storyTypedCounts[this.storyPage - 1]++;
		            }

		            if(this.storyBuffer != null) {
		               graphics.drawImage(this.storyBuffer, 0, 0, 20);
		               if(this.storyPage <= this.storyTexts.length && this.storyTypedCounts[this.storyPage - 1] < this.storyTexts[this.storyPage - 1].length() - 1) {
		                  // Only the second pass draws: it writes the current line into the buffer
		                  // after the buffer is shown, so it appears on the next frame.
		                  for(int pass = 0; pass < 2; pass++) {
		                     if(pass == 1) {
		                        int start = 0;
		                        if(this.storyLine > 0) {
		                           start = this.storyLine * 8;
		                        }

		                        drawOutlinedText(bufferGraphics, "" + this.storyTexts[this.storyPage - 1].substring(start, this.storyLine * 8 + this.storyColumn + 1), 57, 140 + (this.storyLine - this.storyScroll) * 18, 150, colorWhite);
		                     }
		                  }
		               }
		            }

		            // Once a page is fully typed, storyWait counts frames; after 20 * storyPage of
		            // them (e.g. 40 on page 2) a white overlay starts fading in.
		            if(this.storyTypedCounts[this.storyPage - 1] >= this.storyTexts[this.storyPage - 1].length()) {
		               this.storyWait++;
		               if(this.storyWait >= 20 * this.storyPage) {
		                  // fadeAlpha is a byte stepping by 8, e.g. from 0 to 120, then it wraps
		                  // to -128 and climbs; when it reaches -8 it is pinned at -1. As an alpha
		                  // byte, -1 is 0xFF, so the overlay ends fully opaque.
		                  if(this.fadeAlpha > -10 && this.fadeAlpha < 0) {
		                     this.fadeAlpha = -1;
		                  } else {
		                     this.fadeAlpha += 8;
		                  }

		                  // Shifting the byte left 24 and OR-ing in white gives an ARGB colour;
		                  // e.g. 8 gives 0x08FFFFFF and -1 gives 0xFFFFFFFF.
		                  Draw.fillAlphaRect(graphics, this.fadeAlpha << 24 | 0xffffff, 0, 0, Draw.screenWidth, Draw.screenHeight, false);
		                  return;
		               }

		               animTick = 0;
		               return;
		            }
		         }
		         break;
		      }
		      case 100:
		         graphics.setColor(colorWhite);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		         if(this.overlayImage != null) {
		            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the white screen;
		            // without a splash the screen is left white.
		            graphics.drawImage(this.overlayImage, Draw.screenWidth / 2, Draw.screenHeight / 2, 3);
		            return;
		         }
		         break;
		      case 101: {
		         graphics.drawImage(this.backgroundImage, 0, 0, 20);
		         String slotName;
		         // The selected save slot's name is centred horizontally at y 245.
		         int nameWidth = measureText(slotName = this.mainMenu.items[this.mainMenu.getSelectedIndex()], Draw.font);
		         int nameX = (Draw.screenWidth - nameWidth) / 2;
		         // Pointers on either side move in opposite directions with animTick % 3, pulsing
		         // toward and away from the name.
		         Draw.drawImage(graphics, this.alertImage, nameX - 25 + animTick % 3, 250);
		         Draw.drawImage(graphics, this.alertImage, nameX + 5 - animTick % 3 + nameWidth, 250, Draw.transMirror);
		         // The empty slot shows a fixed yellow label instead of its name, but it is placed
		         // by the slot name's width, not the label's.
		         if(this.mainMenu.getSelectedIndex() == this.mainMenu.disabledIndex) {
		            drawOutlinedText(graphics, "\u6ca1\u6709\u5b58\u6863", nameX, 245, 0, colorYellow);
		            return;
		         }

		         drawOutlinedText(graphics, slotName, nameX, 245, 0, colorWhite);
		         return;
		      }
		      case 102:
		         graphics.setColor(colorBlack);
		         graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
		         // The equip screen is one button on black; textPage must be non-null in state
		         // 102.
		         this.textPage.paint(graphics);
		         break;
		      default:
		         break;
		      }
		   }

    /*
     * Holds the shared game state in static and instance fields and turns it into battle animation and
     * overworld movement. paintBattle is called once per frame and reads actionCounter together with a
     * set of boolean phase flags to choose what to draw: lunging units, rising damage numbers, and one
     * of ten skill effects. The skill effects queue ParticleSystem objects in effectList, and
     * endSkillEffect is called once an effect's frame limit has passed. stepUnit moves the player
     * sprite one step, keeps a trail of past positions for followers, and can start an event script or
     * a random battle. hideNotify and showNotify pause and resume sound around visibility changes.
     */






    /**
     * Five key flags, allocated in the static initializer.
     */







    int battleState;

    int shopState = 0;

    /**
     * Only set to 0 at start; hideNotify tests screenState itself.
     */
    static byte screenID;

    /**
     * Checked for null before the static SoundPlayer rewind and play calls in hideNotify and
     * showNotify.
     */

    int frameCount2;

    /**
     * Target of loadScript when stepUnit enters a tile that has an event.
     */

    /**
     * Used by skill effect 9 to load its two burst images when the effect reaches frame 10.
     */




    /**
     * Cleared by hideNotify and set again by showNotify, so it is false while the display is
     * hidden.
     */

    /**
     * When set, paintBattle draws the party unit at partyQueue[0] along a lunge path instead
     * of in its slot.
     */
    boolean activeLunging;

    /**
     * When set, paintBattle shows the rising value of actionAmount over enemyMembers, or over
     * partyUnits when targetingOwnSide is on.
     */
    boolean membersHit;

    /**
     * With actionCounter at 6 or more, paintBattle draws the member at enemyQueue[0] along a lunge
     * path toward the party.
     */
    static boolean memberLunging;

    boolean skillOnActive;

    /**
     * When set and activeLunging is clear, paintBattle shows the rising value of damageAmount over
     * the party side.
     */
    static boolean activeHit;

    boolean skillOnMembers;

    /**
     * Spreads the damage text of actionTypes 1, 3, 6, 7 and 10 over every living target instead of
     * only selectedTarget.
     */
    boolean hitsAllTargets;

    /**
     * Shown as "-damageAmount" over party units while activeHit is set.
     */

    /**
     * Value shown in the members-hit text: "-" and the amount normally, "+" and the amount when targetingOwnSide is on.
     */

    /**
     * Selects the skill effect in paintBattle (0 to 9) and indexes effectNames for the caption.
     */






    /**
     * File names of event scripts, indexed by the result of findEventIndex; stepUnit prefixes "/"
     * before loading.
     */

    /**
     * Frame count of the current battle animation. Phases and frame limits in paintBattle are all
     * tested against it.
     */


    /**
     * Three image slots used by the skill effects; most effects test for a null slot before
     * drawing from it.
     */

    /**
     * Only its height is read, to raise damage text above party units by that height plus 10
     * pixels.
     */

    /**
     * stepUnit stores the last tile index here, so an event starts only when the player enters a
     * different tile.
     */


    /**
     * Trail of the player's last 16 positions, each as x, y and state, with the newest at index 0.
     */

    /**
     * stepUnit starts tile events only while this is 5, and sets it to 3 when a script is loaded.
     */

    /**
     * Element 0 is the party unit that lunges, or that casts skill effects 3 and 5.
     */

    /**
     * Element 0 is the enemy member that lunges, or that casts skill effects 3 and 5 when
     * skillOnActive is set.
     */

    /**
     * Index into enemyMembers, and into OFFSET_X and OFFSET_Y, of the unit being hit or targeted.
     * Must be 0 to 2 while drawing.
     */

    /**
     * Index into partyUnits, and into the offset tables, of the party unit being hit. Must be 0
     * to 2 while drawing.
     */

    /**
     * Horizontal offset for formation slots 0, 1 and 2, paired with OFFSET_Y. Slot 0 sits 24 px
     * right of and 12 px above slot 1, and slot 2 sits mirrored, so a side has at most three
     * drawable slots.
     */


    /**
     * Starting point of lunge paths and travelling projectiles in paintBattle, also used as the
     * anchor of effect 6.
     */


    /**
     * Extra horizontal travel for lunges and projectiles, applied as a third or a fifth per frame.
     * deltaY plays the same part vertically.
     */


    /**
     * Number of frames still allowed at a lunge's apex. Each time the counter sits at the apex
     * frame with apexHold above zero, it is pushed back one and apexHold drops, so from 2 the apex can
     * be held twice. It resets to 2 a few frames later.
     */
    public int apexHold = 2;

    /**
     * ParticleSystem objects added by skill effects. paintBattle draws every entry at the end of
     * each frame.
     */

    /**
     * Despite the names, effect 6 uses chainX as x offsets and chainY as y offsets for a
     * 12-point chain, shifted one place per frame.
     */


    /**
     * One of the conditions for stepUnit to roll a random battle.
     */

    /**
     * stepUnit counts here how many of the player's action codes allowed a move during the last
     * step.
     */

    /**
     * Two flags. showNotify resumes music only when element 0 is 1.
     */



    /**
     * Steps taken, incremented by stepUnit. Random battles are rolled only once it exceeds
     * encounterMinSteps and expAmount is positive.
     */

    /**
     * Switches the members-hit display to "+" text over the party and draws all enemy members in
     * the loop, without singling out the target.
     */

    /**
     * Called when the display is hidden: blocks turns, rewinds sound if a player exists, and
     * pauses only on screen 11.
     */
    protected final void hideNotify() {
        isPlayerTurn = false;
        if (audio != null)
            SoundPlayer.rewind();
        if (screenState != 123 && screenState != 19 && screenState == 11)
        {
            // back from the pause menu returns to the map
            returnState = 11;
            openPauseMenu();
        }
    }

    /**
     * Called when the display is shown again: allows turns and resumes music only when it is
     * enabled through musicFlags[0].
     */
    protected final void showNotify() {
        isPlayerTurn = true;
        if (audio != null && musicFlags[0] == 1)
            SoundPlayer.play();
    }

    /**
     * Draws one battle frame in this order: full-screen flash, enemy side with any hit text or
     * lunge, party side with any lunge or hit text, skill caption and effect, then all queued
     * particle bursts. It can change actionCounter and apexHold while holding a lunge apex, and it
     * calls runState once an effect passes its last frame.
     */
    private void paintBattle(Graphics graphics) {
        graphics.setFont(Draw.font);
        if (partyCasting || enemyCasting) {
            switch (actionType) {
                case 5:
                    // flash the whole screen every third frame
                    if (frameCount % 3 == 1) {
                        graphics.setColor(colorWhite);
                        graphics.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight);
                    }
                    break;
                default:
                    break;
            }
        }
        // Damage text rises 2 px per frame from 5 px above the slot, so at actionCounter 5 it sits
        // 15 px above the slot corner. The hit animation 3 is started only on frame 1 so it is not
        // restarted every frame.
        if (enemyHitShown) {
            String text = new StringBuffer().append("-").append(actionAmount).toString();
            Actor[] targets = enemyMembers;
            int baseX = Actor.laneLeftX;
            int baseY = Actor.laneLeftY;
            if (targetingOwnSide) {
                text = new StringBuffer().append("+").append(actionAmount).toString();
                targets = partyUnits;
                baseX = Actor.laneRightX;
                baseY = Actor.laneRightY - hpImage.getHeight() - 10;
            } else {
                // The targeted member is drawn here before its damage text, and the loop below
                // skips it so it is not drawn twice.
                enemyMembers[this.selectedTarget].draw(graphics, OFFSET_X[this.selectedTarget], OFFSET_Y[this.selectedTarget]);
            }
            if (hitsAllTargets) {
                switch (actionType) {
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        // Area effect: every living target gets the text, using its own slot
                        // offset.
                        for (int index = 0; index < targets.length; index++) {
                            if (!targets[index].dead) {
                                if (this.actionCounter == 1 && !targetingOwnSide) {
                                    targets[index].startShake(3);
                                }
                                drawOutlinedText(graphics, text, baseX + OFFSET_X[index] + 5,
                                        baseY + OFFSET_Y[index] - 5 - this.actionCounter * 2, 0, colorWhite);
                            }
                        }
                        break;
                    default:
                        if (this.actionCounter == 1 && !targetingOwnSide) {
                            targets[this.selectedTarget].startShake(3);
                        }
                        drawOutlinedText(graphics, text, baseX + OFFSET_X[this.selectedTarget] + 5,
                                baseY + OFFSET_Y[this.selectedTarget] - 5 - this.actionCounter * 2, 0, colorWhite);
                        break;
                }
            } else {
                // Single-target hit without the area flag, always shown on enemyMembers at the
                // enemy origin, whatever targetingOwnSide says.
                if (this.actionCounter == 1) {
                    enemyMembers[this.selectedTarget].startShake(3);
                }
                drawOutlinedText(graphics, new StringBuffer().append("-").append(actionAmount).toString(),
                        Actor.laneLeftX + OFFSET_X[this.selectedTarget] + 5,
                        Actor.laneLeftY + OFFSET_Y[this.selectedTarget] - 5 - this.actionCounter * 2, 0, colorWhite);
            }
            // Draws the remaining living members, or all of them when targetingOwnSide is on, after the
            // text.
            for (int index = 0; index < enemyMembers.length; index++) {
                if ((targetingOwnSide || index != this.selectedTarget) && enemyMembers[index].hp > 0) {
                    enemyMembers[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        } else if (enemyLunging && this.actionCounter >= 6) {
            for (int index = 0; index < enemyMembers.length; index++) {
                if (index != enemyQueue[0] && enemyMembers[index].hp > 0) {
                    enemyMembers[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                } else if (index == enemyQueue[0]) {
                    // Holds the apex: frame 6 is turned back to 5 while apexHold lasts, so the member
                    // stays there for extra frames.
                    if (this.actionCounter == 6 && apexHold > 0) {
                        this.actionCounter--;
                        apexHold--;
                    }
                    // The counter is clamped to 7 only for the drawing math and restored
                    // afterwards, so the member stays at its frame 7 position after it lands.
                    int savedCounter = this.actionCounter;
                    if (this.actionCounter >= 7) {
                        this.actionCounter = 7;
                    }
                    // vertical arc of the lunge
                    int lift = (this.actionCounter - 4) * (this.actionCounter - 4) * (this.actionCounter - 4) - 27;
                    enemyMembers[enemyQueue[0]].jumpHeight = lift;
                    // Horizontal travel is 26 px per frame past frame 5 plus a third of deltaX. At
                    // frame 7 that is attackX + 52 + 2*deltaX/3, with y rising 13 px per frame
                    // plus a third of deltaY.
                    enemyMembers[enemyQueue[0]]
                            .draw(graphics, attackX + (this.actionCounter - 5) * 26 + (this.actionCounter - 5) * deltaX / 3,
                            attackY + (this.actionCounter - 5) * 13 + (this.actionCounter - 5) * deltaY / 3 + lift);
                    this.actionCounter = savedCounter;
                    if (this.actionCounter == 9) {
                        apexHold = 2;
                    }
                }
            }
        } else {
            for (int index = 0; index < enemyMembers.length; index++) {
                if (enemyMembers[index].hp > 0) {
                    enemyMembers[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        }
        if (partyLunging) {
            for (int index = 0; index < partyUnits.length; index++) {
                if (index != partyQueue[0]) {
                    if (!partyUnits[index].dead) {
                        partyUnits[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                    }
                } else {
                    // Same apex hold as the enemy lunge, here at frame 4, with apexHold restored at
                    // frame 8.
                    if (this.actionCounter == 4 && apexHold > 0) {
                        this.actionCounter--;
                        apexHold--;
                    }
                    int savedCounter = this.actionCounter;
                    if (this.actionCounter >= 5) {
                        this.actionCounter = 5;
                    }
                    // vertical arc of the lunge
                    int lift = Math.abs((this.actionCounter - 3) * (this.actionCounter - 3) * (this.actionCounter - 3)
                            * (this.actionCounter - 3) * (this.actionCounter - 3)) - 32;
                    partyUnits[partyQueue[0]].jumpHeight = lift;
                    // The party unit moves up-left, 11 px and 6 px per frame plus a fifth of
                    // deltaX and deltaY. At the clamped frame 5 it sits at attackX - 55 -
                    // deltaX.
                    partyUnits[partyQueue[0]]
                            .draw(graphics, attackX - this.actionCounter * 11 - this.actionCounter * deltaX / 5,
                            attackY - this.actionCounter * 6 - this.actionCounter * deltaY / 5 + lift);
                    this.actionCounter = savedCounter;
                    if (this.actionCounter == 8) {
                        apexHold = 2;
                    }
                }
            }
        } else if (partyHitShown) {
            // Skill types 3, 6, 7 and 10 hit every party slot; other types and plain attacks hit
            // only enemyTarget.
            if (enemyCasting) {
                switch (actionType) {
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        for (int index = 0; index < partyUnits.length; index++) {
                            if (this.actionCounter == 1) {
                                partyUnits[index].startShake(3);
                            }
                            drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                                    Actor.laneRightX + OFFSET_X[index],
                                    Actor.laneRightY + OFFSET_Y[index] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
                        }
                        break;
                    default:
                        if (this.actionCounter == 1) {
                            partyUnits[enemyTarget].startShake(3);
                        }
                        drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                                Actor.laneRightX + OFFSET_X[enemyTarget],
                                Actor.laneRightY + OFFSET_Y[enemyTarget] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (this.actionCounter == 1) {
                    partyUnits[enemyTarget].startShake(3);
                }
                drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                        Actor.laneRightX + OFFSET_X[enemyTarget],
                        Actor.laneRightY + OFFSET_Y[enemyTarget] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
            }
            // Party units are drawn after their damage text, so the text appears behind them.
            for (int index = 0; index < partyUnits.length; index++) {
                if (!partyUnits[index].dead) {
                    partyUnits[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        } else {
            for (int index = 0; index < partyUnits.length; index++) {
                if (!partyUnits[index].dead) {
                    partyUnits[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        }
        if (partyCasting || enemyCasting) {
            // The finish code passed to runState tells which side used the skill: 58 while
            // partyCasting is set, 59 while enemyCasting is set.
            int finishMode = 58;
            if (enemyCasting) {
                finishMode = 59;
            }
            // Caption of the current skill, taken from skillNames by actionType and drawn at the
            // top-left corner.
            drawOutlinedText(graphics, skillNames[actionType], 5, 5, blackColor, colorRed);
            switch (actionType) {
                case 0:
                    // Effect 0 builds one burst of 30 particles on frame 1. Each starts at a
                    // random screen point (Math.abs of a remainder gives 0 to width - 1) with a
                    // step of one tenth of its distance to the party slot at selectedTarget.
                    if (this.actionCounter == 1) {
                        if (cachedImages == null) {
                            break;
                        }
                        ParticleSystem burst = new ParticleSystem(cachedImages, 30, 1);
                        for (int index = 0; index < 30; index++) {
                            int startX = Math.abs(random.nextInt() % Draw.screenWidth);
                            int startY = Math.abs(random.nextInt() % Draw.screenHeight);
                            burst.addParticle(index, startX, startY,
                                    (Actor.laneRightX + OFFSET_X[this.selectedTarget] - startX) / 10,
                                    (Actor.laneRightY + OFFSET_Y[this.selectedTarget] - startY) / 10, 15);
                        }
                        effectList.add(burst);
                    }
                    if (this.actionCounter > 16) {
                        runState(finishMode);
                    }
                    break;
                case 1:
                    {
                        // Effect 1: rise cycles 0, 1, 2, 3 with the frame, lifting images 8 px per
                        // step from each living party unit's feet. Six random images per unit are
                        // scattered across its width, and the actor's width must differ from the
                        // image width or the remainder by zero throws.
                        int rise = (this.actionCounter - 1) % 4;
                        for (int round = 0; round < 6; round++) {
                            int imageIndex = Math.abs(random.nextInt() % 3);
                            for (int index = 0; index < partyUnits.length; index++) {
                                if (!partyUnits[index].dead && cachedImages[imageIndex] != null) {
                                    int offsetX = Math.abs(random.nextInt()
                                            % (partyUnits[index].width - cachedImages[imageIndex].getWidth()));
                                    Draw.drawImage(graphics, cachedImages[imageIndex], Actor.laneRightX + OFFSET_X[index] + offsetX,
                                            Actor.laneRightY + OFFSET_Y[index] + partyUnits[index].height
                                                    - cachedImages[imageIndex].getHeight() - rise * 8);
                                }
                            }
                        }
                        if (this.actionCounter > 20) {
                            runState(finishMode);
                        }
                        break;
                    }
                // Effect 2 adds a new four-particle burst on every frame, each particle starting
                // at the top edge within 29 px of the target slot with a random vertical step
                // between -19 and 19.
                case 2:
                    {
                        int baseX = Actor.laneLeftX;
                        int target = this.selectedTarget;
                        if (enemyCasting) {
                            baseX = Actor.laneRightX;
                            target = enemyTarget;
                        }
                        if (cachedImages[0] == null) {
                            break;
                        }
                        ParticleSystem burst = new ParticleSystem(cachedImages[0], 4, 1);
                        for (int index = 0; index < 4; index++) {
                            burst.addParticle(index, baseX + OFFSET_X[target] + random.nextInt() % 30, 0, 0,
                                    random.nextInt() % 20, 10);
                        }
                        effectList.add(burst);
                        if (this.actionCounter > 9) {
                            runState(finishMode);
                        }
                        break;
                    }
                // Effect 3 shows its image 30 px above the caster for frames 0 and 1 and 85 px
                // above for frames 2 and 3. At frame 4 it bursts 15 particles from that height,
                // moving 10 to 19 px sideways per step toward the other side, as set by direction.
                case 3:
                    {
                        int baseX = Actor.laneRightX;
                        int baseY = Actor.laneRightY;
                        int target = partyQueue[0];
                        int direction = -1;
                        if (enemyCasting) {
                            baseX = Actor.laneLeftX;
                            baseY = Actor.laneLeftY;
                            target = enemyQueue[0];
                            direction = 1;
                        }
                        if (this.actionCounter < 2) {
                            if (cachedImages[0] != null) {
                                Draw.drawImage(graphics, cachedImages[0], baseX + OFFSET_X[target], baseY + OFFSET_Y[target] - 30);
                            }
                        } else if (this.actionCounter < 4) {
                            if (cachedImages[0] != null) {
                                Draw.drawImage(graphics, cachedImages[0], baseX + OFFSET_X[target], baseY - 55 + OFFSET_Y[target] - 30);
                            }
                        } else if (this.actionCounter == 4) {
                            if (cachedImages[1] == null) {
                                break;
                            }
                            ParticleSystem burst = new ParticleSystem(cachedImages[1], 15, 1);
                            for (int index = 0; index < 15; index++) {
                                burst.addParticle(index, baseX + OFFSET_X[target], baseY + OFFSET_Y[target] - 85,
                                        direction * (Math.abs(random.nextInt() % 10) + 10),
                                        Math.abs(random.nextInt() % 10) + 5, 10);
                            }
                            effectList.add(burst);
                        }
                        if (this.actionCounter > 13) {
                            runState(finishMode);
                        }
                        break;
                    }
                case 4:
                    {
                        int baseX = Actor.laneLeftX;
                        int baseY = Actor.laneLeftY;
                        int target = this.selectedTarget;
                        if (enemyCasting) {
                            baseX = Actor.laneRightX;
                            baseY = Actor.laneRightY;
                            target = enemyTarget;
                        }
                        // Effect 4 scatters 20 copies of image 0 at random points on every frame,
                        // kept fully on screen by reducing the ranges by the image size.
                        for (int index = 0; index < 20; index++) {
                            if (cachedImages[0] != null) {
                                int spotX = Math.abs(random.nextInt() % (Draw.screenWidth - cachedImages[0].getWidth()));
                                int spotY = Math.abs(random.nextInt() % (Draw.screenHeight - cachedImages[0].getHeight()));
                                Draw.drawImage(graphics, cachedImages[0], spotX, spotY);
                            }
                        }
                        // On frames 7 and 8 a 2x2 block of image 1, then image 2, is drawn over
                        // the target slot.
                        if (this.actionCounter == 7 || this.actionCounter == 8) {
                            int[] offsetsX = {0, 16, 0, 16};
                            int[] offsetsY = {0, 0, -8, -8};
                            int imageIndex = 1;
                            if (this.actionCounter == 8) {
                                imageIndex = 2;
                            }
                            for (int index = 0; index < offsetsX.length; index++) {
                                if (cachedImages[imageIndex] != null) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], baseX + OFFSET_X[target] + offsetsX[index],
                                            baseY + OFFSET_Y[target] + offsetsY[index]);
                                }
                            }
                        }
                        if (this.actionCounter > 8) {
                            runState(finishMode);
                        }
                        break;
                    }
                case 5:
                    {
                        int baseX = Actor.laneRightX;
                        int baseY = Actor.laneRightY;
                        int target = partyQueue[0];
                        int direction = 1;
                        if (enemyCasting) {
                            baseX = Actor.laneLeftX;
                            baseY = Actor.laneLeftY;
                            target = enemyQueue[0];
                            direction = -1;
                        }
                        // Effect 5 flips the image on odd frames. It hovers over the caster up to
                        // frame 4, then flies from the attack point 16 px and 6 px per frame. At
                        // frame 9 it is 80 px plus deltaX away in the direction chosen by side.
                        int transform;
                        if (this.actionCounter % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = Draw.transMirror;
                        }
                        if (this.actionCounter <= 4) {
                            if (cachedImages[0] != null) {
                                Draw.drawImage(graphics, cachedImages[0], baseX + OFFSET_X[target], baseY + OFFSET_Y[target] - 10, transform);
                            }
                        } else if (cachedImages[0] != null) {
                            Draw.drawImage(graphics, cachedImages[0],
                                    attackX - direction * (this.actionCounter - 4) * 16 - (this.actionCounter - 4) * deltaX / 5,
                                    attackY - 10 - direction * (this.actionCounter - 4) * 6 - (this.actionCounter - 4) * deltaY / 5,
                                    transform);
                        }
                        if (this.actionCounter > 9) {
                            runState(finishMode);
                        }
                        break;
                    }
                case 6:
                    // Members side: the chain shifts one place toward the tail, the head moves 6
                    // px left, and the head takes the y value that fell off the tail, so y values
                    // rotate along the chain. The head uses image 0 drawn 20 px left of its point,
                    // and the rest use image 1.
                    if (partyCasting) {
                        int lastY = chainY[chainY.length - 1];
                        for (int index = chainX.length - 1; index > 0; index--) {
                            chainX[index] = chainX[index - 1];
                            chainY[index] = chainY[index - 1];
                        }
                        chainX[0] = chainX[0] - 6;
                        chainY[0] = lastY;
                        for (int index = 0; index < chainX.length; index++) {
                            int imageIndex = 1;
                            int shift = 0;
                            if (index == 0) {
                                imageIndex = 0;
                                shift = -40;
                            }
                            if (cachedImages[imageIndex] != null) {
                                if (imageIndex == 0) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + chainX[index] + shift + 20,
                                            attackY + chainY[index] + 0 - 40);
                                } else {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + chainX[index] + shift,
                                            attackY + chainY[index] + 0 - 40);
                                }
                            }
                        }
                    }
                    // Party side mirrors the chain: it shifts toward index 0, the last point moves
                    // 6 px right and takes the old first y, and the last point is drawn with image
                    // 0.
                    if (enemyCasting) {
                        int firstY = chainY[0];
                        for (int index = 0; index < chainX.length - 1; index++) {
                            chainX[index] = chainX[index + 1];
                            chainY[index] = chainY[index + 1];
                        }
                        chainX[chainX.length - 1] = chainX[chainX.length - 1] + 6;
                        chainY[chainX.length - 1] = firstY;
                        for (int index = 0; index < chainX.length; index++) {
                            int imageIndex = 1;
                            int shift = 0;
                            if (index == chainX.length - 1) {
                                imageIndex = 0;
                                shift = 40;
                            }
                            if (cachedImages[imageIndex] != null) {
                                if (imageIndex == 0) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + chainX[index] + shift + 20,
                                            attackY + chainY[index] + 0);
                                } else {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + chainX[index],
                                            attackY + chainY[index] + 0);
                                }
                            }
                        }
                    }
                    if (this.actionCounter > 20) {
                        runState(finishMode);
                    }
                    break;
                case 7:
                    {
                        int baseX = Actor.laneLeftX;
                        int baseY = Actor.laneLeftY;
                        if (enemyCasting) {
                            baseX = Actor.laneRightX;
                            baseY = Actor.laneRightY;
                        }
                        // Effect 7 draws a diagonal line of four images over every slot index of
                        // enemyMembers. Image 0 appears on frames 1, 4, 7 and 10, and image 1 on
                        // the others.
                        for (int index = enemyMembers.length - 1; index >= 0; index--) {
                            int imageIndex = 1;
                            int[] offsetsX = {-16, 0, 16, 32};
                            int[] offsetsY = {-8, 0, 8, 16};
                            if ((this.actionCounter - 1) % 3 == 0) {
                                imageIndex = 0;
                            }
                            for (int part = 0; part < offsetsX.length; part++) {
                                if (cachedImages[imageIndex] != null) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], baseX + OFFSET_X[index] + offsetsX[part],
                                            baseY + OFFSET_Y[index] + offsetsY[part]);
                                }
                            }
                        }
                        if (this.actionCounter > 12) {
                            runState(finishMode);
                        }
                        break;
                    }
                case 8:
                    {
                        int baseX = Actor.laneLeftX;
                        int baseY = Actor.laneLeftY;
                        int direction = 1;
                        if (enemyCasting) {
                            baseX = Actor.laneRightX;
                            baseY = Actor.laneRightY;
                            direction = -1;
                        }
                        // Effect 8, phase 1 (frames up to 5): a cluster of three images flies from
                        // the attack point, 16 px and 4 px per frame plus a fifth of deltaX and
                        // deltaY, alternating images by frame parity.
                        if (this.actionCounter <= 5) {
                            int[] offsetsX = {0, 16, -16};
                            int[] offsetsY = {0, -8, 8};
                            int imageIndex = this.actionCounter % 2;
                            for (int part = 0; part < offsetsX.length; part++) {
                                if (cachedImages[imageIndex] != null) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex],
                                            attackX - direction * this.actionCounter * 16 - direction * (this.actionCounter * deltaX) / 5 + offsetsX[part],
                                            attackY - 5 - direction * this.actionCounter * 4 - direction * (this.actionCounter * deltaY) / 5 + offsetsY[part]);
                                }
                            }
                        } else if (this.actionCounter <= 7) {
                            for (int index = enemyMembers.length - 1; index >= 0; index--) {
                                int imageIndex = 1;
                                int[] offsetsX = {0, 16};
                                int[] offsetsY = {0, 8};
                                if (this.actionCounter % 2 == 0) {
                                    imageIndex = 0;
                                }
                                for (int part = 0; part < offsetsX.length; part++) {
                                    if (cachedImages[imageIndex] != null) {
                                        Draw.drawImage(graphics, cachedImages[imageIndex], baseX + OFFSET_X[index] + offsetsX[part],
                                                baseY + OFFSET_Y[index] + offsetsY[part]);
                                    }
                                }
                            }
                        } else {
                            // Phase 3: four images spread from the base origin in the four
                            // diagonal directions. The offset arrays are rebuilt each frame, so at
                            // frame 8 the points are (48, 24), (48, -24), (-48, 24) and (-48,
                            // -24), growing by 16 and 8 per frame.
                            int imageIndex = 1;
                            if (this.actionCounter % 2 == 0) {
                                imageIndex = 0;
                            }
                            int[] offsetsX = {32, 32, -32, -32};
                            int[] offsetsY = {16, -16, 16, -16};
                            for (int part = 0; part < offsetsX.length; part++) {
                                if (part / 2 == 0) {
                                    offsetsX[part] += (this.actionCounter - 7) * 16;
                                } else {
                                    offsetsX[part] -= (this.actionCounter - 7) * 16;
                                }
                                if (part % 2 == 0) {
                                    offsetsY[part] += (this.actionCounter - 7) * 8;
                                } else {
                                    offsetsY[part] -= (this.actionCounter - 7) * 8;
                                }
                                if (cachedImages[imageIndex] != null) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], baseX + offsetsX[part], baseY + offsetsY[part]);
                                }
                            }
                        }
                        if (this.actionCounter > 16) {
                            runState(finishMode);
                        }
                        break;
                    }
                case 9:
                    {
                        int baseX = Actor.laneLeftX;
                        int baseY = Actor.laneLeftY;
                        int target = this.selectedTarget;
                        if (enemyCasting) {
                            baseX = Actor.laneRightX;
                            baseY = Actor.laneRightY;
                            target = enemyTarget;
                        }
                        if (cachedImages[0] != null) {
                            // Effect 9: the image falls 9 px per frame from the top of the screen.
                            // Its y ignores baseY and adds only the slot offset.
                            Draw.drawImage(graphics, cachedImages[0], baseX + OFFSET_X[target], this.actionCounter * 9 + OFFSET_Y[target]);
                        }
                        // Frame 10 loads two images and adds a 40-particle burst at the target
                        // slot with random steps between -9 and 9. Since the effect ends at frame
                        // 11, this burst is its last step.
                        if (this.actionCounter == 10) {
                            Image[] images = new Image[2];
                            images[0] = resourceLoader.loadImage("/mg01.i");
                            images[1] = resourceLoader.loadImage("/mg02.i");
                            ParticleSystem burst = new ParticleSystem(images, 40, 1);
                            for (int index = 0; index < 40; index++) {
                                burst.addParticle(index, baseX + OFFSET_X[target], baseY + OFFSET_Y[target],
                                        random.nextInt() % 10, random.nextInt() % 10, 20);
                            }
                            effectList.add(burst);
                        }
                        if (this.actionCounter > 10) {
                            runState(finishMode);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Bursts are drawn last so they overlay units, text and skill images.
        for (int index = 0; index < effectList.size; index++) {
            ((ParticleSystem) effectList.get(index)).paint(graphics);
        }
    }

    /**
     * Returns the index of the first actor whose type equals type, searching actionSprites when
     * side is 0 and actorList otherwise, or -1 if none matches.
     */
    private static int findSlot(int type, int side) {
        ObjectList list = actorList;
        if (side == 0)
            list = actionSprites;
        for (int i = 0; i < list.size; i++) {
            if (type == ((Actor) list.get(i)).type)
                return i;
        }
        return -1;
    }

    /**
     * Compares name with each name in actorList and returns that actor's id, not its
     * list index, for the first match, or -1 if none matches.
     */
    private static int findActorId(String name) {
        for (int index = 0; index < actorList.size; index++) {
            if (name.compareTo(((Actor) actorList.get(index)).name) == 0)
                return ((Actor) actorList.get(index)).id;
        }
        return -1;
    }

    /**
     * Advances the player one step with the given action. It checks the tile under the body centre
     * for an event, tries each of the sprite's action codes and moves on every one canMove
     * accepts, records the new position in the trail, moves followers, and may roll a random
     * battle.
     */
    private void stepUnit(int action) {
        playerSprite.setAction(action);
        // The tile is taken at the centre of the body box, posX + drawOffsetX + bodyWidth / 2, and
        // the same for y.
        int tile = tileIndexAt(playerSprite.posX + playerSprite.drawOffsetX + playerSprite.bodyWidth / 2, playerSprite.posY + playerSprite.drawOffsetY + playerSprite.bodyHeight / 2);

        int eventIndex = findEventIndex(tile);
        // An event starts only when the tile has one, the player was not already on that tile the
        // previous step, and gameMode is 5. Without the tile comparison, standing still would
        // reload the script every step.
        if (eventIndex != -1 && fadeAlpha != tile && gameMode == 5) {
            loadScript(eventScript, new StringBuffer().append("/").append(eventScriptNames[eventIndex]).toString());
            gameMode = 3;
        }
        fadeAlpha = tile;
        // The requested action is stored in frame because the loop below overwrites the sprite's
        // action; setState(frame) afterwards restores it as the facing state.
        playerSprite.frame = action;
        int newActive = -1;
        battleMode = 0;
        for (int k = 0; k < playerSprite.actionCodes.length; k++) {
            playerSprite.setAction(playerSprite.actionCodes[k]);
            if (canMove(playerSprite)) {
                moveHeroDirection(playerSprite.actionCodes[k]);
                battleMode++;
            } else if (activeIndex != 0)
                newActive = activeIndex;
        }
        // Holds the last nonzero activeIndex seen for a blocked code, or -1 when every code could
        // move or none was blocked.
        activeIndex = newActive;
        playerSprite.setState(playerSprite.frame);

        // shift the trail of past positions
        for (int k = playerTrail.length - 1; k > 0; k--) {
            playerTrail[k][0] = playerTrail[k - 1][0];
            playerTrail[k][1] = playerTrail[k - 1][1];
            playerTrail[k][2] = playerTrail[k - 1][2];
        }
        playerTrail[0][0] = playerSprite.posX;
        playerTrail[0][1] = playerSprite.posY;
        playerTrail[0][2] = playerSprite.state;
        // Runs moveActor on the followers, party entries 1 up to actionSprites.size - 1. Entry 0 is
        // not moved here.
        for (int k = 1; k < actionSprites.size; k++)
            moveActor((Actor) actionSprites.get(k));
        cycleCount++;
        if (!vineArmorActive && !swordArtActive && !shrinkActive) {
            // Random battles are rolled only off event tiles, with autoRunning on, after
            // cycleCount passes encounterMinSteps and while expAmount is positive. Math.abs of a
            // remainder by 70 gives 0 to 69, so each step has about a 1 in 70 chance.
            if (eventIndex == -1 && autoRunning && this.cycleCount > this.encounterMinSteps && this.expAmount > 0) {
                if (Math.abs(random.nextInt() % 70) == 0)
                    loadBattleScene();
            }
        }
    }

    static {
        // Static defaults run once when the class loads. musicFlags starts as two zero bytes, so
        // showNotify does not resume music until element 0 is set to 1. actorList is created with
        // capacity 30 and actionSprites with capacity 3.
        frameCounter = 0;
        sceneTimer = 0;
        scriptedBattle = false;
        fadeStep = 0;
        unlockFlags = (new boolean[5]);
        moveSpeed = 10;
        maxEnergy = 50;
        battleOver2 = false;
        vineArmorActive = false;
        shrinkActive = false;
        swordArtActive = false;
        screenID = 0;
        colorRed = 0xff0000;
        colorWhite = 0xffffff;
        blackColor = 0;
        actorList = new ObjectList(30);
        actionSprites = new ObjectList(3);
        random = new Random();
        musicFlags = new byte[2];
    }

    /*
     * Runs the tile-map side of the game and sets up battles. It moves the hero and other actors with
     * collision checks, scrolls the map once the hero passes the screen centre, opens dialogs and
     * choice menus, and builds battle rosters. The methods share static state: actorList,
     * actionSprites, the scroll offsets mapOffsetX and mapScrollY, screenState and gameMode. Most of
     * them finish by setting screenState and calling setMode. canMove relies on tileIndexAt,
     * isWalkable and the loaded collisionMap. moveHeroDirection relies on isHeroPastCenter and
     * scrollMapBy. initGame must run first, because it creates scriptLines, which later methods clear.
     */




	// Skill names
	// Color composer labels
	// SMS reply labels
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
	// On / off labels
	static final String onOffItems[] = {
		"\u5F00", "\u5173"
	};
	/**
	 * Every actor on the map, searched by level through indexOfSpriteById. Index 0 is special in
	 * canMove: it is checked for collision even when onRight is set, and bumping into it can start
	 * the mode-3 branch.
	 */
	/**
	 * Actors that addSprite created with onRight set. loadBattleScene builds partyUnits from
	 * this list.
	 */
	/**
	 * Horizontal scroll offset of the map in pixels. scrollMapBy keeps it at or below zero, and
	 * isOnScreen uses its absolute value as the left edge of the view.
	 */
	/**
	 * Despite its name, this is the vertical scroll offset, the counterpart of mapOffsetX.
	 * scrollMapBy, initMap and isOnScreen all treat it as an offset, not as a size.
	 */
	static String              messageLines[];
	private static int                 scriptLineIndex;
	/**
	 * Created with capacity 90 in initGame. changeScreen and loadBattleScene clear it, so they
	 * must not run before initGame.
	 */
	/**
	 * Number of bytes per tile that isWalkable checks for a negative value.
	 */
	public  int          enemiesAlive[];
	public  int          enemyTypes[];
	public  int                 cursorTileX;
	public  int                 cursorTileY;
	public  int                 cursorDir;
	public  int                 frameTime;
	public  int                 animState;
	/**
	 * Five skill slots per character. learnSkill writes at lastSkillSlot[c] + 1, so with a counter
	 * of 0 the first learned skill lands in slot 1. Further skills are dropped once that index
	 * would reach 5.
	 */
	public static int                 resourceIndex = 0;

	// Checks whether the actor can take its next step: map bounds, collision tiles and other visible actors.
	private boolean canMove(Actor actor)
	{
		// Reset on every call. It is set true only when a map tile blocks the move; actor overlaps
		// return false and leave it false.
		blocked = false;
		// probeX and probeY are the drawn body box, position plus drawOffset, and are used for the tile
		// and actor probes. nextX and nextY are the raw position, used only for the map-bounds test.
		int probeX = actor.posX + actor.drawOffsetX;
		int probeY = actor.posY + actor.drawOffsetY;
		int nextX = actor.posX;
		int nextY = actor.posY;
		// States 1 to 4 shift the probe by moveSpeed: 1 goes to +Y, 2 to −X, 3 to −Y and 4 to +X.
		// Any other state tests the current spot.
		switch(actor.state)
		{
		default:
			break;

		case 1: // '\001'
			probeY += actor.moveSpeed;
			nextY += actor.moveSpeed;
			break;

		case 2: // '\002'
			probeX -= actor.moveSpeed;
			nextX -= actor.moveSpeed;
			break;

		case 3: // '\003'
			probeY -= actor.moveSpeed;
			nextY -= actor.moveSpeed;
			break;

		case 4: // '\004'
			probeX += actor.moveSpeed;
			nextX += actor.moveSpeed;
			break;
		}
		// Strict bounds against the map's pixel size. With 20 tiles of 16 pixels (320) and an
		// actor width of 16, nextX may be at most 303.
		if(nextX >= 0 && nextY >= 0 && nextX + actor.width < mapWidth * tileWidth && nextY + actor.height < mapRows * tileHeight)
		{
			// Nine probe points are tested: the four corners, the four edge midpoints and the
			// centre of the body box. Any probe on an unwalkable tile stops the move.
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth / 2, probeY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth / 2, probeY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX, probeY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth, probeY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX, probeY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth, probeY)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth, probeY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX, probeY + actor.bodyHeight)))
			{
				blocked = true;
				return false;
			}
			if(!isWalkable(tileIndexAt(probeX + actor.bodyWidth / 2, probeY + actor.bodyHeight / 2)))
			{
				blocked = true;
				return false;
			}
			int free = 1;
			for(int index = 0; index < actorList.size; index++)
			{
				Actor other = (Actor)actorList.get(index);
				// Skips the moving actor itself, actors outside the current view, and onRight
				// actors unless they sit at index 0.
				if((!other.onRight || index <= 0) && !other.equals(actor) && isOnScreen(other))
				{
					if(other.contains(probeX, probeY))
						free = 0;
					else
					if(other.contains(probeX + actor.bodyWidth, probeY))
						free = 0;
					else
					if(other.contains(probeX, probeY + actor.bodyHeight))
						free = 0;
					else
					if(other.contains(probeX + actor.bodyWidth, probeY + actor.bodyHeight))
						free = 0;
					else
					if(other.contains(probeX + actor.bodyWidth / 2, probeY + actor.bodyHeight / 2))
						free = 0;
					if(free == 0)
					{
						// A selected non-player actor with positive defense that runs into the
						// actor at index 0, while gameMode is 5 and no battle menu exists, becomes
						// activeIndex through its id. Its scriptPath script runs when the
						// player's defense is positive, and the game switches to mode 3.
						if(!actor.equals(playerSprite) && index == 0 && actor.selected && actor.defense > 0 && gameMode == 5 && battleMenu2 == null)
						{
							activeIndex = actor.id;
							if(playerSprite.defense > 0)
								loadScript(eventScript, actor.scriptPath);
							setGameMode(3);
						}
						// When the player bumps into another actor, that actor's id becomes
						// activeIndex. If it is ready, it receives the player's state through
						// setAction before the same script and mode-3 switch.
						if(actor.equals(playerSprite))
						{
							activeIndex = other.id;
							if(findSpriteById(activeIndex) != null && gameMode == 5 && battleMenu2 == null)
							{
								if(findSpriteById(activeIndex).ready)
								{
									findSpriteById(activeIndex).setAction(playerSprite.state);
									if(playerSprite.defense > 0)
										loadScript(eventScript, findSpriteById(activeIndex).scriptPath);
									setGameMode(3);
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
			// Leaving the map clears activeIndex only when the moving actor's id is 0.
			if(actor.id == 0)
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
		catch(Exception e)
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
		if(actor.posX + actor.width > Math.abs(mapOffsetX) && actor.posY + actor.height > Math.abs(mapScrollY) && actor.posX < Math.abs(mapOffsetX) + screenWidth && actor.posY < Math.abs(mapScrollY) + screenHeight)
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
		int centerX = playerSprite.offsetX + playerSprite.width / 2;
		int centerY = playerSprite.offsetY + playerSprite.height / 2;
		int halfWidth = screenWidth / 2;
		int halfHeight = screenHeight / 2;
		if(direction == 2)
		{
			if(centerX < halfWidth)
				return false;
			else
				return true;
		}
		if(direction == 4)
		{
			if(centerX > halfWidth)
				return false;
			else
				return true;
		}
		if(direction == 3)
		{
			if(centerY < halfHeight)
				return false;
			else
				return true;
		}
		if(direction == 1)
		{
			if(centerY > halfHeight)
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
			int index = indexOfSpriteById(id);
			if(index < 0)
				return null;
			else
				return (Actor)actorList.get(index);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Linear search on the id field. It returns the first match or −1.
	 */
	private static int indexOfSpriteById(int id)
	{
		for(int i = 0; i < actorList.size; i++)
			if(((Actor)actorList.get(i)).id == id)
				return i;

		return -1;
	}
	/**
	 * Shifts the map scroll and the shared offsetX/offsetY by the same amount. It returns false,
	 * changing nothing, when the map edge stops the scroll. Vertical scrolls use half the amount.
	 * Unknown directions return true without scrolling.
	 */
	private boolean scrollMapBy(int direction, int amount)
	{
		switch(direction)
		{
		case 1: // '\001'
			if(mapScrollY + amount / 2 <= 0)
			{
				mapScrollY += amount / 2;
				offsetY += amount / 2;
				return true;
			} else
			{
				return false;
			}

		case 2: // '\002'
			// With screenWidth 240 and a 480-pixel-wide map the limit is −240, so at −232 a scroll
			// of 10 would reach −242 and is refused.
			if(mapOffsetX - amount >= screenWidth - mapWidth * tileWidth)
			{
				mapOffsetX -= amount;
				offsetX -= amount;
				return true;
			} else
			{
				return false;
			}

		case 3: // '\003'
			if(mapScrollY - amount / 2 >= screenHeight - mapRows * tileHeight)
			{
				mapScrollY -= amount / 2;
				offsetY -= amount / 2;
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
	 * steps with recordTrail() until the target pixel is covered. Each loop counts by moveSpeed, or by
	 * half of it vertically to match scrollMapBy, not by the actual distance moved. A moveSpeed
	 * below 2 makes the vertical counter stop advancing. Example: mapX 5, tileWidth 16, moveSpeed
	 * 8 and posX 0 give ten horizontal steps.
	 */
	private void initMap(int mapX, int mapY)
	{
		cursorTileX = mapX;
		cursorTileY = mapY;
		cursorDir = playerSprite.state;
		resetPlayerPosition();
		mapScrollY = 0;
		mapOffsetX = 0;
		playerSprite.reset();
		for(int x = playerSprite.posX; x < mapX * tileWidth; x += playerSprite.moveSpeed)
		{
			moveHeroDirection(2);
			recordTrail();
		}

		for(int y = playerSprite.posY; y < mapY * tileHeight; y += playerSprite.moveSpeed / 2)
		{
			moveHeroDirection(3);
			recordTrail();
		}

	}
	private void showMessage(String title, String message)
	{
		dialogIndex = 0;
		dialogSpeaker = title;
		// Wraps the text to 30 pixels less than the screen width. The reset dialogIndex starts the
		// display at the first line.
		messageLines = wrapText(message, screenWidth - 30);
		screenState = 12;
		setGameMode(4);
	}
	private void showSpeech(String message, int showTime)
	{
		// Keeps the screenState that was active before the speech box in returnState.
		returnState = screenState;
		dialogDelay = showTime;
		dialogTimer = 0;
		clearBackground = false;
		bannerLines = wrapText(message, screenWidth - 40);
		// Centres the box vertically at 17 pixels per line. With screenHeight 320 and 3 lines, its
		// top is (320 − 51) / 2 = 134.
		dialogMenu = new ListMenu(null, bannerLines, 8, (screenHeight - bannerLines.length * 17) / 2, bannerLines.length, 1, screenWidth - 26);
		dialogMenu.enabled = false;
		screenState = 14;
		setGameMode(4);
	}
	private void setNpcState(int state, int range)
	{
		walkState = state;
		walkStep = 0;
		// The actor for currentNpcId must be in actorList, since its moveSpeed is read before any
		// check. Its speed must be non-zero for the division below.
		int speed = findSpriteById(currentNpcId).moveSpeed;
		if(currentNpcId != 0)
			findSpriteById(currentNpcId).state = (byte)state;
		// Number of frames to replay: with tileWidth 16, speed 4 and range 3, this gives 3 × 4 − 1
		// = 11.
		walkLength = range * (tileWidth / speed) - 1;
		npcWalking = true;
		setGameMode(4);
	}
	private void openConfirmMenu()
	{
		// Copies the labels so the menu holds its own array, not the static one.
		String items[] = new String[smsOptions.length];
		for(int i = 0; i < smsOptions.length; i++)
			items[i] = smsOptions[i];

		confirmMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		screenState = 122;
	}
	private void openAbilityOffMenu()
	{
		// leaderIndex chooses the label pair: 0, 1 or 2. Other values leave abilityOffMenu as it
		// was.
		if(leaderIndex == 0)
		{
			String items[] = new String[swordStopItems.length];
			for(int i = 0; i < swordStopItems.length; i++)
				items[i] = swordStopItems[i];

			abilityOffMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		}
		if(leaderIndex == 1)
		{
			String items[] = new String[healItems.length];
			for(int i = 0; i < healItems.length; i++)
				items[i] = healItems[i];

			abilityOffMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		} else
		if(leaderIndex == 2)
		{
			String items[] = new String[armorOffOptions.length];
			for(int i = 0; i < armorOffOptions.length; i++)
				items[i] = armorOffOptions[i];

			abilityOffMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		}
		screenState = 121;
	}
	private void openAbilityOnMenu()
	{
		// Same selection by leaderIndex as openAbilityOffMenu, but it fills abilityOnMenu and ends in
		// screenState 120.
		if(leaderIndex == 0)
		{
			String items[] = new String[swordUseItems.length];
			for(int i = 0; i < swordUseItems.length; i++)
				items[i] = swordUseItems[i];

			abilityOnMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		}
		if(leaderIndex == 1)
		{
			String items[] = new String[shrinkItems.length];
			for(int i = 0; i < shrinkItems.length; i++)
				items[i] = shrinkItems[i];

			abilityOnMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		}
		if(leaderIndex == 2)
		{
			String items[] = new String[armorOnOptions.length];
			for(int i = 0; i < armorOnOptions.length; i++)
				items[i] = armorOnOptions[i];

			abilityOnMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
		}
		screenState = 120;
	}
	private void changeScreen(int locationMode)
	{
		// Modes 0 and 1 release scene resources; any other value goes to returnToMap instead.
		if(locationMode != 0 && locationMode != 1)
		{
			returnToMap();
		} else
		{
			currentScene = " ";
			mapImage = null;
			eventScriptNames = null;
			confirmMenu = null;
			background = null;
			buttonImage = null;
			icons = null;
			skillIcons = null;
			abilityOffMenu = null;
			abilityOnMenu = null;
			systemMenu = null;
			enemyTitle = null;
			clearImageCache();
			collisionMap = null;
			cursorSprite = null;
			backBuffer = null;
			// The references are dropped before System.gc() so the images and map data can be
			// reclaimed.
			System.gc();
			scriptLines.clear();
			scriptLineIndex = -1;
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
	private void addGold(int amount, boolean showMessage)
	{
		// The amount is added to money, and the optional speech box shows it for 800.
		money += amount;
		if(showMessage)
			showSpeech((new StringBuffer().append("\u5F97\u5230\uFF1A").append(amount)).append("\u91D1\u5E01").toString(), 800);
	}
	private Actor addSprite(int type, int state, int tileX, int tileY, boolean onRight, boolean ready, String script, String dialog)
	{
		// charIndex grows on every call and becomes the new actor's id.
		charIndex++;
		setGameMode(4);
		Actor actor = new Actor(type, charIndex);
		actor.setState(state);
		actor.hittable = true;
		actor.onRight = onRight;
		actor.ready = ready;
		actor.scriptPath = script;
		actor.dialogPath = dialog;
		actor.posX = tileX * tileWidth;
		actor.posY = tileY * tileHeight;
		// When restoringSave is set and the new actor covers a corner of the player's saved box, it
		// is moved one tile down. If canMove rejects that spot, it is moved to one tile above its
		// original spot instead.
		if(restoringSave && (actor.contains(savedPlayerX + playerSprite.drawOffsetX, savedPlayerY + playerSprite.drawOffsetY) || actor.contains(savedPlayerX + playerSprite.drawOffsetX, savedPlayerY + playerSprite.drawOffsetY + playerSprite.bodyHeight) || actor.contains(savedPlayerX + playerSprite.drawOffsetX + playerSprite.bodyWidth, savedPlayerY + playerSprite.drawOffsetY + playerSprite.bodyHeight) || actor.contains(savedPlayerX + playerSprite.drawOffsetX + playerSprite.bodyWidth, savedPlayerY + playerSprite.drawOffsetY)))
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
		setGameMode(3);
		return actor;
	}
	private void startEvent(int panRemainX, int panRemainY, int enemyHP)
	{
		// Input stays locked until enterRoom clears inputLocked.
		inputLocked = true;
		this.panRemainX = panRemainX;
		this.panRemainY = panRemainY;
		panStep = enemyHP;
		screenState = 15;
		setGameMode(4);
	}
	private void loadBattleScene()
	{
		screenState = 19;
		isSoundPlaying = false;
		frameTime = 0;
		setGameMode(5);
		scriptLines.clear();
		effectList.clear();
		try
		{
			// A failed load of the HP image is ignored, so hpImage may stay as it was.
			hpImage = resourceLoader.loadImage("/hp.i");
		}
		catch(Exception e) { }
		animState = -2013265920;
		int slot = 0;
		Actor leader = findSpriteById(activeIndex);
		// If the actor from activeIndex exists and scriptedBattle is set, the roster has extraEnemyCount + 3
		// members. The first takes that actor's type and the rest take enemyTypes[0]. With
		// extraEnemyCount 0 the ids are −1, −2 and −3.
		if(leader != null && scriptedBattle)
		{
			int lastId = -(extraEnemyCount + 3);
			enemyMembers = new Actor[-lastId];
			for(int id = -1; id >= lastId; id--)
				if(id == -1)
				{
					enemyMembers[slot] = new Actor(leader.type, id);
					slot++;
				} else
				{
					enemyMembers[slot] = new Actor(enemyTypes[0], id);
					slot++;
				}

		} else
		{
			int lastId = -(Math.abs(random.nextInt() % 3) + 1);
			// The random size is 1 to 3 members, and 1 is raised to 3, so a random roster always
			// has 2 or 3 members with types drawn from enemyTypes.
			if(lastId == -1)
				lastId = -3;
			enemyMembers = new Actor[-lastId];
			for(int id = -1; id >= lastId; id--)
			{
				int typeIndex = Math.abs(random.nextInt() % enemyTypes.length);
				enemyMembers[slot] = new Actor(enemyTypes[typeIndex], id);
				slot++;
			}

		}
		int partySize = actionSprites.size;
		partyQueue = new int[partySize];
		partyUnits = new Actor[partySize];
		enemyQueue = new int[enemyMembers.length];
		partyGauge = new int[3];
		awaitingCommand = new boolean[3];
		for(int i = 0; i < 3; i++)
		{
			// Starts each value at two thirds of baseAttributes, rounded down: 30 becomes 20.
			partyGauge[i] = baseAttributes[i] * 2 / 3;
			awaitingCommand[i] = true;
		}

		for(int i = 0; i < partySize; i++)
		{
			int source = i;
			// Slot i takes the action sprite whose type equals i, or else the one at index i. Each
			// gets the image name "/a" plus (type + 1) plus ".i".
			for(int j = 0; j < partySize; j++)
				if(i == ((Actor)actionSprites.get(j)).type)
				{
					source = j;
					break;
				}

			partyUnits[i] = (Actor)actionSprites.get(source);
			partyQueue[i] = -1;
			partyUnits[i].hasSign = false;
			partyUnits[i].imageName = (new StringBuffer().append("/a").append(partyUnits[i].type + 1).append(".i").toString());
		}

		enemyCharge = new int[enemyMembers.length];
		for(int i = 0; i < enemyMembers.length; i++)
		{
			enemyQueue[i] = -1;
			enemyCharge[i] = 0;
			enemyMembers[i].hasSign = false;
		}

		// Element 0 holds the count and the rest list indices 0 to n − 1. Two action sprites give
		// [2, 0, 1]. enemiesAlive below is built the same way from enemyMembers.
		partyAlive = new int[partySize + 1];
		for(int i = 0; i < partyAlive.length; i++)
			if(i == 0)
				partyAlive[i] = partySize;
			else
				partyAlive[i] = i - 1;

		enemiesAlive = new int[enemyMembers.length + 1];
		for(int i = 0; i < enemiesAlive.length; i++)
			if(i == 0)
				enemiesAlive[i] = enemyMembers.length;
			else
				enemiesAlive[i] = i - 1;

		// Called only after every battle array exists.
		setPhase(-1);
	}
	private void initBattleMenu()
	{
		// Cuts fight.i into 16×15 frames for one row of five 25-pixel cells, 47 pixels above the
		// screen bottom, labelled with battleActionItems.
		battleMenu2 = new ListMenu(Draw.splitImage(resourceLoader.loadImage("/fight.i"), 16, 15, -1), 20, screenHeight - 47, 1, 5);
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
		int slot = lastSkillSlot[charId] + 1;
		if(slot < roleSkills[charId].length)
		{
			roleSkills[charId][slot] = skillId;
			lastSkillSlot[charId]++;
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
				showSpeech((new StringBuffer().append("\u5F97\u5230\uFF1A").append(ITEM_NAMES[itemIndex]).toString()), 1000);
			return;
		}
	}
	private void applyItemEffect(int heroIndex, int itemIndex, int effectType, int level)
	{
		// Applies only when the hero's roleLevels entry reaches the item's attribute 4. The
		// bonus is level times one attribute: level 2 with attribute 5 at 15 adds 30 to maxHealth.
		// Types 0 and 3 both raise dodge, and unknown types change nothing.
		if(itemIndex < 0 || itemIndex >= itemCounts.length)
			return;
		if(roleLevels[heroIndex] >= getItemValue(itemIndex, 4))
			switch(effectType)
			{
			case 0: // '\0'
			case 3: // '\003'
				dodgeValues[heroIndex] += level * getItemValue(itemIndex, 8);
				break;

			case 1: // '\001'
				maxHealth[heroIndex] += level * getItemValue(itemIndex, 5);
				break;

			case 2: // '\002'
				critValues[heroIndex] += level * getItemValue(itemIndex, 7);
				maxMana[heroIndex] += level * getItemValue(itemIndex, 6);
				break;

			case 4: // '\004'
				agilityBase[heroIndex] += level * getItemValue(itemIndex, 9);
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
		int imageNumber = (random.nextInt() >>> 1) % 3;
		Image image = resourceLoader.loadImage((new StringBuffer().append("/r").append(imageNumber).append(".i").toString()));
		armImages[0] = Draw.splitImage(image, image.getWidth() / 6, image.getHeight(), -1);
		isShopOpen = false;
		mapNeedsRedraw = true;
	}
	private void finishLoading()
	{
		// Restores the player position, facing and scroll offsets from the fields used as a
		// snapshot while restoringSave was set.
		if(restoringSave)
		{
			restoringSave = false;
			mapOffsetX = savedMapOffsetX;
			mapScrollY = savedMapScrollY;
			playerSprite.posX = savedPlayerX;
			playerSprite.posY = savedPlayerY;
			playerSprite.offsetX = savedPlayerOffsetX;
			playerSprite.offsetY = savedPlayerOffsetY;
			playerSprite.state = savedPlayerState;
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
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
		scriptLines = new ObjectList(90);
		for(int i = 0; i < variableValues.length; i++)
			variableValues[i] = 0;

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


    /*
     * Runs a line-based event script and draws tiled border panels for a MIDP game. loadScript reads a
     * text file from a PackedArchive, keeps its trimmed non-empty lines in the shared scriptLines list
     * and sets gameMode to 3. Each step call then passes one line to runCommand and advances
     * scriptLineIndex until the list runs out, when gameMode becomes 5. runCommand picks a command
     * by the line's first character and reads comma-separated arguments through splitField,
     * parseIntField and parseBoolField. Integer arguments may name one of the recordSize variables,
     * whose names come from variableNames and whose values live in variableValues. Conditional lines use
     * checkCondition and seekLabel to move scriptLineIndex onto a label line.
     */
    static int globalValue;
    static int globalCount;
    static boolean globalFlag = false;

    /**
     * One slot per key index that command '5' sets or clears; a slot outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte gapSmall      = 10;

    // Sprite cache
    /**
     * Parallel arrays filled by addSprite at index spriteCount, each IMAGE_SLOTS long: image,
     * object id and x value.
     */

    // Panel tint colors
    /**
     * Packs the four channel fields into one ARGB int. With alpha 255 and the rest 0 this is 255 *
     * 0x1000000, which wraps to the int 0xFF000000. drawPanel recomputes it on every call, so
     * changes to the channel fields take effect there.
     */


    // Panel border images

    // Resource pack files
    /**
     * Fallback archive: loadScript switches to it when the requested script is not in the given
     * archive, and splitPairs uses it when eventScript has no text.
     */

    // Active sprite and sprite collections
    /**
     * Indexed by an actor's type; command 'V' copies each action sprite's maxHealth slot into
     * hpCurrent.
     */

    // =========================================================================
    // Script interpreter state
    // =========================================================================
    /**
     * Holds the script's trimmed, non-empty lines in file order while a script runs; step clears
     * it when the script ends.
     */

    /**
     * Number of script variables: lookups scan variableNames[0..recordSize-1], and this value equals
     * the length of variableValues.
     */
    /**
     * Script-run phase as the shown code uses it: 4 while loadScript parses, 3 while step is
     * running lines, and 5 once a script has ended or been stopped.
     */
    public static String currentScript;
    public String[] storyTexts;
    public int weatherParticleCount;

    /**
     * Loads a script and makes it ready for step. It resets the line list and the line index, so
     * any script that was running is dropped.
     */
    private boolean loadScript(PackedArchive archive,String scriptFile){
        entryIndex = 0;
        if(archive.indexOf(scriptFile)<0){
            archive = resourceLoader;
        }
        // gameMode stays 4 when the method returns false on a null or blank name.
        gameMode = 4;
        if (scriptFile == null)
        {
                return false;
        }
        if (scriptFile.trim().length() <= 0)
        {
                return false;
        }
        currentScript = scriptFile;
        // A trailing '\r' makes the last line end with a separator, so the loop below also stores
        // it.
        String scriptText = new StringBuffer().append(archive.getText(scriptFile)).append('\r').toString();
        int scriptCursor = 0;
        scriptLineIndex = 0;
        scriptLines.clear();
        
	for (int pos = 0; pos < scriptText.length(); pos++)
	{
		if (scriptText.charAt(pos) == '\r')
		{
			// scriptCursor is set to the '\r' itself, so each later substring starts with the
			// previous separator; trim removes that and any '\n'.
			String line = new String(scriptText.substring(scriptCursor, pos).trim());
			scriptCursor = pos;
			if (line.trim().length() > 0)
			{
				// The first '4' or 'I' command marks the entry index
				if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && entryIndex == 0)
				{
					// Records the list index of the first line that starts with '4' or 'I'.
					entryIndex = scriptLines.size;
				}
				scriptLines.add(line);
			}
		}
	}
        if(entryIndex == 0)
        entryIndex = scriptLines.size;
        gameMode = 3;
        return true;
    }

    private void setVariable(String name, int val) {
        int index = findVariableIndex(name);
        variableValues[index] = val;
    }

    /**
     * Runs one script line. The first character selects the command and the rest holds
     * comma-separated fields numbered from 1. For "4hello,500,true", field 1 is "hello", field 2
     * reads as 500 and field 3 as true.
     */
    private void runCommand(String command)
    {
        // Lines ending in ':' are labels, not commands
        if (command.charAt(command.length() - 1) == ':')
        {
            return;
        }
        // Logs the command's character code and its full text to standard output.
        System.out.println(new StringBuffer().append("CID:").append((int) command.charAt(0)).append("[").append(command).append("]").toString());
        switch (command.charAt(0))
        {
        case 'I':
            finishLoading();
            break;

        case 'X':
            // Removes the sprite whose unit index matches the name in field 1.
            removeSprite(findActorId(splitField(command, 1)));
            break;

        case 'Y':
            // Records the NPC and its actor type in currentNpcId and walkerType before the shop
            // opens, in the direction from field 2 with field 3 as the amount.
            currentNpcId = findActorId(splitField(command, 1));
            walkerType = findSpriteById(currentNpcId).type;
            setNpcState(directionCode(splitField(command, 2).toLowerCase()), parseIntField(command, 3));
            break;

        case 'W':
            // parseIntField returns 0 for a missing field, so a bare "W" waits 1000.
            int duration = parseIntField(command, 1);
            if (duration <= 0)
            {
                duration = 1000;
            }
            showSpeech("", duration);
            break;

        case 'f':
            // Field 1 switches autoRunning on or off; fields 2 and 3 set the gold and experience
            // amounts.
            boolean enabled = parseBoolField(command, 1);
            encounterMinSteps = parseIntField(command, 2);
            expAmount = parseIntField(command, 3);
            if (enabled)
            {
                autoRunning = true;
            }
            else
            {
                autoRunning = false;
            }
            break;

        case 't':
            int actorOffset = parseIntField(command, 1);
            // Counts from the last action sprite: with 3 action sprites and offset 2, the
            // actorList index is 2 + 2 = 4.
            int actorIndex = (actionSprites.size - 1) + actorOffset;
            ((Actor)actorList.get(actorIndex)).state = (byte)directionCode(splitField(command, 2).toLowerCase());
            ((Actor)actorList.get(actorIndex)).mirrorShift = parseIntField(command, 3);
            break;

        case 'j':
            spawnParticles(parseIntField(command, 1), 
                             parseIntField(command, 2), 
                             parseIntField(command, 3), 
                             parseIntField(command, 4), 0, 0, false);
            break;

        case 'M':
            changeScene(splitField(command, 1));
            break;

        case 'V':
            int spriteIndex = 0;
            // Restores hit points to the maximum for every action sprite's type.
            for (spriteIndex = 0; spriteIndex < actionSprites.size; spriteIndex++)
            {
                int slotType = ((Actor)actionSprites.get(spriteIndex)).type;
                hpCurrent[slotType] = maxHealth[slotType];
            }
            break;

        case 'U':
            isBoss = true;
            break;

        case 'r':
            questStep = parseIntField(command, 1);
            break;

        case '{':
            // Starts a fade toward the level in field 1, with the step counter reset to 0.
            fadeLevel = parseIntField(command, 1);
            fadeStep2 = 0;
            fading = true;
            break;

        case 'z':
            extraEnemyCount = parseIntField(command, 1);
            break;

        case 'H':
            if (leaderIndex != 0)
            {
                // With a nonzero leaderIndex, the player's frames are always reloaded. In
                // challenge mode they are cut at 43x47 and moveSpeed becomes 8; otherwise they are
                // cut at 22x39. The type and name are then reset.
                playerSprite.frames = null;
                if (playerSprite.frames == null)
                {
                    if (swordArtActive)
                    {
                        playerSprite.frames = splitImage(resourceLoader.loadImage("/rrr0.i"), 43, 47, -1);
                        playerSprite.moveSpeed = 8;
                    }
                    else
                    {
                        playerSprite.frames = splitImage(resourceLoader.loadImage("/r0.i"), 22, 39, -1);
                    }
                }
                playerSprite.type = 0;
                playerSprite.name = "岳千仇";
            }
            // The room from field 1 is entered whether or not the player was reset above.
            enterRoom(splitField(command, 1));
            break;

        case 'N':
            // Field 1 and field 2 are passed as bytes and field 3 as a flag.
            learnSkill((byte)parseIntField(command, 1), (byte)parseIntField(command, 2), parseBoolField(command, 3));
            break;

        case 'F':
            // Saves autoRunning in autoMode2 and pauses it while the shop is open. Unlike 'Y',
            // this command clears walkerType and currentNpcId.
            autoMode2 = autoRunning;
            if (autoMode2)
            {
                autoRunning = false;
            }
            walkerType = 0;
            currentNpcId = 0;
            setNpcState(directionCode(splitField(command, 1).toLowerCase()), parseIntField(command, 2));
            break;

        case 'D':
            isActive = false;
            // isActive is cleared before the battle scene loads; the field 1 value is read but not
            // used.
            splitField(command, 1);
            loadBattleScene();
            break;

        case '@':
            int amount = parseIntField(command, 1);
            // Adds the amount to money and announces it for 1000.
            money += amount;
            showSpeech(new StringBuffer().append("\u5f97\u5230\uff1a").append(amount).append("\u91d1\u5e01").toString(), 1000);
            break;

        case '`':
            int nameCount = parseIntField(command, 1);
            // Both arrays take the count from field 1; names come from fields 2 onward and
            // storyTypedCounts stays all zero here.
            storyTexts = new String[nameCount];
            storyTypedCounts = new int[nameCount];
            for (int nameIndex = 0; nameIndex < nameCount; nameIndex++)
            {
                storyTexts[nameIndex] = splitField(command, 2 + nameIndex);
            }
            break;

        case 'b':
            int lineCount = parseIntField(command, 1);
            // A count of 0 or less keeps the previous dialog arrays.
            if (lineCount > 0)
            {
                slidePaths = new String[lineCount];
                slideTimes = new int[lineCount];
                
                int fieldOffset = 0;
                for (int lineNo = 0; lineNo < slidePaths.length; lineNo++)
                {
                    slidePaths[lineNo] = splitField(command, fieldOffset + 2);
                    slideTimes[lineNo] = parseIntField(command, fieldOffset + 3);
                    fieldOffset += 2;
                }
            }
            break;

        case 'd':
            setPartyMember(parseIntField(command, 1), parseBoolField(command, 2));
            break;

        case 'e':
            int frameCount = parseIntField(command, 1);
            enemyTypes = new int[frameCount];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
            {
                enemyTypes[frameIndex] = parseIntField(command, 2 + frameIndex);
            }
            break;

        case ';':
            // Ends the script. step only runs lines while gameMode is 3, so no further line runs.
            gameMode = 5;
            scriptLineIndex = scriptLines.size;
            break;

        case 'q':
            weatherMode = parseIntField(command, 1);
            weatherParticleCount = parseIntField(command, 2);
            // A weatherMode of 1 loads the rain pair and any larger value loads the snow pair; 0 or
            // less keeps the previous weatherImages.
            if (weatherMode > 0)
            {
                if (weatherMode == 1)
                {
                    weatherImages = new Image[2];
                    weatherImages[0] = resourceLoader.loadImage("/rain1.i");
                    weatherImages[1] = resourceLoader.loadImage("/rain2.i");
                }
                else
                {
                    weatherImages = new Image[2];
                    weatherImages[0] = resourceLoader.loadImage("/snow1.i");
                    weatherImages[1] = resourceLoader.loadImage("/snow2.i");
                }
            }
            break;

        case '=':
            startEvent(parseIntField(command, 1), parseIntField(command, 2), parseIntField(command, 3));
            break;

        case ':':
            countdownLimit = parseIntField(command, 1);
            // Field 1 selects the dialog index, the dialog step restarts at 0 and field 2 sets
            // countdownActive.
            boolean busyFlag = parseBoolField(command, 2);
            countdownTicks = 0;
            if (busyFlag)
            {
                countdownActive = true;
            }
            else
            {
                countdownActive = false;
            }
            break;

        case '7':
            autoWalkKey = parseIntField(command, 1);
            // Field 1 goes to autoWalkKey and automatic walking is switched on.
            autoWalk = true;
            break;

        case '<':
            // Fields 1 to 8 go straight to addSprite; field 2 is turned into a direction code
            // first.
            addSprite(parseIntField(command, 1), directionCode(splitField(command, 2).toLowerCase()), parseIntField(command, 3), parseIntField(command, 4), parseBoolField(command, 5), parseBoolField(command, 6), splitField(command, 7), splitField(command, 8));
            break;

        case '^':
            setPortrait(parseIntField(command, 1), splitField(command, 2), parseIntField(command, 3), parseIntField(command, 4), parseIntField(command, 5), parseIntField(command, 6), parseIntField(command, 7));
            break;

        case '8':
            // Assignment: name = value, or name = a <op> b
            String[] operators = { "+", "-", "*", "/", "%" };
            int operatorIndex = -1;
            // Parses "8name = value" or "8name = a op b". For "8gold = gold + 5" with gold at 10,
            // the target is "gold", '+' is the first operator found, leftVal is 10, rightVal is
            // parseInt("5") = 5, and gold becomes 15.
            String expression = command.substring(1, command.length());
            int targetIndex = findVariableIndex(substringField(expression, 1, "=").trim());
            int equalSignPos = expression.indexOf(61);
            int operatorPos = 0;
            // Operators are tried in the order + - * / %, and the first one present anywhere in
            // the text is the one applied.
            for (int i = 0; i < operators.length; i++)
            {
                operatorPos = expression.indexOf(operators[i]);
                if (operatorPos >= 0)
                {
                    operatorIndex = i;
                    break;
                }
            }
            
            if (operatorIndex >= 0)
            {
                String leftText = expression.substring((equalSignPos + 1), operatorPos).trim();
                String rightText = expression.substring(operatorPos + 1, expression.length()).trim();
                int leftVal = 0;
                int rightVal = 0;
                // A name that is unknown or holds 0 falls back to reading the text as a number,
                // which also gives 0 for a name.
                if ((leftVal = getVariableValue(leftText)) == 0)
                {
                    leftVal = parseInt(leftText);
                }
                if ((rightVal = getVariableValue(rightText)) == 0)
                {
                    rightVal = parseInt(rightText);
                }
                int result = 0;
                switch (operatorIndex)
                {
                case 0:
                    result = leftVal + rightVal;
                    break;

                case 1:
                    result = leftVal - rightVal;
                    break;

                case 2:
                    result = leftVal * rightVal;
                    break;

                case 3:
                    if (rightVal != 0)
                    {
                        result = leftVal / rightVal;
                    }
                    else
                    {
                        // Dividing by zero only logs a message, and the target is then set to 0.
                        System.out.println("cmd error!");
                    }
                    break;

                case 4:
                    if (rightVal != 0)
                    {
                        result = leftVal % rightVal;
                    }
                    else
                    {
                        System.out.println("cmd error!");
                    }
                    break;
                }
                // The target is looked up again by its name from variableNames.
                setVariable(variableNames[targetIndex], result);
            }
            else
            {
                String valueText = expression.substring(equalSignPos + 1, expression.length()).trim();
                // Plain assignment: a known variable name copies that variable, and anything else
                // is read as a decimal number, with 0 when it fails to parse.
                if (findVariableIndex(valueText) >= 0)
                {
                    setVariable(variableNames[targetIndex], getVariableValue(valueText));
                }
                else
                {
                    setVariable(variableNames[targetIndex], parseInt(valueText));
                }
            }
        break;

        case '>':
            String direction = splitField(command, 1).toLowerCase();
            // Turns the player to the direction named in field 1.
            playerSprite.setState(directionCode(direction));
            break;

        case '}':
            // Field 1 is the image name, field 2 the x value and field 3 the y value.
            addSprite(splitField(command, 1), parseIntField(command, 2), parseIntField(command, 3));
            break;

        case '4':
            int speechTime = parseIntField(command, 2);
            showSpeech(splitField(command, 1), speechTime);
            // Field 3 decides whether the background is cleared for this speech.
            clearBackground = parseBoolField(command, 3);
            break;

        case '0':
            initMap(parseIntField(command, 1), parseIntField(command, 2));
            break;

        case '1':
            String speaker = splitField(command, 1);
            String message = splitField(command, 2);
            parseIntField(command, 3);
            // Shows the message. It then stores the speaker's unit index and actor type in
            // lastSetVar and lastSetValue, and field 3 in fadeStep.
            showMessage(speaker, message);
            int charId = findActorId(splitField(command, 1));
            Actor speakerActor = findSpriteById(charId);
            lastSetVar = charId;
            lastSetValue = speakerActor.type;
            fadeStep = parseIntField(command, 3);
            break;

        case '2':
            changeScreen(parseIntField(command, 1));
            break;

        case '3':
            enterLevel(splitField(command, 1), splitField(command, 2));
            break;

        case '|':
            int menuType = parseIntField(command, 1);
            if (menuType == 1)
            {
                // Type 1 opens the system menu; any other value opens the confirm menu.
                openSmsConfirmMenu();
            }
            else
            {
                openConfirmMenu();
            }
            break;

        case '9':
            // Field 1 is a condition and field 2 an optional label. When the condition is true,
            // the script jumps to the label. When it is false and a label is given, the next line
            // runs as usual.
            if (checkCondition(splitField(command, 1)))
            {
                seekLabel(splitField(command, 2));
            }
            else if (splitField(command, 2).length() > 0)
            {
                return;
            }
            else
            {
                // Skip forward up to the next "a" line
                for (int lineIndex = scriptLineIndex; lineIndex < scriptLines.size; lineIndex++)
                {
                    if (((String)scriptLines.get(lineIndex)).compareTo("a") == 0)
                    {
                        break;
                    }
                    else
                    {
                        scriptLineIndex++;
                    }
                }
            }
            return;

        default:
            System.out.println("CER");
            break;
	case '5':
		int slot = parseIntField(command, 1);
		boolean pressed = parseBoolField(command, 2);
		if (pressed)
		{
			// Field 2 decides whether the key slot in field 1 is held or released.
			unlockFlags[slot] = true;
		}
		else
		{
			unlockFlags[slot] = false;
		}
                break;

	case '6':
		heroName = errorMessage;
		gameMode = 5;
		loadScript(eventScript, splitField(command, 1));
		scriptLineIndex = -1;
                break;

        case 'y':
            // Drops the first arm image set and asks the VM to collect garbage.
            armImages[0] = null;
            System.gc();
            break;

        }
    }

    /**
     * Appends one entry to the three sprite arrays; the image comes from eventScript.
     */
    private void addSprite(String spriteName, int x, int y)
    {
        spriteImages[spriteCount] = eventScript.loadImage(spriteName);
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteCount++;
    }

    /**
     * "u_l" gives 5, "u_r" 6, "d_l" 7 and "d_r" 8. Any other text also gives 7. The match is
     * exact, so callers lowercase the text first.
     */
    private static int directionCode(String direction)
    {
        int code = 7;
        if (direction.compareTo("u_l") == 0)
        {
            code = 5;
        }
        else if (direction.compareTo("u_r") == 0)
        {
            code = 6;
        }
        else if (direction.compareTo("d_l") == 0)
        {
            code = 7;
        }
        else if (direction.compareTo("d_r") == 0)
        {
            code = 8;
        }
        return code;
    }

    /**
     * Evaluates one comparison such as "gold]100". The left side must be a variable name, and an
     * unknown name reads as 0. The right side is a variable or a decimal literal. With no operator
     * the result is false.
     */
    private boolean compareExpression(String expression)
    {
        int leftVal = 0;
        int rightVal = 0;
        int operatorPos = 0;
        String[] operators = { "<", "=", ">", "!", "]", "[" };
        int operatorIndex = 0;
        
        // Operators are tried in list order, not by their position in the text, and the first one
        // present is used.
        for (int i = 0; i < operators.length; i++)
        {
            operatorPos = expression.indexOf(operators[i]);
            if (operatorPos >= 0)
            {
                operatorIndex = i;
                break;
            }
        }
        if (operatorPos < 0)
        {
            return false;
        }
        leftVal = getVariableValue(expression.substring(0, operatorPos));
        String rightText = expression.substring(operatorPos + 1, expression.length());
        rightVal = getVariableValue(rightText);
        // A right side that is unknown or whose variable holds 0 is read as a number instead; a
        // name then parses to 0, so the result is the same.
        if (getVariableValue(rightText) == 0)
        {
            rightVal = parseInt(expression.substring(operatorPos + 1, expression.length()));
        }
        // ']' means ">=" and '[' means "<="
        switch (operatorIndex)
        {
        // With gold at 120, "gold]100" matches index 4 and returns 120 >= 100, which is true.
        case 0:
            if (leftVal < rightVal)
            {
                return true;
            }
            return false;

        case 1:
            if (leftVal == rightVal)
            {
                return true;
            }
            return false;

        case 2:
            if (leftVal > rightVal)
            {
                return true;
            }
            return false;

        case 3:
            if (leftVal != rightVal)
            {
                return true;
            }
            return false;

        case 4:
            if (leftVal >= rightVal)
            {
                return true;
            }
            return false;

        case 5:
            if (leftVal <= rightVal)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Supports a single "&&" or "||" joining two comparisons; when both appear, the split is made
     * at "&&".
     */
    private boolean checkCondition(String condition)
    {
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String leftExpr = "";
        String rightExpr = "";
        // An operator at position 0 is not treated as a join, because the tests need an index
        // greater than 0.
        if (andIndex > 0 || orIndex > 0)
        {
            int opIndex = andIndex > 0 ? andIndex : orIndex;
            // The character just before the operator is dropped, so a space is expected there.
            // "a>1 && b<2" splits into "a>1" and "b<2".
            leftExpr = condition.substring(0, opIndex - 1).trim();
            rightExpr = condition.substring(opIndex + 2, condition.length()).trim();
        }
        if (andIndex > 0)
        {
            if (compareExpression(leftExpr) && compareExpression(rightExpr))
            {
                return true;
            }
            return false;
        }
        if (orIndex > 0)
        {
            if (!compareExpression(leftExpr) && !compareExpression(rightExpr))
            {
                return false;
            }
            return true;
        }
        return compareExpression(condition);
    }

    /**
     * Searches from the first line for "label:" without regard to case and sets scriptLineIndex
     * to that line, so step runs the line after it next. If the label is not found, the index does
     * not change. runCommand skips label lines.
     */
    private static void seekLabel(String label)
    {
        int lineIndex = 0;
        do
        {
            if (lineIndex >= scriptLines.size)
            {
                break;
            }
            String line = ((String)scriptLines.get(lineIndex)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(new StringBuffer().append(label).append(":").toString()) == 0)
            {
                scriptLineIndex = lineIndex;
                break;
            }
            lineIndex++;
        }
        while (true);
    }

    /**
     * Returns the case-insensitive position of the name among the first recordSize variableNames, or
     * -1 when it is not there.
     */
    private int findVariableIndex(String variableName)
    {
        for (int index = 0; index < recordSize; index++)
        {
            if (variableNames[index].toLowerCase().toString().compareTo(variableName.toLowerCase()) == 0)
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns 0 for an unknown name, so an unknown name reads the same as a variable that holds 0.
     */
    private int getVariableValue(String variableName)
    {
        for (int index = 0; index < recordSize; index++)
        {
            if (variableNames[index].toLowerCase().compareTo(variableName.toLowerCase()) == 0)
            {
                return variableValues[index];
            }
        }
        return 0;
    }

    /**
     * Drops the command character, trims the rest and adds a ',' so the last field also ends with
     * a separator. For "3town, img", field 2 is " img", with its space kept. Returns null when
     * nothing follows the command character or when extraction throws.
     */
    private static String splitField(String command, int fieldNo)
    {
        try
        {
            String body = new String(command.substring(1, command.length()).trim());
            if (body.length() <= 0)
            {
                return null;
            }
            String padded = new StringBuffer().append(body).append(",").toString();
            return substringField(padded, fieldNo, ",");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * True only for "true" in any case; a missing field makes the null dereference throw, and the
     * catch returns false.
     */
    private boolean parseBoolField(String command, int fieldNo)
    {
        try
        {
            if (splitField(command, fieldNo).toLowerCase().compareTo("true") != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * A field that names a variable gives that variable's value; otherwise it is parsed as
     * decimal. Any failure, including a missing field, gives 0.
     */
    private int parseIntField(String command, int fieldNo)
    {
        int value = 0;
        try
        {
            String field = splitField(command, fieldNo).trim();
            if (findVariableIndex(field) >= 0)
            {
                value = getVariableValue(field);
            }
            else
            {
                value = parseInt(field);
            }
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * Runs at most one script line per call, and only while gameMode is 3.
     */
    private void step()
    {
        if (gameMode == 3)
        {
            if (scriptLineIndex < scriptLines.size)
            {
                runCommand((String)scriptLines.get(scriptLineIndex));
                scriptLineIndex++;
            }
            else
            {
                // Past the last line, the script ends: the mode becomes 5, the lines are released
                // and entryIndex is reset.
                gameMode = 5;
                scriptLines.clear();
                entryIndex = 0;
                System.gc();
            }
            return;
        }
    }

    private static void setGameMode(int mode)
    {
        gameMode = mode;
    }

    /**
     * Returns field number index, counting from 1, between separators. For ("a,b,c", 2, ","),
     * start is 2 and end is 3, giving "b".
     */
    private static String substringField(String text, int index, String sep)
    {
        int start = indexOfField(text, index, sep);
        int end = lastIndexOfField(text, index, sep);
        return new String(text.substring(start, end));
    }

    /**
     * Returns the offset just after separator number fieldNo-1, or -1 when there are fewer
     * separators; field 1 always starts at 0. In "a,b,c" field 3 starts after the comma at 3, so
     * the result is 4.
     */
    private static int indexOfField(String text, int fieldNo, String sep)
    {
        int pos = 0;
        if (fieldNo == 1)
        {
            return 0;
        }
        int count = 1;
        do
        {
            pos = text.indexOf(sep, pos);
            count++;
            if (pos == -1)
            {
                return -1;
            }
            pos += sep.length();
        }
        while (count != fieldNo);
        return pos;
    }

    /**
     * Returns the offset of separator number fieldNo, or the text length when the text has fewer
     * separators than that.
     */
    private static int lastIndexOfField(String text, int fieldNo, String sep)
    {
        int count = 0;
        int fromIndex = 0;

        while (true)
        {
            int pos = text.indexOf(sep, fromIndex);
            count++;
            if (pos == -1)
            {
                return text.length();
            }
            if (count == fieldNo)
            {
                return pos;
            }
            fromIndex = pos + sep.length();
        }
    }

    /**
     * Decimal parse through Integer.valueOf; null or non-numeric text gives 0.
     */
    private static int parseInt(String text)
    {
        try
        {
            return Integer.valueOf(text).intValue();
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into chars. A lead byte with 0x80 set and 0x20
     * clear starts a 2-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. With 0x20 set it takes 3
     * bytes and uses the low 4 bits of the lead.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length)
    {
        // Every sequence yields at most one char, so length * 2 leaves spare room.
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        try
        {
            while (pos < length) 
            {
                int ch = bytes[pos + offset] & 0xff;
                if ((ch & 0x80) != 0) 
                {
                    if ((ch & 0x20) != 0) 
                    {
                        int high = (ch & 0xf) << 12 | (bytes[(pos + 1 + offset)] & 0x3f) << 6;
                        ch = high | bytes[(pos + 2 + offset)] & 0x3f;
                        pos += 3;
                    } 
                    else 
                    {
                        ch = (ch & 0x1f) << 6 | bytes[(pos + 1 + offset)] & 0x3f;
                        pos += 2;
                    }
                } 
                else 
                {
                    pos++;
                }
                chars[count++] = (char)ch;
                continue;
            }
        } 
        catch (Exception exception) {}
        return new String(chars, 1, count - 1);
    }

    public static int readInt(byte[] bytes)
    {
        // Big-endian: {0, 0, 1, 2} gives 256 + 2 = 258.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    /**
     * Pushes one direction for each entry of actor.actionCodes: the entry itself when canMove
     * allows it, otherwise direction 1.
     */
    private void moveActor(Actor actor)
    {
        for (int index = 0; index < actor.actionCodes.length; index++)
        {
            if (canMove(actor))
            {
                pushActor(actor, actor.actionCodes[index]);
            }
            else
            {
                pushActor(actor, (byte) 1);
            }
        }

    }

    private static void chooseDirection(Actor actor)
    {
        // Distance from the spawn point per axis, in moveSpeed steps. With moveSpeed 4 and posX 12
        // past spawnX, stepsX is 3, which lies in 1..4, so a diagonal is chosen.
        int stepsX = Math.abs(actor.posX - actor.spawnX) / actor.moveSpeed;
        int stepsY = Math.abs(actor.posY - actor.spawnY) / actor.moveSpeed;
        if (stepsX <= actor.moveSpeed && stepsX > 0 || stepsY <= actor.moveSpeed && stepsY > 0)
        {
            // Right of and below spawn gives 5, left and above 8, left and below 6, right and
            // above 7. If either axis equals the spawn value, no state is set.
            if (actor.posX > actor.spawnX && actor.posY > actor.spawnY)
            {
                actor.setState(5);
            }
            else if (actor.posX < actor.spawnX && actor.posY < actor.spawnY)
            {
                actor.setState(8);
            }
            else if (actor.posY > actor.spawnY && actor.posX < actor.spawnX)
            {
                actor.setState(6);
            }
            else if (actor.posY < actor.spawnY && actor.posX > actor.spawnX)
            {
                actor.setState(7);
            }
        }
    }

    /**
     * Draws a bordered panel. With on set, it first clamps the size to at least 8x16 and fills an
     * inset rectangle 3 pixels in with the current tint. With on clear, the size is not clamped,
     * so a panel 8 or smaller skips its sides and corners.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean on)
    {
        if (on)
        {
            if (w < 8)
            {
                w = 8;
            }
            if (h < 16)
            {
                h = 16;
            }
            argbColor = (alphaChannel * 0x1000000) + (redChannel * 0x10000) + (greenChannel * 0x100) + blueChannel;
            Draw.fillAlphaRect(g, argbColor, x + 3, y + 3, w - 6, h - 6, false);
        }
        // Clips to the top and bottom edge strip; tiles start 4 pixels in, and w / width + 1 tiles
        // cover the width with the overflow clipped.
        g.setClip(x - 3, y, w - 4, h);
        int tile = 0;
        do
        {
            if (tile >= w / panelImages[1].getWidth() + 1)
            {
                break;
            }
            Draw.drawImage(g, panelImages[1], x + panelImages[1].getWidth() * tile + 4, y);
            Draw.drawImage(g, panelImages[7], x + panelImages[1].getWidth() * tile + 4, y + h - panelImages[7].getHeight());
            tile++;
        }
        while (true);
        if (w > 8 && h > 8)
        {
            // The side edges are clipped 3 pixels in from the top and bottom so that they do not
            // overdraw the corners.
            g.setClip(x, y + 3, w, h - 6);
            for (tile = 0; tile < h / panelImages[3].getHeight() + 1; tile++)
            {
                Draw.drawImage(g, panelImages[3], x, y + panelImages[3].getHeight() * tile);
                Draw.drawImage(g, panelImages[5], (x + w) - panelImages[5].getWidth(), y + panelImages[5].getHeight() * tile);
            }

        }
        if (w > 8 && h > 8)
        {
            // The clip is reset to the full screen before the corners are drawn, and it stays that
            // way after this method returns.
            g.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
            Draw.drawImage(g, panelImages[0], x, y);
            Draw.drawImage(g, panelImages[2], (x + w) - panelImages[2].getWidth(), y);
            Draw.drawImage(g, panelImages[6], x, (y + h) - panelImages[6].getHeight());
            Draw.drawImage(g, panelImages[8], (x + w) - panelImages[8].getWidth(), (y + h) - panelImages[8].getHeight());
        }
    }

    // Splits '|'-separated text into alternating keys and labels
    private static void splitPairs(String fileName, String[] keys, String[] textLabels)
    {
        // eventScript is tried first, and resourceLoader is used when eventScript is null or has
        // no such text.
        String text = null;
        if (eventScript != null)
        {
            text = eventScript.getText(fileName);
        }
        if (text == null)
        {
            text = resourceLoader.getText(fileName);
        }
        int fieldCount = 0;
        int start = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) == '|')
            {
                // Even-numbered fields go to keys and odd ones to textLabels, both at fieldCount /
                // 2: "k1|v1|k2|v2|" fills keys[0], textLabels[0], keys[1] and textLabels[1]. Text
                // after the last '|' is ignored, and the caller must size both arrays.
                if (fieldCount % 2 == 0)
                {
                    keys[fieldCount / 2] = new String(text.substring(start, pos));
                }
                else
                {
                    textLabels[fieldCount / 2] = new String(text.substring(start, pos));
                }
                fieldCount++;
                start = pos + 1;
            }
        }

    }


    /*
     * Holds the shared state and helper routines of a tile-based role-playing game: map drawing into a
     * back buffer, the follower trail, party membership, battle targeting and turn order, particle
     * effects, and the pause, settings, item, skill, shop and purchase menus. Each open method builds
     * a ListMenu and sets screenState, which selects the screen that later input and painting handle.
     * Battle helpers share battleParty, battleEnemies, turnQueue and targetIndex. Player-tracking
     * arrays are indexed by role id, not by party position. Item, skill and enemy statistics are read
     * from packed byte tables through the value accessors.
     */
  /**
   * One flag per tracked key.
   */
  public static byte moveSpeedFast = 20;
  public static byte moveSpeedFaster = 30;
  public static byte moveSpeedFastest = 50;
  static final String[] SHOP_ITEMS = {"购买辅助技能", "购买战斗法术",
      "购买终极必杀", "购买经验倍增"};
  static final String[] FIGHT_SKILLS = {"灵动八方", "天女散花", "神龙九转", "迷雾沉云", "血杀功", "返回"};
  static final String[] DEATH_OPTIONS = {"即时复活", "退出游戏"};
  static final String[] SHOP_ACTIONS = {"购买", "说明", "返回"};
  int animationFrame;
  int animationTimer;
  int gaugeMax = 100;
  boolean dialogDone;
  public static int red = 0;
  public static int green = 0;
  public static int blue = 0;
  /**
   * Flat tables of 16-bit values, valueSize bytes each, laid out row by row with enemyColumns,
   * itemColumns or skillColumns values per row.
   */
  static byte[] enemyData;
  static byte enemyColumns = 18;
  static byte valueSize = 2;
  static byte itemColumns = 10;
  static byte skillColumns = 6;
  static final String[] PAUSE_ITEMS = {"继续游戏", "保存游戏", "游戏设置", "返回主菜单"};
  static final String[] SETTINGS_ITEMS = {
      "红：", "绿：", "蓝：", "音效：", "恢复默认值"};
  static Image numberImage;
  static Image sliderImage;
  Image pictureImage;
  /**
   * Filled lazily; collectArmorIcons replaces iconSets[1] with the sliced icon sheet the first
   * time it needs it.
   */
  static PackedArchive mapPack;
  static PackedArchive commonPack;
  static ObjectList actors = new ObjectList(30);
  static ObjectList party = new ObjectList(3);
  static Actor[] battleParty;
  static Actor[] battleEnemies;
  static boolean selectingTarget;
  public static String[] itemDescriptions;
  // Recent player positions (x, y, direction) that followers walk along
  int[][] trail = new int[16][3];
  /**
   * Maps item menu rows to item ids; -1 marks an empty row.
   */
  static byte[] itemSlots;
  byte itemColumn = 1;
  ListMenu settingsMenu;
  ListMenu pauseMenu;
  ListMenu targetMenu;
  ListMenu smsConfirmMenu;
  ListMenu itemMenu;
  ListMenu reviveMenu;
  ListMenu shopMenu;
  ListMenu shopActionMenu;
  ListMenu fightSkillMenu;
  int drawnTileX;
  int drawnTileY;
  public int tilesetColumns;
  int srcX;
  int srcY;
  int destX;
  int destY;
  /**
   * Both layers are indexed [tileX][tileY], and tile id 0 means nothing is drawn there.
   */
  byte[][] groundLayer;
  byte[][] objectLayer;
  /**
   * Holds battleParty indices in acting order; turnQueueEnd is the index of the last occupied
   * entry, so -1 means the queue is empty.
   */
  public int[] turnQueue;
  public int turnQueueEnd = -1;
  /**
   * -1 means no target is highlighted; selectFirstEnemy only searches when it is -1.
   */
  public static int[] actionGauge;
  public int playerTileX;
  public int playerTileY;
  public int playerDirection;
  public ObjectList particles = new ObjectList(20);
  /**
   * Skill ids per role; only entries 0 through lastSkillSlot[role] are valid, and lastSkillIndex
   * -1 means no skills.
   */
  public byte[][] learnedSkills = new byte[3][5];
  public byte pictureTimer;
  public boolean pictureShown = false;
  public static Image portraitImage;
  public boolean[] hasActed;
  boolean targetAll;
  static final String[] SMS_CONFIRM = {"发送短信吧", "还是算了吧"};
  ListMenu packMenu;
  static final String[] PACK_ITEMS = {"补血8个/", "补蓝8个/", "全补5个/", "终极必杀1次/"};

  // Table rows hold 16-bit big-endian values; the first value of each row is skipped.
  private static int getItemValue(int row, int column) {
    // Worked offset for row 2, column 1: 10*2*2 + 1*2 + 2 = 44, so the result is itemData[44] as
    // the signed high byte and itemData[45] masked to 0..255 as the low byte; & binds tighter than
    // |, so only the low byte is masked.
    return (itemData[itemColumns * row * valueSize + column * valueSize + 1 * valueSize] << 8) |
            itemData[itemColumns * row * valueSize + column * valueSize + 1 * valueSize + 1] & 0xFF;
  }

  private static int getSkillValue(int row, int column) {
    return skillData[skillColumns * row * valueSize + column * valueSize + valueSize] << 8 |
            (skillData[skillColumns * row * valueSize + column * valueSize + valueSize + 1] & 0xFF);
  }

  private static int getEnemyValue(int row, int column) {
    return (spriteData[enemyColumns * row * valueSize + column * valueSize + valueSize] << 8) |
            spriteData[enemyColumns * row * valueSize + column * valueSize + valueSize + 1] & 0xFF;
  }

  /**
   * The party branch tests the skill id at the selected skillMenu position: id 1 means every
   * member was highlighted, so all are cleared; otherwise only the member at selectedTarget is.
   * With groupTarget, the enemy side likewise clears every enemy. Resetting selectedTarget to -1 lets
   * selectFirstEnemy search again.
   */
  private void clearTargetSelection(boolean partySide) {
    if (partySide) {
      if (roleSkills[partyUnits[partyQueue[0]].type][skillMenu.getSelectedIndex()] == 1) {
        for (int i = 0; i < partyUnits.length; i++) {
          partyUnits[i].hasSign = false;
        }
      } else {
        partyUnits[selectedTarget].hasSign = false;
      }
    } else if (groupTarget) {
      for (int i = 0; i < enemyMembers.length; i++) {
        enemyMembers[i].hasSign = false;
      }
    } else {
      enemyMembers[selectedTarget].hasSign = false;
    }
    selectedTarget = -1;
  }

  private void selectFirstEnemy() {
    if (selectedTarget == -1) {
      inputLocked = true;
      boolean searching = true;
      int i = 0;
      // The search wraps back to index 0 and stops only at a living enemy, so at least one enemy
      // must be alive.
      while (searching) {
        if (!enemyMembers[i].dead) {
          enemyMembers[i].hasSign = true;
          selectedTarget = i;
          searching = false;
        } else {
          i++;
          if (i > enemyMembers.length - 1) {
            i = 0;
          }
        }
      }
      battleMenu2.enabled = false;
      battleMenu2.activate();
      inputLocked = false;
    }
  }

  private void resetPlayerPosition() {
    // Converts tile coordinates to pixels, e.g. tile (3,5) with 16-pixel tiles gives (48,80).
    // Every trail entry is overwritten so that followers start on the player instead of walking
    // from old positions.
    int x = cursorTileX * tileWidth;
    int y = cursorTileY * tileHeight;
    for (int i = 0; i < 16; i++) {
      playerTrail[i][0] = x;
      playerTrail[i][1] = y;
      playerTrail[i][2] = cursorDir;
    }
    playerSprite.posX = x;
    playerSprite.posY = y;
    repaint();
  }

  private void openSettingsMenu() {
    colorMenu = new ListMenu(null, SETTINGS_ITEMS, 0, 0, 5, 1, 76);
    // The sound label is synced before the menu is centred. The fixed width of 115 is set
    // afterwards, so the centring still uses the width of 76.
    updateSoundLabel();
    colorMenu.centerHorizontally();
    colorMenu.centerVertically();
    colorMenu.cellWidth = 115;
    colorMenu.activate();
    screenState = 75;
  }

  private static void drawColorBars(Graphics graphics, int left, int top) {
    int shade = 0, value = 0, barY, barX;
    for (int channel = 0; channel < 3; channel++) {
      barX = left;
      barY = top + channel * 20;
      // Shades 0..248 in steps of 8 give 32 strips 2 pixels wide, so each bar is 64 pixels long;
      // bars are 20 pixels apart.
      for (shade = 0; shade < 255; shade += 8) {
        switch (channel) {
          case 0:
            graphics.setColor(shade, 0, 0);
            value = redChannel;
            break;
          case 1:
            graphics.setColor(0, shade, 0);
            value = greenChannel;
            break;
          case 2:
            graphics.setColor(0, 0, shade);
            value = blueChannel;
            break;
          default:
            break;
        }
        graphics.fillRect(barX, barY, 2, 8);
        barX += 2;
      }
      // The slider tracks the channel value at the same scale: value 128 gives 128/8*2 = 32, so it
      // is drawn at left+30, centred over that strip. 16|4 is the MIDP TOP|LEFT anchor.
      graphics.drawImage(adImage, left + (value / 8) * 2 - 2, barY - 2, 16 | 4);
    }
  }

  private void moveTargetCursor(Actor[] targets, int key) {
    // Does nothing until a target is highlighted. Key -1 steps backwards and -2 forwards, both
    // wrapping around the array and skipping dead actors; if the current target is the only living
    // one, the cursor lands back on it.
    if (selectedTarget >= 0) {
      switch (key) {
        case -1:
          targets[selectedTarget].hasSign = false;
          boolean searching = true;
          while (searching) {
            selectedTarget--;
            if (selectedTarget < 0) {
              selectedTarget = targets.length - 1;
            }
            if (!(targets[selectedTarget].dead)) {
              targets[selectedTarget].hasSign = true;
              searching = false;
            }
          }
          break;
        case -2:
          targets[selectedTarget].hasSign = false;
          searching = true;
          while (searching) {
            selectedTarget++;
            if (selectedTarget > targets.length - 1) {
              selectedTarget = 0;
            }
            if (!(targets[selectedTarget].dead)) {
              targets[selectedTarget].hasSign = true;
              searching = false;
            }
          }
          break;
        default:
          break;
      }
    }
  }

  public final void spawnParticles(int x, int y, int count, int maxDelay, int mode, int lifetime, boolean healEffect) {
    String[] paths;
    if (healEffect) {
      paths = new String[]{"/h1.i", "/h2.i"};
    } else {
      paths = new String[]{"/b1.i", "/b2.i", "/b3.i"};
    }
    ParticleSystem particleSystem;
    // Mode 0 uses one randomly chosen image with purely vertical gravity; any other mode hands the
    // system every image in the set.
    if (mode == 0) {
      // The remainder lies in -(length-1)..(length-1), so Math.abs yields a valid index.
      int index = Math.abs(random.nextInt() % paths.length);
      particleSystem = new ParticleSystem(resourceLoader.loadImage(paths[index]), count,
              lifetime);
      particleSystem.setGravity(0, 4);
    } else {
      Image[] images = new Image[paths.length];
      for (int i = 0; i < images.length; i++) {
        images[i] = resourceLoader.loadImage(paths[i]);
      }
      particleSystem = new ParticleSystem(images, count, lifetime);
      particleSystem.setGravity(2, 2);
    }
    int velocityX = 0;
    int velocityY = 0;
    int delay = 0;
    for (int i = 0; i < count; i++) {
      if (!healEffect) {
        // The remainder gives horizontal speeds of -19..19. Burst particles always get a vertical
        // speed of zero or less, which moves them up the screen, while heal particles can go
        // either way. maxDelay must not be zero or the remainder throws.
        velocityX = random.nextInt() % 20;
        velocityY = -1 * Math.abs(random.nextInt() % 20);
        delay = Math.abs(random.nextInt() % maxDelay);
      } else {
        velocityX = random.nextInt() % 20;
        velocityY = random.nextInt() % 20;
        delay = Math.abs(random.nextInt() % maxDelay);
      }
      particleSystem.addParticle(i, x, y, velocityX, velocityY, delay);
    }
    effectList.add(particleSystem);
  }

  // Removes the actor at the head of the turn queue after it has acted
  private void dequeueActor() {
    // awaitingCommand and partyGauge are indexed by role id, so the queue entry is mapped through
    // partyUnits first. Precondition: partyQueueEnd >= 0.
    partyUnits[partyQueue[0]].hasSign = false;
    awaitingCommand[partyUnits[partyQueue[0]].type] = true;
    partyGauge[partyUnits[partyQueue[0]].type] = 0;
    // Shifts the queue left, e.g. [2,0,-1] with end 1 becomes [0,-1,-1] with end 0.
    for (int i = 0; i < partyQueueEnd; i++) {
      partyQueue[i] = partyQueue[i + 1];
    }
    partyQueue[partyQueueEnd] = -1;
    partyQueueEnd--;
  }

  private String[] buildSkillList(int index, int source) {
    byte roleId;
    // Source 0 reads the overworld party list; any other source reads partyUnits.
    if (source == 0) {
      roleId = ((Actor) actionSprites.get(index)).type;
    } else {
      roleId = partyUnits[index].type;
    }
    byte lastIndex = lastSkillSlot[roleId];
    String[] list = null;
    // The list gets one extra trailing entry for learning skills, e.g. lastIndex 2 gives four
    // entries. With no skills (lastIndex -1) null is returned.
    if (lastIndex >= 0) {
      list = new String[lastIndex + 1 + 1];
      for (int i = 0; i < lastIndex + 1; i++) {
        list[i] = skillNames[roleSkills[roleId][i]];
      }
      list[lastIndex + 1] = "学习技能";
    }
    return list;
  }

  private void openSkillMenu(int index, int source) {
    String[] list = buildSkillList(index, source);
    skillMenu = new ListMenu(null, list, 20, Draw.screenHeight - 108, 4, 1, 74);
    skillMenu.activate();
    skillMenu.enabled = true;
    screenState = 32;
    // Opening from the overworld party (source 0) records which member was chosen and replaces the
    // battle state 32 with 37.
    if (source == 0) {
      skillMenu.topOffset = 24;
      skillMenu.centerVertically();
      skillMenu.centerHorizontally();
      currentPage = index;
      screenState = 37;
    }
  }

  private void openItemMenu() {
    bannerImage = resourceLoader.loadImage("/num.i");
    infoMenu2 = buildMenu();
    infoMenu2.originY = Draw.originY;
    infoMenu2.captions = wrapText(" ", Draw.screenWidth - 40);
    infoMenu2.activate();
    infoMenu2.wrapAround = true;
    // returnState remembers which screen to return to when the item menu closes.
    returnState = screenState;
    screenState = 23;
  }

  private void drawItemMenu(Graphics graphics) {
    drawPanel(graphics, Draw.originX, Draw.originY, 128, 138, true);
    infoMenu2.paint(graphics);
    if (availableItemIndex[infoMenu2.getSelectedIndex()] >= 0) {
      graphics.drawString(ITEM_NAMES[availableItemIndex[infoMenu2.getSelectedIndex()]], Draw.originX + 5,
              Draw.originY + 5, 16 | 4);
      String[] lines = wrapText(ARMOR_DESCS[availableItemIndex[infoMenu2.getSelectedIndex()]], 100);
      for (int i = 0; i < lines.length; i++) {
        graphics.drawString(lines[i], Draw.originX + 10, Draw.originY + 80 + i * 20, 16 | 4);
      }
    }
  }

  private void setPartyMember(int memberId, boolean join) {
    int slot;
    if (join) {
      // findSlot with source 1 searches actors and with source 0 searches party. An unknown member
      // is ignored silently.
      if ((slot = findSlot(memberId, 1)) < 0) {
        return;
      }
      Actor actor;
      (actor = (Actor) actorList.get(slot)).onRight = true;
      int size;
      if ((size = actionSprites.size) > 1) {
        // Keep the party ordered by role id
        if (((Actor) actionSprites.get(size - 1)).type > actor.type) {
          Actor last = (Actor) actionSprites.get(size - 1);
          actionSprites.remove(size - 1);
          actionSprites.add(actor);
          actionSprites.add(last);
        } else {
          actionSprites.add(actorList.get(slot));
        }
      } else {
        actionSprites.add(actorList.get(slot));
      }
      // Only members 1 and 2 have script variables: 2 while they are in the party, 0 after they
      // leave.
      if (memberId != 1) {
        if (memberId == 2) {
          setVariable("R2", 2);
        }
      } else {
        setVariable("R1", 2);
      }
    } else {
      if ((slot = findSlot(memberId, 0)) < 0) {
        return;
      }
      // The member is removed from party by its party slot, then looked up again in actors to
      // clear its flags.
      actionSprites.remove(slot);
      slot = findSlot(memberId, 1);
      ((Actor) actorList.get(slot)).onRight = false;
      ((Actor) actorList.get(slot)).following = false;
      if (memberId == 1) {
        setVariable("R1", 0);
      } else if (memberId == 2) {
        setVariable("R2", 0);
      }
    }
  }

  private void showPicture(String path, PackedArchive packedArchive) {
    pictureImage = packedArchive.loadImage(path);
    pictureShown = true;
    pictureTimer = 0;
  }

  private void setPortrait(int memberId, String path, int frameWidth, int frameHeight, int frameCount, int frame,
          int source) {
    Image image;
    // Falls back to the map pack when the common pack has no such image. Only the first sliced
    // frame is kept, and frame is stored truncated to a byte.
    if ((image = resourceLoader.loadImage(path)) == null) {
      image = eventScript.loadImage(path);
    }
    portraitImage = Draw.splitImage(image, frameWidth, frameHeight, frameCount - 1)[0];
    ((Actor) actorList.get(findSlot(memberId, source))).alertTimer = (byte) frame;
  }

  private void openPauseMenu() {
    // The menu gets its own copy of the labels rather than the shared static array.
    String[] items = new String[PAUSE_ITEMS.length];
    for (int i = 0; i < PAUSE_ITEMS.length; i++) {
      items[i] = PAUSE_ITEMS[i];
    }
    systemMenu = new ListMenu(null, items, 0, 0, PAUSE_ITEMS.length, 1, 88);
    systemMenu.centerHorizontally();
    systemMenu.centerVertically();
    screenState = 18;
  }

  // Redraws the visible part of both map layers into the back buffer
  private void redrawMap() {
    Graphics g;
    (g = backBuffer.getGraphics()).setColor(0);
    g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    // One extra column and row are drawn so that a view scrolled partway into a tile stays
    // covered. Tiles outside the map are left black.
    int cols = visibleCols + 1;
    int rows = visibleRows + 1;
    for (int col = 0; col < cols; col++) {
      if (mapTileX + col >= 0 && mapTileX + col < mapWidth) {
        for (int row = 0; row < rows; row++) {
          if (mapTileY + row >= 0 && mapTileY + row < mapRows) {
            currentTile = layerBase[mapTileX + col][mapTileY + row];
            destX = col << 4;
            destY = row << 4;
            if (currentTile != 0) {
              // Tile ids are 1-based and the tileset uses 16-pixel cells: tile 7 with 5 columns
              // gives index 6, so srcX = (6%5)*16 = 16 and srcY = (6/5)*16 = 16.
              srcX = ((currentTile - 1) % tilesPerRow) << 4;
              srcY = ((currentTile - 1) / tilesPerRow) << 4;
              drawTile(g, mapImage, srcX, srcY, tileWidth, tileHeight,
                      0, destX, destY, 16 | 4);
            }
            currentTile = layerOverlay[mapTileX + col][mapTileY + row];
            if (currentTile != 0) {
              srcX = ((currentTile - 1) % tilesPerRow) << 4;
              srcY = ((currentTile - 1) / tilesPerRow) << 4;
              drawTile(g, mapImage, srcX, srcY, tileWidth, tileHeight,
                      0, destX, destY, 16 | 4);
            }
          }
        }
      }
    }
    // Records which tile origin the back buffer now shows.
    drawnTileX = mapTileX;
    drawnTileY = mapTileY;
  }

  private static ListMenu createMenu(String[] menuText) {
    ListMenu menu;
    (menu = new ListMenu(null, menuText, 20, 20, menuText.length, 1, 150))
            .centerHorizontally();
    menu.centerVertically();
    menu.enabled = false;
    return menu;
  }

  private Image[] collectArmorIcons() {
    int found = 0;
    // Keeps items whose table value in column itemColumn is at least 5 and whose count is
    // positive. Each availableItemIndex[i] is reset before possibly being reused, and found never
    // exceeds i, so no id is overwritten before it is read.
    for (int i = 0; i < itemCounts.length; i++) {
      availableItemIndex[i] = -1;
      if (getItemValue(i, itemColumn) >= 5) {
        if (itemCounts[i] > 0) {
          availableItemIndex[found] = (byte) i;
          found++;
        }
      }
    }
    Image[] icons = null;
    // Returns null when nothing qualifies. The 16x16 icon sheet is sliced only once and cached.
    if (found > 0) {
      icons = new Image[found];
      if (armImages[1] == null) {
        armImages[1] = Draw.splitImage(resourceLoader.loadImage("/arm.i"), 16, 16, -1);
      }
      found = 0;
      for (int i = availableItemIndex[0]; i < itemCounts.length; i++) {
        if (getItemValue(i, itemColumn) >= 5 && itemCounts[i] > 0) {
          icons[found] = armImages[1][i];
          found++;
        }
      }
    }
    return icons;
  }

  private void recordTrail() {
    // Shifts entries toward the end, dropping the oldest; index 0 always holds the newest
    // position.
    for (int i = playerTrail.length - 1; i > 0; i--) {
      playerTrail[i][0] = playerTrail[i - 1][0];
      playerTrail[i][1] = playerTrail[i - 1][1];
      playerTrail[i][2] = playerTrail[i - 1][2];
    }
    playerTrail[0][0] = playerSprite.posX;
    playerTrail[0][1] = playerSprite.posY;
    playerTrail[0][2] = playerSprite.state;
  }

  private boolean hasUsableArmor() {
    boolean found = false;
    for (int i = 0; i < itemCounts.length; i++) {
      // Applies the same test as the first pass of collectArmorIcons.
      if (getItemValue(i, itemColumn) >= 5) {
        if (itemCounts[i] > 0) {
          found = true;
        }
      }
    }
    return found;
  }

  private void updateActor(Actor actor) {
    if (isOnScreen(actor)) {
      // The step loop runs only while the actor is on screen. Non-party actors follow their
      // scripted actionCodes, party members choose their own direction, and an actor that cannot
      // move gets randomizeState with 1.
      for (int i = 0; i < actor.actionCodes.length; i++) {
        if (canMove(actor)) {
          if (!(actor.onRight)) {
            pushActor(actor, actor.actionCodes[i]);
          } else {
            chooseDirection(actor);
          }
        } else {
          randomizeState(actor, 1);
        }
      }
    }
  }

  private void loadSceneScript(String path) {
    if (path != null) {
      loadScript(eventScript, path);
    }
    // Runs even when path is null, so memory from the previous scene can still be reclaimed.
    System.gc();
  }

  private static boolean hasSaveData() {
    boolean found = false;
    try {
      RecordStore db;
      // Opening with true creates the store if it is absent, so data exists only when it holds at
      // least one record. Any exception counts as no data.
      if ((db = RecordStore.openRecordStore("S1", true)).getNumRecords() > 0) {
        found = true;
      } else {
        found = false;
      }
      db.closeRecordStore();
    } catch (Exception ignored) {
    }
    return found;
  }

  private void openReviveMenu() {
    String[] items = new String[DEATH_OPTIONS.length];
    for (int i = 0; i < DEATH_OPTIONS.length; i++) {
      items[i] = DEATH_OPTIONS[i];
    }
    deathMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
    screenState = 124;
  }

  private void openShopMenu() {
    // Unlike the other menus, the shop and purchase-confirmation menus receive the shared static
    // label arrays directly, not copies.
    shopItemMenu = new ListMenu(null, SHOP_ITEMS, 0, 40, SHOP_ITEMS.length, 1, 105);
    screenState = 125;
  }

  private void openShopActionMenu() {
    String[] items = new String[SHOP_ACTIONS.length];
    for (int i = 0; i < SHOP_ACTIONS.length; i++) {
      items[i] = SHOP_ACTIONS[i];
    }
    productMenu = new ListMenu(null, items, 0, 40, 3, 1, 42);
    screenState = 126;
  }

  private void openFightSkillMenu() {
    String[] items = new String[FIGHT_SKILLS.length];
    for (int i = 0; i < FIGHT_SKILLS.length; i++) {
      items[i] = FIGHT_SKILLS[i];
    }
    spellShopMenu = new ListMenu(null, items, 0, 40, 6, 1, 80);
    screenState = 117;
  }

  private boolean hasSkill(byte roleId, byte skillId) {
    byte lastIndex = lastSkillSlot[roleId];
    // Only the first lastIndex+1 slots are scanned, so a role with -1 has no skills.
    for (int i = 0; i <= lastIndex; i++) {
      if (roleSkills[roleId][i] == skillId) {
        return true;
      }
    }
    return false;
  }

  public static void printError(Exception e) {
    e.printStackTrace();
  }

  private void openPricePackMenu() {
    String[] items = new String[PACK_ITEMS.length];
    for (int i = 0; i < PACK_ITEMS.length; i++) {
      // Each label ends with the configured price.
      items[i] = PACK_ITEMS[i] + SmsConfig.price;
    }
    pricePackMenu = new ListMenu(null, items, 0, 10, PACK_ITEMS.length, 1, 138);
    pricePackMenu.centerVertically();
    screenState = 119;
  }

  private void openSmsConfirmMenu() {
    confirmMenu = new ListMenu(null, SMS_CONFIRM, 0, 40, SMS_CONFIRM.length, 1,
            88);
    screenState = 127;
  }

    /**
     * Battle state machine: 51 unlocks input, 52 ends the party
     * member's action, 53 applies actionAmount to the target(s), 54/55 run the enemy action, 57 tears the
     * battle down, 58/59 drop the skill images before the damage phase, 60 builds the rewards.
     */
    private void runState(int code) {
        // Every code clears the running phase; actionCounter survives only while partyCasting.
        battlePhase = -1;
        if (!partyCasting) actionCounter = 0;
        int i;
        switch (code) {
            case 51:
                inputLocked = false;
                break;
            case 52:
                partyLunging = false;
                partyUnits[partyQueue[0]].clearBubble();
                if (!partyCasting) {
                    setPhase(53);
                }
                break;
            case 53: {
                overlayColor = -2013265920;
                enemyHitShown = false;
                hitsAllTargets = false;
                if (partyCasting) {
                    partyCasting = false;
                }
                boolean enemyKilled = false;
                // originalTarget keeps the first target, because groupTarget rewrites selectedTarget in
                // the loop below.
                Actor[] targetArray = enemyMembers;
                int originalTarget = selectedTarget;
                if (targetingOwnSide) {
                    targetArray = partyUnits;
                    for (i = 0; i < partyUnits.length; i++) {
                        if (!partyUnits[i].dead) {
                            // Skill 0 heals only selectedTarget; other skills heal every member.
                            if (actionType == 0) {
                                i = selectedTarget;
                            }
                            byte unitType = partyUnits[i].type;
                            hpCurrent[unitType] += actionAmount;
                            if (hpCurrent[unitType] > maxHealth[unitType]) {
                                hpCurrent[unitType] = maxHealth[unitType];
                            }
                            if (actionType == 0) {
                                break;
                            }
                        }
                    }
                } else {
                    for (i = 0; i < enemyMembers.length; i++) {
                        if (!enemyMembers[i].dead) {
                            if (groupTarget) {
                                selectedTarget = i;
                            }
                            enemyMembers[selectedTarget].hp -= actionAmount;
                            if (enemyMembers[selectedTarget].hp <= 0) {
                                enemyKilled = true;
                                enemyMembers[selectedTarget].dead = true;
                                enemiesAlive[0] -= 1;
                                if (enemiesAlive[0] <= 0) {
                                    spawnParticles(Actor.laneLeftX + OFFSET_X[selectedTarget] + (enemyMembers[selectedTarget].width / 2), Actor.laneLeftY + OFFSET_Y[selectedTarget] + (enemyMembers[selectedTarget].height / 2),
                                            40, 20, 1, 1,
                                            true);
                                    runState(60);
                                    // With the experience purchase, every won battle adds to the
                                    // streak.
                                    if (bossFlag) {
                                        actionCount++;
                                    }
                                    return;
                                } else {
                                    // The fallen enemy leaves the ready queue.
                                    int removeIndex = -1;
                                    for (int j = 0; j <= enemyQueueEnd; j++) {
                                        if (enemyQueue[j] == selectedTarget) {
                                            removeIndex = j;
                                            break;
                                        }
                                    }
                                    if (removeIndex >= 0) {
                                        for (int j = removeIndex; j < enemyQueueEnd; j++) {
                                            enemyQueue[j] = enemyQueue[j + 1];
                                        }
                                        enemyQueue[enemyQueueEnd] = -1;
                                        enemyQueueEnd--;
                                    }
                                    spawnParticles(Actor.laneLeftX + OFFSET_X[selectedTarget] + (enemyMembers[selectedTarget].width / 2), Actor.laneLeftY + OFFSET_Y[selectedTarget] + (enemyMembers[selectedTarget].height / 2),
                                            40, 20, 1, 1,
                                            true);
                                    // The count is already lowered, so entries 1 to count + 1 are
                                    // searched for the fallen index.
                                    int removeIndex2 = -1;
                                    for (int j = 1; j <= enemiesAlive[0] + 1; j++) {
                                        if (enemiesAlive[j] == selectedTarget) {
                                            removeIndex2 = j;
                                            break;
                                        }
                                    }
                                    if (removeIndex2 >= 0) {
                                        for (int j = removeIndex2; j < enemiesAlive[0] + 1; j++) {
                                            enemiesAlive[j] = enemiesAlive[j + 1];
                                        }
                                    }
                                    enemiesAlive[enemiesAlive[0] + 1] = -1;
                                }
                            }
                            if (!groupTarget) {
                                break;
                            }
                        }
                    }
                }
                // The acting member's turn ends and the ready queue moves up one place.
                if (targetArray[originalTarget].hp > 0 || enemyKilled) {
                    partyUnits[partyQueue[0]].hasSign = false;
                    partyGauge[partyUnits[partyQueue[0]].type] = 0;
                    for (int j = 0; j < partyQueueEnd; j++) {
                        partyQueue[j] = partyQueue[j + 1];
                    }
                    partyQueue[partyQueueEnd] = -1;
                }
                partyQueueEnd--;
                selectedTarget = -1;
                for (i = 0; i < partyUnits.length; i++) {
                    if (!partyUnits[i].dead) {
                        awaitingCommand[partyUnits[i].type] = true;
                    }
                }
                targetingOwnSide = false;
                inputLocked = false;
                break;
            }
            case 54:
                System.gc();
                enemyLunging = false;
                setPhase(55);
                break;
            case 55: {
                overlayColor = -2013265920;
                if (enemyMembers[enemyQueue[0]].cooldown < 0) {
                    enemyMembers[enemyQueue[0]].cooldown = 0;
                }
                boolean allyDied = false;
                // Damage goes to the hp of the target's type.
                byte role = partyUnits[enemyTarget].type;
                partyHitShown = false;
                hpCurrent[role] -= damageAmount;
                if (hpCurrent[role] <= 0) {
                    hpCurrent[role] = 0;
                    partyUnits[enemyTarget].dead = true;
                    partyAlive[0] -= 1;
                    inputLocked = true;
                    releaseScene();
                    inputLocked = false;
                    allyDied = true;
                    if (partyAlive[0] <= 0) {
                        partyAlive[0] = 0;
                        runState(60);
                        return;
                    } else {
                        int removeIndex = -1;
                        for (int k = 0; k <= partyQueueEnd; k++) {
                            if (partyQueue[k] == enemyTarget) {
                                removeIndex = k;
                                break;
                            }
                        }
                        if (removeIndex >= 0) {
                            for (int k = removeIndex; k < partyQueueEnd; k++) {
                                partyQueue[k] = partyQueue[k + 1];
                            }
                            partyQueue[partyQueueEnd] = -1;
                            partyQueueEnd--;
                        }
                        int removeIndex2 = -1;
                        for (int k = 1; k <= partyAlive[0] + 1; k++) {
                            if (partyAlive[k] == enemyTarget) {
                                removeIndex2 = k;
                                break;
                            }
                        }
                        if (removeIndex2 >= 0) {
                            for (int k = removeIndex2; k < partyAlive[0] + 1; k++) {
                                partyAlive[k] = partyAlive[k + 1];
                            }
                        }
                        partyAlive[partyAlive[0] + 1] = -1;
                    }
                }
                // The acting enemy's turn ends and the enemy queue moves up one place.
                if (hpCurrent[role] >= 0 || allyDied) {
                    enemyMembers[enemyQueue[0]].hasSign = false;
                    enemyCharge[enemyQueue[0]] = 0;
                    for (i = 0; i < enemyQueueEnd; i++) {
                        enemyQueue[i] = enemyQueue[i + 1];
                    }
                    enemyQueue[enemyQueueEnd] = -1;
                    enemyQueueEnd--;
                }
                for (i = 0; i < partyUnits.length; i++) {
                    if (!partyUnits[i].dead) {
                        awaitingCommand[partyUnits[i].type] = true;
                    }
                }
                enemyTarget = -1;
                inputLocked = false;
                break;
            }
            case 57: {
                // Ends the battle: after a win the touched actor's script runs or the actor is
                // removed; after a loss "/end.s" or the revive menu follows.
                continueGame = true;
                if (partyAlive[0] > 0) {
                    if (this.activeIndex >= 0) {
                        Actor unit = findSpriteById(this.activeIndex);
                        if (unit.scriptPath != null) {
                            if (scriptedBattle)
                                loadScript(eventScript, findSpriteById(this.activeIndex).scriptPath);
                        } else {
                            removeSprite(activeIndex);
                        }
                    } else {
                        removeSprite(activeIndex);
                    }
                    scriptedBattle = false;
                    screenState = 11;
                    reviveUnits();
                    resetBattle();
                    cycleCount = 0;
                    this.inputLocked = false;
                } else {
                    reviveUnits();
                    resetBattle();
                    cycleCount = 0;
                    screenState = 11;
                    inputLocked = false;
                    if (variableValues[1] == 3) {
                        loadScript(resourceLoader, "/end.s");
                    } else {
                        openReviveMenu();
                    }
                }
                break;
            }
            case 58:
                partyCasting = false;
                hitsAllTargets = true;
                if (cachedImages != null) {
                    for (i = 0; i < cachedImages.length; ++i)
                        cachedImages[i] = null;
                }
                System.gc();
                setPhase(53);
                break;
            case 59:
                enemyCasting = false;
                if (cachedImages != null) {
                    for (i = 0; i < cachedImages.length; ++i)
                        cachedImages[i] = null;
                }
                System.gc();
                setPhase(55);
                break;
            case 60:
                // Rewards after a win; after a loss only a short delay before 57.
                inputLocked = true;
                battleOver = false;
                inTargeting = true;
                if (partyAlive[0] > 0) {
                    int totalExp = 0;
                    int enemyIdx;
                    int expEach;
                    for (enemyIdx = 0; enemyIdx < enemyMembers.length; enemyIdx++) {
                        totalExp += enemyMembers[enemyIdx].exp;
                    }
                    // Longer win streaks multiply the experience: 1.5, 2, 3 and 5 times.
                    if (actionCount >= streakBonusLow && actionCount < streakBonusMid) {
                        expEach = (totalExp * (100 + Math.abs(random.nextInt()) % 6)) / 100 / (enemyMembers.length - 1);
                        expEach = expEach * 3 / 2;
                    } else if (actionCount >= streakBonusMid && actionCount < streakBonusHigh) {
                        expEach = (totalExp * (100 + Math.abs(random.nextInt()) % 6)) / 100 / (enemyMembers.length - 1);
                        expEach *= 2;
                    } else if (actionCount >= streakBonusHigh && actionCount < streakBonusMax) {
                        expEach = (totalExp * (100 + Math.abs(random.nextInt()) % 6)) / 100 / (enemyMembers.length - 1);
                        expEach *= 3;
                    } else if (actionCount >= streakBonusMax) {
                        expEach = (totalExp * (100 + Math.abs(random.nextInt()) % 6)) / 100 / (enemyMembers.length - 1);
                        expEach *= 5;
                    } else {
                        expEach = (totalExp * (100 + Math.abs(random.nextInt()) % 6)) / 100 / (enemyMembers.length - 1);
                    }
                    hintTexts = new String[actionSprites.size + 1];
                    // About one time in three the drop is 10 gold instead of an item.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int halfExp = 0;
                        for (int k = 0; k < partyUnits.length; ++k) {
                            halfExp = partyUnits[k].exp / 2;
                        }
                        if (halfExp / 6 <= 0)
                            halfExp = 6;
                        Math.abs(random.nextInt() % (halfExp / 6));
                        addGold(10, false);
                        hintTexts[0] = "得到金币：" + 10;
                    } else {
                        int itemId = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            itemId = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts[itemId] += 1;
                        hintTexts[0] = "得到：" + ITEM_NAMES[itemId];
                    }
                    if (partyUnits.length == 1)
                        hintTexts[1] = "经验：" + "+" + expEach;
                    else
                        for (i = 0; i < partyUnits.length; ++i) {
                            hintTexts[i + 1] = partyUnits[i].name + " " + "经验：" + "+" + expEach;
                        }
                    // levelUp runs at most once per type; a line is added only if the level rose.
                    ObjectList levelUps = new ObjectList(10);
                    byte unitType;
                    for (int unitIdx = 0; unitIdx < partyUnits.length; ++unitIdx) {
                        unitType = partyUnits[unitIdx].type;
                        roleExp[unitType] += expEach;
                        int oldLevel = roleLevels[unitType];
                        if (roleExp[unitType] >= getNextExp(unitType)) {
                            levelUp(unitType);
                        }
                        String unitName = "";
                        if (oldLevel < roleLevels[unitType]) {
                            if (partyUnits.length > 1)
                                unitName = partyUnits[unitIdx].name + " ";
                            levelUps.add(unitName + "升级至：" + roleLevels[unitType]);
                        }
                    }
                    previewIndex = 10;
                    if (levelUps.size > 0) {
                        loseItems = new String[levelUps.size];
                        for (i = 0; i < levelUps.size; ++i) {
                            loseItems[i] = (String) levelUps.get(i);
                        }
                        previewIndex = 20;
                    }
                } else {
                    continueGame = false;
                    previewIndex = 10;
                }
                inputLocked = false;
                break;
        }
        System.gc();
    }

    /**
     * Drops the battle menus so their memory can be reclaimed.
     */
    private void releaseScene() {
        skillMenu = null;
        infoMenu2 = null;
        battleMenu = null;
        battleMenu2 = null;
        System.gc();
    }

    /**
     * Clears the frames cached under path but keeps the name, so loadImages can reload that slot.
     */
    private static void unloadImages(String path) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (path.compareTo(cacheNames[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }
        if (cacheIndex != -1) {
            if (cacheImages[cacheIndex] != null) {
                cacheImages[cacheIndex] = null;
                System.gc();
            }
        }
    }

    /**
     * Tears the battle down; the enemy frames are dropped before
     * enemyMembers is cleared, because their cache keys are read from the actors.
     */
    private void resetBattle() {
        for (int enemyIdx = 0; enemyIdx < enemyMembers.length; ++enemyIdx) {
            unloadImages(enemyMembers[enemyIdx].imagePath);
        }
        overlayColor = 0;
        inTargeting = false;
        mapNeedsRedraw = true;
        mapPanel = null;
        battleMenu2 = null;
        skillMenu = null;
        hpImage = null;
        partyQueue = null;
        enemyQueue = null;
        partyAlive = null;
        enemiesAlive = null;
        awaitingCommand = null;
        loseItems = null;
        lastEnemy = -1;
        partyQueueEnd = -1;
        enemyQueueEnd = -1;
        selectedTarget = -1;
        enemyTarget = -1;
        enemyMembers = null;
        partyUnits = null;
        System.gc();
        inputLocked = false;
    }

    /**
     * Revives every party member for the next battle; a type at 0 hp or less comes back with 1.
     */
    private void reviveUnits() {
        for (int i = 0; i < actionSprites.size; i++) {
            ((Actor) actionSprites.get(i)).dead = false;
            byte unitType = ((Actor) actionSprites.get(i)).type;
            if (hpCurrent[unitType] <= 0) {
                hpCurrent[unitType] = 1;
            }
        }
    }

    /**
     * Steps the player diagonally from the held-key pairs, first match only.
     */
    private void stepDiagonally() {
        if (upHeld && leftHeld) {
            stepUnit(5);
            return;
        }
        if (upHeld && rightHeld) {
            stepUnit(6);
            return;
        }
        if (downHeld && leftHeld) {
            stepUnit(7);
            return;
        }
        if (downHeld && rightHeld) {
            stepUnit(8);
        }
    }

    /**
     * Returns the buffer slot that shows the given screen column or row, or -1.
     */
    private int indexOfColumn(int column) {
        for (int i = 0; i < colOrder.length; i++) {
            if (colOrder[i] == column) return i;
        }
        return -1;
    }

    private int indexOfRow(int row) {
        for (int i = 0; i < rowOrder.length; i++) {
            if (rowOrder[i] == row) return i;
        }
        return -1;
    }

    private static void drawTile(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    /**
     * Keeps backBuffer in step with the camera. After a full redraw, only
     * the columns and rows that came into view since bufferTileX and bufferTileY are drawn; colOrder and rowOrder map
     * screen columns and rows to slots of the 16-pixel ring buffer.
     */
    private void updateScroll() {
        int i;
        int j;
        if (mapNeedsRedraw) {
            colOrder = new int[visibleCols + 1];
            rowOrder = new int[visibleRows + 1];
            loopCount = colOrder.length;
            for (i = 0; i < loopCount; i++)
                colOrder[i] = i;
            loopCount = rowOrder.length;
            for (i = 0; i < loopCount; i++)
                rowOrder[i] = i;
            mapTileX = -mapOffsetX >> 4;
            mapTileY = -mapScrollY >> 4;
            redrawMap();
            bufferTileX = mapTileX;
            bufferTileY = mapTileY;
            seamRow = 0;
            seamCol = 0;
            mapNeedsRedraw = false;
        } else {
            deltaTileX = (-mapOffsetX >> 4) - bufferTileX;
            deltaTileY = (-mapScrollY >> 4) - bufferTileY;
            if (deltaTileX != 0 || deltaTileY != 0) {
                int slotOffset;
                int mapIndex;
                int rightCount = 0;
                int downCount = 0;
                int leftCount = 0;
                int upCount = 0;
                mapTileX = -mapOffsetX >> 4;
                if (deltaTileX > 0) {
                    loopCount = visibleRows + 1;
                    for (j = 0; j < deltaTileX; j++) {
                        // The slot of the column that left at the left edge takes the new right
                        // column.
                        slotOffset = indexOfColumn(deltaTileX - 1 - j) << 4;
                        mapIndex = mapTileX + visibleCols - rightCount;
                        backBufferGraphics.fillRect(slotOffset, 0, tileWidth, backBuffer.getHeight());
                        if (mapIndex >= 0 && mapIndex < mapWidth) {
                            for (i = 0; i < loopCount; i++) {
                                if (mapTileY + rowOrder[i] >= 0 && mapTileY + rowOrder[i] < mapRows) {
                                    currentTile = layerBase[mapIndex][mapTileY + rowOrder[i]];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage,
                                                tileSrcX[currentTile - 1],
                                                tileSrcY[currentTile - 1],
                                                tileWidth,
                                                tileHeight,
                                                0, slotOffset, i << 4, 20);
                                    }
                                    currentTile = layerOverlay[mapIndex][mapTileY + rowOrder[i]];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage,
                                                tileSrcX[currentTile - 1],
                                                tileSrcY[currentTile - 1],
                                                tileWidth,
                                                tileHeight,
                                                0, slotOffset, i << 4, 20);
                                    }
                                }
                            }
                        }
                        rightCount++;
                    }
                    loopCount = colOrder.length;
                    seamCol = (seamCol + 1) % loopCount;
                    for (i = 0; i < loopCount; i++) {
                        colOrder[i] = (colOrder[i] + loopCount - deltaTileX) % loopCount;
                    }
                    bufferTileX = mapTileX;
                } else if (deltaTileX < 0) {
                    loopCount = visibleRows + 1;
                    for (j = visibleCols; j > visibleCols + deltaTileX; j--) {
                        // The slot of the column that left at the right edge takes the new left
                        // column.
                        slotOffset = indexOfColumn(visibleCols + deltaTileX + 1 + leftCount) << 4;
                        mapIndex = mapTileX + leftCount;
                        backBufferGraphics.fillRect(slotOffset, 0, tileWidth, backBuffer.getHeight());
                        if (mapIndex >= 0 && mapIndex < mapWidth) {
                            for (i = 0; i < loopCount; i++) {
                                if (mapTileY + rowOrder[i] >= 0 && mapTileY + rowOrder[i] < mapRows) {
                                    currentTile = layerBase[mapIndex][mapTileY + rowOrder[i]];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage,
                                                tileSrcX[currentTile - 1],
                                                tileSrcY[currentTile - 1],
                                                tileWidth,
                                                tileHeight,
                                                0, slotOffset, i << 4, 20);
                                    }
                                    currentTile = layerOverlay[mapIndex][mapTileY + rowOrder[i]];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage,
                                                tileSrcX[currentTile - 1],
                                                tileSrcY[currentTile - 1],
                                                tileWidth,
                                                tileHeight,
                                                0, slotOffset, i << 4, 20);
                                    }
                                }
                            }
                        }
                        leftCount++;
                    }
                    loopCount = colOrder.length;
                    seamCol = (seamCol + loopCount - 1) % loopCount;
                    for (i = 0; i < loopCount; i++) {
                        colOrder[i] = (colOrder[i] - deltaTileX) % loopCount;
                    }
                    bufferTileX = mapTileX;
                }
                // mapTileY changes only now, so the row strips use the rotated column order.
                mapTileY = -mapScrollY >> 4;
                if (deltaTileY > 0) {
                    loopCount = visibleCols + 1;
                    for (j = 0; j < deltaTileY; j++) {
                        slotOffset = indexOfRow(deltaTileY - 1 - j) << 4;
                        mapIndex = mapTileY + visibleRows - downCount;
                        backBufferGraphics.fillRect(0, slotOffset, backBuffer.getWidth(), tileHeight);
                        if (mapIndex >= 0 && mapIndex < mapRows) {
                            for (i = 0; i < loopCount; i++) {
                                if (mapTileX + colOrder[i] >= 0 && mapTileX + colOrder[i] < mapWidth) {
                                    currentTile = layerBase[mapTileX + colOrder[i]][mapIndex];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage, tileSrcX[currentTile - 1], tileSrcY[currentTile - 1], tileWidth, tileHeight, 0, i << 4, slotOffset, 20);
                                    }
                                    currentTile = layerOverlay[mapTileX + colOrder[i]][mapIndex];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage, tileSrcX[currentTile - 1], tileSrcY[currentTile - 1], tileWidth, tileHeight, 0, i << 4, slotOffset, 20);
                                    }
                                }
                            }
                        }
                        downCount++;
                    }
                    loopCount = rowOrder.length;
                    seamRow = (seamRow + 1) % loopCount;
                    for (i = 0; i < loopCount; i++) {
                        rowOrder[i] = (rowOrder[i] + loopCount - deltaTileY) % loopCount;
                    }
                    bufferTileY = mapTileY;
                } else if (deltaTileY < 0) {
                    loopCount = visibleCols + 1;
                    for (j = visibleRows; j > visibleRows + deltaTileY; j--) {
                        slotOffset = indexOfRow(visibleRows + deltaTileY + 1 + upCount) << 4;
                        mapIndex = mapTileY + upCount;
                        backBufferGraphics.fillRect(0, slotOffset, backBuffer.getWidth(), tileHeight);
                        if (mapIndex >= 0 && mapIndex < mapRows) {
                            for (i = 0; i < loopCount; i++) {
                                if (mapTileX + colOrder[i] >= 0 && mapTileX + colOrder[i] < mapWidth) {
                                    currentTile = layerBase[mapTileX + colOrder[i]][mapIndex];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage, tileSrcX[currentTile - 1], tileSrcY[currentTile - 1], tileWidth, tileHeight, 0, i << 4, slotOffset, 20);
                                    }
                                    currentTile = layerOverlay[mapTileX + colOrder[i]][mapIndex];
                                    if (currentTile != 0) {
                                        drawTile(backBufferGraphics, mapImage, tileSrcX[currentTile - 1], tileSrcY[currentTile - 1], tileWidth, tileHeight, 0, i << 4, slotOffset, 20);
                                    }
                                }
                            }
                        }
                        upCount++;
                    }
                    loopCount = rowOrder.length;
                    seamRow = (seamRow + loopCount - 1) % loopCount;
                    for (i = 0; i < loopCount; i++) {
                        rowOrder[i] = (rowOrder[i] - deltaTileY) % loopCount;
                    }
                    bufferTileY = mapTileY;
                }
            }
        }
    }

    /**
     * Blits backBuffer with one, two or four clipped draws around the ring-buffer seam at column
     * seamCol and row seamRow, then restores the full clip.
     */
    private void paintMap(Graphics g) {
        // Only the sub-tile part of the camera is kept, so pixelOffsetX is in -15..0.
        this.pixelOffsetX = mapOffsetX + (-mapOffsetX >> 4 << 4);
        this.pixelOffsetY = mapScrollY + (-mapScrollY >> 4 << 4);
        int scrollTileX = this.seamCol;
        int scrollTileY = this.seamRow;
        if (scrollTileX == 0 && scrollTileY == 0) {
            g.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
            g.drawImage(this.backBuffer, this.pixelOffsetX, this.pixelOffsetY, 20);
        } else if (scrollTileY == 0) {
            int splitX = this.visibleCols + 1 - scrollTileX << 4;
            splitX += this.pixelOffsetX;
            g.setClip(0, 0, splitX, Draw.screenHeight);
            g.drawImage(this.backBuffer, this.pixelOffsetX - (scrollTileX << 4), this.pixelOffsetY, 20);
            g.setClip(splitX, 0, Draw.screenWidth - splitX, Draw.screenHeight);
            g.drawImage(this.backBuffer, splitX, this.pixelOffsetY, 20);
        } else if (scrollTileX == 0) {
            int splitY = this.visibleRows + 1 - scrollTileY << 4;
            splitY += this.pixelOffsetY;
            g.setClip(0, 0, Draw.screenWidth, splitY);
            g.drawImage(this.backBuffer, this.pixelOffsetX, this.pixelOffsetY - (scrollTileY << 4), 20);
            g.setClip(0, splitY, Draw.screenWidth, Draw.screenHeight - splitY);
            g.drawImage(this.backBuffer, this.pixelOffsetX, splitY, 20);
        } else {
            this.clipRightX = this.visibleCols + 1 - scrollTileX << 4;
            this.clipRightX += this.pixelOffsetX;
            this.clipBottomY = this.visibleRows + 1 - scrollTileY << 4;
            this.clipBottomY += this.pixelOffsetY;
            int clipLeft = this.pixelOffsetX - (scrollTileX << 4);
            int clipTop = this.pixelOffsetY - (scrollTileY << 4);
            g.setClip(0, 0, this.clipRightX, this.clipBottomY);
            g.drawImage(this.backBuffer, clipLeft, clipTop, 20);
            g.setClip(this.clipRightX, 0, Draw.screenWidth - this.clipRightX, this.clipBottomY);
            g.drawImage(this.backBuffer, this.clipRightX, clipTop, 20);
            g.setClip(0, this.clipBottomY, this.clipRightX, Draw.screenHeight - this.clipBottomY);
            g.drawImage(this.backBuffer, clipLeft, this.clipBottomY, 20);
            g.setClip(this.clipRightX, this.clipBottomY, Draw.screenWidth - this.clipRightX,
                    Draw.screenHeight - this.clipBottomY);
            g.drawImage(this.backBuffer, this.clipRightX, this.clipBottomY, 20);
        }
        g.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
    }
}
