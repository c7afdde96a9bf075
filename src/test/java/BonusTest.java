/*
 * Checks bonus mode, reached from the bonus menu item. The level menu shows each level's goal of
 * racers to beat, built from label 31 and levelIcons. The race session receives the same goal, and
 * no demo race runs first. Wins store scores in bonusScores and leave the arcade's levelScores at
 * 0. A later, lower bonus win keeps the higher best, and the arcade menu still shows its own 0
 * best.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Bonus mode: the per-level goal of racers to beat (header and race), and its own best scores. */
public class BonusTest {
    /**
     * Example: if levelIcons[1] is 5, every "$" in label 31 becomes "5".
     */
    private static String goal(int level) {
        return GameScreen.labels[31].replace("$", Integer.toString(GameScreen.levelIcons[level]));
    }

    @Test
    public void bonusLevelsShowTheirGoalAndKeepTheirOwnBestScore() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.bonusItem);
        play.awaitScreen("bonus level choice", () -> game.levelMenu);
        assertTrue(GameScreen.bonusMode);
        assertTrue(Play.text(game.levelMenu), Play.text(game.levelMenu).contains(goal(0)));
        play.host.tap(GameHost.RIGHT);
        play.await("level 1", 5000, () -> GameScreen.currentLevel == 1);
        assertNotEquals(GameScreen.levelIcons[0], GameScreen.levelIcons[1]);
        assertTrue(Play.text(game.levelMenu), Play.text(game.levelMenu).contains(goal(1)));
        GameHost.sleep(300);
        play.shot("bonus-level");

        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitRace();
        assertFalse("no demo race before a bonus race", LevelScreen.demoMode);
        // The race's goal equals the level's icon count shown in the menu.
        assertEquals(GameScreen.levelIcons[1], GameScreen.gameSession.beatGoal);
        play.host.keys(150, GameHost.POUND, '5', '6', GameHost.STAR); // win (debug code)
        play.closeWinBox();
        int best = ((int[]) Play.field("bonusScores"))[1];
        assertTrue(best > 0);
        assertEquals("arcade scores untouched", 0, ((int[]) Play.field("levelScores"))[1]);

        // a bonus win below the bonus best leaves the arcade best alone too
        int[] bonusScores = (int[]) Play.field("bonusScores");
        bonusScores[1] = best + 100000;
        play.host.tap(GameHost.SOFT_LEFT); // retry
        play.awaitRace();
        play.host.keys(150, GameHost.POUND, '5', '6', GameHost.STAR);
        play.closeWinBox();
        assertEquals(best + 100000, bonusScores[1]);
        assertEquals(0, ((int[]) Play.field("levelScores"))[1]);
        // The real best is restored so the menu check below can compare against it.
        bonusScores[1] = best;

        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.bonusItem);
        play.awaitScreen("bonus level choice", () -> game.levelMenu);
        play.host.tap(GameHost.RIGHT);
        play.await("level 1", 5000, () -> GameScreen.currentLevel == 1);
        // The bonus menu shows the bonus best.
        assertEquals(GameScreen.texts[49] + ": " + best, Play.field("scoreText"));
        GameHost.sleep(300);
        play.shot("bonus-best");
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.playMenuItem);
        play.awaitScreen("arcade level choice", () -> game.levelMenu);
        play.host.tap(GameHost.RIGHT);
        play.await("level 1", 5000, () -> GameScreen.currentLevel == 1);
        assertFalse(GameScreen.bonusMode);
        // Switching back to arcade shows the arcade table, where level 1 was never won.
        assertEquals("arcade shows its own best", GameScreen.texts[49] + ": 0", Play.field("scoreText"));
        assertFalse(Play.text(game.levelMenu).contains(goal(1)));
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
