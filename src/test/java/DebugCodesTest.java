/*
 * Types the '#' codes on the main menu, in a level race, on the high-score screen, in a bonus race
 * and in a career race, and checks each effect on game statics and record stores. The steps depend
 * on order: levels are unlocked before the last one is chosen, a won race writes the "op" store
 * before the delete codes run, and a new career comes last. The helpers close text boxes before
 * typing, because a win is only checked after the result box is closed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** '#' then three keys: unlock levels and vehicles, win, coins, debug info, delete saves, career end. */
public class DebugCodesTest {
    /**
     * Chars widen to their codes, which equal the MIDP digit key codes ('4' is 52), with 150 ms
     * between keys.
     */
    private static void code(Play play, char a, char b) {
        play.host.keys(150, GameHost.POUND, a, b, GameHost.STAR);
        GameHost.sleep(300);
    }

    /**
     * listRecordStores gives null when no store exists; an empty list keeps contains() usable.
     */
    private static List<String> stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    private static void closeTextBoxes(Play play) {
        // At most six boxes; each round waits up to 1.5 s for one and taps FIRE, and the loop
        // stops at the first wait that times out.
        for (int i = 0; i < 6 && GameHost.waitFor(1500, () -> GameScreen.gameSession.textLines != null); i++) {
            GameHost.sleep(300);
            play.host.tap(GameHost.FIRE);
            GameHost.sleep(300);
        }
    }

    /** In a race: closes the script's text boxes, then '#56*' or '#66*', then the result box. */
    private static void win(Play play, char second) {
        closeTextBoxes(play);
        code(play, second, '6');
        play.closeWinBox();
    }

    @Test
    public void codesUnlockWinAndDeleteAsTheySay() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.optionsItem).choose(game.vibrationItem); // the demo race off: shorter starts
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        // '#46*' must set maxLevel to the last level index, not beyond it.
        code(play, '4', '6');
        assertEquals("every level, and no more (Quick race draws from 0..maxLevel)", GameScreen.levelCount - 1,
                game.maxLevel);
        // '#33*' turns on the debug info that the level menu then shows.
        code(play, '3', '3');
        play.choose(game.playMenuItem);
        play.awaitScreen("level choice", () -> game.levelMenu);
        assertTrue("debug info: the reward line outside the career", Play.text(game.levelMenu).contains(GameScreen.labels[51]));
        // LEFT from level 0 wraps to the last level, reachable only after the unlock.
        play.host.tap(GameHost.LEFT);
        play.await("last level", 5000, () -> GameScreen.currentLevel == GameScreen.levelCount - 1);
        assertSame("the last level is open", game.levelsItem, game.levelMenu.leftItem);
        GameHost.sleep(300);
        play.shot("debug-levels");
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        // '#46*' leaves vehicles alone: with the last vehicle locked, the screen offers no select
        // item.
        play.host.keys(250, GameHost.LEFT);
        assertNull("the last vehicle is still locked", game.levelSelectScreen.leftItem);
        play.host.keys(250, GameHost.RIGHT);

        play.race();
        LevelScreen race = GameScreen.gameSession;
        code(play, '6', '6');
        assertNull("the career end code does nothing outside the career", race.resultText);
        // completedMask is read reflectively and compared as a short; it stays 0 outside the
        // career.
        assertEquals(0, (short) Play.field("completedMask"));
        code(play, '9', '9');
        assertNull("an unknown code does nothing", race.resultText);
        // '#65*' opens every vehicle, so unlockedActors reaches actorCount - 1.
        code(play, '6', '5');
        assertEquals(GameScreen.actorCount - 1, GameScreen.unlockedActors);
        win(play, '5');
        assertTrue(game.levelWon);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.playMenuItem);
        play.awaitScreen("level choice", () -> game.levelMenu);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        play.host.tap(GameHost.LEFT);
        play.await("vehicle 2", 5000, () -> GameScreen.selectedActor == GameScreen.actorCount - 1);
        assertSame("every vehicle open", game.selectItem, game.levelSelectScreen.leftItem);
        assertNotEquals(3, Actor.actorTable[GameScreen.selectedActor].skin);
        GameHost.sleep(300);
        play.shot("debug-vehicles");
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        assertTrue("the win saved the progress", stores().contains("op"));
        // An empty "le" store makes '#57*' and '#58*' distinguishable.
        RecordStore.openRecordStore("le", true).closeRecordStore();
        play.choose(game.highScoresItem); // a screen where the digits do nothing
        play.await("high scores", 5000, () -> Play.screen() != game.mainMenu);
        code(play, '5', '7');
        assertFalse(stores().contains("op"));
        assertTrue("57* keeps le", stores().contains("le"));
        code(play, '5', '8');
        assertFalse(stores().contains("le"));
        assertFalse(stores().contains("op"));
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.bonusItem); // a race without script, tips or demo
        play.awaitScreen("bonus level", () -> game.levelMenu);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitRace();
        // '#61*' adds 15000 coins and the result multiplies the total by 1000; starting from 0
        // that is 15000, then 15000000.
        int coins = LevelScreen.coins;
        code(play, '6', '1');
        assertEquals("15000 coins added", coins + 15000, LevelScreen.coins);
        play.await("the coin goal is reached", 10000, () -> GameScreen.gameSession.resultText == GameScreen.labels[10]);
        play.closeWinBox();
        assertEquals("the coins count in the result", (coins + 15000) * 1000, LevelScreen.coins);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.newGameItem);
        play.await("career level", 10000, () -> Play.screen().leftItem == game.levelsItem);
        play.host.tap(GameHost.SOFT_LEFT);
        play.race();
        // In the career '#66*' marks every level won; with four levels the mask would be 15.
        win(play, '6');
        assertEquals("every level marked won", (1 << GameScreen.levelCount) - 1, (short) Play.field("completedMask"));
        assertEquals("next is the level before the last", GameScreen.levelCount - 2, GameScreen.currentLevel);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
