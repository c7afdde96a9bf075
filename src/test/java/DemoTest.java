/*
 * Picks level 2 and vehicle 2, expects the scripted demo race first with that choice kept in
 * savedLevel and savedActor, then watches the demo until it ends and checks that the chosen race
 * follows with the chosen level and vehicle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With the option on, the scripted demo race drives itself to its end, then the chosen race starts. */
public class DemoTest {
    @Test
    public void demoRaceDrivesItselfThenTheChosenLevelAndVehicleRace() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.playMenuItem);
        play.host.tap(GameHost.RIGHT); // level 2
        GameHost.sleep(300);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        play.host.tap(GameHost.RIGHT); // vehicle 2
        GameHost.sleep(300);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitRace();
        assertTrue("the demo race comes first", LevelScreen.demoMode);
        assertTrue("a demo level", GameScreen.currentLevel >= GameScreen.levelCount);
        // Indices are zero-based, so 1 is the second level and the second vehicle.
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(1, GameScreen.savedActor);

        LevelScreen demo = GameScreen.gameSession;
        boolean sequence = false, knockout = false;
        long end = System.currentTimeMillis() + 90000;
        // Polls every 20 ms for up to 90 s; the screenshot is taken once, and knockout stays true
        // once seen because of |=.
        while (LevelScreen.demoMode && System.currentTimeMillis() < end) {
            if (!sequence && demo.comboStep > 8) {
                sequence = true;
                play.shot("demo-sequence");
            }
            knockout |= LevelScreen.beatScore > 0 && LevelScreen.knockoutActive;
            GameHost.sleep(20);
        }
        assertFalse("the demo race ends by itself", LevelScreen.demoMode);
        // The demo must have covered more than half of the track.
        assertTrue("it drove along the track", demo.trackPos > demo.finishX / 2);
        assertTrue("the key sequence is typed", sequence);
        assertTrue("the rival is knocked out", knockout);

        play.awaitRace();
        // A new session object shows the chosen race replaced the demo one.
        assertNotSame(demo, GameScreen.gameSession);
        assertEquals("the chosen level", 1, GameScreen.currentLevel);
        assertEquals("the chosen vehicle", 1, GameScreen.selectedActor);
        assertEquals(GameScreen.actorCount + 1, LevelScreen.player.index);
        GameHost.sleep(1000);
        play.shot("demo-then-race");
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
