/*
 * Drives a turn-based game screen: it keeps shared static state (units, sprite and party lists,
 * images, script variables) and runs a line-based script by index. findLabel points fireTimer at a
 * label line in scriptLines. While scriptPhase is 3, each advanceLabel call executes one line, and
 * the run ends by setting scriptPhase to 5 and clearing the lines. Conditions in those lines are
 * checked through evalCondition, evalComparison and the varNames/varValues lookups, and command
 * arguments are split by getParamList and getField. The rest draws framed panels and the color
 * picker, moves battle target selection over enemyUnits/playerUnits, and moves actors between
 * spriteList and the party in partyList.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

    Image screenImage;
    Image bufferImage;
    int step;
    Image[] buttonImages = new Image[4];
    /**
     * Holds the numeric screen/menu code; initNumberMenu copies the current value into
     * openerState before switching it.
     */
    static byte gameState;
    static Image[] frameImages;
    static Image numberImage;
    static Image adImage;
    static ResourceLoader currentMap;
    static ResourceLoader resources;
    /**
     * Receives the gameState that was active when initNumberMenu was called.
     */
    byte openerState;
    static Actor player;
    /**
     * Holds every actor; indexOfSprite with list type 1 indexes this list, while list type 0
     * indexes partyList, the party.
     */
    static ObjectList spriteList = new ObjectList(30);
    static ObjectList partyList = new ObjectList(3);
    static Actor[] playerUnits;
    static Actor[] enemyUnits;
    static boolean inputLocked;

    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] armTexts;

    public int activeUnit = 0;

    public static boolean[] toggles = new boolean[5];
    public static byte streakBonusMax = 50;
    public static boolean active = false;

    static int frameTick;
    static int frameCount;
    static int cursorIndex2;
    static int currentId;
    static int currentSlot2;

    /**
     * Sixteen entries of pixel x, pixel y and level; moveCursorToTile fills all of them with the
     * same target.
     */
    int[][] pathBuffer = new int[16][3];

    public static Image hudHeartImage;
    public static Image hudCoinImage;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image cursorImage2;
    public static Image hudFrameImage;

    /**
     * Indexed by the loadingOverlay selection; a negative entry means nothing to show, otherwise
     * it indexes itemNames and armTexts.
     */
    static byte[] buttonStates;
    public boolean restartMusic;
    Image backImage;
    public static int alphaValue = 255;   // ARGB 中的 alpha 值
    public static int redValue = 0;       // ARGB 中的红色值
    public static int greenValue = 0;        // ARGB 中的绿色值
    public static int blueValue = 0;       // ARGB 中的蓝色值
    /**
     * Computed once at class load and recomputed in drawPanel; with 255, 0, 0, 0 the product 255 *
     * 16777216 overflows int and gives -16777216, which is 0xFF000000.
     */
    public static int argbColor = alphaValue * 16777216 + redValue * 65536 + greenValue * 256 + blueValue; // 最终 ARGB 颜色值

    /**
     * The three tables are read as 16-bit big-endian cells by getCellC (sprData), getCellA
     * (armData) and getCellB (skiData).
     */
    static byte[] sprData;
    static byte[] armData;
    static byte[] skiData;
    static final String[] colorLabels = {
            "红：", "绿：", "蓝：", "音效：", "恢复默认值"}; // 颜色选择项标签
    /**
     * Row widths in cells for the three tables; cellSizeUnit is the number of bytes per cell.
     */
    static byte sprRowCells = 18;
    static byte cellSizeUnit = 2;
    static byte armRowCells = 10;
    static byte skiRowCells = 6;
    Menu mainMenu;
    Menu skillMenu;
    Menu loadingOverlay;
    Menu battleMenu;
    /**
     * Index in scriptLines of the next script line to execute.
     */
    private static int fireTimer;
    /**
     * Script lines as Strings, with label lines written as a name followed by a colon.
     */
    private static ObjectList scriptLines;

    /**
     * Number of entries searched in varNames and varValues, so it must not exceed either array's
     * length.
     */
    public static int varCount = 44;     // 变量名数量
    /**
     * Script variable values, parallel to varNames by index.
     */
    public static int[] varValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    int tileWidth;   // 瓦片宽度
    int tileHeight;  // 瓦片高度

    /**
     * Script runner state: 3 means lines are executed by advanceLabel, and 5 is set once the lines
     * are used up.
     */
    public static int scriptPhase;
    /**
     * Queue of playerUnits indices; activeAllyIndex is the last filled slot, and -1 means empty.
     */
    public int[] activeAlly;
    public int activeAllyIndex = -1;
    /**
     * Index of the currently selected target in enemyUnits or playerUnits, or -1 when nothing is
     * selected.
     */
    public int activeSkillSlot = -1;
    public static int[] allyActionFlags;

    public int cursorTileX;
    public int cursorTileY;
    public int cursorDirection;
    public ObjectList effectList = new ObjectList(20);
    /**
     * Per roleId, up to five indices into cardLabels; cardCounts holds the last valid index per
     * role, so a role offers count + 1 options.
     */
    public byte[][] cardTable = new byte[3][5];
    public byte[] cardCounts = new byte[3];
    public byte fadeLevel;
    public boolean gameOverFlag = false;
    public static Image panelImage;

    public int spacing;
    public int originX;
    public int originY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColors;
    public int[][] colorDigits;
    /**
     * Stays -1 until initRing builds its seven rings.
     */
    public int ringCount = -1;
    public boolean arcsVisible;
    int marginX = 48;
    int marginY = 64;
    public String caption = null;
    public int deathCount;
    public boolean[] roleVisible;
    boolean fireAllFlag = false;


    /**
     * Operators are tried in the fixed order of ops and the first one present wins, whatever its
     * position. ']' means >= and '[' means <=. Operands are not trimmed, so expressions are
     * written without spaces around the operator. Example "HP]10" with HP at 12: left is 12,
     * valueOfName("10") is 0, so right becomes parseIntSafe("10") = 10, and 12 >= 10 returns true.
     */
    public final boolean evalComparison(String expr) {
        String[] ops = {"<", "=", ">", "!", "]", "["};
        int opIndex = 0;
        int opPos = 0;
        for (int i = 0; i < ops.length; i++) {
            if ((opPos = expr.indexOf(ops[i])) >= 0) {
                opIndex = i;
                break;
            }
        }

        if (opPos < 0) {
            return false;
        }

        // Unknown names give 0.
        int left = valueOfName(expr.substring(0, opPos));
        String rightStr = expr.substring(opPos + 1, expr.length());
        int right = valueOfName(rightStr);
        // A zero lookup is either an unknown name or a variable holding 0; both fall back to an
        // integer parse, which gives 0 again for non-numbers.
        if (valueOfName(rightStr) == 0) {
            right = parseIntSafe(expr.substring(opPos + 1, expr.length()));
        }

        switch (opIndex) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            case 4:
                if (left >= right) {
                    return true;
                }
                return false;
            case 5:
                if (left <= right) {
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Splits on a single && or || found after position 0, and && is checked first. The left part
     * drops the character just before the operator, so a space is expected there. Example "a=1 &&
     * b=2": andIndex is 4, left is substring(0, 3) = "a=1", and right is "b=2" after trimming.
     * Both parts then go to evalComparison.
     */
    public final boolean evalCondition(String expr) {
        int andIndex = expr.indexOf("&&");
        int orIndex = expr.indexOf("||");
        String left = "";
        String right = "";

        if (andIndex > 0 || orIndex > 0) {
            int splitIndex = andIndex > 0 ? andIndex : orIndex;
            left = expr.substring(0, splitIndex - 1).trim();
            right = expr.substring(splitIndex + 2, expr.length()).trim();
        }

        if (andIndex > 0) {
            if (evalComparison(left) && evalComparison(right)) {
                return true;
            }
            return false;
        } else if (orIndex > 0) {
            if (evalComparison(left) || evalComparison(right)) {
                return true;
            }
            return false;
        }

        return evalComparison(expr);
    }

    /**
     * Compares case-insensitively against name + ":" and stores the matching index in fireTimer.
     * If no line matches, fireTimer is left unchanged.
     */
    public final void findLabel(String name) {
        for (int i = 0; i < scriptLines.size; i++) {
            String entry = (String) scriptLines.get(i);
            String entryLower = entry.toLowerCase();
            name = name.toLowerCase();

            if (entryLower.compareTo(new StringBuffer().append(name).append(":").toString()) == 0) {
                fireTimer = i;
                return;
            }
        }
    }

    /**
     * Returns -1 for unknown names, which lets callers tell a missing variable from one holding 0;
     * valueOfName cannot make that distinction.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < varCount; i++) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int valueOfName(String name) {
        for (int i = 0; i < varCount; i++) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varValues[i];
            }
        }
        return 0;
    }

    /**
     * Drops the first character of the command, trims the rest, and appends a comma so the last
     * field is terminated. It then returns the 1-based field. Example: command "X 5,HP" with index 2
     * gives params "5,HP,", and field 2 is "HP". Returns null for empty arguments, and also when
     * getField throws because the field does not exist.
     */
    public final String getParamList(String command, int index) {
        try {
            // 去掉首字符，获取参数部分
            String params = new String(command.substring(1, command.length()).trim());
            if (params.length() > 0) {
                params = new StringBuffer().append(params).append(",").toString();
                return getField(params, index, ",");
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the start offset of the 1-based field, which is just past the (index-1)th separator,
     * or -1 if there are too few separators. Example: "a,b,c" with index 3 finds commas at 1 and 3
     * and returns 4.
     */
    public static final int indexOfNthSeparator(String text, int index, String separator) {
        if (index == 1) {
            return 0;
        }

        int startIndex = 0;
        int sepIndex = 0;
        int currentPos = 1;
        do {
            sepIndex = text.indexOf(separator, startIndex);
            currentPos++;
            if (sepIndex == -1) {
                return -1;
            }
            startIndex = sepIndex + separator.length();
        } while (currentPos != index);

        return startIndex;
    }

    /**
     * Returns the position of the index-th separator, or the text length when there are fewer, so
     * an unterminated last field runs to the end. Example: "a,b,c" with index 3 finds two commas,
     * then none, and returns 5.
     */
    public static final int indexOfNthSeparatorEnd(String text, int index, String separator) {
        int count = 0;
        int searchPos = 0;
        do {
            int pos = text.indexOf(separator, searchPos);
            count++;
            if (pos == -1) {
                break;
            }
            if (count == index) {
                return pos;
            }
            searchPos = pos + separator.length();
        } while (true);
        return text.length();
    }

    /**
     * A missing parameter makes getParamList return null; the resulting exception is caught and
     * gives false.
     */
    public final boolean getBoolParam(String command, int index) {
        try {
            String value = getParamList(command, index);
            if (value.toLowerCase().compareTo("true") == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A trimmed value that names a variable returns that variable's value. Otherwise the field as
     * returned by getParamList is parsed, and any failure yields 0.
     */
    public final int getIntParam(String command, int index) {
        try {
            String value = getParamList(command, index).trim();
            if (indexOfName(value) >= 0) {
                return valueOfName(value);
            }
            return parseIntSafe(getParamList(command, index));
        } catch (Exception e) {
            return 0;
        }
    }

    public static final int parseIntSafe(String s) {
        try {
            // Any exception, including one for a null or non-numeric string, is turned into 0.
            return Integer.valueOf(s).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    // 解码 UTF-8 字节，结果跳过第一个字符
    public static final String decodeUtf8(byte[] data, int offset, int length) {
        // Each input byte produces at most one char, so length * 2 chars is always enough room.
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            try {
                char ch;
                // A lead byte with 0x80 clear is a single-byte char; with it set, bit 0x20 picks
                // the three-byte form over the two-byte form. Example E4 B8 AD: (4 << 12) + (0x38
                // << 6) + 0x2D = 0x4E2D.
                if ((data[pos + offset] & 0x80) != 0) {
                    if ((data[pos + offset] & 0x20) != 0) {
                        ch = (char) (((data[pos + offset] & 0xf) << 12)
                                + ((data[pos + 1 + offset] & 0x3f) << 6) + (data[pos + 2 + offset] & 0x3f));
                        pos += 3;
                    } else {
                        ch = (char) (((data[pos + offset] & 0x1f) << 6) + (data[pos + 1 + offset] & 0x3f));
                        pos += 2;
                    }
                } else {
                    ch = (char) data[pos + offset];
                    pos++;
                }
                chars[count++] = ch;
            } catch (Exception e) {}
        }
        return new String(chars, 1, count - 1);
    }

    // 读取大端序 int
    public static final int readInt(byte[] data) {
        // The masks stop sign extension of negative bytes; for example, {0, 0, 1, 2} gives 258.
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    /**
     * Executes one script line per call, and only while scriptPhase is 3. If the executed command
     * moves fireTimer, the increment still applies, so execution continues one line past the new
     * index.
     */
    public final void advanceLabel() {
        if (scriptPhase == 3) {
            if (fireTimer < scriptLines.size) {
                executeCommand((String) scriptLines.get(fireTimer));
                fireTimer++;
            } else {
                // Once the script is exhausted, the state moves to 5, the lines and deathCount are
                // reset, and garbage collection is requested.
                scriptPhase = 5;
                scriptLines.clear();
                deathCount = 0;
                System.gc();
            }
        }
    }

    public final void setGameState(int state) {
        scriptPhase = state;
    }

    /**
     * Combines the two separator searches; when the field is missing, the start is -1 and
     * substring throws an exception, which getParamList catches.
     */
    public static final String getField(String text, int index, String separator) {
        int start = indexOfNthSeparator(text, index, separator);
        int end = indexOfNthSeparatorEnd(text, index, separator);
        return new String(text.substring(start, end));
    }

    /**
     * Draws a nine-slice frame from frameImages: 0, 2, 6 and 8 are the corners, 1 and 7 the top
     * and bottom edges, and 3 and 5 the sides. Edges are tiled width / tile + 1 times and clipped
     * to the panel. With the flag set, the size is raised to at least 8 by 16 and a background
     * inset by 3 px is filled first.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height, boolean isEnemy) {
        if (isEnemy) {
            if (width < 8) {
                width = 8;
            }
            if (height < 16) {
                height = 16;
            }

            // 绘制背景色块
            argbColor = alphaValue * 16777216 + redValue * 65536 + greenValue * 256 + blueValue;
            fillBackground(g, argbColor, x + 3, y + 3, width - 6, height - 6, false);
        }

        // 绘制面板边框（上下边）
        g.setClip(x - 3, y, width - 4, height);
        for (int i = 0; i < width / frameImages[1].getWidth() + 1; i++) {
            drawImage(g, frameImages[1], x + frameImages[1].getWidth() * i + 4, y);
            drawImage(g, frameImages[7], x + frameImages[1].getWidth() * i + 4, y + height - frameImages[7].getHeight());
        }

        // 绘制面板边框（左右边）
        if (width > 8 && height > 8) {
            g.setClip(x, y + 3, width, height - 6);
            for (int i = 0; i < height / frameImages[3].getHeight() + 1; i++) {
                drawImage(g, frameImages[3], x, y + frameImages[3].getHeight() * i);
                drawImage(g, frameImages[5], x + width - frameImages[5].getWidth(),
                        y + frameImages[5].getHeight() * i);
            }
        }

        // 绘制面板四角
        if (width > 8 && height > 8) {
            // The clip is reset to the full screen before the corners, which lie outside the edge
            // clips.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawImage(g, frameImages[0], x, y);  // 左上角
            drawImage(g, frameImages[2], x + width - frameImages[2].getWidth(), y);  // 右上角
            drawImage(g, frameImages[6], x, y + height - frameImages[6].getHeight());  // 左下角
            drawImage(g, frameImages[8], x + width - frameImages[8].getWidth(),
                    y + height - frameImages[8].getHeight());  // 右下角
        }
    }

    /**
     * Reads the current map's text first and falls back to the shared resources. Fields separated
     * by '|' alternate between key and value, and text after the last '|' is ignored. Example
     * "a|1|b|2|" gives keys {a, b} and values {1, 2}. Both arrays must hold at least half the
     * separator count.
     */
    private void loadStringPairs(String key, int dummy, String[] keys, String[] values) {
        String data = null;
        if(currentMap != null) {
            data = currentMap.getText(key);
        }
        if (data == null) {
            data = resources.getText(key);
        }

        int separatorCount = 0;
        int startPos = 0;
        for(int i= 0; i< data.length(); i++){
            if(data.charAt(i) == '|'){
                if (separatorCount % 2 == 0) {
                    keys[separatorCount / 2] = new String(data.substring(startPos,i));
                }else{
                    values[separatorCount / 2] = new String(data.substring(startPos,i));
                }
                separatorCount++;
                startPos = i + 1;
            }
        }

    }

    /**
     * Makes one stepActor call per path entry, using the entry's value while the actor is moving
     * and 1 otherwise.
     */
    private void updateSprite(Actor actor) {
        for (int i = 0; i < actor.path.length; i++) {
            if (isMoving(actor)) {
                stepActor(actor, actor.path[i]);
            } else {
                stepActor(actor, 1);
            }
        }
    }

    /**
     * The offset is (row * armRowCells + col + 1) * cellSizeUnit, so the first two bytes are
     * skipped. Example: row 1, col 2 gives (10 + 2 + 1) * 2 = 26. The high byte is not masked, so
     * results range from -32768 to 32767.
     */
    public static final int getCellA(int row, int col) {
        int offset = row * armRowCells * cellSizeUnit + col * cellSizeUnit + 1 * cellSizeUnit;
        return (armData[offset] << 8) | (armData[offset + 1] & 0xFF);
    }

    /**
     * Distances are counted in steps of speed, which must be nonzero. A diagonal direction is set
     * only when one axis has between 1 and speed steps left and both axes differ. Example: speed 4
     * and dx 12 give 3 steps, which is close enough.
     */
    public final void steerSprite(Actor actor) {
        int distX = Math.abs(actor.targetX - actor.x) / actor.speed;
        int distY = Math.abs(actor.targetY - actor.y) / actor.speed;
        if ((distX <= actor.speed && distX > 0) || (distY <= actor.speed && distY > 0)) {
            if (actor.targetX > actor.x && actor.targetY > actor.y) {
                actor.setDirection(5);
            } else if (actor.targetX < actor.x && actor.targetY < actor.y) {
                actor.setDirection(8);
            } else if (actor.targetY > actor.y && actor.targetX < actor.x) {
                actor.setDirection(6);
            } else if (actor.targetY < actor.y && actor.targetX > actor.x) {
                actor.setDirection(7);
            }
        }
    }

    /**
     * Same layout as getCellA, with rows skiRowCells cells wide in skiData.
     */
    public static final int getCellB(int row, int col) {
        int offset = row * skiRowCells * cellSizeUnit + col * cellSizeUnit + cellSizeUnit;
        return (skiData[offset] << 8) | (skiData[offset + 1] & 0xFF);
    }

    /**
     * Same layout with rows sprRowCells cells wide in sprData.
     */
    public static final int getCellC(int row, int col) {
        int offset = row * sprRowCells * cellSizeUnit + col * cellSizeUnit + cellSizeUnit;
        return (sprData[offset] << 8) | (sprData[offset + 1] & 0xFF);
    }

    /**
     * With the flag set, player selection is cleared, for all players when the chosen card entry
     * of the first queued ally's role is 1. Otherwise enemy selection is cleared, for all enemies
     * when fireAllFlag is set. Either way, activeSkillSlot returns to -1.
     */
    public final void releaseSelection(boolean cancel) {
        if (cancel) {
            if (this.cardTable[playerUnits[this.activeAlly[0]].roleId]
                    [battleMenu.getSelectedIndex()] == 1) {
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].selected = false;
                }
            } else {
                playerUnits[this.activeSkillSlot].selected = false;
            }
        } else if (fireAllFlag) {
            for (int i = 0; i < enemyUnits.length; i++) {
                enemyUnits[i].selected = false;
            }
        } else {
            enemyUnits[this.activeSkillSlot].selected = false;
        }

        this.activeSkillSlot = -1;
    }

    /**
     * Only acts when no target is selected: it scans from index 0, wrapping around, to the first
     * living enemy. At least one enemy must be alive, or the scan never stops.
     */
    public final void selectNextSprite() {
        if (this.activeSkillSlot == -1) {
            inputLocked = true;
            int searching = 1;
            int j = 0;
            while (searching != 0) {
                if (!enemyUnits[j].dead) {
                    enemyUnits[j].selected = true;
                    this.activeSkillSlot = j;
                    searching = 0;
                } else {
                    j++;
                    if (j > enemyUnits.length - 1)
                        j = 0;
                }
            }
            skillMenu.focused = false;
            skillMenu.refresh();
            inputLocked = false;
        }
    }

    /**
     * Converts the cursor tile to pixels; for example, tile (3, 2) with 16-px tiles gives (48,
     * 32). That point and cursorDirection fill every pathBuffer entry, and the player's target is set
     * to the same point.
     */
    public final void moveCursorToTile() {
        int pixelX = this.cursorTileX * tileWidth;
        int pixelY = this.cursorTileY * tileHeight;

        for (int i = 0; i < 16; ++i) {
            this.pathBuffer[i][0] = pixelX;
            this.pathBuffer[i][1] = pixelY;
            this.pathBuffer[i][2] = this.cursorDirection;
        }

        player.targetX = pixelX;
        player.targetY = pixelY;
        this.repaint();
    }

    /**
     * loadSettings runs before pack and center, and the width is then fixed to 115 after
     * centering.
     */
    public final void initMainMenu() {
        mainMenu = new Menu(null, colorLabels, 0, 0, 5, 1, 76);
        loadSettings();
        mainMenu.pack();
        mainMenu.center();
        mainMenu.width = 115;
        mainMenu.refresh();
        gameState = 75;
    }

    /**
     * Draws three 20-px-apart bars of 32 swatches each (shades 0 to 248 in steps of 8, 2 px wide),
     * for red, green and blue. The red bar's marker uses redValue, matching redValue's place
     * in argbColor.
     */
    public final void drawColorPicker(Graphics g, int x, int y) {
        int level = 0;

        for (int row = 0; row < 3; ++row) {
            int barX = x;
            int barY = y + row * 20;

            for (int shade = 0; shade < 255; shade += 8) {
                switch (row) {
                    case 0:
                        g.setColor(shade, 0, 0);
                        level = redValue;
                        break;
                    case 1:
                        g.setColor(0, shade, 0);
                        level = greenValue;
                        break;
                    case 2:
                        g.setColor(0, 0, shade);
                        level = blueValue;
                }

                g.fillRect(barX, barY, 2, 8);
                barX += 2;
            }

            // Marker x is level / 8 * 2 - 2; for example, a level of 128 puts it at x + 30. Anchor
            // 20 is TOP | LEFT.
            g.drawImage(adImage, x + level / 8 * 2 - 2, barY - 2, 20);
        }
    }

    /**
     * Direction 1 moves backward and 2 moves forward, wrapping at both ends and skipping dead
     * actors; other values change nothing. At least one actor must be alive.
     */
    public final void cycleSelection(Actor[] actors, int direction) {
        if (this.activeSkillSlot >= 0) {
            int searching;
            switch (direction) {
                case 1:
                    actors[this.activeSkillSlot].selected = false;
                    searching = 1;
                    while (searching != 0) {
                        --this.activeSkillSlot;
                        if (this.activeSkillSlot < 0) {
                            this.activeSkillSlot = actors.length - 1;
                        }
                        if (!actors[this.activeSkillSlot].dead) {
                            actors[this.activeSkillSlot].selected = true;
                            searching = 0;
                        }
                    }
                    break;
                case 2:
                    actors[this.activeSkillSlot].selected = false;
                    searching = 1;
                    while (searching != 0) {
                        ++this.activeSkillSlot;
                        if (this.activeSkillSlot > actors.length - 1) {
                            this.activeSkillSlot = 0;
                        }
                        if (!actors[this.activeSkillSlot].dead) {
                            actors[this.activeSkillSlot].selected = true;
                            searching = 0;
                        }
                    }
            }
        }

    }

    /**
     * Type 0 uses one randomly chosen frame with mode (0, 4); otherwise all frames are used with
     * mode (2, 2). delay must be nonzero because it is used as a modulus.
     */
    public final void spawnEffect(int x, int y, int count, int delay, int type, int duration, boolean miss) {
        String[] frames;
        if (miss) {
            frames = new String[]{"/h1.i", "/h2.i"};
        } else {
            frames = new String[]{"/b1.i", "/b2.i", "/b3.i"};
        }

        Animation anim;
        int i;
        if (type == 0) {
            // abs is applied after the modulo, so its argument lies between -(n-1) and n-1 and the
            // result is a valid index.
            i = Math.abs(random.nextInt() % frames.length);
            anim = new Animation(resources.getImage(frames[i]), count, duration);
            anim.setMode(0, 4);
        } else {
            Image[] images = new Image[frames.length];
            for (i = 0; i < images.length; i++) {
                images[i] = resources.getImage(frames[i]);
            }
            anim = new Animation(images, count, duration);
            anim.setMode(2, 2);
        }

        for (i = 0; i < count; i++) {
            int speedX = 0;
            int speedY = 0;
            int startDelay = 0;
            if (!miss) {
                // Hit particles get speedX from -19 to 19 and a speedY that is never positive, so
                // they move upward; miss particles can move in any direction.
                speedX = random.nextInt() % 20;
                speedY = -1 * Math.abs(random.nextInt() % 20);
                startDelay = Math.abs(random.nextInt() % delay);
            } else {
                speedX = random.nextInt() % 20;
                speedY = random.nextInt() % 20;
                startDelay = Math.abs(random.nextInt() % delay);
            }
            anim.setParticle(i, x, y, speedX, speedY, startDelay);
        }
        effectList.add(anim);
    }

    /**
     * Removes the front ally from the queue: its selection is cleared, its role is marked visible,
     * its action flag is reset, and the rest shift left. Example: {2, 0, -1} with index 1 becomes
     * {0, -1, -1} with index 0.
     */
    public final void removeFirstSelected() {
        playerUnits[this.activeAlly[0]].selected = false;
        this.roleVisible[playerUnits[this.activeAlly[0]].roleId] = true;
        allyActionFlags[playerUnits[this.activeAlly[0]].roleId] = 0;

        for (int i = 0; i < this.activeAllyIndex; ++i) {
            this.activeAlly[i] = this.activeAlly[i + 1];
        }
        this.activeAlly[this.activeAllyIndex] = -1;
        --this.activeAllyIndex;
    }

    /**
     * Type 0 takes the roleId from the party list and any other type from playerUnits. A count of
     * 2 yields three labels from cardTable[role][0..2], and a negative count yields null.
     */
    public final String[] getCardOptions(int index, int type) {
        int roleId;
        if (type == 0) {
            roleId = ((Actor) partyList.get(index)).roleId;
        } else {
            roleId = playerUnits[index].roleId;
        }
        int count = cardCounts[roleId];
        String[] options = null;
        if (count >= 0) {
            options = new String[count + 1];
            for (int i = 0; i < count + 1; i++) {
                options[i] = cardLabels[cardTable[roleId][i]];
            }
        }
        return options;
    }

    /**
     * Places the menu near the bottom of the screen in state 32. Type 0 switches to 24-px rows,
     * recenters, records the party index in activeUnit, and uses state 37 instead.
     */
    public final void openOptionMenu(int index, int type) {
        String[] options = getCardOptions(index, type);
        this.battleMenu = new Menu(null, options, 20, screenHeight - 108, 4, 1, 74);
        this.battleMenu.refresh();
        this.battleMenu.focused = true;
        gameState = 32;
        if (type == 0) {
            this.battleMenu.rowHeight = 24;
            this.battleMenu.center();
            this.battleMenu.pack();
            this.activeUnit = index;
            gameState = 37;
        }
    }

    /**
     * Shows a blank wrapped line at panelY, copies the current gameState into openerState, then
     * switches to state 23.
     */
    public final void initNumberMenu() {
        numberImage = resources.getImage("/num.i");
        loadingOverlay = buildMenu();
        loadingOverlay.top = panelY;
        loadingOverlay.lines = wrapText(" ", screenWidth - 40);
        loadingOverlay.refresh();
        loadingOverlay.framed = true;
        this.openerState = gameState;
        gameState = 23;
    }

    /**
     * Draws a 128 by 138 panel, the overlay, and, when the selected button maps to an item, its
     * name plus a description wrapped to 100 px, drawn 20 px apart from y + 80.
     */
    public final void drawInfoPanel(Graphics g) {
        drawPanel(g, panelX, panelY, 128, 138, true);
        loadingOverlay.paint(g);
        if (buttonStates[loadingOverlay.getSelectedIndex()] >= 0) {
            g.drawString(itemNames[buttonStates[loadingOverlay.getSelectedIndex()]], panelX + 5, panelY + 5, 20);
            String[] lines = wrapText(armTexts[buttonStates[loadingOverlay.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], panelX + 10, panelY + 80 + i * 20, 20);
            }
        }
    }

    /**
     * Equipping marks the spriteList actor as in the party and appends it to partyList. If the last
     * member has a higher roleId, the new actor is placed just before that member. R1 or R2 is
     * then set to 2. Unequipping removes the actor from partyList, clears inParty and busy, and
     * sets R1 or R2 to 0.
     */
    public final void toggleCard(int typeId, boolean equip) {
        if (equip) {
            int position;
            if ((position = indexOfSprite(typeId, 1)) < 0) {
                return;
            }
            Actor card;
            (card = (Actor) spriteList.get(position)).inParty = true;
            int size;
            if ((size = partyList.size) > 1) {
                if (((Actor) partyList.get(size - 1)).roleId > card.roleId) {
                    Actor last = (Actor) partyList.get(size - 1);
                    partyList.remove(size - 1);
                    partyList.add(card);
                    partyList.add(last);
                } else {
                    partyList.add((Actor) spriteList.get(position));
                }
            } else {
                partyList.add((Actor) spriteList.get(position));
            }
            if (typeId == 1) {
                setVar("R1", 2);
            } else if (typeId == 2) {
                setVar("R2", 2);
            }
        } else {
            int position;
            if ((position = indexOfSprite(typeId, 0)) < 0) {
                return;
            }
            partyList.remove(position);
            position = indexOfSprite(typeId, 1);
            ((Actor) spriteList.get(position)).inParty = false;
            ((Actor) spriteList.get(position)).busy = false;
            if (typeId == 1) {
                setVar("R1", 0);
            } else if (typeId == 2) {
                setVar("R2", 0);
            }
        }
    }

    /**
     * Loads the image from the given loader and restarts the fade at 0.
     */
    public final void setPortrait(String filename, ResourceLoader loader) {
        backImage = loader.getImage(filename);
        gameOverFlag = true;
        fadeLevel = 0;
    }

    /**
     * Looks in the shared resources first and falls back to the current map. Only the first image
     * returned by splitImage is kept as panelImage.
     */
    public final void setPreview(int id, String name, int frameWidth, int frameHeight, int idx, int frame, int listType) {
        Image image;
        if ((image = resources.getImage(name)) == null) {
            image = currentMap.getImage(name);
        }
        panelImage = splitImage(image, frameWidth, frameHeight, idx - 1)[0];
        ((Actor) spriteList.get(indexOfSprite(id, listType))).previewFrame = (byte) frame;
    }

    /**
     * An active preview loads "/" + (index + 1) + ".i", so index 2 loads "/3.i", and sets
     * previewFrame to -1. Inactive resets previewFrame to 0.
     */
    public final void setPreviewState(int index, boolean active) {
        int slot;
        if ((slot = indexOfSprite(index, 0)) < 0) {
            return;
        }
        if (active) {
            panelImage = resources.getImage(new StringBuffer().append("/").append(index + 1).append(".i").toString());
            ((Actor) partyList.get(slot)).previewFrame = -1;
            ((Actor) partyList.get(slot)).previewing = true;
        } else {
            ((Actor) partyList.get(slot)).previewFrame = 0;
            ((Actor) partyList.get(slot)).previewing = false;
        }
    }

    /**
     * Spawns the ring actor and builds seven rectangles around the tile's pixel origin. Ring i
     * starts spacing * (i + 1) above and left of the origin and is marginX or marginY plus 2 *
     * spacing * (i + 1) in size. Example: spacing 4, ring 0 gives (originX - 4, originY - 4), 56
     * by 72.
     */
    public final void initRing(int id, int tileX, int tileY, int spacing, String name, String caption) {
        spawnActor(id, 7, tileX, tileY, false, false, name, null);
        arcsVisible = true;
        this.caption = caption;
        this.spacing = spacing;
        originX = tileX * tileWidth;
        originY = tileY * tileHeight;
        colorDigits = new int[7][4];
        for (int i = 0; i < this.colorDigits.length; i++) {
            this.colorDigits[i][0] = 0;
        }

        this.arcX = new int[7];
        this.arcY = new int[7];
        this.arcWidth = new int[7];
        this.arcHeight = new int[7];
        this.arcColors = new int[]{15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709};
        this.ringCount = 7;
        for (int i = 0; i < this.arcX.length; i++) {
            this.arcX[i] = originX - this.spacing * (i + 1);
            this.arcY[i] = originY - this.spacing * (i + 1);
            this.arcWidth[i] = this.marginX + this.spacing * 2 * (i + 1);
            this.arcHeight[i] = this.marginY + this.spacing * 2 * (i + 1);
        }
    }
}
