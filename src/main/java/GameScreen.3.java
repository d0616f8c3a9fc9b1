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
    public static boolean restartMusic = false;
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
    public static boolean smallForm = false;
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
    static ObjectList partyList = new ObjectList(3);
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
     * Number of varValues entries saveGame writes; initGame trusts the count stored in the save
     * instead.
     */
    public static int varCount = 44;
    /**
     * Saved in full with every game; startStage checks entry 1 against 33 to decide whether fade
     * settings survive a stage change.
     */
    public static int[] varValues = new int[]{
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
    public int darkAlphaMax;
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
    public final void initGame(boolean fromSave) {
        int i;
        int j;
        RecordStore recordStore = null;
        this.loadFromSave = fromSave;
        // The music is stopped here unless needsReload was set; the flag is then cleared either
        // way.
        if (!this.needsReload) {
            bgMusic.stop();
        }
        this.needsReload = false;
        smallForm = false;
        activeSlot = 0;
        battleLocked = false;
        gameOver = false;
        restartMusic = false;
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
        for (i = 0; i < 5; ++i) {
            buttonDown[i] = false;
        }
        player = new Actor(0, 0);
        player.isPlayer = true;
        // Every unit starts at level 1 with base stats from baseStat, using columns 2 to 5, 7 and
        // 8, and with current HP and MP filled to their maxima.
        i = 0;
        while (i < 3) {
            this.experience[i] = 0;
            this.nextLevelExp[i] = 0;
            this.levels[i] = 1;
            GameScreen.currentHp[i] = baseStat(i, 2);
            GameScreen.maxHp[i] = GameScreen.currentHp[i];
            GameScreen.currentMp[i] = baseStat(i, 3);
            GameScreen.maxMp[i] = GameScreen.currentMp[i];
            GameScreen.chargeRate[i] = baseStat(i, 4);
            GameScreen.chargeMax[i] = baseStat(i, 5);
            this.attackStat[i] = baseStat(i, 7);
            this.defenseStat[i] = baseStat(i, 8);
            GameScreen.partyOrder[i] = i;
            ++i;
        }
        // Unit 0 is then moved to level 2 with 700 experience and a threshold of 1333.
        this.levels[0] = 2;
        this.experience[0] = 700;
        this.nextLevelExp[0] = 1333;
        j = 0;
        while (j < 3) {
            i = 0;
            while (i < 5) {
                this.cardTable[j][i] = -1;
                ++i;
            }
            this.cardCounts[j] = -1;
            ++j;
        }
        markerImage = resources.loadImage("/ad.i");
        cameraY = 0;
        cameraX = 0;
        j = 0;
        while (j < 3) {
            i = 0;
            while (i < 5) {
                skillLevels[j][i] = -1;
                ++i;
            }
            ++j;
        }
        // buttonStates is indexed with the length of itemCounts, so it must be at least as long.
        j = 0;
        while (j < itemCounts.length) {
            itemCounts[j] = 0;
            buttonStates[j] = -1;
            ++j;
        }
        this.initItems();
        // New-game branch: the bonuses and coin count go back to their defaults, the start script
        // runs, and the save is never touched.
        if (!fromSave) {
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
            byte record[] = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The stored count decides how many ints are read, so varValues must have at least that
            // many entries.
            short expCount = dataInputStream.readShort();
            int k = 0;
            while (k < expCount) {
                varValues[k] = dataInputStream.readInt();
                ++k;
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
            int length = dataInputStream.readByte();
            int slot;
            byte scriptBytes[] = new byte[length];
            dataInputStream.read(scriptBytes);
            this.pendingScript = new String(scriptBytes);
            length = dataInputStream.readByte();
            byte nameBytes[] = new byte[length];
            dataInputStream.read(nameBytes);
            String savedName = new String(nameBytes);
            this.coinCount = dataInputStream.readInt();
            int item = 0;
            while (item < itemCounts.length) {
                itemCounts[item] = dataInputStream.readInt();
                ++item;
            }
            int unit = 0;
            while (unit < 3) {
                slot = 0;
                while (slot < 5) {
                    skillLevels[unit][slot] = dataInputStream.readByte();
                    ++slot;
                }
                slot = 0;
                while (slot < 5) {
                    this.cardTable[unit][slot] = dataInputStream.readByte();
                    ++slot;
                }
                this.cardCounts[unit] = dataInputStream.readByte();
                this.experience[unit] = dataInputStream.readInt();
                this.nextLevelExp[unit] = dataInputStream.readInt();
                this.levels[unit] = dataInputStream.readByte();
                GameScreen.currentHp[unit] = dataInputStream.readInt();
                GameScreen.maxHp[unit] = dataInputStream.readInt();
                GameScreen.currentMp[unit] = dataInputStream.readInt();
                GameScreen.maxMp[unit] = dataInputStream.readInt();
                GameScreen.chargeRate[unit] = dataInputStream.readInt();
                GameScreen.chargeMax[unit] = dataInputStream.readInt();
                this.attackStat[unit] = dataInputStream.readInt();
                this.defenseStat[unit] = dataInputStream.readInt();
                GameScreen.partyOrder[unit] = dataInputStream.readInt();
                int pathRow = 0;
                while (pathRow < 16) {
                    this.pathBuffer[pathRow][unit] = dataInputStream.readShort();
                    ++pathRow;
                }
                ++unit;
            }
            this.difficultyLevel = dataInputStream.readByte();
            this.savedPlayerX = dataInputStream.readInt();
            this.savedPlayerY = dataInputStream.readInt();
            activeSlot = dataInputStream.readByte();
            gold = dataInputStream.readInt();
            k = 0;
            while (k < 5) {
                buttonDown[k] = dataInputStream.readBoolean();
                ++k;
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
            scriptLines.add(new StringBuffer().append("6").append(savedName).toString());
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
            catch (Exception ignored) {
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
        RecordStore recordStore = null;
        try {
            // Opening with create first means deleteRecordStore always finds the store, so the old
            // save is gone before the new one is built.
            RecordStore.openRecordStore("S1", true).closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The field order from here down is the save format that initGame reads back.
            dataOutputStream.writeShort(varCount);
            int k = 0;
            while (k < varCount) {
                dataOutputStream.writeInt(varValues[k]);
                ++k;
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
            int item = 0;
            while (item < itemCounts.length) {
                dataOutputStream.writeInt(itemCounts[item]);
                ++item;
            }
            int unit = 0;
            while (unit < 3) {
                int slot = 0;
                while (slot < 5) {
                    dataOutputStream.writeByte(skillLevels[unit][slot]);
                    ++slot;
                }
                slot = 0;
                while (slot < 5) {
                    dataOutputStream.writeByte(this.cardTable[unit][slot]);
                    ++slot;
                }
                dataOutputStream.writeByte(this.cardCounts[unit]);
                dataOutputStream.writeInt(this.experience[unit]);
                dataOutputStream.writeInt(this.nextLevelExp[unit]);
                dataOutputStream.writeByte(this.levels[unit]);
                dataOutputStream.writeInt(GameScreen.currentHp[unit]);
                dataOutputStream.writeInt(GameScreen.maxHp[unit]);
                dataOutputStream.writeInt(GameScreen.currentMp[unit]);
                dataOutputStream.writeInt(GameScreen.maxMp[unit]);
                dataOutputStream.writeInt(GameScreen.chargeRate[unit]);
                dataOutputStream.writeInt(GameScreen.chargeMax[unit]);
                dataOutputStream.writeInt(this.attackStat[unit]);
                dataOutputStream.writeInt(this.defenseStat[unit]);
                dataOutputStream.writeInt(GameScreen.partyOrder[unit]);
                int pathRow = 0;
                while (pathRow < 16) {
                    dataOutputStream.writeShort(this.pathBuffer[pathRow][unit]);
                    ++pathRow;
                }
                ++unit;
            }
            dataOutputStream.writeByte(this.difficultyLevel);
            dataOutputStream.writeInt(this.savedPlayerX);
            dataOutputStream.writeInt(this.savedPlayerY);
            dataOutputStream.writeByte(activeSlot);
            dataOutputStream.writeInt(gold);
            k = 0;
            while (k < 5) {
                dataOutputStream.writeBoolean(buttonDown[k]);
                ++k;
            }
            dataOutputStream.writeBoolean(this.expBoostOn);
            dataOutputStream.writeInt(this.attackBonus);
            dataOutputStream.writeInt(this.defenseBonus);
            dataOutputStream.writeInt(this.escapeCharges);
            // A freshly created record store gives its first added record the ID 1, which is the
            // ID initGame reads.
            recordStore = RecordStore.openRecordStore("S1", true);
            byte [] record = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(record, 0, record.length);
            recordStore.closeRecordStore();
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
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * The old arrays are dropped before System.gc so their images can be reclaimed before the new,
     * empty arrays are allocated.
     */
    public static final void clearImageCaches() {
        spriteList.clear();
        partyList.clear();
        cachedNames = null;
        cachedImages = null;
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
    public static final Image[] loadCachedImages(ResourceLoader resourceLoader, String fileName, int frameWidth, int frameHeight) {
        int i;
        int index = -1;
        i = 0;
        while (i < cachedCount) {
            if (fileName.compareTo(cachedNames[i]) == 0) {
                index = i;
                break;
            }
            ++i;
        }
        if (index == -1) {
            cachedNames[cachedCount] = fileName;
            cachedImages[cachedCount] = GameCanvas.splitImage(resourceLoader.loadImage(fileName), frameWidth, frameHeight, -1);
            ++cachedCount;
            return cachedImages[cachedCount - 1];
        }
        // A hit whose frame array is null is split again, reusing the same slot.
        if (cachedImages[index] == null) {
            cachedImages[index] = GameCanvas.splitImage(resourceLoader.loadImage(fileName), frameWidth, frameHeight, -1);
        }
        return cachedImages[index];
    }

    /**
     * Levels 0 to 2 have fixed costs; above that the cost scales nextLevelExp by a factor that
     * shrinks within each level band. For example, level 3 with nextLevelExp 1333 gives 1333 * 200
     * / 105 = 2539. Level 7 uses 167/105, level 20 uses 128/105, and level 30 and up uses 102/100.
     */
    public final int getUpgradeCost(int unit) {
        if (this.levels[unit] == 0) {
            return 100;
        }
        if (this.levels[unit] == 1) {
            return 250;
        }
        if (this.levels[unit] == 2) {
            return 700;
        }
        if (this.levels[unit] > 2 && this.levels[unit] < 7) {
            return this.nextLevelExp[unit] * (200 - (this.levels[unit] - 3) * 10) / 105;
        }
        if (this.levels[unit] >= 7 && this.levels[unit] <= 10) {
            return this.nextLevelExp[unit] * (175 - (this.levels[unit] - 6) * 8) / 105;
        }
        if (this.levels[unit] >= 11 && this.levels[unit] < 20) {
            return this.nextLevelExp[unit] * (155 - (this.levels[unit] - 10) * 5) / 102;
        }
        if (this.levels[unit] >= 20 && this.levels[unit] < 30) {
            return this.nextLevelExp[unit] * (130 - (this.levels[unit] - 19) * 2) / 105;
        }
        return this.nextLevelExp[unit] * 102 / 100;
    }

    /**
     * The new threshold is taken from getUpgradeCost before the level rises, so the cost is based
     * on the level being left.
     */
    public final void upgradeUnit(int unit) {
        int divisor;
        this.nextLevelExp[unit] = this.getUpgradeCost(unit);
        this.levels[unit] = this.levels[unit] + 1;
        int[] growth = new int[4];
        // Per-unit growth percentages for max HP, max MP, attack and defense, applied against a
        // divisor of 100 unless a level band below changes them.
        switch (unit) {
            case 0: {
                growth[0] = 105;
                growth[1] = 102;
                growth[2] = 105;
                growth[3] = 104;
                break;
            }
            case 1: {
                growth[0] = 104;
                growth[1] = 102;
                growth[2] = 104;
                growth[3] = 103;
                break;
            }
            case 2: {
                growth[0] = 103;
                growth[1] = 104;
                growth[2] = 103;
                growth[3] = 102;
            }
        }
        // Skill slots 0 to 3 are applied with -1 before the stats are scaled and with 1 after, so
        // the scaling acts only on whatever the first pass leaves.
        int slot = 0;
        while (slot < 4) {
            this.applyEffect(unit, skillLevels[unit][slot], slot, -1);
            ++slot;
        }
        // The bands override the per-unit growth. Level 50 matches the first branch, giving
        // 101/100. Levels 60 to 69 and up to 40 match none and keep the unit's own percentages.
        divisor = 100;
        if (this.levels[unit] > 40 && this.levels[unit] <= 50) {
            growth[1] = 101;
            growth[3] = 101;
            growth[0] = 101;
            growth[2] = 101;
        } else if (this.levels[unit] >= 50 && this.levels[unit] < 60) {
            growth[1] = 108;
            growth[3] = 108;
            growth[0] = 108;
            growth[2] = 108;
            divisor = 105;
        } else if (this.levels[unit] >= 70 && this.levels[unit] < 90) {
            growth[1] = 108;
            growth[3] = 108;
            growth[0] = 108;
            growth[2] = 108;
            divisor = 106;
        } else if (this.levels[unit] >= 90 && this.levels[unit] < 120) {
            growth[1] = 121;
            growth[3] = 121;
            growth[0] = 121;
            growth[2] = 121;
            divisor = 120;
        } else if (this.levels[unit] >= 120) {
            growth[0] = 201;
            growth[2] = 201;
            growth[1] = 201;
            growth[3] = 201;
            divisor = 200;
        }
        // Integer math truncates each step. For example, unit 0 reaching level 3 turns max HP 200
        // into 200 * 105 / 100 = 210, and at level 55 that becomes 210 * 108 / 105 = 216.
        GameScreen.maxHp[unit] = GameScreen.maxHp[unit] * growth[0] / divisor;
        GameScreen.maxMp[unit] = GameScreen.maxMp[unit] * growth[1] / divisor;
        this.attackStat[unit] = this.attackStat[unit] * growth[2] / divisor;
        this.defenseStat[unit] = this.defenseStat[unit] * growth[3] / divisor;
        slot = 0;
        while (slot < 4) {
            this.applyEffect(unit, skillLevels[unit][slot], slot, 1);
            ++slot;
        }
        // A level-up fully restores HP and MP to the new maxima.
        GameScreen.currentHp[unit] = GameScreen.maxHp[unit];
        GameScreen.currentMp[unit] = GameScreen.maxMp[unit];
    }

    /**
     * Records the requested name in lastText every time, but reloads only when it differs from the
     * loaded map. Reloading drops the map image, the image caches and the old loader before
     * creating the new one, then sets state 3. It always returns true.
     */
    public final boolean enterMap(String mapFile) {
        this.lastText = mapFile;
        if (this.loadedMapName.compareTo(mapFile) == 0) {
            return true;
        }
        this.clearMapImage();
        GameScreen.clearImageCaches();
        GameScreen.currentMap = null;
        System.gc();
        this.loadedMapName = mapFile;
        GameScreen.currentMap = new ResourceLoader(mapFile);
        this.setGameState(3);
        return true;
    }

    /**
     * Returns the next signed byte of scriptData and advances scriptPos; there is no bounds check,
     * so reading past the end throws.
     */
    public final byte readByte() {
        byte value = this.scriptData[this.scriptPos];
        ++this.scriptPos;
        return value;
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
        // Fade settings are cleared unless varValues entry 1 equals 33.
        if (varValues[1] != 33) {
            this.fadeEnabled = false;
            this.darkAlphaMax = 0;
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
        partyList.add(player);
        int entry = 0;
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
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapCols; ++x) {
                this.groundLayer[x][y] = (byte)Math.abs(this.scriptData[this.scriptPos]);
                ++this.scriptPos;
                this.objectLayer[x][y] = (byte)Math.abs(this.scriptData[this.scriptPos]);
                ++this.scriptPos;
            }
        }
        byte scriptCount = this.readByte();
        this.scriptNames = new String[scriptCount];
        this.scriptIds = new int[scriptCount];
        for (int i = 0; i < scriptCount; ++i) {
            // Each entry has a big-endian 16-bit id, a length byte and that many name bytes; for
            // example, bytes 0x01 0x2C give id 300. The high byte is signed, so ids from 0x8000 up
            // come out negative.
            int id = this.readByte() << 8 | this.readByte() & 0xFF;
            byte nameLength = this.readByte();
            this.scriptIds[entry] = id;
            String name = new String(this.scriptData, this.scriptPos, nameLength);
            this.scriptPos += nameLength;
            this.scriptNames[entry] = name;
            ++entry;
        }
        // One byte after the script table is read and discarded.
        this.readByte();
        this.loadMapImage(map);
        // The map image is cut into 16-pixel tiles. For example, a 64-by-32 image gives 4 tiles
        // per row and 8 tiles, with tile 5 at pixel (16, 16).
        int col = this.mapImage.getWidth() >> 4;
        int row = this.mapImage.getHeight() >> 4;
        this.tilesPerRow = col;
        int tileCount = col * row;
        this.tileXs = new int[tileCount];
        this.tileYs = new int[tileCount];
        for (int y = 0; y < row; ++y) {
            for (int x = 0; x < col; ++x) {
                this.tileXs[y * col + x] = x << 4;
                this.tileYs[y * col + x] = y << 4;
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

    public final void loadMapImage(String fileName) {
        this.clearMapImage();
        this.mapImage = currentMap.loadImage(fileName);
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose name is non-null, or -1 when none does.
     */
    public final int findScriptIndex(int id) {
        int i = 0;
        while (i < this.scriptIds.length) {
            if (id == this.scriptIds[i] && this.scriptNames[i] != null) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Only the key codes 7, 53 and 5 count as action keys.
     */
    public static final boolean isActionKey(int keyCode) {
        if (keyCode != 7 && keyCode != 53 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Only the latest key is kept; a second press before the pending one is handled overwrites it,
     * and presses are dropped while inputLocked is set.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        lastKeyCode = keyCode;
        keyPending = true;
    }

}
