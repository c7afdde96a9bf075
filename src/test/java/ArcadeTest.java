/*
 * Drives arcade mode through simulated key taps, with waits between them. Left from level 0 wraps
 * to the locked last level. There select is withdrawn, and a hint is both set and drawn. Two
 * rights return to open level 1. On the vehicle screen, stats change with the vehicle, and the
 * locked vehicle is greyed and cannot be selected. A race won with the debug key sequence then
 * stores a best score, which the level menu shows on return.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Arcade: level choice (left / right, locked levels, best score), vehicle choice (stats, locked), the race. */
public class ArcadeTest {
    /** Bright (text) pixels in the band of rows above the "Best" line, where the locked level's hint goes. */
    private static int textAboveBestLine(Play play) {
        // Counts pixels whose low colour byte exceeds 160 in a 44-row band ending 24 rows above
        // the screen's bottom.
        java.awt.image.BufferedImage shot = play.host.screenshot();
        int bottom = Play.screen().height - 24, count = 0;
        for (int y = bottom - 44; y < bottom; y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if ((shot.getRGB(x, y) & 0xff) > 160) count++;
            }
        }
        return count;
    }

    @Test
    public void levelThenVehicleAreChosenWithLeftRightAndTheRaceUsesThem() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.playMenuItem);
        play.awaitScreen("level choice", () -> game.levelMenu);
        assertEquals(0, GameScreen.currentLevel);
        assertSame(game.levelsItem, Play.screen().leftItem);
        assertEquals(GameScreen.texts[49] + ": 0", Play.field("scoreText"));

        // Left from level 0 wraps around.
        play.host.tap(GameHost.LEFT); // wraps to the last level, locked
        play.await("last level", 5000, () -> GameScreen.currentLevel == GameScreen.levelCount - 1);
        assertTrue(GameScreen.currentLevel > game.maxLevel);
        // A null left item means no select soft key is offered.
        assertNull("a locked level cannot be chosen", game.levelMenu.leftItem);
        assertEquals(Play.field("savedHintText"), GameScreen.texts[37]);
        assertTrue(Play.text(game.levelMenu).contains(GameScreen.levelInfo[GameScreen.currentLevel << 1]));
        GameHost.sleep(300);
        assertTrue("the hint is shown", textAboveBestLine(play) > 0);
        play.shot("arcade-level-locked");
        play.host.tap(GameHost.SOFT_LEFT);
        GameHost.sleep(300);
        assertSame("select does nothing on a locked level", game.levelMenu, Play.screen());

        // From the last level, two rights wrap to 0 and then reach 1.
        play.host.keys(250, GameHost.RIGHT, GameHost.RIGHT);
        assertEquals(1, GameScreen.currentLevel);
        assertSame(game.levelsItem, game.levelMenu.leftItem);
        assertEquals("", GameScreen.texts[37]);
        GameHost.sleep(300);
        assertEquals("no hint on an open level", 0, textAboveBestLine(play));
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        assertEquals(0, GameScreen.selectedActor);

        // Stat 1 is read for vehicle 0, then compared after moving to vehicle 1.
        int speed0 = LevelScreen.computeStat(1, false);
        play.host.tap(GameHost.RIGHT);
        play.await("vehicle 1", 5000, () -> GameScreen.selectedActor == 1);
        assertNotEquals("the stats follow the vehicle", speed0, LevelScreen.computeStat(1, false));
        assertSame(game.selectItem, game.levelSelectScreen.leftItem);
        play.host.tap(GameHost.RIGHT);
        play.await("vehicle 2", 5000, () -> GameScreen.selectedActor == 2);
        assertTrue(GameScreen.selectedActor > GameScreen.unlockedActors);
        assertEquals("locked vehicles are grey", 3, Actor.actorTable[2].skin);
        assertNull(game.levelSelectScreen.leftItem);
        GameHost.sleep(300);
        play.shot("arcade-vehicle-locked");
        play.host.tap(GameHost.SOFT_LEFT);
        GameHost.sleep(300);
        assertSame("a locked vehicle cannot be selected", game.levelSelectScreen, Play.screen());
        // Right from vehicle 2 wraps to 0; two lefts then pass over 2 to 1.
        play.host.keys(250, GameHost.RIGHT, GameHost.LEFT, GameHost.LEFT);
        assertEquals("right wraps to 0, left back over 2 to 1", 1, GameScreen.selectedActor);
        assertSame(game.selectItem, game.levelSelectScreen.leftItem);

        play.race();
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, GameScreen.selectedActor);
        assertFalse(GameScreen.gameStarted || GameScreen.bonusMode);
        play.host.keys(150, GameHost.POUND, '5', '6', GameHost.STAR); // win (debug code)
        play.closeWinBox();
        // Read through reflection, since the scores are private.
        int best = ((int[]) Play.field("levelScores"))[1];
        assertTrue(best > 0);
        assertSame("arcade offers retry", game.cancelItem, Play.screen().leftItem);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.playMenuItem);
        play.awaitScreen("level choice", () -> game.levelMenu);
        play.host.tap(GameHost.RIGHT);
        play.await("level 1", 5000, () -> GameScreen.currentLevel == 1);
        // The level line now shows the stored best instead of 0.
        assertEquals("the best score line", GameScreen.texts[49] + ": " + best, Play.field("scoreText"));
        GameHost.sleep(300);
        play.shot("arcade-level-best");
        // Any error the host recorded during the run fails the test.
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
