/*
 * Holds the game's shared state in static and instance fields and moves it between memory, a
 * record store and packed map data. loadGame resets the party, items and flags, then either starts
 * a new game through a script or rebuilds everything from the single record that saveGame writes,
 * field by field in the same order. changeScene swaps the archive in eventScript, and enterLevel
 * then parses one map block from it with byteCursor and readByte into tile layers, an event table,
 * tile coordinates and a back buffer. loadImages caches split images by path until clearImageCache
 * empties the cache, which enterLevel and changeScene both do.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class Util extends Draw implements Runnable{
	static int frameCounter;
    static int sceneTimer;
    static boolean paused = false;
    static int currentTrack;
    static int fadeStep;
    /**
     * Five flags that loadGame clears, saveGame writes and loadGame reads back in index order.
     */
    public static boolean[] keyFlags = new boolean[5];
	public static int actionCount = 0;
    public static byte moveSpeed = 10;
    public static byte gapMedium = 20;
    public static byte gapLarge = 30;
    public static int blinkCounter = 0;
    public static boolean soundOn = false;
    public static byte bannerIndex = 0;
    public static boolean fighting = false;
    public static boolean battleOver2 = false;
    boolean fireHeld2;
    boolean dialogOpen2;
    public static boolean canExit = false;
    public static int score;
    public static boolean isBoosted = false;
    public static boolean autoMode = false;
    public static boolean challengeMode = false;
    public static boolean isBoss = false;
    public static boolean autoAttack = false;
    public static boolean cursorMoved;
    public static int cursorIndex2;
    int attackBonus = 1;
    int chapter = 1;
    int depth = 1;
    boolean bossFlag = false;
    int hpMax;
    int animFrame;
    int baseHp = 100;
    /**
     * Sizes spriteImages and colorCache; enterLevel reallocates spriteImages at this size.
     */
    static byte IMAGE_SLOTS = 20;
    int spriteCount = 0;
    static Image[] spriteImages = new Image[IMAGE_SLOTS];
    static int[] colorCache = new int[IMAGE_SLOTS];
    int offsetX;
    int offsetY;
    static Image adImage;
    Image dialogImage;
    static PackedArchive eventScript;
    static PackedArchive resourceLoader;
    /**
     * Number of used entries in cacheNames and cacheImages; loadImages searches and appends only
     * below this count.
     */
    static byte cacheSize;
    /* 圖片快取容量 */
    static byte IMAGE_CACHE_SIZE = 12;
    /**
     * cacheNames and cacheImages are parallel arrays: the path at index i names the split frames
     * stored at the same index.
     */
    static String[] cacheNames = new String[IMAGE_CACHE_SIZE];
    static Image[][] cacheImages = new Image[IMAGE_CACHE_SIZE][1];
    boolean pending;
    static Actor playerSprite;
    static ObjectList actorList = new ObjectList(30);
    static ObjectList actionSprites = new ObjectList(3);
    public static int mapOffsetX;
    public static int mapHeight;
    String currentText;
    String[] dialogLines;
    int[] eventCodes;
    static boolean mapEventActive;
    static boolean mapEventPending;
    static boolean mapEventDone;
    static boolean mapEventShown;
    static boolean inputLocked;
    int byteCursor;
    String errorMessage = null;
    String heroName;
    String currentScene = new String(" ");
    int charIndex;
    boolean hasSound;
    int cursorCol;
    int cursorRow;
    int savedPosX;
    int savedPosY;
    int boxX;
    int boxY;
    byte boxLayer;
    boolean effectActive;
    static boolean effectPending;
    boolean firstFrame = true;
    int energy = 30;
    /**
     * Per-role slot table of 3 roles by 5 slots; loadGame fills it with -1, and levelUp passes
     * columns 0 to 3 to applySkillEffect.
     */
    static byte[][] cellData = new byte[3][5];
    /**
     * Indexed [slot][role], the reverse of the other per-role tables; save and load both walk 16
     * slots for each role.
     */
    int[][] cellValues = new int[16][3];
    static byte[] availableItemIndex;
    static int[] itemCounts;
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
    private static int messageActive;
    private static ObjectList imageCache;
    public static int recordSize = 45;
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
    byte[] collisionMap;
    Image mapImage;
    int mapWidth;
    int mapHeight2;
    int tileWidth;
    int tileHeight;
    Image backBuffer;
    public int tilesPerRow;
    public int dialogTextLength;
    public int charAdvance;
    Graphics screenGraphics;
    byte[][] layerBase;
    byte[][] layerOverlay;
    public int[] hitboxX;
    public int[] hitboxY;
    public static int mode;
    public static String nextText;
    public ObjectList effectList = new ObjectList(20);
    public byte[][] saveFlags = new byte[3][5];
    public byte[] saveSlotInfo = new byte[3];
    public boolean skillMenuOpen = false;
    public static Image overlayImage;
    boolean flashActive;
    public int messageCount;
    boolean messageDocLoaded;
    public int count;
    public int stepCount;
    public Image[] npcImageCache;
    public boolean ready;
    public int dropPairListActive;
    public boolean isFlashing;
    public boolean isShaking;
    public byte shakeLevel;
    public static Sprite effectSprite;

	/**
	 * The parameter is stored into the field of the same name; false starts a new game and true
	 * tries to restore the saved record.
	 */
	private void loadGame(boolean isFlashing){
        this.isFlashing=isFlashing;
		if(!isShaking){ SoundPlayer.play(); }
		isShaking=false;
		autoMode=false;
		bannerIndex = 0;
        challengeMode=false;
        isBoosted=false;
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
            keyFlags[j] = false;
        }
        playerSprite=new Actor(0,0);
        playerSprite.onRight=true;
        /* プレイヤーの初期化 */
        for(int m=0;m<3;m++){
           attackValues[m] = 0;
           nextLevelExp[m] = 0;
           defenseValues[m] = 1;
           hpCurrent[m] = readTileAp(m,2);
           hpMax2[m] = hpCurrent[m];
           defenseBase[m] = readTileAp(m,3);
           defenseBonus[m] = defenseBase[m];
           agilityBase[m] = readTileAp(m,4);
           baseAttributes[m]=readTileAp(m,5);
           critValues[m]=readTileAp(m,7);
           dodgeValues[m]=readTileAp(m,8);
           roleLuck[m]=m;
        }
    	defenseValues[0] = 1;
    	attackValues[0] = 0;
        // Only role 0 gets a starting experience target; the others keep the 0 set in the loop
        // above.
        nextLevelExp[0] = 100;
        for (int m = 0; m < 3; m++) {
            for (int r = 0; r < 5; r++) {
                saveFlags[m][r] = -1;
            }
            saveSlotInfo[m] = -1;
        }
        adImage=resourceLoader.loadImage("/ad.i");
        mapHeight=0;mapOffsetX=0;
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
        if(!isFlashing){
            attackBonus = 1;
            chapter = 1;
            depth = 1;
            energy = 30;
		    loadScript(resourceLoader, "/start.s");
            return;
    	}else{
    		try{
    			RecordStore s;
    			// Opening with create=true means a missing store is made empty, so the else branch
    			// covers both a first run and an empty store.
    			if((s=RecordStore.openRecordStore("S1", true)).getNumRecords()>0){
    				mode=5;
    				imageCache.clear();
    				count=0;
    				System.gc();
    				currentScene=" ";
    				refreshScreen();
    				byte[] buf;
    		        DataInputStream i;
    				// saveGame deletes and recreates the store before adding one record, so the
    				// save is always record 1.
    				ByteArrayInputStream f=new ByteArrayInputStream((buf=s.getRecord(1)));
    		        i=new DataInputStream(f);
    				// The first short is the flag count that was written; the reads below must
    				// stay in the same order and width as the writes in saveGame.
    				short mx=i.readShort();
    			    for(int m=0;m<mx;m++){
    			    	eventflags[m]=i.readInt();
    			    }
    				mapOffsetX=i.readShort();
    				mapHeight=i.readShort();
    				playerSprite.posX=i.readShort();
    				playerSprite.posY=i.readShort();
    				playerSprite.offsetX=i.readShort();
    				playerSprite.offsetY=i.readShort();
    				playerSprite.state=i.readByte();
    				baseHp=i.readInt();
    				cursorCol=mapOffsetX;
    				cursorRow=mapHeight;
    		        // Each string is stored as a one-byte length followed by its raw bytes.
    		        byte[] mz=new byte[i.readByte()];
    		        i.read(mz);
    		        heroName=new String(mz);
    		        byte[] mz2=new byte[i.readByte()];
    		        i.read(mz2);
    		        // This is the value saveGame wrote from currentText.
    		        String mapName=new String(mz2);
    				energy=i.readInt();
    				for(int m=0;m<itemCounts.length;m++){
    					itemCounts[m]=i.readInt();
    				}
					for(int m=0;m<3;m++){
						for (int r = 0; r < 5; r++) {
							cellData[m][r]=i.readByte();
						}
						for(int r=0;r<5;r++){
							saveFlags[m][r] = i.readByte();
						}
						saveSlotInfo[m] = i.readByte();
						attackValues[m]=i.readInt();
	                   	nextLevelExp[m]=i.readInt();
						defenseValues[m]=i.readByte();
						hpCurrent[m]=i.readInt();
						hpMax2[m]=i.readInt();
						defenseBase[m]=i.readInt();
						defenseBonus[m]=i.readInt();
						agilityBase[m]=i.readInt();
						baseAttributes[m]=i.readInt();
                        critValues[m]=i.readInt();
                        dodgeValues[m]=i.readInt();
						roleLuck[m]=i.readInt();
                        for(int r=0;r<16;r++){
							cellValues[r][m]=i.readShort();
						}
					}

					shakeLevel=i.readByte();
				        offsetX=i.readInt();
				        offsetY=i.readInt();
				        bannerIndex=i.readByte();
				        score=i.readInt();
					for (int m=0;m<5;m++) keyFlags[m]=i.readBoolean();
				        bossFlag=i.readBoolean();
				        attackBonus=i.readInt();
				        chapter=i.readInt();
				        depth=i.readInt();
	                    actionCount=i.readInt();
                        // The restored position and state are copied into the saved-position
                        // fields, and offsetX/offsetY into hpMax and animFrame, after all reads
                        // finish.
                        savedPosX = playerSprite.posX;
						savedPosY = playerSprite.posY;
						boxX = playerSprite.offsetX;
						boxY = playerSprite.offsetY;
						boxLayer = playerSprite.state;
						hpMax = offsetX;
						animFrame = offsetY;
						messageActive = 0;
				        // Two prefixed names are queued in imageCache, one for the hero name and
				        // one for the saved map name.
				        imageCache.add(new StringBuffer().append("M").append(heroName).toString());
				        imageCache.add(new StringBuffer().append("6").append(mapName).toString());
				        i.close();
				        s.closeRecordStore();
				        System.gc();
		                mode=3;
			}else{
    				mode=3;
    				s.closeRecordStore();
			}
		}catch(Exception e){
			return;
		}
    	}
    }


    /**
     * Serializes the same fields that loadGame reads, in the same order and width; adding a field
     * means changing both methods together.
     */
    private void saveGame(){
    	try{
    		// The store is opened (creating it if needed) only so it can be closed and deleted,
    		// which leaves exactly one record after the add below.
    		RecordStore s=RecordStore.openRecordStore("S1",true);
	        s.closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream i=new ByteArrayOutputStream();
            DataOutputStream f;
            (f=new DataOutputStream(i)).writeShort(recordSize);
            for(int m=0;m<recordSize;m++){
            	f.writeInt(eventflags[m]);
            }
            f.writeShort(mapOffsetX);
        	f.writeShort(mapHeight);
            f.writeShort(playerSprite.posX);
            f.writeShort(playerSprite.posY);
            f.writeShort(playerSprite.offsetX);
            f.writeShort(playerSprite.offsetY);
            f.writeByte(playerSprite.state);
            f.writeInt(baseHp);
            // Written as a byte, so it must fit the one-byte length that loadGame reads back.
            f.writeByte(heroName.length());
            f.write(heroName.getBytes());
            f.writeByte(currentText.length());
            f.write(currentText.getBytes());
            /* 所持品とお金を保存 */
			f.writeInt(energy);
			for(int m=0;m<itemCounts.length;m++){
				f.writeInt(itemCounts[m]);
			}
			/* 全3キャラALL */
			for(int m=0;m<3;m++){
				for(int r=0;r<5;r++){
					f.writeByte(cellData[m][r]);
				}
				for(int r=0;r<5;r++){
                    f.writeByte(saveFlags[m][r]);
				}
				f.writeByte(saveSlotInfo[m]);
				f.writeInt(attackValues[m]);
				f.writeInt(nextLevelExp[m]);
				f.writeByte(defenseValues[m]);
				f.writeInt(hpCurrent[m]);
				f.writeInt(hpMax2[m]);
				f.writeInt(defenseBase[m]);
				f.writeInt(defenseBonus[m]);
				f.writeInt(agilityBase[m]);
				f.writeInt(baseAttributes[m]);
                f.writeInt(critValues[m]);
                f.writeInt(dodgeValues[m]);
				f.writeInt(roleLuck[m]);
                for(int r=0;r<16;r++){
					f.writeShort(cellValues[r][m]);
				}
			}
			f.writeByte(shakeLevel);
			f.writeInt(offsetX);
			f.writeInt(offsetY);
			f.writeByte(bannerIndex);
			f.writeInt(score);
			for (int m=0;m<5;m++) f.writeBoolean(keyFlags[m]);
			f.writeBoolean(bossFlag);
			f.writeInt(attackBonus);
			f.writeInt(chapter);
			f.writeInt(depth);
			f.writeInt(actionCount);

			// The store is recreated and the whole buffer is written as a single record.
			s=RecordStore.openRecordStore("S1",true);
		    byte[] mz=i.toByteArray();
		    s.addRecord(mz,0,mz.length);
		    s.closeRecordStore();
		    i.close();
		    f.close();
    	}catch(Exception e){
    	    e.printStackTrace();
    	}
    	// The save message is shown even if an exception was caught above.
    	showSpeech("游戏已保存",2000);
    	hasSound=true;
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
     * Adds a growth step to the role's current target, based on the counter in defenseValues that
     * levelUp increments. Integer math runs left to right, for example at 0 with target 100 the
     * result is 100 + 150*1/10 + 200 = 315, and at 10 the step is 950*13/10 + 550 = 1785.
     */
    private int getNextExp(int role) {
        if(defenseValues[role] >= 0 && defenseValues[role] < 10){
            return nextLevelExp[role] + (150 * (defenseValues[role] + 1) / (10 - defenseValues[role]) + 200);
        }else if(defenseValues[role] >= 10 && defenseValues[role] < 20){
            return nextLevelExp[role] + (950 * (defenseValues[role] + 3) / (20 - defenseValues[role]) + 550);
        }else if(defenseValues[role] >= 20 && defenseValues[role] < 30){
            return nextLevelExp[role] + (9000 * defenseValues[role] / (30 - defenseValues[role]) + 3500);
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
        defenseValues[index]++;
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
        	applySkillEffect(index,cellData[index][j],j,-1);
        }
        // Rates are percentages over divisor; integer truncation means a stat of 50 at 101/100
        // stays 50, while 200 at 105/100 becomes 210.
        int divisor=100;
        if (defenseValues[index] > 40 && defenseValues[index] <= 50) {
            hpRate=101;
            defenseRate=101;
            critRate=101;
            dodgeRate=101;
        } else if(defenseValues[index] >= 50 && defenseValues[index] < 60) {
            hpRate=108;
            defenseRate=108;
            critRate=108;
            dodgeRate=108;
            divisor=105;
        } else if (defenseValues[index] >= 70 && defenseValues[index] < 90) {
            hpRate=108;
            defenseRate=108;
            critRate=108;
            dodgeRate=108;
            divisor=106;
        } else if (defenseValues[index] >= 90 && defenseValues[index] < 120) {
            hpRate=121;
            defenseRate=121;
            critRate=121;
            dodgeRate=121;
            divisor=120;
        } else if (defenseValues[index] >= 120) {
            hpRate=201;
            defenseRate=201;
            critRate=201;
            dodgeRate=201;
            divisor=200;
        }
        hpMax2[index]=hpMax2[index]*hpRate/divisor;
        defenseBonus[index]=defenseBonus[index]*defenseRate/divisor;
        critValues[index]=critValues[index]*critRate/divisor;
        dodgeValues[index]=dodgeValues[index]*dodgeRate/divisor;
        for (int j = 0; j < 4; j++) {
        	applySkillEffect(index,cellData[index][j],j,1);
        }
        // A level up refills current HP to the new maximum and resets defenseBase to the scaled
        // value.
        hpCurrent[index] = hpMax2[index];
        defenseBase[index] = defenseBonus[index];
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
        setMode(3);
        return true;
    }
    /**
     * Sequential reader over collisionMap; each call consumes one byte at byteCursor, so the parse
     * order in enterLevel fixes the data layout.
     */
    private byte readByte(){
		byte w=collisionMap[byteCursor];
		byteCursor++;
		return w;
	}
    /**
     * Resets all per-map state, then parses the named block from eventScript and loads the tile
     * image from palFile; changeScene must have set eventScript first.
     */
    private boolean enterLevel(String mapName,String palFile){
        /* 新的マップを移动した時に初始化 */
        setMode(4);
        mapHeight=0;
        mapOffsetX=0;
        offsetY=0;
        spriteCount=0;
        offsetX=0;
        backBuffer=null;
        firstFrame=true;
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
        autoAttack=false;
        isBoss=false;
        effectActive=false;
        skillMenuOpen=false;
        mapHeight=0;
        mapOffsetX=0;
        stepCount=0;
        dropPairListActive=0;
        // When flag 1 equals 0x21, the message counters are left as they were.
        if(eventflags[1]!=0x21) {
        	messageDocLoaded=false;
    		messageCount=0;
        }
        playerSprite.moveSpeed=4;
        dialogImage=null;
        overlayImage=null;
        npcImageCache=null;
        collisionMap=null;
        System.gc();
        currentText=nextText;
        dialogLines=null;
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
        mapHeight2=readByte();
        tileWidth=readByte();
        tileHeight=readByte();
        layerBase=new byte[mapWidth][mapHeight2];
        layerOverlay=new byte[mapWidth][mapHeight2];
        // Cells are stored row by row, each as a base byte followed by an overlay byte, and the
        // absolute value is kept.
        for(int y=0;y<mapHeight2;y++){
        	for(int x=0;x<mapWidth;x++){
                layerBase[x][y]=(byte)Math.abs(collisionMap[byteCursor]);
                byteCursor++;
                layerOverlay[x][y]=(byte)Math.abs(collisionMap[byteCursor]);
                byteCursor++;
            }
        }
        // イベント: 16bitのコード, 長さ, 文字列
        byte eventCount=readByte();
        dialogLines=new String[eventCount];
        eventCodes=new int[eventCount];
        int j=0;
		// Each event is a two-byte code with the high byte first, a length byte, then that many
		// string bytes; for example, 0x01 then 0x2C give code 300.
		for(int i=0;i<eventCount;i ++){
			int index=readByte()<<8|readByte()&0xff;
			byte s2=readByte();
			eventCodes[j]=index;
			String s=new String(collisionMap,byteCursor,s2);
			byteCursor+=s2;
			dialogLines[j]=s;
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
        hitboxX=new int[tileCount];
        hitboxY=new int[tileCount];
        // 16x16タイルの画像内座標
        for(int row=0;row<tileRows;row ++){
            for(int col=0;col<tileCols;col ++) {
                hitboxX[row*tileCols+col]=col<<4;
                hitboxY[row*tileCols+col]=row<<4;
            }
        }
        dialogTextLength=Draw.screenWidth>>4;
        charAdvance=Draw.screenHeight>>4;
        // The buffer is one tile wider and taller than the screen in tiles; a 176x208 screen gives
        // 11 and 13 tiles and a 192x224 buffer.
        backBuffer=Image.createImage((dialogTextLength+1)<<4,(charAdvance+1)<<4);
        screenGraphics=backBuffer.getGraphics();
        screenGraphics.setColor(0);
        tilesPerRow=mapImage.getWidth()>>4;
        setMode(3);
    	if(getVariableValue("R1") == 2){
            addSprite(1,7,playerSprite.posX/tileWidth,playerSprite.posY/tileHeight,true,true,null,null);
        }
        // Each extra party member is placed on the player's current tile when its variable equals
        // 2.
        if(getVariableValue("R2") == 2){
            addSprite(2,7,playerSprite.posX/tileWidth,playerSprite.posY/tileHeight,true,true,null,null);
        }
        if(bannerIndex==1){
            rotateRoles();
            // bannerIndex is reassigned after the rotations, so it ends with the value it had
            // before them.
            bannerIndex=1;
        }else if(bannerIndex==2){
            rotateRoles();
            rotateRoles();
            bannerIndex=2;
        }
        // canExit is true only while loadSmallIcon runs.
        canExit = true;
        loadSmallIcon();
        canExit = false;
		if(challengeMode) playerSprite.moveSpeed=8;
        return true;
    }
    private void releaseMap(){
        mapImage=null;
        System.gc();
    }
    private void loadMapImage(String mapName){
        releaseMap();
        mapImage=eventScript.loadImage(mapName);
        System.gc();
    }

    /**
     * Returns the first event with this code whose text is not null, or -1; with duplicate codes
     * the earlier one wins.
     */
    private int findEventIndex(int eventId){
        for(int i=0;i<eventCodes.length;i++){
            if(eventId== eventCodes[i]&& dialogLines[i]!=null) return i;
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
	    cursorIndex2 = keyCode;
        cursorMoved = true;
    }

}
