/*
 * Buys each SMS offer (battle price pack, map shop, scripted heal, story unlock and revive) and
 * checks what it grants with the test gateway unpaid, paid or failing. The gateway's flags and
 * counters are static fields on org.microemu.cldc.sms.Connection, so they outlive a Game. paid()
 * sets the flag and zeroes the count, and the @After method clears paid and failing. Helpers read
 * menus by reflection: choose moves a menu's cursor and selects, and speech waits for the speech
 * box (state 14) before reading it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * SMS purchases (jobs J23-J27): every offer opens with its price and answers unpaid, as the host
 * has no SMS gateway; the test-only gateway (org.microemu.cldc.sms.Connection) makes them paid.
 */
public class SmsTest {

    Game game;

    @After
    public void stop() throws Exception {
        // Reset before stopping, so that a paid or failing gateway set by one test cannot carry
        // into the next.
        org.microemu.cldc.sms.Connection.paid = false;
        org.microemu.cldc.sms.Connection.failing = false;
        game.stop();
    }

    static void paid(boolean paid) {
        org.microemu.cldc.sms.Connection.paid = paid;
        // Zeroing the count here makes messages() count only the sends made after this call.
        org.microemu.cldc.sms.Connection.messages = 0;
    }

    static int messages() {
        return org.microemu.cldc.sms.Connection.messages;
    }

    static String price(Game game) throws Exception {
        // SmsConfig is loaded through the game's class loader, so this reads the price that the
        // game itself shows.
        return (String) game.util.getClassLoader().loadClass("SmsConfig").getField("price").get(null);
    }

    static String[] items(Game game, String menu) throws Exception {
        Object m = game.get(menu);
        return (String[]) Game.field(m.getClass(), "items").get(m);
    }

    static int selected(Game game, String menu) throws Exception {
        Object m = game.get(menu);
        return ((Number) Game.field(m.getClass(), "selected").get(m)).intValue();
    }

    /** Moves the open menu's cursor down to the entry and selects it. */
    static void choose(Game game, String menu, int entry) throws Exception {
        GameMenuTest.ready(game, menu);
        // Presses -2 while the cursor is above the entry and -1 while it is below. For example,
        // from 0 to entry 3 takes three -2 presses. The bound of 8 makes a stuck cursor fail the
        // assertion instead of looping forever.
        for (int i = 0; i < 8 && selected(game, menu) != entry; i++) {
            game.press(selected(game, menu) < entry ? -2 : -1);
        }
        assertEquals(entry, selected(game, menu));
        game.press(-5);
    }

    /** The speech box's text, once it shows. */
    static String speech(Game game) throws Exception {
        game.waitState(14);
        // All banner lines are joined, unlike SaveTest.speech, which reads only the first.
        return String.join("", (String[]) game.get("bannerLines"));
    }

    static boolean hasSkill(Game game, int role, int skill) throws Exception {
        // Role and skill are cast to byte before the call.
        return (Boolean) game.call("hasSkill", (byte) role, (byte) skill);
    }

    static int item(Game game, int i) throws Exception {
        return GameMenuTest.at(game, "itemCounts", i);
    }

    @Test
    public void hashInBattleOpensThePricePackAndUnpaidGivesNothing() throws Exception {
        game = BattleTest.scriptedBattle();
        assertEquals("2元", price(game));
        BattleTest.command(game, 0);
        // Key code 35 is '#', which opens the price pack (state 119) during the battle command.
        game.press(35);
        game.waitState(119);
        BattleTest.opened(game, "pricePackMenu");
        assertArrayEquals(new String[] {"补血8个/2元", "补蓝8个/2元", "全补5个/2元", "终极必杀1次/2元"},
                items(game, "pricePackMenu"));
        for (int entry = 0; entry < 4; entry++) {
            choose(game, "pricePackMenu", entry);
            assertEquals(119, game.state());
        }
        // Items 22, 26 and 27 are the three packs' goods, as the paid test shows. All three stay
        // at zero.
        assertEquals(0, item(game, 22) + item(game, 26) + item(game, 27));
        assertFalse(hasSkill(game, 0, 10));
        // Back leaves the pack for the battle command state (19), where a command can still be
        // given.
        game.press(-7);
        game.waitState(19);
        BattleTest.command(game, 0);
    }

    @Test
    public void aPaidPricePackGivesItsItemsAndTheFinishingSkillOnce() throws Exception {
        game = BattleTest.scriptedBattle();
        paid(true);
        int[] before = {item(game, 22), item(game, 26), item(game, 27)};
        int[] items = {22, 26, 27};
        // These are parallel arrays: entry i adds counts[i] of item items[i]. For example, entry 0
        // adds 8 to item 22.
        int[] counts = {8, 8, 5};
        for (int entry = 0; entry < 3; entry++) {
            BattleTest.command(game, 0);
            game.press(35);
            game.waitState(119);
            choose(game, "pricePackMenu", entry);
            // The count is compared with the stock before the purchase, so items already held do
            // not matter.
            assertEquals(before[entry] + counts[entry], item(game, items[entry]));
            game.waitState(119);
            // After a purchase the pack is shown again. Back and a fresh '#' reopen it for the
            // next entry.
            game.press(-7);
            game.waitState(19);
        }
        BattleTest.command(game, 0);
        game.press(35);
        game.waitState(119);
        choose(game, "pricePackMenu", 3);
        assertTrue(hasSkill(game, 0, 10));
        // Four sends: three packs and the skill.
        assertEquals(4, messages());
        // owned: refused before any SMS
        choose(game, "pricePackMenu", 3);
        assertEquals("该法术已经存在！", speech(game));
        assertEquals(4, messages());
    }

    @Test
    public void theShopOnTheMapShowsEachProductAndUnpaidGivesNothing() throws Exception {
        game = MapTest.newGame();
        // Held so that unpaid purchases can be shown to leave it unchanged.
        Object bonus = game.get("attackBonus");
        game.press(-7);
        game.waitState(125);
        assertArrayEquals(new String[] {"购买辅助技能", "购买战斗法术", "购买终极必杀", "购买经验倍增"},
                items(game, "shopItemMenu"));
        // Indexed by product. Entry 1 is null because product 1 opens the spell list (117), not a
        // product page, and the loop skips it.
        String[] texts = {"可避开敌人，同时轻松度过某些关卡！购买一次只能使用一次！", null,
            "岳千仇的上古绝技，可秒杀任何敌人！购买一次只能使用一次！", "随连胜场数增加，经验获得也会越来越容易！购买一次可以长期使用！"};
        // The step is 2 from 0 and 1 afterwards, so products 0, 2 and 3 are visited.
        for (int product = 0; product < 4; product += product == 0 ? 2 : 1) {
            choose(game, "shopItemMenu", product);
            game.waitState(126);
            assertArrayEquals(new String[] {"购买", "说明", "返回"}, items(game, "productMenu"));
            // 说明 shows the text and returns to the product page (126). 购买 unpaid stays there, and
            // 返回 goes back to the shop (125).
            choose(game, "productMenu", 1);
            assertEquals(texts[product], speech(game));
            game.waitState(126);
            choose(game, "productMenu", 0);
            assertEquals(126, game.state());
            choose(game, "productMenu", 2);
            game.waitState(125);
        }
        assertEquals(bonus, game.get("attackBonus"));
        assertFalse(hasSkill(game, 0, 10));
        assertFalse((Boolean) game.get("bossFlag"));
        // 购买战斗法术: the spell list, a spell's page and back
        choose(game, "shopItemMenu", 1);
        game.waitState(117);
        choose(game, "spellShopMenu", 3);
        game.waitState(126);
        choose(game, "productMenu", 1);
        assertTrue(speech(game).startsWith("借鉴东瀛忍术"));
        game.waitState(126);
        choose(game, "productMenu", 0);
        // Unpaid, so role 1 does not get skill 11 from the spell on entry 3.
        assertFalse(hasSkill(game, 1, 11));
        game.press(-7);
        game.waitState(117);
        // Entry 5 of the spell list returns to the shop.
        choose(game, "spellShopMenu", 5);
        game.waitState(125);
        game.press(-7);
        game.waitState(11);
    }

    @Test
    public void paidShopProductsGrantTheirUsesSpellsAndTheMultiplierOnce() throws Exception {
        game = MapTest.newGame();
        paid(true);
        int bonus = (Integer) game.get("attackBonus");
        game.press(-7);
        game.waitState(125);
        // 购买辅助技能: one more use of the leader's special mode
        choose(game, "shopItemMenu", 0);
        game.waitState(126);
        choose(game, "productMenu", 0);
        // Paid, so the count rises by exactly one.
        assertEquals(bonus + 1, game.get("attackBonus"));
        game.press(-7);
        game.waitState(125);
        // 购买战斗法术 灵动八方: Hongye's spell
        choose(game, "shopItemMenu", 1);
        game.waitState(117);
        choose(game, "spellShopMenu", 0);
        game.waitState(126);
        choose(game, "productMenu", 0);
        assertTrue(hasSkill(game, 2, 3));
        // A second purchase of a spell already owned is refused with a notice.
        choose(game, "productMenu", 0);
        assertEquals("该法术已经存在！", speech(game));
        game.waitState(126);
        game.press(-7);
        game.waitState(117);
        // Two backs: the first from the spell list to the shop.
        game.press(-7);
        game.waitState(125);
        // 购买终极必杀
        choose(game, "shopItemMenu", 2);
        game.waitState(126);
        choose(game, "productMenu", 0);
        assertTrue(hasSkill(game, 0, 10));
        game.press(-7);
        game.waitState(125);
        // 购买经验倍增: once only
        choose(game, "shopItemMenu", 3);
        game.waitState(126);
        choose(game, "productMenu", 0);
        assertTrue((Boolean) game.get("bossFlag"));
        choose(game, "productMenu", 0);
        assertEquals("已购买经验倍增！", speech(game));
        // Four sends: the bonus, the spell, the finishing skill and the multiplier. Neither
        // refused repeat sent a message.
        assertEquals(4, messages());
    }

    @Test
    public void theScriptedHealIsPaidOrNothing() throws Exception {
        game = MapTest.newGame();
        int[] hp = BattleTest.stat(game, "hpCurrent");
        // The leader's hp is set to 10 through this array, and the heal is read back from it.
        hp[0] = 10;
        // unpaid, then paid but the gateway refuses the send: no heal
        for (int attempt = 0; attempt < 2; attempt++) {
            // Attempt 0 is unpaid. Attempt 1 is paid, but its send throws.
            paid(attempt == 1);
            org.microemu.cldc.sms.Connection.failing = attempt == 1;
            heal(game);
            assertEquals(10, hp[0]);
        }
        // Zero, because Connection.send throws before it counts a message while failing.
        assertEquals(0, messages());
        org.microemu.cldc.sms.Connection.failing = false;
        heal(game);
        // A successful heal fills hp to the leader's maximum.
        assertEquals(GameMenuTest.at(game, "maxHealth", 0), hp[0]);
        // one message sent: the settings' prefix + product id + postfix, to gateway 0 at its port
        assertEquals(1, messages());
        assertEquals("RPG01A", org.microemu.cldc.sms.Connection.text);
        assertEquals("sms://10658:8888", org.microemu.cldc.sms.Connection.address);
    }

    /** The scripted heal offer (script "|0") accepted, and its script run to the end. */
    static void heal(Game game) throws Exception {
        GameMenuTest.script(game, "|0");
        // The offer's confirm screen is state 122, and entry 0 accepts it.
        game.waitState(122);
        choose(game, "confirmMenu", 0);
        game.waitState(11);
        waitScriptEnd(game);
        // the next script starts from its first line, as loadScript does
        game.set("scriptLineIndex", 0);
    }

    static void waitScriptEnd(Game game) throws Exception {
        // Waits until gameMode is no longer 3.
        BattleTest.waitFor(game, () -> ((Number) game.get("gameMode")).intValue() != 3);
    }

    @Test
    public void anUnpaidStoryUnlockGoesBackToTheTitle() throws Exception {
        game = MapTest.newGame();
        GameMenuTest.script(game, "|1");
        // The unlock's confirm (127) has two entries. Entry 0 sends.
        game.waitState(127);
        assertArrayEquals(new String[] {"发送短信吧", "还是算了吧"}, items(game, "confirmMenu"));
        choose(game, "confirmMenu", 0);
        // Unpaid, the game returns to the title (101).
        game.waitState(101);
    }

    @Test
    public void aPaidStoryUnlockGivesTheSkillAndItemsAndRunsTheNextScript() throws Exception {
        game = MapTest.newGame();
        paid(true);
        GameMenuTest.script(game, "|1");
        game.waitState(127);
        choose(game, "confirmMenu", 0);
        assertEquals("The seal breaks. The story goes on.", speech(game));
        // Paid, the unlock sets the script variable sms to 1, grants skill 10 and adds 5 of item
        // 27.
        assertEquals(1, game.call("getVariableValue", "sms"));
        assertTrue(hasSkill(game, 0, 10));
        assertEquals(5, item(game, 27));
    }

    @Test
    public void aPaidReviveRestoresTheParty() throws Exception {
        game = BattleTest.scriptedBattle();
        BattleTest.stat(game, "hpCurrent")[0] = 1;
        BattleTest.stat(game, "mana")[0] = 0;
        BattleTest.stat(game, "agilityBase")[0] = 0;
        // Full hp of 1, no mana, no agility and enemy speed 50 set the battle up so that it
        // reaches the death menu (124).
        BattleTest.setEnemies(game, "speed", 50);
        game.waitState(124);
        paid(true);
        choose(game, "deathMenu", 0);
        game.waitState(11);
        // The paid revive restores the leader's hp and mana to their maximums.
        assertEquals(GameMenuTest.at(game, "maxHealth", 0), BattleTest.stat(game, "hpCurrent")[0]);
        assertEquals(GameMenuTest.at(game, "maxMana", 0), BattleTest.stat(game, "mana")[0]);
        game.frames(5);
        // Still on the map five frames later, so the revive does not fall back into the death
        // menu.
        assertEquals(11, game.state());
    }
}
