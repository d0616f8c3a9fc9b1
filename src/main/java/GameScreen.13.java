/*
 * Runs the in-game screen: it holds the tile map, the player's recent positions, item-slot
 * filtering, colour cycling, a save-record check and the menus that switch the screen state. Menu
 * openers copy a static label array into a new Menu and then set the static gameState to a fixed
 * code. drawMap renders the ground layer and then the object layer into the off-screen tileImage
 * in 16-pixel cells. getSlotImages and hasAvailableSlots share one test on itemCounts and
 * getCellA, and getSlotImages also leaves the qualifying item indices in buttonStates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	Image backImage;
	Image bannerImage2;
		int cursorIndex;
		static int frameTick;
		static int cursorIndex2;
	public static byte winStreak=0;
	public static int blinkCounter=0;
	public static Image hudStarImage;
	public static Image hudBorderImage;
	public static Image bannerImage;
	Image backgroundImage;
	Image extraImage;
	public static int stageIndex;


	public static boolean thirdFormActive=false;
	public static boolean smallForm=false;
	
	public static boolean battleLocked=false;
	public static boolean backLocked=false;
	public static boolean autoAttack=false;

	int scrollX;	
	int mapLeft;

	static final String[] menuLabels = {
			"\u7075\u52a8\u516b\u65b9", "\u5929\u5973\u6563\u82b1", "\u795e\u9f99\u4e5d\u8f6c",
			"\u8ff7\u96fe\u6c89\u4e91", "\u8840\u6740\u529f","\u8fd4\u56de" 
	};	
		
	static final String[] exitMenuItems = {
		"\u5373\u65f6\u590d\u6d3b",  "\u9000\u51fa\u6e38\u620f"
	};
	
	static final String[] shopMenuItems = {"\u8d2d\u4e70",  "\u8bf4\u660e","\u8fd4\u56de"
	};
		
	static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f",  "\u4fdd\u5b58\u6e38\u620f","\u6e38\u620f\u8bbe\u7f6e",
	"\u8fd4\u56de\u4e3b\u83dc\u5355" };
	
	/**
	 * Written by the menu openers as 18, 117, 124, 125 or 126, one code per menu.
	 */
	static byte gameState;
	
	Image[][] buttonImages2 = new Image[3][1];
	


	static ResourceLoader currentMap,resources;
	static Actor player;
	
	/**
	 * Sixteen entries of x, y and facing, newest at index 0; pushPlayerPosition shifts the older
	 * entries down.
	 */
	int[][] pathBuffer = new int[16][3];
	
	/**
	 * getSlotImages fills this with the indices of qualifying items packed at the front and -1
	 * after them, so it must be at least as long as itemCounts.
	 */
	static byte[] buttonStates;
	
    static int[] itemCounts;
	
	byte attrPrimary = 1;
	
	Menu pauseMenu, buyMenuA, buyMenuB, buyMenuC, endMenu;
	Image mapImage;
    int mapCols, mapCols2;
	int tileWidth, tileHeight;
	Image tileImage;
	int lastOffsetX,lastOffsetY;
    public int viewColumn;
    public int viewRow;
    public int tileIndex;
    public int tilesPerRow;
    int srcX,srcY;
    int dstX,dstY;
    public int mapWidth;

    public int viewRows;

    byte[][] groundLayer2;

    byte[][] objectLayer;

    /**
     * containsFlag reads row typeIdx of this table at the position stored in cardCounts[typeIdx].
     */
    public byte[][] cardTable = new byte[3][5];
    public byte[] cardCounts = new byte[3];

    public int[] arcColors;
    /**
     * Per slot, column 0 holds a three-digit value and columns 1 to 3 hold its digits, each kept
     * in 0..2 so it can index alphaLevels.
     */
    public int[][] colorDigits;
    /**
     * Channel intensities picked by each colour digit.
     */
    public int[] alphaLevels = {1, 125, 255};

    public int[] gridHits;
    public boolean[] gridFlags;
    public boolean gridActive;

    public Image backImage2;
    public Image[] fireImages;
    public Image[] altFrames;
    public int fireIndex;
    public int fireStep;
    public boolean canMove = true;
    public boolean onFireTile;
    public String[] fireDialogLines;
    public String[] fireTextLines;
    public boolean fireDirty;

    // Splits the three-digit value in column 0 into its hundreds, tens and units digits.
    public final void splitDigits(int slot) {
        if (slot >= 0) {
            // For example, 120 splits into 1, 2 and 0.
            colorDigits[slot][1] = colorDigits[slot][0] / 100;
            colorDigits[slot][2] = (colorDigits[slot][0] - colorDigits[slot][1] * 100) / 10;
            colorDigits[slot][3] = colorDigits[slot][0] - colorDigits[slot][1] * 100 - colorDigits[slot][2] * 10;
        }
    }

    // Steps one digit through 0..2 and rebuilds the packed RGB colour from the three digits.
    public final void cycleColorDigit(final int slot, final int digitIdx) {
        // Splitting first keeps the digits in step with column 0 in case that value was set
        // elsewhere.
        this.splitDigits(slot);
        this.colorDigits[slot][digitIdx]++;
        // A digit that passes 2 wraps back to 0, so 2 becomes 0.
        if (this.colorDigits[slot][digitIdx] > 2) {
            this.colorDigits[slot][digitIdx] = 0;
        }

        this.colorDigits[slot][0] = this.colorDigits[slot][1] * 100 + this.colorDigits[slot][2] * 10
                + this.colorDigits[slot][3];
        int[] shifted = new int[3];
        int i;
        // Digits 2, 1, 0 give 255<<16, 125<<8 and 1, which OR together to 0xFF7D01.
        for (i = 0; i < shifted.length; ++i) {
            shifted[i] = alphaLevels[this.colorDigits[slot][i + 1]] << 8 * (shifted.length - 1 - i);
        }

        int color = 0;
        for (i = 0; i < shifted.length; ++i) {
            color |= shifted[i];
        }

        this.arcColors[slot] = color;
    }

    public final void initGridState() {
        this.gridActive = true;
        // Seven slots, each starting with a hit value of -1 and its flag set to true.
        this.gridHits = new int[7];
        this.gridFlags = new boolean[7];

        for (int i = 0; i < 7; ++i) {
            this.gridHits[i] = -1;
            this.gridFlags[i] = true;
        }

    }

    public final void openPauseMenu() {
        String[] items = new String[pauseMenuItems.length];

        for (int i = 0; i < pauseMenuItems.length; ++i) {
            items[i] = pauseMenuItems[i];
        }

        // The Menu is laid out and reset before the state changes, so the first frame shows it
        // ready.
        this.pauseMenu = new Menu(null, items, 0, 0, 4, 1, 88);
        this.pauseMenu.layout();
        this.pauseMenu.reset();
        gameState = 18;
    }

    // Redraws the visible part of both map layers into the off-screen tile buffer.
    public final void drawMap() {
        Graphics g;
        (g = this.tileImage.getGraphics()).setColor(0);
        g.fillRect(0, 0, this.tileImage.getWidth(), this.tileImage.getHeight());
        // One column and one row beyond mapWidth and viewRows are drawn as well.
        int columns = this.mapWidth + 1;
        int rows = this.viewRows + 1;

        for (int i = 0; i < columns; ++i) {
            // Cells outside the layer arrays are skipped, so a negative or overhanging view origin
            // never indexes past the arrays.
            if (this.viewColumn + i >= 0 && this.viewColumn + i < this.mapCols) {
                for (int j = 0; j < rows; ++j) {
                    if (this.viewRow + j >= 0 && this.viewRow + j < this.mapCols2) {
                        this.tileIndex = this.groundLayer2[this.viewColumn + i][this.viewRow + j];
                        // The destination is the cell's grid position times 16 pixels.
                        this.dstX = i << 4;
                        this.dstY = j << 4;
                        // Tile 0 is empty; tile n is frame n-1 of the sheet, so with 8 tiles per
                        // row tile 11 comes from (32, 16).
                        if (this.tileIndex != 0) {
                            this.srcX = (this.tileIndex - 1) % this.tilesPerRow << 4;
                            this.srcY = (this.tileIndex - 1) / this.tilesPerRow << 4;
                            drawImageRegion(g, this.mapImage, this.srcX,
                                    this.srcY, this.tileWidth, this.tileHeight, 0, this.dstX, this.dstY, 20);
                        }

                        // The object layer is drawn after the ground layer in the same cell, so it
                        // appears on top.
                        this.tileIndex = this.objectLayer[this.viewColumn + i][this.viewRow + j];
                        if (this.tileIndex != 0) {
                            this.srcX = (this.tileIndex - 1) % this.tilesPerRow << 4;
                            this.srcY = (this.tileIndex - 1) / this.tilesPerRow << 4;
                            drawImageRegion(g, this.mapImage, this.srcX,
                                    this.srcY, this.tileWidth, this.tileHeight, 0, this.dstX, this.dstY, 20);
                        }
                    }
                }
            }
        }

        // Records the view origin this buffer was drawn for.
        this.lastOffsetX = this.viewColumn;
        this.lastOffsetY = this.viewRow;
    }

    public final void resetSlots() {
        this.initGridState();
    }

    public final void clearFireAssets() {
        // Only acts while backImage2 is loaded; it drops the image and text references, resets the
        // counters and movement flag, and then asks for garbage collection.
        if (this.backImage2 != null) {
            this.backImage2 = null;
            this.fireImages = null;
            this.altFrames = null;
            this.fireDialogLines = null;
            this.fireTextLines = null;
            this.fireIndex = 0;
            this.fireStep = 0;
            this.canMove = true;
            this.onFireTile = false;
            this.fireDirty = false;
            System.gc();
        }
    }

    public final Menu createMenu(String[] labels) {
        Menu menu;
        (menu = new Menu(null, labels, 20, 20,
                labels.length, 1, 150)).layout();
        menu.reset();
        menu.selectable = false;
        return menu;
    }

	public final Image[] getSlotImages() {
        int count = 0;

        // With qualifying items 1 and 3 out of four, buttonStates ends as [1, 3, -1, -1].
        for (int i = 0; i < itemCounts.length; ++i) {
            buttonStates[i] = -1;
            if (getCellA(i, attrPrimary) >= 5
                    && itemCounts[i] > 0) {
                buttonStates[count] = (byte) i;
                ++count;
            }
        }

        Image[] images = null;
        if (count > 0) {
            images = new Image[count];
            // The arm.i sheet is cut into 16x16 frames once and then reused.
            if (this.buttonImages2[1] == null) {
                this.buttonImages2[1] = createImageGrid(resources.readResource("/arm.i"), 16, 16, -1);
            }

            int slot = 0;
            // This pass starts at the first qualifying index, the one stored in buttonStates[0].
            for (int i = buttonStates[0]; i < itemCounts.length; ++i) {
                if (getCellA(i, attrPrimary) >= 5
                        && itemCounts[i] > 0) {
                    images[slot] = this.buttonImages2[1][i];
                    ++slot;
                }
            }
        }

        return images;
    }

    public final void pushPlayerPosition() {
        // Copying runs from the end so no entry is overwritten before it moves; the oldest entry,
        // at index 15, is dropped.
        for (int i = this.pathBuffer.length - 1; i > 0; --i) {
        	pathBuffer[i][0] = pathBuffer[i - 1][0];
        	pathBuffer[i][1] = pathBuffer[i - 1][1];
        	pathBuffer[i][2] = pathBuffer[i - 1][2];
        }

        this.pathBuffer[0][0] = this.player.posX;
        this.pathBuffer[0][1] = this.player.posY;
        this.pathBuffer[0][2] = this.player.facing;
    }

    public final boolean hasAvailableSlots() {
        boolean found = false;

        // Uses the same test as getSlotImages and returns true if any item passes it.
        for (int j = 0; j < itemCounts.length; ++j) {
            if (getCellA(j, attrPrimary) >= 5
                    && itemCounts[j] > 0) {
                found = true;
            }
        }

        return found;
    }

	public final void updateUnit(Actor unit) {
		// Returns at once when canAct rejects the unit.
		if (!canAct(unit))
			return;

		for (int i = 0; i < unit.pathPoints.length; i++) {
			// For each path point, a unit in range moves toward that point, or is steered if it is
			// busy; a unit out of range calls moveActor with 1.
			if (isInRange(unit)) {
				if (!unit.isBusy)
					moveActor(unit, unit.pathPoints[i]);
				else
					steerSprite(unit);
			} else {
				moveActor(unit, 1);
			}
		}
	}
    public final void showMessage(String fileName) {
        // Loads the script from currentMap only when a name is given; garbage collection runs
        // either way.
        if (fileName != null) {
            loadScriptFile(currentMap, fileName);
        }

        System.gc();
    }
  
    public static final void drawClippedRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int xDest, int yDest) {
        // Transforms 4 and above swap width and height.
        if (transform < 4) {
            // The clip is set to the destination rectangle, with width and height swapped when the
            // transform rotates the region.
            g.setClip(xDest, yDest, w, h);
            g.clipRect(xDest, yDest, w, h);
        } else {
            g.setClip(xDest, yDest, h, w);
            g.clipRect(xDest, yDest, h, w);
        }

        // Anchor 20 is TOP|LEFT, so xDest and yDest give the top-left corner.
        g.drawRegion(img, x, y, w, h, transform, xDest, yDest, 20);
        // Resetting the clip to the full screen keeps later drawing from being cut off.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
 
    public final boolean hasSaveRecord() {
        boolean hasRecord = false;

        try {
            RecordStore store;
            // Opens store S1, creating it if it is missing, and reports true only when it holds at
            // least one record; any exception leaves the result false.
            if ((store = RecordStore.openRecordStore("S1", true))
                    .getNumRecords() > 0) {
                hasRecord = true;
            } else {
                hasRecord = false;
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }

        return hasRecord;
    }
    public final void openExitMenu() {
        String[] items = new String[exitMenuItems.length];

        for (int i = 0; i < exitMenuItems.length; ++i) {
            items[i] = exitMenuItems[i];
        }

        // Unlike openPauseMenu, this opener and the three below it skip layout and reset and only
        // set the state code.
        buyMenuA = new Menu(null, items, 0, 40, 2, 1, 88);
        this.gameState = 124;
    }

    public final void openHelpMenu() {
        String[] items = new String[helpMenuItems.length];

        for (int i = 0; i < helpMenuItems.length; ++i) {
            items[i] = helpMenuItems[i];
        }

        buyMenuB = new Menu(null, items, 0, 40, 5, 1, 105);
        this.gameState = 125;
    }

    public final void openShopMenu() {
        String[] items = new String[shopMenuItems.length];

        for (int i = 0; i < shopMenuItems.length; ++i) {
            items[i] = shopMenuItems[i];
        }

        buyMenuC = new Menu(null, items, 0, 40, 3, 1, 42);
        this.gameState = 126;
    }

    public final void openSkillMenu() {
        String[] items = new String[menuLabels.length];

        for (int i = 0; i < menuLabels.length; ++i) {
            items[i] = menuLabels[i];
        }

        endMenu = new Menu(null, items, 0, 40, 6, 1, 80);
        this.gameState = 117;
    }

	// Checks the entry at the type's current position against the target.
	public final boolean containsFlag(byte typeIdx, byte targetType) {
		int i = 0;

		// flagIdx stays at cardCounts[typeIdx] for the whole loop.
		for (int flagIdx = cardCounts[typeIdx]; i <= this.cardTable[typeIdx]
				.length; i++)
			if (cardTable[typeIdx][flagIdx] == targetType)
				return true;

		return false;
	}
}
