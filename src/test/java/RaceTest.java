/*
 * Plays a quick race from start to end through keys. It picks the random-level entry, starts the
 * race, holds up, and checks turbo, speed and movement along the track. It then waits up to 150 s
 * for any result, closes the result box, and checks that the result screen's levelWon matches the
 * race's outcome and that it lists at least nine rows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A quick race driven to the finish line, then the result screen with its score rows. */
public class RaceTest {
    @Test
    public void quickRaceIsDrivenToTheFinishAndShowsTheResult() throws Exception {
        Play play = Play.start().toMainMenu();
        play.choose(Play.game().randomItem);
        play.await("level screen", 10000, () -> Play.screen().leftItem == Play.game().levelsItem);
        // Whichever level is picked must not exceed maxLevel.
        assertTrue("quick race picks an unlocked level", GameScreen.currentLevel <= Play.game().maxLevel);
        play.host.tap(GameHost.SOFT_LEFT);
        play.race().drive();
        LevelScreen race = GameScreen.gameSession;
        GameHost.sleep(3000);
        assertTrue("turbo", race.turboOn);
        assertTrue(LevelScreen.player.speed > 0);
        play.shot("race-driving");
        int before = race.trackPos;
        GameHost.sleep(2000);
        // Two seconds of driving must raise trackPos.
        assertTrue("moves along the track", race.trackPos > before);
        play.await("the end of the race", 150000, () -> race.resultText != null);
        play.host.release(GameHost.UP);
        // A reference comparison with the labels[10] string itself; any other result counts as a
        // loss.
        boolean won = race.resultText == GameScreen.labels[10];
        play.await("the result box", 10000, () -> race.textLines != null);
        play.shot("race-end");
        GameHost.sleep(1200);
        play.host.tap(GameHost.FIRE);
        play.await("result screen", 20000, () -> GameScreen.gameSession == null && GameScreen.state == 2);
        assertEquals(won, Play.game().levelWon);
        // Nine or more items on the result screen are taken as its score rows.
        assertTrue("score rows", Play.screen().items.size() >= 9);
        play.shot("race-result");
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
