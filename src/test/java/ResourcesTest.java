import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The game data, read through the game's own readers to their end: the texts of both languages, /l's sounds,
 * the /spr templates, the /vo vector objects, and every level /lN (the demo levels too) through LevelScreen.load.
 * The readers swallow their exceptions, so a short or misread resource shows only as missing data.
 */
public class ResourcesTest {
    private static int[] sizes() {
        return new int[] {GameScreen.texts.length, GameScreen.levelInfo.length, GameScreen.labels.length,
                GameScreen.extraTexts.length, GameScreen.tipTexts.length};
    }

    private static int images() {
        int n = 0;
        for (Object image : GMIDlet.images) n += image == null ? 0 : 1;
        return n;
    }

    @Test
    public void everyResourceIsReadToItsEnd() throws Exception {
        Play play = Play.start();
        play.await("language list", 40000, () -> GameScreen.state == 2 && Play.screen() != null);
        assertEquals("en", GameScreen.langCodes[GameScreen.langChoice]);
        int[] en = sizes();
        play.host.tap(GameHost.DOWN);
        play.host.tap(GameHost.FIRE);
        play.awaitScreen("sound question", () -> Play.game().settingsScreen);
        assertEquals("fr", GameScreen.langCodes[GameScreen.langChoice]);
        assertArrayEquals("the same arrays in both languages", en, sizes());
        // the highest indices the code reads: texts[65], labels[57] (showMessage), two levelInfo per level
        assertTrue(en[0] >= 66 && en[2] >= 58 && en[1] >= 2 * GameScreen.levelCount);
        for (MenuList menu : new MenuList[] {Play.game().mainMenu, Play.game().optionsMenu}) {
            for (Object o : menu.items) {
                Widget item = (Widget) o;
                assertTrue("menu texts", item.indices[0] < en[0] && item.hintIndex < en[3]);
            }
        }

        for (int i = 0; i <= 13; i++) {
            assertNotNull("sound " + i + " of /l", GMIDlet.soundData[i]);
        }
        assertTrue(GameScreen.vectorObjects.length > 0);
        for (short[][] object : GameScreen.vectorObjects) {
            assertTrue("/vo", object != null && object.length > 0 && object[object.length - 1] != null);
        }
        for (Actor template : Actor.actorTable) {
            Actor actor = new Actor(template);
            assertTrue("/spr " + template.index + " animations", actor.animations.length > 0);
            for (int a = 0; a < actor.animations.length; a++) {
                actor.setAnimation(a, false);
                assertTrue(actor.getMaxX() > actor.getMinX()); // its frames exist
            }
            actor.release();
            int before = images();
            actor.setFrame(-1);
            assertTrue("/spr " + template.index + " images", images() > before);
        }

        int levels = 0;
        while (GMIDlet.class.getResource("/l" + levels) != null) {
            GameScreen.currentLevel = levels;
            LevelScreen level = new LevelScreen(Play.game());
            level.load();
            assertEquals("/l" + levels + " read to its end", 100, GameScreen.loadingProgress);
            assertTrue(level.finishX > 0 && level.trackCurves.length == level.trackLength
                    && level.objectPositions.length > 0 && LevelScreen.racers.length > 0
                    && level.terrainX.length > 0 && LevelScreen.scripts.length > 0);
            level.unload();
            levels++;
        }
        assertTrue("the playable levels and a demo level", levels > GameScreen.levelCount);

        // a track without objects: an empty /obj file of /l0, found on the class path before the game's own
        byte[] level0 = GMIDlet.class.getResourceAsStream("/l0").readAllBytes();
        File empty = new File(new File(ResourcesTest.class.getResource("ResourcesTest.class").toURI()).getParent(),
                "obj" + level0[17]); // after three colours and five bytes: the object file
        Files.write(empty.toPath(), new byte[2]);
        try {
            GameScreen.currentLevel = 0;
            LevelScreen level = new LevelScreen(Play.game());
            level.load();
            assertEquals("a track without objects loads", 100, GameScreen.loadingProgress);
            level.unload();
        } finally {
            empty.delete();
        }
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
