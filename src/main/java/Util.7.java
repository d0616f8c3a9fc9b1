/*
 * Holds the shared game state in static and instance fields and turns it into battle animation and
 * overworld movement. paintBattle is called once per frame and reads actionCounter together with a
 * set of boolean phase flags to choose what to draw: lunging units, rising damage numbers, and one
 * of ten skill effects. The skill effects queue ParticleBurst objects in effectList, and
 * endSkillEffect is called once an effect's frame limit has passed. stepUnit moves the player
 * sprite one step, keeps a trail of past positions for followers, and can start an event script or
 * a random battle. hideNotify and showNotify pause and resume sound around visibility changes.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util extends Draw implements Runnable {

    static int frameCounter;

    static int sceneTimer;

    static boolean paused;

    static int currentTrack;

    static int fadeStep;

    /**
     * Five key flags, allocated in the static initializer.
     */
    public static boolean[] keyPressed;

    public static byte moveSpeed;

    public static byte maxEnergy;

    public static boolean battleOver2;

    public static boolean isBoosted;

    public static boolean autoMode;

    public static boolean challengeMode;

    int battleState;

    int shopState = 0;

    /**
     * Read by hideNotify, which calls pauseOnHide only when this is 11.
     */
    static byte screenID;

    /**
     * Checked for null before the static SoundPlayer rewind and play calls in hideNotify and
     * showNotify.
     */
    public static SoundPlayer audio;

    int frameCount2;

    /**
     * Target of loadScript when stepUnit enters a tile that has an event.
     */
    static PackedArchive eventScript;

    /**
     * Used by skill effect 9 to load its two burst images when the effect reaches frame 10.
     */
    static PackedArchive resourceLoader;

    static int colorRed;

    static int colorWhite;

    static int blackColor;

    /**
     * Cleared by hideNotify and set again by showNotify, so it is false while the display is
     * hidden.
     */
    boolean isPlayerTurn = true;

    /**
     * When set, paintBattle draws the party unit at activeUnitIndex[0] along a lunge path instead
     * of in its slot.
     */
    boolean activeLunging;

    /**
     * When set, paintBattle shows the rising value of choice over enemyMembers, or over
     * activeEnemies when autoPlay is on.
     */
    boolean membersHit;

    /**
     * With actionCounter at 6 or more, paintBattle draws the member at enemyOrder[0] along a lunge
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
     * only activeHeroIndex.
     */
    boolean hitsAllTargets;

    /**
     * Shown as "-damageAmount" over party units while activeHit is set.
     */
    int damageAmount;

    /**
     * Value shown in the members-hit text: "-choice" normally, "+choice" when autoPlay is on.
     */
    int choice;

    /**
     * Selects the skill effect in paintBattle (0 to 9) and indexes effectNames for the caption.
     */
    int actionType;

    static Actor playerSprite;

    static ObjectList actorList;

    static ObjectList actionSprites;

    static Actor[] activeEnemies;

    static Actor[] enemyMembers;

    /**
     * File names of event scripts, indexed by the result of findEventIndex; stepUnit prefixes "/"
     * before loading.
     */
    String[] dialogLines;

    /**
     * Frame count of the current battle animation. Phases and frame limits in paintBattle are all
     * tested against it.
     */
    int actionCounter;

    int activeIndex;

    /**
     * Three image slots used by the skill effects; most effects test for a null slot before
     * drawing from it.
     */
    static Image[] cachedImages = new Image[3];

    /**
     * Only its height is read, to raise damage text above party units by that height plus 10
     * pixels.
     */
    static Image hpImage;

    /**
     * stepUnit stores the last tile index here, so an event starts only when the player enters a
     * different tile.
     */
    int fadeAlpha;

    public static Random random;

    /**
     * Trail of the player's last 16 positions, each as x, y and state, with the newest at index 0.
     */
    int[][] cellValues = new int[16][3];

    /**
     * stepUnit starts tile events only while this is 5, and sets it to 3 when a script is loaded.
     */
    public static int gameMode;

    /**
     * Element 0 is the party unit that lunges, or that casts skill effects 3 and 5.
     */
    public int[] activeUnitIndex;

    /**
     * Element 0 is the enemy member that lunges, or that casts skill effects 3 and 5 when
     * skillOnActive is set.
     */
    public int[] enemyOrder;

    /**
     * Index into enemyMembers, and into OFFSET_X and OFFSET_Y, of the unit being hit or targeted.
     * Must be 0 to 2 while drawing.
     */
    public int activeHeroIndex = -1;

    /**
     * Index into activeEnemies, and into the offset tables, of the party unit being hit. Must be 0
     * to 2 while drawing.
     */
    public int enemyTarget = -1;

    /**
     * Horizontal offset for formation slots 0, 1 and 2, paired with OFFSET_Y. Slot 0 sits 24 px
     * right of and 12 px above slot 1, and slot 2 sits mirrored, so a side has at most three
     * drawable slots.
     */
    public static final int[] OFFSET_X = { 24, 0, -24 };

    public static final int[] OFFSET_Y = { -12, 0, 12 };

    /**
     * Starting point of lunge paths and travelling projectiles in paintBattle, also used as the
     * anchor of effect 6.
     */
    public int attackX;

    public int attackY;

    /**
     * Extra horizontal travel for lunges and projectiles, applied as a third or a fifth per frame.
     * bonusGold plays the same part vertically.
     */
    public int deltaX;

    public int bonusGold;

    /**
     * Number of frames still allowed at a lunge's apex. Each time the counter sits at the apex
     * frame with scale above zero, it is pushed back one and scale drops, so from 2 the apex can
     * be held twice. It resets to 2 a few frames later.
     */
    public int scale = 2;

    /**
     * ParticleBurst objects added by skill effects. paintBattle draws every entry at the end of
     * each frame.
     */
    public ObjectList effectList = new ObjectList(20);

    /**
     * Despite the names, effect 6 uses buffTimers as x offsets and debuffTimers as y offsets for a
     * 12-point chain, shifted one place per frame.
     */
    int[] buffTimers = new int[12];

    int[] debuffTimers = new int[12];

    /**
     * One of the conditions for stepUnit to roll a random battle.
     */
    public boolean autoRunning = false;

    /**
     * stepUnit counts here how many of the player's action codes allowed a move during the last
     * step.
     */
    public int battleMode;

    /**
     * Two flags. showNotify resumes music only when element 0 is 1.
     */
    public static byte[] musicFlags;

    public int goldAmount;

    public int expAmount;

    /**
     * Steps taken, incremented by stepUnit. Random battles are rolled only once it exceeds
     * goldAmount and expAmount is positive.
     */
    public int cycleCount;

    /**
     * Switches the members-hit display to "+" text over the party and draws all enemy members in
     * the loop, without singling out the target.
     */
    public boolean autoPlay;

    /**
     * Called when the display is hidden: blocks turns, rewinds sound if a player exists, and
     * pauses only on screen 11.
     */
    protected final void hideNotify() {
        isPlayerTurn = false;
        if (audio != null)
            SoundPlayer.rewind();
        if (screenID != 123 && screenID != 19 && screenID == 11)
            pauseOnHide();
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
     * particle bursts. It can change actionCounter and scale while holding a lunge apex, and it
     * calls endSkillEffect once an effect passes its last frame.
     */
    private void paintBattle(Graphics graphics) {
        graphics.setFont(Draw.mainFont);
        if (skillOnMembers || skillOnActive) {
            switch (actionType) {
                case 5:
                    // flash the whole screen every third frame
                    if (frameCount2 % 3 == 1) {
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
        if (membersHit) {
            String text = new StringBuffer().append("-").append(choice).toString();
            Actor[] targets = enemyMembers;
            int baseX = Actor.enemyOriginX;
            int baseY = Actor.enemyOriginY;
            if (autoPlay) {
                text = new StringBuffer().append("+").append(choice).toString();
                targets = activeEnemies;
                baseX = Actor.partyOriginX;
                baseY = Actor.partyOriginY - hpImage.getHeight() - 10;
            } else {
                // The targeted member is drawn here before its damage text, and the loop below
                // skips it so it is not drawn twice.
                enemyMembers[this.activeHeroIndex].draw(graphics, OFFSET_X[this.activeHeroIndex], OFFSET_Y[this.activeHeroIndex]);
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
                                if (this.actionCounter == 1 && !autoPlay) {
                                    targets[index].setAnimation(3);
                                }
                                drawOutlinedText(graphics, text, baseX + OFFSET_X[index] + 5,
                                        baseY + OFFSET_Y[index] - 5 - this.actionCounter * 2, 0, colorWhite);
                            }
                        }
                        break;
                    default:
                        if (this.actionCounter == 1 && !autoPlay) {
                            targets[this.activeHeroIndex].setAnimation(3);
                        }
                        drawOutlinedText(graphics, text, baseX + OFFSET_X[this.activeHeroIndex] + 5,
                                baseY + OFFSET_Y[this.activeHeroIndex] - 5 - this.actionCounter * 2, 0, colorWhite);
                        break;
                }
            } else {
                // Single-target hit without the area flag, always shown on enemyMembers at the
                // enemy origin, whatever autoPlay says.
                if (this.actionCounter == 1) {
                    enemyMembers[this.activeHeroIndex].setAnimation(3);
                }
                drawOutlinedText(graphics, new StringBuffer().append("-").append(choice).toString(),
                        Actor.enemyOriginX + OFFSET_X[this.activeHeroIndex] + 5,
                        Actor.enemyOriginY + OFFSET_Y[this.activeHeroIndex] - 5 - this.actionCounter * 2, 0, colorWhite);
            }
            // Draws the remaining living members, or all of them when autoPlay is on, after the
            // text.
            for (int index = 0; index < enemyMembers.length; index++) {
                if ((autoPlay || index != this.activeHeroIndex) && enemyMembers[index].hp > 0) {
                    enemyMembers[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        } else if (memberLunging && this.actionCounter >= 6) {
            for (int index = 0; index < enemyMembers.length; index++) {
                if (index != enemyOrder[0] && enemyMembers[index].hp > 0) {
                    enemyMembers[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                } else {
                    // Holds the apex: frame 6 is turned back to 5 while scale lasts, so the member
                    // stays there for extra frames.
                    if (this.actionCounter == 6 && scale > 0) {
                        this.actionCounter--;
                        scale--;
                    }
                    // The counter is clamped to 7 only for the drawing math and restored
                    // afterwards, so the member stays at its frame 7 position after it lands.
                    int savedCounter = this.actionCounter;
                    if (this.actionCounter >= 7) {
                        this.actionCounter = 7;
                    }
                    // vertical arc of the lunge
                    int lift = (this.actionCounter - 4) * (this.actionCounter - 4) * (this.actionCounter - 4) - 27;
                    enemyMembers[enemyOrder[0]].jumpOffset = lift;
                    // Horizontal travel is 26 px per frame past frame 5 plus a third of deltaX. At
                    // frame 7 that is attackX + 52 + 2*deltaX/3, with y rising 13 px per frame
                    // plus a third of bonusGold.
                    enemyMembers[enemyOrder[0]]
                            .draw(graphics, attackX + (this.actionCounter - 5) * 26 + (this.actionCounter - 5) * deltaX / 3,
                            attackY + (this.actionCounter - 5) * 13 + (this.actionCounter - 5) * bonusGold / 3 + lift);
                    this.actionCounter = savedCounter;
                    if (this.actionCounter == 9) {
                        scale = 2;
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
        if (activeLunging) {
            for (int index = 0; index < activeEnemies.length; index++) {
                if (index != activeUnitIndex[0]) {
                    if (!activeEnemies[index].dead) {
                        activeEnemies[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                    }
                } else {
                    // Same apex hold as the enemy lunge, here at frame 4, with scale restored at
                    // frame 8.
                    if (this.actionCounter == 4 && scale > 0) {
                        this.actionCounter--;
                        scale--;
                    }
                    int savedCounter = this.actionCounter;
                    if (this.actionCounter >= 5) {
                        this.actionCounter = 5;
                    }
                    // vertical arc of the lunge
                    int lift = Math.abs((this.actionCounter - 3) * (this.actionCounter - 3) * (this.actionCounter - 3)
                            * (this.actionCounter - 3) * (this.actionCounter - 3)) - 32;
                    activeEnemies[activeUnitIndex[0]].jumpOffset = lift;
                    // The party unit moves up-left, 11 px and 6 px per frame plus a fifth of
                    // deltaX and bonusGold. At the clamped frame 5 it sits at attackX - 55 -
                    // deltaX.
                    activeEnemies[activeUnitIndex[0]]
                            .draw(graphics, attackX - this.actionCounter * 11 - this.actionCounter * deltaX / 5,
                            attackY - this.actionCounter * 6 - this.actionCounter * bonusGold / 5 + lift);
                    this.actionCounter = savedCounter;
                    if (this.actionCounter == 8) {
                        scale = 2;
                    }
                }
            }
        } else if (activeHit) {
            // Skill types 3, 6, 7 and 10 hit every party slot; other types and plain attacks hit
            // only enemyTarget.
            if (skillOnActive) {
                switch (actionType) {
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        for (int index = 0; index < activeEnemies.length; index++) {
                            if (this.actionCounter == 1) {
                                activeEnemies[index].setAnimation(3);
                            }
                            drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                                    Actor.partyOriginX + OFFSET_X[index],
                                    Actor.partyOriginY + OFFSET_Y[index] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
                        }
                        break;
                    default:
                        if (this.actionCounter == 1) {
                            activeEnemies[enemyTarget].setAnimation(3);
                        }
                        drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                                Actor.partyOriginX + OFFSET_X[enemyTarget],
                                Actor.partyOriginY + OFFSET_Y[enemyTarget] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (this.actionCounter == 1) {
                    activeEnemies[enemyTarget].setAnimation(3);
                }
                drawOutlinedText(graphics, new StringBuffer().append("-").append(damageAmount).toString(),
                        Actor.partyOriginX + OFFSET_X[enemyTarget],
                        Actor.partyOriginY + OFFSET_Y[enemyTarget] - hpImage.getHeight() - 10 - this.actionCounter * 2, 0, colorWhite);
            }
            // Party units are drawn after their damage text, so the text appears behind them.
            for (int index = 0; index < activeEnemies.length; index++) {
                if (!activeEnemies[index].dead) {
                    activeEnemies[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        } else {
            for (int index = 0; index < activeEnemies.length; index++) {
                if (!activeEnemies[index].dead) {
                    activeEnemies[index].draw(graphics, OFFSET_X[index], OFFSET_Y[index]);
                }
            }
        }
        if (skillOnMembers || skillOnActive) {
            // The finish code passed to endSkillEffect tells which side used the skill: 58 for
            // skillOnMembers, 59 for skillOnActive.
            int finishMode = 58;
            if (skillOnActive) {
                finishMode = 59;
            }
            // Caption of the current skill, taken from effectNames by actionType and drawn at the
            // top-left corner.
            drawOutlinedText(graphics, effectNames[actionType], 5, 5, blackColor, colorRed);
            switch (actionType) {
                case 0:
                    // Effect 0 builds one burst of 30 particles on frame 1. Each starts at a
                    // random screen point (Math.abs of a remainder gives 0 to width - 1) with a
                    // step of one tenth of its distance to the party slot at activeHeroIndex.
                    if (this.actionCounter == 1) {
                        int count = 0;
                        if (cachedImages == null) {
                            break;
                        }
                        ParticleBurst burst = new ParticleBurst(cachedImages, 30, 1);
                        for (int index = 0; index < 30; index++) {
                            int startX = Math.abs(random.nextInt() % Draw.screenWidth);
                            int startY = Math.abs(random.nextInt() % Draw.screenHeight);
                            burst.setParticle(index, startX, startY,
                                    (Actor.partyOriginX + OFFSET_X[this.activeHeroIndex] - startX) / 10,
                                    (Actor.partyOriginY + OFFSET_Y[this.activeHeroIndex] - startY) / 10, 15);
                        }
                        effectList.add(burst);
                    }
                    if (this.actionCounter > 16) {
                        endSkillEffect(finishMode);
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
                            for (int index = 0; index < activeEnemies.length; index++) {
                                if (!activeEnemies[index].dead && cachedImages[imageIndex] != null) {
                                    int offsetX = Math.abs(random.nextInt()
                                            % (activeEnemies[index].width - cachedImages[imageIndex].getWidth()));
                                    Draw.drawImage(graphics, cachedImages[imageIndex], Actor.partyOriginX + OFFSET_X[index] + offsetX,
                                            Actor.partyOriginY + OFFSET_Y[index] + activeEnemies[index].height
                                                    - cachedImages[imageIndex].getHeight() - rise * 8);
                                }
                            }
                        }
                        if (this.actionCounter > 20) {
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                // Effect 2 adds a new four-particle burst on every frame, each particle starting
                // at the top edge within 29 px of the target slot with a random vertical step
                // between -19 and 19.
                case 2:
                    {
                        int baseX = Actor.enemyOriginX;
                        int target = this.activeHeroIndex;
                        if (skillOnActive) {
                            baseX = Actor.partyOriginX;
                            target = enemyTarget;
                        }
                        if (cachedImages[0] == null) {
                            break;
                        }
                        ParticleBurst burst = new ParticleBurst(cachedImages[0], 4, 1);
                        for (int index = 0; index < 4; index++) {
                            burst.setParticle(index, baseX + OFFSET_X[target] + random.nextInt() % 30, 0, 0,
                                    random.nextInt() % 20, 10);
                        }
                        effectList.add(burst);
                        if (this.actionCounter > 9) {
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                // Effect 3 shows its image 30 px above the caster for frames 0 and 1 and 85 px
                // above for frames 2 and 3. At frame 4 it bursts 15 particles from that height,
                // moving 10 to 19 px sideways per step toward the other side, as set by direction.
                case 3:
                    {
                        int baseX = Actor.partyOriginX;
                        int baseY = Actor.partyOriginY;
                        int target = activeUnitIndex[0];
                        int direction = -1;
                        if (skillOnActive) {
                            baseX = Actor.enemyOriginX;
                            baseY = Actor.enemyOriginY;
                            target = enemyOrder[0];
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
                            int count = 0;
                            if (cachedImages[1] == null) {
                                break;
                            }
                            ParticleBurst burst = new ParticleBurst(cachedImages[1], 15, 1);
                            for (int index = 0; index < 15; index++) {
                                burst.setParticle(index, baseX + OFFSET_X[target], baseY + OFFSET_Y[target] - 85,
                                        direction * (Math.abs(random.nextInt() % 10) + 10),
                                        Math.abs(random.nextInt() % 10) + 5, 10);
                            }
                            effectList.add(burst);
                        }
                        if (this.actionCounter > 13) {
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                case 4:
                    {
                        int baseX = Actor.enemyOriginX;
                        int baseY = Actor.enemyOriginY;
                        int target = this.activeHeroIndex;
                        if (skillOnActive) {
                            baseX = Actor.partyOriginX;
                            baseY = Actor.partyOriginY;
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
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                case 5:
                    {
                        int baseX = Actor.partyOriginX;
                        int baseY = Actor.partyOriginY;
                        int target = activeUnitIndex[0];
                        int direction = 1;
                        if (skillOnActive) {
                            baseX = Actor.enemyOriginX;
                            baseY = Actor.enemyOriginY;
                            target = enemyOrder[0];
                            direction = -1;
                        }
                        // Effect 5 flips the image on odd frames. It hovers over the caster up to
                        // frame 4, then flies from the attack point 16 px and 6 px per frame. At
                        // frame 9 it is 80 px plus deltaX away in the direction chosen by side.
                        int transform;
                        if (this.actionCounter % 2 == 0) {
                            transform = 0;
                        } else {
                            transform = Draw.flipTransform;
                        }
                        if (this.actionCounter <= 4) {
                            if (cachedImages[0] != null) {
                                Draw.drawImage(graphics, cachedImages[0], baseX + OFFSET_X[target], baseY + OFFSET_Y[target] - 10, transform);
                            }
                        } else if (cachedImages[0] != null) {
                            Draw.drawImage(graphics, cachedImages[0],
                                    attackX - direction * (this.actionCounter - 4) * 16 - (this.actionCounter - 4) * deltaX / 5,
                                    attackY - 10 - direction * (this.actionCounter - 4) * 6 - (this.actionCounter - 4) * bonusGold / 5,
                                    transform);
                        }
                        if (this.actionCounter > 9) {
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                case 6:
                    // Members side: the chain shifts one place toward the tail, the head moves 6
                    // px left, and the head takes the y value that fell off the tail, so y values
                    // rotate along the chain. The head uses image 0 drawn 20 px left of its point,
                    // and the rest use image 1.
                    if (skillOnMembers) {
                        int lastY = debuffTimers[debuffTimers.length - 1];
                        for (int index = buffTimers.length - 1; index > 0; index--) {
                            buffTimers[index] = buffTimers[index - 1];
                            debuffTimers[index] = debuffTimers[index - 1];
                        }
                        buffTimers[0] = buffTimers[0] - 6;
                        debuffTimers[0] = lastY;
                        for (int index = 0; index < buffTimers.length; index++) {
                            int imageIndex = 1;
                            int shift = 0;
                            if (index == 0) {
                                imageIndex = 0;
                                shift = -40;
                            }
                            if (cachedImages[imageIndex] != null) {
                                if (imageIndex == 0) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + buffTimers[index] + shift + 20,
                                            attackY + debuffTimers[index] + 0 - 40);
                                } else {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + buffTimers[index] + shift,
                                            attackY + debuffTimers[index] + 0 - 40);
                                }
                            }
                        }
                    }
                    // Party side mirrors the chain: it shifts toward index 0, the last point moves
                    // 6 px right and takes the old first y, and the last point is drawn with image
                    // 0.
                    if (skillOnActive) {
                        int firstY = debuffTimers[0];
                        for (int index = 0; index < buffTimers.length - 1; index++) {
                            buffTimers[index] = buffTimers[index + 1];
                            debuffTimers[index] = debuffTimers[index + 1];
                        }
                        buffTimers[buffTimers.length - 1] = buffTimers[buffTimers.length - 1] + 6;
                        debuffTimers[buffTimers.length - 1] = firstY;
                        for (int index = 0; index < buffTimers.length; index++) {
                            int imageIndex = 1;
                            int shift = 0;
                            if (index == buffTimers.length - 1) {
                                imageIndex = 0;
                                shift = 40;
                            }
                            if (cachedImages[imageIndex] != null) {
                                if (imageIndex == 0) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + buffTimers[index] + shift + 20,
                                            attackY + debuffTimers[index] + 0);
                                } else {
                                    Draw.drawImage(graphics, cachedImages[imageIndex], attackX + buffTimers[index],
                                            attackY + debuffTimers[index] + 0);
                                }
                            }
                        }
                    }
                    if (this.actionCounter > 20) {
                        endSkillEffect(finishMode);
                    }
                    break;
                case 7:
                    {
                        int baseX = Actor.enemyOriginX;
                        int baseY = Actor.enemyOriginY;
                        if (skillOnActive) {
                            baseX = Actor.partyOriginX;
                            baseY = Actor.partyOriginY;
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
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                case 8:
                    {
                        int baseX = Actor.enemyOriginX;
                        int baseY = Actor.enemyOriginY;
                        int direction = 1;
                        if (skillOnActive) {
                            baseX = Actor.partyOriginX;
                            baseY = Actor.partyOriginY;
                            direction = -1;
                        }
                        int count = 0;
                        // Effect 8, phase 1 (frames up to 5): a cluster of three images flies from
                        // the attack point, 16 px and 4 px per frame plus a fifth of deltaX and
                        // bonusGold, alternating images by frame parity.
                        if (this.actionCounter <= 5) {
                            int[] offsetsX = {0, 16, -16};
                            int[] offsetsY = {0, -8, 8};
                            int imageIndex = this.actionCounter % 2;
                            for (int part = 0; part < offsetsX.length; part++) {
                                if (cachedImages[imageIndex] != null) {
                                    Draw.drawImage(graphics, cachedImages[imageIndex],
                                            attackX - direction * this.actionCounter * 16 - direction * (this.actionCounter * deltaX) / 5 + offsetsX[part],
                                            attackY - 5 - direction * this.actionCounter * 4 - direction * (this.actionCounter * bonusGold) / 5 + offsetsY[part]);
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
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                case 9:
                    {
                        int baseX = Actor.enemyOriginX;
                        int baseY = Actor.enemyOriginY;
                        int target = this.activeHeroIndex;
                        if (skillOnActive) {
                            baseX = Actor.partyOriginX;
                            baseY = Actor.partyOriginY;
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
                            int count = 0;
                            ParticleBurst burst = new ParticleBurst(images, 40, 1);
                            for (int index = 0; index < 40; index++) {
                                burst.setParticle(index, baseX + OFFSET_X[target], baseY + OFFSET_Y[target],
                                        random.nextInt() % 10, random.nextInt() % 10, 20);
                            }
                            effectList.add(burst);
                        }
                        if (this.actionCounter > 10) {
                            endSkillEffect(finishMode);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Bursts are drawn last so they overlay units, text and skill images.
        for (int index = 0; index < effectList.size; index++) {
            ((ParticleBurst) effectList.get(index)).draw(graphics);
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
     * Compares name with each typeName in actorList and returns that actor's level field, not its
     * list index, for the first match, or -1 if none matches.
     */
    private static int findUnitIndex(String name) {
        for (int index = 0; index < actorList.size; index++) {
            if (name.compareTo(((Actor) actorList.get(index)).typeName) == 0)
                return ((Actor) actorList.get(index)).level;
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

        int found;
        // An event starts only when the tile has one, the player was not already on that tile the
        // previous step, and gameMode is 5. Without the tile comparison, standing still would
        // reload the script every step.
        if ((found = findEventIndex(tile)) != -1 && fadeAlpha != tile && gameMode == 5) {
            loadScript(eventScript, new StringBuffer().append("/").append(dialogLines[found]).toString());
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
        for (int k = cellValues.length - 1; k > 0; k--) {
            cellValues[k][0] = cellValues[k - 1][0];
            cellValues[k][1] = cellValues[k - 1][1];
            cellValues[k][2] = cellValues[k - 1][2];
        }
        cellValues[0][0] = playerSprite.posX;
        cellValues[0][1] = playerSprite.posY;
        cellValues[0][2] = playerSprite.state;
        // Runs moveActor on actorList entries 1 up to actionSprites.size - 1. Entry 0 is not moved
        // here.
        for (int k = 1; k < actionSprites.size; k++)
            moveActor((Actor) actorList.get(k));
        cycleCount++;
        if (!isBoosted && !challengeMode && !autoMode) {
            // Random battles are rolled only off event tiles, with autoRunning on, after
            // cycleCount passes goldAmount and while expAmount is positive. Math.abs of a
            // remainder by 70 gives 0 to 69, so each step has about a 1 in 70 chance.
            if (found == -1 && autoRunning && this.cycleCount > this.goldAmount && this.expAmount > 0) {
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
        paused = false;
        fadeStep = 0;
        keyPressed = (new boolean[5]);
        moveSpeed = 10;
        maxEnergy = 50;
        battleOver2 = false;
        isBoosted = false;
        autoMode = false;
        challengeMode = false;
        screenID = 0;
        colorRed = 0xff0000;
        colorWhite = 0xffffff;
        blackColor = 0;
        actorList = new ObjectList(30);
        actionSprites = new ObjectList(3);
        random = new Random();
        musicFlags = new byte[2];
    }
}
