/*
 * Builds a combatant from one record of the shared actor table, loads its frames from one of two
 * archives, and draws it in one of two ways. draw places it at a fixed left or right battle lane
 * with a shadow, bars, a bubble and a sign. drawAnimated places it at posX/posY on the map and
 * picks a frame sequence from state and from key and game flags. move and step shift that
 * position, setState and setAction set the facing state, and showBubble/clearBubble swap in a
 * temporary image. Both draw paths share timer, shake, frameIndex and the bubble fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One combatant or party member: its stats come from Util.spriteData, its frames from whichever
 * archive holds its image, and it draws either in a fixed lane or at a free map position.
 */
public final class Actor {

    /**
     * Facing state: setState stores 1 to 8 and reset starts it at 7. drawAnimated reads only 5 to
     * 8, to pick a frame sequence and mirroring.
     */
    byte state;
    byte type;
    String name;
    String imageName;
    int mp;
    int id;
    int hp;
    int attack;
    int defense;
    int cooldown;
    int speed;
    int range;
    int width;
    int height;
    int bonusY;
    int bonusZ;
    int moveSpeed;
    public int jumpHeight;
    int offsetX;
    int offsetY;
    int spawnX;
    int spawnY;
    int armor;
    boolean ready;
    /**
     * Filled by Util.loadImages. The left lane draws only frames[0]; the right lane and
     * drawAnimated index it through frameSeqA or frameSeqB.
     */
    Image frames[];
    public int frame;
    /**
     * Two codes written alongside states 5 to 8 by setState and setAction.
     */
    public byte actionCodes[] = new byte[2];
    /**
     * Eight-step index sequences into frames, each index held for two draws. drawAnimated lowers
     * any entry past the last frame to frames.length - 1, and that change stays in this actor's
     * copy: with three frames, frameSeqB ends up all 2.
     */
    public int frameSeqA[] = {0, 0, 1, 1, 0, 0, 2, 2};
    public int frameSeqB[] = {3, 3, 4, 4, 3, 3, 5, 5};
    /**
     * Starts at -1 so the first increment in either draw method gives step 0; wraps from 7 back to
     * 0.
     */
    int frameIndex;
    public boolean selected;
    String imagePath;
    String scriptPath;
    String dialogPath;
    int drawOffsetX;
    int drawOffsetY;
    int bodyWidth;
    int bodyHeight;
    int dataPos;
    boolean hittable;
    /**
     * Lane corners shared by every actor; draw adds the view offset to them.
     */
    public static int laneLeftX = 70;
    public static int laneLeftY = 100;
    public static int laneRightX = 160;
    public static int laneRightY = 180;
    /**
     * Picks the lane in draw; in drawAnimated it marks the side that animates while direction keys
     * are held.
     */
    public boolean onRight;
    /**
     * Map position used by drawAnimated, step and contains; move changes it together with
     * offsetX/offsetY.
     */
    int posX;
    int posY;
    /**
     * Animation clock: draw adds gameSpeed, step adds 1, and showBubble resets it so
     * bubbleDuration counts from that moment.
     */
    int timer;
    int tick;
    public boolean dead;
    /**
     * Draws left for the alert icon in drawAnimated, counting down once per call.
     */
    public byte alertTimer;
    boolean active;
    int lastViewX;
    int lastViewY;
    public boolean noAnim;
    /**
     * Shake amplitude. draw negates odd values, then makes the value positive again and decrements
     * it, so startShake(5) gives x offsets -5, 4, -3, 2, -1, 0 over six draws.
     */
    int shake;
    public boolean hasSign;
    public int signTick;
    /**
     * When set, drawAnimated skips the sprite and moves the alert icon to the lower left of posX.
     */
    public boolean mirrored;
    public int mirrorShift;
    public int shiftX;
    /**
     * Tints the sprite box with the lane's overlay; on the left lane it replaces the sprite.
     */
    public boolean hasOverlay;
    boolean hasBubble;
    int bubbleDuration;
    Image bubble;
    int frameSeqChoice;
    // Kept for the game's map and battle code: experience given when defeated (table column 0),
    // steps walked, frames drawn, life ticks of a timed actor, and whether a party member follows.
    int exp;
    int stepCount;
    int drawCount;
    int age;
    boolean following;

    public Actor(int actorType, int actorId) {
        frameIndex = -1;
        frameSeqChoice = 1;
        onRight = false;
        hasSign = false;
        jumpHeight = 0;
        active = false;
        id = actorId;
        type = (byte) actorType;
        name = Util.OPPONENT_SPRITES[type];
        // Each record begins with the experience the actor gives when defeated, and the stats
        // follow in a fixed order; changing the order of these reads shifts every field after it.
        dataPos = 2 + type * Util.enemyColumns * Util.valueSize;
        exp = readShort();
        attack = readShort();
        defense = readShort();
        cooldown = readShort();
        speed = readShort();
        range = readShort();
        hp = readShort();
        mp = readShort();
        armor = readShort();
        width = readShort();
        height = readShort();
        bonusY = readShort();
        bonusZ = readShort();
        moveSpeed = readShort();
        drawOffsetX = readShort();
        drawOffsetY = readShort();
        bodyWidth = readShort();
        bodyHeight = readShort();
        imagePath = "/" + Util.SPRITE_LABELS[type];
        PackedArchive archive;
        // Frames come from resourceLoader when it holds imagePath, otherwise from eventScript; a
        // miss also prints a not-found line from indexOf.
        if (Util.resourceLoader.indexOf(imagePath) >= 0) {
            archive = Util.resourceLoader;
        } else {
            archive = Util.eventScript;
        }
        frames = Util.loadImages(archive, imagePath, width, height);
        // reset clears the positions and sets state 7, and the table's cooldown read above is then
        // replaced by 5000.
        reset();
        cooldown = 5000;
    }

    /**
     * Puts the actor back at its origin facing state 7, hittable and ready; stats, frames and
     * timers are left as they are.
     */
    public final void reset() {
        offsetY = 0;
        offsetX = 0;
        posY = 0;
        posX = 0;
        state = 7;
        hittable = true;
        ready = true;
    }

    /**
     * The sprite sits at a lane corner plus the view offset and shake. jumpHeight only raises the
     * shadow ellipse.
     */
    public final void draw(Graphics g, int viewX, int viewY) {
        // timer and tick wrap to stay small; timer can pass 10000 by up to one gameSpeed before it
        // resets.
        if (timer > 10000) {
            timer = 0;
        }
        timer += Util.gameSpeed;
        if (tick > 1000) {
            tick = 0;
        }
        tick++;
        g.setColor(0);
        if (shake % 2 == 1) {
            shake = -shake;
        }
        if (onRight) {
            g.fillArc(laneRightX + viewX + shake + drawOffsetX, (laneRightY + viewY) + drawOffsetY + 2 - jumpHeight, bodyWidth, bodyHeight, 0, 360);
            frameIndex++;
            // The right lane steps through frameSeqB on every draw, whatever the state.
            if (frameIndex == 8) {
                frameIndex = 0;
            }
            Draw.drawImage(g, frames[frameSeqB[frameIndex]], laneRightX + viewX + shake, laneRightY + viewY);
            if (hasOverlay) {
                Draw.fillAlphaRect(g, Util.rightOverlay, laneRightX + viewX + shake, laneRightY + viewY, width, height, false);
            }
            // The bubble's placement depends on roleIds for this type: style 0 sits to the left of
            // the sprite, style 2 is centred on its top-left corner, and style 1 draws two rotated
            // or mirrored copies.
            if (timer < bubbleDuration && hasBubble) {
                if (Util.roleIds[type] == 0) {
                    Draw.drawImage(g, bubble, (laneRightX + viewX + shake) - bubble.getWidth() + 5, (laneRightY + viewY) - 20);
                } else if (Util.roleIds[type] == 2) {
                    Draw.drawImage(g, bubble, (laneRightX + viewX + shake) - bubble.getWidth() / 2, (laneRightY + viewY) - bubble.getHeight() / 2);
                } else if (Util.roleIds[type] == 1) {
                    // Style 1 switches between two poses on odd and even steps of gameSpeed,
                    // which gives a flicker effect.
                    if (timer / Util.gameSpeed % 2 == 1) {
                        Draw.drawImage(g, bubble, (laneRightX + viewX + shake) - bubble.getWidth(), laneRightY + viewY, Draw.transformRotate270);
                        Draw.drawImage(g, bubble, laneRightX + viewX + shake, (laneRightY + viewY) - bubble.getHeight() / 2, Draw.transformRotate90);
                    } else {
                        Draw.drawImage(g, bubble, (laneRightX + viewX + shake) - (bubble.getWidth() - width) / 2, laneRightY + viewY);
                        Draw.drawImage(g, bubble, (laneRightX + viewX + shake) - (bubble.getWidth() - width) / 2, (laneRightY + viewY) + height / 2, Draw.transMirror);
                    }
                }
            }
            // The gauge image is centred over the sprite; its three bars sit 1, 4 and 7 pixels
            // below its top.
            Draw.drawImage(g, Util.hpImage, (laneRightX + viewX) + (width - Util.hpImage.getWidth()) / 2, (laneRightY + viewY) - Util.hpImage.getHeight());
            // Each bar is 18 pixels wide; the unfilled part is covered in black
            int firstFill = Util.hpCurrent[type] * 18 / Util.maxHealth[type];
            // Fill is value * 18 / max in whole pixels: 30 of 60 HP gives 9, so a 9-pixel black
            // strip covers the bar from gauge x + 10 to x + 18.
            int secondFill = Util.mana[type] * 18 / Util.maxMana[type];
            int thirdFill = Util.partyGauge[type] * 18 / Util.baseAttributes[type];
            g.fillRect((laneRightX + viewX) + (width - Util.hpImage.getWidth()) / 2 + 1 + firstFill, (laneRightY + viewY) - Util.hpImage.getHeight() + 1, 18 - firstFill, 2);
            g.fillRect((laneRightX + viewX) + (width - Util.hpImage.getWidth()) / 2 + 1 + secondFill, (laneRightY + viewY) - Util.hpImage.getHeight() + 4, 18 - secondFill, 2);
            g.fillRect((laneRightX + viewX) + (width - Util.hpImage.getWidth()) / 2 + 1 + thirdFill, (laneRightY + viewY) - Util.hpImage.getHeight() + 7, 18 - thirdFill, 2);
            // The sign bobs by 2 pixels on alternate draws and is hidden while partyLunging or
            // enemyHitShown is set.
            if (hasSign) {
                signTick++;
                if (signTick > 1000) {
                    signTick = 0;
                }
                if (!Util.partyLunging && !Util.enemyHitShown) {
                    Draw.drawImage(g, Util.adImage, (laneRightX + viewX) + (width - Util.adImage.getWidth()) / 2, (laneRightY + viewY) - Util.adImage.getHeight() - Util.hpImage.getHeight() - 2 + 2 * (signTick % 2));
                }
            }
        } else {
            // The left lane draws no bars and no bubble.
            g.fillArc(laneLeftX + viewX + shake + drawOffsetX, (laneLeftY + viewY) + drawOffsetY + 2 - jumpHeight, bodyWidth, bodyHeight - 2, 0, 360);
            if (hasOverlay) {
                Draw.fillAlphaRect(g, Util.leftOverlay, laneLeftX + viewX + shake, laneLeftY + viewY, width, height, false);
            } else {
                // bobPhase flips every 4 ticks. While it is 1, the sprite is lifted by a fresh
                // random 1 to 5 pixels on each draw, since abs(nextInt() % 5) is 0 to 4.
                int bobPhase = tick / 4 % 2;
                int bobHeight = Math.abs(Util.random.nextInt() % 5) + 1;
                Draw.drawImage(g, frames[0], laneLeftX + viewX + shake, (laneLeftY + viewY) - bobPhase * bobHeight);
            }
            if (hasSign) {
                signTick++;
                if (signTick > 1000) {
                    signTick = 0;
                }
                Draw.drawImage(g, Util.adImage, (laneLeftX + viewX) + (width - Util.adImage.getWidth()) / 2, (laneLeftY + viewY) - Util.adImage.getHeight() - 2 + 2 * (signTick % 2));
            }
        }
        // Making the magnitude positive before decrementing is what lets the odd/even test above
        // alternate the direction.
        if (Math.abs(shake) > 0) {
            shake = Math.abs(shake);
            shake--;
        }
    }

    /**
     * Starts only when shake is 0 or below, so a shake in progress is neither restarted nor
     * enlarged.
     */
    public final void startShake(int amount) {
        if (shake <= 0) {
            shake = amount;
        }
    }

    /**
     * The actor is drawn at posX/posY plus the view. A bubble replaces the sprite while it lasts,
     * and frameIndex advances only while the actor counts as active.
     */
    public final void drawAnimated(Graphics g, int viewX, int viewY) {
        if (timer > 9999) {
            timer = 0;
        }
        if (lastViewX != posX || lastViewY != posY) {
            timer += Util.gameSpeed;
        }
        int shadowX = posX + viewX + drawOffsetX;
        int shadowY = posY + viewY + drawOffsetY;
        // Party members 1 and 2 on the right side are not drawn at all while the party is hidden
        // or sword art is on.
        if (Util.partyHidden || Util.swordArtActive) {
            if ((type == 1 || type == 2) && onRight) {
                return;
            }
        }
        g.setColor(0);
        // Type 0 has no shadow while shrunk, and a larger shadow shifted up and left during sword
        // art.
        if (!Util.shrinkActive || type != 0) {
            if (Util.swordArtActive && type == 0) {
                g.fillArc((shadowX + 3) - 18, (shadowY + 2) + 13 - 20, bodyWidth + 10, bodyHeight - 2 + 6, 0, 360);
            } else {
                g.fillArc(shadowX, shadowY + 2, bodyWidth, bodyHeight - 2, 0, 360);
            }
        }
        int bob = 0;
        // A one-pixel bounce, only for ready actors with bonusY 4 and bonusZ 1 on screen state 11.
        if (ready) {
            if (bonusY == 4 && bonusZ == 1) {
                if (Util.screenState == 11) {
                    bob = timer % 2;
                }
            }
        }
        // After bubbleDuration of timer has passed, the bubble is cleared on the next call and the
        // sprite returns.
        if (timer < bubbleDuration && hasBubble) {
            Draw.drawImage(g, bubble, posX + viewX, posY + viewY - bob);
        } else {
            clearBubble();
            int transform = 0;
            // With noAnim the previous frameSeqChoice is kept and the frame is never mirrored.
            if (!noAnim) {
                // States 5 and 6 use frameSeqB and states 7 and 8 use frameSeqA; 6 and 8 draw
                // mirrored. Other states keep the previous frameSeqChoice.
                switch (state) {
                    case 5:
                        frameSeqChoice = 2;
                        break;

                    case 6:
                        frameSeqChoice = 2;
                        transform = Draw.transMirror;
                        break;

                    case 7:
                        frameSeqChoice = 1;
                        break;

                    case 8:
                        frameSeqChoice = 1;
                        transform = Draw.transMirror;
                        break;
                }
            }
            // Right-side actors become active while any direction key is held. With no key held,
            // only the walking NPC type stays active, plus types 1 and 2 when the walker is type
            // 0. Left-side actors keep their earlier value while a key is held.
            if ((Util.upHeld || Util.downHeld || Util.leftHeld || Util.rightHeld) && onRight) {
                active = true;
            }
            if (!Util.upHeld && !Util.downHeld && !Util.leftHeld && !Util.rightHeld) {
                active = false;
                if (Util.npcWalking && type == Util.walkerType) {
                    active = true;
                }
                if (Util.npcWalking) {
                    if (Util.walkerType == 0) {
                        if (type == 1 || type == 2) {
                            active = true;
                        }
                    }
                }
            }
            // Types 3, 5 and 6 always animate, and type 0 does during sword art.
            if (type == 5 || type == 6 || type == 3) {
                active = true;
            }
            if (Util.swordArtActive && type == 0) {
                active = true;
            }
            // On screen state 12, the actor whose type equals lastSetValue gets
            // fontImages[fadeStep - 1] drawn 18 pixels above it; fadeStep 0 draws nothing.
            if (Util.screenState == 12 && type == Util.lastSetValue) {
                if (Util.fadeStep > 0 && !Util.swordArtActive) {
                    Draw.drawImage(g, Util.fontImages[Util.fadeStep - 1], posX + viewX + 1,
                            posY + viewY - bob - 18);
                }
            }
            if (!mirrored) {
                if ((Util.partyHidden || Util.swordArtActive) && (type == 1 || type == 2) && onRight) {
                    return;
                }
                frameIndex++;
                if (frameIndex == 8) {
                    frameIndex = 0;
                }
                // An inactive actor is held on step 0 of its sequence.
                if (!active) {
                    frameIndex = 0;
                }
                if (frames != null) {
                    if (frameSeqChoice == 1) {
                        if (frameSeqA[frameIndex] >= frames.length) {
                            frameSeqA[frameIndex] = frames.length - 1;
                        }
                        // Type 0 is drawn 8 right and 28 down while shrunk, and 18 left and 16 up
                        // during sword art, with the same offsets in both sequences.
                        if (Util.shrinkActive && type == 0) {
                            Draw.drawImage(g, frames[frameSeqA[frameIndex]],
                                    posX + viewX + 8, posY + viewY - bob + 28, transform);
                        }
                        else if (Util.swordArtActive && type == 0) {
                            Draw.drawImage(g, frames[frameSeqA[frameIndex]],
                                    posX + viewX - 18, posY + viewY - bob - 16, transform);
                        } else {
                            Draw.drawImage(g, frames[frameSeqA[frameIndex]], posX + viewX,
                                    posY + viewY - bob, transform);
                        }
                    }
                    if (frameSeqChoice == 2) {
                        if (frameSeqB[frameIndex] >= frames.length) {
                            frameSeqB[frameIndex] = frames.length - 1;
                        }
                        if (Util.shrinkActive && type == 0) {
                            Draw.drawImage(g, frames[frameSeqB[frameIndex]],
                                    posX + viewX + 8, posY + viewY - bob + 28, transform);
                        } else if (Util.swordArtActive && type == 0) {
                            Draw.drawImage(g, frames[frameSeqB[frameIndex]],
                                    posX + viewX - 18, posY + viewY - bob - 16, transform);
                        } else {
                            Draw.drawImage(g, frames[frameSeqB[frameIndex]], posX + viewX,
                                    posY + viewY - bob, transform);
                        }
                    }
                    // Drawn 26 pixels below right-side actors only while sound is on. effectTick
                    // lives in Util, so every such draw counts toward the 10 ticks that flip
                    // between panelImages 0 and 1.
                    if (Util.vineArmorActive && onRight) {
                        if (Util.soundOn) {
                            Util.effectTick++;
                            if (Util.effectTick >= 10) {
                                Util.effectTick = 0;
                                Util.effectFrame++;
                            }
                            Draw.drawImage(g, Util.panelImages[Util.effectFrame % 2], posX + viewX,
                                    posY + viewY - bob + 26);
                        }
                    }
                }
            }
            // A value of -1 keeps the alert icon shown indefinitely
            if (alertTimer > 0 || alertTimer == -1) {
                int w = Util.portraitImage.getWidth();
                int h = Util.portraitImage.getHeight();
                // Normally centred above the sprite; when mirrored, half its width left of posX
                // and half its height lower.
                int iconX = posX + viewX + width / 2 - w / 2;
                int iconY = (posY + viewY - bob) - 2 - h;
                if (mirrored) {
                    iconX = posX + viewX - w / 2;
                    iconY = posY + viewY - bob + h / 2;
                }
                Draw.drawImage(g, Util.portraitImage, iconX, iconY, 0);
                if (alertTimer > 0) {
                    alertTimer--;
                    // alertTimer is a byte; this check keeps the countdown from passing zero into
                    // the -1 value that means "forever".
                    if (alertTimer < 0) {
                        alertTimer = 0;
                    }
                }
            }
        }
        // Read by the position check at the start of the next call; the early returns above skip
        // this step.
        lastViewX = viewX;
        lastViewY = viewY;
    }

    /**
     * Direction 1 is up, 2 right, 3 down and 4 left. The limit is tested before stepping, so the
     * offset can end one step past it. Vertical steps are half moveSpeed in integer division:
     * moveSpeed 5 moves 2 up or down but 5 sideways.
     */
    public final void move(int direction, int minX, int minY, int maxX, int maxY) {
        int stepSize = moveSpeed;
        switch (direction) {
            case 1:
                if (offsetY > minY) {
                    offsetY -= stepSize / 2;
                    step(direction);
                }
                break;

            case 2:
                if (offsetX < maxX) {
                    offsetX += moveSpeed;
                    step(direction);
                }
                break;

            case 3:
                if (offsetY < maxY) {
                    offsetY += stepSize / 2;
                    step(direction);
                }
                break;

            case 4:
                if (offsetX > minX) {
                    offsetX -= moveSpeed;
                    step(direction);
                }
                break;
        }
    }

    /**
     * Applies the step to posX/posY with no limits and adds 1 to timer; move calls it after
     * changing the offset so both move together.
     */
    public final void step(int direction) {
        timer++;
        int stepSize = moveSpeed;
        switch (direction) {
            case 1:
                posY -= stepSize / 2;
                break;

            case 2:
                posX += moveSpeed;
                break;

            case 3:
                posY += stepSize / 2;
                break;

            case 4:
                posX -= moveSpeed;
                break;
        }
    }

    /**
     * Tests the body box at posX + drawOffsetX and posY + drawOffsetY, bodyWidth by bodyHeight,
     * not the sprite size. Edges count as inside, and an actor with hittable false never matches.
     */
    public final boolean contains(int x, int y) {
        if (!hittable || x < posX + drawOffsetX
                || y < posY + drawOffsetY
                || x > posX + drawOffsetX + bodyWidth
                || y > posY + drawOffsetY + bodyHeight) {
            return false;
        }
        return true;
    }

    /**
     * Values 1 to 4 only set state; 5 to 8 also set the two action codes; any other value changes
     * nothing.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 1:
                state = 1;
                break;

            case 2:
                state = 2;
                break;

            case 3:
                state = 3;
                break;

            case 4:
                state = 4;
                break;

            case 5:
                state = 5;
                actionCodes[0] = 1;
                actionCodes[1] = 4;
                break;

            case 6:
                state = 6;
                actionCodes[0] = 1;
                actionCodes[1] = 2;
                break;

            case 7:
                state = 7;
                actionCodes[0] = 3;
                actionCodes[1] = 4;
                break;

            case 8:
                state = 8;
                actionCodes[0] = 3;
                actionCodes[1] = 2;
                break;
        }
    }

    /**
     * Maps actions to states: 1 to 3, 2 to 4, 3 to 1, 4 to 2, 5 to 8, 6 to 7, 7 to 6 and 8 to 5.
     * For 5 to 8 the codes are then overwritten with those of the action number's own state, so
     * action 5 ends in state 8 with codes 1 and 4, the codes of state 5.
     */
    public final void setAction(int action) {
        switch (action) {
            case 1:
                setState(3);
                break;

            case 2:
                setState(4);
                break;

            case 3:
                setState(1);
                break;

            case 4:
                setState(2);
                break;

            case 5:
                setState(8);
                actionCodes[0] = 1;
                actionCodes[1] = 4;
                break;

            case 6:
                setState(7);
                actionCodes[0] = 1;
                actionCodes[1] = 2;
                break;

            case 7:
                setState(6);
                actionCodes[0] = 3;
                actionCodes[1] = 4;
                break;

            case 8:
                setState(5);
                actionCodes[0] = 3;
                actionCodes[1] = 2;
                break;
        }
    }

    public final void clearBubble() {
        bubble = null;
        hasBubble = false;
    }

    /**
     * Only kind 0 loads an image, from eventScript first and then resourceLoader, and restarts
     * timer. Every kind sets hasBubble, so other kinds reuse whatever bubble and duration are
     * left.
     */
    public final void showBubble(int kind, int duration) {
        switch (kind) {
            case 0:
                bubble = Util.eventScript.loadImage(imageName);
                if (bubble == null) {
                    bubble = Util.resourceLoader.loadImage(imageName);
                }
                bubbleDuration = duration;
                timer = 0;
                break;
        }
        hasBubble = true;
    }

    // Reads a big-endian unsigned 16-bit value from the actor data table
    private int readShort() {
        byte high = Util.spriteData[dataPos];
        dataPos++;
        byte low = Util.spriteData[dataPos];
        dataPos++;
        // Masking drops sign extension: bytes 0x01 and 0x2C give 300, and 0xFF 0xFF gives 65535
        // rather than -1.
        return (high & 0xFF) << 8 | low & 0xFF;
    }
}
