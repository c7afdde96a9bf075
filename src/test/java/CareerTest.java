/*
 * Plays a career from a new game through four level wins, each won with the debug key sequence.
 * After the first win, the test checks the saved state, completed mask, total score and upgrades.
 * It then checks that choosing Career again resumes at the next level. The second win must unlock
 * a vehicle that can then be chosen. After the fourth level, the career total must enter the
 * high-score table and the career state must reset. Soft-key navigation then walks through the
 * score rows and the high-score screens back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Career: levels in order, the state saved after each win (Career again resumes it), upgrades,
 * the vehicle reward, the total score, and the end of the career into the high-score table.
 */
public class CareerTest {
    /** Level screen, vehicle screen, race (demo skipped), won with the debug code, up to the first screen after. */
    private static void raceAndWin(Play play, int level) {
        // The level screen is recognised by its left soft key being levelsItem.
        play.await("level " + level, 10000, () -> Play.screen().leftItem == Play.game().levelsItem);
        assertEquals(level, GameScreen.currentLevel);
        play.host.tap(GameHost.SOFT_LEFT);
        winFromVehicleScreen(play, level);
    }

    /**
     * play.race goes from the vehicle screen into the race, skipping any demo.
     */
    private static void winFromVehicleScreen(Play play, int level) {
        play.race();
        assertEquals(level, GameScreen.currentLevel);
        assertTrue(GameScreen.gameStarted);
        // On level 0 only, up to 6 text boxes are dismissed with FIRE, each awaited for up to 1.5
        // seconds.
        for (int i = 0; i < 6 && GameScreen.currentLevel == 0 // the tutorial's text boxes
                && GameHost.waitFor(1500, () -> GameScreen.gameSession.textLines != null); i++) {
            GameHost.sleep(300);
            play.host.tap(GameHost.FIRE);
            GameHost.sleep(300);
        }
        play.host.keys(150, GameHost.POUND, '5', '6', GameHost.STAR);
        play.closeWinBox();
    }

    /**
     * Taps a key, waits up to 10 seconds for the screen condition, then lets drawing settle.
     */
    private static void soft(Play play, int key, String what, java.util.function.BooleanSupplier cond) {
        play.host.tap(key);
        play.await(what, 10000, cond);
        GameHost.sleep(300);
    }

    @Test
    public void careerGoesThroughTheLevelsSavesAndEndsInTheHighScores() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        // The assert requires this toggle to clear sound flag 0x20.
        play.choose(game.optionsItem).choose(game.vibrationItem); // the demo race off: shorter starts
        assertEquals(0, GMIDlet.getSoundFlag(0x20));
        soft(play, GameHost.SOFT_RIGHT, "main menu", () -> Play.screen() == game.mainMenu);
        play.choose(game.newGameItem);
        raceAndWin(play, 0);
        byte[] saved = (byte[]) Play.field("savedState");
        assertNotNull("state saved after the win", saved);
        // Byte 10 of the saved state holds the level to resume at.
        assertEquals("it holds the next level", 1, saved[10]);
        // Bit 0 marks level 0 as completed.
        assertEquals(1, (short) Play.field("completedMask"));
        long total = GameScreen.totalScore;
        assertEquals(((int[]) Play.field("levelScores"))[0], total);
        assertTrue(total > 0);
        // Result 3 for level 0 is taken to mean the upgrade condition was reached.
        assertEquals("condition reached: upgrades", 3, LevelScreen.levelResults[0]);
        assertTrue(LevelScreen.playerStats[1] > 0 && LevelScreen.playerStats[3] > 0);
        soft(play, GameHost.SOFT_LEFT, "score rows", () -> Play.screen().leftItem == game.continueItem);
        soft(play, GameHost.SOFT_RIGHT, "main menu", () -> Play.screen() == game.mainMenu);

        play.choose(game.newGameItem); // Career again: resumes the saved state at the next level
        raceAndWin(play, 1);
        assertEquals("canyon gives the Rocket", 2, GameScreen.unlockedActors);
        assertEquals(2, GameScreen.selectedActor);
        assertEquals("new level unlocked", 2, game.maxLevel);
        assertTrue(GameScreen.totalScore > total);
        play.shot("career-reward");
        soft(play, GameHost.SOFT_LEFT, "score rows", () -> Play.screen().leftItem == game.continueItem);
        play.host.tap(GameHost.SOFT_LEFT); // Next
        play.await("level 2", 10000, () -> Play.screen().leftItem == game.levelsItem);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        // Right then left returns to vehicle 2, now selectable.
        play.host.keys(250, GameHost.RIGHT, GameHost.LEFT);
        assertEquals(2, GameScreen.selectedActor);
        assertSame("the Rocket can be chosen now", game.selectItem, game.levelSelectScreen.leftItem);
        winFromVehicleScreen(play, 2);
        soft(play, GameHost.SOFT_LEFT, "score rows", () -> Play.screen().leftItem == game.continueItem);
        play.host.tap(GameHost.SOFT_LEFT);
        total = GameScreen.totalScore;
        raceAndWin(play, 3);
        // Entry 0 must equal the total before level 3 plus level 3's score.
        long[] times = (long[]) Play.field("highScoreTimes");
        assertEquals("the career total enters the high scores", total + ((int[]) Play.field("levelScores"))[3], times[0]);
        // Ending the career clears its total, saved state and vehicle reward.
        assertEquals(1, GameScreen.streak);
        assertEquals(0, GameScreen.totalScore);
        assertNull("career state cleared", Play.field("savedState"));
        assertEquals(1, GameScreen.unlockedActors);
        soft(play, GameHost.SOFT_LEFT, "score rows", () -> Play.screen().leftItem.content instanceof MenuList);
        // Flag 0x10000 on the current screen marks the high-score table.
        soft(play, GameHost.SOFT_LEFT, "high-score table", () -> (Play.screen().flags & 0x10000) != 0);
        play.shot("career-highscores");
        soft(play, GameHost.SOFT_LEFT, "career complete", () -> Play.screen().leftItem.content == game.mainMenu);
        soft(play, GameHost.SOFT_LEFT, "main menu", () -> Play.screen() == game.mainMenu);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
