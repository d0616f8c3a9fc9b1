/*
 * Runs the overworld of a tile-based game and hands off to battles and timed text boxes. A move
 * request goes from movePlayer through canPlace, which tests tile walkability in the scriptData
 * map bytes and overlap with on-screen actors, then through moveToward, which either scrolls the
 * camera or moves the player on screen. Actors live in the shared static spriteList, and party
 * members are also kept in partyList. Touching a scripted tile or actor loads a script and switches
 * scriptPhase. enterBattle builds the enemyUnits and playerUnits arrays from those lists before
 * starting the battle phase.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements Runnable {
   /**
    * Returns the position of the first actor whose typeId matches, or -1. listKind 0 searches the
    * party list; any other value searches the full sprite list.
    */
   public final int indexOfSprite(int typeId, int listKind) {
      ObjectList list = spriteList;
      if (listKind == 0) {
         list = partyList;
      }

      for(int index = 0; index < list.size; ++index) {
         if (typeId == ((Actor)list.elementAt(index)).typeId) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Linear search by exact name through spriteList; returns that actor's id, not its index, or -1
    * when no name matches.
    */
   public final int idOfName(String name) {
      for(int index = 0; index < spriteList.size; ++index) {
         if (name.compareTo(((Actor)spriteList.elementAt(index)).name) == 0) {
            return ((Actor)spriteList.elementAt(index)).id;
         }
      }

      return -1;
   }

   /**
    * Steps the player once in the requested direction and updates script triggers, the follower
    * trail and the random encounter counter.
    */
   public final void movePlayer(int direction) {
      player.face(direction);
      // The tile under the centre of the collision box decides script triggers, so standing half
      // on a tile does not count.
      int tile = tileIndex(player.posX + player.boxOffsetX + player.boxWidth / 2, player.posY + player.boxOffsetY + player.boxHeight / 2);
      int scriptIndex;
      // The script fires only when the player enters a new tile while scriptPhase is 5; staying on
      // the same tile does not reload it every step.
      if ((scriptIndex = this.findScriptIndex(tile)) != -1 && lastTileId != tile && scriptPhase == 5) {
         loadScriptFile(currentMap, "/" + itemNames2[scriptIndex]);
         scriptPhase = 3;
      }

      lastTileId = tile;
      player.requestedDirection = direction;
      int touched = -1;
      movedDirections = 0;

      // moveDirections may hold several directions; each one is tried on its own, so one axis can
      // still move when the other is blocked. movedDirections ends up as the number of directions that
      // moved.
      for(int step = 0; step < player.moveDirections.length; ++step) {
         player.face(player.moveDirections[step]);
         if (canPlace(player)) {
            this.moveToward(player.moveDirections[step]);
            ++movedDirections;
         } else if (contactId != 0) {
            touched = contactId;
         }
      }

      // Ends as -1 unless a blocked step left a non-zero actor id in contactId.
      contactId = touched;
      player.setState(player.requestedDirection);

      // shift the trail of past player positions by one
      for(int row = pathBuffer.length - 1; row > 0; --row) {
         pathBuffer[row][0] = pathBuffer[row - 1][0];
         pathBuffer[row][1] = pathBuffer[row - 1][1];
         pathBuffer[row][2] = pathBuffer[row - 1][2];
      }

      // Row 0 always holds the newest position and direction, and older entries move down one row
      // each step, so row k is the state k steps ago.
      pathBuffer[0][0] = player.posX;
      pathBuffer[0][1] = player.posY;
      pathBuffer[0][2] = player.direction;

      for(int index = 1; index < partyList.size; ++index) {
         this.updateSprite((Actor)partyList.elementAt(index));
      }

      ++this.counter;
      // Encounters need no event, a positive encounterCount, a tile without a script, and counter
      // above encounterMin. nextInt() % 70 lies in -69..69 and its absolute value is 0 only for a
      // remainder of 0, so each step after the minimum starts a battle with a chance of about 1 in
      // 70.
      if (!eventActive && !smallForm && !battleLocked && scriptIndex == -1 && battleStopped && this.counter > this.encounterMin && this.encounterCount > 0 && Math.abs(random.nextInt() % 70) == 0) {
         this.enterBattle((String)null);
      }

   }

   // Checks the actor's collision box one step ahead against blocked tiles and on-screen actors.
   public final boolean canPlace(Actor actor) {
      // blocked reports only a map-tile block; an actor collision returns false but leaves it
      // false.
      this.blocked = false;
      int boxX = actor.posX + actor.boxOffsetX;
      int boxY = actor.posY + actor.boxOffsetY;
      int nextX = actor.posX;
      int nextY = actor.posY;
      // Directions are 1 (y grows), 2 (x shrinks), 3 (y shrinks) and 4 (x grows). Any other value
      // tests the current position unchanged.
      switch(actor.direction) {
      case 1:
         boxY += actor.speed;
         nextY += actor.speed;
         break;
      case 2:
         boxX -= actor.speed;
         nextX -= actor.speed;
         break;
      case 3:
         boxY -= actor.speed;
         nextY -= actor.speed;
         break;
      case 4:
         boxX += actor.speed;
         nextX += actor.speed;
      }

      // The whole sprite rectangle must stay inside the map, which is mapCols*tileWidth wide and
      // mapCols2*tileHeight high. For example, with 20 columns of 16 pixels, a 16-pixel-wide actor
      // moving to nextX 304 fails because 320 is not below 320.
      if (nextX >= 0 && nextY >= 0 && nextX + actor.width < mapCols * tileWidth && nextY + actor.height < mapCols2 * tileHeight) {
         // Nine points of the shifted box are tested: the four edge midpoints, the four corners
         // and the centre. Any unwalkable tile under one of them rejects the move.
         if (!this.isWalkable(tileIndex(boxX + actor.boxWidth / 2, boxY))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX + actor.boxWidth / 2, boxY + actor.boxHeight))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX, boxY + actor.boxHeight / 2))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX + actor.boxWidth, boxY + actor.boxHeight / 2))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX, boxY))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX + actor.boxWidth, boxY))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX + actor.boxWidth, boxY + actor.boxHeight))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX, boxY + actor.boxHeight))) {
            this.blocked = true;
            return false;
         } else if (!this.isWalkable(tileIndex(boxX + actor.boxWidth / 2, boxY + actor.boxHeight / 2))) {
            this.blocked = true;
            return false;
         } else {
            boolean free = true;

            for(int index = 0; index < spriteList.size; ++index) {
               Actor other;
               // Party members are skipped except at index 0, so followers never block each other.
               // Only actors currently in view take part.
               if ((!(other = (Actor)spriteList.elementAt(index)).partyMember || index <= 0) && !other.equals(actor) && this.isOnScreen((Actor)spriteList.elementAt(index))) {
                  // Only five points of the moving box (corners and centre) are tested against the
                  // other actor's area.
                  if (other.contains(boxX, boxY)) {
                     free = false;
                  } else if (other.contains(boxX + actor.boxWidth, boxY)) {
                     free = false;
                  } else if (other.contains(boxX, boxY + actor.boxHeight)) {
                     free = false;
                  } else if (other.contains(boxX + actor.boxWidth, boxY + actor.boxHeight)) {
                     free = false;
                  } else if (other.contains(boxX + actor.boxWidth / 2, boxY + actor.boxHeight / 2)) {
                     free = false;
                  }

                  if (!free) {
                     // A non-player actor with touchTrigger that runs into the actor at index 0
                     // starts its own script, but only while scriptPhase is 5 and no skill menu is
                     // open. The script file is loaded only if the player still has hit points.
                     if (!actor.equals(GameScreen.player) && index == 0 && actor.touchTrigger && actor.hitPoints > 0 && scriptPhase == 5 && skillMenu == null) {
                        contactId = actor.id;
                        if (GameScreen.player.hitPoints > 0) {
                           loadScriptFile(currentMap, actor.script);
                        }

                        this.setGameState(3);
                     }

                     // When the player bumps into an interactive actor, that actor turns to the
                     // player's direction and its script is loaded, which starts a conversation by
                     // contact.
                     if (actor.equals(GameScreen.player)) {
                        contactId = other.id;
                        if (this.spriteById(contactId) != null && scriptPhase == 5 && skillMenu == null && this.spriteById(contactId).interactive) {
                           this.spriteById(contactId).face(GameScreen.player.direction);
                           if (player.hitPoints > 0) {
                              loadScriptFile(currentMap, this.spriteById(contactId).script);
                           }

                           this.setGameState(3);
                        }
                     }

                     return false;
                  }
               }
            }

            return true;
         }
      } else {
         // Leaving the map bounds clears contactId only for the actor with id 0.
         if (actor.id == 0) {
            contactId = -1;
         }

         return false;
      }
   }

   public final void refreshSoundLabel() {
      // A zero in saveBuf[0] selects the second on/off label and any other value selects the
      // first; the result is written as item 3 of the main menu, which must already exist.
      String label = onOffLabels[0];
      if (saveBuf[0] == 0) {
         label = onOffLabels[1];
      }

      colorLabels[3] = "\u97f3\u6548\uff1a";
      this.mainMenu.items[3] = colorLabels[3] + label;
   }

   public final void rollEffect(Actor actor, int chance) {
      int effect = 0;
      // nextInt() % chance is 0 about once in chance calls. chance must not be 0, or the modulo
      // throws ArithmeticException. On a hit one of the states 5 to 8 is chosen uniformly;
      // otherwise effect stays 0 and the actor is left unchanged.
      if (random.nextInt() % chance == 0) {
         effect = Math.abs(random.nextInt() % 4) + 5;
      }

      switch(effect) {
      case 5:
         actor.setState(5);
         break;
      case 6:
         actor.setState(6);
         break;
      case 7:
         actor.setState(7);
         break;
      case 8:
         actor.setState(8);
      }

   }

   public final void nudgeSprite(Actor actor, byte direction) {
      // Vertical nudges use half the speed, matching the halved vertical step used when scrolling.
      // stepCount rises for any direction, even one that does not move.
      if (actor.interactive && actor.visible) {
         switch(direction) {
         case 1:
            actor.posY += actor.speed / 2;
            break;
         case 2:
            actor.posX -= actor.speed;
            break;
         case 3:
            actor.posY -= actor.speed / 2;
            break;
         case 4:
            actor.posX += actor.speed;
         }

         ++actor.stepCount;
      }

   }

   /**
    * scriptData has a 4-byte header, then two bytes per tile, one per layer. A tile is blocked
    * when its layer-0 byte is zero or any layer byte is negative. An index outside the array, or a
    * missing array, raises an exception that is caught and counts as walkable.
    */
   public final boolean isWalkable(int tile) {
      try {
         if (this.scriptData[tile * 2 + 4] == 0) {
            return false;
         } else {
            for(int layer = 0; layer < this.tileLayers; ++layer) {
               if (this.scriptData[tile * 2 + layer + 4] < 0) {
                  return false;
               }
            }

            return true;
         }
      } catch (Exception ex) {
         return true;
      }
   }

   /**
    * Row-major tile number. With 16x16 tiles and mapCols 20, point (40, 35) is row 2 and column 2,
    * so the result is 2*20+2 = 42. Negative coordinates are not clamped.
    */
   public final int tileIndex(int x, int y) {
      return y / this.tileHeight * this.mapCols + x / this.tileWidth;
   }

   public final boolean isOnScreen(Actor actor) {
      // cameraX and cameraY are kept at or below zero by scrollCamera, so their absolute values
      // give the view's top-left corner in map pixels. The actor counts as visible when its
      // rectangle overlaps that screen-sized view; touching only an edge does not count.
      if (actor.posX + actor.width > Math.abs(cameraX) && actor.posY + actor.height > Math.abs(cameraY) && actor.posX < Math.abs(cameraX) + screenWidth && actor.posY < Math.abs(cameraY) + screenHeight) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests which half of the screen the centre of the player's on-screen rectangle lies in.
    * Direction 2 needs centerX at or right of the middle, 4 at or left of it, 3 centerY at or
    * below the middle and 1 at or above it. Unknown directions return true.
    */
   public final boolean isInDirection(int direction) {
      int centerX = player.screenX + player.width / 2;
      int centerY = player.screenY + player.height / 2;
      int halfWidth = screenWidth / 2;
      int halfHeight = screenHeight / 2;
      if (direction == 2) {
         if (centerX < halfWidth) {
            return false;
         } else {
            return true;
         }
      } else if (direction == 4) {
         if (centerX > halfWidth) {
            return false;
         } else {
            return true;
         }
      } else if (direction == 3) {
         if (centerY < halfHeight) {
            return false;
         } else {
            return true;
         }
      } else if (direction == 1) {
         if (centerY > halfHeight) {
            return false;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Returns null both for an unknown id and for any exception while fetching from the list, so
    * callers must check for null.
    */
   public final Actor spriteById(int id) {
      try {
         int index;
         if ((index = indexOfId(id)) < 0) {
            return null;
         } else {
            return (Actor)spriteList.elementAt(index);
         }
      } catch (Exception ex) {
         return null;
      }
   }

   public final int indexOfId(int id) {
      for(int index = 0; index < spriteList.size; ++index) {
         if (((Actor)spriteList.elementAt(index)).id == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Shifts the camera offset and cursor together by distance pixels, or by half of it on the
    * vertical axis, and returns false without change at the map edge. cameraX stays between
    * screenWidth minus the map width and 0. For example, a 176-pixel screen over a 480-pixel map
    * gives -304 to 0. Unknown directions report success.
    */
   public final boolean scrollCamera(int direction, int distance) {
      switch(direction) {
      case 1:
         if (GameScreen.cameraY + distance / 2 <= 0) {
            cameraY += distance / 2;
            cursorY += distance / 2;
            return true;
         }

         return false;
      case 2:
         if (GameScreen.cameraX - distance >= screenWidth - mapCols * tileWidth) {
            cameraX -= distance;
            cursorX -= distance;
            return true;
         }

         return false;
      case 3:
         if (GameScreen.cameraY - distance / 2 > screenHeight - mapCols2 * tileHeight - distance / 2) {
            cameraY -= distance / 2;
            cursorY -= distance / 2;
            return true;
         }

         return false;
      case 4:
         if (GameScreen.cameraX + distance <= 0) {
            cameraX += distance;
            cursorX += distance;
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   /**
    * If the player is in the half of the screen that isInDirection approves and the camera can
    * still scroll, the map scrolls and player.move is called. Otherwise the player moves inside
    * the screen rectangle through moveWithin.
    */
   private void moveToward(int direction) {
      if (this.isInDirection(direction)) {
         if (this.scrollCamera(direction, player.speed)) {
            player.move(direction);
         } else {
            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
         }
      } else {
         player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Puts the party at a target tile by replaying steps from a reset start. The camera is zeroed
    * first so the steps rebuild both the scroll and the trail. Horizontal steps count in speed
    * units and vertical ones in half-speed units. For example, speed 4, 16-pixel tiles and target
    * (5, 3) give 80/4 = 20 steps of direction 2, then 48/2 = 24 steps of direction 3.
    */
   public final void walkTo(int cursorTileX, int cursorTileY) {
      this.cursorTileX = cursorTileX;
      this.cursorTileY = cursorTileY;
      // The player's facing before the walk is kept in cursorDirection.
      cursorDirection = GameScreen.player.direction;
      playFightSound();
      cameraY = 0;
      cameraX = 0;
      player.resetPosition();

      for(int x = player.posX; x < cursorTileX * tileWidth; x += player.speed) {
         this.moveToward(2);
         this.pushPlayerPosition();
      }

      for(int y = player.posY; y < cursorTileY * tileHeight; y += player.speed / 2) {
         this.moveToward(3);
         this.pushPlayerPosition();
      }

   }

   public final void showDialog(String dialogTitle, String text, int unused) {
      this.dialogTimer = 0;
      this.dialogTitle = dialogTitle;
      // The text is wrapped to the screen width minus 30 pixels. gameState 12 selects the dialog,
      // and setGameState(4) switches the screen into its overlay mode.
      menuLabels2 = measureWrap(text, screenWidth - 30);
      gameState = 12;
      this.setGameState(4);
   }

   public final void showTimedText(String text, int animTimeout) {
      // Keeps the previous gameState in openerState before gameState is switched to 14.
      openerState = gameState;
      this.animTimeout = animTimeout;
      animElapsed = 0;
      animating = false;
      hintTexts = measureWrap(text, screenWidth - 40);
      // The box is centred vertically at 17 pixels per line. For example, 3 lines on a 208-pixel
      // screen give y = (208-51)/2 = 78.
      battleDialog = new Menu((Image)null, hintTexts, 8, (screenHeight - hintTexts.length * 17) / 2, hintTexts.length, 1, screenWidth - 26);
      battleDialog.selectable = false;
      gameState = 14;
      this.setGameState(4);
   }

   /**
    * Moves the actor with id activeIndex for a set number of tiles. doorTargetX is also used as
    * its facing direction unless the id is 0. spriteById returns null for an unknown id, so that
    * actor must exist.
    */
   public final void startDoor(int doorTargetX, int tiles) {
      this.doorTargetX = doorTargetX;
      doorTimer = 0;
      int speed = spriteById(activeIndex).speed;
      if (activeIndex != 0) {
         spriteById(activeIndex).direction = (byte)doorTargetX;
      }

      // The number of frames the door move lasts, from integer division. For example, 2 tiles of
      // 16 pixels at speed 4 give 2*(16/4)-1 = 7. speed must be non-zero.
      doorSteps = tiles * (tileWidth / speed) - 1;
      doorMoving = true;
      this.setGameState(4);
   }

   public final void openReplyMenu() {
      // The labels are copied into a new array, so the menu never holds the shared static option
      // array.
      String[] labels = new String[replyOptions.length];

      for(int index = 0; index < replyOptions.length; ++index) {
         labels[index] = replyOptions[index];
      }

      replyMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      gameState = 122;
   }

   public final void openSwordMenu() {
      String[] labels;
      int index;
      // activeSlot chooses the option pair: 0 and 1 have their own pairs, and 2 uses the armor
      // pair. Any other slot leaves the previous infoMenu in place.
      if (activeSlot == 0) {
         labels = new String[stopSwordOptions.length];

         for(index = 0; index < stopSwordOptions.length; ++index) {
            labels[index] = stopSwordOptions[index];
         }

         infoMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      }

      if (activeSlot == 1) {
         labels = new String[restoreOptions.length];

         for(index = 0; index < restoreOptions.length; ++index) {
            labels[index] = restoreOptions[index];
         }

         infoMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      } else if (activeSlot == 2) {
         labels = new String[armorOptions.length];

         for(index = 0; index < armorOptions.length; ++index) {
            labels[index] = armorOptions[index];
         }

         infoMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      }

      gameState = 121;
   }

   /**
    * The same slot-to-options mapping as openSwordMenu, but it fills helpMenu and enters gameState
    * 120.
    */
   public final void openSkillMenu() {
      String[] labels;
      int index;
      if (activeSlot == 0) {
         labels = new String[useSwordOptions.length];

         for(index = 0; index < useSwordOptions.length; ++index) {
            labels[index] = useSwordOptions[index];
         }

         helpMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      }

      if (activeSlot == 1) {
         labels = new String[shrinkOptions.length];

         for(index = 0; index < shrinkOptions.length; ++index) {
            labels[index] = shrinkOptions[index];
         }

         helpMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      }

      if (activeSlot == 2) {
         labels = new String[armorOptionsOn.length];

         for(index = 0; index < armorOptionsOn.length; ++index) {
            labels[index] = armorOptionsOn[index];
         }

         helpMenu = new Menu((Image)null, labels, 0, 40, 2, 1, 88);
      }

      gameState = 120;
   }

   /**
    * Modes 0 and 1 release map images, menus, map data and caches. Mode 0 stops the music and
    * loads the stage at once, while mode 1 only sets needsReload so loading happens later. Any
    * other mode ends the turn instead.
    */
   public final void leaveScreen(int mode) {
      if (mode != 0 && mode != 1) {
         this.finishTurn();
      } else {
         blankText = " ";
         mapImage = null;
         itemNames2 = null;
         replyMenu = null;
         secondaryImage = null;
         backgroundImage = null;
         roleImages = null;
         bgImages = null;
         infoMenu = null;
         helpMenu = null;
         pauseMenu = null;
         mapName = null;
         // References are cleared before System.gc() so the old map's memory can be reclaimed
         // before new assets load.
         this.clearImageCaches();
         scriptData = null;
         sprite = null;
         tileImage = null;
         System.gc();
         GameScreen.resourceCache.removeAll();
         fireTimer = -1;
         frameCounter2 = 0;
         if (mode == 0) {
            if (bgMusic != null) {
               bgMusic.stop();
            }

            needsReload = false;
            this.loadStageAssets();
         } else {
            needsReload = true;
         }
      }

      System.out.println(Runtime.getRuntime().freeMemory());
   }

   /**
    * amount is added as given, with no bound check. The optional notice is shown for 800 through
    * showTimedText.
    */
   public final void addCoins(int amount, boolean announce) {
      this.coinCount += amount;
      if (announce) {
         this.showTimedText("得到：" + String.valueOf(amount) + "金币", 800);
      }

   }

   /**
    * offsetX and offsetY are pixel offsets added after the tile-based placement, and offsetPlaced
    * records that the actor is not tile-aligned.
    */
   public final void spawnActor(int typeId, int state, int tileX, int tileY, int offsetX, int offsetY, String script) {
      Actor actor = this.createActor(typeId, state, tileX, tileY, false, false, script, (String)null);
      actor.posX = actor.posX + offsetX;
      actor.posY += offsetY;
      actor.offsetPlaced = true;
   }

   public final Actor createActor(int typeId, int state, int tileX, int tileY, boolean partyMember, boolean interactive, String script, String secondScript) {
      // cursorIndex is incremented before use, so each created actor gets the next id in sequence.
      ++this.cursorIndex;
      this.setGameState(4);
      Actor actor;
      (actor = new Actor(typeId, this.cursorIndex)).setState(state);
      actor.visible = true;
      actor.partyMember = partyMember;
      actor.interactive = interactive;
      actor.script = script;
      actor.secondScript = secondScript;
      actor.posX = tileX * tileWidth;
      actor.posY = tileY * tileHeight;
      // With collisionCheck set, a new actor that would cover a corner of the player's box at
      // (spawnCheckX, spawnCheckY) is moved one tile down. If canPlace rejects that spot, it goes
      // to one tile above its original place.
      if (this.collisionCheck && (actor.contains(spawnCheckX + GameScreen.player.boxOffsetX, spawnCheckY + GameScreen.player.boxOffsetY) || actor.contains(spawnCheckX + GameScreen.player.boxOffsetX, spawnCheckY + GameScreen.player.boxOffsetY + GameScreen.player.boxHeight) || actor.contains(spawnCheckX + GameScreen.player.boxOffsetX + GameScreen.player.boxWidth, spawnCheckY + GameScreen.player.boxOffsetY + GameScreen.player.boxHeight) || actor.contains(spawnCheckX + GameScreen.player.boxOffsetX + GameScreen.player.boxWidth, spawnCheckY + GameScreen.player.boxOffsetY))) {
         actor.posY += tileHeight;
         if (!this.canPlace(actor)) {
            actor.posY -= tileHeight * 2;
         } else if (!this.canPlace(actor)) {
            actor.posX += tileWidth;
         } else if (!this.canPlace(actor)) {
            actor.posX -= tileWidth * 2;
         }
      }

      // Adding party member type 1 or 2 sets the matching R1 or R2 variable to 1 the first time. A
      // non-zero value is left as it is.
      if (partyMember) {
         if (typeId == 1) {
            if (this.valueOfName("R1") == 0) {
               this.setVar("R1", 1);
            }
         } else if (typeId == 2 && this.valueOfName("R2") == 0) {
            this.setVar("R2", 1);
         }
      }

      actor.setState(state);
      // Every actor goes into spriteList, and party members also into partyList, which is what
      // enterBattle later reads as the party.
      spriteList.addElement(actor);
      if (actor.partyMember) {
         partyList.addElement(actor);
      }

      this.setGameState(3);
      return actor;
   }

   public final void startBattle(int battleA, int battleB, int battleC) {
      battlePending = true;
      this.battleA = battleA;
      this.battleB = battleB;
      this.battleC = battleC;
      gameState = 15;
      this.setGameState(4);
   }

   public final void setScriptTile(int layer, int column, int row, int value) {
      // Writes the same byte that isWalkable reads, so a layer-0 value of 0 or any negative value
      // blocks the tile from then on.
      int tile = row * this.mapCols + column;
      this.scriptData[tile * 2 + layer + 4] = (byte)value;
   }

   public final void clearHint(int column, int row) {
      int index;
      // Removes the script name stored for this tile's script index. The position comes from the
      // same row-major formula as tileIndex.
      if ((index = this.findScriptIndex(row * this.mapCols + column)) >= 0) {
         itemNames2[index] = null;
      }

   }

   /**
    * Builds a battle from map state: it clears caches, picks the enemies, orders the party,
    * prepares the per-unit arrays, then starts the music and phase -1.
    */
   public final void enterBattle(String unused) {
      gameState = 19;
      nextScreenState = -1;
      inputLocked = false;
      this.battleTimer = 0;
      this.setGameState(5);
      resourceCache.removeAll();
      this.effectList.removeAll();

      try {
         // A failure to load the image is ignored, and the battle still starts.
         digitImage = resources.loadImage("/hp.i");
      } catch (Exception ex) {
      }

      this.overlayColor = -2013265920;
      int slot = 0;
      Actor target;
      // A fixed encounter against an existing actor gives delayTicks+3 enemies. The first has that
      // actor's type and the rest use choiceValues[0]. Enemy ids are negative. For example,
      // delayTicks 0 gives 3 units with ids -1, -2 and -3.
      if ((target = this.spriteById(contactId)) != null && fixedEncounter) {
         int lastId = -1 * (this.delayTicks + 3);
         enemyUnits = new Actor[-1 * lastId];
         int unitId = -1;

         while(unitId >= lastId) {
            if (unitId == -1) {
               enemyUnits[slot] = new Actor(target.typeId, unitId);
               ++slot;
               --unitId;
               continue;
            }

            enemyUnits[slot] = new Actor(choiceValues[0], unitId);
            ++slot;
            --unitId;
         }
      } else {
         int lastId;
         // The random count is 1 to 3, but 1 is raised to 3, so 2 or 3 enemies appear. Each gets a
         // random type from choiceValues, which must not be empty.
         if ((lastId = -1 * (Math.abs(random.nextInt() % 3) + 1)) == -1) {
            lastId = -3;
         }

         enemyUnits = new Actor[-1 * lastId];

         for(int unitId = -1; unitId >= lastId; --unitId) {
            int pick = Math.abs(random.nextInt() % choiceValues.length);
            enemyUnits[slot] = new Actor(choiceValues[pick], unitId);
            ++slot;
         }
      }

      int allyCount = partyList.size;
      this.activeAlly = new int[allyCount];
      playerUnits = new Actor[allyCount];
      this.activeEnemy = new int[enemyUnits.length];
      allyActionFlags = new int[3];
      this.roleVisible = new boolean[3];

      int index;
      for(index = 0; index < 3; ++index) {
         // Each of the three charge slots starts at two thirds of chargeMax, from integer
         // division; for example, 90 gives 60.
         allyActionFlags[index] = chargeMax[index] * 2 / 3;
         this.roleVisible[index] = true;
      }

      // order party members by their type id
      for(index = 0; index < allyCount; ++index) {
         // Battle slot i takes the party member whose typeId is i. If none matches, it falls back
         // to the member at position i. For example, typeIds [1, 0] put the second member in slot
         // 0.
         int source = index;

         for(int candidate = 0; candidate < allyCount; ++candidate) {
            if (index == ((Actor)partyList.elementAt(candidate)).typeId) {
               source = candidate;
               break;
            }
         }

         playerUnits[index] = (Actor)partyList.elementAt(source);
         this.activeAlly[index] = -1;
         playerUnits[index].hasActed = false;
         playerUnits[index].imagePath = "/a2.i";
      }

      // The HUD images are static and loaded only once, on the first battle.
      if (hudHeartImage == null) {
         hudHeartImage = resources.loadImage("/role0f1.i");
      }

      if (hudCoinImage == null) {
         hudCoinImage = resources.loadImage("/role0f2.i");
      }

      if (logoImage == null) {
         logoImage = resources.loadImage("/role0f3.i");
      }

      if (cursorImage == null) {
         cursorImage = resources.loadImage("/role0f4.i");
      }

      if (cursorImage2 == null) {
         cursorImage2 = resources.loadImage("/role1f1.i");
      }

      if (frameImage == null) {
         frameImage = resources.loadImage("/role1f2.i");
      }

      if (hudStarImage == null) {
         hudStarImage = resources.loadImage("/role2f1.i");
      }

      if (hudBorderImage == null) {
         hudBorderImage = resources.loadImage("/role2f21.i");
      }

      if (bannerImage == null) {
         bannerImage = resources.loadImage("/role2f22.i");
      }

      this.enemyActionFlags = new int[enemyUnits.length];

      for(index = 0; index < enemyUnits.length; ++index) {
         this.activeEnemy[index] = -1;
         this.enemyActionFlags[index] = 0;
         enemyUnits[index].hasActed = false;
      }

      // Index 0 holds the unit count and the rest list unit indices. For example, two allies give
      // [2, 0, 1]. standingEnemies below uses the same layout.
      this.standingAllies = new int[allyCount + 1];

      for(index = 0; index < this.standingAllies.length; ++index) {
         if (index == 0) {
            this.standingAllies[index] = allyCount;
         } else {
            this.standingAllies[index] = index - 1;
         }
      }

      this.standingEnemies = new int[enemyUnits.length + 1];

      for(index = 0; index < this.standingEnemies.length; ++index) {
         if (index == 0) {
            this.standingEnemies[index] = enemyUnits.length;
         } else {
            this.standingEnemies[index] = index - 1;
         }
      }

      this.playFightMusic();
      this.beginPhase(-1);
   }

   Image mainImage;
   Image auxImage;
   int viewIndex;
   static int tickCount;
   static int frameCount;
   static boolean fixedEncounter = false;
   static int levelNumber;
   static int areaNumber;
   public static boolean[] switchFlags = new boolean[5];
   public boolean loaded;
   public static byte rateNone = 0;
   public static byte rateLow = 10;
   public static byte rateMid = 20;
   public static byte rateHigh = 50;
   public static boolean demoMode = false;
   public static byte activeSlot = 0;
   public static boolean bonusMode = false;
   boolean keyPressed;
   boolean keyReleased;
   public static boolean gameOver = false;
   static Image[] bgImages;
   static Image[] roleImages;
   public static Image hudHeartImage;
   public static Image hudCoinImage;
   public static Image logoImage;
   public static Image cursorImage;
   public static Image cursorImage2;
   public static Image frameImage;
   public static Image hudStarImage;
   public static Image hudBorderImage;
   public static Image bannerImage;
   Image secondaryImage;
   Image backgroundImage;
   public static boolean eventActive = false;
   public static boolean battleLocked = false;
   public static boolean smallForm = false;
   public static int stageId;
   int cursorX;
   int cursorY;
   static final String[] colorLabels = {"\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a", "\u97f3\u6548\uff1a",
         "\u6062\u590d\u9ed8\u8ba4\u503c"};
   static final String[] replyOptions = {"\u53d1\u77ed\u4fe1\u56de\u590d", "\u8fd8\u662f\u7b97\u4e86\u5427"};
   static final String[] armorOptions = {"\u53d6\u6d88\u85e4\u8513\u7532", "\u6682\u65f6\u4e0d\u53d6\u6d88"};
   static final String[] armorOptionsOn = {"\u5f00\u542f\u85e4\u8513\u7532", "\u6682\u65f6\u4e0d\u5f00\u542f"};
   static final String[] stopSwordOptions = {"\u505c\u6b62\u9a6d\u5251\u672f", "\u7ee7\u7eed\u9a6d\u5251\u672f"};
   static final String[] useSwordOptions = {"\u4f7f\u7528\u9a6d\u5251\u672f", "\u73b0\u5728\u4e0d\u4f7f\u7528"};
   static final String[] restoreOptions = {"\u6062\u590d\u6b63\u5e38\u8eab", "\u6682\u65f6\u4e0d\u6062\u590d"};
   static final String[] shrinkOptions = {"\u4f7f\u7528\u7f29\u9aa8\u529f", "\u6682\u65f6\u4e0d\u4f7f\u7528"};
   static final String[] onOffLabels = {"\u5f00", "\u5173"};
   static byte gameState;
   public static MidiPlayer bgMusic;
   static ResourceLoader currentMap;
   static ResourceLoader resources;
   byte openerState;
   byte nextScreenState;
   static Actor player;
   /**
    * Every actor on the current map, searched by id, name and type.
    */
   static ObjectList spriteList = new ObjectList(30);
   /**
    * The party subset of spriteList. Battle slots and the follower updates in movePlayer read from
    * it.
    */
   static ObjectList partyList = new ObjectList(3);
   static Actor[] playerUnits;
   static Actor[] enemyUnits;
   /**
    * Camera offsets in pixels, kept at or below zero; isOnScreen uses their absolute values as the
    * view origin.
    */
   public static int cameraX;
   public static int cameraY;
   String[] itemNames2;
   static boolean battlePending;
   /**
    * Id of the actor last bumped into or whose script was triggered, or -1 when none.
    */
   int contactId;
   boolean blocked; //阻挡
   static Image digitImage;
   int lastTileId;
   String blankText = new String(" ");
   int cursorIndex;
   int spawnCheckX;
   int spawnCheckY;
   public static Random random = new Random();
   static boolean doorMoving;
   /**
    * The coin count starts at 30, and addCoins changes it.
    */
   int coinCount = 30;
   /**
    * The trail of the player's last 16 positions as {x, y, direction}, newest in row 0.
    */
   int[][] pathBuffer = new int[16][3];
   static int[] chargeMax = new int[3];
   Menu mainMenu;
   Menu pauseMenu;
   Menu battleDialog;
   Menu skillMenu;
   Menu replyMenu;
   Menu infoMenu;
   Menu helpMenu;
   static String[] menuLabels2;
   String dialogTitle;
   int animTimeout;
   int animElapsed;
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
   private static ObjectList resourceCache;
   /**
    * Map bytes: a 4-byte header, then for each tile in row-major order one byte per layer, read by
    * isWalkable and written by setScriptTile.
    */
   byte[] scriptData;
   Image mapImage;
   byte tileLayers = 2;
   /**
    * Columns in the map. mapCols2 is used as the row count together with tileHeight.
    */
   int mapCols;
   int mapCols2;
   int tileWidth;
   int tileHeight;
   Image tileImage;
   public static int scriptPhase;
   public int[] activeAlly;
   public int[] activeEnemy;
   public int[] standingAllies;
   public int[] standingEnemies;
   public int[] choiceValues;
   public static int[] allyActionFlags;
   public int[] enemyActionFlags;
   public int cursorTileX;
   public int cursorTileY;
   public int cursorDirection;
   public int battleTimer;
   public int overlayColor;
   public ObjectList effectList = new ObjectList(20);
   public boolean battleStopped = false;
   public int[] alphaLevels = {1, 125, 255};
   public int movedDirections;
   /**
    * Element 0 sets the sound on/off label shown in the main menu.
    */
   public static byte[] saveBuf = new byte[2];
   public int encounterMin;
   public int encounterCount;
   /**
    * Steps taken; random encounters can happen only once this passes encounterMin.
    */
   public int counter;
   public int delayTicks = 0;
   public boolean[] roleVisible;
   public boolean collisionCheck; //碰撞检测
   public boolean needsReload;
   public static boolean inputLocked;
   public static Sprite sprite;
   public static int frameCounter2 = 0;
}
