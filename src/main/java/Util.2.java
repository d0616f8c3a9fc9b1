/*
 * A Runnable game screen, a Draw subclass that run() treats as a Canvas, which loads shared
 * archives, images and audio and then drives the whole game from one loop thread. The loop reads
 * screenState: values from -1 to 99 run world, scripted-scene, dialog and scroll logic, then
 * update effects, battle and defeat sequences. Higher values (100 and up) run only splash or menu
 * work and a repaint. Most state is static and shared with other code, such as key flags, stat
 * arrays and sprite lists. The loop stops when screenState becomes -10, and helper methods at the
 * end measure, outline and wrap text.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util extends Draw implements Runnable {

	static int baseX;

	static int baseY;

	public int cursorX2;

	static boolean started = false;

	static int lastX;

	static int lastY;

	/**
	 * One flag per tracked key.
	 */
	public static boolean[] keyPressed = new boolean[5];

	public static int actionCount = 0;

	public static byte moveSpeed = 10;

	public static byte maxEnergy = 50;

	public static int blinkCounter = 0;

	public static boolean soundOn = false;

	public static byte bannerIndex = 0;

	public static boolean optionOn = false;

	boolean waitingInput;

	boolean inputDone;

	public static boolean canExit = false;

	static Image icons[];

	static Image fontImages[];

	/**
	 * Cell size, in pixels, of the square glyph tiles cut from the digit sheet.
	 */
	static final int DIGIT_H = 17;

	Image buttonImage;

	/**
	 * Cell width and height used to cut the role icon sheet.
	 */
	static final int FRAME_W = 18, FRAME_H = 15;

	public static boolean isBoosted = false;

	public static boolean autoMode = false;

	public static boolean challengeMode = false;

	public static boolean autoAttack = false;

	int cursorX, cursorY;

	public static boolean cursorMoved;

	public static int pendingKey;

	int attackBonus = 1;

	static final String[] reviveMenuItems = { "即时复活", "退出游戏" };

	final static String[] buyOptions = { "购买", "说明", "返回" };

	public int messageIndex;

	boolean messageTicking;

	/**
	 * Sized by slotCount, which Draw provides.
	 */
	static int[] slotValues = new int[slotCount];

	int offsetX, offsetY;

	public static int alphaChannel = 255, redChannel = 0, greenChannel = 0,
			blueChannel = 0;

	// packed ARGB colour built from the channels above
	public static int argbColor = alphaChannel * 16777216 + redChannel * 65536
			+ greenChannel * 256 + blueChannel;

	static int[] layoutX = { 100, 81, 62, 102, 86 };

	static int[] layoutY = { 14, 34, 61, 50, 80 };

	final static String[] mainMenuItems = { "开始游戏", "读取存档", "游戏帮助",
			"关于游戏", "退出游戏" };

	/**
	 * Selects the loop branch: -10 ends the thread, -1 to 99 are in-game states, 100 shows logos,
	 * 101 and 102 are menu states.
	 */
	static byte screenState;

	/**
	 * Milliseconds per frame; run() waits until this much time has passed since each frame
	 * started.
	 */
	public static int gameSpeed;

	public static SoundPlayer audio;

	static Image[] effectImages;

	static Image adImage;

	Image alertImage;

	Image overlayImage;

	Image backgroundImage;

	int dialogChoice;

	int frameCount;

	static PackedArchive eventScript;

	static PackedArchive resourceLoader;

	byte attackType;

	boolean isPlayerTurn = true;

	static Actor playerSprite;

	static ObjectList actorList = new ObjectList(30);

	static ObjectList actionSprites = new ObjectList(3);

	static Actor[] enemyMembers;

	public static int mapOffsetX;

	public static int mapOffsetY;

	static boolean inputLocked;

	boolean battleOver;

	int activeIndex;

	public static int frameCounter2;

	boolean hasSound;

	static boolean battleActive;

	/**
	 * Sixteen rows of x, y and direction; the action sprite loop reads only rows 4, 8 and 12.
	 */
	int[][] cellValues = new int[16][3];

	/**
	 * Index 0 is drained by challenge mode; regeneration picks the index from bannerIndex.
	 */
	static int[] hpCurrent = new int[3];

	static int[] hpMax2 = new int[3];

	/**
	 * Current values, capped by the matching defenseBonus entries during regeneration.
	 */
	static int[] defenseBase = new int[3];

	static int[] defenseBonus = new int[3];

	ListMenu colorMenu;

	ListMenu aboutButton;

	ListMenu dialogMenu;

	ListMenu battleMenu2;

	ListMenu equipButton;

	ListMenu mainMenu;

	ListMenu mapPanel;

	ListMenu helpMenu;

	int animFrame2;

	int dialogDelay;

	int dialogTimer;

	boolean clearBackground;

	int offsetX2;

	int offsetY2;

	int replayLength;

	static int currentNpcId;

	int enemyX;

	int enemyY;

	int enemyHp;

	public static int gameMode;

	public int activeHeroIndex = -1;

	public ObjectList effectList = new ObjectList(20);

	public boolean inTargeting = false;

	public int previewIndex = 0;

	public boolean continueGame = true;

	public String[] hintTexts;

	public String[] loseItems;

	public boolean autoRunning = false;

	public boolean hasDialog = false;

	public String[] dialogLines2;

	public int[] dialogTimes;

	public int dialogIndex3;

	public int[] shopPrices;

	public int[][] shopStock;

	public boolean isShopOpen;

	public boolean isBuying;

	public int fuseIndex;

	public int fuseTimer;

	public boolean fuseArmed;

	public String completionMessage;

	public int[] hpTable;

	public int[] idTable;

	public int[] levelTable;

	public int lastSkillIndex;

	public int maxSkillCount;

	public int queueHead;

	public boolean isCasting;

	public Image bannerImage2;

	public int pageDelay;

	public int scrollY;

	public int dialogIndex2;

	public int dialogStep;

	boolean busy;

	public boolean confirmed;

	public int moveDelta;

	public boolean isMusicOn;

	public String bannerText;

	public boolean autoMode2;

	public boolean isEnding;

	ListMenu dialogBox;

	public int actionId;

	/**
	 * Builds the main menu screen and ends in state 101. The shared archive and audio are created
	 * only once, but the event archive is opened again on every call. Images load only while their
	 * fields are null.
	 */
	private void loadResources2() {
		overlayImage = null;
		if (resourceLoader == null) {
			resourceLoader = new PackedArchive("/co.pak");
		}
		if (audio == null) {
			audio = new SoundPlayer("/bg.o", "audio/midi", true);
		}
		eventScript = null;
		eventScript = new PackedArchive("/ma.pak");
		if (backgroundImage == null) {
			backgroundImage = eventScript.loadImage("/me.i");
		}
		if (adImage == null) {
			adImage = eventScript.loadImage("/ad.i");
		}
		if (alertImage == null) {
			alertImage = resourceLoader.loadImage("/al.i");
		}
		if (buttonImage == null) {
			buttonImage = resourceLoader.loadImage("/kuang.i");
		}
		if (fontImages == null) {
			// Splits sheets into equal cells so glyphs and icons can be drawn by index.
			fontImages = Draw.splitImage(resourceLoader.loadImage("/biao.i"),
					DIGIT_H, DIGIT_H, -1);
		}
		if (icons == null) {
			icons = Draw.splitImage(resourceLoader
					.loadImage("/role.i"), FRAME_W, FRAME_H,
					-1);
		}
		effectImages = Draw.splitImage(resourceLoader
				.loadImage("/r.i"), 8, 8, -1);
		// With the link option there are 6 slots: the loop fills 0 to 4, then slot 4 gets the link
		// name and slot 5 gets the exit item again, so exit stays last.
		String[] options = new String[mainMenuItems.length
				+ (SmsConfig.showLink ? 1 : 0)];
		for (int i = 0; i < mainMenuItems.length; i++) {
			options[i] = mainMenuItems[i];
		}
		if (SmsConfig.showLink) {
			options[options.length - 2] = SmsConfig.linkName;
			options[options.length - 1] = mainMenuItems[mainMenuItems.length - 1];
		}
		mainMenu = new ListMenu((String) null, options,
				0, 0, options.length, 1, 76);
		mainMenu.animStep = 10;
		// Without sound support the menu starts with entry 1 as its last selection.
		hasSound = hasSoundSupport();
		if (!hasSound) {
			mainMenu.lastSelected = 1;
		}
		dialogChoice = 0;
		screenState = 101;
	}

	/**
	 * Nulls menu images and the menu before gc so their memory can be freed before loadGame
	 * allocates the scene.
	 */
	private void resetScene(boolean z) {
		screenState = -1;
		backgroundImage = null;
		adImage = null;
		mainMenu = null;
		System.gc();
		loadGame(z);
	}

	/**
	 * Runs each frame of state 11; while autoMode and canExit both hold, the player frames are cut
	 * again from small.i in 10x12 cells every time.
	 */
	private static void loadSmallIcon() {
		if (autoMode && canExit) {
			playerSprite.frames = null;
			if (playerSprite.frames == null) {
				playerSprite.frames = Draw.splitImage(resourceLoader
						.loadImage("/small.i"), 10, 12, -1);
			}
		}
	}

	/**
	 * While boosted, blinkCounter climbs to 30 and then falls to 0, flipping soundOn at each end.
	 * This opens and closes the auto-step window below.
	 */
	private void updateMagic() {
		if (isBoosted) {
			if (!soundOn) {
				blinkCounter++;
				if (blinkCounter >= 30) {
					soundOn = true;
				}
			} else if (soundOn) {
				blinkCounter--;
				if (blinkCounter <= 0) {
					soundOn = false;
				}
			}
		}
		// Auto stepping runs when not boosted, or when boosted while soundOn is false. Speed is
		// raised by one only for these steps and then restored.
		if (autoAttack && !isBoosted || autoAttack && isBoosted && !soundOn) {
			int savedSpeed = playerSprite.moveSpeed;
			playerSprite.moveSpeed++;
			if (cursorX2 == 1) {
				stepUnit(7);
			} else if (cursorX2 == 3) {
				stepUnit(8);
			} else if (cursorX2 == 7) {
				stepUnit(5);
			} else if (cursorX2 == 9) {
				stepUnit(6);
			}
			playerSprite.moveSpeed = savedSpeed;
		}
		if (isBoosted) {
			// Drains one point every 10 frames; with defenseBonus[0] at 90, the boost ends once
			// defenseBase[0] reaches 30.
			if (frameCounter2 % 10 == 0) {
				defenseBase[0]--;
			}
			if (defenseBase[0] <= defenseBonus[0] / 3) {
				showSpeech("法力不够了！", 2000);
				isBoosted = false;
			}
		}
	}

	/**
	 * Same drain rule on hpCurrent[0]. When it ends, the player gets the 22x39 r0.i frames and
	 * speed 4.
	 */
	private void updateStrength() {
		if (challengeMode) {
			if (frameCounter2 % 10 == 0) {
				hpCurrent[0]--;
			}
			if (hpCurrent[0] <= hpMax2[0] / 3) {
				showSpeech("体力不够了！", 2000);
				challengeMode = false;
				playerSprite.frames = null;
				if (playerSprite.frames == null) {
					playerSprite.frames = Draw.splitImage(resourceLoader
							.loadImage("/r0.i"), 22, 39, -1);
					playerSprite.moveSpeed = 4;
				}
			}
		}
	}

	/**
	 * Called every 10th frame of state 11 and only when no mode is active. bannerIndex 0, 1 and 2
	 * raise defenseBase entries 2, 1 and 0 by one, clamped to the matching defenseBonus value.
	 */
	private static void regenerateStats() {
		if (!challengeMode && !autoMode && !isBoosted) {
			if (bannerIndex == 0) {
				defenseBase[2]++;
				if (defenseBase[2] >= defenseBonus[2])
					defenseBase[2] = defenseBonus[2];
			}
			if (bannerIndex == 1) {
				defenseBase[1]++;
				if (defenseBase[1] >= defenseBonus[1])
					defenseBase[1] = defenseBonus[1];
			}
			if (bannerIndex == 2) {
				defenseBase[0]++;
				if (defenseBase[0] >= defenseBonus[0])
					defenseBase[0] = defenseBonus[0];
			}
		}
	}

	/**
	 * Counts frames while busy; at dialogIndex2 it runs the notime.s script once and clears the
	 * flag.
	 */
	private void updateNotice() {
		if (busy) {
			dialogStep++;
			if (dialogStep >= dialogIndex2) {
				loadScript(eventScript, "/notime.s");
				busy = false;
				dialogStep = 0;
			}
		}
	}

	public final void run() {
		while (true) {
			// Stop request: release audio and effects, then leave the loop, which ends the thread.
			if (screenState == -10) {
				if (audio != null) {
					SoundPlayer.rewind();
					SoundPlayer.release();
					audio = null;
				}
				Effects.shutdown();
				return;
			}
			// Key input stored by another thread is handled here, so game state changes only on
			// the loop thread.
			if (cursorMoved) {
				handleKey(pendingKey);
				cursorMoved = false;
			}
			if (isPlayerTurn) {
				long currentTimeMillis = System.currentTimeMillis();
				if (screenState >= -1 && screenState < 100) {
					frameCount++;
					step();
					frameCounter2++;
					if (messageTicking) {
						messageIndex++;
					}
					switch (screenState) {
					case 10:
						// frameCounter2 rises by one per frame, so each dialogTimes entry is
						// matched exactly once; dialogTimes must have an entry for every line.
						if (frameCounter2 > 0 && dialogIndex3 < dialogLines2.length) {
							if (frameCounter2 == dialogTimes[dialogIndex3]) {
								loadWindowImage(
										dialogLines2[dialogIndex3],
										eventScript);
								dialogIndex3++;
								pageDelay = 0;
								scrollY = 0;
							}
						} else if (frameCounter2 > dialogTimes[dialogLines2.length - 1] + 15
								&& dialogIndex3 >= dialogLines2.length) {
							dialogIndex3 = 0;
							pageDelay = 0;
							scrollY = 0;
							overlayImage = null;
							bannerImage2 = null;
							hasDialog = false;
							System.gc();
							loadGame(false);
						}
						break;
					case 11:
						loadSmallIcon();
						updateStrength();
						updateMagic();
						updateNotice();
						if (frameCounter2 % 10 == 0) {
							regenerateStats();
						}
						if (battleActive) {
							// Post-increment: a step runs each frame while the counter before
							// increment is at most replayLength. Id 0 moves the player; other ids
							// try each action code on the found actor, push it where canMove
							// allows, then restore offsetX2 as its state.
							if (offsetY2++ <= replayLength) {
								if (currentNpcId == 0) {
									stepUnit(offsetX2);
								} else {
									Actor actor;
									(actor = findSpriteById(currentNpcId))
											.setAction(offsetX2);
									for (int k = 0; k < actor.actionCodes.length; k++) {
										actor.setAction(actor.actionCodes[k]);
										if (canMove(actor)) {
											actor.ready = true;
											pushSpriteDirection(actor,
													actor.state);
											actor.ready = false;
										}
									}
									actor.setState(offsetX2);
								}
							} else {
								autoRunning = autoMode2;
								battleActive = false;
								gameMode = 3;
								currentNpcId = -1;
							}
						} else {
							dispatchChoice();
						}
						// Index 0 is skipped. Removing an actor shifts the list, so the loop
						// breaks and finishes the scan next frame.
						for (int i = 1; i < actorList.count; i++) {
							Actor actor;
							if (((actor = (Actor) actorList.get(i)).attack == 5 || actor.attack == 6)
									&& actor.age > gameSpeed * 10) {
								removeSprite(actor.level);
								if (actor.attack == 6
										&& bannerText != null) {
									loadScript(
											eventScript,
											bannerText);
									bannerText = null;
									System.gc();
								}
								break;
							} else {
								// Moves only on even frames. shiftX counts steps and resets after
								// passing mirrorShift, which resets the action to the stored
								// direction.
								if (actor.mirrorShift > 0
										&& frameCount % 2 == 0) {
									byte dir = actor.state;
									actor.setAction(dir);
									for (int k = 0; k < actor.actionCodes.length; k++) {
										actor
												.setAction(actor.actionCodes[k]);
										if (canMove(actor)) {
											actor.ready = true;
											pushSpriteDirection(
													actor, actor.state);
											if (gameMode == 5
													&& attackType == 12) {
												activeIndex = -1;
												attackType = 11;
											}
											actor.ready = false;
										}
									}
									actor.setState(dir);
									actor.shiftX++;
									actor.age++;
									if (actor.shiftX > actor.mirrorShift) {
										actor.shiftX = 0;
										actor.setAction(dir);
									}
								}
								if (!actor.onRight
										&& actor.ready) {
									if (!actor.onRight) {
										applyRandomBuff(
												actor, 30);
									}
									applySkills(actor);
								}
							}
						}
						// Action sprite m takes position and direction from cellValues row m*4, so
						// only three sprites after index 0 fit the 16-row table.
						int slot = 1;
						for (int m = 1; m < actionSprites.count; m++) {
							Actor actor;
							(actor = (Actor) actionSprites.get(m)).spawnX = cellValues[slot * 4][0];
							actor.spawnY = cellValues[slot * 4][1];
							actor.state = (byte) cellValues[slot * 4][2];
							actor.posX = actor.spawnX;
							actor.posY = actor.spawnY;
							slot++;
							applySkills(actor);
						}
						// Counts entries whose first column equals the expected sequence, position
						// by position. With 3 prices, the event fires once 3 positions match, and
						// isBuying stops a second firing.
						if (isShopOpen && !isBuying) {
							final int[] expected = { 102, 2, 22, 20, 220, 210, 200 };
							int matches = 0;
							for (int j = 0; j < shopStock.length; j++) {
								if (shopStock[j][0] == expected[j]) {
									matches++;
								}
							}
							if (matches >= shopPrices.length) {
								isBuying = true;
								fuseArmed = false;
								triggerEvent(completionMessage);
							}
						}
						// Counts down, then sets the target sprite to state 5 on every later frame
						// while armed.
						if (fuseArmed) {
							if (fuseTimer > 0) {
								fuseTimer--;
							} else {
								Actor t = findSpriteById(fuseIndex);
								t.state = 5;
							}
						}
						// Every 4th frame the index advances. While it is inside hpTable,
						// queueHead grows toward maxSkillCount and those entries rise. At the end
						// it shrinks: with maxSkillCount 3 and queueHead 3 becoming 2, entry 0 is
						// set to -1 and entries 1 and 2 rise.
						if (isCasting && frameCount % 4 == 0) {
							lastSkillIndex++;
							if (lastSkillIndex >= hpTable.length) {
								lastSkillIndex = hpTable.length - 1;
								queueHead--;
								for (int m = 0; m < maxSkillCount; m++) {
									if (m < maxSkillCount - queueHead) {
										levelTable[idTable[m]] = -1;
									} else {
										levelTable[idTable[m]]++;
									}
								}
								if (queueHead <= 0) {
									queueHead = 0;
									lastSkillIndex = -1;
									isMusicOn = true;
								}
							} else {
								queueHead++;
								if (queueHead > maxSkillCount) {
									queueHead = maxSkillCount;
								}
								for (int m = 0; m < queueHead; m++) {
									levelTable[idTable[m]]++;
								}
							}
							if (maxSkillCount <= 0) {
								isCasting = false;
								triggerEvent(completionMessage);
							}
						}
						break;
					case 12:
						if (animFrame2++ > 3) {
							animFrame2 = 0;
						}
						break;
					case 14:
						// The timer gains gameSpeed each frame, so dialogDelay is in milliseconds.
						// Order matters: the 16/37 and 119 checks replace the default state 11 or
						// 126.
						dialogTimer += gameSpeed;
						if (dialogDelay > 0 && dialogTimer >= dialogDelay) {
							clearBackground = false;
							dialogTimer = 0;
							dialogMenu = null;
							System.gc();
							setMode(3);
							if (attackType == 126) {
								screenState = 126;
								helpMenu.activate();
							} else {
								screenState = 11;
							}
							if (attackType == 16
									|| attackType == 37) {
								screenState = attackType;
								aboutButton.activate();
							}
							if (attackType == 119) {
								screenState = 119;
								dialogBox.activate();
							}
						}
						break;
					case 15:
						// Moves each remaining offset toward zero by enemyHp per frame. Offsets
						// must be multiples of enemyHp to reach zero; for example, enemyX 12 with
						// step 4 takes three frames.
						if (enemyX > 0) {
							enemyX -= enemyHp;
							offsetX -= enemyHp;
							mapOffsetX -= enemyHp;
						}
						if (enemyX < 0) {
							enemyX += enemyHp;
							offsetX += enemyHp;
							mapOffsetX += enemyHp;
						}
						if (enemyY > 0) {
							enemyY -= enemyHp;
							offsetY -= enemyHp;
							mapOffsetY -= enemyHp;
						}
						if (enemyY < 0) {
							enemyY += enemyHp;
							offsetY += enemyHp;
							mapOffsetY += enemyHp;
						}
						if (enemyX == 0 && enemyY == 0) {
							inputLocked = false;
							setMode(3);
							screenState = 11;
						}
						break;
					}
					for (int effectIdx = 0; effectIdx < effectList.count; effectIdx++) {
						if (((ParticleSystem) effectList
								.get(effectIdx)).finished) {
							effectList.remove(effectIdx);
						} else {
							((ParticleSystem) effectList
									.get(effectIdx)).update();
						}
					}

					// Ends the active hero's battle once, then sets battleOver, which routes later
					// frames to updateState.
					if (isEnding) {
						enemyMembers[activeHeroIndex].hasSign = false;
						battleMenu2 = null;
						System.gc();
						battleOver = true;
						setPhase(52);
						isEnding = false;
					}
					
					if (battleOver && screenState != 9) {
						updateState();
					}
					if (!battleOver) {
						refreshScreen();
					}
					// previewIndex counts down one per frame: result menus are built at 20 and 10,
					// and at 0 state 57 runs.
					if (inTargeting) {
						releaseScene();
						if (continueGame) {
							inputLocked = true;
							if (loseItems != null) {
								if (previewIndex == 20) {
									mapPanel = createMenu(hintTexts);
								} else if (previewIndex == 10) {
									mapPanel = createMenu(loseItems);
								}
							} else if (previewIndex == 10) {
								mapPanel = createMenu(hintTexts);
							}
						} else if (previewIndex == 10) {
							String[] options = new String[1];
							options[0] = "战斗失败";
							mapPanel = createMenu(options);
						}
						if (previewIndex == 0) {
							runState(57);
						}
						previewIndex--;
					}
				} else {
					switch (screenState) {
					case 100:
						frameCounter2++;
						try {
							// Each logo extends the splash by 10 frames. A failed load leaves the
							// overlay unchanged, and state -126 follows once frameCounter2 reaches
							// actionId.
							if (SmsConfig.showSpLogo) {
								SmsConfig.showSpLogo = false;
								actionId += 10;
								overlayImage = Image.createImage("/sp.png");
							}
							if (SmsConfig.showStudioLogo && frameCounter2 >= actionId) {
								SmsConfig.showStudioLogo = false;
								actionId += 10;
								overlayImage = Image.createImage("/HKN.png");
							}
						} catch (IOException e) {
						}
						if (frameCounter2 >= actionId) {
							screenState = -126;
						}
						((Canvas) this).repaint();
						break;
					case 101:
						frameCounter2++;
						((Canvas) this).repaint();
						break;
					case 102:
						equipButton.scroll();
						((Canvas) this).repaint();
						break;
					default:
						((Canvas) this).repaint();
						break;
					}
				}
				// Adjusts the colour channel chosen in colorMenu by moveDelta, clamps it to 0..255
				// and repacks; red 16, green 0 and blue 8 give 0xFF100008.
				if (confirmed) {
					switch (colorMenu.selected) {
					case 0:
						redChannel += moveDelta;
						if (redChannel > 255)
							redChannel = 255;
						if (redChannel < 0)
							redChannel = 0;
						break;
					case 1:
						greenChannel += moveDelta;
						if (greenChannel > 255)
							greenChannel = 255;
						if (greenChannel < 0)
							greenChannel = 0;
						break;
					case 2:
						blueChannel += moveDelta;
						if (blueChannel > 255)
							blueChannel = 255;
						if (blueChannel < 0)
							blueChannel = 0;
						break;
					}
					argbColor = alphaChannel * 16777216 + redChannel * 65536 + greenChannel
							* 256 + blueChannel;
				}
				// Yields until gameSpeed milliseconds have passed since the frame began, which
				// fixes the frame rate.
				while (System.currentTimeMillis() - currentTimeMillis < gameSpeed) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Sums per-character widths; an empty string gives 0.
	 */
	public static int measureText(String str, Font f) {
		int w = 0;
		for (int j2 = 0; j2 < str.length(); j2++) {
			w += f.charWidth(str.charAt(j2));
		}
		return w;
	}

	/**
	 * Draws the text in the highlight colour at four one-pixel offsets and then in the main colour
	 * on top; anchor 20 is TOP|LEFT.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int highlight, int main) {
		g.setColor(highlight);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(main);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Breaks a line when the running width reaches maxWidth or at a newline. The breaking
	 * character starts the next line, or is skipped if it is a newline, and its width is not
	 * counted again. Without breaks the whole string is one line; an empty string gives an empty
	 * array.
	 */
	public static String[] wrapText(String txt, int maxWidth) {
		int j2 = 0, cursor = 0, line_w = 0;
		ObjectList lines = new ObjectList(90);
		for (int i = 0; i < txt.length(); i++) {
			if ((line_w += Draw.textFont.charWidth(txt.charAt(i))) >= maxWidth
					|| txt.charAt(i) == '\n') {
				j2 = i;
				lines.add(new String(txt.substring(cursor, j2)));
				cursor = i;
				if (txt.charAt(i) == '\n') {
					cursor++;
				}
				line_w = 0;
			}
		}
		// j2 is the last break position, so the tail starts where the last line stopped, one past
		// it after a newline.
		if (j2 < txt.length()) {
			if (txt.charAt(j2) == '\n') {
				j2++;
			}
			lines.add(new String(txt.substring(j2, txt.length())));
		}
		String[] arr = new String[lines.count];
		for (int j = 0; j < lines.count; j++) {
			arr[j] = (String) lines.get(j);
		}
		return arr;
	}
}
