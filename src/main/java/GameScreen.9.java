/*
 * Draws the battle scene and handles the canvas being hidden and shown again. hideNotify saves the
 * running state into previousState (or returnState), stops the music that is playing and parks
 * gameState at 123. resumeGame reads previousState back and builds a new MIDI player for it.
 * paintBattle runs on every repaint and reads the shared turn flags (attacking, enemyTurn,
 * attackDone, enemyTurn2, defending, cleanupDone) with animFrame as the frame clock. From these it
 * chooses which units to draw, where damage numbers rise and which skill effect to show; each
 * effect calls handleEvent with 58 or 59 once its frame limit is passed. Particle animations are
 * queued in effectList and drawn last, over everything else.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields such as gameState, playerUnits and enemyUnits are shared by every instance.
 * Instance fields hold the animation state of the turn being played.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  Image backImage;
  Image overlayImage;
  public static Image hudBorderImage;
  static ResourceLoader resources;
  static int colorRed   = 0xff0000;
  static int colorWhite = 0xffffff;
  static int colorBlack = 0x000000;
  /**
   * Values 11, 19, 38, 101 and 123 are tested or set below. While the canvas is hidden the value
   * is always 123.
   */
  static byte gameState;
  byte openerState;
  byte nextScreenState;
  public byte previousState;
  /**
   * False between hideNotify and resumeGame.
   */
  boolean screenVisible = true;

  // Saves the current state and stops the music while the screen is hidden.
  protected final void hideNotify() {
    screenVisible = false;
    // Only states other than 123 and 19 are copied into previousState, so a second hideNotify
    // while already at 123 keeps the state saved the first time. In state 101 bgMusic is left
    // playing.
    if (gameState != 123 && gameState != 19) {
      previousState = gameState;
      if (gameState != 101) {
        bgMusic.stop();
      }
    }
    else if (nextScreenState < 0) {
      returnState = gameState;
      previousState = 19;
      battleMusicOn = false;
      gameState = 38;
      battleMusic.stop();
    }

    // Overwrites any state set above, so the real state survives only in previousState and
    // returnState.
    gameState = 123;
    repaint();
  }
  public static byte streakBonusMax = 50;
  boolean  attackDone;
  boolean  attacking;
  static boolean  enemyTurn;
  boolean  cleanupDone;
  static boolean  enemyTurn2;
  boolean  defending;
  boolean  isHit;
  int      damageAmount;
  int      damagePerHit;
  /**
   * Number of extra holds left in a jump animation; paintBattle steps animFrame back while this is
   * above 0 and resets it to 2 when the jump ends.
   */
  public int hitsLeft = 2;
  int      battleTarget;
  byte returnState;
  /**
   * Both sides are indexed by slot 0 to 2, matching slotOffsetX and slotOffsetY.
   */
  static Actor[]  playerUnits;
  static Actor[]  enemyUnits;
  int animFrame;
  int frameCounter;
  /**
   * Animations queued by the skill cases of paintBattle; all of them are painted at the end of
   * every paintBattle call, over the units.
   */
  public ObjectList effectList = new ObjectList( 20 );
  /**
   * Twelve-entry trail for skill 6: each frame every entry moves one index along, and the head or
   * tail moves 6 px.
   */
  int[]    trailX  = new int[12];
  int[]    trailY  = new int[12];
  boolean  battleMusicOn;
  /**
   * Three effect images, indexed 0 to 2 by the skill cases; a case skips drawing when the image it
   * needs is null.
   */
  static Image[]   effectImages = new Image[3];
  static Image     digitImage;
  public static Random   random  = new Random();
  public static boolean soundOn2 = false;
  public static boolean dirty2 = false;
  public static boolean battleEnded = false;
  /**
   * Indexed by an Actor's slot. Values 0, 1 and 2 choose the corpse image, the static flags
   * soundOn2, dirty2 and battleEnded, and whether the acting ally's jump has a vertical arc.
   */
  static int[] speedStat = new int[3];
  /**
   * Element 0 is the index of the acting unit in playerUnits; activeEnemy does the same for
   * enemyUnits.
   */
  public int[] activeAlly;
  public int[] activeEnemy;
  /**
   * Index into enemyUnits and the offset tables; it starts at -1, so it must hold 0 to 2 before
   * paintBattle reaches a branch that indexes with it. enemyTarget is the same kind of index into
   * playerUnits.
   */
  public int activeSkillSlot = -1;
  public int enemyTarget = -1;

  // Restores the state saved by hideNotify and restarts the music.
  public final void resumeGame() {
    gameState = previousState;

    // States outside 11 to 99 get no music back; they only set screenVisible and repaint below.
    if (gameState > 10 && gameState < 100)
    {
      // Inside the 11 to 99 range this test leaves out only state 19, and the check against 101
      // below always passes.
      if (gameState != 123 && gameState != 19)
      {
        if ( gameState != 101 ) {
          // A new player is built on every resume, because hideNotify stopped the old one.
          bgMusic = new MidiPlayer("/bg.o", "audio/midi", false);
          bgMusic.play();
        }

        // State 11 reopens the pause menu and sends key codes 6 and 7 through keyPressed, in that
        // order.
        if ( gameState == 11 ){
          openPauseMenu();
          openerState = 11;
          keyPressed(6);
          keyPressed(7);
        }
      }
      else if ( previousState == 19) {
        battleMusicOn = true;
        battleMusic = new MidiPlayer("/ft.o", "audio/midi", false);
        battleMusic.play();
      }

      repaint();
    }
    // Runs for every state, including those outside the range above.
    screenVisible = true;
    repaint();
  }
  int mapLeft;
  public static boolean soundOn = false;
  public static boolean globalFlag;
  public static int globalValue;
  int attackBonus  = 1;
  /**
   * Six labels held as Unicode escapes; index 5 is the last.
   */
  static final String[] menuLabels = {"\u7075\u52a8\u516b\u65b9", "\u5929\u5973\u6563\u82b1",
                               "\u795e\u9f99\u4e5d\u8f6c",
                               "\u8ff7\u96fe\u6c89\u4e91", "\u8840\u6740\u529f",
                               "\u8fd4\u56de"};

  int pendingAction;

  public static MidiPlayer bgMusic;
  public static MidiPlayer battleMusic;
  int cursorIndex;
  static boolean paused = false;
  static int cursorIndex2 = 0;
  static int savedIndex;

  /**
   * Offsets per slot, used for both sides: slot 0 at (+24, -12), slot 1 at the base point and slot
   * 2 at (-24, +12), which puts the three units on a diagonal.
   */
  public static final int[] slotOffsetX = {24, 0, -24};
  public static final int[] slotOffsetY = {-12, 0, +12};
  /**
   * When set, the attack number is shown with a plus sign over playerUnits, and not as a minus
   * over enemyUnits.
   */
  public boolean  flipped;
  /**
   * Start point of moving sprites and effects. deltaX2 and deltaY2 add an extra distance that the
   * formulas below scale by animFrame.
   */
  public int     centerX;
  public int     centerY;
  public int     deltaX2;
  public int     deltaY2;

  /**
   * Draws one battle frame in this order: screen flash, enemy side, player side, skill effect,
   * queued animations, so each later layer covers the earlier ones. Besides drawing, it calls
   * setState(3) on hit units at animFrame 1, caches corpse images, clamps animFrame while drawing
   * and puts it back, counts down hitsLeft, sets the static flags soundOn2, dirty2 and
   * battleEnded, and may call handleEvent.
   */
  public final void paintBattle(Graphics g) {

    g.setFont( GameCanvas.defaultFont);
    // Skill 5 fills the screen white when frameCounter % 3 == 1, which is every third frame. It is
    // drawn first so the units stay visible over it.
    if (defending || cleanupDone) {
      switch (battleTarget) {
        default:
          break;
        case 5:
          if (frameCounter % 3 == 1) {
            g.setColor(colorWhite);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          break;
      }
    }

    if (attacking) {
      String damageText = "-" + damagePerHit;

      Actor[] targets = enemyUnits;
      int numberX = Actor.enemyBaseX;
      int numberY = Actor.enemyBaseY;
      // Flipped: the number goes over the player side, lifted by the digit image height plus 10.
      // The target enemy is then drawn only by the loop after this block.
      if (flipped) {
        damageText = ( "+" + damagePerHit );
        targets = playerUnits;
        numberX = Actor.playerBaseX;
        numberY = Actor.playerBaseY - digitImage.getHeight() - 10;
      }
      else {
        // Not flipped: the target enemy is drawn here even when its hp is 0, and the loop after
        // this block skips its slot so it is not drawn twice.
        enemyUnits[activeSkillSlot].paint(g, slotOffsetX[activeSkillSlot],
                               slotOffsetY[activeSkillSlot]);
      }

      if (isHit) {
        // Skills 1, 3, 6, 7 and 10 show the number over every unit that is not dead; every other
        // id shows it only over slot activeSkillSlot.
        switch (battleTarget) {
          default:
            // setState(3) runs only at animFrame 1, so each hit sets it once, and never on the
            // flipped side.
            if (animFrame == 1) {
              if (!flipped) {
                targets[activeSkillSlot].setState(3);
              }
            }
            // The number rises 2 px per frame. For example, at animFrame 3 its y is numberY + offset
            // - 5 - 6.
            drawOutlinedString(g, damageText,
                       numberX + slotOffsetX[activeSkillSlot] + 5,
                       numberY + slotOffsetY[activeSkillSlot] - 5 -
                       animFrame * 2, 0, colorWhite);
            break;
          case 1:
          case 3:
          case 6:
          case 7:
          case 10:

            for(int i = 0; i < targets.length; i ++){
              if(!targets[ i ].dead){
                if(animFrame == 1) {
                  if (!flipped) {
                    targets[ i ].setState(3);
                  }
                }
                drawOutlinedString(g, damageText,
                           numberX + slotOffsetX[ i ] + 5,
                           numberY + slotOffsetY[ i ] - 5 -
                           animFrame * 2, 0, colorWhite);
                }
            }
            break;
        }
      }
      else {
        // With isHit clear, a minus number is always shown over the enemy at activeSkillSlot, even
        // when flipped is set.
        if (animFrame == 1) {
          enemyUnits[activeSkillSlot].setState(3);
        }
        drawOutlinedString(g, "-" + damagePerHit,
                   Actor.enemyBaseX + slotOffsetX[activeSkillSlot] + 5,
                   Actor.enemyBaseY + slotOffsetY[activeSkillSlot] - 5 -
                   animFrame * 2, 0, colorWhite);
      }
      for (int i = 0; i < enemyUnits.length; i++) {
        if ((flipped || i != activeSkillSlot) && enemyUnits[i].hp > 0) {
          enemyUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
        }
      }
    }
    else if (enemyTurn && animFrame >= 6) {
      for (int i = 0; i < enemyUnits.length; i++) {
        // Living enemies other than the acting one stay at their slot, while the acting enemy is
        // drawn along a jump path.
        if (i == activeEnemy[0] || enemyUnits[i].hp <= 0) {
          // Each time frame 6 is reached with hitsLeft above 0, animFrame drops back to 5.
          // Starting from 2, this holds the jump back twice before it can pass frame 6.
          if (animFrame == 6) {
            if (hitsLeft > 0) {
                animFrame--;
                hitsLeft--;
            }
          }

          // The clamp to 7 applies only to the drawing and is undone at the restore below.
          int prev = animFrame;
          if (animFrame >= 7) {
            animFrame = 7;
          }

          // Cubic lift: frame 5 gives 1 - 27 = -26, frame 6 gives 8 - 27 = -19, and frame 7 and
          // later give 0, so the sprite lands at frame 7.
          int lift = ( (animFrame - 4) * (animFrame - 4) * (animFrame - 4)) -27;
          enemyUnits[activeEnemy[0]].jumpOffset = lift;

          // Horizontal step per frame is 26 px plus a third of deltaX2. At frame 7 x is centerX +
          // 52 + 2*deltaX2/3, and at frame 5 it is centerX.
          enemyUnits[activeEnemy[0]].paint(g,
            centerX + (animFrame - 5) * 26 + (animFrame - 5) * deltaX2 / 3,
            centerY + (animFrame - 5) * 13 + (animFrame - 5) * deltaY2 / 3 + lift);

          animFrame = prev;

          // Frame 9 re-arms the holds for the next jump.
          if(animFrame == 9) hitsLeft = 2;

        }
        else {
          enemyUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
        }
      }

    }
    else {
      for (int i = 0; i < enemyUnits.length; i++) {
        if (enemyUnits[i].hp > 0) {
          enemyUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
        }
      }
    }

        // Ally action: the other allies stay at their slots, and dead ones are drawn as a corpse
        // image 10 px below the base point.
        if(attackDone){

            for (int i = 0; i < playerUnits.length; i++) {
              if ((i != activeAlly[0])) {
                if(!playerUnits[ i ].dead){
                  playerUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
                }else{
                  // The corpse image is loaded once and kept on the Actor. speedStat 0, 1 and 2
                  // pick "/1.i", "/2.i" and "/3.i"; any other value leaves it null.
                  if(playerUnits[ i ].corpseImage == null){
                    if(speedStat[ playerUnits[ i ].slot ] ==0){
                      playerUnits[ i ].corpseImage = resources.loadImage("/1.i");
                    }else if(speedStat[ playerUnits[ i ].slot ] ==1){
                      playerUnits[ i ].corpseImage = resources.loadImage("/2.i");
                    }else if(speedStat[ playerUnits[ i ].slot ] ==2){
                      playerUnits[ i ].corpseImage = resources.loadImage("/3.i");
                    }
                  }
                  GameCanvas.drawImage(g, playerUnits[ i ].corpseImage, Actor.playerBaseX + slotOffsetX[ i ], Actor.playerBaseY + slotOffsetY[ i ] + 10);
                }
              }
              else {

                // Same hold as the enemy jump, at frame 4: animFrame goes back to 3 while hitsLeft
                // lasts.
                if (animFrame == 4) {
                  if(hitsLeft > 0){
                    animFrame--;
                    hitsLeft--;
                  }
                }

                int prev = animFrame;
                if (animFrame >= 5) {
                  animFrame = 5;
                }

                // Fifth-power arc: frames 1 and 5 give 0, frames 2 and 4 give -31, and frame 3
                // gives -32, which is the highest point.
                int lift = Math.abs( (animFrame - 3) * (animFrame - 3) * (animFrame - 3) *(animFrame - 3) *(animFrame - 3)) -32;
                // The arc is stored as jumpOffset only for speedStat 1, and only that value adds
                // it to y below.
                if(speedStat[playerUnits[ i ].slot] ==1) playerUnits[activeAlly[0]].jumpOffset = lift;

                // Exactly one of the three static flags is true for speedStat 0, 1 or 2. They are
                // rewritten on every repaint of this phase.
                if(speedStat[playerUnits[ i ].slot]==0) soundOn2=true;
                else soundOn2=false;

                if(speedStat[playerUnits[ i ].slot]==1) dirty2=true;
                else dirty2=false;

                if(speedStat[playerUnits[ i ].slot]==2) battleEnded=true;
                else battleEnded=false;

                // The sprite moves 11 px left and 6 px up per frame plus a fifth of the deltas. At
                // the clamp frame 5 it reaches centerX - 55 - deltaX2 and centerY - 30 - deltaY2.
                if ( (speedStat[playerUnits[ i ].slot] ==0) || (speedStat[playerUnits[ i ].slot] ==2) )
                  playerUnits[activeAlly[0]].paint(g,
                  centerX - animFrame*11 - animFrame*deltaX2/5,
                  centerY - animFrame*6 - animFrame*deltaY2/5);
                else
                  playerUnits[activeAlly[0]].paint(g,
                  centerX - animFrame*11 - animFrame*deltaX2/5,
                  centerY - animFrame*6 - animFrame*deltaY2/5 + lift);
                   animFrame = prev;

                // Frame 8 re-arms the holds.
                if(animFrame ==8) hitsLeft = 2;

              }
            }
        }
        else{

          // Enemy hit landing on the player side: the numbers are drawn first, so unit sprites
          // drawn after them cover any overlap.
          if(enemyTurn2){

            if(cleanupDone){
              // Skills 3, 6, 7 and 10 put a number over every player slot, dead or not; any other
              // id uses enemyTarget alone, which must be 0 to 2.
              switch (battleTarget) {
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                      for (int i = 0; i < playerUnits.length; i++) {
                        if(animFrame == 1) {
                           playerUnits[i].setState(3);
                        }

                        String damageText = "-" + damageAmount;

                        drawOutlinedString(g, damageText,
                           Actor.playerBaseX + slotOffsetX[i],
                           Actor.playerBaseY + slotOffsetY[i] - digitImage.getHeight() - 10 -
                           animFrame * 2, 0, colorWhite);
                      }

                      break;
                    default:

                      if(animFrame == 1) {
                          playerUnits[enemyTarget].setState(3);
                      }
                      String damageText = "-" + damageAmount;
                      drawOutlinedString(g, damageText,
                         Actor.playerBaseX + slotOffsetX[enemyTarget],
                         Actor.playerBaseY + slotOffsetY[enemyTarget] - digitImage.getHeight() - 10 -
                         animFrame * 2, 0, colorWhite);

                      break;
                }
            }else{

              if(animFrame == 1) {
                 playerUnits[enemyTarget].setState(3);
              }
              String damageText = "-" + damageAmount;
              drawOutlinedString(g, damageText,
                   Actor.playerBaseX + slotOffsetX[enemyTarget],
                   Actor.playerBaseY + slotOffsetY[enemyTarget] - digitImage.getHeight() - 10 -
                   animFrame * 2, 0, colorWhite);

            }

            for (int i = 0; i < playerUnits.length; i++) {
              if(!playerUnits[ i ].dead){
                    playerUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
                  }else{
                    if(playerUnits[ i ].corpseImage == null){
                      if(speedStat[ playerUnits[ i ].slot ] ==0){
                        playerUnits[ i ].corpseImage = resources.loadImage("/1.i");
                      }else if(speedStat[ playerUnits[ i ].slot ] ==1){
                        playerUnits[ i ].corpseImage = resources.loadImage("/2.i");
                      }else if(speedStat[ playerUnits[ i ].slot ] ==2){
                        playerUnits[ i ].corpseImage = resources.loadImage("/3.i");
                      }
                    }
                    GameCanvas.drawImage(g, playerUnits[ i ].corpseImage, Actor.playerBaseX + slotOffsetX[ i ], Actor.playerBaseY + slotOffsetY[ i ] + 10);
                  }
            }

          }else{

            // No turn flag set: every player is drawn in place, as a corpse if dead.
            for (int i = 0; i < playerUnits.length; i++) {
              if (playerUnits[i].dead) {
                if(playerUnits[ i ].corpseImage == null){
                  if(speedStat[ playerUnits[ i ].slot ] ==0){
                    playerUnits[ i ].corpseImage = resources.loadImage("/1.i");
                  }else if(speedStat[ playerUnits[ i ].slot ] ==1){
                    playerUnits[ i ].corpseImage = resources.loadImage("/2.i");
                  }else if(speedStat[ playerUnits[ i ].slot ] ==2){
                    playerUnits[ i ].corpseImage = resources.loadImage("/3.i");
                  }
                }
                GameCanvas.drawImage(g, playerUnits[ i ].corpseImage, Actor.playerBaseX + slotOffsetX[ i ], Actor.playerBaseY + slotOffsetY[ i ] + 10);
              }else{
                playerUnits[i].paint(g, slotOffsetX[i], slotOffsetY[i]);
              }
            }

          }

        }

    // skill effects; reverse means the enemy side is casting
    if (defending || cleanupDone) {
      // When defending and cleanupDone are both set, cleanupDone wins, so the effect is reversed
      // and handleEvent later gets 59 and not 58.
      boolean reverse = cleanupDone;

      // Writes the name of skill battleTarget at the top-left corner, in black with red.
      drawOutlinedString(g, battleNames[battleTarget], 5, 5, colorBlack, colorRed);

      switch (battleTarget) {
        case 0:
            // Built once, at frame 1: 30 particles start at random screen points. Math.abs keeps
            // them on screen, because nextInt() % w can be negative.
            if (animFrame == 1) {
              if(effectImages == null){
                break;
              }
              Animation anim = new Animation(effectImages, 30, 1);
              for (int i = 0; i < 30; i++) {
                int randX = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                int randY = Math.abs(random.nextInt() % GameCanvas.screenHeight);
                // The fourth and fifth arguments are a tenth of the distance to the target ally.
                // For example, a start x of 100 and a target x of 40 give -6.
                anim.setParticle(i, randX, randY,
                                 (Actor.playerBaseX + slotOffsetX[activeSkillSlot] -
                                  randX) / 10,
                                 (Actor.playerBaseY + slotOffsetY[activeSkillSlot] -
                                  randY) / 10, 15);
              }
              effectList.add(anim);
          }
          if (animFrame > 16) {
            handleEvent(reverse?59:58);
          }
          break;
          case 1:
            {
              // Rising step (animFrame - 1) % 4 lifts images 8 px per step and restarts every 4
              // frames; frame 5 is back at 0.
              int riseStep = (animFrame - 1) % 4;
              for(int j = 0; j < 6; j++){
                  int r = Math.abs(random.nextInt() % 3);

                  for(int i=0; i < playerUnits.length; i++){
                    if(!playerUnits[ i ].dead){
                      if(effectImages[ r ] !=null){
                        // A random horizontal offset inside the unit's width, less the image
                        // width, keeps the image within the unit's box.
                        int randX = Math.abs(random.nextInt() % (playerUnits[ i ].width   - effectImages[ r ].getWidth() ));

                        GameCanvas.drawImage(g, effectImages[ r ],
                        Actor.playerBaseX + slotOffsetX[i] + randX,
                        Actor.playerBaseY + slotOffsetY[i] + playerUnits[ i ].height - effectImages[ r ].getHeight() - riseStep*8);
                      }
                    }
                  }
                }

              if (animFrame > 20) {
                handleEvent(reverse?59:58);
              }
            }
            break;
          case 2:
            // The target is the enemy at activeSkillSlot, or the player at enemyTarget when
            // reversed.
            int x = Actor.enemyBaseX;
            int slot = activeSkillSlot;
            if(reverse){
              x = Actor.playerBaseX;
              slot = enemyTarget;
            }

            // A null first image also skips the frame-limit check below, so this case then never
            // reaches handleEvent.
            if(effectImages[0] == null){
              break;
            }
            // A new 4-particle animation is queued on every frame of this skill, not just the
            // first. Its x is spread by up to 29 px either way.
            Animation anim = new Animation(effectImages[0], 4, 1);
            for (int i = 0; i < 4; i++) {
              anim.setParticle(i, x + slotOffsetX[slot] + random.nextInt() % 30, 0, 0,
                               random.nextInt() % 20, 10);
            }
            effectList.add(anim);
            if (animFrame > 9) {
              handleEvent(reverse?59:58);
            }
            break;
          case 3:
            // The effect starts over the caster: the ally with dir -1, or, when reversed, the
            // enemy with dir +1.
            x = Actor.playerBaseX;
            int y =  Actor.playerBaseY;
            slot = activeAlly[0];
            int dir = -1;
            if(reverse){
              x = Actor.enemyBaseX;
              y =  Actor.enemyBaseY;
              slot = activeEnemy[0];
              dir = 1;
            }

            // Frames 0 and 1 draw the image 30 px above the caster, and frames 2 and 3 draw it 85
            // px above.
            if (animFrame < 2) {
              if(effectImages[0] != null){
              GameCanvas.drawImage(g, effectImages[0], x + slotOffsetX[slot],
                               y + slotOffsetY[slot] - 30);
            }
          }
          else if (animFrame < 4) {
            if(effectImages[0] != null){
              GameCanvas.drawImage(g, effectImages[0], x + slotOffsetX[slot],
                               y - 55 + slotOffsetY[slot] - 30);
            }
          }
          else if (animFrame == 4) {
            if(effectImages[1] == null){
              break;
            }
            // At frame 4 it bursts into 15 particles from 85 px above. Their horizontal argument
            // is dir times 10 to 19, and their vertical argument is 5 to 19.
            anim = new Animation(effectImages[1], 15, 1);
            for(int i = 0; i < 15; i++){
              anim.setParticle(i, x + slotOffsetX[slot], y + slotOffsetY[slot] - 85,
                     dir*(Math.abs(random.nextInt() % 10) + 10), Math.abs(random.nextInt() % 10) + 5, 10);
            }
            effectList.add(anim);
          }
          if (animFrame > 13) {
            handleEvent(reverse?59:58);
          }
            break;
          case 4:
            x = Actor.enemyBaseX;
            y =  Actor.enemyBaseY;
            slot = activeSkillSlot;
            if(reverse){
              x = Actor.playerBaseX;
              y =  Actor.playerBaseY;
              slot = enemyTarget;
            }

            // Every frame, 20 copies of image 0 are drawn at random points that keep the whole
            // image on screen.
            for(int i = 0; i < 20; i++){
              if(effectImages[0] != null){
                int randX = Math.abs(random.nextInt() % (GameCanvas.screenWidth - effectImages[ 0 ].getWidth()));
                int randY = Math.abs(random.nextInt() % (GameCanvas.screenHeight - effectImages[ 0 ].getHeight()));
              GameCanvas.drawImage(g, effectImages[ 0 ], randX, randY);
            }
          }

          // Frames 7 and 8 draw image 1 and then image 2 four times, in a grid 16 px wide and 8 px
          // high on the target.
          if(animFrame == 7 || animFrame == 8){
            int [] fx = {0, 16, 0, 16};
            int [] fy = {0, 0, -8, -8};

            int imageIndex = 1;
            if(animFrame==8) imageIndex = 2;

            for(int i = 0; i < fx.length; i ++){
              if(effectImages[ imageIndex ] != null){
                GameCanvas.drawImage(g, effectImages[imageIndex ], x + slotOffsetX[slot] + fx[i],
                     y + slotOffsetY[slot] + fy[i]);
              }
          }
        }

          if (animFrame > 8) {
            handleEvent(reverse?59:58);
          }

          break;
          case 5:
            // Pairs with the white flash above. The image starts at the caster, with dir 1 for an
            // ally and -1 for an enemy.
            x = Actor.playerBaseX;
            y = Actor.playerBaseY;
            slot = activeAlly[0];

            dir = 1;
            if(reverse){
              x = Actor.enemyBaseX;
              y = Actor.enemyBaseY;
              slot = activeEnemy[0];
              dir = -1;
            }

            int transform = 0;
            // Odd frames draw the image with flipTransform, so it flips every frame.
            if(animFrame %2!=0) transform = GameCanvas.flipTransform;

            if (animFrame <= 4) {
              if(effectImages[0] != null) GameCanvas.drawTransformedImage(g, effectImages[0], x + slotOffsetX[slot],
                               y + slotOffsetY[slot] - 10, transform);
            }
            else{
              if(effectImages[0] != null){
              // After frame 4 it travels 16 px across and 6 px down per frame, times dir, plus a
              // fifth of the deltas. At frame 9 x is centerX - dir*80 - deltaX2.
              GameCanvas.drawTransformedImage(g, effectImages[0],
                               centerX - dir*(animFrame - 4) * 16 - (animFrame - 4) * deltaX2 / 5,
                               centerY - 10 - dir*(animFrame - 4) * 6 - (animFrame - 4) * deltaY2 / 5,
                               transform);
            }
          }
          if (animFrame > 9) {
            handleEvent(reverse?59:58);
          }
            break;
          case 6:
            // Forward trail: entries shift toward the end, the head moves 6 px left and the last
            // trailY value wraps to the front. When defending and cleanupDone are both set, both
            // trail blocks run in the same frame.
            if(defending){
              int wrapY = trailY[trailY.length -1];
              for(int i = trailX.length-1; i > 0; i--){
                trailX[i] = trailX[i -1];
                trailY[i] = trailY[i -1];
              }
              trailX[0] -=6;
              trailY[0] = wrapY;

              for (int i = 0; i < trailX.length; i++) {
              int imageIndex = 1;
              int mx = 0, my = 0;
              // The head uses image 0, placed 20 px left of its entry (mx -40 plus 20); the rest
              // use image 1. All are drawn 40 px above the center.
              if (i == 0) {
                imageIndex = 0;
                mx = -40;
              }
              if(effectImages[ imageIndex ]!=null){
                if(imageIndex == 0){

                  GameCanvas.drawImage(g, effectImages[ imageIndex ],
                      centerX + trailX[i] + mx + 20 ,
                      centerY + trailY[i]  + my - 40);

                }else{
                    GameCanvas.drawImage(g, effectImages[ imageIndex ],
                            centerX + trailX[i] + mx,
                            centerY + trailY[i]  + my - 40);
                  }
                }
              }
            }
            // Reversed trail: entries shift toward the front, and the last entry is the head,
            // moving 6 px right and drawn 60 px right of its entry, with no 40 px lift.
            if(reverse){
              int wrapY = trailY[0];
              for(int i = 0; i < trailX.length - 1; i++){
                trailX[i] = trailX[i+1];
                trailY[i] = trailY[i+1];
              }
              trailX[trailX.length - 1] += 6;
              trailY[trailX.length - 1] = wrapY;

              for (int i = 0; i < trailX.length; i++) {

                int imageIndex = 1;
                int mx = 0, my = 0;
                if (i == trailX.length - 1) {
                  imageIndex = 0;
                   mx = 40;
                    }
                  if (effectImages[imageIndex] != null) {
                    if (imageIndex == 0) {
                      GameCanvas.drawImage(g, effectImages[imageIndex],
                          centerX + trailX[i] + mx + 20,
                          centerY + trailY[i] + my);
                    }
                    else {
                      GameCanvas.drawImage(g, effectImages[imageIndex],centerX + trailX[i], centerY + trailY[i] + my);
                    }
                  }
                }
            }
            if (animFrame > 20) {
              handleEvent(reverse?59:58);
            }
          break;
          case 7:
            x = Actor.enemyBaseX;
            y = Actor.enemyBaseY;
             if(reverse){
              x = Actor.playerBaseX;
              y = Actor.playerBaseY;
            }
            // Slots are drawn from last to first, so slot 0 ends up on top. The count comes from
            // enemyUnits even when the player side is the target.
            for (int i = enemyUnits.length - 1; i >= 0; --i) {
              int imageIndex = 1;
              int [] fx = {-16, 0, 16, 32};
              int [] fy = {-8, 0, 8, 16};
              // Image 0 appears on frames 1, 4, 7 and 10, and image 1 on the other frames.
              if ((animFrame - 1) % 3 == 0) imageIndex = 0;
                for (int j = 0; j < fx.length; j++) {
                  if(effectImages[imageIndex] != null){
                    GameCanvas.drawImage(g, effectImages[imageIndex], x + slotOffsetX[i] + fx[j],
                         y + slotOffsetY[i] + fy[j]);
                  }
                }
            }
            if (animFrame > 12) {
              handleEvent(reverse?59:58);
            }
          break;
          case 8:
            x = Actor.enemyBaseX;
            y = Actor.enemyBaseY;

            dir = 1;
            if(reverse){
              x = Actor.playerBaseX;
              y = Actor.playerBaseY;
              dir = -1;
            }

            int imageIndex = 0;

            // Frames up to 5 draw a three-image projectile moving dir*16 px across and dir*4 px
            // down per frame from the center, switching image with animFrame % 2.
            if (animFrame <= 5) {
              int [] fx = {0, 16, -16};
              int [] fy = {0, -8, 8};
              int projectileImage = animFrame%2;
              for (int k = 0; k < fx.length; k++) {
                if(effectImages[projectileImage] != null){
                  GameCanvas.drawImage(g, effectImages[projectileImage],
                      centerX - dir* animFrame*16 - dir* (animFrame*deltaX2)/5 + fx[k],
                      centerY - 5 - dir*animFrame*4 -  dir*(animFrame*deltaY2)/5 + fy[k]);
                }
              }
            }
            else if(animFrame <= 7){
              for(int i = enemyUnits.length-1; i >= 0; i--){
                imageIndex = 1;

                int [] fx = {0, 16};
                int [] fy = {0, 8};

                if ((animFrame) % 2 == 0) imageIndex = 0;

                for (int k = 0; k < fx.length; k++) {
                  if(effectImages[imageIndex] != null){
                    GameCanvas.drawImage(g, effectImages[imageIndex], x + slotOffsetX[i] + fx[k],
                         y + slotOffsetY[i] + fy[k]);
                  }
                }
                }
            }
            else{
              imageIndex = 1;
              if ((animFrame) % 2 == 0) imageIndex = 0;

              // From frame 8, four images spread from the target base. k 0 and 1 move right and k
              // 2 and 3 move left, 16 px per frame past 7; even k moves down 8 px per frame. At
              // frame 9 the first image is at (+64, +32).
              int [] fx = {32, 32, -32, -32};
              int [] fy = {16, -16, 16, -16};

              for (int k = 0; k < fx.length; k++) {
                if(k/2 == 0){
                  fx[k] += (animFrame-7)*16;
                }else{
                   fx[k] -= (animFrame-7)*16;
                }
                if(k%2== 0){
                  fy[k] += (animFrame-7)*8;
                }else{
                   fy[k] -= (animFrame-7)*8;
                }

                if(effectImages[imageIndex] != null){
                  GameCanvas.drawImage(g, effectImages[imageIndex], x + fx[k], y + fy[k]);
                }
              }
            }

            if (animFrame > 16) {
              handleEvent(reverse?59:58);
            }

            break;
          case 9:
            // A falling image at y = animFrame*9 plus the slot offset. It uses no base y, so it
            // starts at the top of the screen.
            x = Actor.enemyBaseX;
            y = Actor.enemyBaseY;
                       slot = activeSkillSlot;
                       if(reverse){
                         x = Actor.playerBaseX;
                         y = Actor.playerBaseY;
                         slot = enemyTarget;
                       }

            if(effectImages[0] != null){
              GameCanvas.drawImage(g, effectImages[0],
                  x + slotOffsetX[slot], animFrame * 9 +  slotOffsetY[slot] );
            }

              // The two images are loaded again on every repaint that lands on frame 10, and each
              // of those repaints queues a 40-particle burst at the target.
              if(animFrame==10){
                Image[] burstImages = new Image[2];
                burstImages[0] = resources.loadImage("/mg01.i");
                burstImages[1] = resources.loadImage("/mg02.i");
                   anim = new Animation(burstImages, 40, 1);

                     for(int i = 0; i < 40; i++){
                         anim.setParticle(i, x + slotOffsetX[slot], y+ slotOffsetY[slot],
                                random.nextInt() % 10, random.nextInt() % 10, 20);
                   }

                   effectList.add(anim);
                 }

           if (animFrame > 10) {
             handleEvent(reverse?59:58);
           }

            break;
          default:
            break;
      }
    }

    // Queued animations are painted in the order they were added, over the units and skill images.
    for (int i = 0; i < this.effectList.size; ++i) {
      ((Animation) this.effectList.get(i)).paint(g);
    }
  }

}
