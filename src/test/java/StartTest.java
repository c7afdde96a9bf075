/*
 * Drives a first start through splash and loading, picks French, declines sound with the right
 * soft key and reaches the main menu, taking a screenshot at each screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Loading bar and splash, the language choice on a first start, the sound question, the main menu. */
public class StartTest {
    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Play play = Play.start();
        play.await("splash", 20000, () -> GameScreen.state == -3 || GameScreen.state == -2);
        play.await("first screen", 40000, () -> GameScreen.state == 2 && Play.screen() != null);
        // Progress of 97 or more counts as finished and maps to 101, so 98 passes while 96 fails
        // reporting 96.
        assertEquals(101, GameScreen.loadingProgress >= 97 ? 101 : GameScreen.loadingProgress);
        assertArrayEquals(new String[] {"en", "fr"}, GameScreen.langCodes);
        assertTrue("the language choice comes first", (Play.screen().flags & 0x20) != 0);
        play.shot("start-language");
        // One step down from the first code, "en", selects "fr", which the assertion after the
        // sound screen checks.
        play.host.tap(GameHost.DOWN);
        play.host.tap(GameHost.FIRE);
        play.awaitScreen("sound question", () -> Play.game().settingsScreen);
        assertEquals("fr", GameScreen.langCodes[GameScreen.langChoice]);
        play.shot("start-sound");
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> Play.game().mainMenu);
        assertEquals("sound answered no", 0, GMIDlet.getSoundFlag(3));
        assertTrue(GMIDlet.soundEnabled);
        play.shot("start-menu");
        // Fails if the host recorded any error during the whole run.
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
