import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saving from the system menu, back to the title and continuing from it (jobs J17, J18, J3). */
public class SaveTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Waits until the menu in the field has finished opening, when it takes keys. */
    static void settle(Game game, String menu) throws Exception {
        for (int i = 0; i < 100; i++) {
            Object m = game.get(menu);
            if (m != null && ((Number) Game.field(m.getClass(), "animStep").get(m)).intValue() > 3) {
                return;
            }
            game.frames(1);
        }
        throw new AssertionError(menu + " did not open");
    }

    /** From the map: left soft key, the fifth entry (系统), then the entry of the system menu. */
    static void systemMenu(Game game, int entry) throws Exception {
        game.press(-6);
        game.waitState(16);
        settle(game, "categoryMenu");
        for (int i = 0; i < 4; i++) {
            game.press(-4);
        }
        game.press(-5);
        game.waitState(18);
        settle(game, "systemMenu");
        for (int i = 0; i < entry; i++) {
            game.press(-2);
        }
        game.press(-5);
    }

    /** The title's second entry, 读取存档, then the map of the saved game. */
    static void continueGame(Game game) throws Exception {
        game.waitState(101);
        game.press(-2);
        game.press(-5);
        game.waitState(11);
    }

    /** What the save holds and a player sees: map, position, party, gold, items, variables. */
    static List<Object> snapshot(Game game) throws Exception {
        List<Object> s = new ArrayList<Object>();
        s.add(game.get("heroName"));
        s.add(game.get("currentText"));
        s.add(MapTest.hero(game, "posX"));
        s.add(MapTest.hero(game, "posY"));
        s.add(game.get("mapOffsetX"));
        s.add(game.get("mapScrollY"));
        Object party = game.get("actionSprites");
        s.add(Game.field(party.getClass(), "size").get(party));
        s.add(game.get("money"));
        s.add(game.get("questStep"));
        s.add(Arrays.toString((int[]) game.get("itemCounts")));
        s.add(Arrays.toString((int[]) game.get("variableValues")));
        s.add(Arrays.toString((boolean[]) game.get("unlockFlags")));
        return s;
    }

    /**
     * Walks towards a unit until the hero bumps into it. The arrows walk diagonally: -4 right and
     * down, -1 right and up, -2 left and down, -3 left and up.
     */
    static void walkTo(Game game, int unit) throws Exception {
        Object npc = game.call("findSpriteById", unit);
        int x = ((Number) Game.field(npc.getClass(), "posX").get(npc)).intValue();
        int y = ((Number) Game.field(npc.getClass(), "posY").get(npc)).intValue();
        for (int i = 0; i < 80 && game.state() == 11 && !Integer.valueOf(unit).equals(game.get("activeIndex")); i++) {
            boolean right = x >= MapTest.hero(game, "posX");
            boolean down = y >= MapTest.hero(game, "posY");
            game.hold(right ? (down ? -4 : -1) : (down ? -2 : -3), 2);
        }
        assertEquals("state " + game.state() + " hero " + MapTest.hero(game, "posX") + "," + MapTest.hero(game, "posY") + " unit " + x + "," + y, unit, game.get("activeIndex"));
    }

    /** A new game, saved at once from the system menu. */
    static Game newSavedGame() throws Exception {
        Game game = MapTest.newGame();
        systemMenu(game, 1);
        game.waitState(14);
        game.waitState(11);
        return game;
    }

    static int variable(Game game, String name) throws Exception {
        return ((Number) game.call("getVariableValue", name)).intValue();
    }

    @Test
    public void aSavedGameComesBackFromTheTitleAndAfterARestart() throws Exception {
        game = MapTest.newGame();
        // to the elder (unit 3): +100 gold, quest step 1, say = 1
        walkTo(game, 3);
        // the dialogue's pages, then the notices of the two skills close on their own and the
        // script ends
        game.press(53);
        for (int i = 0; i < 100 && (game.state() != 11 || !Integer.valueOf(5).equals(game.get("gameMode"))); i++) {
            if (game.state() == 12) {
                game.press(53);
            }
            game.frames(1);
        }
        // then to Liu (unit 1): she joins the party, and random battles can start, so the walk
        // ends here
        walkTo(game, 1);
        game.press(53);
        game.press(53);
        game.waitState(14);
        game.waitState(11);
        assertEquals(130, game.get("money"));
        assertEquals(1, variable(game, "say"));
        assertEquals(2, variable(game, "R1"));
        List<Object> saved = snapshot(game);

        systemMenu(game, 1);
        game.waitState(14);
        assertEquals("游戏已保存", speech(game));
        game.waitState(11);
        // the gold goes (walking on could meet a random battle), then back to the title and
        // continue: the saved gold comes back
        game.set("money", 0);
        assertFalse(saved.equals(snapshot(game)));
        systemMenu(game, 3);
        continueGame(game);
        assertEquals(saved, snapshot(game));

        // the program starts again and the save is still there
        game = game.restart();
        game.waitState(-126);
        game.press(-7);
        continueGame(game);
        assertEquals(saved, snapshot(game));
        assertEquals(1, variable(game, "say"));
    }

    @Test
    public void aGameLoadedAtAnotherCameraShowsItsOwnMap() throws Exception {
        game = newSavedGame();
        // down to the path, then right along it until the map has scrolled three columns
        for (int i = 0; i < 2; i++) {
            game.hold(-2, 6);
            game.hold(-4, 6);
        }
        for (int i = 0; i < 20 && ((Number) game.get("bufferTileX")).intValue() < 3; i++) {
            game.hold(-4, 5);
            game.hold(-1, 5);
        }
        systemMenu(game, 3);
        continueGame(game);
        // the full redraw at the saved camera (column 0) is where the seam stays
        game.frames(3);
        assertEquals(0, game.get("bufferTileX"));
        assertEquals(0, game.get("seamCol"));
    }

    @Test
    public void anUnreadableSaveGoesBackToTheTitle() throws Exception {
        game = newSavedGame();
        // the record cut short
        RecordStore store = RecordStore.openRecordStore("S1", false);
        store.setRecord(1, store.getRecord(1), 0, 40);
        store.closeRecordStore();
        systemMenu(game, 3);
        game.waitState(101);
        game.press(-2);
        game.press(-5);
        game.frames(5);
        assertEquals(101, game.state());
    }

    @Test
    public void theTitleComesBackOnAPhoneThatCannotPlayTheTune() throws Exception {
        game = MapTest.newGame();
        // no player could be made for /bg.o
        game.util.getClassLoader().loadClass("SoundPlayer").getField("player").set(null, null);
        systemMenu(game, 3);
        game.waitState(101);
    }

    @Test
    public void saveIsRefusedWhileATimerRuns() throws Exception {
        game = MapTest.newGame();
        // a script timer (command ':') that runs out long after this test
        game.set("countdownLimit", 100000);
        game.set("countdownActive", true);
        systemMenu(game, 1);
        game.waitState(14);
        assertEquals("特殊状态不能保存", speech(game));
        assertFalse((Boolean) game.call("hasSaveData"));
    }

    static String speech(Game game) throws Exception {
        return ((String[]) game.get("bannerLines"))[0];
    }
}
