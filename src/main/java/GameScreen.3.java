/*
 * Holds the game's shared state in static and instance fields and drives its lifecycle through
 * them. initGame either resets every unit, item and flag for a new game or restores them from
 * record 1 of the "S1" record store. saveGame writes the same fields back in exactly the order
 * initGame reads them. startStage parses a map's byte script into tile layers and a script table,
 * then builds tile-coordinate tables and an off-screen buffer. enterMap swaps the resource loader
 * when the map name changes, and loadCachedImages shares split images by file name until
 * clearImageCaches empties the cache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen
        extends GameCanvas implements Runnable {
    Image logoImage;
    Image titleImage;
    int frameCount;
    static int tickCounter;
    static boolean initialized = false;
    static int selection;
    static int scrollX;
    static int scrollY;
    /**
     * Five flags that initGame clears on a new game and that are saved and restored as five
     * booleans.
     */
    public static boolean[] buttonDown = new boolean[5];
    public boolean shown;
    public static byte state = 0;
    public static byte speedLevel = 10;
    public static byte volumeLevel = 50;
    public static int blinkCounter = 0;
    public static boolean blinkPhase = false;
    public static boolean dialogOpen = false;
    public static boolean menuOpen = false;
    public static boolean shopOpen = false;
    public static byte activeSlot = 0;
    public static boolean scriptRunning = false;
    public static boolean scriptWaiting = false;
    boolean eventPending;
    boolean eventDone;
    public static boolean paused = false;
    static Image[] iconImages;
    public static Image cursorImage;
    public static Image frameImage;
    Image dialogImage;
    public static int gold;
    public static boolean gameOver = false;
    public static boolean exhausted = false;
    public static boolean battleLocked = false;
    public static boolean bossDefeated = false;
    public static boolean stageCleared = false;
    public static boolean keyPending;
    public static int lastKeyCode;
    int attackBonus = 1;
    int defenseBonus = 1;
    int escapeCharges = 1;
    boolean expBoostOn = false;
    int playerX;
    int playerY;
    int health = 100;
    /**
     * Sets the length of spriteImages, both here and when startStage reallocates it.
     */
    static byte maxSprites = 20;
    int loadedSpriteCount = 0;
    static Image[] spriteImages = new Image[maxSprites];
    int savedPlayerX;
    int savedPlayerY;
    public static MusicPlayer bgMusic;
    static Image markerImage;
    Image lightImage;
    Image bannerImage;
    Image[] buttonImages = new Image[4];
    static ResourceLoader currentMap;
    static ResourceLoader resources;
    /**
     * Number of valid leading entries in cachedNames and cachedImages; the cache holds at most
     * cacheSize of them until clearImageCaches resets it to 0.
     */
    static byte cachedCount;
    static byte cacheSize = 12;
    /**
     * Parallel to cachedImages: the entry at index i holds the frames split from the file named
     * here.
     */
    static String[] cachedNames = new String[cacheSize];
    static Image[][] cachedImages = new Image[cacheSize][1];
    static Actor player;
    static ObjectList spriteList = new ObjectList(30);
    static ObjectList itemList = new ObjectList(3);
    public static int cameraX;
    public static int cameraY;
    String playerName;
    String[] scriptNames;
    int[] scriptIds;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean upHeld;
    static boolean downHeld;
    static boolean inputLocked;
    int scriptPos;
    String lastText = null;
    String pendingScript;
    String loadedMapName = new String(" ");
    int spriteCount;
    boolean finished;
    int savedMapX;
    int savedMapY;
    int heroOffsetX;
    int heroOffsetY;
    int savedActorFlag;
    int savedActorMode;
    byte savedLayer;
    boolean dialogShown;
    boolean battleMode;
    int menuIndex;
    static boolean spotlightActive;
    boolean canRetreat = true;
    int coinCount = 30;
    /**
     * Indexed [unit][slot]; -1 marks an empty slot, as initGame sets it for a new game.
     */
    static byte[][] skillLevels = new byte[3][5];
    /**
     * Indexed [step][unit], unlike the other per-unit tables; each unit's 16 entries are saved as
     * shorts, so values must fit in 16 bits.
     */
    int[][] pathBuffer = new int[16][3];
    static byte[] buttonStates;
    static int[] itemCounts;
    /**
     * The per-unit arrays below all have three entries, indexed by unit 0 to 2, and are saved and
     * loaded in one interleaved block per unit.
     */
    int[] experience = new int[3];
    int[] nextLevelExp = new int[3];
    int[] levels = new int[3];
    static int[] currentHp = new int[3];
    static int[] maxHp = new int[3];
    static int[] currentMp = new int[3];
    static int[] maxMp = new int[3];
    static int[] chargeRate = new int[3];
    static int[] chargeMax = new int[3];
    int[] attackStat = new int[3];
    int[] defenseStat = new int[3];
    static int[] partyOrder = new int[3];
    private static int fireTimer;
    private static ObjectList scriptLines;
    /**
     * Number of expTable entries saveGame writes; initGame trusts the count stored in the save
     * instead.
     */
    public static int recordCount = 44;
    /**
     * Saved in full with every game; startStage checks entry 1 against 33 to decide whether fade
     * settings survive a stage change.
     */
    public static int[] expTable = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
    };
    byte[] scriptData;
    Image mapImage;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    Image tileImage;
    public int tilesPerRow;
    public int viewCols;
    public int viewRows;
    Graphics backBuffer;
    /**
     * Both layers are indexed [column][row] and filled by startStage from the map script.
     */
    byte[][] groundLayer;
    byte[][] objectLayer;
    /**
     * Pixel origin of each 16-pixel tile inside mapImage, indexed row * tilesPerRow + column.
     */
    public int[] tileXs;
    public int[] tileYs;
    public static int gameState;
    public static String currentFile;
    public ObjectList effectList = new ObjectList(20);
    /**
     * Indexed [unit][slot]; -1 marks an empty slot, and cardCounts holds -1 per unit on a new
     * game.
     */
    public byte[][] cardTable = new byte[3][5];
    public byte[] cardCounts = new byte[3];
    public boolean fadeActive = false;
    public static Image panelImage;
    public int[] colorSteps = {1, 125, 255};
    boolean battleStopped;
    public int fadeStep;
    boolean fadeEnabled;
    public Image arrowImage;
    public int deathCount;
    public int bgX;
    public int bgY;
    public int bonusCount;
    public Image[] effectImages;
    public boolean hintShown;
    public int delayTicks = 0;
    public boolean loadFromSave;
    public boolean needsReload;
    public byte difficultyLevel = 0;
    public static Sprite sprite;

    /**
     * A false argument starts a new game by running "/start.s"; true restores from the record
     * store and queues map and name events.
     */
    public final void initGame(boolean bl) {
        int n;
        int n2;
        RecordStore recordStore = null;
        this.loadFromSave = bl;
        // The music is stopped here unless needsReload was set; the flag is then cleared either
        // way.
        if (!this.needsReload) {
            bgMusic.stop();
        }
        this.needsReload = false;
        exhausted = false;
        activeSlot = 0;
        battleLocked = false;
        gameOver = false;
        dialogOpen = false;
        menuOpen = false;
        shopOpen = false;
        state = 0;
        scriptRunning = false;
        scriptWaiting = false;
        this.eventPending = false;
        this.eventDone = false;
        gold = 0;
        blinkPhase = true;
        blinkCounter = 30;
        for (n = 0; n < 5; ++n) {
            buttonDown[n] = false;
        }
        player = new Actor(0, 0);
        player.isPlayer = true;
        // Every unit starts at level 1 with base stats from baseStat, using columns 2 to 5, 7 and
        // 8, and with current HP and MP filled to their maxima.
        n = 0;
        while (n < 3) {
            this.experience[n] = 0;
            this.nextLevelExp[n] = 0;
            this.levels[n] = 1;
            GameScreen.currentHp[n] = baseStat(n, 2);
            GameScreen.maxHp[n] = GameScreen.currentHp[n];
            GameScreen.currentMp[n] = baseStat(n, 3);
            GameScreen.maxMp[n] = GameScreen.currentMp[n];
            GameScreen.chargeRate[n] = baseStat(n, 4);
            GameScreen.chargeMax[n] = baseStat(n, 5);
            this.attackStat[n] = baseStat(n, 7);
            this.defenseStat[n] = baseStat(n, 8);
            GameScreen.partyOrder[n] = n;
            ++n;
        }
        // Unit 0 is then moved to level 2 with 700 experience and a threshold of 1333.
        this.levels[0] = 2;
        this.experience[0] = 700;
        this.nextLevelExp[0] = 1333;
        n2 = 0;
        while (n2 < 3) {
            n = 0;
            while (n < 5) {
                this.cardTable[n2][n] = -1;
                ++n;
            }
            this.cardCounts[n2] = -1;
            ++n2;
        }
        markerImage = resources.loadImage("/ad.i");
        cameraY = 0;
        cameraX = 0;
        n2 = 0;
        while (n2 < 3) {
            n = 0;
            while (n < 5) {
                skillLevels[n2][n] = -1;
                ++n;
            }
            ++n2;
        }
        // buttonStates is indexed with the length of itemCounts, so it must be at least as long.
        n2 = 0;
        while (n2 < itemCounts.length) {
            itemCounts[n2] = 0;
            buttonStates[n2] = -1;
            ++n2;
        }
        this.initItems();
        // New-game branch: the bonuses and coin count go back to their defaults, the start script
        // runs, and the save is never touched.
        if (!bl) {
            this.attackBonus = 1;
            this.defenseBonus = 1;
            this.escapeCharges = 1;
            this.coinCount = 30;
            this.runScript(resources, "/start.s");
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("S1", true);
            // An empty store means no save exists, so the game goes straight to state 3 with the
            // defaults set above.
            if (recordStore.getNumRecords() <= 0) {
                gameState = 3;
                recordStore.closeRecordStore();
                return;
            }
            // State 5 marks the load as in progress until state 3 is set at the end.
            gameState = 5;
            scriptLines.clear();
            this.deathCount = 0;
            System.gc();
            this.loadedMapName = " ";
            this.prepareLoad();
            // Record 1 is read field by field in saveGame's write order; any change to one
            // method's layout must be repeated in the other, or every later field is misread.
            byte by[] = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(by);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The stored count decides how many ints are read, so expTable must have at least that
            // many entries.
            short counts = dataInputStream.readShort();
            int n3 = 0;
            while (n3 < counts) {
                expTable[n3] = dataInputStream.readInt();
                ++n3;
            }
            cameraX = dataInputStream.readShort();
            cameraY = dataInputStream.readShort();
            player.posX = dataInputStream.readShort();
            player.posY = dataInputStream.readShort();
            player.flag = dataInputStream.readShort();
            player.mode = dataInputStream.readShort();
            player.layer = dataInputStream.readByte();
            this.health = dataInputStream.readInt();
            this.savedMapX = cameraX;
            this.savedMapY = cameraY;
            // Strings are stored as a one-byte length followed by raw bytes; the length is read
            // signed, so only lengths up to 127 come back positive.
            n2 = dataInputStream.readByte();
            int n4;
            byte by2[] = new byte[n2];
            dataInputStream.read(by2);
            this.pendingScript = new String(by2);
            n2 = dataInputStream.readByte();
            byte by3[] = new byte[n2];
            dataInputStream.read(by3);
            String string = new String(by3);
            this.coinCount = dataInputStream.readInt();
            int n5 = 0;
            while (n5 < itemCounts.length) {
                itemCounts[n5] = dataInputStream.readInt();
                ++n5;
            }
            n3 = 0;
            while (n3 < 3) {
                n4 = 0;
                while (n4 < 5) {
                    skillLevels[n3][n4] = dataInputStream.readByte();
                    ++n4;
                }
                n4 = 0;
                while (n4 < 5) {
                    this.cardTable[n3][n4] = dataInputStream.readByte();
                    ++n4;
                }
                this.cardCounts[n3] = dataInputStream.readByte();
                this.experience[n3] = dataInputStream.readInt();
                this.nextLevelExp[n3] = dataInputStream.readInt();
                this.levels[n3] = dataInputStream.readByte();
                GameScreen.currentHp[n3] = dataInputStream.readInt();
                GameScreen.maxHp[n3] = dataInputStream.readInt();
                GameScreen.currentMp[n3] = dataInputStream.readInt();
                GameScreen.maxMp[n3] = dataInputStream.readInt();
                GameScreen.chargeRate[n3] = dataInputStream.readInt();
                GameScreen.chargeMax[n3] = dataInputStream.readInt();
                this.attackStat[n3] = dataInputStream.readInt();
                this.defenseStat[n3] = dataInputStream.readInt();
                GameScreen.partyOrder[n3] = dataInputStream.readInt();
                n4 = 0;
                while (n4 < 16) {
                    this.pathBuffer[n4][n3] = dataInputStream.readShort();
                    ++n4;
                }
                ++n3;
            }
            this.difficultyLevel = dataInputStream.readByte();
            this.savedPlayerX = dataInputStream.readInt();
            this.savedPlayerY = dataInputStream.readInt();
            activeSlot = dataInputStream.readByte();
            gold = dataInputStream.readInt();
            n3 = 0;
            while (n3 < 5) {
                buttonDown[n3] = dataInputStream.readBoolean();
                ++n3;
            }
            this.expBoostOn = dataInputStream.readBoolean();
            this.attackBonus = dataInputStream.readInt();
            this.defenseBonus = dataInputStream.readInt();
            this.escapeCharges = dataInputStream.readInt();
            // Copies of the restored position, flag, mode and layer are kept in separate fields
            // alongside the live player values.
            this.heroOffsetX = player.posX;
            this.heroOffsetY = player.posY;
            this.savedActorFlag = player.flag;
            this.savedActorMode = player.mode;
            this.savedLayer = player.layer;
            this.playerX = this.savedPlayerX;
            this.playerY = this.savedPlayerY;
            fireTimer = 0;
            // The script name is queued with prefix "M" and the stored name with prefix "6"; both
            // are handled after loading rather than here.
            scriptLines.add(new StringBuffer().append("M").append(this.pendingScript).toString());
            scriptLines.add(new StringBuffer().append("6").append(string).toString());
            dataInputStream.close();
            recordStore.closeRecordStore();
            System.gc();
            gameState = 3;
            return;

        }
        catch (Exception exception) {
            // A failed load closes the store and goes back to the title screen.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception exception2) {
            }
            this.loadStageAssets();
            return;
        }
    }

    /**
     * Replaces the save with a single record holding the whole game state; the show-message and
     * finished steps run only once the record is written.
     */
    public final void saveGame() {
        RecordStore recordStore2 = null;
        try {
            // Opening with create first means deleteRecordStore always finds the store, so the old
            // save is gone before the new one is built.
            RecordStore recordStore = RecordStore.openRecordStore("S1", true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The field order from here down is the save format that initGame reads back.
            dataOutputStream.writeShort(recordCount);
            int n2 = 0;
            while (n2 < recordCount) {
                dataOutputStream.writeInt(expTable[n2]);
                ++n2;
            }
            dataOutputStream.writeShort(cameraX);
            dataOutputStream.writeShort(cameraY);
            dataOutputStream.writeShort(player.posX);
            dataOutputStream.writeShort(player.posY);
            dataOutputStream.writeShort(player.flag);
            dataOutputStream.writeShort(player.mode);
            dataOutputStream.writeByte(player.layer);
            dataOutputStream.writeInt(this.health);
            // Each string gets a one-byte length prefix, the low 8 bits of its char count,
            // followed by getBytes output.
            dataOutputStream.writeByte(this.pendingScript.length());
            dataOutputStream.write(this.pendingScript.getBytes());
            dataOutputStream.writeByte(this.playerName.length());
            dataOutputStream.write(this.playerName.getBytes());
            dataOutputStream.writeInt(this.coinCount);
            int n3 = 0;
            while (n3 < itemCounts.length) {
                dataOutputStream.writeInt(itemCounts[n3]);
                ++n3;
            }
            n2 = 0;
            while (n2 < 3) {
                int n5;
                n5 = 0;
                while (n5 < 5) {
                    dataOutputStream.writeByte(skillLevels[n2][n5]);
                    ++n5;
                }
                n5 = 0;
                while (n5 < 5) {
                    dataOutputStream.writeByte(this.cardTable[n2][n5]);
                    ++n5;
                }
                dataOutputStream.writeByte(this.cardCounts[n2]);
                dataOutputStream.writeInt(this.experience[n2]);
                dataOutputStream.writeInt(this.nextLevelExp[n2]);
                dataOutputStream.writeByte(this.levels[n2]);
                dataOutputStream.writeInt(GameScreen.currentHp[n2]);
                dataOutputStream.writeInt(GameScreen.maxHp[n2]);
                dataOutputStream.writeInt(GameScreen.currentMp[n2]);
                dataOutputStream.writeInt(GameScreen.maxMp[n2]);
                dataOutputStream.writeInt(GameScreen.chargeRate[n2]);
                dataOutputStream.writeInt(GameScreen.chargeMax[n2]);
                dataOutputStream.writeInt(this.attackStat[n2]);
                dataOutputStream.writeInt(this.defenseStat[n2]);
                dataOutputStream.writeInt(GameScreen.partyOrder[n2]);
                n5 = 0;
                while (n5 < 16) {
                    dataOutputStream.writeShort(this.pathBuffer[n5][n2]);
                    ++n5;
                }
                ++n2;
            }
            dataOutputStream.writeByte(this.difficultyLevel);
            dataOutputStream.writeInt(this.savedPlayerX);
            dataOutputStream.writeInt(this.savedPlayerY);
            dataOutputStream.writeByte(activeSlot);
            dataOutputStream.writeInt(gold);
            n2 = 0;
            while (n2 < 5) {
                dataOutputStream.writeBoolean(buttonDown[n2]);
                ++n2;
            }
            dataOutputStream.writeBoolean(this.expBoostOn);
            dataOutputStream.writeInt(this.attackBonus);
            dataOutputStream.writeInt(this.defenseBonus);
            dataOutputStream.writeInt(this.escapeCharges);
            // A freshly created record store gives its first added record the ID 1, which is the
            // ID initGame reads.
            recordStore2 = RecordStore.openRecordStore("S1", true);
            byte [] byArray = byteArrayOutputStream.toByteArray();
            recordStore2.addRecord(byArray, 0, byArray.length);
            recordStore2.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // Shows the fixed message for 2000 and marks the screen finished.
            showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 2000);
            finished = true;
        }
        catch (Exception exception) {
            // Failures are printed, reported with the failure message instead of the
            // confirmation, and close the new store if it is open.
            exception.printStackTrace();
            showMessage("\u4fdd\u5b58\u5931\u8d25", 2000);
            try {
                if (recordStore2 != null) {
                    recordStore2.closeRecordStore();
                }
            }
            catch (Exception exception2) {
            }
        }
    }

    /**
     * The old arrays are dropped before System.gc so their images can be reclaimed before the new,
     * empty arrays are allocated.
     */
    public static final void clearImageCaches() {
        spriteList.clear();
        itemList.clear();
        cachedNames = null;
        cachedImages = (Image[][])null;
        System.gc();
        cachedNames = new String[cacheSize];
        cachedImages = new Image[cacheSize][1];
        cachedCount = 0;
    }

    /**
     * Looks up the file name with a linear search; on a miss it loads, splits and appends a new
     * entry, and on a hit it returns the stored frames. Once a name is cached, later calls get the
     * same frames whatever width and height they pass. A miss when cachedCount already equals
     * cacheSize indexes past the arrays and throws.
     */
    public static final Image[] loadCachedImages(ResourceLoader resourceLoader, String string, int n2, int n3) {
        int n4;
        int n5 = -1;
        n4 = 0;
        while (n4 < cachedCount) {
            if (string.compareTo(cachedNames[n4]) == 0) {
                n5 = n4;
                break;
            }
            ++n4;
        }
        if (n5 == -1) {
            cachedNames[cachedCount] = string;
            cachedImages[cachedCount] = GameCanvas.splitImage(resourceLoader.loadImage(string), n2, n3, -1);
            ++cachedCount;
            return cachedImages[cachedCount - 1];
        }
        // A hit whose frame array is null is split again, reusing the same slot.
        if (cachedImages[n5] == null) {
            cachedImages[n5] = GameCanvas.splitImage(resourceLoader.loadImage(string), n2, n3, -1);
        }
        return cachedImages[n5];
    }

    /**
     * Levels 0 to 2 have fixed costs; above that the cost scales nextLevelExp by a factor that
     * shrinks within each level band. For example, level 3 with nextLevelExp 1333 gives 1333 * 200
     * / 105 = 2539. Level 7 uses 167/105, level 20 uses 128/105, and level 30 and up uses 102/100.
     */
    public final int getUpgradeCost(int n2) {
        if (this.levels[n2] == 0) {
            return 100;
        }
        if (this.levels[n2] == 1) {
            return 250;
        }
        if (this.levels[n2] == 2) {
            return 700;
        }
        if (this.levels[n2] > 2 && this.levels[n2] < 7) {
            return this.nextLevelExp[n2] * (200 - (this.levels[n2] - 3) * 10) / 105;
        }
        if (this.levels[n2] >= 7 && this.levels[n2] <= 10) {
            return this.nextLevelExp[n2] * (175 - (this.levels[n2] - 6) * 8) / 105;
        }
        if (this.levels[n2] >= 11 && this.levels[n2] < 20) {
            return this.nextLevelExp[n2] * (155 - (this.levels[n2] - 10) * 5) / 102;
        }
        if (this.levels[n2] >= 20 && this.levels[n2] < 30) {
            return this.nextLevelExp[n2] * (130 - (this.levels[n2] - 19) * 2) / 105;
        }
        return this.nextLevelExp[n2] * 102 / 100;
    }

    /**
     * The new threshold is taken from getUpgradeCost before the level rises, so the cost is based
     * on the level being left.
     */
    public final void upgradeUnit(int n2) {
        int n3;
        this.nextLevelExp[n2] = this.getUpgradeCost(n2);
        int n4 = n2;
        this.levels[n4] = this.levels[n4] + 1;
        int[] nArray = new int[4];
        // Per-unit growth percentages for max HP, max MP, attack and defense, applied against a
        // divisor of 100 unless a level band below changes them.
        switch (n2) {
            case 0: {
                nArray[0] = 105;
                nArray[1] = 102;
                nArray[2] = 105;
                nArray[3] = 104;
                break;
            }
            case 1: {
                nArray[0] = 104;
                nArray[1] = 102;
                nArray[2] = 104;
                nArray[3] = 103;
                break;
            }
            case 2: {
                nArray[0] = 103;
                nArray[1] = 104;
                nArray[2] = 103;
                nArray[3] = 102;
            }
        }
        // Skill slots 0 to 3 are applied with -1 before the stats are scaled and with 1 after, so
        // the scaling acts only on whatever the first pass leaves.
        int n5 = 0;
        while (n5 < 4) {
            this.applyEffect(n2, skillLevels[n2][n5], n5, -1);
            ++n5;
        }
        // The bands override the per-unit growth. Level 50 matches the first branch, giving
        // 101/100. Levels 60 to 69 and up to 40 match none and keep the unit's own percentages.
        n3 = 100;
        if (this.levels[n2] > 40 && this.levels[n2] <= 50) {
            nArray[1] = 101;
            nArray[3] = 101;
            nArray[0] = 101;
            nArray[2] = 101;
        } else if (this.levels[n2] >= 50 && this.levels[n2] < 60) {
            nArray[1] = 108;
            nArray[3] = 108;
            nArray[0] = 108;
            nArray[2] = 108;
            n3 = 105;
        } else if (this.levels[n2] >= 70 && this.levels[n2] < 90) {
            nArray[1] = 108;
            nArray[3] = 108;
            nArray[0] = 108;
            nArray[2] = 108;
            n3 = 106;
        } else if (this.levels[n2] >= 90 && this.levels[n2] < 120) {
            nArray[1] = 121;
            nArray[3] = 121;
            nArray[0] = 121;
            nArray[2] = 121;
            n3 = 120;
        } else if (this.levels[n2] >= 120) {
            nArray[0] = 201;
            nArray[2] = 201;
            nArray[1] = 201;
            nArray[3] = 201;
            n3 = 200;
        }
        // Integer math truncates each step. For example, unit 0 reaching level 3 turns max HP 200
        // into 200 * 105 / 100 = 210, and at level 55 that becomes 210 * 108 / 105 = 216.
        GameScreen.maxHp[n2] = GameScreen.maxHp[n2] * nArray[0] / n3;
        GameScreen.maxMp[n2] = GameScreen.maxMp[n2] * nArray[1] / n3;
        this.attackStat[n2] = this.attackStat[n2] * nArray[2] / n3;
        this.defenseStat[n2] = this.defenseStat[n2] * nArray[3] / n3;
        n5 = 0;
        while (n5 < 4) {
            this.applyEffect(n2, skillLevels[n2][n5], n5, 1);
            ++n5;
        }
        // A level-up fully restores HP and MP to the new maxima.
        GameScreen.currentHp[n2] = GameScreen.maxHp[n2];
        GameScreen.currentMp[n2] = GameScreen.maxMp[n2];
    }

    /**
     * Records the requested name in lastText every time, but reloads only when it differs from the
     * loaded map. Reloading drops the map image, the image caches and the old loader before
     * creating the new one, then sets state 3. It always returns true.
     */
    public final boolean enterMap(String string) {
        this.lastText = string;
        if (this.loadedMapName.compareTo(string) == 0) {
            return true;
        }
        int n2 = 0;
        this.clearMapImage();
        GameScreen.clearImageCaches();
        GameScreen.currentMap = null;
        System.gc();
        this.loadedMapName = string;
        GameScreen.currentMap = new ResourceLoader(string);
        this.setGameState(3);
        return true;
    }

    /**
     * Returns the next signed byte of scriptData and advances scriptPos; there is no bounds check,
     * so reading past the end throws.
     */
    public final byte readByte() {
        byte by = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        return by;
    }

    /**
     * Resets camera, input, stage flags and images, then parses the stage script from currentMap
     * into layers and a script table. After that it loads the map image, builds the tile tables
     * and back buffer, and sets state 3. It then re-adds companions and restores the active slot.
     * It returns true on success.
     */
    public final boolean startStage(String script, String map) {
        this.setGameState(4);
        cameraY = 0;
        cameraX = 0;
        this.savedPlayerY = 0;
        this.loadedSpriteCount = 0;
        this.savedPlayerX = 0;
        this.tileImage = null;
        this.canRetreat = true;
        GameScreen.clearImageCaches();
        spriteImages = new Image[maxSprites];
        sprite = null;
        this.effectList.clear();
        GameScreen.downHeld = false;
        GameScreen.upHeld = false;
        GameScreen.rightHeld = false;
        GameScreen.leftHeld = false;
        this.hintShown = false;
        this.battleMode = false;
        spotlightActive = false;
        this.battleStopped = false;
        stageCleared = false;
        bossDefeated = false;
        this.dialogShown = false;
        this.fadeActive = false;
        cameraY = 0;
        cameraX = 0;
        this.bgY = 0;
        this.bgX = 0;
        this.menuIndex = 0;
        this.bonusCount = 0;
        this.delayTicks = 0;
        // Fade settings are cleared unless expTable entry 1 equals 33.
        if (expTable[1] != 33) {
            this.fadeEnabled = false;
            this.fadeStep = 0;
        }
        player.action = 4;
        this.lightImage = null;
        this.bannerImage = null;
        panelImage = null;
        this.arrowImage = null;
        this.effectImages = null;
        this.scriptData = null;
        System.gc();

        // This name is what saveGame later stores as the second length-prefixed string.
        this.playerName = currentFile;
        this.scriptNames = null;
        this.spriteCount = 0;
        // The player is re-added to both lists after the reset, so it is always their first entry
        // for a new stage.
        this.resetSprites();
        player.reset();
        spriteList.add(player);
        itemList.add(player);
        int i1 = 0;
        this.scriptPos = 0;
        // Script layout: columns, rows, tile width and tile height as single bytes, then one
        // ground byte and one object byte per cell in row-major order, stored as their absolute
        // values.
        this.scriptData = GameScreen.currentMap.loadBytes(script);
        this.mapCols = this.readByte();
        this.mapRows = this.readByte();
        this.tileWidth = this.readByte();
        this.tileHeight = this.readByte();
        this.groundLayer = new byte[this.mapCols][this.mapRows];
        this.objectLayer = new byte[this.mapCols][this.mapRows];
        for (int i2 = 0; i2 < this.mapRows; ++i2) {
            for (int i3 = 0; i3 < this.mapCols; ++i3) {
                this.groundLayer[i3][i2] = (byte)Math.abs(this.scriptData[this.scriptPos]);
                ++this.scriptPos;
                this.objectLayer[i3][i2] = (byte)Math.abs(this.scriptData[this.scriptPos]);
                ++this.scriptPos;
            }
        }
        byte by = this.readByte();
        this.scriptNames = new String[by];
        this.scriptIds = new int[by];
        for (int i4 = 0; i4 < by; ++i4) {
            // Each entry has a big-endian 16-bit id, a length byte and that many name bytes; for
            // example, bytes 0x01 0x2C give id 300. The high byte is signed, so ids from 0x8000 up
            // come out negative.
            int i5 = this.readByte() << 8 | this.readByte() & 0xFF;
            byte by2 = this.readByte();
            this.scriptIds[i1] = i5;
            String string = new String(this.scriptData, this.scriptPos, by2);
            this.scriptPos += by2;
            this.scriptNames[i1] = string;
            ++i1;
        }
        // One byte after the script table is read and discarded.
        this.readByte();
        this.loadMapImage(map);
        // The map image is cut into 16-pixel tiles. For example, a 64-by-32 image gives 4 tiles
        // per row and 8 tiles, with tile 5 at pixel (16, 16).
        int col = this.mapImage.getWidth() >> 4;
        int row = this.mapImage.getHeight() >> 4;
        i1 = this.tilesPerRow = col;
        int n = i1 * row;
        this.tileXs = new int[n];
        this.tileYs = new int[n];
        for (int i6 = 0; i6 < row; ++i6) {
            for (int i7 = 0; i7 < col; ++i7) {
                this.tileXs[i6 * col + i7] = i7 << 4;
                this.tileYs[i6 * col + i7] = i6 << 4;
            }
        }
        // The buffer is one tile wider and taller than the screen in whole tiles. For example, a
        // 176-by-208 screen gives 11 by 13 tiles and a 192-by-224 image.
        this.viewCols = GameCanvas.screenWidth >> 4;
        this.viewRows = GameCanvas.screenHeight >> 4;
        this.tileImage = Image.createImage(this.viewCols + 1 << 4, this.viewRows + 1 << 4);
        this.backBuffer = this.tileImage.getGraphics();
        this.backBuffer.setColor(0);
        this.tilesPerRow = this.mapImage.getWidth() >> 4;
        this.setGameState(3);
        // When valueOfName returns 2 for "R1" or "R2", that companion is added at the player's
        // tile, found by dividing the pixel position by the tile size.
        if (valueOfName("R1") == 2) {
            this.addActor(1, 7, player.posX / this.tileWidth, player.posY / this.tileHeight, true, true, null, null);
        }
        if (valueOfName("R2") == 2) {
            this.addActor(2, 7, player.posX / this.tileWidth, player.posY / this.tileHeight, true, true, null, null);
        }
        // nextSlot is stepped once or twice to reach the saved slot, and activeSlot is set again
        // afterwards so it keeps the saved value.
        if (activeSlot == 1) {
            this.nextSlot();
            activeSlot = 1;
        } else if (activeSlot == 2) {
            this.nextSlot();
            this.nextSlot();
            activeSlot = 2;
        }
        // paused is held true only while updateSmallIcon runs.
        paused = true;
        this.updateSmallIcon();
        paused = false;

        // While battleLocked is set, the player starts the stage with action 8 instead of 4.
        if (battleLocked) {
            player.action = 8;
        }
        return true;

    }

    public final void clearMapImage() {
        this.mapImage = null;
        System.gc();
    }

    public final void loadMapImage(String string) {
        this.clearMapImage();
        this.mapImage = currentMap.loadImage(string);
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose name is non-null, or -1 when none does.
     */
    public final int findScriptIndex(int n) {
        int n2 = 0;
        while (n2 < this.scriptIds.length) {
            if (n == this.scriptIds[n2] && this.scriptNames[n2] != null) {
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    /**
     * Only the key codes 7, 53 and 5 count as action keys.
     */
    public static final boolean isActionKey(int n) {
        if (n != 7 && n != 53 && n != 5) {
            return false;
        }
        return true;
    }

    /**
     * Only the latest key is kept; a second press before the pending one is handled overwrites it,
     * and presses are dropped while inputLocked is set.
     */
    public final void keyPressed(int n) {
        if (inputLocked) {
            return;
        }
        lastKeyCode = n;
        keyPending = true;
    }

}
