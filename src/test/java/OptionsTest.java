/*
 * Drives the options menu from the main menu with key taps and checks each effect through the
 * game's static state. It covers the sound flag toggling off and on, a progress reset that is
 * refused and then confirmed, the demo-race setting, and the language switching to French and
 * back. Key sequences typed first unlock levels and actors, so the reset has something to undo.
 * Starting a race at the end checks that, with the demo race off, the first race is not a demo.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options: sound on / off, reset progress (asks first), the demo race on / off, language. */
public class OptionsTest {
    @Test
    public void optionsSwitchSoundResetProgressTurnTheDemoOffAndChangeLanguage() throws Exception {
        Play play = Play.start().toMainMenu();
        GameScreen game = Play.game();
        play.choose(game.highScoresItem); // the empty table: a place where '5' (select) does nothing
        // Two sequences, each framed by pound and star and typed 150 ms apart; the asserts that
        // follow expect more than one level and all actors but one to be unlocked.
        play.host.keys(150, GameHost.POUND, '4', '6', GameHost.STAR, GameHost.POUND, '6', '5', GameHost.STAR);
        int unlocked = game.maxLevel;
        assertTrue("levels unlocked", unlocked > 1);
        assertEquals(GameScreen.actorCount - 1, GameScreen.unlockedActors);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);
        play.choose(game.optionsItem);
        MenuList options = Play.screen();

        // The flag starts at 1 because toMainMenu answered yes to the sound question; each fire on
        // the first entry flips it, so two taps bring it back to 1.
        assertEquals(1, GMIDlet.getSoundFlag(3));
        play.host.tap(GameHost.FIRE); // the first entry: sound
        GameHost.sleep(300);
        assertEquals("sound off", 0, GMIDlet.getSoundFlag(3));
        play.host.tap(GameHost.FIRE);
        GameHost.sleep(300);
        assertEquals("sound on", 1, GMIDlet.getSoundFlag(3));

        play.choose(game.helpItem); // reset progress
        play.host.tap(GameHost.SOFT_RIGHT); // no
        // After no, maxLevel must still be the value captured after the key sequences; fire on the
        // still-selected entry then asks again.
        play.awaitScreen("options after no", () -> options);
        assertEquals("kept", unlocked, game.maxLevel);
        play.host.tap(GameHost.FIRE);
        GameHost.sleep(300);
        play.shot("options-reset");
        play.host.tap(GameHost.SOFT_LEFT); // yes
        // The condition needs a screen other than the old options object that still holds the
        // reset entry, so awaitScreen on options would not work here.
        play.await("options again", 5000, () -> Play.screen() != options && Play.screen().items.contains(game.helpItem));
        assertEquals(1, game.maxLevel);
        assertEquals(1, GameScreen.unlockedActors);
        assertEquals(0, GameScreen.streak);

        assertEquals(1, GMIDlet.getSoundFlag(32));
        play.choose(game.vibrationItem); // the demo race
        assertEquals("demo race off", 0, GMIDlet.soundFlags & 0x20);

        // The English text at index 18 is kept so the second language tap can be checked to
        // restore exactly the same string.
        String sound = GameScreen.texts[18];
        play.host.tap(GameHost.DOWN);
        GameHost.sleep(150);
        play.host.tap(GameHost.FIRE); // language: the next one
        GameHost.sleep(500);
        assertEquals("fr", GameScreen.langCodes[GameScreen.langChoice]);
        assertEquals("Son", GameScreen.texts[18]);
        play.shot("options-french");
        play.host.tap(GameHost.FIRE);
        GameHost.sleep(500);
        assertEquals("en", GameScreen.langCodes[GameScreen.langChoice]);
        assertEquals(sound, GameScreen.texts[18]);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.awaitScreen("main menu", () -> game.mainMenu);

        play.choose(game.playMenuItem);
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("vehicle choice", () -> game.levelSelectScreen);
        play.host.tap(GameHost.SOFT_LEFT);
        // With the demo race off, awaitRace is called directly rather than race(), which would
        // skip a demo.
        play.awaitRace();
        assertFalse("no demo race first", LevelScreen.demoMode);
        assertEquals(0, GameScreen.currentLevel);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
