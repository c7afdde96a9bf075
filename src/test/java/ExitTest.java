/*
 * Choosing instructionsItem opens a quit confirmation; SOFT_RIGHT returns to the main menu with
 * the MIDlet running, SOFT_LEFT ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Quit asks first; no goes back to the menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void quitAsksThenNoKeepsTheMenuAndYesEndsTheMidlet() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.instructionsItem);
        assertNotSame("a confirmation first", game.mainMenu, Play.screen());
        assertTrue(play.host.isRunning());
        play.host.tap(GameHost.SOFT_RIGHT); // no
        play.awaitScreen("main menu", () -> game.mainMenu);
        assertTrue(play.host.isRunning());

        play.choose(game.instructionsItem);
        play.shot("exit-confirm");
        play.host.tap(GameHost.SOFT_LEFT); // yes
        play.await("the MIDlet ends", 10000, () -> !play.host.isRunning());
        // Ending the MIDlet is not enough: the game thread must also stop.
        play.await("the game loop ends", 5000, () -> !GameScreen.gameThread.isAlive());
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
