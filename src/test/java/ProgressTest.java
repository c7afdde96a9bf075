/*
 * Checks that progress survives a restart. The JUnit test changes the settings, wins a bonus race,
 * plays a whole career, wins the first level of a new one, snapshots the saved fields with
 * saved(), then stops the host. It then launches a second JVM that runs main on the same
 * record-store directory. main snapshots the same fields after the game's loader has run, adds a
 * few checks of its own and prints everything as properties to standard output. The test reads
 * that output back from a file and compares it key by key. The soft, race and careerLevel helpers
 * chain the menu taps that each step needs.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Progress kept between runs in the record store "op". The first run (this JVM) changes every
 * saved thing through the game; a second JVM starts the game on the same record stores, so the game's
 * own loader (GameScreen.run, phase 2) reads what saveProgress wrote. A second start in this JVM would
 * not load anything: GMIDlet.startApp builds the game once per JVM (static display) and statics survive.
 */
public class ProgressTest {
    /** What saveProgress writes, as the game holds it in memory. */
    static Properties saved() throws Exception {
        Properties p = new Properties();
        GameScreen game = Play.game();
        p.setProperty("soundFlags", "" + GMIDlet.soundFlags);
        p.setProperty("langChoice", "" + GameScreen.langChoice);
        p.setProperty("maxLevel", "" + game.maxLevel);
        p.setProperty("unlockedActors", "" + GameScreen.unlockedActors);
        p.setProperty("streak", "" + GameScreen.streak);
        // The private fields are read by reflection through Play.field; arrays go through
        // Arrays.toString so that both runs compare them by contents as plain strings.
        p.setProperty("completedMask", "" + Play.field("completedMask"));
        p.setProperty("savedState", Arrays.toString((byte[]) Play.field("savedState")));
        p.setProperty("highScoreTimes", Arrays.toString((long[]) Play.field("highScoreTimes")));
        // Unset name slots show as empty text rather than the word null.
        p.setProperty("highScoreNames", Arrays.toString((String[]) Play.field("highScoreNames")).replace("null", ""));
        p.setProperty("levelScores", Arrays.toString((int[]) Play.field("levelScores")));
        p.setProperty("bonusScores", Arrays.toString((int[]) Play.field("bonusScores")));
        return p;
    }

    /** The second run: loads the saves of rmsDir args[0], prints them, then resumes the career. */
    public static void main(String[] args) {
        try {
            // The GameHost constructor that takes a File opens the first run's record-store
            // directory, given as args[0].
            Play play = new Play(new GameHost(new File(args[0])).start());
            play.await("first screen", 40000, () -> GameScreen.state == 2 && Play.screen() != null);
            // The snapshot is taken on the first screen, before any menu action here can change or
            // save the values.
            Properties p = saved();
            // Recorded before the question is answered: true means the saved language let the game
            // skip its language list.
            p.setProperty("firstScreenIsSoundQuestion", "" + (Play.screen() == Play.game().settingsScreen));
            play.awaitScreen("sound question", () -> Play.game().settingsScreen);
            play.host.tap(GameHost.SOFT_RIGHT);
            play.awaitScreen("main menu", () -> Play.game().mainMenu);
            play.choose(Play.game().newGameItem);
            // New game is expected to resume the saved career; currentLevel is read once that
            // career's level screen shows.
            play.await("career level", 10000, () -> Play.screen().leftItem == Play.game().levelsItem);
            p.setProperty("careerLevel", "" + GameScreen.currentLevel);
            GameHost.sleep(300);
            play.shot("progress-second-run");
            p.setProperty("texts10", GameScreen.texts[10]);
            p.setProperty("errors", "" + GameHost.ERRORS.size());
            // Printed to standard output, which the parent process redirects to a file and parses
            // as properties.
            p.store(System.out, null);
            System.out.flush();
        } catch (Throwable t) {
            // Any failure prints its trace and exits with 1, and the parent's exit-code assert
            // then points to the err file.
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0); // the game's threads would keep this JVM alive
    }

    /**
     * Taps soft left, waits up to 10 s for cond, then pauses 300 ms before the next tap.
     */
    private static void soft(Play play, String what, java.util.function.BooleanSupplier cond) {
        play.host.tap(GameHost.SOFT_LEFT);
        play.await(what, 10000, cond);
        GameHost.sleep(300);
    }

    /** From the vehicle screen: the race, the script's text boxes closed, the codes typed, the result box closed. */
    private static void race(Play play, char... codes) {
        play.race();
        // Only the tutorial (level 0 outside bonus mode) shows text boxes; each pass waits up to
        // 1.5 s for a box and closes it with fire, at most six times, and stops early once none
        // appears.
        for (int i = 0; i < 6 && GameScreen.currentLevel == 0 && !GameScreen.bonusMode // the tutorial's text boxes
                && GameHost.waitFor(1500, () -> GameScreen.gameSession.textLines != null); i++) {
            GameHost.sleep(300);
            play.host.tap(GameHost.FIRE);
            GameHost.sleep(300);
        }
        // Codes come in pairs, each typed between pound and star, so codes must have an even
        // length.
        for (int i = 0; i < codes.length; i += 2) {
            play.host.keys(150, GameHost.POUND, codes[i], codes[i + 1], GameHost.STAR);
        }
        // closeWinBox waits for the labels[10] box, so every pair sequence used here must end the
        // race in a win.
        play.closeWinBox();
    }

    private static void careerLevel(Play play, int level, char... codes) {
        // The level screen is recognised by its left soft item being the levels item.
        play.await("level " + level, 10000, () -> Play.screen().leftItem == Play.game().levelsItem);
        assertEquals(level, GameScreen.currentLevel);
        play.host.tap(GameHost.SOFT_LEFT);
        race(play, codes);
    }

    @Test
    public void savedProgressIsLoadedByTheNextRun() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        // Each choose presses fire on its item; chaining works because choose returns this Play
        // and reads the current screen anew on each call.
        play.choose(game.optionsItem).choose((Widget) Play.field("soundItem")).choose(game.vibrationItem)
                .choose((Widget) Play.field("languageItem"));
        play.host.tap(GameHost.SOFT_RIGHT); // back: saves
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.bonusItem);
        play.awaitScreen("bonus level", () -> game.levelMenu);
        play.host.tap(GameHost.SOFT_LEFT);
        // The later bonusScores[0] > 0 check rests on this bonus race.
        race(play, '5', '6');
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.newGameItem); // a whole career: jump with 66*, then win the last two levels
        // After the level 0 win, the next level checked is 2, so the pair typed here skips level
        // 1.
        careerLevel(play, 0, '6', '6');
        soft(play, "score rows", () -> Play.screen().leftItem == game.continueItem);
        soft(play, "level 2", () -> Play.screen().leftItem == game.levelsItem);
        careerLevel(play, 2, '5', '6');
        soft(play, "score rows", () -> Play.screen().leftItem == game.continueItem);
        soft(play, "level 3", () -> Play.screen().leftItem == game.levelsItem);
        careerLevel(play, 3, '5', '6');
        // After the last level, the number of screens before the main menu is not fixed; each
        // soft-left tap must reach a different screen, up to six times.
        for (int i = 0; i < 6 && Play.screen() != game.mainMenu; i++) {
            MenuList before = Play.screen();
            soft(play, "next screen", () -> Play.screen() != before);
        }
        assertSame(game.mainMenu, Play.screen());

        play.choose(game.newGameItem); // a new career: its state saved after the first win
        // Two pairs are typed in this race; this career's state after one win is what the second
        // run must resume.
        careerLevel(play, 0, '6', '5', '5', '6');
        play.shot("progress-first-run");

        Properties first = saved();
        assertEquals("sound and demo race off", 0, GMIDlet.soundFlags & 0x23);
        assertEquals("fr", GameScreen.langCodes[GameScreen.langChoice]);
        assertEquals(GameScreen.levelCount - 1, game.maxLevel);
        assertEquals(GameScreen.actorCount - 1, GameScreen.unlockedActors);
        assertEquals(1, GameScreen.streak);
        // The cast unboxes the reflected Short, so the assert compares numbers and not a Short
        // object with an Integer.
        assertEquals(1, (short) Play.field("completedMask"));
        assertNotNull(Play.field("savedState"));
        assertTrue(((long[]) Play.field("highScoreTimes"))[0] > 0);
        assertTrue(((int[]) Play.field("levelScores"))[0] > 0);
        assertTrue(((int[]) Play.field("bonusScores"))[0] > 0);
        assertTrue(GameHost.ERRORS.isEmpty());
        // Kept for comparison with the second run's text, which only matches if the saved language
        // was loaded.
        String texts10 = GameScreen.texts[10];
        // The first run's host is stopped before the second JVM opens the same record stores.
        play.host.stop();

        // The child JVM is headless, gets the same class path and jad property, and runs
        // ProgressTest.main with the record-store directory as its only argument.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Dgmidlet.jad=" + System.getProperty("gmidlet.jad", "target/gmidlet.jad"),
                "-cp", System.getProperty("java.class.path"), "ProgressTest", play.host.rmsDir.getPath()));
        File out = new File(play.host.rmsDir.getParentFile(), play.host.rmsDir.getName() + ".second-run.txt");
        File err = new File(play.host.rmsDir.getParentFile(), play.host.rmsDir.getName() + ".second-run.err");
        Process second = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // A 90 s cap: a child that hangs is killed, so the test fails instead of blocking.
        if (!second.waitFor(90, TimeUnit.SECONDS)) {
            second.destroyForcibly();
            fail("the second run did not end (see " + err + ")");
        }
        assertEquals("second run exit code (see " + err + ")", 0, second.exitValue());
        Properties loaded = new Properties();
        try (FileInputStream in = new FileInputStream(out)) {
            loaded.load(in);
        }
        // Every key of the first snapshot must match; the keys that only the child adds are
        // checked one by one below.
        for (String key : first.stringPropertyNames()) {
            assertEquals("loaded " + key, first.getProperty(key), loaded.getProperty(key));
        }
        assertEquals("the language is not asked again", "true", loaded.getProperty("firstScreenIsSoundQuestion"));
        // The saved career had won level 0, so resuming it must land on level 1.
        assertEquals("Career resumes the saved career", "1", loaded.getProperty("careerLevel"));
        assertEquals("in the saved language", texts10, loaded.getProperty("texts10"));
        assertEquals("0", loaded.getProperty("errors"));
    }
}
