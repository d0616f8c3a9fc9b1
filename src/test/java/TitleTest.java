import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Start, the sound question and the title menu (jobs T, J1, J4-J7). */
public class TitleTest {

    Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void theGameLoadsWithoutTheMessagingClassesTheHostLacks() throws Exception {
        // the README's start class path: the game and MicroEmulator, no javax.wireless.messaging
        ClassLoader host = new URLClassLoader(new URL[] {
            SmsConfig.class.getProtectionDomain().getCodeSource().getLocation(),
            javax.microedition.io.Connector.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        // loading verifies it, as the Util constructor's SmsConfig.loadConfig() does
        Class.forName("SmsConfig", true, host);
    }

    @Test
    public void anArchiveReadInShortPiecesServesEveryEntry() throws Exception {
        game = Game.start();
        // two texts, each behind its leading mark; the name table's last record has no CR
        byte[] first = "\uFEFFfirst".getBytes("UTF-8");
        byte[] last = "\uFEFFlast".getBytes("UTF-8");
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        DataOutputStream n = new DataOutputStream(names);
        n.writeInt(first.length);
        n.writeBytes("a.s\r");
        n.writeInt(last.length);
        n.writeBytes("b.s");
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pak);
        p.writeInt(12 + names.size() + first.length + last.length);
        p.writeInt(names.size());
        p.writeInt(2);
        p.write(names.toByteArray());
        p.write(first);
        p.write(last);
        // a stream that hands over one byte a read, as a resource stream may
        InputStream slow = new ByteArrayInputStream(pak.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Class<?> archive = game.util.getClassLoader().loadClass("PackedArchive");
        Object pack = archive.newInstance();
        Method load = archive.getDeclaredMethod("load", InputStream.class);
        load.setAccessible(true);
        load.invoke(pack, slow);
        Method text = archive.getMethod("getText", String.class);
        assertEquals("first", text.invoke(pack, "/a.s"));
        assertEquals("last", text.invoke(pack, "/b.s"));
    }

    @Test
    public void theSplashShowsItsLogosBeforeTheSoundQuestion() throws Exception {
        game = Game.start();
        // the colours of the logos it shows, in turn
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < 500 && game.state() != -126; i++) {
            Image logo = (Image) game.get("overlayImage");
            int[] pixel = new int[1];
            if (logo != null) {
                logo.getRGB(pixel, 0, 1, 60, 30, 1, 1);
            }
            if (logo != null && (shown.isEmpty() || shown.get(shown.size() - 1) != pixel[0])) {
                shown.add(pixel[0]);
            }
            Thread.sleep(20);
        }
        // /sp.png, then /HKN.png, then the question
        assertEquals(-126, game.state());
        assertEquals(Arrays.asList(0xffe08020, 0xff20a040), shown.subList(shown.size() - 2, shown.size()));
    }

    @Test
    public void soundChoiceOpensTheTitleAndIsKeptForTheNextStart() throws Exception {
        game = Game.start();
        game.waitState(-126);
        game.press(-7);
        game.waitState(101);
        assertEquals(0, ((byte[]) game.get("musicFlags"))[0]);
        game = game.restart();
        assertEquals(0, ((byte[]) game.get("musicFlags"))[0]);
        game.waitState(-126);
        game.press(-6);
        game.waitState(101);
        game = game.restart();
        assertEquals(1, ((byte[]) game.get("musicFlags"))[0]);
    }

    @Test
    public void titleEntries() throws Exception {
        game = Game.start();
        game.waitState(-126);
        game.press(-6);
        game.waitState(101);
        // 读取存档 without a save is the menu's disabled entry and does nothing
        game.press(-2);
        assertEquals(1, game.get("dialogChoice"));
        game.press(-5);
        assertEquals(101, game.state());
        // 游戏帮助: the intro text with the price, scrolled, then back
        game.press(-2);
        game.press(-5);
        assertEquals(102, game.state());
        Object page = game.get("textPage");
        String[] lines = (String[]) Game.field(page.getClass(), "items").get(page);
        assertTrue(lines[lines.length - 1].endsWith("2元"));
        game.press(-7);
        assertEquals(101, game.state());
        // 关于游戏: SmsConfig's about text
        game.press(-2);
        game.press(-5);
        page = game.get("textPage");
        lines = (String[]) Game.field(page.getClass(), "items").get(page);
        assertTrue(lines[0].startsWith("Test data"));
        game.press(-7);
        // 退出游戏 ends the program
        game.press(-2);
        game.press(-5);
        game.frames(3);
        assertEquals(-10, game.state());
        assertNotNull(game.midlet);
    }
}
