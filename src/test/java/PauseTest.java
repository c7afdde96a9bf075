/*
 * Starts the Arcade level 1 race, waits for its tutorial text boxes to close, opens the pause
 * menu, and checks that timeLeft and frame stay fixed for two seconds. It then visits the reduced
 * in-race options and the credits pages, resumes, and checks that the clock did not jump. Finally
 * it answers no and then yes to quitting, and expects the race session to be cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause key in a race opens the pause menu: options, credits (help pages), resume, back to the menu. */
public class PauseTest {
    @Test
    public void pauseMenuFreezesTheClockAndOffersOptionsCreditsResumeAndQuit() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.playMenuItem); // Arcade, level 1: its tutorial shows text boxes first
        play.host.tap(GameHost.SOFT_LEFT);
        play.race().drive();
        play.host.release(GameHost.UP);
        LevelScreen race = GameScreen.gameSession;
        // Both conditions are needed: no text lines and frame above 30, so the pause key reaches a
        // running race and not a script box.
        play.await("the text boxes closed", 20000, () -> race.textLines == null && LevelScreen.frame > 30);

        play.host.tap(GameHost.SOFT_LEFT); // pause key (GMIDlet.keyCodes[11])
        play.awaitScreen("pause menu", () -> game.optionsMenu);
        // Captured only once the pause menu shows, so any frame still running before the menu does
        // not count.
        long clock = race.timeLeft;
        int frame = LevelScreen.frame;
        play.shot("pause-menu");
        GameHost.sleep(2000);
        assertEquals("the race clock stands still", clock, race.timeLeft);
        assertEquals(frame, LevelScreen.frame);

        play.choose(game.optionsItem);
        assertTrue("options in a race: no reset, no language", Play.screen().items.contains(game.vibrationItem)
                && !Play.screen().items.contains(game.helpItem));
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("pause menu again", () -> game.optionsMenu);
        play.choose(game.creditsItem);
        // The credits screen is recognised only by bit 0x800 of the current screen's flags.
        play.await("credits", 5000, () -> (Play.screen().flags & 0x800) != 0);
        play.host.tap(GameHost.RIGHT); // the help pages: controls, rivals, the road
        GameHost.sleep(300);
        play.shot("pause-help");
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("pause menu again", () -> game.optionsMenu);

        play.choose(game.returnItem);
        // frame must pass the frozen value by more than 5, which shows frames run again after
        // resume.
        play.await("the race goes on", 5000, () -> GameScreen.state == 1 && LevelScreen.frame > frame + 5);
        GameHost.sleep(1000);
        // After one second of running, timeLeft must have dropped, but by less than 4000, so the
        // two-second pause and the menu waits were not charged to it.
        assertTrue("no jump of the clock after the pause", clock - race.timeLeft < 4000 && race.timeLeft < clock);

        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("pause menu", () -> game.optionsMenu);
        play.choose(game.hintItem);
        play.host.tap(GameHost.SOFT_RIGHT); // no: back to the pause menu
        play.awaitScreen("pause menu after no", () -> game.optionsMenu);
        // No must keep the very same LevelScreen object and must not restart the race.
        assertSame(race, GameScreen.gameSession);
        play.choose(game.hintItem);
        play.shot("pause-quit");
        play.host.tap(GameHost.SOFT_LEFT); // yes
        play.awaitScreen("main menu", () -> game.mainMenu);
        assertNull("race unloaded", GameScreen.gameSession);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
