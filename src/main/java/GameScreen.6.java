/*
 * Runs the battle screen of a turn-based fight on an MIDP canvas. updateFrame runs once per tick:
 * it fills ally gauges per charge type and enemy gauges per unit, and queues each unit whose gauge
 * fills. When no battle phase is running, the head of the ally queue starts an ally turn, and any
 * queued enemy starts phase 54 through beginPhase. beginPhase stores the phase in the shared
 * currentPhase, resets animFrame and sets up centers and deltas from slot offsets; updateFrame
 * counts frames and calls endPhase when each phase reaches its frame limit. loadAnimation fills
 * the static effectImages array, which the defend and cleanup branches of updateFrame turn into
 * particle effects.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the battle state is static, so it is shared by every instance rather than held per
 * screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   Image backImage;
   Image bannerImage2;

   int cursorIndex;
   static boolean paused = false;
   static int cursorIndex2;
   static int currentId;
   static int currentSlot2;
   public static boolean[] buttonDown = new boolean[5];
   
   public static byte streakBonusLow = 10;
   public static byte midLevel = 20;
   public static byte streakBonusMax = 50;
   
   
   public static int blinkCounter = 0;
   static Image[] bgImages;
   int mapLeft;
   public static boolean soundOn;
   public static int lastDamage;
   int attackBonus = 1;
   int escapeCharges = 1;
   /**
    * Set to 19 whenever phase 54 or 59 begins.
    */
   static byte gameState;
   static ResourceLoader resources;

   /**
    * Holds the phase currently running, written by beginPhase. updateFrame blocks new ally turns
    * and enemy actions while it is 52, 53, 54, 55, 58 or 59, and switches on it to pick the frame
    * at which endPhase is called.
    */
   static int currentPhase;
   boolean attackDone;
   boolean attacking;
   static boolean enemyTurn;
   boolean cleanupDone;
   static boolean enemyTurn2;
   boolean defending;
   /**
    * loadAnimation sets this from column 3 of the effect's getCellB row when asked for table
    * damage; otherwise it calls computeDamage instead.
    */
   int damagePerHit;
   /**
    * Holds an effect id, not a unit: phase 59 stores the acting enemy's skillId here, and
    * updateFrame switches on it to choose the particle pattern.
    */
   int battleTarget;
   static Actor[] playerUnits;
   static Actor[] enemyUnits;
   /**
    * beginPhase resets this to 0 and updateFrame increments it before its phase checks, so the
    * first tick of a phase sees 1.
    */
   int animFrame;
   boolean battleMusicOn;
   /**
    * loadAnimation replaces this array on every call. Its length, from 1 to 3, depends on the
    * effect id, and it stays null for ids outside 0 to 12.
    */
   static Image[] effectImages = new Image[3];
   public static Random random = new Random();
   /**
    * Both arrays are indexed by an ally's chargeType, so all allies of one type share a rate and a
    * limit; enemies use their own per-unit values instead.
    */
   static int[] chargeRate = new int[3];
   static int[] chargeMax = new int[3];
   /**
    * Queue of ally indices whose gauge filled, appended at activeAllyIndex + 1. Entry 0 is the
    * unit whose turn starts and whose slot is the attack origin.
    */
   public int[] activeAlly;
   /**
    * Queue of enemy indices whose gauge filled. Entry 0 is the acting enemy in phases 54 and 59.
    */
   public int[] activeEnemy;
   public int[] standingAllies;
   
   /**
    * -1 means nothing has been queued yet, so the first append writes index 0.
    */
   public int activeAllyIndex = -1;
   public int activeEnemyIndex = -1;
   /**
    * -1 means no slot is chosen; any other value makes an incoming enemy action cancel the ally's
    * pending action first. Phases 52 and 58 measure their delta from this slot.
    */
   public int activeSkillSlot = -1;
   public int enemyTarget = -1;

   /**
    * Ally charge gauges indexed by chargeType, not by unit; enemyActionFlags below is indexed by
    * enemy unit.
    */
   public static int[] allyActionFlags;
   public int[] enemyActionFlags;
   /**
    * Screen offsets of the three formation slots, used for both sides: slot 0 sits 24 right and 12
    * up, slot 2 sits 24 left and 12 down. With the ally in slot 0 and the skill slot at 2, phase
    * 52 gives deltaX2 = 24 - (-24) = 48 and deltaY2 = -12 - 12 = -24.
    */
   public static final int[] slotOffsetX = new int[]{24, 0, -24};
   public static final int[] slotOffsetY = new int[]{-12, 0, 12};
   public int centerX;
   public int centerY;
   public int deltaX2;
   public int deltaY2;
   public int animation;
   public ObjectList effectList = new ObjectList(20);
   /**
    * Only effect 6 fills these: entry i of trailX becomes 6 * i, giving 0, 6, ... 66, and trailY
    * gets a matching twelve-step table.
    */
   int[] trailX = new int[12];
   int[] trailY = new int[12];
   
   public boolean flipped;
   /**
    * Indexed by chargeType and cleared when an ally of that type starts its turn, so no other ally
    * of that type starts a turn while it stays false.
    */
   public boolean[] roleVisible;
   boolean fireAllFlag = false;

   /**
    * Prepares the images and packed animation value for effect ids 0 to 12. When defending is
    * false, several effects copy each loaded image into a new mutable image of the same size made
    * by Image.createImage(width, height), instead of keeping the loaded image itself.
    */
   public final void loadAnimation(int effectId, boolean useTableDamage) {
      int side = 0;
      // True takes damage straight from column 3 of the effect's row; false computes it for side 1
      // during cleanup and for side 0 otherwise.
      if(useTableDamage) {
         this.damagePerHit = getCellB(effectId, 3);
      } else {
         if(this.cleanupDone) {
            side = 1;
         }

         this.computeDamage(side);
      }

      // Clearing the array here makes every null check below true, so each call rebuilds the array
      // at the size the chosen effect needs and never reuses earlier images.
      effectImages = null;
      Image source;
      Graphics target;
      switch(effectId) {
      case 0:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg01.i");
         }

         if(effectImages[1] == null) {
            effectImages[1] = resources.loadImage("/mg02.i");
         }

         this.animation = -2013200640;
         break;
      // Effect 1 leaves animation unchanged, so it keeps whatever value was set before.
      case 1:
         if(effectImages == null) {
            effectImages = new Image[3];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg00.i");
         }

         if(effectImages[1] == null) {
            effectImages[1] = resources.loadImage("/mg01.i");
         }

         if(effectImages[2] == null) {
            effectImages[2] = resources.loadImage("/mg02.i");
         }

         break;
      case 2:
         if(effectImages == null) {
            effectImages = new Image[1];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg3.i");
         }

         this.animation = -1996488960;
         break;
      case 3:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg41.i");
         }

         if(this.defending) {
            if(effectImages[1] == null) {
               effectImages[1] = resources.loadImage("/mg42.i");
            }
         } else {
            // Copy path: draws the loaded image at 0,0 onto a blank image of the same size, then
            // requests garbage collection.
            source = resources.loadImage("/mg42.i");
            if(effectImages[1] == null) {
               effectImages[1] = Image.createImage(source.getWidth(), source.getHeight());
            }

            target = effectImages[1].getGraphics();
            if(source != null) {
               GameCanvas.drawImage(target, source, 0, 0, GameCanvas.drawAnchor);
            }

            System.gc();
         }

         this.animation = -1996553985;
         break;
      case 4:
         if(effectImages == null) {
            effectImages = new Image[3];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg5.i");
         }

         if(effectImages[1] == null) {
            effectImages[1] = resources.loadImage("/mgh1.i");
         }

         if(effectImages[2] == null) {
            effectImages[2] = resources.loadImage("/mgh2.i");
         }

         this.animation = -2013265665;
         break;
      case 5:
         if(effectImages == null) {
            effectImages = new Image[1];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg6.i");
         }

         this.animation = -1275068416;
         break;
      case 6:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(this.defending) {
            if(effectImages[0] == null) {
               effectImages[0] = resources.loadImage("/mg7.i");
            }

            if(effectImages[1] == null) {
               effectImages[1] = resources.loadImage("/mg71.i");
            }
         } else {
            source = resources.loadImage("/mg7.i");
            if(effectImages[0] == null) {
               effectImages[0] = Image.createImage(source.getWidth(), source.getHeight());
            }

            if(source != null) {
               GameCanvas.drawImage(effectImages[0].getGraphics(), source, 0, 0, GameCanvas.drawAnchor);
            }

            source = resources.loadImage("/mg71.i");
            if(effectImages[1] == null) {
               effectImages[1] = Image.createImage(source.getWidth(), source.getHeight());
            }

            if(source != null) {
               GameCanvas.drawImage(effectImages[1].getGraphics(), source, 0, 0, GameCanvas.drawAnchor);
            }
         }

         // Staggers the twelve trail points 6 apart. Together with trailY they trace one wave:
         // from 0 up to 30, back through 0 to -30, and up again.
         for(int phase = 0; phase < this.trailX.length; ++phase) {
            this.trailX[phase] = 6 * phase;
         }

         this.trailY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
         this.animation = -2013200640;
         break;
      case 7:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mgh1.i");
         }

         if(effectImages[1] == null) {
            effectImages[1] = resources.loadImage("/mgh2.i");
         }

         this.animation = -2013265665;
         break;
      case 8:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mgh1.i");
         }

         if(effectImages[1] == null) {
            effectImages[1] = resources.loadImage("/mgh2.i");
         }

         this.animation = -2013265665;
         break;
      case 9:
         if(effectImages == null) {
            effectImages = new Image[1];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg9.i");
         }

         this.animation = -2013265665;
         break;
      case 10:
         if(effectImages == null) {
            effectImages = new Image[2];
         }

         if(this.defending) {
            if(effectImages[0] == null) {
               effectImages[0] = resources.loadImage("/mg81.i");
            }

            if(effectImages[1] == null) {
               effectImages[1] = resources.loadImage("/mg82.i");
            }
         } else {
            source = resources.loadImage("/mg81.i");
            if(effectImages[0] == null) {
               effectImages[0] = Image.createImage(source.getWidth(), source.getHeight());
            }

            if(source != null) {
               GameCanvas.drawImage(effectImages[0].getGraphics(), source, 0, 0, GameCanvas.drawAnchor);
            }

            source = resources.loadImage("/mg82.i");
            if(effectImages[1] == null) {
               effectImages[1] = Image.createImage(source.getWidth(), source.getHeight());
            }

            if(source != null) {
               GameCanvas.drawImage(effectImages[1].getGraphics(), source, 0, 0, GameCanvas.drawAnchor);
            }
         }

         this.animation = -2013265665;
         break;
      case 11:
         if(effectImages == null) {
            effectImages = new Image[1];
         }

         if(effectImages[0] == null) {
            effectImages[0] = resources.loadImage("/mg11.i");
         }

         this.animation = -2013265665;
         break;
      case 12:
         if(effectImages == null) {
            effectImages = new Image[1];
         }

         // When neither defending nor cleanupDone is set, nothing is loaded and effectImages[0]
         // stays null; updateFrame's effect 12 branch checks for this before building particles.
         if(this.defending) {
            if(effectImages[0] == null) {
               effectImages[0] = resources.loadImage("/mg12.i");
            }
         } else if(this.cleanupDone) {
            source = resources.loadImage("/mg12.i");
            if(effectImages[0] == null) {
               effectImages[0] = Image.createImage(source.getWidth(), source.getHeight());
            }

            if(source != null) {
               GameCanvas.drawImage(effectImages[0].getGraphics(), source, 0, 0, GameCanvas.drawAnchor);
            }
         }

         this.animation = -2013265665;
      }

   }

   /**
    * Starts a phase: repaints at once, stores the phase in currentPhase and restarts animFrame,
    * then sets the phase's flags and geometry. Phases other than 52, 53, 54, 55, 58 and 59 get
    * only this common setup.
    */
   public final void beginPhase(int phase) {
      this.repaintNow();
      currentPhase = phase;
      this.animFrame = 0;
      this.battleMusicOn = true;
      int index;
      switch(phase) {
      case 52:
         this.fireAllFlag = false;
         this.attackDone = true;
         this.computeDamage(0);
         // The center is the acting ally's slot offset alone, and the delta runs from the chosen
         // slot to the actor.
         this.centerX = slotOffsetX[this.activeAlly[0]];
         this.centerY = slotOffsetY[this.activeAlly[0]];
         this.deltaX2 = slotOffsetX[this.activeAlly[0]] - slotOffsetX[this.activeSkillSlot];
         this.deltaY2 = slotOffsetY[this.activeAlly[0]] - slotOffsetY[this.activeSkillSlot];
         break;
      case 53:
         this.attacking = true;
         break;
      case 54:
         this.attacking = false;
         this.attackDone = false;
         this.releaseLayers();

         // Clears the acting mark on every ally so that none stays marked while the enemy acts.
         for(index = 0; index < playerUnits.length; ++index) {
            playerUnits[index].isActing = false;
         }

         gameState = 19;
         enemyTurn = true;
         // standingAllies[0] holds the count of candidates listed after it
         this.enemyTarget = this.standingAllies[Math.abs(random.nextInt() % this.standingAllies[0]) + 1];
         this.computeDamage(1);
         this.centerX = slotOffsetX[this.activeEnemy[0]];
         this.centerY = slotOffsetY[this.activeEnemy[0]];
         // Here the delta runs from the enemy's slot to its target, the opposite direction from
         // phases 52 and 58.
         this.deltaX2 = slotOffsetX[this.enemyTarget] - slotOffsetX[this.activeEnemy[0]];
         this.deltaY2 = slotOffsetY[this.enemyTarget] - slotOffsetY[this.activeEnemy[0]];
         break;
      case 55:
         enemyTurn2 = true;
         break;
      case 58:
         this.defending = true;
         // Unlike phase 52, the center adds the ally side's base position and moves 5 pixels up.
         this.centerX = Actor.allyBaseX + slotOffsetX[this.activeAlly[0]];
         this.centerY = Actor.allyBaseY - 5 + slotOffsetY[this.activeAlly[0]];
         this.deltaX2 = slotOffsetX[this.activeAlly[0]] - slotOffsetX[this.activeSkillSlot];
         this.deltaY2 = slotOffsetY[this.activeAlly[0]] - slotOffsetY[this.activeSkillSlot];
         break;
      case 59:
         this.cleanupDone = true;
         this.releaseLayers();
         gameState = 19;

         for(index = 0; index < playerUnits.length; ++index) {
            playerUnits[index].isActing = false;
         }

         // Uses the same random pick as phase 54, so the count in standingAllies[0] must be positive
         // before this phase begins.
         this.enemyTarget = this.standingAllies[Math.abs(random.nextInt() % this.standingAllies[0]) + 1];
         // The enemy's skill id becomes battleTarget, which selects the effect loaded next and the
         // particle pattern in updateFrame. The acting enemy's hp then drops by column 2 of that
         // skill's row.
         this.battleTarget = enemyUnits[this.activeEnemy[0]].skillId;
         this.loadAnimation(this.battleTarget, false);
         enemyUnits[this.activeEnemy[0]].hp -= getCellB(this.battleTarget, 2);
      }

   }

   /**
    * Queues a repaint and waits until painting has run, so the screen shows the current state
    * before the caller continues.
    */
   public final void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * One battle tick: fill gauges, start turns, advance the running phase, spawn particles for
    * defend or cleanup effects, then repaint.
    */
   public final void updateFrame() {
      for(int unitIndex = 0; unitIndex < playerUnits.length; ++unitIndex) {
         Actor unit = playerUnits[unitIndex];
         // Allies of one chargeType share a gauge. With rate 5 and max 50, ten ticks from 0 fill
         // it, the tenth tick clamps it at 50 and queues that unit, and the less-than test then
         // skips other allies of that type.
         byte type = unit.chargeType;
         if(!unit.isDead && allyActionFlags[type] < chargeMax[type]) {
            allyActionFlags[type] += chargeRate[type];
            if(allyActionFlags[type] >= chargeMax[type]) {
               allyActionFlags[type] = chargeMax[type];
               this.activeAlly[++this.activeAllyIndex] = unitIndex;
            }
         }
      }

      // Starts the queued ally's turn only when its type is visible and no phase is running.
      // Clearing roleVisible keeps this from firing again on the next tick.
      if(this.activeAlly[0] >= 0 && this.roleVisible[playerUnits[this.activeAlly[0]].chargeType]
            && currentPhase != 53 && currentPhase != 52 && currentPhase != 58
            && currentPhase != 59 && currentPhase != 54 && currentPhase != 55) {
         this.roleVisible[playerUnits[this.activeAlly[0]].chargeType] = false;
         playerUnits[this.activeAlly[0]].isActing = true;
         this.startAllyTurn();
      }

      for(int unitIndex = 0; unitIndex < enemyUnits.length; ++unitIndex) {
         Actor unit = enemyUnits[unitIndex];
         if(!unit.isDead && this.enemyActionFlags[unitIndex] < unit.chargeMax) {
            this.enemyActionFlags[unitIndex] += unit.chargeRate;
            if(this.enemyActionFlags[unitIndex] >= unit.chargeMax) {
               this.enemyActionFlags[unitIndex] = unit.chargeMax;
               this.activeEnemy[++this.activeEnemyIndex] = unitIndex;
            }
         }
      }

      // Any queued enemy takes priority over the ally: a chosen skill slot is cancelled through
      // cancelAllyAction, then phase 54 begins. The phase test stops this from repeating on every
      // tick while 54 runs.
      if(this.activeEnemyIndex >= 0 && currentPhase != 53 && currentPhase != 52 && currentPhase != 58
            && currentPhase != 59 && currentPhase != 54 && currentPhase != 55) {
         if(this.activeSkillSlot != -1) {
            this.cancelAllyAction(this.flipped);
         }

         // The number drawn here is discarded; the draw only advances the generator.
         random.nextInt();
         this.beginPhase(54);
      }

      // Counted after the gauge step, so a phase begun earlier in this tick sees 1 in the switch
      // below.
      this.animFrame++;
      switch(currentPhase) {
      case 51:
         this.endPhase(51);
         break;
      // Phase 52 starts the ally's action on frame 5 and ends on frame 9.
      case 52:
         if(this.animFrame == 5) {
            playerUnits[this.activeAlly[0]].startAction(0, 600);
         }

         if(this.animFrame > 8) {
            this.endPhase(52);
         }
         break;
      case 53:
         if(this.animFrame == 3) {
            this.endPhase(53);
         }
         break;
      // The enemy phase ends on frame 12, the first frame past 11.
      case 54:
         if(this.animFrame > 11) {
            this.endPhase(54);
         }
         break;
      case 55:
         if(this.animFrame == 3) {
            this.endPhase(55);
         }
         break;
      case 57:
         this.endPhase(57);
         break;
      default:
         break;
      }

      // Defend and cleanup share the effect patterns. The phase passed to endPhase is 59 when
      // cleanupDone is set and 58 otherwise.
      if(this.defending || this.cleanupDone) {
         int phase = 58;
         if(this.cleanupDone) {
            phase = 59;
         }

         switch(this.battleTarget) {
         // Effect 10 adds a new 10-particle effect on every frame up to 15. Each particle gets a
         // random x within the screen width, a y of -20, and a fourth argument of -15 while
         // defending or 15 in cleanup.
         case 10: {
            if(this.animFrame > 15) {
               this.endPhase(phase);
               break;
            }

            int direction = -1;
            if(this.cleanupDone) {
               direction = 1;
            }

            if(effectImages == null) {
               break;
            }

            ParticleEffect effect = new ParticleEffect(effectImages, 10, 1);
            for(int particle = 0; particle < 10; particle++) {
               effect.setParticle(particle, Math.abs(random.nextInt() % GameCanvas.screenWidth), -20, direction * 15, 15, 15);
            }

            this.effectList.add(effect);
            break;
         }
         // Effect 11 adds 5 particles per frame at the target: the chosen skill slot from the
         // enemy base while defending, or enemyTarget from the ally base in cleanup. Each
         // coordinate argument gets a random offset of 0 to 39.
         case 11: {
            if(this.animFrame > 15) {
               this.endPhase(phase);
               break;
            }

            int baseX = Actor.enemyBaseX;
            int baseY = Actor.enemyBaseY;
            int targetSlot = this.activeSkillSlot;
            if(this.cleanupDone) {
               baseX = Actor.allyBaseX;
               baseY = Actor.allyBaseY;
               targetSlot = this.enemyTarget;
            }

            if(effectImages[0] == null) {
               break;
            }

            ParticleEffect effect = new ParticleEffect(effectImages[0], 5, 1);
            for(int particle = 0; particle < 5; particle++) {
               effect.setParticle(particle, baseX + slotOffsetX[targetSlot] + Math.abs(random.nextInt() % 40),
                     baseY + slotOffsetY[targetSlot] + Math.abs(random.nextInt() % 40), 0, -10, 10);
            }

            this.effectList.add(effect);
            break;
         }
         // Effect 12 builds one 20-particle effect, on frame 1 only, at the actor's slot: the ally
         // while defending, the enemy in cleanup. It ends after frame 10.
         case 12:
            if(this.animFrame == 1) {
               if(effectImages[0] == null) {
                  break;
               }

               ParticleEffect effect = new ParticleEffect(effectImages[0], 20, 1);
               int baseX = Actor.allyBaseX;
               int baseY = Actor.allyBaseY;
               int slot = this.activeAlly[0];
               int direction = -1;
               if(this.cleanupDone) {
                  baseX = Actor.enemyBaseX;
                  baseY = Actor.enemyBaseY;
                  slot = this.activeEnemy[0];
                  direction = 1;
               }

               // The fourth argument is 0 to 9 with its sign set by direction. The fifth runs from
               // -9 to 9, because the remainder keeps the sign of nextInt.
               for(int particle = 0; particle < 20; particle++) {
                  effect.setParticle(particle, baseX + slotOffsetX[slot], baseY + slotOffsetY[slot],
                        direction * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
               }

               this.effectList.add(effect);
            }

            if(this.animFrame > 10) {
               this.endPhase(phase);
            }
            break;
         default:
            break;
         }
      }

      // The final repaint shows this tick's gauges, phase and newly added effects.
      this.repaintNow();
   }
   
}
