/*
 * Runs a turn-based battle loop. updateState is the per-tick step: it fills each side's readiness
 * gauges, queues the units that become ready, starts phases through setPhase, advances the current
 * phase's timer, spawns skill particle effects and then repaints. setPhase stores the phase number
 * in gold, resets actionCounter and sets the attack origin and deltas. While phase 52, 53, 54, 55,
 * 58 or 59 is active, no new turn starts. loadStageImages rebuilds cachedImages for a skill id and
 * picks overlayColor, and the skill effects in updateState draw from those images.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util extends Draw
  implements Runnable
{

	/**
	 * With flag set, reads packed entry 3 for id i into menuTimer; otherwise calls computeDamage
	 * with 1 when canMove is set, else 0. Ids without a case leave cachedImages null.
	 */
	private void loadStageImages(int i, boolean flag)
	{
		if(flag)
			menuTimer = readPackedEntry(i, 3);
		else
			computeDamage(canMove? 1 : 0);
		// Nulling the array first means every case allocates a fresh array sized for its skill, so
		// the per-slot null checks below always load and images from an earlier skill are never
		// reused.
		cachedImages = null;
		switch(i)
		{
		default:
			break;

		case 0:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg01.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mg02.i");
			overlayColor = 0x8800ff00;
			break;

		case 10:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(dying)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg81.i");
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg82.i");
			} else
			{
				// When not dying, each archive image is copied through its Graphics into a blank
				// mutable image of the same size, so the cached slot holds the mutable copy.
				Image image = resourceLoader.loadImage("/mg81.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(image.getWidth(), image.getHeight());
				if(image != null)
					drawImage(cachedImages[0].getGraphics(), image, 0, 0, anchorFlags);
				image = resourceLoader.loadImage("/mg82.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(image.getWidth(), image.getHeight());
				if(image != null)
					drawImage(cachedImages[1].getGraphics(), image, 0, 0, anchorFlags);
			}
			overlayColor = 0x880000ff;
			break;

		case 1:
			if(cachedImages == null)
				cachedImages = new Image[3];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg00.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mg01.i");
			if(cachedImages[2] == null)
				cachedImages[2] = resourceLoader.loadImage("/mg02.i");
			break;

		case 11:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg11.i");
			overlayColor = 0x880000ff;
			break;

		case 4:
			if(cachedImages == null)
				cachedImages = new Image[3];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg5.i");
			if(cachedImages[1] == null)
				cachedImages[1] = resourceLoader.loadImage("/mgh1.i");
			if(cachedImages[2] == null)
				cachedImages[2] = resourceLoader.loadImage("/mgh2.i");
			overlayColor = 0x880000ff;
			break;

		case 3:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg41.i");
			if(dying)
			{
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg42.i");
			} else
			{
				Image image1 = resourceLoader.loadImage("/mg42.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(image1.getWidth(), image1.getHeight());
				Graphics graphics = cachedImages[1].getGraphics();
				if(image1 != null)
					drawImage(graphics, image1, 0, 0, anchorFlags);
				// Asks the VM to collect once the temporary source image is no longer needed.
				System.gc();
			}
			overlayColor = 0x88ff00ff;
			break;

		case 6:
			if(cachedImages == null)
				cachedImages = new Image[2];
			if(dying)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg7.i");
				if(cachedImages[1] == null)
					cachedImages[1] = resourceLoader.loadImage("/mg71.i");
			} else
			{
				Image image2 = resourceLoader.loadImage("/mg7.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(image2.getWidth(), image2.getHeight());
				if(image2 != null)
					drawImage(cachedImages[0].getGraphics(), image2, 0, 0, anchorFlags);
				image2 = resourceLoader.loadImage("/mg71.i");
				if(cachedImages[1] == null)
					cachedImages[1] = Image.createImage(image2.getWidth(), image2.getHeight());
				if(image2 != null)
					drawImage(cachedImages[1].getGraphics(), image2, 0, 0, anchorFlags);
			}
			// Gives staggered values 0, 6, 12 … 66, one per entry.
			for(int j = 0; j < buffTimers.length; j++)
				buffTimers[j] = j * 6;

			// Twelve samples of a wave with amplitude 30 at 30-degree steps: 30·sin 30° = 15,
			// 30·sin 60° ≈ 26, a peak of 30 at index 3, and the negative half from index 7.
			debuffTimers = new int[] {
				0, 15, 26, 30, 26, 15, 0, -15, -26, -30, 
				-26, -15
			};
			overlayColor = 0x8800ff00;
			break;

		case 9:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg9.i");
			overlayColor = 0x880000ff;
			break;

		case 12:
			if(cachedImages == null)
				cachedImages = new Image[1];
			// With neither dying nor canMove set, slot 0 stays null; the skill-12 effect in
			// updateState checks for this and spawns nothing.
			if(dying)
			{
				if(cachedImages[0] == null)
					cachedImages[0] = resourceLoader.loadImage("/mg12.i");
			} else
			if(canMove)
			{
				Image image3 = resourceLoader.loadImage("/mg12.i");
				if(cachedImages[0] == null)
					cachedImages[0] = Image.createImage(image3.getWidth(), image3.getHeight());
				if(image3 != null)
					drawImage(cachedImages[0].getGraphics(), image3, 0, 0, anchorFlags);
			}
			overlayColor = 0x880000ff;
			break;

		case 5:
			if(cachedImages == null)
				cachedImages = new Image[1];
			if(cachedImages[0] == null)
				cachedImages[0] = resourceLoader.loadImage("/mg6.i");
			// Alpha 0xb4 is more opaque than the 0x88 used by the other skills.
			overlayColor = 0xb4000000;
			break;
		}
	}

	private void setPhase(int i)
	{
		// Flushes the pending frame before the phase state changes.
		refreshScreen();
		gold = i;
		actionCounter = 0;
		battleOver = true;
		switch(gold)
		{
		default:
			break;

		case 53:
			choiceOpen = true;
			break;

		case 52:
			enemyMode = false;
			enemyPhaseShown = true;
			computeDamage(0);
			// Example: activeUnitIndex[0] = 0 and activeHeroIndex = 2 give attackX 24 and attackY
			// -12, deltaX 24 - (-24) = 48, and bonusGold -12 - 12 = -24.
			attackX = OFFSET_X[activeUnitIndex[0]];
			attackY = OFFSET_Y[activeUnitIndex[0]];
			deltaX = OFFSET_X[activeUnitIndex[0]] - OFFSET_X[activeHeroIndex];
			bonusGold = OFFSET_Y[activeUnitIndex[0]] - OFFSET_Y[activeHeroIndex];
			break;

		case 54:
			choiceOpen = false;
			enemyPhaseShown = false;
			releaseScene();
			for(int j = 0; j < activeEnemies.length; j++)
				activeEnemies[j].hasSign = false;

			screenState = 19;
			attackMode = true;
			// enemiesAlive[0] holds a count and entries 1..count hold slots. abs(nextInt() % n)
			// lies in 0..n-1, so adding 1 gives 1..n; for example, n = 3 picks index 1, 2 or 3. A
			// count of zero makes % throw ArithmeticException, so at least one entry is required.
			enemyTarget = enemiesAlive[Math.abs(random.nextInt() % enemiesAlive[0]) + 1];
			computeDamage(1);
			attackX = OFFSET_X[enemyOrder[0]];
			attackY = OFFSET_Y[enemyOrder[0]];
			deltaX = OFFSET_X[enemyTarget] - OFFSET_X[enemyOrder[0]];
			bonusGold = OFFSET_Y[enemyTarget] - OFFSET_Y[enemyOrder[0]];
			break;

		case 55:
			attackDone = true;
			break;

		case 59:
			// Must be set before loadStageImages below, which then calls computeDamage(1); it also
			// makes updateState run the skill effect from the left lane and finish with
			// runState(59).
			canMove = true;
			releaseScene();
			screenState = 19;
			for(int k = 0; k < activeEnemies.length; k++)
				activeEnemies[k].hasSign = false;

			enemyTarget = enemiesAlive[Math.abs(random.nextInt() % enemiesAlive[0]) + 1];
			// The skill id is read from the acting member's hp field and then selects the images
			// and packed data.
			skillId = enemyMembers[enemyOrder[0]].hp;
			loadStageImages(skillId, false);
			// Subtracts packed entry 2 of the skill from the acting member's cooldown.
			enemyMembers[enemyOrder[0]].cooldown -= readPackedEntry(skillId, 2);
			break;

		case 58:
			dying = true;
			// Places the origin in the right lane, 5 pixels above its y.
			attackX = Actor.laneRightX + OFFSET_X[activeUnitIndex[0]];
			attackY = (Actor.laneRightY - 5) + OFFSET_Y[activeUnitIndex[0]];
			deltaX = OFFSET_X[activeUnitIndex[0]] - OFFSET_X[activeHeroIndex];
			bonusGold = OFFSET_Y[activeUnitIndex[0]] - OFFSET_Y[activeHeroIndex];
			break;
		}
	}

	private void refreshScreen()
	{
		// serviceRepaints blocks until the requested paint has run, so the screen is current when
		// the call returns.
		repaint();
		serviceRepaints();
	}

	private void updateState()
	{
		for(int i = 0; i < activeEnemies.length; i++)
		{
			Actor actor = activeEnemies[i];
			byte byte0 = actor.type;
			// Gauges fill only while below full. Example: agilityBase 30 and baseAttributes 100
			// give 30, 60, 90, then 100 after clamping on the fourth tick, when the unit is queued
			// once.
			if(!actor.dead && damageTable[byte0] < baseAttributes[byte0])
			{
				damageTable[byte0] += agilityBase[byte0];
				if(damageTable[byte0] >= baseAttributes[byte0])
				{
					damageTable[byte0] = baseAttributes[byte0];
					// The queue counter starts at -1, so the first ready unit lands in slot 0; the
					// code below reads activeUnitIndex[0] as the head.
					activeUnitIndex[++enemyQueueLen] = i;
				}
			}
		}

		// The head unit's enemyDefeated flag opens the battle menu once and is cleared here, but
		// only while no numbered phase is running.
		if(activeUnitIndex[0] >= 0 && enemyDefeated[activeEnemies[activeUnitIndex[0]].type] && gold != 53 && gold != 52 && gold != 58 && gold != 59 && gold != 54 && gold != 55)
		{
			enemyDefeated[activeEnemies[activeUnitIndex[0]].type] = false;
			activeEnemies[activeUnitIndex[0]].hasSign = true;
			initBattleMenu();
		}
		for(int j = 0; j < enemyMembers.length; j++)
		{
			Actor actor1;
			if(!(actor1 = enemyMembers[j]).dead && enemyCharge[j] < actor1.range)
			{
				enemyCharge[j] += actor1.speed;
				if(enemyCharge[j] >= actor1.range)
				{
					enemyCharge[j] = actor1.range;
					// Fills enemyOrder the same way as the loop above, with speed and range taken
					// from each member.
					enemyOrder[++enemyReadyCount] = j;
				}
			}
		}

		if(enemyReadyCount >= 0 && gold != 53 && gold != 52 && gold != 58 && gold != 59 && gold != 54 && gold != 55)
		{
			// A ready entry in enemyOrder starts phase 54, the turn that picks a random target,
			// unless another phase is running.
			if(activeHeroIndex != -1)
				setAutoPlay(autoPlay);
			Math.abs(random.nextInt() % 100);
			setPhase(54);
		}
		// setPhase zeroes actionCounter, so this increment makes the first tick of a new phase
		// count as 1; the == 1 and == 3 checks below depend on that.
		actionCounter++;
		switch(gold)
		{
		case 52:
			// Phase 52 shows the bubble on tick 5 and calls runState on tick 9.
			if(actionCounter == 5)
				activeEnemies[activeUnitIndex[0]].showBubble(0, 600);
			if(actionCounter > 8)
				runState(52);
			break;

		case 57:
			runState(57);
			break;

		case 51:
			runState(51);
			break;

		case 53:
			if(actionCounter == 3)
				runState(53);
			break;

		case 54:
			if(actionCounter > 11)
				runState(54);
			break;

		case 55:
			if(actionCounter == 3)
				runState(55);
			break;
		}
		if(dying || canMove)
		{
			// A skill effect finishes with runState(58), or with runState(59) when canMove is set.
			int k = 58;
			if(canMove)
				k = 59;
			switch(skillId)
			{
			case 12:
				if(actionCounter == 1)
				{
					int j2 = 0;
					if(cachedImages[j2] == null)
						break;
					ParticleSystem particlesystem2 = new ParticleSystem(cachedImages[j2], 20, 1);
					int k3 = Actor.laneRightX;
					int j4 = Actor.laneRightY;
					int i5 = activeUnitIndex[0];
					// By default particles start in the right lane and move left; with canMove set
					// they start in the left lane at the acting member's offset and move right.
					int l5 = -1;
					if(canMove)
					{
						k3 = Actor.laneLeftX;
						j4 = Actor.laneLeftY;
						i5 = enemyOrder[0];
						l5 = 1;
					}
					for(int i6 = 0; i6 < 20; i6++)
						particlesystem2.addParticle(i6, k3 + OFFSET_X[i5], j4 + OFFSET_Y[i5], l5 * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);

					effectList.add(particlesystem2);
				}
				if(actionCounter > 10)
					runState(k);
				break;

			case 11:
				if(actionCounter > 15)
				{
					runState(k);
					break;
				}
				int k2 = 0;
				int i3 = Actor.laneLeftX;
				int l3 = activeHeroIndex;
				if(canMove)
				{
					i3 = Actor.laneRightX;
					l3 = enemyTarget;
				}
				if(cachedImages[k2] == null)
					break;
				ParticleSystem particlesystem1 = new ParticleSystem(cachedImages[k2], 5, 1);
				for(int j3 = 0; j3 < 5; j3++)
					particlesystem1.addParticle(j3, i3 + OFFSET_X[l3] + Math.abs(random.nextInt() % 40), i3 + OFFSET_Y[l3] + Math.abs(random.nextInt() % 40), 0, -10, 10);

				effectList.add(particlesystem1);
				break;

			case 10:
				if(actionCounter > 15)
				{
					runState(k);
					break;
				}
				int l2 = -1;
				if(canMove)
					l2 = 1;
				if(cachedImages == null)
					break;
				ParticleSystem particlesystem = new ParticleSystem(cachedImages, 10, 1);
				for(int i4 = 0; i4 < 10; i4++)
					particlesystem.addParticle(i4, Math.abs(random.nextInt() % randomRange), -20, l2 * 15, 15, 15);

				effectList.add(particlesystem);
				break;
			}
		}
		refreshScreen();
	}

	static int frameCounter;
	static boolean paused = false;
	/**
	 * One flag per input key, five in all.
	 */
	public static boolean keyPressed[] = new boolean[5];
	public static byte moveSpeed = 10;
	public static byte maxEnergy = 50;
	public static boolean battleOver2 = false;
	boolean fireHeld2;
	boolean dialogOpen2;
	public static boolean challengeMode = false;
	static Image spriteImages[] = new Image[Util.spriteCount];
	static int iconOffsets[] = new int[Util.spriteCount];
	int offsetX;
	static byte screenState;
	static PackedArchive resourceLoader;
	static int gold;
	boolean enemyPhaseShown;
	boolean choiceOpen;
	static boolean attackMode;
	boolean canMove;
	static boolean attackDone;
	boolean dying;
	int menuTimer;
	int skillId;
	int actionCounter;
	boolean battleOver;
	/**
	 * Replaced in loadStageImages by an array sized for the current skill.
	 */
	static Image cachedImages[] = new Image[3];
	public static Random random = new Random();
	/**
	 * agilityBase, baseAttributes and damageTable are indexed by Actor.type, which allows three
	 * types.
	 */
	static int agilityBase[] = new int[3];
	static int baseAttributes[] = new int[3];
	public int activeUnitIndex[];
	public int enemyOrder[];
	/**
	 * Entry 0 is the live count; entries 1..count are the slot indices that can be targeted.
	 */
	public int enemiesAlive[];
	public int enemyQueueLen = -1;
	public int enemyReadyCount = -1;
	public int activeHeroIndex = -1;
	public int enemyTarget = -1;
	public static int damageTable[];
	public int enemyCharge[];
	/**
	 * Screen offsets of the three formation slots: x falls 24 per slot while y rises 12.
	 */
	public static final int OFFSET_X[] = {
		24, 0, -24
	};
	public static final int OFFSET_Y[] = {
		-12, 0, 12
	};
	public int attackX;
	public int attackY;
	public int deltaX;
	public int bonusGold;
	// ARGB colour chosen per skill in loadStageImages
	public int overlayColor;
	public ObjectList effectList = new ObjectList(20);
	int buffTimers[] = new int[12];
	int debuffTimers[] = new int[12];
	public boolean confirmed;
	public boolean autoPlay;
	public boolean enemyDefeated[];
	boolean enemyMode;
	static Actor activeEnemies[];
	static Actor enemyMembers[];
}
