/*
 * Drives the running game through MIDletAccess pauseApp and startApp, as an emulator does when its
 * window hides and shows. On the map a pause opens the system menu (state 18) and holds frameCount
 * until startApp. Back and select in that menu both return to the map with the hero where he
 * stood. In a menu the pause keeps the screen, and the title music stops on pause and plays again
 * after startApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game hidden and shown again (job J28), as MicroEmulator does when its window is minimised
 * and restored: the MIDlet is paused, then started again.
 */
public class PauseTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    MIDletAccess access() {
        // Looked up by the MIDlet instance the Game holds, so the pause reaches the game under
        // test.
        return MIDletBridge.getMIDletAccess((MIDlet) game.midlet);
    }

    int frames() throws Exception {
        return ((Number) game.get("frameCount")).intValue();
    }

    Player music() throws Exception {
        // SoundPlayer is loaded through the game's class loader, so the static player read here is
        // the one the running game set.
        return (Player) Game.field(game.util.getClassLoader().loadClass("SoundPlayer"), "player").get(null);
    }

    @Test
    public void onTheMapThePauseMenuComesUpAndContinueGoesBackWhereTheHeroStood() throws Exception {
        game = MapTest.newGame();
        MapTest.walk(game, -4, -1, 1);
        int x = MapTest.hero(game, "posX");
        int y = MapTest.hero(game, "posY");
        access().pauseApp();
        assertEquals(18, game.state());
        int hidden = frames();
        game.frames(5);
        // Five frames with an unchanged count show that the loop is held while paused.
        assertEquals(hidden, frames());
        access().startApp();
        game.frames(3);
        assertTrue(frames() > hidden);
        assertEquals(18, game.state());
        GameMenuTest.ready(game, "systemMenu");
        // back leads to the map, as 继续游戏 does
        game.press(-7);
        game.waitState(11);
        access().pauseApp();
        access().startApp();
        GameMenuTest.ready(game, "systemMenu");
        game.press(-5);
        game.waitState(11);
        assertEquals(x, MapTest.hero(game, "posX"));
        assertEquals(y, MapTest.hero(game, "posY"));
    }

    @Test
    public void inAMenuTheGameGoesOnWhereItWasAndTheMusicFollowsTheSound() throws Exception {
        game = Game.start();
        game.waitState(-126);
        // sound on
        game.press(-6);
        game.waitState(101);
        access().pauseApp();
        assertTrue(music().getState() != Player.STARTED);
        access().startApp();
        game.waitState(101);
        assertEquals(Player.STARTED, music().getState());
        game.press(-5);
        game.waitState(14);
        game.waitState(11);
        game.press(-6);
        game.waitState(16);
        access().pauseApp();
        access().startApp();
        // A pause in the category menu (16) keeps that menu instead of opening the system menu.
        assertEquals(16, game.state());
        GameMenuTest.ready(game, "categoryMenu");
        game.press(-7);
        game.waitState(11);
    }
}
