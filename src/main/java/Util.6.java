/*
 * Draws every frame of the game from the static gameState byte, using four switches in a row over
 * the same Graphics. The first switch is the world pass for the listed states: weather particles,
 * the scrolled map, overlays, depth-sorted actors, the spotlight mask, particle effects, the HUD
 * and the one-time win-streak messages. The second switch adds the battle menu for state 22. The
 * third draws per-state panels such as the loading bar, dialogue, skill and status sheets, the
 * battle screen, colour bars and the SMS price screens. The fourth draws full-screen states such
 * as the two-choice prompt, the typed story, the splash, the save-slot picker and the equip
 * screen. Painting also changes shared state: it advances panelDelay, fadeTick, dialog timers and
 * story counters, and it drops finished menus, so the order of the switches matters.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the shared game state that paint reads; fields are set elsewhere, and many are static, so
 * every instance sees the same actors, camera and stats.
 */
public final class Util extends BaseCanvas implements Runnable {
	static int currentKey;
	static int previousKey;
	static boolean loaded = false;
	public static boolean[] keyFlags = new boolean[5];
	/**
	 * Compared each frame against the four streakBonus thresholds below; crossing one triggers
	 * that threshold's message once.
	 */
	public static int winStreak = 0;
	public static byte streakBonusLow = 10;
	public static byte streakBonusMid = 20;
	public static byte streakBonusHigh = 30;
	public static byte streakBonusMax = 50;
	public static byte itemIconIndex = 0;
	/**
	 * These two flags are static, but bonus30Shown and bonus50Shown are instance fields, so a new
	 * Util instance would show the 30 and 50 messages again while these two stay set.
	 */
	public static boolean bonus10Shown = false;
	public static boolean bonus20Shown = false;
	boolean bonus30Shown;
	boolean bonus50Shown;
	static Image[] itemIcons;
	Image background;
	Image cheatImage;
	public static boolean showMarker = false;
	public static boolean portraitShifted = false;
	boolean showStreak = false;
	public int equipStep;
	boolean dLocked;
	/**
	 * Number of valid entries in overlayImages, overlayX and overlayY; only indices below it are
	 * drawn.
	 */
	int overlayCount = 0;
	static Image[] overlayImages = new Image[((Util) null).overlayCapacity];
	static int[] overlayX = new int[((Util) null).overlayCapacity];
	static int[] overlayY = new int[((Util) null).overlayCapacity];
	int mapOffsetX;
	int mapOffsetY;
	/**
	 * Selects which branches of each switch in paint run; the same value can match cases in
	 * several switches in one frame.
	 */
	static byte gameState;
	/**
	 * Added to dialogElapsed on each battle-screen paint, so a timed dialog's duration is measured
	 * in these units, not in paint calls.
	 */
	public static int frameCount;
	static Image digitFont;
	static Image arrowImage;
	Image cornerImage;
	Image buttonBgImage;
	Image pointerImage;
	Image splashImage;
	Image menuBackground;
	Image[] buttonImages = new Image[4];
	Image[][] iconSets = new Image[3][1];
	/**
	 * Drives per-frame cadence: weather spawns when it is a multiple of 8, and the fade flash
	 * fills white on odd values.
	 */
	int frameTick;
	static int colorRed = 16711680;
	static int colorWhite = 16777215;
	static int colorBlack = 0;
	static int colorYellow = 16776960;
	/**
	 * Lets a state know where it came from; for example, states 22 and 23 draw the world only when
	 * this is 16, and the battle screen for state 23 only when this is 19.
	 */
	byte previousState;
	static Actor player;
	/**
	 * Drawn back to front by bottom edge each frame through a separate index array, so the list
	 * itself is never reordered by paint.
	 */
	static ObjectList actorList = new ObjectList(30);
	/**
	 * Indexed by selectedActor to get the name and type shown on the skill and status panels.
	 */
	static ObjectList actionSprites = new ObjectList(3);
	public static int cameraX;
	public static int cameraY;
	boolean fighting;
	/**
	 * Animation counter used modulo small numbers for bobbing pointers and markers; the story
	 * screen resets it to 0 while text is typing.
	 */
	public static int animTick;
	public static Random random = new Random();
	boolean spotlight;
	int statPoints = 30;
	public int selectedActor = 0;
	/**
	 * The stat arrays have length 3 and are indexed by an actor's type, so a type must be 0, 1 or
	 * 2.
	 */
	int[] attack = new int[3];
	int[] level = new int[3];
	static int[] hp = new int[3];
	static int[] maxHp = new int[3];
	static int[] mp = new int[3];
	static int[] maxMp = new int[3];
	static int[] experience = new int[3];
	int[] defense = new int[3];
	int[] agility = new int[3];
	MenuBox equipMenu;
	MenuBox colorMenu;
	MenuBox battleMenu;
	MenuBox aboutButton;
	MenuBox buyMenu;
	MenuBox dialogMenu;
	MenuBox battleMenu2;
	MenuBox infoMenu;
	MenuBox confirmMenu;
	MenuBox confirmButton;
	MenuBox cancelButton;
	MenuBox armorMenu;
	MenuBox infoMenu2;
	MenuBox skillMenu;
	MenuBox equipButton;
	MenuBox saveSlotMenu;
	MenuBox mapPanel;
	MenuBox downButton;
	MenuBox dialogMenu2;
	MenuBox helpMenu;
	MenuBox messagePanel;
	static String[] dialogLines;
	String speakerName;
	int arrowOffset;
	/**
	 * A positive value makes the battle-screen dialog close itself once dialogElapsed reaches it;
	 * with zero or less, the state-14/37 dialog shows its continue arrow instead.
	 */
	int dialogDuration;
	int dialogElapsed;
	/**
	 * First line of dialogLines shown in the bottom dialogue panel; at most two lines from here
	 * are drawn.
	 */
	int dialogLineIndex = 0;
	boolean dialogBlackout;
	static String[] pendingDialog;
	String hudText;
	/**
	 * Progress measured against loadTotal; the loading bar and icon are scaled from this ratio and
	 * clamped.
	 */
	private static int loadProgress;
	private static ObjectList loadQueue;
	int mapWidth;
	int mapHeight;
	Image battleImage;
	public int battleBgColor;
	public ObjectList effectList = new ObjectList(20);
	public boolean showMap = false;
	/**
	 * Alpha byte for the story fade-out overlay, shifted into the top 8 bits of an ARGB colour.
	 */
	public byte fadeAlpha;
	public boolean storyActive = false;
	public int storyPage;
	/**
	 * Counts paint calls since a panel opened; while it is 0 or 1, several panels show a
	 * placeholder or nothing, and the real content appears from the third frame on.
	 */
	public int panelDelay;
	public String[] storyPages;
	/**
	 * Per-page count of characters already typed on the story screen; storyPage is 1-based into
	 * this and storyPages.
	 */
	public int[] storyCharCounts;
	public Image storyBuffer;
	public int storyLine;
	public int storyColumn;
	public int storyWait;
	public int storyScroll;
	public int fadeDuration;
	public int fadeTick;
	boolean fading;
	/**
	 * Both are in tenths; the on-screen countdown divides their difference by 10.
	 */
	public int timeLimit;
	public int timeElapsed;
	boolean timerVisible;
	public int battleMode;
	public int loadTotal;
	/**
	 * 0 disables weather; 1 and 2 pick two different particle spawn patterns.
	 */
	public int weatherType;
	public int particleCount;
	public Image[] particleImages;
	public int storyPause;
	public int dialogMode;
	MenuBox dialogBox;

	  /**
	   * Draws one frame; all decisions come from gameState, previousState and the non-null menu
	   * boxes, and several branches return early so later switches never run for those states.
	   */
	  public final void paint(Graphics graphics) {
		      graphics.setFont(BaseCanvas.font);
		      // These states share the world pass; states 22 and 23 appear here but are further
		      // gated by previousState.
		      switch(gameState) {
		      case 11:
		      case 12:
		      case 14:
		      case 15:
		      case 16:
		      case 18:
		      case 20:
		      case 22:
		      case 23:
		      case 37:
		      case 75:
		      case 117:
		      case 119:
		      case 120:
		      case 121:
		      case 122:
		      case 124:
		      case 125:
		      case 126:
		      case 127:
		         // Every 8th frame while weather is on, a new ParticleSystem with particleCount
		         // particles is built and appended to effectList, which paints it later in this
		         // pass.
		         if(this.weatherType > 0 && this.frameTick % 8 == 0) {
		            int spawnX = 0;
		            int spawnY = 0;
		            if(this.weatherType == 1) {
		               ParticleSystem particles = new ParticleSystem(this.particleImages, this.particleCount, 0);

		               for(int p = 0; p < this.particleCount; p++) {
		                  // Start x is usually on screen; side is 0..3, so about a quarter of
		                  // particles start up to 64 px left of the screen and a quarter start up
		                  // to 64 px past the right edge, e.g. width 240 with a roll of 10 gives x
		                  // = 250.
		                  int x = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
		                  int side;
		                  // some particles start off-screen to the left or right
		                  if((side = Math.abs(random.nextInt() % 4)) == 0) {
		                     x = -1 * Math.abs(random.nextInt() % 64);
		                  } else if(side == 3) {
		                     x = Math.abs(random.nextInt() % 64) + BaseCanvas.screenWidth;
		                  }

		                  // Pattern 1: random() % 30 ranges -29..29, so start y is -59..-1 above
		                  // the screen; the third value is always -1..-3, and the fifth is fixed
		                  // at 8.
		                  particles.addParticle(p, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, BaseCanvas.screenHeight / 2);
		               }

		               this.effectList.add(particles);
		            } else if(this.weatherType == 2) {
		               ParticleSystem particles = new ParticleSystem(this.particleImages, this.particleCount, 0);

		               for(int p = 0; p < this.particleCount; p++) {
		                  int x = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
		                  int side;
		                  if((side = Math.abs(random.nextInt() % 4)) == 0) {
		                     x = -1 * Math.abs(random.nextInt() % 64);
		                  } else if(side == 3) {
		                     x = Math.abs(random.nextInt() % 64) + BaseCanvas.screenWidth;
		                  }

		                  // Pattern 2: start y is -29..0, the third value is -2..2 so it can drift
		                  // either way, and the fifth alternates 4 and 3 by particle index.
		                  particles.addParticle(p, x, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - p % 2, BaseCanvas.screenHeight / 2);
		               }

		               this.effectList.add(particles);
		            }
		         }

		         // Precedence makes this (not 23 and not 22) or previousState == 16, so 22 and 23
		         // reuse the world view only when entered from 16.
		         if(gameState != 23 && gameState != 22 || this.previousState == 16) {
		            // Any exception while drawing the map, actors or effects leaves the rest of
		            // that block undrawn for this frame, and the HUD below still runs.
		            try {
		               // With no map size set, the screen is not cleared and no actors are drawn;
		               // only effects and the HUD follow.
		               if(this.mapWidth != 0 && this.mapHeight != 0 && gameState != 9) {
		                  graphics.setColor(0);
		                  graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		                  // Scrolling is updated before paintMap so the map, overlays and actors
		                  // in this frame use the same camera position.
		                  this.updateScroll();
		                  this.paintMap(graphics);

		                  // Overlays are stored in map coordinates and shifted by the current map
		                  // offset so they scroll with the map.
		                  for(int n = 0; n < this.overlayCount; n++) {
		                     BaseCanvas.drawImage(graphics, overlayImages[n], overlayX[n] + this.mapOffsetX, overlayY[n] + this.mapOffsetY);
		                  }

		                  // While fading, every odd frameTick the whole scene is covered in white,
		                  // giving a flash that lasts fadeDuration paints; actors are drawn on top
		                  // of it.
		                  if(this.fading && this.fadeTick < this.fadeDuration) {
		                     if(this.frameTick % 2 == 1) {
		                        graphics.setColor(colorWhite);
		                        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		                     }

		                     this.fadeTick++;
		                  }

		                  // Depth is each actor's bottom edge (posY + height), so an actor
		                  // standing lower on the screen is drawn later and appears in front.
		                  int[] depths = new int[actorList.size];
		                  int[] order = new int[actorList.size];

		                  for(int n = 0; n < depths.length; n++) {
		                     depths[n] = ((Actor)actorList.get(n)).posY + ((Actor)actorList.get(n)).height;
		                     order[n] = n;
		                  }

		                  // selection sort so actors further down are drawn on top
		                  for(int n = 0; n < actorList.size - 1; n++) {
		                     int minDepth = depths[n];
		                     int minIndex = order[n];
		                     int minPos = n;

		                     for(int m = n + 1; m < actorList.size; m++) {
		                        if(depths[m] < minDepth) {
		                           minDepth = depths[m];
		                           minIndex = order[m];
		                           minPos = m;
		                        }
		                     }

		                     depths[minPos] = depths[n];
		                     depths[n] = minDepth;
		                     order[minPos] = order[n];
		                     order[n] = minIndex;
		                  }

		                  for(int n = 0; n < order.length; n++) {
		                     Actor actor;
		                     // Only hittable, on-screen actors are drawn; drawCount grows for
		                     // types 1 and 2 on every such draw, and for type 0 only in battleMode
		                     // 2.
		                     if((actor = (Actor)actorList.get(order[n])).hittable && isOnScreen(actor)) {
		                        actor.drawAnimated(graphics, cameraX, cameraY);
		                        if(actor.type == 0 && this.battleMode == 2 || actor.type == 1 || actor.type == 2) {
		                           actor.drawCount++;
		                        }
		                     }
		                  }

		                  // black out everything except a 64x64 window around the player
		                  if(this.spotlight) {
		                     int left = player.offsetX + player.width / 2 - 32;
		                     int top = player.offsetY + player.height / 2 - 32;
		                     graphics.setColor(0);
		                     graphics.fillRect(0, 0, BaseCanvas.screenWidth, top);
		                     graphics.fillRect(0, top + 64, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		                     graphics.fillRect(0, top, left, 64);
		                     graphics.fillRect(left + 64, top, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		                     // One corner image is drawn at all four corners of the window,
		                     // mirrored or rotated so each faces inward.
		                     BaseCanvas.drawImage(graphics, this.cornerImage, left, top);
		                     BaseCanvas.drawImage(graphics, this.cornerImage, left + (64 - this.cornerImage.getWidth()), top, BaseCanvas.transMirror);
		                     BaseCanvas.drawImage(graphics, this.cornerImage, left + (64 - this.cornerImage.getWidth()), top + (64 - this.cornerImage.getHeight()), BaseCanvas.transRotate180);
		                     BaseCanvas.drawImage(graphics, this.cornerImage, left, top + (64 - this.cornerImage.getHeight()), BaseCanvas.transMirrorRotate180);
		                  }
		               }

		               // Effects are painted after the actors and the spotlight, so particles stay
		               // visible over the darkened area.
		               for(int n = 0; n < this.effectList.size; n++) {
		                  ((ParticleSystem)this.effectList.get(n)).paint(graphics);
		               }
		            } catch (Exception ignored) {
		            }

		            if(this.aboutButton != null && gameState == 16) {
		               this.aboutButton.paint(graphics);
		               // Side images are placed just outside the about box's left and right edges,
		               // 15 px below its top.
		               BaseCanvas.drawImage(graphics, this.buttonBgImage, this.aboutButton.originX - 5, this.aboutButton.originY + 15);
		               BaseCanvas.drawImage(graphics, this.buttonBgImage, this.aboutButton.originX + this.aboutButton.getBoxWidth() - 1, this.aboutButton.originY + 15, BaseCanvas.transMirror);
		            }

		            if(this.infoMenu2 != null) {
		               // For the first two frames a small 20x20 centred panel stands in for the
		               // info panel, and the break skips the rest of this case, so the HUD, timer
		               // and streak messages are not drawn in those frames.
		               if(this.panelDelay <= 1) {
		                  this.drawPanel(graphics, (BaseCanvas.screenWidth - 20) / 2, (BaseCanvas.screenHeight - 20) / 2, 20, 20, true);
		                  this.panelDelay++;
		                  break;
		               }

		               this.drawInfoPanel(graphics);
		            }

		            graphics.setColor(0, 0, 0);
		            if(this.hudText != null) {
		               // The text is right-aligned on the assumption of 16 px per character, e.g.
		               // a 3-character string starts at screenWidth - 50.
		               drawOutlinedText(graphics, this.hudText, BaseCanvas.screenWidth - this.hudText.length() * 16 - 2, 2, 0, 16776960);
		            }

		            if(showMarker && gameState != 15) {
		               // The marker bobs 0..4 px above the player through animTick % 5.
		               BaseCanvas.drawImage(graphics, this.background, player.offsetX + 1, player.offsetY - 3 + animTick % 5);
		            }

		            if(this.timerVisible) {
		               graphics.setColor(colorWhite);
		               // Remaining time is shown in whole units; e.g. timeLimit 600 and
		               // timeElapsed 150 show 45.
		               graphics.drawString("\u5269\u4f59\u65f6\u95f4\uff1a" + (this.timeLimit - this.timeElapsed) / 10, 130, 300, 20);
		            }

		            // Each threshold message is queued once, when the streak first reaches it; a
		            // streak that jumps past several thresholds queues all of them in one frame.
		            if(winStreak >= streakBonusLow && !bonus10Shown) {
		               this.showMessage("\u8fde\u80dc10\u6b21\uff0c\u4ee5\u540e\u5f97\u5230\u7ecf\u9a8c\u503c\u4e3a1.5\u500d\uff01", 3000);
		               bonus10Shown = true;
		            }

		            if(winStreak >= streakBonusMid && !bonus20Shown) {
		               this.showMessage("\u8fde\u80dc20\u6b21\uff0c\u4ee5\u540e\u5f97\u5230\u7ecf\u9a8c\u503c\u4e3a2\u500d\uff01", 3000);
		               bonus20Shown = true;
		            }

		            if(winStreak >= streakBonusHigh && !this.bonus30Shown) {
		               this.showMessage("\u8fde\u80dc\u5df2\u8fbe30\u6b21\uff0c\u73b0\u5728\u5f00\u59cb\u60a8\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u53d8\u4e3a\u5e73\u65f63\u500d\uff01", 3000);
		               this.bonus30Shown = true;
		            }

		            if(winStreak >= streakBonusMax && !this.bonus50Shown) {
		               this.showMessage("\u8fde\u80dc\u5df2\u8fbe50\u6b21\uff0c\u73b0\u5728\u5f00\u59cb\u60a8\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u53d8\u4e3a\u5e73\u65f65\u500d\uff01", 3000);
		               this.bonus50Shown = true;
		            }

		            BaseCanvas.drawImage(graphics, this.cheatImage, 5, 5);
		            // Values 0..2 pick the item icon drawn over the cheat image; any other value
		            // draws none.
		            if(itemIconIndex == 0) {
		               BaseCanvas.drawImage(graphics, itemIcons[0], 6, 6);
		               break;
		            }

		            if(itemIconIndex == 1) {
		               BaseCanvas.drawImage(graphics, itemIcons[1], 6, 6);
		               break;
		            }

		            if(itemIconIndex == 2) {
		               BaseCanvas.drawImage(graphics, itemIcons[2], 6, 6);
		            }
		         }
		         break;
		      // Wraps the message to the screen width and centres it vertically with a 22 px line
		      // pitch; e.g. 4 lines on displayHeight 320 start at y 116.
		      case 123: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.displayHeight);
		         String[] lines = wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n", BaseCanvas.screenWidth);

		         for(int n = 0; n < lines.length; n++) {
		            drawOutlinedText(graphics, lines[n], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(lines[n])) / 2, (BaseCanvas.displayHeight - lines.length * 22) / 2 + n * 22, 16776960, 0);
		         }

		         break;
		      }
		      default:
		         break;
		      }

		      // In state 22 the battle menu is drawn over whatever the world pass left; battleMenu
		      // must be set before this state is entered.
		      switch(gameState) {
		      case 22:
		         this.battleMenu.paint(graphics);
		         break;
		      default:
		         break;
		      }

		      switch(gameState) {
		      // The early return when loadTotal is 0 or less avoids dividing by it below and also
		      // skips the last switch.
		      case 9: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		         if(this.loadTotal <= 0) {
		            return;
		         }

		         graphics.setColor(16768000);
		         int unusedOffset = 0;
		         int barWidth;
		         // Bar width scales progress to 115 px and is clamped; e.g. 3 of 6 gives 57.
		         if((barWidth = loadProgress * 115 / this.loadTotal) > 115) {
		            barWidth = 115;
		         }

		         // The filled bar and the moving icon show only while loadQueue exists; the frame
		         // panel is drawn either way.
		         if(loadQueue != null) {
		            graphics.fillRect(BaseCanvas.panelX + 6, BaseCanvas.panelY + BaseCanvas.screenHeight / 2, barWidth, 12);
		         }

		         this.drawPanel(graphics, BaseCanvas.panelX + 4, BaseCanvas.panelY + BaseCanvas.screenHeight / 2, 120, 13, false);
		         int frame = animTick % 3;
		         int iconX;
		         // The icon slides 0..120 px across the bar, on the same ratio but a slightly
		         // wider range than the fill.
		         if((iconX = loadProgress * 120 / this.loadTotal) > 120) {
		            iconX = 120;
		         }

		         if(loadQueue != null && this.iconSets[0][frame] != null) {
		            BaseCanvas.drawImage(graphics, this.iconSets[0][frame], BaseCanvas.panelX + iconX, BaseCanvas.panelY + BaseCanvas.screenHeight / 2 - 45, BaseCanvas.transMirror);
		         }
		         break;
		      }
		      case 12: {
		         // A negative index means no actor has that name; the name tab then has no
		         // portrait and starts the text at x 11.
		         int speakerIndex = findActorIndex(this.speakerName);
		         int portraitWidth = 0;
		         Actor speaker = null;
		         if(speakerIndex >= 0) {
		            portraitWidth = (speaker = this.actorAt(speakerIndex)).width;
		         }

		         this.drawPanel(graphics, 2, BaseCanvas.screenHeight - 56, BaseCanvas.screenWidth - 4, 47, true);
		         // The name tab is sized to the name's width plus the portrait width plus 14 px of
		         // padding.
		         this.drawPanel(graphics, 2, BaseCanvas.screenHeight - 80, textWidth(this.speakerName, BaseCanvas.font) + portraitWidth + 14, 25, true);
		         if(speakerIndex >= 0) {
		            // Clipping to the speaker's width and 18 px high shows only the top strip of
		            // its first frame as a portrait; the full clip is restored afterwards so later
		            // drawing is not cut off.
		            graphics.setClip(6, BaseCanvas.screenHeight - 76, speaker.width, 18);
		            int frame;
		            if((frame = 0 * speaker.frameSpeed) >= speaker.frames.length) {
		               frame = speaker.frames.length - 1;
		            }

		            // A type-0 speaker is drawn 10 px further left when portraitShifted is set,
		            // changing which part of its frame falls inside the clip.
		            if(speaker.type == 0 && portraitShifted) {
		               BaseCanvas.drawImage(graphics, speaker.frames[frame], -4, BaseCanvas.screenHeight - 76);
		               graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		            } else {
		               BaseCanvas.drawImage(graphics, speaker.frames[frame], 6, BaseCanvas.screenHeight - 76);
		               graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		            }
		         }

		         drawOutlinedText(graphics, this.speakerName, 8 + portraitWidth + 3, BaseCanvas.screenHeight - 78, 0, colorWhite);
		         int shown = 0;

		         // Shows up to two lines starting at dialogLineIndex, 18 px apart; advancing that
		         // index scrolls the text.
		         for(int line = this.dialogLineIndex; line < dialogLines.length; line++) {
		            drawOutlinedText(graphics, dialogLines[line], 9, BaseCanvas.screenHeight - 67 + 17 + (line - this.dialogLineIndex) * 18, 0, colorWhite);
		            if(++shown >= 2) {
		               break;
		            }
		         }

		         // arrowOffset lets other code bob the continue arrow vertically.
		         BaseCanvas.drawImage(graphics, arrowImage, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 17 + this.arrowOffset);
		         break;
		      }
		      case 14:
		      case 37:
		         // Skipped when coming from state 126; the name tab and icon row appear only once
		         // animStep reaches 3.
		         if(this.skillMenu != null && this.previousState != 126) {
		            this.skillMenu.paint(graphics);
		            if(this.skillMenu.animStep >= 3) {
		               int menuX = this.skillMenu.originX;
		               int menuY = this.skillMenu.originY;
		               String name = ((Actor)actionSprites.get(this.selectedActor)).typeName;
		               this.drawPanel(graphics, menuX, menuY - 25, BaseCanvas.font.stringWidth(name) + 4, 24, true);
		               drawOutlinedText(graphics, name, menuX + 2, menuY - 22, colorRed, colorWhite);

		               for(int n = 0; n < this.iconSets[1].length; n++) {
		                  if(n == this.selectedActor) {
		                     // The selected icon gets a frame; icons are spaced by their own width
		                     // plus 4 px, so the frame uses the same step.
		                     this.drawPanel(graphics, this.skillMenu.originX + n * (this.iconSets[1][n].getWidth() + 4) + 3, this.skillMenu.originY + 3, this.iconSets[1][n].getWidth() + 3, this.iconSets[1][n].getHeight() + 4, false);
		                  }

		                  BaseCanvas.drawImage(graphics, this.iconSets[1][n], this.skillMenu.originX + n * (this.iconSets[1][n].getWidth() + 4) + 5, this.skillMenu.originY + 4);
		               }
		            }
		         }

		         if(this.dialogMenu != null) {
		            // dialogBlackout blanks everything drawn so far, leaving only the dialog box
		            // on black.
		            if(this.dialogBlackout) {
		               graphics.setColor(0);
		               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		            }

		            // In mode 0 the dialog shows only while pendingDialog has entries, so
		            // pendingDialog must be non-null then; any positive mode always shows it.
		            if(this.dialogMode == 0 && pendingDialog.length > 0 || this.dialogMode > 0) {
		               this.dialogMenu.paint(graphics);
		               if(this.dialogDuration <= 0 && this.dialogMenu.animStep > 2) {
		                  BaseCanvas.drawImage(graphics, arrowImage, this.dialogMenu.originX + this.dialogMenu.getBoxWidth() - 10, this.dialogMenu.originY + this.dialogMenu.getBoxHeight() - 18 + animTick % 3);
		               }
		            }
		         }
		         break;
		      case 18:
		         if(this.buyMenu != null) {
		            this.buyMenu.paint(graphics);
		         }
		         break;
		      case 19:
		      case 23:
		      case 32:
		      case 38:
		         // States 19, 32 and 38 always show the battle screen; 23 shows it only when
		         // previousState is 19.
		         if(gameState == 19 || gameState == 32 || gameState == 38 || this.previousState == 19 && (gameState == 23 || gameState == 22)) {
		            BaseCanvas.fillColorRect(graphics, this.battleBgColor, 0, 0, this.battleImage.getWidth(), this.battleImage.getHeight(), true);
		            this.drawBattle(graphics);
		            if(this.showMap && this.mapPanel != null) {
		               this.mapPanel.paint(graphics);
		            }

		            if(this.battleMenu2 != null) {
		               // Whenever the second battle menu is visible, fighting is cleared on every
		               // frame.
		               this.fighting = false;
		               this.battleMenu2.paint(graphics);
		            }

		            if(this.skillMenu != null) {
		               this.skillMenu.paint(graphics);
		            }

		            // Unlike the world pass, the battle screen draws no placeholder during the
		            // first two frames; the info panel just appears on the third.
		            if(this.infoMenu2 != null) {
		               if(this.panelDelay <= 1) {
		                  this.panelDelay++;
		               } else {
		                  this.drawInfoPanel(graphics);
		               }
		            }

		            if(this.dialogMenu != null) {
		               this.dialogMenu.paint(graphics);
		               // Timed dialogs close on their own: e.g. duration 3000 with frameCount 100
		               // closes after 30 paints, after which the menu that opened them is
		               // reactivated based on previousState.
		               this.dialogElapsed += frameCount;
		               if(this.dialogElapsed >= this.dialogDuration) {
		                  this.dialogElapsed = 0;
		                  this.dialogMenu = null;
		                  System.gc();
		                  if(this.previousState == 19 && this.battleMenu2 != null) {
		                     this.battleMenu2.activate();
		                  }

		                  if(this.previousState == 32 && this.skillMenu != null) {
		                     this.skillMenu.activate();
		                  }
		               }
		            }

		            if(this.infoMenu != null) {
		               this.infoMenu.paint(graphics);
		            }
		         }

		         // The streak count and the shop hint are drawn only in state 19, on top of the
		         // battle screen.
		         if(this.showStreak && gameState == 19) {
		            graphics.setColor(255, 255, 255);
		            graphics.drawString("\u8fde\u80dc\uff1a" + winStreak, 140, 3, 20);
		         }

		         if(gameState == 19) {
		            drawOutlinedText(graphics, "\u6309#\u952e\u8d2d\u4e70\u9053\u5177", 2, 2, 0, 16776960);
		         }
		         break;
		      case 20: {
		         // Same two-frame placeholder as the info panel; the break skips the whole status
		         // sheet for those frames.
		         if(this.panelDelay <= 1) {
		            this.drawPanel(graphics, (BaseCanvas.screenWidth - 20) / 2, (BaseCanvas.screenHeight - 20) / 2, 20, 20, true);
		            this.panelDelay++;
		            break;
		         }

		         int savedPanelY = BaseCanvas.panelY;
		         // panelY is moved up 10 px only for the sheet and restored before equipMenu
		         // paints, so the equip menu and later frames use the unshifted value.
		         BaseCanvas.panelY -= 10;
		         this.drawPanel(graphics, BaseCanvas.panelX, BaseCanvas.panelY, 128, 126, true);

		         // Icons sit 20 px apart, and the selected one is framed 2 px larger on each side.
		         for(int n = 0; n < this.iconSets[1].length; n++) {
		            if(n == this.selectedActor) {
		               this.drawPanel(graphics, BaseCanvas.panelX + 7 + n * 20 - 2, BaseCanvas.panelY + 7 - 2, this.iconSets[1][n].getWidth() + 4, this.iconSets[1][n].getHeight() + 4, false);
		            }

		            BaseCanvas.drawImage(graphics, this.iconSets[1][n], BaseCanvas.panelX + 7 + n * 20, BaseCanvas.panelY + 7);
		         }

		         BaseCanvas.drawImage(graphics, this.buttonImages[1], BaseCanvas.panelX + 7, BaseCanvas.panelY + 28);
		         BaseCanvas.drawImage(graphics, this.buttonImages[2], BaseCanvas.panelX + 7, BaseCanvas.panelY + 40);
		         drawOutlinedText(graphics, ((Actor)actionSprites.get(this.selectedActor)).typeName, BaseCanvas.panelX + 76, BaseCanvas.panelY + 5, colorRed, colorWhite);
		         BaseCanvas.drawImage(graphics, this.buttonImages[3], BaseCanvas.panelX + 60, BaseCanvas.panelY + 23);
		         this.armorMenu.paint(graphics);
		         BaseCanvas.drawDigits(graphics, digitFont, "" + this.statPoints, BaseCanvas.panelX + 23, BaseCanvas.panelY + 28, 6, 0);
		         // All stats come from the arrays at the selected sprite's type, so the sheet
		         // shows per-type values, not per-actor ones.
		         byte type = ((Actor)actionSprites.get(this.selectedActor)).type;
		         BaseCanvas.drawDigits(graphics, digitFont, "" + this.level[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, "" + this.attack[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 12, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, "" + this.defense[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 24, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, "" + this.agility[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 36, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, "" + experience[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 48, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, hp[type] + "/" + maxHp[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 60, 6, 0);
		         BaseCanvas.drawDigits(graphics, digitFont, mp[type] + "/" + maxMp[type], BaseCanvas.panelX + 29, BaseCanvas.panelY + 42 + 72, 6, 0);
		         BaseCanvas.panelY = savedPanelY;
		         if(this.equipMenu != null) {
		            this.equipMenu.paint(graphics);
		         }

		         // When equipStep reaches 25, the equip menu is released and dLocked is cleared,
		         // whether or not a menu was still open.
		         if(this.equipStep == 25) {
		            if(this.equipMenu != null) {
		               this.equipMenu = null;
		               System.gc();
		            }

		            this.dLocked = false;
		         }
		         break;
		      }
		      case 75:
		         // colorMenu must be non-null in state 75; it is painted on every frame, and the
		         // colour bars follow from the third frame on.
		         this.colorMenu.paint(graphics);
		         if(this.panelDelay <= 1) {
		            this.panelDelay++;
		            break;
		         }

		         this.drawColorBars(graphics, BaseCanvas.screenWidth / 2 - 10, BaseCanvas.screenHeight / 2 - 48);
		         break;
		      case 117:
		         if(this.messagePanel != null) {
		            this.messagePanel.paint(graphics);
		         }
		         break;
		      case 119:
		         // The SMS price lines sit in the bottom 35 px in yellow, and the same pair is
		         // repeated for states 122, 124, 126 and 127 before their own menu.
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, BaseCanvas.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, BaseCanvas.screenHeight - 20, 0, 16776960);
		         if(this.dialogBox != null) {
		            this.dialogBox.paint(graphics);
		         }
		         break;
		      case 120:
		         if(this.cancelButton != null) {
		            this.cancelButton.paint(graphics);
		         }
		         break;
		      case 121:
		         if(this.confirmButton != null) {
		            this.confirmButton.paint(graphics);
		         }
		         break;
		      case 122:
		      case 127:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, BaseCanvas.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, BaseCanvas.screenHeight - 20, 0, 16776960);
		         if(this.confirmMenu != null) {
		            this.confirmMenu.paint(graphics);
		         }
		         break;
		      case 124:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, BaseCanvas.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, BaseCanvas.screenHeight - 20, 0, 16776960);
		         if(this.downButton != null) {
		            this.downButton.paint(graphics);
		         }
		         break;
		      case 125:
		         if(this.dialogMenu2 != null) {
		            this.dialogMenu2.paint(graphics);
		         }
		         break;
		      case 126:
		         drawOutlinedText(graphics, "\u6bcf\u6761\u77ed\u4fe1\u6536\u8d39" + SmsConfig.price, 0, BaseCanvas.screenHeight - 35, 0, 16776960);
		         drawOutlinedText(graphics, "\u4e0d\u542b\u4fe1\u606f\u8d39", 0, BaseCanvas.screenHeight - 20, 0, 16776960);
		         if(this.helpMenu != null) {
		            this.helpMenu.paint(graphics);
		         }
		         break;
		      default:
		         break;
		      }

		      // Full-screen states; some return here, which only ends the frame since this is the
		      // last switch.
		      switch(gameState) {
		      case -126:
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		         graphics.setColor(colorWhite);
		         // The question is centred 30 px above mid-screen, and the two choices sit in the
		         // bottom-left and bottom-right corners.
		         graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) / 2, (BaseCanvas.screenHeight >> 1) - 30, 20);
		         graphics.drawString("\u662f", 5, BaseCanvas.screenHeight - 30, 20);
		         graphics.drawString("\u5426", BaseCanvas.screenWidth - 20, BaseCanvas.screenHeight - 30, 20);
		         return;
		      case 10: {
		         graphics.setColor(0);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		         // Without a story buffer the screen stays black.
		         if(this.storyBuffer == null) {
		            return;
		         }

		         Graphics bufferGraphics = this.storyBuffer.getGraphics();
		         if(this.storyActive) {
		            // story text is typed out one character per frame, 8 characters per line
		            if(this.storyPages != null && this.storyPage <= this.storyPages.length && this.storyPages[this.storyPage - 1] != null && this.storyCharCounts[this.storyPage - 1] < this.storyPages[this.storyPage - 1].length()) {
		               this.storyLine = this.storyCharCounts[this.storyPage - 1] / 8;
		               this.storyColumn = this.storyCharCounts[this.storyPage - 1] % 8;
		               if(this.storyLine > 4 && this.storyColumn == 0) {
		                  if(this.storyPause < 7) {
		                     this.storyPause++;
		                     animTick = 0;
		                     graphics.drawImage(this.storyBuffer, 0, 0, 20);
		                     return;
		                  }

		                  this.storyPause = 0;
		                  this.storyScroll++;
		               }

		               bufferGraphics.setColor(0);
		               // The buffer is rebuilt from scratch each step: splash at y 50, then text
		               // clipped to y 90 and below so scrolled lines vanish under the splash area.
		               bufferGraphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		               if(this.splashImage != null) {
		                  bufferGraphics.drawImage(this.splashImage, (BaseCanvas.screenWidth - this.splashImage.getWidth()) / 2, 50, 20);
		               }

		               bufferGraphics.setColor(colorRed);
		               bufferGraphics.setFont(BaseCanvas.font);
		               bufferGraphics.setClip(0, 90, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 90);
		               this.storyLine = this.storyCharCounts[this.storyPage - 1] / 8;
		               this.storyColumn = this.storyCharCounts[this.storyPage - 1] % 8;
		               if(this.storyLine >= 0 && this.storyColumn >= 0) {
		                  // Full lines from storyScroll up to the line before the current one are
		                  // drawn 18 px apart from y 140.
		                  for(int line = this.storyScroll; line <= this.storyLine - 1; line++) {
		                     drawOutlinedText(bufferGraphics, "" + this.storyPages[this.storyPage - 1].substring(line * 8, line * 8 + 8), 57, 140 + (line - this.storyScroll) * 18, 150, colorWhite);
		                  }

		                  // The current line is drawn through column + 1 characters, so the
		                  // character just counted is visible in this frame.
		                  drawOutlinedText(bufferGraphics, "" + this.storyPages[this.storyPage - 1].substring(this.storyLine * 8, this.storyLine * 8 + this.storyColumn + 1), 57, 140 + (this.storyLine - this.storyScroll) * 18, 150, colorWhite);
		               }

		               animTick = 0;
		               // One character is typed per paint, and animTick is held at 0 while typing.
		               this.storyCharCounts[this.storyPage - 1]++;
		            }

		            if(this.storyBuffer != null) {
		               graphics.drawImage(this.storyBuffer, 0, 0, 20);
		               if(this.storyPage <= this.storyPages.length && this.storyCharCounts[this.storyPage - 1] < this.storyPages[this.storyPage - 1].length() - 1) {
		                  // Only the second pass draws: it writes the current line into the buffer
		                  // after the buffer is shown, so it appears on the next frame.
		                  for(int pass = 0; pass < 2; pass++) {
		                     if(pass == 1) {
		                        int start = 0;
		                        if(this.storyLine > 0) {
		                           start = this.storyLine * 8;
		                        }

		                        drawOutlinedText(bufferGraphics, "" + this.storyPages[this.storyPage - 1].substring(start, this.storyLine * 8 + this.storyColumn + 1), 57, 140 + (this.storyLine - this.storyScroll) * 18, 150, colorWhite);
		                     }
		                  }
		               }
		            }

		            // Once a page is fully typed, storyWait counts frames; after 20 * storyPage of
		            // them (e.g. 40 on page 2) a white overlay starts fading in.
		            if(this.storyCharCounts[this.storyPage - 1] >= this.storyPages[this.storyPage - 1].length()) {
		               this.storyWait++;
		               if(this.storyWait >= 20 * this.storyPage) {
		                  // fadeAlpha is a byte stepping by 8, e.g. from 0 to 120, then it wraps
		                  // to -128 and climbs; when it reaches -8 it is pinned at -1. As an alpha
		                  // byte, -1 is 0xFF, so the overlay ends fully opaque.
		                  if(this.fadeAlpha > -10 && this.fadeAlpha < 0) {
		                     this.fadeAlpha = -1;
		                  } else {
		                     this.fadeAlpha += 8;
		                  }

		                  // Shifting the byte left 24 and OR-ing in white gives an ARGB colour;
		                  // e.g. 8 gives 0x08FFFFFF and -1 gives 0xFFFFFFFF.
		                  BaseCanvas.fillColorRect(graphics, this.fadeAlpha << 24 | 0xffffff, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
		                  return;
		               }

		               animTick = 0;
		               return;
		            }
		         }
		         break;
		      }
		      case 100:
		         graphics.setColor(colorWhite);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		         if(this.splashImage != null) {
		            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the white screen;
		            // without a splash the screen is left white.
		            graphics.drawImage(this.splashImage, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 3);
		            return;
		         }
		         break;
		      case 101: {
		         graphics.drawImage(this.menuBackground, 0, 0, 20);
		         String slotName;
		         // The selected save slot's name is centred horizontally at y 245.
		         int nameWidth = textWidth(slotName = this.saveSlotMenu.items[this.saveSlotMenu.getSelectedIndex()], BaseCanvas.font);
		         int nameX = (BaseCanvas.screenWidth - nameWidth) / 2;
		         // Pointers on either side move in opposite directions with animTick % 3, pulsing
		         // toward and away from the name.
		         BaseCanvas.drawImage(graphics, this.pointerImage, nameX - 25 + animTick % 3, 250);
		         BaseCanvas.drawImage(graphics, this.pointerImage, nameX + 5 - animTick % 3 + nameWidth, 250, BaseCanvas.transMirror);
		         // The empty slot shows a fixed yellow label instead of its name, but it is placed
		         // by the slot name's width, not the label's.
		         if(this.saveSlotMenu.getSelectedIndex() == this.saveSlotMenu.emptySlot) {
		            drawOutlinedText(graphics, "\u6ca1\u6709\u5b58\u6863", nameX, 245, 0, colorYellow);
		            return;
		         }

		         drawOutlinedText(graphics, slotName, nameX, 245, 0, colorWhite);
		         return;
		      }
		      case 102:
		         graphics.setColor(colorBlack);
		         graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		         // The equip screen is one button on black; equipButton must be non-null in state
		         // 102.
		         this.equipButton.paint(graphics);
		         break;
		      default:
		         break;
		      }
		   }
}
