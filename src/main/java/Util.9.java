/*
 * Runs a line-based event script and draws tiled border panels for a MIDP game. loadScript reads a
 * text file from a PackedArchive, keeps its trimmed non-empty lines in the shared imageCache list
 * and sets gameMode to 3. Each step call then passes one line to runCommand and advances
 * currentResourceId until the list runs out, when gameMode becomes 5. runCommand picks a command
 * by the line's first character and reads comma-separated arguments through splitField,
 * parseIntField and parseBoolField. Integer arguments may name one of the recordSize variables,
 * whose names come from soundNames and whose values live in progressFlags. Conditional lines use
 * checkCondition and seekLabel to move currentResourceId onto a label line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util extends Draw implements Runnable {
    static int globalValue;
    static int globalCount;
    public int cursorX2;
    static boolean globalFlag = false;
    static int currentTrack;
    static int fadeStep;
    static int lastSetVar;
    static int lastSetValue;

    /**
     * One slot per key index that command '5' sets or clears; a slot outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean[] keyPressed = new boolean[5];
    public static byte gapSmall      = 10;
    public static byte gapMedium      = 20;
    public static byte gapLarge      = 30;
    public static byte bannerIndex     = 0;
    public static boolean battleOver2 = false;
    boolean fireHeld2;
    boolean dialogOpen2;
    public static boolean canExit = false;
    Image buttonImage;
    public static boolean autoMode = false;
    public static boolean challengeMode = false;
    public static boolean isBoss = false;
    public static boolean autoAttack = false;
    int cursorX;
    int attackBonus = 1;
    int chapter = 1;
    int baseHp = 100;
    boolean isMenuOpen;

    // Sprite cache
    int spriteCount = 0;
    /**
     * Parallel arrays filled by addSprite at index spriteCount, each IMAGE_SLOTS long: image,
     * object id and x value.
     */
    static Image[]         spriteImages = new Image[IMAGE_SLOTS];
    static int[]            iconOffsets = new int[IMAGE_SLOTS];
    static int[]            colorCache  = new int[IMAGE_SLOTS];

    // Panel tint colors
    public static int alphaChannel = 255;
    public static int colorG = 0;
    public static int colorB  = 0;
    public static int blueChannel = 0;
    /**
     * Packs the four channel fields into one ARGB int. With alpha 255 and the rest 0 this is 255 *
     * 0x1000000, which wraps to the int 0xFF000000. drawPanel recomputes it on every call, so
     * changes to the channel fields take effect there.
     */
    public static int argbColor = (alphaChannel * 0x1000000) + (colorG * 0x10000) + (colorB * 0x100) + blueChannel;

    static int[] armorBonus = { 100, 81, 62, 102, 86 };

    // Panel border images
    static Image[] effectImages;
    Image[][] armImages = new Image[3][1];

    // Resource pack files
    static PackedArchive eventScript;
    /**
     * Fallback archive: loadScript switches to it when the requested script is not in the given
     * archive, and splitPairs uses it when eventScript has no text.
     */
    static PackedArchive resourceLoader;

    // Active sprite and sprite collections
    boolean choiceOpen;
    static Actor playerSprite;
    static ObjectList actorList      = new ObjectList(30);
    static ObjectList actionSprites  = new ObjectList(3);
    String errorMessage = null;
    String heroName;
    boolean isActive = true;
    int energy  = 30;
    /**
     * Indexed by an actor's type; command 'V' copies each action sprite's hpMax2 slot into
     * hpCurrent.
     */
    static int[] hpCurrent  = new int[3];
    static int[] hpMax2     = new int[3];
    boolean clearBackground;
    static int currentNpcId;

    // =========================================================================
    // Script interpreter state
    // =========================================================================
    private static int currentResourceId;
    /**
     * Holds the script's trimmed, non-empty lines in file order while a script runs; step clears
     * it when the script ends.
     */
    private static ObjectList imageCache;

    /**
     * Number of script variables: lookups scan soundNames[0..recordSize-1], and this value equals
     * the length of progressFlags.
     */
    public static int recordSize = 45;
    public static int[] progressFlags = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    /**
     * Script-run phase as the shown code uses it: 4 while loadScript parses, 3 while step is
     * running lines, and 5 once a script has ended or been stopped.
     */
    public static int gameMode;
    public static String currentScript;
    public int[] animFrames;
    public boolean autoRunning = false;
    public String[] dialogLines2;
    public int[] dialogTimes;
    public String[] namesB;
    public int[] skillCosts;
    public int fadeLevel;
    public int fadeStep2;
    boolean fading;
    public int dialogIndex2;
    public int dialogStep;
    boolean busy;
    public int entryIndex;
    public int cooldown;
    public int effectCount;
    public Image[] effectImages2;
    public boolean confirmed;
    public int goldAmount;
    public int expAmount;
    public int bannerTimer;
    public boolean autoMode2;

    /**
     * Loads a script and makes it ready for step. It resets the line list and the line index, so
     * any script that was running is dropped.
     */
    private boolean loadScript(PackedArchive archive,String scriptFile){
        entryIndex = 0;
        if(archive.indexOf(scriptFile)<0){
            archive = resourceLoader;
        }
        // gameMode stays 4 when the method returns false on a null or blank name.
        gameMode = 4;
        if (scriptFile == null)
        {
                return false;
        }
        if (scriptFile.trim().length() <= 0)
        {
                return false;
        }
        currentScript = scriptFile;
        // A trailing '\r' makes the last line end with a separator, so the loop below also stores
        // it.
        String scriptText = new StringBuffer().append(archive.loadText(scriptFile)).append('\r').toString();
        int commandIndex = 0;
        int scriptCursor = 0;
        currentResourceId = 0;
        imageCache.clear();
        
	for (int pos = 0; pos < scriptText.length(); pos++)
	{
		if (scriptText.charAt(pos) == '\r')
		{
			// scriptCursor is set to the '\r' itself, so each later substring starts with the
			// previous separator; trim removes that and any '\n'.
			String line = new String(scriptText.substring(scriptCursor, pos).trim());
			scriptCursor = pos;
			if (line.trim().length() > 0)
			{
				// The first '4' or 'I' command marks the entry index
				if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && entryIndex == 0)
				{
					// Records the list index of the first line that starts with '4' or 'I'.
					entryIndex = imageCache.size;
				}
				imageCache.add(line);
			}
		}
	}
        if(entryIndex == 0)
        entryIndex = imageCache.size;
        gameMode = 3;
        return true;
    }

    private void setVariable(String name, int val) {
        int index = findVariableIndex(name);
        progressFlags[index] = val;
    }

    /**
     * Runs one script line. The first character selects the command and the rest holds
     * comma-separated fields numbered from 1. For "4hello,500,true", field 1 is "hello", field 2
     * reads as 500 and field 3 as true.
     */
    private void runCommand(String CmdStr)
    {
        // Lines ending in ':' are labels, not commands
        if (CmdStr.charAt(CmdStr.length() - 1) == ':')
        {
            return;
        }
        // Logs the command's character code and its full text to standard output.
        System.out.println(new StringBuffer().append("CID:").append((int) CmdStr.charAt(0)).append("[").append(CmdStr).append("]").toString());
        switch (CmdStr.charAt(0))
        {
        case 'I':
            finishLoading();
            break;

        case 'X':
            // Removes the sprite whose unit index matches the name in field 1.
            int charIndex = findUnitIndex(splitField(CmdStr, 1));
            removeSprite(charIndex);
            break;

        case 'Y':
            // Records the NPC and its actor type in currentNpcId and currentTrack before the shop
            // opens, in the direction from field 2 with field 3 as the amount.
            currentNpcId = findUnitIndex(splitField(CmdStr, 1));
            currentTrack = findSpriteById(currentNpcId).type;
            openShop(directionCode(splitField(CmdStr, 2).toLowerCase()), parseIntField(CmdStr, 3));
            break;

        case 'W':
            // parseIntField returns 0 for a missing field, so a bare "W" waits 1000.
            int duration = parseIntField(CmdStr, 1);
            if (duration <= 0)
            {
                duration = 1000;
            }
            showSpeech("", duration);
            break;

        case 'f':
            // Field 1 switches autoRunning on or off; fields 2 and 3 set the gold and experience
            // amounts.
            boolean enabled = parseBoolField(CmdStr, 1);
            goldAmount = parseIntField(CmdStr, 2);
            expAmount = parseIntField(CmdStr, 3);
            if (enabled)
            {
                autoRunning = true;
            }
            else
            {
                autoRunning = false;
            }
            break;

        case 't':
            int actorOffset = parseIntField(CmdStr, 1);
            // Counts from the last action sprite: with 3 action sprites and offset 2, the
            // actorList index is 2 + 2 = 4.
            int actorIndex = (actionSprites.size - 1) + actorOffset;
            ((Actor)actorList.get(actorIndex)).state = (byte)directionCode(splitField(CmdStr, 2).toLowerCase());
            ((Actor)actorList.get(actorIndex)).mirrorShift = parseIntField(CmdStr, 3);
            break;

        case 'j':
            spawnParticles(parseIntField(CmdStr, 1), 
                             parseIntField(CmdStr, 1), 
                             parseIntField(CmdStr, 1), 
                             parseIntField(CmdStr, 1), 0, 0, false);
            break;

        case 'M':
            openScreen(splitField(CmdStr, 1));
            break;

        case 'V':
            int spriteIndex = 0;
            // Restores hit points to the maximum for every action sprite's type.
            for (spriteIndex = 0; spriteIndex < actionSprites.size; spriteIndex++)
            {
                int slotType = (int)((Actor)actionSprites.get(spriteIndex)).type;
                hpCurrent[slotType] = hpMax2[slotType];
            }
            break;

        case 'U':
            isBoss = true;
            break;

        case 'r':
            baseHp = parseIntField(CmdStr, 1);
            break;

        case '{':
            // Starts a fade toward the level in field 1, with the step counter reset to 0.
            fadeLevel = parseIntField(CmdStr, 1);
            fadeStep2 = 0;
            fading = true;
            break;

        case 'z':
            bannerTimer = parseIntField(CmdStr, 1);
            break;

        case 'H':
            if (bannerIndex != 0)
            {
                // With a nonzero bannerIndex, the player's frames are always reloaded. In
                // challenge mode they are cut at 43x47 and moveSpeed becomes 8; otherwise they are
                // cut at 22x39. The type and name are then reset.
                playerSprite.frames = null;
                if (playerSprite.frames == null)
                {
                    if (challengeMode)
                    {
                        playerSprite.frames = cropAndScale(resourceLoader.loadImage("/rrr0.i"), 43, 47, -1);
                        playerSprite.moveSpeed = 8;
                    }
                    else
                    {
                        playerSprite.frames = cropAndScale(resourceLoader.loadImage("/r0.i"), 22, 39, -1);
                    }
                }
                playerSprite.type = 0;
                playerSprite.name = "岳千仇";
            }
            // The room from field 1 is entered whether or not the player was reset above.
            enterRoom(splitField(CmdStr, 1));
            break;

        case 'N':
            // Field 1 and field 2 are passed as bytes and field 3 as a flag.
            learnSkill((byte)parseIntField(CmdStr, 1), (byte)parseIntField(CmdStr, 2), parseBoolField(CmdStr, 3));
            break;

        case 'F':
            // Saves autoRunning in autoMode2 and pauses it while the shop is open. Unlike 'Y',
            // this command clears currentTrack and currentNpcId.
            autoMode2 = autoRunning;
            if (autoMode2)
            {
                autoRunning = false;
            }
            currentTrack = 0;
            currentNpcId = 0;
            openShop(directionCode(splitField(CmdStr, 1).toLowerCase()), parseIntField(CmdStr, 2));
            break;

        case 'D':
            isActive = false;
            // isActive is cleared before the battle scene loads; the field 1 value is read but not
            // used.
            splitField(CmdStr, 1);
            loadBattleScene();
            break;

        case '@':
            int gold = parseIntField(CmdStr, 1);
            // Adds the amount to energy and announces it for 1000.
            energy += gold;
            showSpeech(new StringBuffer().append("\u5f97\u5230\uff1a").append(gold).append("\u91d1\u5e01").toString(), 1000);
            break;

        case '`':
            int nameCount = parseIntField(CmdStr, 1);
            // Both arrays take the count from field 1; names come from fields 2 onward and
            // skillCosts stays all zero here.
            namesB = new String[nameCount];
            skillCosts = new int[nameCount];
            for (int nameIndex = 0; nameIndex < nameCount; nameIndex++)
            {
                namesB[nameIndex] = splitField(CmdStr, 2 + nameIndex);
            }
            break;

        case 'b':
            int lineCount = parseIntField(CmdStr, 1);
            // A count of 0 or less keeps the previous dialog arrays.
            if (lineCount > 0)
            {
                dialogLines2 = new String[lineCount];
                dialogTimes = new int[lineCount];
                
                int fieldOffset = 0;
                for (int lineNo = 0; lineNo < dialogLines2.length; lineNo++)
                {
                    dialogLines2[lineNo] = splitField(CmdStr, fieldOffset + 2);
                    dialogTimes[lineNo] = parseIntField(CmdStr, fieldOffset + 3);
                    fieldOffset += 2;
                }
            }
            break;

        case 'd':
            updateSkillSlot(parseIntField(CmdStr, 1), parseBoolField(CmdStr, 2));
            break;

        case 'e':
            int frameCount = parseIntField(CmdStr, 1);
            animFrames = new int[frameCount];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
            {
                animFrames[frameIndex] = parseIntField(CmdStr, 2 + frameIndex);
            }
            break;

        case ';':
            // Ends the script. step only runs lines while gameMode is 3, so no further line runs.
            gameMode = 5;
            currentResourceId = imageCache.size;
            break;

        case 'q':
            cooldown = parseIntField(CmdStr, 1);
            effectCount = parseIntField(CmdStr, 2);
            // A cooldown of 1 loads the rain pair and any larger value loads the snow pair; 0 or
            // less keeps the previous effectImages2.
            if (cooldown > 0)
            {
                if (cooldown == 1)
                {
                    effectImages2 = new Image[2];
                    effectImages2[0] = resourceLoader.loadImage("/rain1.i");
                    effectImages2[1] = resourceLoader.loadImage("/rain2.i");
                }
                else
                {
                    effectImages2 = new Image[2];
                    effectImages2[0] = resourceLoader.loadImage("/snow1.i");
                    effectImages2[1] = resourceLoader.loadImage("/snow2.i");
                }
            }
            break;

        case '=':
            startEvent(parseIntField(CmdStr, 1), parseIntField(CmdStr, 2), parseIntField(CmdStr, 3));
            break;

        case ':':
            dialogIndex2 = parseIntField(CmdStr, 1);
            // Field 1 selects the dialog index, the dialog step restarts at 0 and field 2 sets
            // busy.
            boolean busyFlag = parseBoolField(CmdStr, 2);
            dialogStep = 0;
            if (busyFlag)
            {
                busy = true;
            }
            else
            {
                busy = false;
            }
            break;

        case '7':
            cursorX2 = parseIntField(CmdStr, 1);
            // Field 1 goes to cursorX2 and automatic attack is switched on.
            autoAttack = true;
            break;

        case '<':
            // Fields 1 to 8 go straight to spawnActor; field 2 is turned into a direction code
            // first.
            spawnActor(parseIntField(CmdStr, 1), directionCode(splitField(CmdStr, 2).toLowerCase()), parseIntField(CmdStr, 3), parseIntField(CmdStr, 4), parseBoolField(CmdStr, 5), parseBoolField(CmdStr, 6), splitField(CmdStr, 7), splitField(CmdStr, 8));
            break;

        case '^':
            loadEffectImage(parseIntField(CmdStr, 1), splitField(CmdStr, 2), parseIntField(CmdStr, 3), parseIntField(CmdStr, 4), parseIntField(CmdStr, 5), parseIntField(CmdStr, 6), parseIntField(CmdStr, 7));
            break;

        case '8':
            // Assignment: name = value, or name = a <op> b
            String[] Symbols1 = { "+", "-", "*", "/", "%" };
            int indexOfSymbol = -1;
            // Parses "8name = value" or "8name = a op b". For "8gold = gold + 5" with gold at 10,
            // the target is "gold", '+' is the first operator found, leftVal is 10, rightVal is
            // parseInt("5") = 5, and gold becomes 15.
            String szVal = CmdStr.substring(1, CmdStr.length());
            int targetIndex = findVariableIndex(substringField(szVal, 1, "=").trim());
            int equalSignPos = szVal.indexOf(61);
            int symbolPos = 0;
            // Operators are tried in the order + - * / %, and the first one present anywhere in
            // the text is the one applied.
            for (int symbolIndex = 0; symbolIndex < Symbols1.length; symbolIndex++)
            {
                symbolPos = szVal.indexOf(Symbols1[symbolIndex]);
                if (symbolPos >= 0)
                {
                    indexOfSymbol = symbolIndex;
                    break;
                }
            }
            
            if (indexOfSymbol >= 0)
            {
                String szRValue1 = szVal.substring((equalSignPos + 1), symbolPos).trim();
                String szRValue2 = szVal.substring(symbolPos + 1, szVal.length()).trim();
                int leftVal = 0;
                int rightVal = 0;
                // A name that is unknown or holds 0 falls back to reading the text as a number,
                // which also gives 0 for a name.
                if ((leftVal = getVariableValue(szRValue1)) == 0)
                {
                    leftVal = parseInt(szRValue1);
                }
                if ((rightVal = getVariableValue(szRValue2)) == 0)
                {
                    rightVal = parseInt(szRValue2);
                }
                int tempRes = 0;
                switch (indexOfSymbol)
                {
                case 0:
                    tempRes = leftVal + rightVal;
                    break;

                case 1:
                    tempRes = leftVal - rightVal;
                    break;

                case 2:
                    tempRes = leftVal * rightVal;
                    break;

                case 3:
                    if (rightVal != 0)
                    {
                        tempRes = leftVal / rightVal;
                    }
                    else
                    {
                        // Dividing by zero only logs a message, and the target is then set to 0.
                        System.out.println("cmd error!");
                    }
                    break;

                case 4:
                    if (rightVal != 0)
                    {
                        tempRes = leftVal % rightVal;
                    }
                    else
                    {
                        System.out.println("cmd error!");
                    }
                    break;
                }
                // The target is looked up again by its name from soundNames.
                setVariable(soundNames[targetIndex], tempRes);
            }
            else
            {
                String szRValue = szVal.substring(equalSignPos + 1, szVal.length()).trim();
                // Plain assignment: a known variable name copies that variable, and anything else
                // is read as a decimal number, with 0 when it fails to parse.
                if (findVariableIndex(szRValue) >= 0)
                {
                    setVariable(soundNames[targetIndex], getVariableValue(szRValue));
                }
                else
                {
                    setVariable(soundNames[targetIndex], parseInt(szRValue));
                }
            }
        break;

        case '>':
            String szDir = splitField(CmdStr, 1).toLowerCase();
            // Turns the player to the direction named in field 1.
            playerSprite.setState(directionCode(szDir));
            break;

        case '}':
            // Field 1 is the image name, field 2 the object id and field 3 the x value.
            addSprite(splitField(CmdStr, 1), parseIntField(CmdStr, 2), parseIntField(CmdStr, 3));
            break;

        case '4':
            int speechTime = parseIntField(CmdStr, 2);
            showSpeech(splitField(CmdStr, 1), speechTime);
            // Field 3 decides whether the background is cleared for this speech.
            clearBackground = parseBoolField(CmdStr, 3);
            break;

        case '0':
            initMap(parseIntField(CmdStr, 1), parseIntField(CmdStr, 2));
            break;

        case '1':
            String speaker = splitField(CmdStr, 1);
            String message = splitField(CmdStr, 2);
            parseIntField(CmdStr, 3);
            // Shows the message. It then stores the speaker's unit index and actor type in
            // lastSetVar and lastSetValue, and field 3 in fadeStep.
            showMessage(speaker, message);
            String charIdName = splitField(CmdStr, 1);
            int charId = findUnitIndex(charIdName);
            Actor belongObj = findSpriteById(charId);
            lastSetVar = charId;
            lastSetValue = (int)belongObj.type;
            fadeStep = parseIntField(CmdStr, 3);
            break;

        case '2':
            int iScreenId = parseIntField(CmdStr, 1);
            changeScreen(iScreenId);
            break;

        case '3':
            String szMap = splitField(CmdStr, 1);
            String szTxtImg = splitField(CmdStr, 2);
            enterLevel(szMap, szTxtImg);
            break;

        case '|':
            int iType = parseIntField(CmdStr, 1);
            if (iType == 1)
            {
                // Type 1 opens the system menu; any other value opens the confirm menu.
                openSystemMenu();
            }
            else
            {
                openConfirmMenu();
            }
            break;

        case '9':
            // Field 1 is a condition and field 2 an optional label. When the condition is true,
            // the script jumps to the label. When it is false and a label is given, the next line
            // runs as usual.
            if (checkCondition(splitField(CmdStr, 1)))
            {
                seekLabel(splitField(CmdStr, 2));
            }
            else if (splitField(CmdStr, 2).length() > 0)
            {
                return;
            }
            else
            {
                // Skip forward up to the next "a" line
                for (int lineIndex = currentResourceId; lineIndex < imageCache.size; lineIndex++)
                {
                    String line;
                    if ((line = (String)imageCache.get(lineIndex)).compareTo("a") == 0)
                    {
                        break;
                    }
                    else
                    {
                        currentResourceId++;
                    }
                }
            }
            return;

        default:
            System.out.println("CER");
            break;
	case '5':
		int slot = parseIntField(CmdStr, 1);
		boolean pressed = parseBoolField(CmdStr, 2);
		if (pressed)
		{
			// Field 2 decides whether the key slot in field 1 is held or released.
			keyPressed[slot] = true;
		}
		else
		{
			keyPressed[slot] = false;
		}
                break;

	case '6':
		heroName = errorMessage;
		gameMode = 5;
		loadScript(eventScript, splitField(CmdStr, 1));
		currentResourceId = -1;
                break;

        case 'y':
            // Drops the first arm image set and asks the VM to collect garbage.
            armImages[0] = null;
            System.gc();
            break;

        }
    }

    /**
     * Appends one entry to the three sprite arrays; the image comes from eventScript.
     */
    private void addSprite(String spriteName, int objId, int x)
    {
        spriteImages[spriteCount] = eventScript.loadImage(spriteName);
        iconOffsets[spriteCount] = objId;
        colorCache[spriteCount] = x;
        spriteCount++;
    }

    /**
     * "u_l" gives 5, "u_r" 6, "d_l" 7 and "d_r" 8. Any other text also gives 7. The match is
     * exact, so callers lowercase the text first.
     */
    private static int directionCode(String direction)
    {
        int code = 7;
        if (direction.compareTo("u_l") == 0)
        {
            code = 5;
        }
        else if (direction.compareTo("u_r") == 0)
        {
            code = 6;
        }
        else if (direction.compareTo("d_l") == 0)
        {
            code = 7;
        }
        else if (direction.compareTo("d_r") == 0)
        {
            code = 8;
        }
        return code;
    }

    /**
     * Evaluates one comparison such as "gold]100". The left side must be a variable name, and an
     * unknown name reads as 0. The right side is a variable or a decimal literal. With no operator
     * the result is false.
     */
    private boolean compareExpression(String CmpStr)
    {
        Object operand = null;
        int leftVal = 0;
        int rightVal = 0;
        int fromIndex = 0;
        String[] Symbols = { "<", "=", ">", "!", "]", "[" };
        int indexOfSymbol = 0;
        
        // Operators are tried in list order, not by their position in the text, and the first one
        // present is used.
        for (int symbolIndex = 0; symbolIndex < Symbols.length; symbolIndex++)
        {
            fromIndex = CmpStr.indexOf(Symbols[symbolIndex]);
            if (fromIndex >= 0)
            {
                indexOfSymbol = symbolIndex;
                break;
            }
        }
        if (fromIndex < 0)
        {
            return false;
        }
        leftVal = getVariableValue(CmpStr.substring(0, fromIndex));
        String rightText = CmpStr.substring(fromIndex + 1, CmpStr.length());
        rightVal = getVariableValue(rightText);
        // A right side that is unknown or whose variable holds 0 is read as a number instead; a
        // name then parses to 0, so the result is the same.
        if (getVariableValue(rightText) == 0)
        {
            rightVal = parseInt(CmpStr.substring(fromIndex + 1, CmpStr.length()));
        }
        // ']' means ">=" and '[' means "<="
        switch (indexOfSymbol)
        {
        // With gold at 120, "gold]100" matches index 4 and returns 120 >= 100, which is true.
        case 0:
            if (leftVal < rightVal)
            {
                return true;
            }
            return false;

        case 1:
            if (leftVal == rightVal)
            {
                return true;
            }
            return false;

        case 2:
            if (leftVal > rightVal)
            {
                return true;
            }
            return false;

        case 3:
            if (leftVal != rightVal)
            {
                return true;
            }
            return false;

        case 4:
            if (leftVal >= rightVal)
            {
                return true;
            }
            return false;

        case 5:
            if (leftVal <= rightVal)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Supports a single "&&" or "||" joining two comparisons; when both appear, the split is made
     * at "&&".
     */
    private boolean checkCondition(String CmpStr)
    {
        int andIndex = CmpStr.indexOf("&&");
        int orIndex = CmpStr.indexOf("||");
        String leftExpr = "";
        String rightExpr = "";
        // An operator at position 0 is not treated as a join, because the tests need an index
        // greater than 0.
        if (andIndex > 0 || orIndex > 0)
        {
            int opIndex = andIndex > 0 ? andIndex : orIndex;
            // The character just before the operator is dropped, so a space is expected there.
            // "a>1 && b<2" splits into "a>1" and "b<2".
            leftExpr = CmpStr.substring(0, opIndex - 1).trim();
            rightExpr = CmpStr.substring(opIndex + 2, CmpStr.length()).trim();
        }
        if (andIndex > 0)
        {
            if (compareExpression(leftExpr) && compareExpression(rightExpr))
            {
                return true;
            }
            return false;
        }
        if (orIndex > 0)
        {
            if (!compareExpression(leftExpr) && !compareExpression(rightExpr))
            {
                return false;
            }
            return true;
        }
        return compareExpression(CmpStr);
    }

    /**
     * Searches from the first line for "label:" without regard to case and sets currentResourceId
     * to that line, so step runs the line after it next. If the label is not found, the index does
     * not change. runCommand skips label lines.
     */
    private static void seekLabel(String label)
    {
        int lineIndex = 0;
        do
        {
            if (lineIndex >= imageCache.size)
            {
                break;
            }
            String line = ((String)imageCache.get(lineIndex)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(new StringBuffer().append(label).append(":").toString()) == 0)
            {
                currentResourceId = lineIndex;
                break;
            }
            lineIndex++;
        }
        while (true);
    }

    /**
     * Returns the case-insensitive position of the name among the first recordSize soundNames, or
     * -1 when it is not there.
     */
    private int findVariableIndex(String variableName)
    {
        for (int index = 0; index < recordSize; index++)
        {
            if (soundNames[index].toLowerCase().toString().compareTo(variableName.toLowerCase()) == 0)
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns 0 for an unknown name, so an unknown name reads the same as a variable that holds 0.
     */
    private int getVariableValue(String variableName)
    {
        for (int index = 0; index < recordSize; index++)
        {
            if (soundNames[index].toLowerCase().compareTo(variableName.toLowerCase()) == 0)
            {
                return progressFlags[index];
            }
        }
        return 0;
    }

    /**
     * Drops the command character, trims the rest and adds a ',' so the last field also ends with
     * a separator. For "3town, img", field 2 is " img", with its space kept. Returns null when
     * nothing follows the command character or when extraction throws.
     */
    private static String splitField(String CmdStr, int indx)
    {
        try
        {
            String body = new String(CmdStr.substring(1, CmdStr.length()).trim());
            if (body.length() <= 0)
            {
                return null;
            }
            String padded = new StringBuffer().append(body).append(",").toString();
            return substringField(padded, indx, ",");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * True only for "true" in any case; a missing field makes the null dereference throw, and the
     * catch returns false.
     */
    private boolean parseBoolField(String CmdStr, int indx)
    {
        try
        {
            if (splitField(CmdStr, indx).toLowerCase().compareTo("true") != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * A field that names a variable gives that variable's value; otherwise it is parsed as
     * decimal. Any failure, including a missing field, gives 0.
     */
    private int parseIntField(String CmdStr, int indx)
    {
        int value = 0;
        try
        {
            String field = splitField(CmdStr, indx).trim();
            if (findVariableIndex(field) >= 0)
            {
                value = getVariableValue(field);
            }
            else
            {
                value = parseInt(splitField(CmdStr, indx));
            }
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * Runs at most one script line per call, and only while gameMode is 3.
     */
    private void step()
    {
        if (gameMode == 3)
        {
            if (currentResourceId < imageCache.size)
            {
                runCommand((String)imageCache.get(currentResourceId));
                currentResourceId++;
            }
            else
            {
                // Past the last line, the script ends: the mode becomes 5, the lines are released
                // and entryIndex is reset.
                gameMode = 5;
                imageCache.clear();
                entryIndex = 0;
                System.gc();
            }
            return;
        }
    }

    private static void setGameMode(int mode)
    {
        gameMode = mode;
    }

    /**
     * Returns field number index, counting from 1, between separators. For ("a,b,c", 2, ","),
     * start is 2 and end is 3, giving "b".
     */
    private static String substringField(String CmdStr, int index, String sep)
    {
        int start = indexOfField(CmdStr, index, sep);
        int end = lastIndexOfField(CmdStr, index, sep);
        return new String(CmdStr.substring(start, end));
    }

    /**
     * Returns the offset just after separator number indx-1, or -1 when there are fewer
     * separators; field 1 always starts at 0. In "a,b,c" field 3 starts after the comma at 3, so
     * the result is 4.
     */
    private static int indexOfField(String CmdStr, int indx, String sep)
    {
        int pos = 0;
        if (indx == 1)
        {
            return 0;
        }
        int count = 1;
        do
        {
            pos = CmdStr.indexOf(sep, pos);
            count++;
            if (pos == -1)
            {
                return -1;
            }
            pos += sep.length();
        }
        while (count != indx);
        return pos;
    }

    /**
     * Returns the offset of separator number indx, or the text length when the text has fewer
     * separators than that.
     */
    private static int lastIndexOfField(String CmdStr, int indx, String sep)
    {
        int count = 0;
        int fromIndex = 0;

        while (true)
        {
            int pos = CmdStr.indexOf(sep, fromIndex);
            count++;
            if (pos == -1)
            {
                return CmdStr.length();
            }
            if (count == indx)
            {
                return pos;
            }
            fromIndex = pos + sep.length();
        }
    }

    /**
     * Decimal parse through Integer.valueOf; null or non-numeric text gives 0.
     */
    private static int parseInt(String CmdStr)
    {
        try
        {
            return Integer.valueOf(CmdStr).intValue();
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into chars. A lead byte with 0x80 set and 0x20
     * clear starts a 2-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. With 0x20 set it takes 3
     * bytes and uses the low 4 bits of the lead.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length)
    {
        // Every sequence yields at most one char, so length * 2 leaves spare room.
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        try
        {
            while (pos < length) 
            {
                int ch = bytes[pos + offset] & 0xff;
                if ((ch & 0x80) != 0) 
                {
                    if ((ch & 0x20) != 0) 
                    {
                        int high = (ch & 0xf) << 12 | (bytes[(pos + 1 + offset)] & 0x3f) << 6;
                        ch = high | bytes[(pos + 2 + offset)] & 0x3f;
                        pos += 3;
                    } 
                    else 
                    {
                        ch = (ch & 0x1f) << 6 | bytes[(pos + 1 + offset)] & 0x3f;
                        pos += 2;
                    }
                } 
                else 
                {
                    pos++;
                }
                chars[count++] = (char)ch;
                continue;
            }
        } 
        catch (Exception exception) {}
        return new String(chars, 1, count);
    }

    public static int readInt(byte[] bytes)
    {
        // Big-endian: {0, 0, 1, 2} gives 256 + 2 = 258.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    /**
     * Pushes one direction for each entry of actor.directions: the entry itself when canMove
     * allows it, otherwise direction 1.
     */
    private void moveActor(Actor actor)
    {
        for (int index = 0; index < actor.directions.length; index++)
        {
            if (canMove(actor))
            {
                pushSpriteDirection(actor, actor.directions[index]);
            }
            else
            {
                pushSpriteDirection(actor, 1);
            }
        }

    }

    private static void chooseDirection(Actor actor)
    {
        // Distance from the spawn point per axis, in moveSpeed steps. With moveSpeed 4 and posX 12
        // past spawnX, stepsX is 3, which lies in 1..4, so a diagonal is chosen.
        int stepsX = Math.abs(actor.posX - actor.spawnX) / actor.moveSpeed;
        int stepsY = Math.abs(actor.posY - actor.spawnY) / actor.moveSpeed;
        if (stepsX <= actor.moveSpeed && stepsX > 0 || stepsY <= actor.moveSpeed && stepsY > 0)
        {
            // Right of and below spawn gives 5, left and above 8, left and below 6, right and
            // above 7. If either axis equals the spawn value, no state is set.
            if (actor.posX > actor.spawnX && actor.posY > actor.spawnY)
            {
                actor.setState(5);
            }
            else if (actor.posX < actor.spawnX && actor.posY < actor.spawnY)
            {
                actor.setState(8);
            }
            else if (actor.posY > actor.spawnY && actor.posX < actor.spawnX)
            {
                actor.setState(6);
            }
            else if (actor.posY < actor.spawnY && actor.posX > actor.spawnX)
            {
                actor.setState(7);
            }
        }
    }

    /**
     * Draws a bordered panel. With on set, it first clamps the size to at least 8x16 and fills an
     * inset rectangle 3 pixels in with the current tint. With on clear, the size is not clamped,
     * so a panel 8 or smaller skips its sides and corners.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean on)
    {
        if (on)
        {
            if (w < 8)
            {
                w = 8;
            }
            if (h < 16)
            {
                h = 16;
            }
            argbColor = (alphaChannel * 0x1000000) + (colorG * 0x10000) + (colorB * 0x100) + blueChannel;
            Draw.fillAlphaRect(g, argbColor, x + 3, y + 3, w - 6, h - 6, false);
        }
        // Clips to the top and bottom edge strip; tiles start 4 pixels in, and w / width + 1 tiles
        // cover the width with the overflow clipped.
        g.setClip(x - 3, y, w - 4, h);
        int tile = 0;
        do
        {
            if (tile >= w / effectImages[1].getWidth() + 1)
            {
                break;
            }
            Draw.drawImage(g, effectImages[1], x + effectImages[1].getWidth() * tile + 4, y);
            Draw.drawImage(g, effectImages[7], x + effectImages[1].getWidth() * tile + 4, y + h - effectImages[7].getHeight());
            tile++;
        }
        while (true);
        if (w > 8 && h > 8)
        {
            // The side edges are clipped 3 pixels in from the top and bottom so that they do not
            // overdraw the corners.
            g.setClip(x, y + 3, w, h - 6);
            for (tile = 0; tile < h / effectImages[3].getHeight() + 1; tile++)
            {
                Draw.drawImage(g, effectImages[3], x, y + effectImages[3].getHeight() * tile);
                Draw.drawImage(g, effectImages[5], (x + w) - effectImages[5].getWidth(), y + effectImages[5].getHeight() * tile);
            }

        }
        if (w > 8 && h > 8)
        {
            // The clip is reset to the full screen before the corners are drawn, and it stays that
            // way after this method returns.
            g.setClip(0, 0, Draw.screenWidth, Draw.screenHeight);
            Draw.drawImage(g, effectImages[0], x, y);
            Draw.drawImage(g, effectImages[2], (x + w) - effectImages[2].getWidth(), y);
            Draw.drawImage(g, effectImages[6], x, (y + h) - effectImages[6].getHeight());
            Draw.drawImage(g, effectImages[8], (x + w) - effectImages[8].getWidth(), (y + h) - effectImages[8].getHeight());
        }
    }

    // Splits '|'-separated text into alternating keys and labels
    private static void splitPairs(String fileName, String[] keys, String[] textLabels)
    {
        // eventScript is tried first, and resourceLoader is used when eventScript is null or has
        // no such text.
        String text = null;
        if (eventScript != null)
        {
            text = eventScript.loadText(fileName);
        }
        if (text == null)
        {
            text = resourceLoader.loadText(fileName);
        }
        int fieldCount = 0;
        int start = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) == '|')
            {
                // Even-numbered fields go to keys and odd ones to textLabels, both at fieldCount /
                // 2: "k1|v1|k2|v2|" fills keys[0], textLabels[0], keys[1] and textLabels[1]. Text
                // after the last '|' is ignored, and the caller must size both arrays.
                if (fieldCount % 2 == 0)
                {
                    keys[fieldCount / 2] = new String(text.substring(start, pos));
                }
                else
                {
                    textLabels[fieldCount / 2] = new String(text.substring(start, pos));
                }
                fieldCount++;
                start = pos + 1;
            }
        }

    }

}
