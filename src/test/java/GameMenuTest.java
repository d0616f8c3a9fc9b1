/*
 * Tests the game menu on the map through the Game helper: each test starts a new game with
 * MapTest.newGame, presses keys on the Util canvas and checks its fields by reflection. Keys are
 * MIDP codes: -6 and -7 are the soft keys, -2 and -4 move down and right, -5 selects, and 35, 42,
 * 53 and 56 are the '#', '*', '5' and '8' keys. Screen states are compared as numbers through
 * waitState: 11 is the map, 16 the category menu and 14 a speech box that closes on its own. The
 * helpers wait for a menu to open, open a category entry, run script lines and read array
 * elements.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The game menu on the map (jobs J10-J16, J18, J20): status and equipment, items, skills, quest,
 * system menu, settings, back to the title, and the leader's special mode.
 */
public class GameMenuTest {

    Game game;

    /**
     * Sets screenState to -10 through Game.stop, which ends the game loop.
     */
    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Waits until the named menu has opened far enough to take keys. */
    static void ready(Game game, String menu) throws Exception {
        // Polls at most 100 times, 50 ms apart (about five seconds), then fails; an animStep above
        // 3 counts as open.
        for (int i = 0; i < 100; i++) {
            Object m = game.get(menu);
            if (m != null && ((Number) Game.field(m.getClass(), "animStep").get(m)).intValue() > 3) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(menu + " did not open");
    }

    /** Left soft key on the map, then right to the entry and select it. */
    static void openEntry(Game game, int entry) throws Exception {
        // The entry index is the number of right presses from the first entry, so entry 4 takes
        // four presses of -4.
        game.press(-6);
        game.waitState(16);
        ready(game, "categoryMenu");
        for (int i = 0; i < entry; i++) {
            game.press(-4);
        }
        game.press(-5);
    }

    /** Runs script lines through the game's script engine, as a map script would. */
    static void script(Game game, String... lines) throws Exception {
        // scriptLines is an ObjectList, so add is found by reflection with an Object parameter.
        Object list = game.get("scriptLines");
        for (String line : lines) {
            list.getClass().getMethod("add", Object.class).invoke(list, line);
        }
        // Setting gameMode to 3 makes the game loop run the queued lines. The wait stops once the
        // mode changes, or after 100 polls, and it does not fail if the mode never changes.
        game.set("gameMode", 3);
        for (int i = 0; i < 100 && ((Number) game.get("gameMode")).intValue() == 3; i++) {
            Thread.sleep(50);
        }
    }

    static int at(Game game, String array, int i) throws Exception {
        // Array.getInt reads int arrays and widens the elements of byte, short and char arrays, so
        // it fits any of these field types.
        return java.lang.reflect.Array.getInt(game.get(array), i);
    }

    @Test
    public void systemMenuContinuesAndReturnsToTheTitle() throws Exception {
        game = MapTest.newGame();
        // Entry 4 opens the system menu (state 18). The right soft key goes back to the category
        // menu, where the cursor still rests on that entry, so a second select opens it again.
        openEntry(game, 4);
        game.waitState(18);
        ready(game, "systemMenu");
        game.press(-7);
        game.waitState(16);
        ready(game, "categoryMenu");
        game.press(-5);
        game.waitState(18);
        ready(game, "systemMenu");
        // 继续游戏
        game.press(-5);
        game.waitState(11);
        openEntry(game, 4);
        game.waitState(18);
        ready(game, "systemMenu");
        // Three presses of -2 move the cursor from the first entry to the fourth.
        game.press(-2);
        game.press(-2);
        game.press(-2);
        // 返回主菜单
        game.press(-5);
        game.waitState(101);
    }

    @Test
    public void settingsTintTheScreenAndKeepTheSoundChoice() throws Exception {
        game = MapTest.newGame();
        openEntry(game, 4);
        ready(game, "systemMenu");
        game.press(-2);
        game.press(-2);
        // The third entry of the system menu opens the colour settings (state 75).
        game.press(-5);
        game.waitState(75);
        ready(game, "colorMenu");
        // 红: right raises the channel while held
        game.hold(-4, 3);
        assertTrue(((Number) game.get("redChannel")).intValue() > 0);
        game.press(-2);
        game.hold(-4, 3);
        assertTrue(((Number) game.get("greenChannel")).intValue() > 0);
        // 音效: the sound was turned off at the start
        game.press(-2);
        game.press(-2);
        game.press(-5);
        assertEquals(1, at(game, "musicFlags", 0));
        assertTrue(((String[]) Game.field(game.get("colorMenu").getClass(), "items").get(game.get("colorMenu")))[3].startsWith("音效"));
        // 恢复默认值
        game.press(-2);
        game.press(-5);
        assertEquals(0, game.get("redChannel"));
        assertEquals(0, game.get("greenChannel"));
        game.press(-7);
        game.waitState(18);
        // the choice is kept in "ST": the next start reads it before the sound question
        game = game.restart();
        game.waitState(-126);
        assertEquals(1, at(game, "musicFlags", 0));
    }

    @Test
    public void equipmentChangesTheStatsAndATooHighLevelIsRefused() throws Exception {
        game = MapTest.newGame();
        int[] counts = (int[]) game.get("itemCounts");
        counts[0] = 1; // Cloth robe, armour, defence +3
        counts[5] = 1; // Iron sword, Yue, attack +5
        counts[6] = 1; // Green blade, Yue, level 3
        int dodge = at(game, "dodgeValues", 0);
        int crit = at(game, "critValues", 0);
        openEntry(game, 0);
        game.waitState(20);
        ready(game, "armorMenu");
        game.press(-4);
        // One right press on the armour row equips the robe, and the test expects dodgeValues[0]
        // to rise by exactly 3. Two rows down, the sword raises critValues[0] by 5.
        assertEquals(dodge + 3, at(game, "dodgeValues", 0));
        game.press(-2);
        game.press(-2);
        game.press(-4);
        assertEquals(crit + 5, at(game, "critValues", 0));
        // the level 1 hero cannot take the level 3 blade: the sword stays
        ready(game, "equipMenu");
        game.press(-4);
        assertEquals(crit + 5, at(game, "critValues", 0));
        // Slot 2 of the hero's cellData row still holds 5, the index of the Iron sword in
        // itemCounts.
        assertEquals(5, ((byte[][]) game.get("cellData"))[0][2]);
        game.press(-7);
        game.waitState(16);
    }

    @Test
    public void anItemHealsAMemberAndOneCopyIsUsed() throws Exception {
        game = MapTest.newGame();
        // With no items, the entry shows the "没有任何物品" banner and returns to state 16. Only then
        // are the counts and the HP set, so the second try finds the herb.
        openEntry(game, 1);
        game.waitState(14);
        assertEquals("没有任何物品", ((String[]) game.get("bannerLines"))[0]);
        game.waitState(16);
        ((int[]) game.get("itemCounts"))[21] = 2; // Herb, heals 50
        ((int[]) game.get("hpCurrent"))[0] = 10;
        ready(game, "categoryMenu");
        game.press(-5);
        game.waitState(23);
        ready(game, "infoMenu2");
        game.press(-5);
        game.waitState(22);
        ready(game, "battleMenu");
        game.press(-5);
        game.waitState(23);
        // 10 HP plus the herb's 50 gives 60, and the count of 2 drops to 1.
        assertEquals(60, at(game, "hpCurrent", 0));
        assertEquals(1, at(game, "itemCounts", 21));
        game.press(-7);
        game.waitState(16);
    }

    @Test
    public void skillsShowTheirDescriptionAndTheLastEntryOpensTheSpellShop() throws Exception {
        game = MapTest.newGame();
        // what the elder's script gives Yue
        script(game, "N0,0,false", "N0,9,false", "r1");
        // Entry 3 shows the current quest step, questSteps[1], as a message. Then one left press
        // reaches the skills entry.
        openEntry(game, 3);
        game.waitState(14);
        assertEquals(((String[]) game.get("questSteps"))[1], game.get("message"));
        game.waitState(16);
        ready(game, "categoryMenu");
        game.press(-3);
        game.press(-5);
        game.waitState(37);
        ready(game, "skillMenu");
        String[] list = (String[]) Game.field(game.get("skillMenu").getClass(), "items").get(game.get("skillMenu"));
        assertEquals("归元护体", list[0]);
        assertEquals("无极气功", list[1]);
        assertEquals("学习技能", list[2]);
        game.press(-5);
        game.waitState(14);
        assertEquals("Heals one ally 80 HP", ((String[]) game.get("bannerLines"))[0]);
        game.waitState(37);
        ready(game, "skillMenu");
        // Two presses down reach the third row, 学习技能, which opens the spell shop (state 117).
        game.press(-2);
        game.press(-2);
        game.press(-5);
        game.waitState(117);
        ready(game, "spellShopMenu");
        game.press(-7);
        game.waitState(37);
    }

    @Test
    public void theLeadersSpecialModeStartsAndStops() throws Exception {
        game = MapTest.newGame();
        script(game, "50,true");
        // '#' opens the on menu (state 120) and '*' opens the off menu (state 121).
        game.press(35);
        game.waitState(120);
        ready(game, "abilityOnMenu");
        game.press(-5);
        game.waitState(11);
        assertTrue((Boolean) game.get("swordArtActive"));
        // Turning the mode on leaves attackBonus at 0.
        assertEquals(0, game.get("attackBonus"));
        game.press(42);
        game.waitState(121);
        ready(game, "abilityOffMenu");
        game.press(-5);
        game.waitState(11);
        assertFalse((Boolean) game.get("swordArtActive"));
        // no use left: the menu opens, but the mode stays off
        game.press(35);
        game.waitState(120);
        ready(game, "abilityOnMenu");
        game.press(-5);
        game.waitState(14);
        assertFalse((Boolean) game.get("swordArtActive"));
        assertNull(game.get("abilityOnMenu"));
    }

    @Test
    public void keyEightSwitchesTheLeaderOnceBothHaveJoined() throws Exception {
        // Hongye then Liu, and Liu then Hongye
        for (int[] order : new int[][] {{2, 1}, {1, 2}}) {
            // Stops the game of the previous order, because @After stops only the game that is
            // last in the field.
            if (game != null) {
                game.stop();
            }
            game = MapTest.newGame();
            // no random battle once Liu has joined
            BattleTest.roll(game, 1);
            for (int unit : order) {
                game.press(56);
                // Before both have joined, key 8 leaves leaderIndex at 0.
                assertEquals((byte) 0, game.get("leaderIndex"));
                SaveTest.walkTo(game, unit);
                game.press(53);
                game.press(53);
                game.waitState(14);
                game.waitState(11);
            }
            game.press(56);
            // After both have joined, in either order, key 8 makes unit 1 the leader, and the
            // player sprite is Liu.
            assertEquals((byte) 1, game.get("leaderIndex"));
            Object hero = game.get("playerSprite");
            assertEquals("Liu", Game.field(hero.getClass(), "name").get(hero));
        }
    }
}
