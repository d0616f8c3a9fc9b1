import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game, walking the map, talking, speech and event tiles (jobs J2, J8, J9, J29, J30). */
public class MapTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** From the start to the map of a new game, with the sound off. */
    static Game newGame() throws Exception {
        Game game = Game.start();
        game.waitState(-126);
        game.press(-7);
        game.waitState(101);
        game.press(-5);
        // the map, then the opening speech box, then the map again
        game.waitState(14);
        game.waitState(11);
        return game;
    }

    static int hero(Game game, String field) throws Exception {
        Object hero = game.get("playerSprite");
        return ((Number) Game.field(hero.getClass(), field).get(hero)).intValue();
    }

    /**
     * Arrows walk diagonally, so two of them in turn walk straight (right and up: right; left and
     * down: left): until the hero stands still, meets someone or the screen changes, at most the
     * given pairs of steps.
     */
    static void walk(Game game, int first, int second, int pairs) throws Exception {
        for (int i = 0; i < pairs && game.state() == 11; i++) {
            int x = hero(game, "posX");
            game.hold(first, 5);
            game.hold(second, 5);
            if (x == hero(game, "posX") || ((Number) game.get("activeIndex")).intValue() > 0) {
                return;
            }
        }
    }

    @Test
    public void talkingShowsTheDialogueAndTheScriptGoesOn() throws Exception {
        game = newGame();
        assertEquals(48, hero(game, "posX"));
        walk(game, -4, -1, 4);
        assertEquals(1, game.get("activeIndex"));
        game.press(53);
        assertEquals(12, game.state());
        assertTrue(((String[]) game.get("messageLines"))[0].startsWith("I am Liu"));
        game.press(53);
        // liu.s goes on: she joins the party, then a speech box closes on its own
        game.waitState(14);
        game.waitState(11);
        Object party = game.get("actionSprites");
        assertEquals(2, Game.field(party.getClass(), "size").get(party));
        // she follows right behind: once the script has ended, talking to her again shows her
        // line only, and she is in the party once
        for (int i = 0; i < 50 && ((Number) game.get("gameMode")).intValue() != 5; i++) {
            game.frames(1);
        }
        game.press(53);
        assertEquals(12, game.state());
        game.press(53);
        game.frames(20);
        assertEquals(11, game.state());
        assertEquals(2, Game.field(party.getClass(), "size").get(party));
    }

    @Test
    public void wallsStopTheHeroAndAnEventTileRunsItsScript() throws Exception {
        game = newGame();
        // left into the border wall
        walk(game, -3, -2, 4);
        int stopped = hero(game, "posX");
        walk(game, -3, -2, 1);
        assertEquals(stopped, hero(game, "posX"));
        // down to the path, then right: the map scrolls past the screen's centre, and the event
        // cell's script starts a battle
        for (int i = 0; i < 2; i++) {
            game.hold(-2, 6);
            game.hold(-4, 6);
        }
        walk(game, -4, -1, 20);
        assertTrue(((Number) game.get("mapOffsetX")).intValue() < 0);
        game.waitState(19);
    }
}
