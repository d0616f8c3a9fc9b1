import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Battles: attack, skill, defend, item, flee, win and lose (jobs J21-J23). */
public class BattleTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** A new game, down to the path and right onto the red event cell: its script starts a battle. */
    static Game scriptedBattle() throws Exception {
        Game game = MapTest.newGame();
        for (int i = 0; i < 2; i++) {
            game.hold(-2, 6);
            game.hold(-4, 6);
        }
        MapTest.walk(game, -4, -1, 20);
        game.waitState(19);
        ready(game);
        return game;
    }

    /** A new game: Liu joins, then a random encounter starts on the next steps. */
    static Game randomBattle() throws Exception {
        Game game = MapTest.newGame();
        // Liu joins and turns random battles on; past the step count every step rolls 1 in 70
        MapTest.walk(game, -4, -1, 4);
        game.press(53);
        game.press(53);
        game.waitState(14);
        game.waitState(11);
        game.set("cycleCount", 100);
        roll(game, 0);
        MapTest.walk(game, -3, -2, 2);
        game.waitState(19);
        ready(game);
        game.set("random", new Random());
        return game;
    }

    /** Waits until the battle scene has built its rosters (state 19 is set before they are). */
    static void ready(Game game) throws Exception {
        waitFor(game, () -> game.get("enemiesAlive") != null);
    }

    static int phase(Game game) throws Exception {
        return ((Number) game.get("battlePhase")).intValue();
    }

    /** Waits for the battle menu of a ready member, then moves its cursor to the command. */
    static void command(Game game, int entry) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object menu = game.get("battleMenu2");
            if (menu != null && (Boolean) Game.field(menu.getClass(), "enabled").get(menu)
                    && ((Number) Game.field(menu.getClass(), "animStep").get(menu)).intValue() > 3
                    && phase(game) == -1) {
                break;
            }
            game.frames(1);
        }
        Object menu = game.get("battleMenu2");
        assertNotNull("no battle menu", menu);
        for (int i = 0; i < 5 && ((Number) Game.field(menu.getClass(), "selected").get(menu)).intValue() != entry; i++) {
            game.press(-4);
        }
        assertEquals(entry, Game.field(menu.getClass(), "selected").get(menu));
    }

    /** Waits until the menu in the field has finished opening and takes keys. */
    static void opened(Game game, String field) throws Exception {
        for (int i = 0; i < 100; i++) {
            Object menu = game.get(field);
            if (menu != null && ((Number) Game.field(menu.getClass(), "animStep").get(menu)).intValue() > 3) {
                return;
            }
            game.frames(1);
        }
        throw new AssertionError(field + " did not open");
    }

    static Object[] enemies(Game game) throws Exception {
        return (Object[]) game.get("enemyMembers");
    }

    static int enemyField(Object enemy, String name) throws Exception {
        return ((Number) Game.field(enemy.getClass(), name).get(enemy)).intValue();
    }

    static void setEnemies(Game game, String name, int value) throws Exception {
        for (Object enemy : enemies(game)) {
            Game.field(enemy.getClass(), name).set(enemy, value);
        }
    }

    static int[] stat(Game game, String name) throws Exception {
        return (int[]) game.get(name);
    }

    static void waitFor(Game game, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            game.frames(1);
        }
        assertTrue(done.call());
    }

    /** Gives every later nextInt() the value, so a roll of the game goes one way. */
    static void roll(Game game, final int value) throws Exception {
        game.set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void theBattleBackdropCoversTheLastFrame() throws Exception {
        game = scriptedBattle();
        // the last frame was white; nothing of the battle stands at (200,40)
        Image frame = Image.createImage(240, 320);
        game.call("paint", frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 200, 40, 1, 1);
        assertEquals(0xff000000, pixel[0]);
    }

    @Test
    public void attackingWinsTheScriptedBattleWithExperienceAndLoot() throws Exception {
        game = scriptedBattle();
        setEnemies(game, "hp", 20);
        int gold = ((Number) game.get("money")).intValue();
        int[] items = ((int[]) game.get("itemCounts")).clone();
        for (int turn = 0; turn < 10 && game.state() == 19 && !(Boolean) game.get("inTargeting"); turn++) {
            command(game, 0);
            game.press(-5);
            assertTrue(((Number) game.get("selectedTarget")).intValue() >= 0);
            game.press(-5);
            waitFor(game, () -> phase(game) == -1 || (Boolean) game.get("inTargeting"));
        }
        assertTrue("no result popup", (Boolean) game.get("inTargeting"));
        String[] result = (String[]) game.get("hintTexts");
        assertTrue(result[1].startsWith("经验：+"));
        assertTrue(stat(game, "roleExp")[0] > 0);
        int[] after = (int[]) game.get("itemCounts");
        boolean item = false;
        for (int i = 0; i < after.length; i++) {
            item |= after[i] > items[i];
        }
        assertTrue(result[0], ((Number) game.get("money")).intValue() == gold + 10 || item);
        game.waitState(11);
        waitFor(game, () -> game.get("enemyMembers") == null);
        // the map goes on: the hero walks away from the cell
        int x = MapTest.hero(game, "posX");
        game.hold(-3, 5);
        game.hold(-2, 5);
        assertTrue(MapTest.hero(game, "posX") < x);
    }

    @Test
    public void enoughExperienceRaisesTheLevel() throws Exception {
        game = scriptedBattle();
        setEnemies(game, "hp", 1);
        int level = stat(game, "roleLevels")[0];
        stat(game, "roleExp")[0] = 1000;
        for (int turn = 0; turn < 6 && game.state() == 19 && !(Boolean) game.get("inTargeting"); turn++) {
            command(game, 0);
            game.press(-5);
            game.press(-5);
            waitFor(game, () -> phase(game) == -1 || (Boolean) game.get("inTargeting"));
        }
        assertTrue((Boolean) game.get("inTargeting"));
        assertEquals(level + 1, stat(game, "roleLevels")[0]);
        assertTrue(((String[]) game.get("loseItems"))[0].startsWith("升级至："));
        game.waitState(11);
    }

    @Test
    public void skillsHealAndHitAndNeedMana() throws Exception {
        game = scriptedBattle();
        game.call("learnSkill", (byte) 0, (byte) 9, false);
        game.call("learnSkill", (byte) 0, (byte) 0, false);
        // 无极气功 (skill 9: 15 MP, hits one enemy for 50)
        Object first = enemies(game)[0];
        int hp = enemyField(first, "hp");
        command(game, 1);
        game.press(-5);
        assertEquals(32, game.state());
        opened(game, "skillMenu");
        game.press(-5);
        game.press(-5);
        waitFor(game, () -> enemyField(first, "hp") < hp);
        assertEquals(hp - 50, enemyField(first, "hp"));
        assertEquals(40 - 15, stat(game, "mana")[0]);
        // 归元护体 (skill 0: 10 MP, heals one ally 80 HP)
        stat(game, "hpCurrent")[0] = 100;
        command(game, 1);
        game.press(-5);
        opened(game, "skillMenu");
        game.press(-2);
        game.press(-5);
        game.press(-5);
        waitFor(game, () -> stat(game, "hpCurrent")[0] >= 180);
        assertEquals(25 - 10, stat(game, "mana")[0]);
        // too little mana: the notice, and the skill list stays open
        stat(game, "mana")[0] = 5;
        command(game, 1);
        game.press(-5);
        opened(game, "skillMenu");
        game.press(-5);
        assertEquals("法力不足，无法使用此武术！", ((String[]) game.get("bannerLines"))[0]);
        assertEquals(32, game.state());
        assertEquals(5, stat(game, "mana")[0]);
    }

    @Test
    public void defendEndsTheTurnAndAnItemHealsInBattle() throws Exception {
        game = scriptedBattle();
        ((int[]) game.get("itemCounts"))[21] = 1;
        stat(game, "hpCurrent")[0] = 100;
        command(game, 3);
        game.press(-5);
        assertEquals(23, game.state());
        opened(game, "infoMenu2");
        game.press(-5);
        assertEquals(22, game.state());
        opened(game, "battleMenu");
        game.press(-5);
        assertEquals(23, game.state());
        assertEquals(150, stat(game, "hpCurrent")[0]);
        assertEquals(0, ((int[]) game.get("itemCounts"))[21]);
        game.press(-7);
        assertEquals(19, game.state());
        command(game, 2);
        game.press(-5);
        assertEquals(0, game.get("lastEnemy"));
        assertEquals(-1, ((int[]) game.get("partyQueue"))[0]);
    }

    @Test
    public void aDefenceHoldsUntilAnEnemyHitsTheDefender() throws Exception {
        game = randomBattle();
        setEnemies(game, "speed", 0);
        command(game, 2);
        int defender = ((int[]) game.get("partyQueue"))[0];
        game.press(-5);
        assertEquals(defender, game.get("lastEnemy"));
        // the first enemy hits the other member first: the defence still stands
        ((int[]) game.get("enemyQueue"))[0] = 0;
        game.set("enemyTarget", 1 - defender);
        game.call("computeDamage", 1);
        assertEquals(defender, game.get("lastEnemy"));
        // the defender's own hit takes it
        game.set("enemyTarget", defender);
        game.call("computeDamage", 1);
        assertEquals(-1, game.get("lastEnemy"));
    }

    @Test
    public void aRandomEncounterOpensAndFleeingWorksHalfTheTime() throws Exception {
        game = randomBattle();
        assertEquals(3, enemies(game).length);
        // an odd roll fails
        command(game, 4);
        roll(game, 1);
        game.press(-5);
        assertEquals("撤退失败！", ((String[]) game.get("bannerLines"))[0]);
        game.set("random", new Random());
        game.waitState(19);
        // an even roll flees back to the map
        command(game, 4);
        roll(game, 0);
        game.press(-5);
        game.set("random", new Random());
        assertEquals(11, game.state());
        assertEquals(null, game.get("enemyMembers"));
        game.frames(5);
        assertEquals(11, game.state());
    }

    @Test
    public void losingOpensTheReviveOffer() throws Exception {
        game = scriptedBattle();
        stat(game, "hpCurrent")[0] = 1;
        // the hero's gauge stands still, so no command menu holds the battle up
        stat(game, "agilityBase")[0] = 0;
        setEnemies(game, "speed", 50);
        game.waitState(124);
        assertEquals(1, stat(game, "hpCurrent")[0]);
        assertEquals(null, game.get("enemyMembers"));
        // 即时复活 asks for an SMS; with no gateway it is unpaid, and /end.s runs
        game.press(-5);
        game.waitState(14);
        assertEquals("You have fallen.", ((String[]) game.get("bannerLines"))[0]);
        assertEquals(1, stat(game, "hpCurrent")[0]);
    }

    @Test
    public void losingAtStoryStepThreeRunsTheEndScript() throws Exception {
        game = scriptedBattle();
        ((int[]) game.get("variableValues"))[1] = 3;
        stat(game, "hpCurrent")[0] = 1;
        stat(game, "agilityBase")[0] = 0;
        setEnemies(game, "speed", 50);
        // /end.s: "You have fallen." then the title menu
        game.waitState(14);
        assertEquals("You have fallen.", ((String[]) game.get("bannerLines"))[0]);
        game.waitState(101);
    }
}
