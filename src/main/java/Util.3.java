/*
 * Turns each key press into game actions, chosen by the current value of screenState, and keeps
 * the game's shared state in the fields of this class. Most screens hand the key to their open
 * ListMenu first. The menu code then checks the key: -7 backs out, and -6, -5 or 53 confirm.
 * Before a screen opens a sub-screen it often stores its own state number in attackType, so that
 * backing out can return there. Purchase screens grant items, skills or stats only when
 * SmsConfig.sendPromo(0) returns true. While inputLocked is set, every key is dropped.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared state. Screen code and the Runnable side reach most of it through static
 * fields, and the handler below reads and writes the rest as instance fields. repaint() and
 * serviceRepaints() are called as inherited members through Draw.
 */
public final class Util extends Draw implements Runnable
{

    static int frameCounter;

    static int sceneTimer;

    static boolean paused = false;

    static int currentTrack;

    static int fadeStep;

    /**
     * Unlock flags checked in state 11. Entries 0 to 2 gate the '#' menu together with
     * bannerIndex, and entry 4 gates the menu opened by key 56.
     */
    public static boolean[] keyPressed = new boolean[5];

    public static int actionCount = 0;

    public static byte moveSpeed = 10;

    public static byte gapLarge = 30;

    public static byte maxEnergy = 50;

    public static boolean appPaused = false;

    /**
     * Compared only with 0, 1 and 2. In the purchase screens it chooses which role row receives a
     * bought skill, so the same purchase can land in a different row of saveFlags.
     */
    public static byte bannerIndex = 0;

    public static boolean fighting = false;

    public static boolean battleOver2 = false;

    boolean fireHeld2;

    boolean dialogOpen2;

    public static boolean canExit = false;

    static Image[] skillIcons;

    static Image[] itemIcons;

    Image background;

    public static int score;

    /**
     * isBoosted, autoMode and challengeMode are paired with bannerIndex 2, 1 and 0 respectively by
     * the '#' check in state 11.
     */
    public static boolean isBoosted = false;

    public static boolean autoMode = false;

    public static boolean challengeMode = false;

    public static boolean isBoss = false;

    int cursorX;

    int cursorIndex;

    public static boolean cursorMoved;

    public static int cursorIndex2;

    int attackBonus = 1;

    int chapter = 1;

    int depth = 1;

    boolean bossFlag = false;

    /**
     * The order matches the cursorX cases 0 to 3 in state 126. The messages in that state name the
     * same goods, for example cursorX 3 reports that the experience multiplier is already bought.
     */
    static final String[] buyOptions = {"购买辅助技能", "购买战斗法术", "购买终极必杀", "购买经验倍增"};

    int animFrame;

    int baseHp = 100;

    public String[] messages;

    public int messageIndex;

    boolean isMenuOpen;

    int offsetX;

    public static int alphaChannel = 255;

    public int selectedCategory = 0;

    /**
     * Used in state 20 as a vertical pixel anchor for the equipment popup, one entry per slot. For
     * slot 0 the popup top is 14 + 22 = 36, and for slot 2 it is 61 minus the box height.
     */
    static int[] armorCost = {14, 34, 61, 50, 80};

    /**
     * Labels for the five-icon menu that key -6 opens in state 11, one per 24x24 icon slice.
     */
    static final String[] categoryNames = {"属性", "物品", "技能", "任务", "系统"};

    /**
     * The switch key of handleKey. Every screen transition below is a write to this field,
     * sometimes followed by enable() on the menu that regains focus.
     */
    static byte screenState;

    static Image bannerImage;

    static Image arImage;

    Image buttonBgImage;

    int dialogChoice;

    Image[] buttonImages = new Image[4];

    Image[][] armImages = new Image[3][1];

    /**
     * Archive that script paths are loaded from when the player interacts with a sprite, and in
     * the purchase flow of state 127.
     */
    static PackedArchive eventScript;

    /**
     * Archive that menu images are loaded from. The "/end.s" script in state 124 is also loaded
     * from it.
     */
    static PackedArchive resourceLoader;

    /**
     * Holds the state to return to when a sub-screen closes. States 18 and 23 copy it straight
     * into screenState, and states 117 and 119 set or test it.
     */
    byte attackType;

    int actionType;

    static Actor playerSprite;

    /**
     * The party list. currentPage walks over it and wraps at size, and each entry's type indexes
     * the per-role arrays.
     */
    static ObjectList actionSprites = new ObjectList(3);

    /**
     * In state 32 the acting unit is activeEnemies[activeUnitIndex[0]]. Its type indexes the mana
     * pool, and support skills target this list instead of enemyMembers.
     */
    static Actor[] activeEnemies;

    /**
     * The default target list for skill selection in state 32, and the list moveSelection walks in
     * state 19.
     */
    static Actor[] enemyMembers;

    static boolean bossActive;

    /**
     * downPressed, bossActive, fireHeld and dialogOpen are raised in pairs by the movement keys of
     * state 11; each key sets exactly two of the four.
     */
    static boolean downPressed;

    static boolean fireHeld;

    static boolean dialogOpen;

    /**
     * When true, handleKey returns at once. States 10, 19 and 32 set it, and some paths return
     * with it still set.
     */
    static boolean inputLocked;

    boolean battleOver;

    int activeIndex;

    boolean blocked;

    public static int cacheSize;

    boolean hasSound;

    public static String[] itemNames;

    public static String[] armDescs;

    public static String[] skillDescs;

    static boolean battleActive;

    public int currentPage = 0;

    /**
     * Item id per role type and equipment slot. Only ids from 0 up to itemCounts.length - 1
     * produce a popup in state 20.
     */
    static byte[][] cellData = new byte[3][5];

    static int[] itemCounts;

    /**
     * Per-role value compared against an item's required level in state 20. The item equips only
     * when this value is at least the requirement.
     */
    int[] defenseValues = new int[3];

    /**
     * Current HP per role type. The restore purchases in states 122 and 124 copy hpMax2 into it
     * for every party member.
     */
    static int[] hpCurrent = new int[3];

    static int[] hpMax2 = new int[3];

    /**
     * Mana pool per role type. State 32 checks it against readSkillValue(actionType, 2) and
     * subtracts that cost, and state 124 refills it from defenseBonus.
     */
    static int[] defenseBase = new int[3];

    static int[] defenseBonus = new int[3];

    ListMenu equipMenu;

    ListMenu colorMenu;

    ListMenu battleMenu;

    ListMenu aboutButton;

    ListMenu buyMenu;

    ListMenu battleMenu2;

    ListMenu infoMenu;

    ListMenu confirmMenu;

    ListMenu confirmButton;

    ListMenu cancelButton;

    ListMenu armorMenu;

    ListMenu infoMenu2;

    ListMenu skillMenu;

    ListMenu equipButton;

    ListMenu mainMenu;

    ListMenu downButton;

    ListMenu dialogMenu2;

    ListMenu helpMenu;

    ListMenu messagePanel;

    static String[] chapterNames;

    int dialogIndex = 0;

    int tileWidth;

    int tileHeight;

    public static int gameMode;

    public int[] activeUnitIndex;

    /**
     * Index of the highlighted target in state 32, or -1 while no target is chosen. That value
     * decides whether -7 cancels only the targeting or leaves the whole skill screen.
     */
    public int activeHeroIndex = -1;

    public boolean inTargeting = false;

    public int previewIndex = 0;

    /**
     * Skill id per role type and menu slot. A negative value is read as an empty slot, and using
     * skill 10 writes -1 into slot 1 of one row.
     */
    public byte[][] saveFlags = new byte[3][5];

    /**
     * Per-role count tied to skill 10. Using that skill decrements the count only when it is
     * exactly 1.
     */
    public byte[] saveSlotInfo = new byte[3];

    public String[] dialogLines2;

    /**
     * Time mark per entry of dialogLines2. State 10 reads the last mark to jump past the whole
     * dialog.
     */
    public int[] dialogTimes;

    public int dialogIndex3;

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

    public boolean confirmed;

    public int moveDelta;

    /**
     * Entry 0 records the sound choice from state -126: 1 after key -6, 0 after key -7.
     */
    public static byte[] musicFlags = new byte[2];

    public boolean isMusicOn;

    public boolean autoPlay;

    boolean enemyMode;

    public boolean isEnding;

    ListMenu dialogBox;

    /**
     * Picks where states 117 and 126 return after confirmAction. 1 returns to 37, 2 to 32 and 3 to
     * 125.
     */
    int nextState;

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
                cacheSize = dialogTimes[dialogLines2.length - 1] + 16;
                dialogIndex3 = dialogLines2.length;
                return;
            // Keys are ignored while battleActive is set. Each case returns on its own, so only
            // one action runs per key.
            case 11:
                if (battleActive) return;
                switch (keyCode)
                {
                    // Storing 11 lets screens that restore attackType come back to this state.
                    case -7:
                        resetMenus();
                        attackType = 11;
                        return;
                    // The icons and selection frames are sliced anew from the archive on each
                    // opening. The back key in state 16 drops them again, together with the
                    // background image.
                    case -6:
                    {
                        buttonBgImage = resourceLoader.loadImage("/la.i");
                        Image[] icons = Draw.sliceImage(resourceLoader.loadImage("/i.i"), 24, 24, -1);
                        aboutButton = new ListMenu(icons, 0, 60, 1, 5);
                        aboutButton.cellWidth = 32;
                        aboutButton.cellHeight = 32;
                        aboutButton.labels = categoryNames;
                        aboutButton.bold = false;
                        aboutButton.selectedIcons = Draw.sliceImage(resourceLoader.loadImage("/ib.i"), 32, 32, -1);
                        aboutButton.items = icons;
                        aboutButton.enable();
                        aboutButton.reset();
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
                                && findSpriteById(activeIndex).actionCount > 0)
                        {
                            if (findSpriteById(activeIndex).ready)
                                findSpriteById(activeIndex).setAction(playerSprite.state);

                            // When any of the three mode flags is on, interacting with a sprite of
                            // the listed types does nothing, and setMode(3) is skipped too.
                            if ((isBoosted || autoMode || challengeMode) && (findSpriteById(activeIndex).type == 15 || findSpriteById(activeIndex).type == 34 || findSpriteById(activeIndex).type == 38 || findSpriteById(activeIndex).type == 39 || findSpriteById(activeIndex).type == 40 || findSpriteById(activeIndex).type == 41 || findSpriteById(activeIndex).type == 49 || findSpriteById(activeIndex).type == 52 || findSpriteById(activeIndex).type == 58))
                            {
                                return;
                            }

                            // A sprite with an alternative path loads it as a script from
                            // eventScript. The listed types also raise paused first.
                            if (findSpriteById(activeIndex).imagePathAlt != null)
                            {
                                if (findSpriteById(activeIndex).type == 15 || findSpriteById(activeIndex).type == 34 || findSpriteById(activeIndex).type == 38 || findSpriteById(activeIndex).type == 39 || findSpriteById(activeIndex).type == 40 || findSpriteById(activeIndex).type == 41 || findSpriteById(activeIndex).type == 49 || findSpriteById(activeIndex).type == 52 || findSpriteById(activeIndex).type == 58)
                                {
                                    paused = true;
                                }
                                loadScript(eventScript, findSpriteById(activeIndex).imagePathAlt);
                            }
                            setMode(3);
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
                                    for (int next = slot; next < queueHead - 1; ++next)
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
                        downPressed = true;
                        dialogOpen = true;
                        return;
                    case -3:
                    case 49:                                 //数字键1
                        bossActive = true;
                        fireHeld = true;
                        return;
                    case -2:
                    case 55:                                 //数字键7
                        downPressed = true;
                        fireHeld = true;
                        return;
                    case -1:
                    case 51:                                 //数字键3
                        bossActive = true;
                        dialogOpen = true;
                        return;
                    // The '#' menu opens only for the current bannerIndex. Its paired mode flag
                    // must be off and its keyPressed entry on: index 2 pairs with isBoosted, 1
                    // with autoMode and 0 with challengeMode.
                    case 35:
                        if (bannerIndex == 2 && !isBoosted && keyPressed[2])
                        {
                            openHatMenu();
                            return;
                        }
                        if (bannerIndex == 1 && !autoMode && keyPressed[1])
                        {
                            openHatMenu();
                            return;
                        }
                        if (bannerIndex == 0 && !challengeMode && keyPressed[0])
                        {
                            openHatMenu();
                            return;
                        }
                        return;
                    // The menu opens when isBoosted or challengeMode is on, or when autoMode is on
                    // and isBoss is off. Otherwise the key is ignored.
                    case 42:
                        if (!isBoosted && !challengeMode && (!autoMode || isBoss))
                        {
                            return;
                        }
                        openSwordMenu();
                        return;
                    // Key 56 opens its menu only when keyPressed[4] is set.
                    case 56:
                        if (keyPressed[4])
                        {
                            openShortcutMenu();
                        }
                        return;
                    default:
                        return;
                }
            // Chapter names go past two at a time. With 5 names, presses take dialogIndex from 0
            // to 2, 4 and 6, and the third press ends the screen, storing 12 in attackType.
            case 12:
                if (isSelectKey(keyCode))
                {
                    dialogIndex += 2;
                    if (dialogIndex >= chapterNames.length)
                    {
                        attackType = 12;
                        setMode(3);
                        screenState = 11;
                    }
                }
                return;
            // Keys are ignored until the menu's animStep passes 3, so a press during the opening
            // animation cannot reach the menu. The same guard is used by the other animated menus
            // below.
            case 16:
                if (aboutButton.animStep <= 3)
                    return;
                aboutButton.handleKey(keyCode);
                if (keyCode == -7)
                {
                    buttonBgImage = null;
                    aboutButton = null;
                    screenState = 11;
                    return;
                }
                return;
            // Back returns to whichever state attackType holds. The category menu is re-enabled
            // only if it still exists.
            case 18:
                if (buyMenu.animStep <= 3)
                    return;
                buyMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    buyMenu = null;
                    System.gc();
                    if (aboutButton != null)
                    {
                        aboutButton.enable();
                    }
                    screenState = attackType;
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
                    moveSelection(enemyMembers, keyCode);
                    // This applies only when a target is highlighted and the battle menu exists.
                    // -7 cancels the targeting and gives focus back to the menu. A confirm key
                    // sets isEnding and returns with the lock still held.
                    if (activeHeroIndex != -1 && battleMenu2 != null)
                    {
                        if (keyCode == -7)
                        {
                            resetEnemies(autoPlay);
                            battleMenu2.enable();
                            battleMenu2.flag = true;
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
                        if (battleMenu2 != null && battleMenu2.flag)
                        {
                            battleMenu2.handleKey(keyCode);
                            if (keyCode == 35)
                                closeMenu();
                        }

                        inputLocked = false;
                        return;
                    }
                }
            // Equipment screen. The slot menu gets every key, and selectedCategory is reset to 0
            // before direction keys recompute it.
            case 20:
                if (armorMenu.animStep <= 3)
                    return;
                armorMenu.handleKey(keyCode);
                selectedCategory = 0;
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

                    selectedCategory = armorMenu.getSelectedIndex();
                    // 当前角色类型
                    byte roleType = getRole(currentPage).type;

                    // The role's type and the selected slot pick the item id. An id outside 0 up
                    // to itemCounts.length - 1 clears the popup instead.
                    byte item = cellData[roleType][selectedCategory];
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
                        int requiredLevel = readItemValue(item, 4);
                        String info = itemNames[item] + "：" + armDescs[item] + "\n" + "等级要求：" + requiredLevel + "\n";
                        String message;
                        byte resultState = 1;
                        // The item equips when the role's value meets the requirement. For
                        // example, a value of 12 against a requirement of 10 succeeds, and the
                        // popup gets selectedIndex -1 instead of 1.
                        if (defenseValues[roleType] >= requiredLevel)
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
                        equipMenu.flag = false;
                        equipMenu.selectedIndex = resultState;
                        equipMenu.originY = 170;
                        int boxHeight = equipMenu.getBoxHeight();

                        // 提示框放在所选装备栏的下方或上方
                        switch (selectedCategory)
                        {
                            // Slots 0, 1 and 3 get the popup 22 pixels below their anchor. Slots 2
                            // and 4 get it a full box height above theirs, so for slot 4 with a
                            // box 40 high the top is 80 - 40 = 40.
                            case 0:
                            case 1:
                            case 3:
                                equipMenu.originY = armorCost[selectedCategory] + 22;
                                break;
                            case 2:
                            case 4:
                                equipMenu.originY = armorCost[selectedCategory] - boxHeight;
                                break;
                            default:
                                break;
                        }

                        armorMenu.enable();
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
                    castTime = 0;
                    screenState = 16;
                    aboutButton.enable();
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
                    infoMenu2.enable();
                    if (battleMenu != null)
                        battleMenu = null;
                    screenState = 23;
                }
                repaint();
                return;
            // Back clears images and returns to attackType. State 19 needs its battle menu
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
                    castTime = 0;
                    screenState = attackType;
                    if (screenState == 19)
                    {
                        battleMenu2.enable();
                        battleOver = true;
                    }
                    if (screenState == 16)
                        aboutButton.enable();
                    return;
                }
                else if (keyCode == 35)
                {
                    infoMenu2.items = buildAvailableItems();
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
                        if (activeHeroIndex != -1)
                        {
                            resetEnemies(autoPlay);
                            skillMenu.flag = true;
                            skillMenu.enable();
                            enemyMode = false;
                            autoPlay = false;
                            screenState = 32;
                        }
                        else
                        {
                            skillMenu = null;
                            battleMenu2.enable();
                            battleOver = true;
                            screenState = 19;
                        }
                        System.gc();
                    }
                    else if (isSelectKey(keyCode) && skillMenu.getSelectedIndex() == skillMenu.itemCount - 1)
                    {
                        attackType = 32;
                        cursorX = 1;
                        nextState = 2;
                        confirmAction();
                    }
                    else if (isSelectKey(keyCode) && saveFlags[activeEnemies[activeUnitIndex[0]].type][skillMenu.getSelectedIndex()] >= 0)
                    {
                        actionType = saveFlags[activeEnemies[activeUnitIndex[0]].type]
                                [skillMenu.getSelectedIndex()];
                        if (defenseBase[activeEnemies[activeUnitIndex[0]].type]
                                < readSkillValue(actionType, 2))
                        {
                            showSpeech("法力不足，无法使用此武术！", 1000);
                            setMode(3);
                            skillMenu.enable();
                            screenState = 32;
                        }
                        else
                        {
                            inputLocked = true;
                            // No target yet, so the first target whose dead flag is false is
                            // searched from index 0, wrapping at the end of the list.
                            if (activeHeroIndex == -1)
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
                                        // this state read autoPlay to keep using activeEnemies.
                                        targets = activeEnemies;
                                        autoPlay = true;
                                        activeEnemies[activeUnitIndex[0]].hasSign = false;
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
                                                enemyMode = true;
                                                break;
                                            default:
                                                enemyMode = false;
                                                break;
                                        }

                                        // A group skill marks every entry in the list, and the
                                        // keys after it do not move the highlight.
                                        if (enemyMode)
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
                                        activeHeroIndex = target;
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
                                skillMenu.flag = false;
                                skillMenu.enable();
                                refreshScreen();
                                inputLocked = false;
                                return;
                            }
                        }
                    }
                    if (autoPlay)
                        targets = activeEnemies;
                    if (!enemyMode)
                        moveSelection(targets, keyCode);
                    // A confirm key with a target highlighted carries out the skill.
                    if (activeHeroIndex != -1 && isSelectKey(keyCode))
                    {
                        // Skill 10 is used up from slot 1 of one role row. bannerIndex 0 uses row
                        // 0, 1 uses row 2 and 2 uses row 1, the same rows the skill 10 purchases
                        // write to. The slot is cleared only when that row's count is exactly 1.
                        if (actionType == 10)
                        {
                            if (bannerIndex == 0 && saveSlotInfo[0] == 1)
                            {
                                saveFlags[0][1] = -1;
                                --saveSlotInfo[0];
                            }
                            if (bannerIndex == 1 && saveSlotInfo[2] == 1)
                            {
                                saveFlags[2][1] = -1;
                                --saveSlotInfo[2];
                            }
                            if (bannerIndex == 2 && saveSlotInfo[1] == 1)
                            {
                                saveFlags[1][1] = -1;
                                --saveSlotInfo[1];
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
                        loadStageImages(actionType, autoPlay);
                        // 扣除法力值
                        defenseBase[activeEnemies[activeUnitIndex[0]].type] -= readSkillValue(actionType, 2);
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
                    aboutButton.enable();
                    screenState = 16;
                    return;
                }
                // Confirm on the last entry opens the shop with nextState 1. Any other entry shows
                // the description of the skill id stored at that slot for the current member, with
                // a duration argument of 2000.
                if (skillMenu.flag && (keyCode == -5 || keyCode == 53))
                {
                    if (skillMenu.getSelectedIndex() == skillMenu.itemCount - 1)
                    {
                        attackType = 37;
                        cursorX = 1;
                        nextState = 1;
                        confirmAction();
                        return;
                    }
                    else
                    {
                        showSpeech(skillDescs[saveFlags[((Actor) actionSprites.get(currentPage)).type]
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
                    castTime = 0;
                    System.gc();
                    buyMenu.enable();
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
                                equipButton = new ListMenu(null, lines, 12, 15, 14, 1, Draw.screenWidth);
                                equipButton.flag = false;
                                equipButton.bold = false;
                                equipButton.clipEnabled = true;
                                screenState = 102;
                                break;
                            case 4:
                                if (SmsConfig.showLink)
                                {
                                    Effects.linkPlayer.openUrl(SmsConfig.linkUrl);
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
                equipButton.handleKey(keyCode);
                if (keyCode == -7)
                {
                    System.gc();
                    screenState = 101;
                }
                repaint();
                return;
            // A shop list shared by several callers. Back picks the return state from attackType,
            // and when attackType is 126 it follows nextState instead.
            case 117:
                messagePanel.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        switch (attackType)
                        {
                            case 32:
                                helpMenu = null;
                                messagePanel = null;
                                dialogMenu2 = null;
                                screenState = 32;
                                skillMenu.enable();
                                return;
                            case 37:
                                helpMenu = null;
                                messagePanel = null;
                                dialogMenu2 = null;
                                screenState = 37;
                                skillMenu.enable();
                                return;
                            case 125:
                                messagePanel = null;
                                screenState = 125;
                                dialogMenu2.enable();
                                return;
                            case 126:
                                attackType = 117;
                                if (nextState == 1)
                                {
                                    messagePanel = null;
                                    skillMenu.enable();
                                    screenState = 37;
                                    return;
                                }
                                if (nextState == 2)
                                {
                                    messagePanel = null;
                                    skillMenu.enable();
                                    screenState = 32;
                                    return;
                                }
                                if (nextState == 3)
                                {
                                    messagePanel = null;
                                    dialogMenu2.enable();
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
                        // other entry calls clearScreen.
                        cursorIndex = messagePanel.getSelectedIndex();
                        if (cursorIndex == 5)
                        {
                            messagePanel = null;
                            switch (attackType)
                            {
                                case 32:
                                    helpMenu = null;
                                    messagePanel = null;
                                    dialogMenu2 = null;
                                    screenState = 32;
                                    skillMenu.enable();
                                    break;
                                case 37:
                                    helpMenu = null;
                                    messagePanel = null;
                                    dialogMenu2 = null;
                                    screenState = 37;
                                    skillMenu.enable();
                                    break;
                                case 125:
                                    screenState = 125;
                                    dialogMenu2.enable();
                                    return;
                                case 126:
                                    attackType = 117;
                                    if (nextState == 1)
                                    {
                                        skillMenu.enable();
                                        screenState = 37;
                                        return;
                                    }
                                    if (nextState == 2)
                                    {
                                        skillMenu.enable();
                                        screenState = 32;
                                        return;
                                    }
                                    if (nextState == 3)
                                    {
                                        messagePanel = null;
                                        dialogMenu2.enable();
                                        screenState = 125;
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }

                        clearScreen();
                        return;
                    default:
                        return;
                }
            // Every key here first stores 119 in attackType. Back returns to the battle menu in
            // state 19.
            case 119:
                dialogBox.handleKey(keyCode);
                attackType = 119;
                switch (keyCode)
                {
                    case -7:
                        dialogBox = null;
                        screenState = 19;
                        battleMenu2.enable();
                        attackType = 119;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = dialogBox.getSelectedIndex();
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
                            // Skill 10 goes to role row 0, 2 or 1 for bannerIndex 0, 1 or 2.
                            // Ownership is checked before sendPromo, so a skill already owned is
                            // refused without any request.
                            case 3:
                                boolean owned = false;
                                if (bannerIndex == 0)
                                {
                                    owned = hasSkill((byte) 0, (byte) 10);
                                }
                                else if (bannerIndex == 1)
                                {
                                    owned = hasSkill((byte) 2, (byte) 10);
                                }
                                else if (bannerIndex == 2)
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
                                    if (bannerIndex == 0)
                                    {
                                        learnSkill((byte) 0, (byte) 10, false);
                                    }
                                    else if (bannerIndex == 1)
                                    {
                                        learnSkill((byte) 2, (byte) 10, false);
                                    }
                                    else if (bannerIndex == 2)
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
                cancelButton.handleKey(keyCode);
                if (keyCode == -7)
                {
                    cancelButton = null;
                    screenState = 11;
                }
                return;
            case 121:
                confirmButton.handleKey(keyCode);
                if (keyCode == -7)
                {
                    confirmButton = null;
                    screenState = 11;
                    return;
                }
                return;
            // Entry 0 closes the menu and, if sendPromo succeeds, refills HP to hpMax2 for every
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
                                        hpCurrent[roleType] = hpMax2[roleType];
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
                downButton.handleKey(keyCode);
                switch (keyCode)
                {
                    case -6:
                    case -5:
                    case 53:
                        int choice = downButton.getSelectedIndex();
                        switch (choice)
                        {
                            case 0:
                                downButton = null;
                                screenState = 11;
                                if (SmsConfig.sendPromo(0))
                                {
                                    for (int index = 0; index < actionSprites.size; ++index)
                                    {
                                        byte roleType = ((Actor) actionSprites.get(index)).type;
                                        hpCurrent[roleType] = hpMax2[roleType];
                                        defenseBase[roleType] = defenseBonus[roleType];
                                    }
                                    return;
                                }
                                loadScript(resourceLoader, "/end.s");
                                return;
                            case 1:
                                downButton = null;
                                screenState = 11;
                                loadScript(resourceLoader, "/end.s");
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Shop root. Entry 1 goes through confirmAction with nextState 3 so the list returns
            // here; any other entry calls clearScreen.
            case 125:
                dialogMenu2.handleKey(keyCode);
                switch (keyCode)
                {
                    case -7:
                        dialogMenu2 = null;
                        screenState = 11;
                        attackType = 11;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        cursorX = dialogMenu2.getSelectedIndex();
                        if (cursorX == 1)
                        {
                            attackType = 125;
                            nextState = 3;
                            confirmAction();
                            return;
                        } else
                        {
                            clearScreen();
                            return;
                        }
                    default:
                        return;
                }
            // Detail screen for one product, chosen by cursorX and, for spells, cursorIndex. The
            // entries are buy, describe and back, and 126 is stored in attackType so state 117
            // knows where control came from.
            case 126:
                helpMenu.handleKey(keyCode);
                switch (keyCode)
                {
                    // With cursorX 1 the product came from the spell list in state 117, so back
                    // returns there; other products return to state 125.
                    case -7:
                        if (cursorX == 1)
                        {
                            helpMenu = null;
                            screenState = 117;
                            messagePanel.enable();
                            return;
                        }
                        helpMenu = null;
                        screenState = 125;
                        dialogMenu2.enable();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        int choice = helpMenu.getSelectedIndex();
                        attackType = 126;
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
                                // Spells 3, 4 and 6 go to role row 2, 1 or 0 for bannerIndex 0, 1
                                // or 2, and spells 11 and 12 go to row 1, 0 or 2. The two groups
                                // follow the two owners named in the descriptions under choice 1.
                                // cursorIndex is fixed during the call, so only one block below
                                // runs.
                                if (cursorX == 1)
                                {
                                    boolean owned = false;
                                    if (cursorIndex == 0)
                                    {
                                        if (bannerIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 3);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 3);
                                        }
                                        else if (bannerIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 3);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (bannerIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 3, false);
                                            }
                                            else if (bannerIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 3, false);
                                            }
                                            else if (bannerIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 3, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 1)
                                    {
                                        if (bannerIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 4);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 4);
                                        }
                                        else if (bannerIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 4);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (bannerIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 4, false);
                                            }
                                            else if (bannerIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 4, false);
                                            }
                                            else if (bannerIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 4, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 2)
                                    {
                                        if (bannerIndex == 0)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 6);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 6);
                                        }
                                        else if (bannerIndex == 2)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 6);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (bannerIndex == 0)
                                            {
                                                learnSkill((byte) 2, (byte) 6, false);
                                            }
                                            else if (bannerIndex == 1)
                                            {
                                                learnSkill((byte) 1, (byte) 6, false);
                                            }
                                            else if (bannerIndex == 2)
                                            {
                                                learnSkill((byte) 0, (byte) 6, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 3)
                                    {
                                        if (bannerIndex == 0)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 11);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 11);
                                        }
                                        else if (bannerIndex == 2)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 11);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (bannerIndex == 0)
                                            {
                                                learnSkill((byte) 1, (byte) 11, false);
                                            }
                                            else if (bannerIndex == 1)
                                            {
                                                learnSkill((byte) 0, (byte) 11, false);
                                            }
                                            else if (bannerIndex == 2)
                                            {
                                                learnSkill((byte) 2, (byte) 11, false);
                                            }
                                        }
                                    }
                                    if (cursorIndex == 4)
                                    {
                                        if (bannerIndex == 0)
                                        {
                                            owned = hasSkill((byte) 1, (byte) 12);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            owned = hasSkill((byte) 0, (byte) 12);
                                        }
                                        else if (bannerIndex == 2)
                                        {
                                            owned = hasSkill((byte) 2, (byte) 12);
                                        }

                                        if (owned)
                                        {
                                            showSpeech("该法术已经存在！", 1000);
                                        }
                                        else if (SmsConfig.sendPromo(0))
                                        {
                                            if (bannerIndex == 0)
                                            {
                                                learnSkill((byte) 1, (byte) 12, false);
                                            }
                                            else if (bannerIndex == 1)
                                            {
                                                learnSkill((byte) 0, (byte) 12, false);
                                            }
                                            else if (bannerIndex == 2)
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
                                    if (bannerIndex == 0)
                                    {
                                        owned = hasSkill((byte) 0, (byte) 10);
                                    }
                                    else if (bannerIndex == 1)
                                    {
                                        owned = hasSkill((byte) 2, (byte) 10);
                                    }
                                    else if (bannerIndex == 2)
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
                                        if (bannerIndex == 0)
                                        {
                                            learnSkill((byte) 0, (byte) 10, false);
                                        }
                                        else if (bannerIndex == 1)
                                        {
                                            learnSkill((byte) 2, (byte) 10, false);
                                        }
                                        else if (bannerIndex == 2)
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
                                    helpMenu = null;
                                    screenState = 117;
                                    messagePanel.enable();
                                    return;
                                }
                                helpMenu = null;
                                screenState = 125;
                                dialogMenu2.enable();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Entry 0 closes the menu and, if sendPromo succeeds, sets the "sms" variable, grants
            // skill 10 to the bannerIndex row and adds five of item 27. The game is saved before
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
                                    if (bannerIndex == 0)
                                    {
                                        learnSkill((byte) 0, (byte) 10, false);
                                    }
                                    else if (bannerIndex == 1)
                                    {
                                        learnSkill((byte) 2, (byte) 10, false);
                                    }
                                    else if (bannerIndex == 2)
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

}
