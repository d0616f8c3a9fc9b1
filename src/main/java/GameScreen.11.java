/*
 * Holds the main game screen's state and runs its line-based scripting: loadScript splits a script
 * text into the shared scriptLines list, and executeCommand runs one line, picking its action from
 * the line's first character. Script commands change static and instance state that the rest of
 * the screen reads: switches, vars, party stats, actors, overlays, effects, music, weather and the
 * current gameMode. scriptState tracks the script lifecycle: loadScript sets 4 while it parses and
 * 3 once lines are ready, and the ';' and '6' commands set 5. runInitScript zeroes the variables
 * and steps through "/var.s" until scriptState reaches 5.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    Image screenImage;
    Image backImage;
    int frameCounter;
    static int scrollX;
    static int scrollY;
    public int sceneId;
    static boolean paused = false;
    static int targetSlot;
    static int scriptActorValue;
    static int scriptActor;
    static int scriptActorSlot;
    /**
     * Five on/off flags that script command '5' sets by index.
     */
    public static boolean[] switches = new boolean[5];
    public boolean musicOn;
    /**
     * Preset delay lengths kept as bytes: 0, 10, 20 and 50.
     */
    public static byte delayNone = 0;
    public static byte delayShort = 10;
    public static byte delayMedium = 20;
    public static byte delayLong = 50;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static byte heroMode = 0;
    public static boolean autoMode = false;
    boolean busy;
    public static boolean demoMode = false;
    static Image[] iconFrames;
    static Image[] cursorFrames;
    static Image[] numberFrames;
    public static Image panelImage;
    public static Image logoImage;
    public static Image titleImage;
    public static Image arrowImage;
    Image faceImage;
    public static boolean bigHeroSprite = false;
    public static boolean unlockFlag = false;
    public static boolean sceneChangePending = false;
    int savedViewX;
    int savedViewY;
    int scriptRate = 100;
    public String[] lines;
    int overlayCount = 0;
    /**
     * Overlay images and their positions are parallel arrays filled in order by addOverlay;
     * overlayCount is the next free index and the number in use.
     */
    static Image[] overlayImages = new Image[overlayCapacity];
    static int[] overlayX = new int[overlayCapacity];
    static int[] overlayY = new int[overlayCapacity];
    int viewX;
    int viewY;
    /**
     * Five labels for the fight menu, assigned as its items in initFightMenu.
     */
    static final String[] fightMenuItems = {"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static byte gameMode;
    public static SoundPlayer music;
    Image markImage;
    Image moonImage;
    /**
     * Three rows of frames; startFight replaces row 0 with the frames of a randomly chosen
     * background, and script command 'y' drops it.
     */
    Image[][] fightBackgrounds = new Image[3][1];
    static ResourceLoader mapResources;
    static ResourceLoader resources;
    static Actor hero;
    /**
     * Actors on the map; script commands address them either by absolute index or by an offset
     * past the last party position.
     */
    static ObjectList actors = new ObjectList(30);
    static ObjectList party = new ObjectList(3);
    public static int cameraX;
    public static int cameraY;
    static boolean fightReady;
    int selectedActor;
    public static int fightTimer;
    String currentScript = null;
    String previousScript;
    int savedCameraX;
    int savedCameraY;
    int savedHeroX;
    int savedHeroY;
    int savedHeroTileX;
    int savedHeroTileY;
    byte savedHeroDirection;
    public static Random random = new Random();
    public static String[] itemNames;
    boolean markVisible;
    boolean stopRequested;
    boolean autoAdvance = true;
    static byte maxEffects = 5;
    /**
     * Parallel arrays for up to maxEffects (5) effects, indexed by slot; addEffectAt claims a slot
     * and resets its frame to 0.
     */
    static boolean[] effectActive = new boolean[maxEffects];
    static int[] effectX = new int[maxEffects];
    static int[] effectY = new int[maxEffects];
    static byte[] effectFrame = new byte[maxEffects];
    int gold = 30;
    /**
     * Count of each item owned, indexed by item id; addItem ignores ids outside this array.
     */
    static int[] itemCounts;
    int[] levels = new int[3];
    /**
     * Party stats indexed by a member's slot (0 to 2). hp, maxHp, agility and luck are static,
     * while levels, defense and attack belong to this instance.
     */
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] agility = new int[3];
    static int[] luck = new int[3];
    int[] defense = new int[3];
    int[] attack = new int[3];
    Menu fightMenu;
    boolean messageWait;
    static int targetActor;
    String fightScript;
    private static int scriptLine;
    /**
     * Non-empty, trimmed lines of the loaded script, shared by loadScript, executeCommand and
     * stepScript; scriptLine is the current position in it.
     */
    private static ObjectList scriptLines;
    /**
     * Forty-four script variables, read and written by name through varIndex, getVar and setVar;
     * runInitScript zeroes them all before loading "/var.s".
     */
    public static int[] vars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean needsRedraw = true;
    /**
     * Script lifecycle: 4 while loadScript parses, 3 once lines are ready, 5 once a script ends or
     * hands over to another.
     */
    public static int scriptState;
    public static String scriptName;
    public int[] commandValues;
    /**
     * Up to five skill ids per party member; skillCounts holds each member's count, and learnSkill
     * writes each new skill at count + 1.
     */
    public byte[][] skills = new byte[3][5];
    public byte[] skillCounts = new byte[3];
    public boolean specialFight = false;
    public String[] shopNames;
    public int[] shopPrices;
    /**
     * Starts at -1; command 'k' moves it downward and wraps it to 6 after 0, so repeated calls
     * give 6, 5, ..., 0, 6.
     */
    public int cycleIndex = -1;
    public boolean fightOver;
    public int[] colorLevels = {1, 125, 255};
    public int focusActor;
    public int focusStep;
    public boolean focusActive;
    public String keyHint = null;
    public Image[] crossFrames;
    public String[] choiceLabels;
    public int[] choiceValues;
    public int countdown;
    public int countdownTick;
    boolean countdownActive;
    public int timerLimit;
    public int timerValue;
    boolean timerActive;
    public boolean questShown;
    public int questX;
    public int questY;
    public Image questImage;
    /**
     * Index of the first script line starting with '4' or 'I', or the number of lines if none
     * matches; loadScript sets it.
     */
    public int scriptStart;
    public int moonX;
    public int moonY;
    public int weatherType;
    public int weatherDensity;
    public Image[] weatherFrames;
    public int specialFightId;
    public int specialFightLevel;
    public Image[] keyFrames;
    public String[] optionTexts;
    public String[] hintTexts;
    public String endingText;
    public boolean moonVisible;
    public int tint = 0;
    public boolean specialFightActive;
    public boolean restorePending;
    public byte endingState = 0;

    /**
     * Builds the fight menu from 16x15 frames cut from "/fight.i", placed 47 pixels above the
     * bottom of the screen. The items and the 25x25 item size are set before layout() runs, and
     * reset() comes before the menu is made visible.
     */
    public final void initFightMenu() {
        fightMenu = new Menu(GameCanvas.splitImage(resources.loadImage("/fight.i"), 16, 15, -1), 20,
                GameCanvas.screenHeight - 47, 1, 5);
        fightMenu.items = fightMenuItems;
        fightMenu.itemWidth = 25;
        fightMenu.itemHeight = 25;
        fightMenu.layout();
        fightMenu.showFrame = true;
        fightMenu.reset();
        fightMenu.visible = true;
    }

    /**
     * Clears the current selection first, even when the id is not found. A negative index from
     * findActorIndex leaves the actor list unchanged.
     */
    public final void removeActor(int id) {
        selectedActor = -1;
        int index;
        if ((index = findActorIndex(id)) < 0) {
            return;
        }
        actors.remove(index);
    }

    /**
     * Stores the new skill at index count + 1 and raises the count only when that index fits the
     * member's five-slot row. For example, a count of 3 stores at index 4 and becomes 4; a count
     * of 4 gives index 5, which is not below 5, so nothing is stored. The announcement is shown
     * either way when announce is true.
     */
    public final void learnSkill(byte member, byte skill, boolean announce) {
        int next = skillCounts[member];
        next++;
        if (next < skills[member].length) {
            skills[member][next] = skill;
            skillCounts[member]++;
        }
        if (announce) {
            showMessage(new StringBuffer().append("\u638c\u63e1\uff1a").append(skillNames[skill]).toString(), 1000);
        }
    }

    /**
     * Ids outside itemCounts are ignored, with no count change and no message.
     */
    public final void addItem(int item, boolean announce) {
        if (item >= 0 && item < itemCounts.length) {
            itemCounts[item]++;
            if (announce) {
                showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[item]).toString(), 1000);
            }
        }
    }

    // Adds the item's bonus to the member's stat when the member's level is high enough.
    public final void applyItemBonus(int member, int item, int kind, int amount) {
        // itemAttribute column 4 holds the level the item requires. A member below it gets
        // nothing, and so does an id outside itemCounts.
        if (item >= 0 && item < itemCounts.length && levels[member] >= itemAttribute(item, 4)) {
            switch (kind) {
                // Kinds 0 and 3 both raise attack. The change is amount times the item's
                // attribute, so with amount 2 and a column-8 value of 5, attack rises by 10; a
                // negative amount lowers the stat instead.
                case 0:
                case 3:
                    attack[member] += amount * itemAttribute(item, 8);
                    return;
                case 1:
                    maxHp[member] += amount * itemAttribute(item, 5);
                    return;
                // Kind 2 changes two stats at once: defense from column 7 and agility from column
                // 6.
                case 2:
                    defense[member] += amount * itemAttribute(item, 7);
                    agility[member] += amount * itemAttribute(item, 6);
                    return;
                case 4:
                    luck[member] += amount * itemAttribute(item, 9);
                    break;
                default:
                    break;
            }
        }
    }

    public final void startFight(String script) {
        // Mode 9 marks the fight; fightReady is cleared and the hero's state set to 7 before any
        // resources load.
        gameMode = 9;
        fightReady = false;
        if (hero != null) {
            hero.state = 7;
        }
        this.fightScript = script;
        fightTimer = 0;
        // The unsigned shift clears the sign bit so the remainder is never negative; the
        // background index is 0, 1 or 2, which picks "/r0.i", "/r1.i" or "/r2.i".
        int background = (random.nextInt() >>> 1) % 3;
        Image image = resources.loadImage(new StringBuffer().append("/r").append(background).append(".i").toString());
        // The background strip is cut into six frames of equal width, so a 240-pixel-wide image
        // gives six 40-pixel frames at full height.
        fightBackgrounds[0] = GameCanvas.splitImage(image, image.getWidth() / 6, image.getHeight(), -1);
        fightOver = false;
        questShown = false;
        needsRedraw = true;
    }

    /**
     * Finishes a load: puts back the camera, hero position, tile, direction and view saved earlier
     * when restorePending is set, and clears that flag so this happens once. It then moves the
     * "R1" and "R2" variables from 1 to 2, leaving other values as they are, and switches gameMode
     * to 11.
     */
    public final void finishLoading() {
        if (restorePending) {
            restorePending = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            hero.x = savedHeroX;
            hero.y = savedHeroY;
            hero.tileX = savedHeroTileX;
            hero.tileY = savedHeroTileY;
            hero.direction = savedHeroDirection;
            viewX = savedViewX;
            viewY = savedViewY;
        }
        if (getVar("R1") == 1) {
            setVar("R1", 2);
        }
        if (getVar("R2") == 1) {
            setVar("R2", 2);
        }
        gameMode = 11;
        System.out.println("loadFinish");
    }

    public final void runInitScript() {
        // A new list with room for 90 lines is created here because loadScript clears and fills
        // scriptLines, which must exist first.
        scriptLines = new ObjectList(90);
        for (int index = 0; index < vars.length; index++) {
            vars[index] = 0;
        }
        loadScript(resources, "/var.s");
        scriptState = 3;
        // The loop has no other exit; the script has to reach a command that sets scriptState to
        // 5, such as ';'.
        while (scriptState != 5) {
            stepScript();
        }
    }

    // Splits the script into lines and remembers where the first '4' or 'I' command stands.
    private boolean loadScript(ResourceLoader loader, String name) {
        // scriptStart is reset before the checks, so even a failed load leaves it at 0.
        scriptStart = 0;
        // A script missing from the given loader is read from the shared resources loader instead.
        if (loader.findEntry(name) < 0) {
            loader = resources;
        }
        // The state stays at 4 when the name is null or blank, because those cases return false
        // before it is set back to 3.
        scriptState = 4;
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        scriptName = name;
        // The appended '\r' makes the final line end in a separator, so the loop below also stores
        // the last line.
        String text = new StringBuffer().append(loader.loadText(name)).append('\r').toString();
        int lineStart = 0;
        scriptLine = 0;
        scriptLines.clear();
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\r') {
                String line = new String(text.substring(lineStart, pos).trim());
                // lineStart points at the separator itself, so each later substring begins with
                // '\r'; trim() removes it along with any '\n' from CRLF line ends.
                lineStart = pos;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptStart == 0) {
                        scriptStart = scriptLines.size;
                    }
                    scriptLines.add(line);
                }
            }
        }
        // When no line starts with '4' or 'I', scriptStart becomes the line count, one past the
        // last line.
        if (scriptStart == 0) {
            scriptStart = scriptLines.size;
        }
        scriptState = 3;
        return true;
    }

    private void setVar(String name, int value) {
        vars[varIndex(name)] = value;
    }

    // Runs one script line; its first character selects the command.
    public final void executeCommand(String command) {
        // A line ending in ':' is a label used as a jump target and does nothing when run.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }
        // Logs the numeric code of the command character together with the whole line.
        System.out.println(new StringBuffer().append("CID:").append((int) command.charAt(0)).append("[").append(command)
                .append("]").toString());
        switch (command.charAt(0)) {
            case '0':
                setLocation(intParam(command, 1), intParam(command, 2));
                return;
            case '1':
                placeActor(stringParam(command, 1), stringParam(command, 2), intParam(command, 3));
                // After placing the actor, the command remembers its index, its slot and the third
                // parameter in the scriptActor fields for later commands.
                scriptActor = findActor(stringParam(command, 1));
                scriptActorSlot = getActor(scriptActor).slot;
                scriptActorValue = intParam(command, 3);
                return;
            case '2':
                runEvent(intParam(command, 1));
                return;
            case '3':
                {
                    setActorText(stringParam(command, 1), stringParam(command, 2));
                    return;
                }
            case '4':
                {
                    int duration = intParam(command, 2);
                    showMessage(stringParam(command, 1), duration);
                    // messageWait comes from the third parameter.
                    messageWait = boolParam(command, 3);
                    return;
                }
            case '5':
                {
                    int index = intParam(command, 1);
                    if (boolParam(command, 2)) {
                        switches[index] = true;
                        return;
                    }
                    switches[index] = false;
                    return;
                }
            case '6':
                {
                    // Hands over to another script: the new lines replace the current ones, and
                    // scriptLine is forced to -1 after loadScript has set it to 0.
                    previousScript = currentScript;
                    scriptState = 5;
                    loadScript(mapResources, stringParam(command, 1));
                    scriptLine = -1;
                    return;
                }
            case '7':
                // Only records the new scene and raises sceneChangePending; the change itself
                // happens elsewhere.
                sceneId = intParam(command, 1);
                sceneChangePending = true;
                return;
            case '8':
                {
                    // "name = a op b": arithmetic on script variables
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // For a command "8x=y+3", expression is "x=y+3": x is the target, y and 3 the
                    // operands.
                    String expression = command.substring(1, command.length());
                    int target = varIndex(token(expression, 1, "=").trim());
                    int equalsAt = expression.indexOf('=');
                    int operatorAt = 0;
                    int operator = -1;
                    // Operators are tried in the order + - * / %, and the first one found anywhere
                    // in the expression is used, not the leftmost one. "a=b*c+d" therefore splits
                    // at '+', with left operand "b*c".
                    for (int index = 0; index < operators.length; index++) {
                        if ((operatorAt = expression.indexOf(operators[index])) >= 0) {
                            operator = index;
                            break;
                        }
                    }
                    if (operator >= 0) {
                        String left = expression.substring(equalsAt + 1, operatorAt).trim();
                        String right = expression.substring(operatorAt + 1, expression.length()).trim();
                        int leftValue;
                        // An operand whose variable lookup gives 0 is parsed as a number. With y =
                        // 4, "y+3" gives 4 + 3 = 7, and "5+3" gives 8.
                        if ((leftValue = getVar(left)) == 0) {
                            leftValue = parseNumber(left);
                        }
                        int rightValue;
                        if ((rightValue = getVar(right)) == 0) {
                            rightValue = parseNumber(right);
                        }
                        int result = 0;
                        switch (operator) {
                            case 0:
                                result = leftValue + rightValue;
                                break;
                            case 1:
                                result = leftValue - rightValue;
                                break;
                            case 2:
                                result = leftValue * rightValue;
                                break;
                            case 3:
                                // Division by zero leaves the result at 0 and logs the error
                                // instead of throwing.
                                if (rightValue != 0) {
                                    result = leftValue / rightValue;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            case 4:
                                if (rightValue != 0) {
                                    result = leftValue % rightValue;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            default:
                                break;
                        }
                        setVar(varNames[target], result);
                        return;
                    }
                    // Without an operator this is a plain assignment: from a variable when the
                    // name is known to varIndex, otherwise from the parsed number.
                    String source = expression.substring(equalsAt + 1, expression.length()).trim();
                    if (varIndex(source) >= 0) {
                        setVar(varNames[target], getVar(source));
                    } else {
                        setVar(varNames[target], parseNumber(source));
                    }
                    return;
                }
            case '9':
                {
                    // With a true condition, control jumps to the label in parameter 2. With a
                    // false condition and a label given, the next line simply runs.
                    if (checkCondition(stringParam(command, 1))) {
                        jumpTo(stringParam(command, 2));
                        return;
                    }
                    if (stringParam(command, 2).length() > 0) {
                        return;
                    }
                    // skip ahead to the closing "a" line
                    for (int line = scriptLine; line < scriptLines.size
                            && ((String) scriptLines.get(line)).compareTo("a") != 0; line++) {
                        scriptLine++;
                    }
                    return;
                }
            case ':':
                {
                    // Sets the timer limit and restarts the count at 0; parameter 2 decides
                    // whether the timer runs.
                    timerLimit = intParam(command, 1);
                    boolean active = boolParam(command, 2);
                    timerValue = 0;
                    if (active) {
                        timerActive = true;
                        return;
                    }
                    timerActive = false;
                    return;
                }
            case ';':
                // Ends the script: state 5, and the line position moves past the last line.
                scriptState = 5;
                scriptLine = scriptLines.size;
                return;
            case '<':
                {
                    createActor(intParam(command, 1), parseDirection(stringParam(command, 2).toLowerCase()),
                            intParam(command, 3), intParam(command, 4), boolParam(command, 5), boolParam(command, 6),
                            stringParam(command, 7), stringParam(command, 8));
                    return;
                }
            case '=':
                moveActor(intParam(command, 1), intParam(command, 2), intParam(command, 3));
                return;
            case '>':
                hero.setDirection(parseDirection(stringParam(command, 1).toLowerCase()));
                return;
            case '?':
                // Changes the map area, then refreshes the view to show it.
                setMapArea(intParam(command, 1), intParam(command, 2), intParam(command, 3), intParam(command, 4));
                refreshView();
                return;
            case '@':
                {
                    int amount = intParam(command, 1);
                    gold += amount;
                    showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(amount).append("\u91d1\u5e01")
                            .toString(), 1000);
                    return;
                }
            case 'A':
                {
                    // When parameter 3 is false, the index is an offset past the last party
                    // position: with 3 party members, 2 becomes 3 - 1 + 2 = 4. The same rule
                    // applies in 'B', 'C', 'K', 'L' and 'c'.
                    int index = intParam(command, 1);
                    if (!boolParam(command, 3)) {
                        index = party.size - 1 + index;
                    }
                    getActor(index).direction = (byte) parseDirection(stringParam(command, 2).toLowerCase());
                    return;
                }
            case 'B':
                {
                    targetActor = intParam(command, 1);
                    if (!boolParam(command, 4)) {
                        targetActor = party.size - 1 + targetActor;
                    }
                    moveTarget(parseDirection(stringParam(command, 2).toLowerCase()), intParam(command, 3));
                    return;
                }
            case 'C':
                {
                    int index = intParam(command, 1);
                    if (!boolParam(command, 3)) {
                        index = party.size - 1 + index;
                    }
                    getActor(index).visible = boolParam(command, 2);
                    return;
                }
            case 'D':
                // Automatic advancing is turned off before the dialog opens.
                autoAdvance = false;
                showDialog(stringParam(command, 1));
                return;
            case 'E':
                clearScene();
                return;
            case 'F':
                // A special fight set up earlier by 'f' is taken over here and its pending flag
                // cleared, so it applies to this move only; the target is reset to actor 0.
                specialFightActive = specialFight;
                if (specialFightActive) {
                    specialFight = false;
                }
                targetSlot = 0;
                targetActor = 0;
                moveTarget(parseDirection(stringParam(command, 1).toLowerCase()), intParam(command, 2));
                return;
            case 'H':
                // Outside hero mode 0, the hero's frames are reloaded: 43x47 frames with a frame
                // count of 8 for the big sprite, or 22x39 frames with the frame count left as it
                // was. The slot is set to 0 and the name replaced before the fight starts.
                if (heroMode != 0) {
                    hero.frames = null;
                    // This test always passes, because frames was set to null on the line before.
                    if (hero.frames == null) {
                        if (bigHeroSprite) {
                            hero.frames = GameCanvas.splitImage(resources.loadImage("/rrr0.i"), 43, 47, -1);
                            hero.frameCount = 8;
                        } else {
                            hero.frames = GameCanvas.splitImage(resources.loadImage("/r0.i"), 22, 39, -1);
                        }
                    }
                    hero.slot = 0;
                    hero.name = "\u5cb3\u5343\u4ec7";
                }
                startFight(stringParam(command, 1));
                return;
            case 'I':
                finishLoading();
                return;
            case 'K':
                {
                    int index = intParam(command, 1);
                    if (!boolParam(command, 3)) {
                        index = party.size - 1 + index;
                    }
                    getActor(index).eventScript = stringParam(command, 2);
                    return;
                }
            case 'L':
                {
                    int index = intParam(command, 1);
                    if (!boolParam(command, 3)) {
                        index = party.size - 1 + index;
                    }
                    getActor(index).talkScript = stringParam(command, 2).trim();
                    return;
                }
            case 'M':
                {
                    playAnimation(stringParam(command, 1));
                    return;
                }
            case 'N':
                learnSkill((byte) intParam(command, 1), (byte) intParam(command, 2), boolParam(command, 3));
                return;
            case 'O':
                addItem((byte) intParam(command, 1), boolParam(command, 2));
                return;
            case 'P':
                markVisible = boolParam(command, 1);
                markImage = resources.loadImage("/mk.i");
                return;
            case 'S':
                scrollTo(intParam(command, 1), intParam(command, 2));
                return;
            case 'T':
                {
                    // Any current music player is closed and released before a new MIDI player for
                    // the given path is created and started.
                    String path = stringParam(command, 1);
                    if (music != null) {
                        music.close();
                        music = null;
                    }
                    if (music == null) {
                        music = new SoundPlayer(path, "audio/midi", false);
                    }
                    music.play();
                    musicOn = true;
                    return;
                }
            case 'U':
                unlockFlag = true;
                return;
            case 'V':
                {
                    // Restores every party member's hp to the maximum stored for that member's
                    // slot.
                    for (int index = 0; index < party.size; index++) {
                        byte slot = ((Actor) party.get(index)).slot;
                        hp[slot] = maxHp[slot];
                    }
                    return;
                }
            case 'W':
                {
                    int duration;
                    // A duration of zero or less becomes 1000; the empty message acts as a pause.
                    if ((duration = intParam(command, 1)) <= 0) {
                        duration = 1000;
                    }
                    showMessage("", duration);
                    return;
                }
            case 'X':
                // Looks up the actor by name, then removes it through removeActor.
                removeActor(findActor(stringParam(command, 1)));
                return;
            case 'Y':
                // Selects the named actor as the target and takes its slot before moving it.
                targetActor = findActor(stringParam(command, 1));
                targetSlot = getActor(targetActor).slot;
                moveTarget(parseDirection(stringParam(command, 2).toLowerCase()), intParam(command, 3));
                return;
            case '[':
                {
                    String name = stringParam(command, 1);
                    // Unknown variable names are ignored. Otherwise the variable gets a random
                    // value from 0 to n - 1: for n = 6, the remainder lies between -5 and 5, and
                    // its absolute value between 0 and 5.
                    if (varIndex(name) == -1) {
                        return;
                    }
                    vars[varIndex(name)] = Math.abs(random.nextInt() % intParam(command, 2));
                    return;
                }
            case '^':
                addSprite(intParam(command, 1), stringParam(command, 2), intParam(command, 3), intParam(command, 4),
                        intParam(command, 5), intParam(command, 6), intParam(command, 7));
                return;
            case '_':
                music.stop();
                return;
            case '`':
                {
                    // Reads count labels from parameters 2 onward and makes a new values array of
                    // the same length.
                    int count = intParam(command, 1);
                    choiceLabels = new String[count];
                    choiceValues = new int[count];
                    for (int index = 0; index < count; index++) {
                        choiceLabels[index] = stringParam(command, index + 2);
                    }
                    return;
                }
            case 'a':
                return;
            case 'b':
                {
                    int count;
                    // Shop entries come as name and price pairs: with a count of 2, the names are
                    // parameters 2 and 4 and the prices 3 and 5. A count of zero or less leaves
                    // the previous shop lists unchanged.
                    if ((count = intParam(command, 1)) > 0) {
                        shopNames = new String[count];
                        shopPrices = new int[count];
                        int param = 0;
                        for (int index = 0; index < shopNames.length; index++) {
                            shopNames[index] = stringParam(command, param + 2);
                            shopPrices[index] = intParam(command, param + 3);
                            param += 2;
                        }
                        return;
                    }
                    break;
                }
            case 'c':
                {
                    int index = intParam(command, 1);
                    if (!boolParam(command, 3)) {
                        index = party.size - 1 + index;
                    }
                    getActor(index).frameCount = intParam(command, 2);
                    return;
                }
            case 'd':
                setPartyFlag(intParam(command, 1), boolParam(command, 2));
                return;
            case 'e':
                {
                    int count = intParam(command, 1);
                    commandValues = new int[count];
                    for (int index = 0; index < count; index++) {
                        commandValues[index] = intParam(command, index + 2);
                    }
                    return;
                }
            case 'f':
                {
                    boolean enabled = boolParam(command, 1);
                    specialFightId = intParam(command, 2);
                    specialFightLevel = intParam(command, 3);
                    // The ids are stored whatever the flag says; the flag only sets or clears
                    // specialFight, which 'F' later reads.
                    if (enabled) {
                        specialFight = true;
                        return;
                    }
                    specialFight = false;
                    return;
                }
            case 'g':
                createNpc(intParam(command, 1), parseDirection(stringParam(command, 2).toLowerCase()),
                        intParam(command, 3), intParam(command, 4), intParam(command, 5), intParam(command, 6),
                        stringParam(command, 7));
                return;
            case 'h':
                setPartyState(intParam(command, 1), boolParam(command, 2));
                return;
            case 'i':
                addTrigger(intParam(command, 1), intParam(command, 2), intParam(command, 3), intParam(command, 4),
                        stringParam(command, 5), stringParam(command, 6));
                return;
            case 'j':
                // The single parameter is passed as all four of the first four arguments.
                flashScreen(intParam(command, 1), intParam(command, 1), intParam(command, 1), intParam(command, 1), 0, 0,
                        false);
                return;
            case 'k':
                // Moves cycleIndex down by one, wrapping below 0 to 6, then makes the
                // party-relative actor face direction 6 and starts focusing on it at step 2.
                cycleIndex--;
                if (cycleIndex < 0) {
                    cycleIndex = 6;
                }
                focusActor = intParam(command, 1);
                getActor(party.size - 1 + focusActor).direction = 6;
                focusActive = true;
                focusStep = 2;
                return;
            case 'l':
                setCycleValue(cycleIndex, intParam(command, 1));
                return;
            case 'm':
                openPanel();
                return;
            case 'n':
                {
                    // The parameter is read and its value dropped.
                    intParam(command, 1);
                    return;
                }
            case 'o':
                questX = intParam(command, 1);
                questY = intParam(command, 2);
                questShown = boolParam(command, 3);
                questImage = resources.loadImage("/q.i");
                return;
            case 'p':
                moonX = intParam(command, 1);
                moonY = intParam(command, 2);
                moonVisible = boolParam(command, 3);
                // The moon image comes from the map resources, unlike the quest image, which comes
                // from the shared resources.
                moonImage = mapResources.loadImage("/moon.i");
                return;
            case 'q':
                weatherType = intParam(command, 1);
                weatherDensity = intParam(command, 2);
                // Type 1 loads two rain frames; any other positive type loads two snow frames.
                // Zero or less leaves the current weather frames in place.
                if (weatherType > 0) {
                    if (weatherType == 1) {
                        weatherFrames = new Image[2];
                        weatherFrames[0] = resources.loadImage("/rain1.i");
                        weatherFrames[1] = resources.loadImage("/rain2.i");
                        return;
                    }
                    weatherFrames = new Image[2];
                    weatherFrames[0] = resources.loadImage("/snow1.i");
                    weatherFrames[1] = resources.loadImage("/snow2.i");
                    return;
                }
                break;
            case 'r':
                scriptRate = intParam(command, 1);
                return;
            case 's':
                stopRequested = true;
                return;
            case 't':
                {
                    int offset = intParam(command, 1);
                    // The index is always party-relative here, and the actor is read straight from
                    // the actors list rather than through getActor.
                    int index = party.size - 1 + offset;
                    ((Actor) actors.get(index)).direction = (byte) parseDirection(stringParam(command, 2).toLowerCase());
                    ((Actor) actors.get(index)).speed = intParam(command, 3);
                    return;
                }
            case 'u':
                keyFrames = GameCanvas.splitImage(mapResources.loadImage("/key.i"), 26, 14, -1);
                crossFrames = GameCanvas.splitImage(mapResources.loadImage("/x.i"), 16, 16, -1);
                keyHint = stringParam(command, 1);
                return;
            case 'v':
                optionTexts = new String[intParam(command, 1)];
                for (int index = 0; index < optionTexts.length; index++) {
                    optionTexts[index] = stringParam(command, index + 2);
                }
                return;
            case 'w':
                hintTexts = new String[intParam(command, 1)];
                for (int index = 0; index < hintTexts.length; index++) {
                    hintTexts[index] = stringParam(command, index + 2);
                }
                return;
            case 'x':
                // Starts the ending: state 1, the ending text, and item 29 added without any
                // message.
                endingState = 1;
                endingText = stringParam(command, 1);
                addItem(29, false);
                return;
            case 'y':
                // Drops the fight background frames and asks the runtime to collect the freed
                // memory.
                fightBackgrounds[0] = null;
                System.gc();
                return;
            case 'z':
                tint = intParam(command, 1);
                return;
            case '{':
                // Starts a countdown from the given value, with its tick counter reset to 0.
                countdown = intParam(command, 1);
                countdownTick = 0;
                countdownActive = true;
                return;
            case '|':
                resetView();
                return;
            case '}':
                addOverlay(stringParam(command, 1), intParam(command, 2), intParam(command, 3));
                break;
            default:
                System.out.println("CER");
                return;
        }
    }

    /**
     * Writes at overlayCount and then increments it; entries are never removed here.
     */
    private void addOverlay(String path, int x, int y) {
        overlayImages[overlayCount] = mapResources.loadImage(path);
        overlayX[overlayCount] = x;
        overlayY[overlayCount] = y;
        overlayCount++;
    }

    // Starts an effect in the first free slot, or in slot 0 when all are in use.
    public final void addEffectAt(int x, int y) {
        // When every slot is busy, slot stays 0 and the effect in slot 0 is overwritten.
        int slot = 0;
        for (int index = 0; index < maxEffects; index++) {
            if (!effectActive[index]) {
                slot = index;
                break;
            }
        }
        effectX[slot] = x;
        effectY[slot] = y;
        effectFrame[slot] = 0;
        effectActive[slot] = true;
    }

    /**
     * Maps the four diagonal names to 5 to 8 by exact match. Callers lower-case the name first, so
     * "U_L" also gives 5. Any other name gives 7, the same value as "d_l".
     */
    public final int parseDirection(String name) {
        int direction = 7;
        if (name.compareTo("u_l") == 0) {
            direction = 5;
        } else if (name.compareTo("u_r") == 0) {
            direction = 6;
        } else if (name.compareTo("d_l") == 0) {
            direction = 7;
        } else if (name.compareTo("d_r") == 0) {
            direction = 8;
        }
        return direction;
    }
}
