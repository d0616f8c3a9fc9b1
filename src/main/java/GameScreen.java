/*
 * Sets up the game's main full-screen canvas and keeps nearly all game state in its fields, most
 * of them static and so shared by every user of GameScreen. The constructor fixes a 240 by 320
 * logical screen and centres a 128-pixel square inside it. It then restores the two settings bytes
 * from the "ST" record store and shifts the bar layout tables by that centre. After that it
 * initialises GameData, starts a thread running this object and loads assets, in that order.
 * setSoundEnabled switches background music on or off, records the choice in settings[0] and
 * persists it through saveData.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can hand this same object to a new Thread; the thread and
 * the constructing code then share every field below.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    Image backImage;

    Image bannerImage2;

    int frameIndex;

    int cursorIndex;

    static int frameTick;

    static int frameCount;

    public int heroIndex;

    static boolean paused = false;

    static int cursorIndex2;

    static int hoverSlot;

    static int currentId;
    static int currentSlot2;
    /**
     * Five static flags shared across instances; the array length fixes how many button indices
     * are valid (0 to 4).
     */
    public static boolean[] buttonDown = new boolean[5];
    public boolean restartMusic;
    public static byte winStreak = 0;
    public static byte streakBonusLow = 10;
    public static byte changeScene = 20;
    public static byte streakBonusHigh = 30;
    public static byte streakBonusMax = 50;
    public static int blinkCounter = 0;
    public static boolean blinkPhase = false;
    public static boolean soundOn2 = false;
    public static boolean dirty2 = false;
    public static boolean battleEnded = false;
    public static byte activeSlot = 0;
    public static boolean confirmedSave = false;
    public static boolean active = false;
    boolean buildMenuB;
    boolean buildMenuC;
    public static boolean battleStarted = false;

    static Image[] bgImages;

    static Image[] roleImages;

    static Image[] biaoImages;

    public static Image hudHeartImage;

    public static Image hudCoinImage;

    public static Image logoImage;

    public static Image cursorImage;

    public static Image cursorImage2;

    public static Image frameImage;

    public static Image hudStarImage;

    public static Image hudBorderImage;

    public static Image bannerImage;

    Image backgroundImage;

    Image footerImage;

    public static int gold;
    public static boolean thirdFormActive = false;
    public static boolean smallForm = false;
    public static boolean battleLocked = false;
    public static boolean backLocked = false;
    public static boolean autoAttack = false;
    int shopCursor;
    int shopScroll;
    public static boolean soundOn;
    public static int lastDamage;
    int attackBonus = 1;
    int defenseBonus = 1;
    int escapeCharges = 1;
    boolean expBoostOn = false;
    /**
     * Five shop entry labels; code that indexes them by cursor position must stay within 0 to 4.
     */
    static final String[] shopItemLabels = {"免费道具", "购买辅助技能", "购买战斗法术", "购买终极必杀",
            "购买经验倍增"};
    static final String[] menuLabels = {"灵动八方", "天女散花", "神龙九转",
            "迷雾沉云", "血杀功", "返回"};
    static final String[] reviveOptions = {"即时复活", "退出游戏"};
    static final String[] shopActionLabels = {"购买", "说明", "返回"};
    int reviveCursor;
    int shopActionCursor;
    int health = 100;
    public String[] choices;
    public int actionCounter;
    boolean countFrames;
    /**
     * spriteMax is read once, at class initialisation, to size the three sprite arrays below;
     * changing it later does not resize them.
     */
    static byte spriteMax = 20;
    int spriteCount = 0;
    static Image[] spriteImages = new Image[spriteMax];
    static int[] spriteX = new int[spriteMax];
    static int[] spriteY = new int[spriteMax];
    int cursorX;

    int cursorY;

    public static int alphaValue = 255;

    public static int redValue = 0;

    public static int greenValue = 0;

    public static int blueValue = 0;

    /**
     * Computed once when the class initialises, so later changes to the four level fields do not
     * update it. With the defaults it is 255 * 16777216 in int arithmetic, which wraps to
     * 0xFF000000, and the other three terms add 0. Whatever is in blueValue lands in the low
     * byte.
     */
    public static int argbColor = alphaValue * 16777216 + redValue * 65536
            + greenValue * 256 + blueValue;

    public int targetSlot = 0;

    /**
     * The constructor adds originX to each width and originY to each offset in place. With the 240
     * by 320 screen the origin is (56, 96), so 100 becomes 156 and 14 becomes 110. Because the
     * arrays are static, every construction shifts them again.
     */
    static int[] barWidths = {100, 81, 62, 102, 86};

    static int[] barOffsets = {14, 34, 61, 50, 80};
    public static byte sideMargin = 36;
    static byte[] sprData;
    static byte[] armData;
    static byte[] skiData;
    static byte sprRowCells = 18;

    static byte cellSizeUnit = 2;

    static byte armRowCells = 10;

    static byte skiRowCells = 6;

    /**
     * Two text pages: the first describes the story, the rules and the key controls, and the
     * second holds version and credit lines; the embedded \n characters are the line breaks.
     */
    static final String[] introTexts = {

            "\n- 游戏描述 -\n"
                    + "宋末年间，强大的蒙古军统治了北方，时时准备南下侵宋，南宋危如累卵。"
                    + "人民生活极度困苦，精神无所依托，诸多思想教派也活跃起来，其中不乏一些邪教"
                    + "从中作祟。因此，朝廷,外族和民间教派之间形成了微妙的关系。\n\n"
                    + "- 游戏使用规则 -\n"
                    + "遵循RPG游戏的一般规则，练功-战斗-升级，游戏中遇敌采用的是随机"
                    + "遇敌模式，战斗中如果被敌人打死，游戏会出现结束界面"
                    + "并返回到游戏主界面，游戏中有保存进度的功能，下次游戏可以从进度保存处开始。"
                    + "  \n\n"
                    + "- 操作方法 -\n"
                    + "移动：\n    方向键\n\n游戏菜单及确定：\n    右侧上键\n\n取消及购买菜单及人物切换：\n    左侧上键\n"
                    + "战斗中切换敌人:\n" + "导航键上/下\n" + "对话和攻击敌人：\n"
                    + "    数字键 5\n" + "音量增大键：\n" + "在特殊状态下开启特殊模式和放弃特殊模式\n" + "音量减小键：\n" + "人物切换\n",

            "\n版本号：1.0\n" + "示例科技有限公司\n" + "示例版权所有\n" + "公司网址:\n"
                    + "http://www.studio.example"};
    static final String[] startMenuLabels = {"开始游戏", "读取存档", "游戏帮助",
            "关于游戏", "退出游戏"};
    static final String[] iconMenuLabels = {"属性", "物品", "技能", "任务", "系统"};
    static final String[] pauseMenuItems = {"继续游戏", "保存游戏", "游戏设置",
            "返回主菜单"};
    static final String[] colorLabels = {"红：", "绿：", "蓝：",
            "音效：", "恢复默认值"};
    /**
     * Twenty-five step descriptions in story order; a quest index must stay within 0 to 24.
     */
    static final String[] questSteps = {
            "去先祖祠堂",
            "在祠堂里转转",
            "找回先祖遗物",
            "寻找掉落物",
            "回去找母亲",
            "从南边下山",
            "去葵仙镇",
            "寻找客栈",
            "找客栈掌柜",
            "在葵仙镇寻找可疑的线索",
            "进入密室",
            "干掉黑衣头领",
            "赶往襄阳城",
            "赶往襄阳城北",
            "干掉蒙古军官",
            "去襄阳城东",
            "去襄阳城东的破庙调查",
            "去襄阳北门找守城官",
            "赶去汴梁",
            "去富户人家借宿",
            "出去看看情况",
            "干掉神秘人",
            "去汴梁南门调查",
            "寻找散发邪气的房间",
            "与天劫教决战"};
    static final String[] replyOptions = {"发短信回复", "还是算了吧"};
    static final String[] armorOptions = {"取消藤蔓甲", "暂时不取消"};

    static final String[] armorOptionsOn = {"开启藤蔓甲", "暂时不开启"};

    static final String[] stopSwordOptions = {"停止驭剑术", "继续驭剑术"};

    static final String[] useSwordOptions = {"使用驭剑术", "现在不使用"};

    static final String[] restoreOptions = {"恢复正常身", "暂时不恢复"};

    static final String[] shrinkOptions = {"使用缩骨功", "暂时不使用"};
    /**
     * Positions matter here: empty strings occupy indices 2, 7 and 8, so the thirteen entries keep
     * each named label at a fixed index.
     */
    static final String[] skillLabels = {"归元护体", "气贯如虹", "", "灵动八方", "天女散花",
            "偷龙转凤", "神龙九转", "", "", "无极气功", "天火烈爆", "迷雾沉云", "血杀功"};

    static final String[] menuItems = {"攻击", "技能", "防御", "物品", "逃跑"};

    static final String[] onOffLabels = {"开", "关"};
    static byte gameState;
    private Thread gameThread;
    public static int frameDelta;
    public static MidiPlayer bgMusic;

    public static MidiPlayer battleMusic;
    static Image[] frameImages;

    static Image numberImage;

    static Image arrowImage;
    static Image adImage;
    Image lightImage;
    Image bannerImage3;

    Image effectImage;

    Image alertImage;
    Image backgroundImage2;

    Image menuImage;

    int menuCursor;

    Image[] buttonImages = new Image[4];
    Image[][] buttonImages2 = new Image[3][1];

    int frameCounter;
    static ResourceLoader currentMap;
    static ResourceLoader resources;
    static byte cachedCount;
    /**
     * cacheSize fixes the length of cachedNames and cachedImages at class initialisation; each
     * cachedImages row holds a single Image.
     */
    static byte cacheSize = 12;
    static String[] cachedNames = new String[cacheSize];
    static Image[][] cachedImages = new Image[cacheSize][1];
    /**
     * Plain 0xRRGGBB values with no alpha byte, as Graphics.setColor accepts them.
     */
    static int colorRed = 0xFF0000;
    static int colorWhite = 0xFFFFFF;
    static int colorBlack = 0;
    static int colorYellow = 0xFFFF00;
    static int colorGreen = 0xFF00;
    byte openerState;
    byte nextScreenState;

    byte returnState;
    boolean screenVisible = true;
    static int tickCounter;
    boolean attackDone;
    boolean attacking;
    static boolean enemyTurn;
    boolean cleanupDone;
    static boolean enemyTurn2;
    boolean defending;
    boolean isHit;
    int allyAttackRoll;
    int allyDefenseRoll;
    int enemyAttackRoll;
    int enemyDefenseRoll;
    int damageAmount;
    int damagePerHit;
    int battleTarget;
    static Actor player;
    static ObjectList effectQueue = new ObjectList(30);
    static ObjectList eventQueue = new ObjectList(3);
    static Actor[] playerUnits;
    static Actor[] enemyUnits;
    public static int cameraX;
    public static int cameraY;
    String playerName;
    String[] itemNames2;
    int[] scriptIds;
    static boolean flagOne;
    static boolean flagSideB;
    static boolean flagAlt;
    static boolean downHeld;
    static boolean inputLocked;
    int animFrame;
    boolean battleMusicOn;

    int contactId;
    boolean blocked;
    static Image[] effectImages = new Image[3];
    static Image digitImage;
    int scriptPos;
    public static int animTick;
    String lastText = null;
    int lastTileId;
    String pendingScript;
    String blankText = new String(" ");
    int scriptIndex;
    boolean finished;

    int savedMapX;
    int savedMapY;
    int heroOffsetX;
    int heroOffsetY;
    int savedActorFlag;
    int savedActorMode;
    byte savedLayer;
    public static Random random = new Random();

    public static String[] itemNames;
    public static String[] armTexts;
    public static String[] sprNames;
    public static String[] sprTexts;
    public static String[] skiNames;
    public static String[] skiTexts;

    boolean spotlightActive;

    boolean leftDone;
    int menuIndex;
    static boolean battleMode;
    boolean canRetreat = true;
    static byte maxSlots = 5;
    static boolean[] slotUsed = new boolean[maxSlots];
    static int[] slotX = new int[maxSlots];
    static int[] slotY = new int[maxSlots];
    static byte[] slotType = new byte[maxSlots];
    int coinCount = 30;

    public int activeUnit = 0;

    static int armTotal = 31;

    static byte[][] skillLevels = new byte[3][5];

    int[][] pathBuffer = new int[16][3];

    static byte[] buttonStates;

    static int[] itemCounts;

    byte attrPrimary = 1;

    byte attrSecondary = 2;

    int[] attackBonus2 = new int[3];

    int[] defenseBonus2 = new int[3];

    int[] unitLevels = new int[3];

    static int[] currentHp = new int[3];

    static int[] maxHp = new int[3];

    static int[] currentMp = new int[3];

    static int[] defBonus = new int[3];

    static int[] chargeRate = new int[3];

    static int[] chargeMax = new int[3];

    int[] attackStat = new int[3];

    int[] defenseStat = new int[3];

    static int[] speedStat = new int[3];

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

    static String[] menuLabels2;

    String dialogTitle;

    int dialogX;

    int dialogY;
    int dialogLine;
    int dialogTimer = 0;

    boolean animating;
    int doorTargetX;

    int doorTimer;
    int doorSteps;
    static int activeIndex;
    static String[] hintTexts;
    int battleA;

    int battleB;
    int battleC;
    String mapName;
    private static int fireTimer;
    private static ObjectList cacheA;
    /**
     * Matches the 44 names in soundNames.
     */
    public static int varCount = 44;

    /**
     * Forty-four short sound names. A sound is picked by its index here, so reordering entries
     * changes which sound an index plays.
     */
    public static String[] soundNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr",
            "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2",
            "mci", "xci", "sci", "yiwu", "yiwu2", "bao5", "small", "jiguan1", "jiguan2", "jiguanall",
            "bao1", "bao2", "bao3", "bao4", "bao8", "bao9", "kaimen", "bao10", "bao11", "bao12",
            "bao6", "bao13", "bao7", "bao14"};
    /**
     * Every entry starts at zero.
     */
    public static int[] varValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    byte[] scriptData;
    Image mapImage;

    byte tileLayers = 2;
    int mapCols;
    int mapCols2;

    int tileWidth;

    int tileHeight;
    Image tileImage;
    public boolean drawEnabled = true;
    int mapWidth;
    int mapHeight;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int scrollX;
    public int scrollY;
    public int scrollStep;
    int mapPixelWidth;
    int mapPixelHeight;
    int startCol;
    int startRow;
    int endCol;
    int endRow;
    int lastCol;
    int lastRow;
    int drawOffsetX;
    int drawOffsetY;
    int bufferCols;
    int bufferRows;
    public int bufferOriginX;
    public int bufferOriginY;
    public int[] rowOrder;
    public int[] columnOrder;
    int bufferWidth;
    int bufferHeight;
    Graphics bufferGraphics;

    byte[][] groundLayer2;

    byte[][] objectLayer;
    public int[] tileIds;
    public int[] tileFlags;
    public static int scriptPhase;
    public static String currentFile;
    public int[] npcX;
    public int[] npcY;
    public int[] npcType;
    public int[] npcDir;
    public int selectedNpc = -1;
    public int talkingNpc = -1;
    public int[] doorIds;
    public int doorIndex = -1;
    public int exitIndex = -1;
    public static int[] directionFrames;
    public int[] frameOrder;
    /**
     * Paired with spreadY by index: entry 0 gives (24, -12), entry 1 no offset, entry 2 (-24, 12).
     */
    public static final int[] spreadX = {24, 0, -24};
    public static final int[] spreadY = {-12, 0, 12};
    public int walkStep;
    public int walkDir;
    public int walkFrame;
    public int targetX;
    public int targetY;
    public int moveSpeed;
    public int moveTimer;
    public int stepSize = 2;
    public static int encounterCounter;
    public static int encounterLimit;
    public int lastX;
    public int lastY;
    public ObjectList actorList = new ObjectList(20);
    int[] pathX = new int[12];
    int[] pathY = new int[12];
    public boolean hasHelp = false;
    public int helpPage = 0;
    public boolean hasRewards = true;
    public String[] taskTitles;
    public String[] taskTexts;
    public byte[][] skillFlags = new byte[3][5];
    public byte[] heroFlags = new byte[3];
    public boolean messageShown = false;
    public String messageText = "";
    public byte messageType;
    public boolean choiceOpen = false;
    public String[] choiceTexts;
    public int[] choiceIds;
    public int choiceIndex;
    public static Image panelImage;
    public int panelX;
    public int panelY;
    public int panelHeight;
    public int[] enemyIds;
    public int[] enemyHp;
    public int[] enemyMaxHpList;
    public int[] enemyAttack;
    public int[] enemyDefenseList;
    public int[][] enemyStats;
    public int selectedEnemy = -1;
    public boolean enemySelected;
    /**
     * Three levels from nearly zero through 125 to 255; an index into this array must stay within
     * 0 to 2.
     */
    public int[] fadeSteps = {1, 125, 255};
    public boolean fading;
    int portraitWidth = 48;
    int portraitHeight = 64;
    public int portraitX;
    public int portraitY;
    public boolean portraitShown;
    public String speakerName = null;
    /**
     * Parallel to waveY: both arrays have 26 entries, so entry i gives the point (waveX[i],
     * waveY[i]).
     */
    public int[] waveX = {21, 22, 22, 21, 21, 20, 19, 18, 17,
            16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13,
            12, 12, 11, 11, 12};
    public int[] waveY = {21, 20, 19, 19, 18, 18, 19, 20, 20,
            20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15,
            15, 16, 16, 17, 18};
    /**
     * starX, starY and starSize each hold seven entries read by the same index.
     */
    public int[] starX = {19, 11, 6, 3, 22, 25, 15};
    public int[] starY = {21, 19, 17, 15, 14, 12, 12};
    public int[] starSize = {19, 19, 18, 17, 15, 16, 18};
    /**
     * Starts as the identity order 0 to 6, so it only changes the drawing sequence if code
     * rearranges it.
     */
    public int[] starOrder = {0, 1, 2, 3, 4, 5, 6};
    /**
     * ringRadii and ringSteps are parallel five-entry tables.
     */
    public int[] ringRadii = {14, 18, 20, 22, 24};
    public int[] ringSteps = {10, 12, 13, 14, 15};
    public int[] questFlags;
    public boolean[] questDone;
    public int currentQuest = -1;
    public int questCount = 7;
    public int questScroll = 0;
    public Image[] skillIcons;
    public boolean skillAnimating;
    public int skillFrame;
    public String[] skillTexts;
    public int[] skillCosts;
    public Image skillImage;
    public int shakeX = 0;
    public int shakeY = 0;
    public int flashX;
    public int flashY;
    public int flashWidth;
    public int flashHeight;
    boolean flashOn;
    public int flashTimer;
    public int flashColor;
    boolean shaking;
    public boolean cutsceneActive;
    public int cutsceneX;
    public int cutsceneY;
    public int cutsceneFrame;
    public int cutsceneStep;
    public Image cutsceneImage;
    public int titleX;
    public int titleY;
    public int titleFrame;
    public int titleTimer;
    public int titleAlpha;
    public int titleStep;
    public Image[] titleFrames;
    public boolean titleDone;
    public int titleIndex;
    // Persisted settings; index 0 holds the sound switch.
    public static byte[] settings = new byte[2];
    public int logoX;
    public int logoY;
    public int logoFrame;
    public int logoTimer;
    public Image logoBackImage;
    public Image[] heroPortraits;
    public Image[] enemyPortraits;
    public int portraitIndex;
    public int portraitTimer;
    public boolean firstRun = true;
    public boolean loading;
    public String[] helpLines;
    public String[] aboutLines;
    public boolean textScrolling;
    public String hintText;
    public boolean hintShown;
    public int hintTimer = 0;
    public boolean smsPending;
    public boolean[] purchased;
    public int purchaseIndex = -1;
    boolean purchaseDone = false;
    public boolean swordActive;
    public boolean armorActive;
    public boolean shrinkActive;
    public byte specialMode = 0;
    public static boolean specialAvailable;
    public byte specialState;
    public static Sprite sprite;
    public static int frameCounter2 = 0;
    /**
     * The constructor sizes this to a quarter of the screen's rows: 240 * (320 >> 2) = 19200 ints.
     */
    public static int[] pixelBuffer;
    public boolean bufferReady;

    /**
     * Sets the logical screen size in BaseCanvas statics before anything below reads them. The
     * origin, the pixel buffer and the bar offsets are all derived from these values.
     */
    public GameScreen() {
        setFullScreenMode(true);

        BaseCanvas.screenWidth = 240;
        BaseCanvas.screenHeight = 320;
        BaseCanvas.displaySize = 320;
        // Centres a 128-pixel square: (240 - 128) >> 1 = 56 across and (320 - 128) >> 1 = 96 down.
        BaseCanvas.originX = (BaseCanvas.screenWidth - 128) >> 1;
        BaseCanvas.originY = (BaseCanvas.screenHeight - 128) >> 1;
        pixelBuffer = new int[BaseCanvas.screenWidth * (BaseCanvas.screenHeight >> 2)];
        // Any exception from the record store is swallowed. If opening fails, settings keeps its
        // initial zero bytes and construction continues.
        try {
            // Passing true creates the store when it does not exist yet.
            RecordStore recordStore = RecordStore.openRecordStore("ST", true);
            if (recordStore.getNumRecords() > 0)
            {
                // Reads record ID 1, the ID a record store gives the first record added to it,
                // which is the record written in the else branch on first launch.
                settings = recordStore.getRecord(1);
            } else {
                // First launch: both settings bytes default to 1. The new array is written as the
                // first record, so later launches find it at ID 1.
                settings[0] = settings[1] = 1;
                recordStore.addRecord(settings, 0, settings.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Applies the origin shift once per construction; see the note on barWidths.
        for (int i = 0; i < barWidths.length; i++) {
            barWidths[i] += BaseCanvas.originX;

            barOffsets[i] += BaseCanvas.originY;
        }

        // Runs before the thread starts, so GameData is initialised before run() can execute.
        GameData.init();

        // Assigned before start(), so the new thread sees 100 when run() first reads it.
        frameDelta = 100;
        // The thread starts before loadAssets is called, so run() may execute while assets are
        // still being loaded on the constructing thread.
        gameThread = new Thread(this);
        gameThread.start();

        loadAssets();
    }
    /**
     * On enable, bgMusic is closed and rebuilt from "/bg.o" only when restartMusic is set; otherwise
     * the existing player is reused. bgMusic must therefore be non-null on both the enable path
     * and the disable path. Either way the flag in settings[0] is written before saveData persists
     * it.
     */
    public final void setSoundEnabled(boolean soundOn)
    {
        if (soundOn) {
            if (restartMusic && bgMusic != null)
            {
                bgMusic.close();

                bgMusic = null;

                bgMusic = new MidiPlayer("/bg.o", "audio/midi", true);
            }
            // Cleared whether or not the player was rebuilt, so the next enable reuses the current
            // player unless restartMusic is set again.
            restartMusic = false;

            settings[0] = 1;

            // Runs after a possible rebuild, so it starts the new player when one was created.
            bgMusic.play();
        } else {
            settings[0] = 0;

            bgMusic.stop();
        }
        // Called on both paths, so every change to the sound switch is saved.
        saveData();
    }
}
