/*
 * Holds the shared state and helper routines of a tile-based role-playing game: map drawing into a
 * back buffer, the follower trail, party membership, battle targeting and turn order, particle
 * effects, and the pause, settings, item, skill, shop and purchase menus. Each open method builds
 * a ListMenu and sets screenState, which selects the screen that later input and painting handle.
 * Battle helpers share battleParty, battleEnemies, turnQueue and targetIndex. Player-tracking
 * arrays are indexed by role id, not by party position. Item, skill and enemy statistics are read
 * from packed byte tables through the value accessors.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Util extends Draw implements Runnable {
  static int frameCounter;
  static int sceneTimer;
  static boolean paused = false;
  static int currentTrack;
  static int fadeStep;
  /**
   * One flag per tracked key.
   */
  public static boolean[] keyPressed = new boolean[5];
  public static byte moveSpeed = 10;
  public static byte moveSpeedFast = 20;
  public static byte moveSpeedFaster = 30;
  public static byte moveSpeedFastest = 50;
  public static boolean soundOn = false;
  Image background;
  int cursorIndex;
  public static boolean cursorMoved;
  public static int cursorIndex2;
  int attackBonus = 1;
  int chapter = 1;
  int depth = 1;
  boolean bossFlag = false;
  static final String[] SHOP_ITEMS = {"购买辅助技能", "购买战斗法术",
      "购买终极必杀", "购买经验倍增"};
  static final String[] FIGHT_SKILLS = {"灵动八方", "天女散花", "神龙九转", "迷雾沉云", "血杀功", "返回"};
  static final String[] DEATH_OPTIONS = {"即时复活", "退出游戏"};
  static final String[] SHOP_ACTIONS = {"购买", "说明", "返回"};
  int animationFrame;
  int animationTimer;
  int gaugeMax = 100;
  public String[] dialogLines;
  public int dialogLineIndex;
  boolean dialogDone;
  public static int red = 0;
  public static int green = 0;
  public static int blue = 0;
  /**
   * Flat tables of 16-bit values, valueSize bytes each, laid out row by row with enemyColumns,
   * itemColumns or skillColumns values per row.
   */
  static byte[] enemyData;
  static byte[] itemData;
  static byte[] skillData;
  static byte enemyColumns = 18;
  static byte valueSize = 2;
  static byte itemColumns = 10;
  static byte skillColumns = 6;
  static final String[] PAUSE_ITEMS = {"继续游戏", "保存游戏", "游戏设置", "返回主菜单"};
  static final String[] SETTINGS_ITEMS = {
      "红：", "绿：", "蓝：", "音效：", "恢复默认值"};
  static byte screenState;
  static Image numberImage;
  static Image sliderImage;
  Image pictureImage;
  /**
   * Filled lazily; collectArmorIcons replaces iconSets[1] with the sliced icon sheet the first
   * time it needs it.
   */
  Image[][] iconSets = new Image[3][1];
  static PackedArchive mapPack;
  static PackedArchive commonPack;
  byte previousState;
  static Actor player;
  static ObjectList actors = new ObjectList(30);
  static ObjectList party = new ObjectList(3);
  static Actor[] battleParty;
  static Actor[] battleEnemies;
  static boolean selectingTarget;
  public static Random random = new Random();
  public static String[] itemNames;
  public static String[] itemDescriptions;
  public int selectedActor = 0;
  // Recent player positions (x, y, direction) that followers walk along
  int[][] trail = new int[16][3];
  /**
   * Maps item menu rows to item ids; -1 marks an empty row.
   */
  static byte[] itemSlots;
  static int[] itemCounts;
  byte itemColumn = 1;
  ListMenu settingsMenu;
  ListMenu pauseMenu;
  ListMenu targetMenu;
  ListMenu smsConfirmMenu;
  ListMenu itemMenu;
  ListMenu skillMenu;
  ListMenu reviveMenu;
  ListMenu shopMenu;
  ListMenu shopActionMenu;
  ListMenu fightSkillMenu;
  Image mapTiles;
  int mapWidth;
  int mapHeight;
  int tileWidth;
  int tileHeight;
  Image backBuffer;
  int drawnTileX;
  int drawnTileY;
  public int mapTileX;
  public int mapTileY;
  public int currentTile;
  public int tilesetColumns;
  int srcX;
  int srcY;
  int destX;
  int destY;
  public int viewCols;
  public int viewRows;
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
  public int targetIndex = -1;
  public static int[] actionGauge;
  public int playerTileX;
  public int playerTileY;
  public int playerDirection;
  public ObjectList particles = new ObjectList(20);
  /**
   * Skill ids per role; only entries 0 through lastSkillIndex[role] are valid, and lastSkillIndex
   * -1 means no skills.
   */
  public byte[][] learnedSkills = new byte[3][5];
  public byte[] lastSkillIndex = new byte[3];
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
    return (enemyData[enemyColumns * row * valueSize + column * valueSize + valueSize] << 8) |
            enemyData[enemyColumns * row * valueSize + column * valueSize + valueSize + 1] & 0xFF;
  }

  /**
   * The party branch tests the skill id at the selected skillMenu position: id 1 means every
   * member was highlighted, so all are cleared; otherwise only the member at targetIndex is. With
   * targetAll, the enemy side likewise clears every enemy. Resetting targetIndex to -1 lets
   * selectFirstEnemy search again.
   */
  private void clearTargetSelection(boolean partySide) {
    if (partySide) {
      if (learnedSkills[battleParty[turnQueue[0]].roleId][skillMenu.getSelectedIndex()] == 1) {
        for (int i = 0; i < battleParty.length; i++) {
          battleParty[i].selected = false;
        }
      } else {
        battleParty[targetIndex].selected = false;
      }
    } else if (targetAll) {
      for (int i = 0; i < battleEnemies.length; i++) {
        battleEnemies[i].selected = false;
      }
    } else {
      battleEnemies[targetIndex].selected = false;
    }
    targetIndex = -1;
  }

  private void selectFirstEnemy() {
    selectingTarget = true;
    if (targetIndex == -1) {
      boolean searching = true;
      int i = 0;
      // The search wraps back to index 0 and stops only at a living enemy, so at least one enemy
      // must be alive.
      while (searching) {
        if (!battleEnemies[i].dead) {
          battleEnemies[i].selected = true;
          targetIndex = i;
          searching = false;
        } else {
          i++;
          if (i > battleEnemies.length - 1) {
            i = 0;
          }
        }
      }
      targetMenu.active = false;
      targetMenu.refresh();
      selectingTarget = false;
    }
  }

  private void resetPlayerPosition() {
    // Converts tile coordinates to pixels, e.g. tile (3,5) with 16-pixel tiles gives (48,80).
    // Every trail entry is overwritten so that followers start on the player instead of walking
    // from old positions.
    int x = playerTileX * tileWidth;
    int y = playerTileY * tileHeight;
    for (int i = 0; i < 16; i++) {
      trail[i][0] = x;
      trail[i][1] = y;
      trail[i][2] = playerDirection;
    }
    player.x = x;
    player.y = y;
    repaint();
  }

  private void openSettingsMenu() {
    settingsMenu = new ListMenu(null, SETTINGS_ITEMS, 0, 0, 5, 1, 76);
    // The labels are synced before fitToItems sizes the menu. The fixed width of 115 is set
    // afterwards, so it overrides the fitted width.
    syncSettingsMenu();
    settingsMenu.fitToItems();
    settingsMenu.centerOnScreen();
    settingsMenu.width = 115;
    settingsMenu.refresh();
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
            value = red;
            break;
          case 1:
            graphics.setColor(0, shade, 0);
            value = green;
            break;
          case 2:
            graphics.setColor(0, 0, shade);
            value = blue;
            break;
          default:
            break;
        }
        graphics.fillRect(barX, barY, 2, 8);
        barX += 2;
      }
      // The slider tracks the channel value at the same scale: value 128 gives 128/8*2 = 32, so it
      // is drawn at left+30, centred over that strip. 16|4 is the MIDP TOP|LEFT anchor.
      graphics.drawImage(sliderImage, left + (value / 8) * 2 - 2, barY - 2, 16 | 4);
    }
  }

  private void moveTargetCursor(Actor[] targets, int key) {
    // Does nothing until a target is highlighted. Key -1 steps backwards and -2 forwards, both
    // wrapping around the array and skipping dead actors; if the current target is the only living
    // one, the cursor lands back on it.
    if (targetIndex >= 0) {
      switch (key) {
        case -1:
          targets[targetIndex].selected = false;
          boolean searching = true;
          while (searching) {
            targetIndex--;
            if (targetIndex < 0) {
              targetIndex = targets.length - 1;
            }
            if (!(targets[targetIndex].dead)) {
              targets[targetIndex].selected = true;
              searching = false;
            }
          }
          break;
        case -2:
          targets[targetIndex].selected = false;
          searching = true;
          while (searching) {
            targetIndex++;
            if (targetIndex > targets.length - 1) {
              targetIndex = 0;
            }
            if (!(targets[targetIndex].dead)) {
              targets[targetIndex].selected = true;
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
      particleSystem = new ParticleSystem(commonPack.loadImage(paths[index]), count,
              lifetime);
      particleSystem.setGravity(0, 4);
    } else {
      Image[] images = new Image[paths.length];
      for (int i = 0; i < images.length; i++) {
        images[i] = commonPack.loadImage(paths[i]);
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
    particles.add(particleSystem);
  }

  // Removes the actor at the head of the turn queue after it has acted
  private void dequeueActor() {
    // hasActed and actionGauge are indexed by role id, so the queue entry is mapped through
    // battleParty first. Precondition: turnQueueEnd >= 0.
    battleParty[turnQueue[0]].selected = false;
    hasActed[battleParty[turnQueue[0]].roleId] = true;
    actionGauge[battleParty[turnQueue[0]].roleId] = 0;
    // Shifts the queue left, e.g. [2,0,-1] with end 1 becomes [0,-1,-1] with end 0.
    for (int i = 0; i < turnQueueEnd; i++) {
      turnQueue[i] = turnQueue[i + 1];
    }
    turnQueue[turnQueueEnd] = -1;
    turnQueueEnd--;
  }

  private String[] buildSkillList(int index, int source) {
    byte roleId;
    // Source 0 reads the overworld party list; any other source reads battleParty.
    if (source == 0) {
      roleId = ((Actor) party.get(index)).roleId;
    } else {
      roleId = battleParty[index].roleId;
    }
    byte lastIndex = lastSkillIndex[roleId];
    String[] list = null;
    // The list gets one extra trailing entry for learning skills, e.g. lastIndex 2 gives four
    // entries. With no skills (lastIndex -1) null is returned.
    if (lastIndex >= 0) {
      list = new String[lastIndex + 1 + 1];
      for (int i = 0; i < lastIndex + 1; i++) {
        list[i] = skillNames[learnedSkills[roleId][i]];
      }
      list[lastIndex + 1] = "学习技能";
    }
    return list;
  }

  private void openSkillMenu(int index, int source) {
    String[] list = buildSkillList(index, source);
    skillMenu = new ListMenu(null, list, 20, Draw.screenHeight - 108, 4, 1, 74);
    skillMenu.refresh();
    skillMenu.active = true;
    screenState = 32;
    // Opening from the overworld party (source 0) records which member was chosen and replaces the
    // battle state 32 with 37.
    if (source == 0) {
      skillMenu.topOffset = 24;
      skillMenu.centerOnScreen();
      skillMenu.fitToItems();
      selectedActor = index;
      screenState = 37;
    }
  }

  private void openItemMenu() {
    numberImage = commonPack.loadImage("/num.i");
    itemMenu = createItemMenu();
    itemMenu.originY = Draw.dialogY;
    itemMenu.captions = wrapText(" ", Draw.screenWidth - 40);
    itemMenu.refresh();
    itemMenu.wrapAround = true;
    // previousState remembers which screen to return to when the item menu closes.
    previousState = screenState;
    screenState = 23;
  }

  private void drawItemMenu(Graphics graphics) {
    drawPanel(graphics, Draw.dialogX, Draw.dialogY, 128, 138, true);
    itemMenu.paint(graphics);
    if (itemSlots[itemMenu.getSelectedIndex()] >= 0) {
      graphics.drawString(itemNames[itemSlots[itemMenu.getSelectedIndex()]], Draw.dialogX + 5,
              Draw.dialogY + 5, 16 | 4);
      String[] lines = wrapText(itemDescriptions[itemSlots[itemMenu.getSelectedIndex()]], 100);
      for (int i = 0; i < lines.length; i++) {
        graphics.drawString(lines[i], Draw.dialogX + 10, Draw.dialogY + 80 + i * 20, 16 | 4);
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
      (actor = (Actor) actors.get(slot)).inParty = true;
      int size;
      if ((size = party.size) > 1) {
        // Keep the party ordered by role id
        if (((Actor) party.get(size - 1)).roleId > actor.roleId) {
          Actor last = (Actor) party.get(size - 1);
          party.removeAt(size - 1);
          party.add(actor);
          party.add(last);
        } else {
          party.add((Actor) actors.get(slot));
        }
      } else {
        party.add((Actor) actors.get(slot));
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
      party.removeAt(slot);
      slot = findSlot(memberId, 1);
      ((Actor) actors.get(slot)).inParty = false;
      ((Actor) actors.get(slot)).following = false;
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
    if ((image = commonPack.loadImage(path)) == null) {
      image = mapPack.loadImage(path);
    }
    portraitImage = Draw.splitImage(image, frameWidth, frameHeight, frameCount - 1)[0];
    ((Actor) actors.get(findSlot(memberId, source))).portraitFrame = (byte) frame;
  }

  private void openPauseMenu() {
    // The menu gets its own copy of the labels rather than the shared static array.
    String[] items = new String[PAUSE_ITEMS.length];
    for (int i = 0; i < PAUSE_ITEMS.length; i++) {
      items[i] = PAUSE_ITEMS[i];
    }
    pauseMenu = new ListMenu(null, items, 0, 0, PAUSE_ITEMS.length, 1, 88);
    pauseMenu.fitToItems();
    pauseMenu.centerOnScreen();
    screenState = 18;
  }

  // Redraws the visible part of both map layers into the back buffer
  private void redrawMap() {
    Graphics g;
    (g = backBuffer.getGraphics()).setColor(0);
    g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    // One extra column and row are drawn so that a view scrolled partway into a tile stays
    // covered. Tiles outside the map are left black.
    int cols = viewCols + 1;
    int rows = viewRows + 1;
    for (int col = 0; col < cols; col++) {
      if (mapTileX + col >= 0 && mapTileX + col < mapWidth) {
        for (int row = 0; row < rows; row++) {
          if (mapTileY + row >= 0 && mapTileY + row < mapHeight) {
            currentTile = groundLayer[mapTileX + col][mapTileY + row];
            destX = col << 4;
            destY = row << 4;
            if (currentTile != 0) {
              // Tile ids are 1-based and the tileset uses 16-pixel cells: tile 7 with 5 columns
              // gives index 6, so srcX = (6%5)*16 = 16 and srcY = (6/5)*16 = 16.
              srcX = ((currentTile - 1) % tilesetColumns) << 4;
              srcY = ((currentTile - 1) / tilesetColumns) << 4;
              drawTile(g, mapTiles, srcX, srcY, tileWidth, tileHeight,
                      0, destX, destY, 16 | 4);
            }
            currentTile = objectLayer[mapTileX + col][mapTileY + row];
            if (currentTile != 0) {
              srcX = ((currentTile - 1) % tilesetColumns) << 4;
              srcY = ((currentTile - 1) / tilesetColumns) << 4;
              drawTile(g, mapTiles, srcX, srcY, tileWidth, tileHeight,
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
    ListMenu m;
    (m = new ListMenu(null, menuText, 20, 20, menuText.length, 1, 150))
            .fitToItems();
    m.centerOnScreen();
    m.active = false;
    return m;
  }

  private Image[] collectArmorIcons() {
    int found = 0;
    // Keeps items whose table value in column itemColumn is at least 5 and whose count is
    // positive. Each itemSlots[i] is reset before possibly being reused, and found never exceeds
    // i, so no id is overwritten before it is read.
    for (int i = 0; i < itemCounts.length; i++) {
      itemSlots[i] = -1;
      if (getItemValue(i, itemColumn) >= 5) {
        if (itemCounts[i] > 0) {
          itemSlots[found] = (byte) i;
          found++;
        }
      }
    }
    Image[] icons = null;
    // Returns null when nothing qualifies. The 16x16 icon sheet is sliced only once and cached.
    if (found > 0) {
      icons = new Image[found];
      if (iconSets[1] == null) {
        iconSets[1] = Draw.splitImage(commonPack.loadImage("/arm.i"), 16, 16, -1);
      }
      found = 0;
      for (int i = itemSlots[0]; i < itemCounts.length; i++) {
        if (itemCounts[i] > 0) {
          icons[found] = iconSets[1][i];
          found++;
        }
      }
    }
    return icons;
  }

  private void recordTrail() {
    // Shifts entries toward the end, dropping the oldest; index 0 always holds the newest
    // position.
    for (int i = trail.length - 1; i > 0; i--) {
      trail[i][0] = trail[i - 1][0];
      trail[i][1] = trail[i - 1][1];
      trail[i][2] = trail[i - 1][2];
    }
    trail[0][0] = player.x;
    trail[0][1] = player.y;
    trail[0][2] = player.direction;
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
      // scripted pathSteps, party members choose their own direction, and an actor that cannot
      // move gets applyRandomBuff with 1.
      for (int i = 0; i < actor.pathSteps.length; i++) {
        if (canMove(actor)) {
          if (!(actor.inParty)) {
            pushSpriteDirection(actor, actor.pathSteps[i]);
          } else {
            chooseDirection(actor);
          }
        } else {
          applyRandomBuff(actor, 1);
        }
      }
    }
  }

  private void loadSceneScript(String path) {
    if (path != null) {
      loadScript(mapPack, path);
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
    reviveMenu = new ListMenu(null, items, 0, 40, 2, 1, 88);
    screenState = 124;
  }

  private void openShopMenu() {
    // Unlike the other menus, the shop and purchase-confirmation menus receive the shared static
    // label arrays directly, not copies.
    shopMenu = new ListMenu(null, SHOP_ITEMS, 0, 40, SHOP_ITEMS.length, 1, 105);
    screenState = 125;
  }

  private void openShopActionMenu() {
    String[] items = new String[SHOP_ACTIONS.length];
    for (int i = 0; i < SHOP_ACTIONS.length; i++) {
      items[i] = SHOP_ACTIONS[i];
    }
    shopActionMenu = new ListMenu(null, items, 0, 40, 3, 1, 42);
    screenState = 126;
  }

  private void openFightSkillMenu() {
    String[] items = new String[FIGHT_SKILLS.length];
    for (int i = 0; i < FIGHT_SKILLS.length; i++) {
      items[i] = FIGHT_SKILLS[i];
    }
    fightSkillMenu = new ListMenu(null, items, 0, 40, 6, 1, 80);
    screenState = 117;
  }

  private boolean hasSkill(byte roleId, byte skillId) {
    byte role = roleId;
    byte lastIndex = lastSkillIndex[role];
    // Only the first lastSkillIndex+1 slots are scanned, so a role with -1 has no skills.
    for (int i = 0; i <= lastIndex; i++) {
      if (learnedSkills[role][i] == skillId) {
        return true;
      }
    }
    return false;
  }

  public static void printError(Exception x) {
    x.printStackTrace();
  }

  private void openPricePackMenu() {
    String[] items = new String[PACK_ITEMS.length];
    for (int i = 0; i < PACK_ITEMS.length; i++) {
      // Each label ends with the configured price.
      items[i] = PACK_ITEMS[i] + SmsConfig.price;
    }
    packMenu = new ListMenu(null, items, 0, 10, PACK_ITEMS.length, 1, 138);
    packMenu.centerOnScreen();
    screenState = 119;
  }

  private void openSmsConfirmMenu() {
    smsConfirmMenu = new ListMenu(null, SMS_CONFIRM, 0, 40, SMS_CONFIRM.length, 1,
            88);
    screenState = 127;
  }
}
