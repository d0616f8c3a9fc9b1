import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Start, the sound question and the title menu (jobs T, J1, J4-J7). */
public class TitleTest {

    Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void soundQuestionLeadsToTheTitleAndKeepsTheChoice() throws Exception {
        game = Game.start();
        game.waitState(-126);
        game.press(-7);
        game.waitState(101);
        assertEquals(0, ((byte[]) game.get("musicFlags"))[0]);
    }
}
