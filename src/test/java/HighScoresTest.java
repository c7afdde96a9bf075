import static org.junit.Assert.*;

import org.junit.Test;

/** The high-score table, empty, then with the entry of a finished career; clearing it asks first. */
public class HighScoresTest {
    private static boolean hasEntries(MenuList screen) {
        for (Object w : screen.items) {
            // Only widgets of kind 7 count as table entries; other rows of the screen are ignored.
            if (((Widget) w).kind == 7) return true;
        }
        return false;
    }

    /** From the level screen of a career: races, wins by the debug code, answers the screens after it. */
    private static void raceAndWin(Play play, char a, char b) {
        GameScreen game = Play.game();
        play.host.tap(GameHost.SOFT_LEFT);
        play.race().drive(); // closes the tutorial's text boxes
        play.host.release(GameHost.UP);
        LevelScreen race = GameScreen.gameSession;
        play.host.keys(150, GameHost.POUND, a, b, GameHost.STAR);
        // Waits for both the result text and a showing text box before the box is closed.
        play.await("the result box", 20000, () -> race.resultText != null && race.textLines != null);
        GameHost.sleep(1200);
        play.host.tap(GameHost.FIRE);
        // The race is over only when the session is gone and the game state is back to 2.
        play.await("after the race", 20000, () -> GameScreen.gameSession == null && GameScreen.state == 2);
        // At most five SOFT_LEFT taps, about one second each. It stops at a career level screen
        // (leftItem is levelsItem) or at the main menu.
        for (int i = 0; i < 5 && Play.screen().leftItem != game.levelsItem && Play.screen() != game.mainMenu; i++) {
            GameHost.sleep(500);
            play.host.tap(GameHost.SOFT_LEFT); // new level, result rows, continue / the career's end screens
            GameHost.sleep(500);
        }
    }

    @Test
    public void careerEntryIsShownAndClearedAfterConfirmation() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.highScoresItem);
        assertFalse("empty table", hasEntries(Play.screen()));
        assertNull("nothing to clear", Play.screen().leftItem);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.optionsItem); // the demo race off: three races follow
        play.choose(game.vibrationItem);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.newGameItem);
        // The first code jumps to the last levels with every level won; the two wins after it
        // finish the career.
        raceAndWin(play, '6', '6'); // jumps to the last levels with every level won
        raceAndWin(play, '5', '6');
        raceAndWin(play, '5', '6');
        play.awaitScreen("main menu after the career", () -> game.mainMenu);

        play.choose(game.highScoresItem);
        assertTrue("the career's score is in the table", hasEntries(Play.screen()));
        play.shot("scores-table");
        MenuList table = Play.screen();
        play.host.tap(GameHost.SOFT_LEFT); // clear
        // A different screen object marks the confirmation.
        play.await("confirmation", 5000, () -> Play.screen() != table);
        play.host.tap(GameHost.SOFT_RIGHT); // no
        play.awaitScreen("the table again", () -> table);
        assertTrue(hasEntries(table));
        play.host.tap(GameHost.SOFT_LEFT);
        play.await("confirmation", 5000, () -> Play.screen() != table);
        play.shot("scores-clear");
        play.host.tap(GameHost.SOFT_LEFT); // yes
        GameHost.sleep(500);
        // No wait condition here: the 500 ms sleep alone lets the clear take effect.
        assertFalse("cleared", hasEntries(Play.screen()));
        assertNull(Play.screen().leftItem);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.highScoresItem);
        assertFalse("still cleared", hasEntries(Play.screen()));
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
