/*
 * Runs the credits and About screens through the emulator host, and also builds a page and widgets
 * directly without any screen. The first test opens the credits from the main menu and turns pages
 * with RIGHT and LEFT, treating a new items vector on the credits screen as a turned page. It
 * checks the arrows and that the ends hold, then compares About's text with the name and version
 * in the built jad. The second test checks that text added three ways keeps its blank lines, and
 * that widgets paint and measure without errors.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The credits pages, turned with left / right; About shows the suite's name and version from the jad.
 * The page text keeps its blank lines, and the widgets pages are made of paint and measure every content.
 */
public class CreditsAboutTest {
    /**
     * Started once in toMainMenu before any test, so both tests drive the same running MIDlet.
     */
    private static Play play;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        play = Play.start().toMainMenu();
    }

    /**
     * Joins the String content of each item, one newline after each; an item holding a Widget
     * array contributes element 1's content, and non-String content adds nothing. Example: items
     * "A" and {x, widget "B"} give "A\nB\n".
     */
    private static String text(MenuList screen) {
        StringBuilder all = new StringBuilder();
        for (Object o : screen.items) {
            Widget w = (Widget) o;
            Object c = w.content instanceof Widget[] ? ((Widget[]) w.content)[1].content : w.content;
            if (c instanceof String) all.append(c).append('\n');
        }
        return all.toString();
    }

    /**
     * Used where the key may leave the screen unchanged, so a fixed pause replaces waiting for a
     * change.
     */
    private static void tap(Play play, int key) {
        play.host.tap(key);
        GameHost.sleep(300);
    }

    /** Turns a page: the key changes the list the credits screen shows. */
    private static String turn(Play play, MenuList credits, int key) {
        // A turn is detected by identity: the screen installs a new vector instead of editing the
        // old one.
        Vector before = credits.items;
        play.host.tap(key);
        play.await("the page turns", 5000, () -> credits.items != before);
        GameHost.sleep(150);
        return text(credits);
    }

    @Test
    public void creditsPagesTurnAndAboutShowsNameAndVersion() throws Exception {
        Properties jad = new Properties();
        // Read from the same path the host uses by default, so name and version match what the
        // emulator loaded.
        try (java.io.Reader in = Files.newBufferedReader(new File("target/gmidlet.jad").toPath())) {
            jad.load(in);
        }
        GameScreen game = Play.game();
        play.choose(game.creditsItem);
        // Waits for bit 0x800 in the current screen's flags before taking that screen as the
        // credits list.
        play.await("credits", 5000, () -> (Play.screen().flags & 0x800) != 0);
        MenuList credits = Play.screen();
        Vector first = credits.items;
        assertTrue(text(credits).startsWith("Credits"));
        assertFalse(credits.leftArrow);
        assertTrue("page 2: the controls", turn(play, credits, GameHost.RIGHT).startsWith("Controls\nTurbo"));
        play.shot("credits-controls");
        assertTrue(turn(play, credits, GameHost.RIGHT).startsWith("Rivals"));
        assertTrue(turn(play, credits, GameHost.RIGHT).startsWith("The road"));
        Vector last = credits.items;
        assertFalse("the last page", credits.rightArrow);
        // RIGHT on the last page must keep the same vector, checked with assertSame.
        tap(play, GameHost.RIGHT);
        assertSame("stays on the last page", last, credits.items);
        // Three LEFT turns go from page four back to page one; the extra LEFT must change nothing.
        for (int i = 0; i < 3; i++) turn(play, credits, GameHost.LEFT);
        tap(play, GameHost.LEFT);
        assertSame("back to the first page", first, credits.items);
        assertFalse(credits.leftArrow);
        tap(play, GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.aboutItem);
        play.await("about", 5000, () -> text(Play.screen()).contains(jad.getProperty("MIDlet-Name")));
        assertTrue(text(Play.screen()).contains("Version: " + jad.getProperty("MIDlet-Version")));
        play.shot("about");
        tap(play, GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        assertTrue(GameHost.ERRORS.isEmpty());
    }

    @Test
    public void pageTextKeepsBlankLinesAndEveryWidgetPaintsAndMeasures() throws Exception {
        MenuList page = new MenuList(160, 200, -1, -1);
        page.addEntry(2, "\nA\n\nB");
        page.addText("C\n\nD", 2, 150);
        page.addRow(2, -1, "E\n\nF");
        // text() puts one line per item, so "\nA\n\nB" yields items "", "A", "", "B" and the
        // leading newline survives; the other two calls split the same way.
        assertEquals("\nA\n\nB\nC\n\nD\nE\n\nF\n", text(page));

        Graphics g = Image.createImage(40, 40).getGraphics();
        Widget titled = new Widget(0, (int[]) null, new Widget(1, -1, "A"));
        titled.titleIndex = 18;
        titled.paint(g, 20);
        // paint may translate for the title row but must restore the Graphics origin afterwards.
        assertEquals("the title's offset is undone", 0, g.getTranslateY());
        new Widget(8, new int[] {21, 22}, null).paint(g, 20);
        Widget labelled = new Widget(4, (int[]) null, new Object[] {"A", new byte[] {9, 4, 1, 0, 0}});
        assertTrue(labelled.getHeight() >= GMIDlet.getFontHeight(2));
        // ERRORS also holds exceptions from the game loop and event thread, so any failure there
        // fails this test.
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
