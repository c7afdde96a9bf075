/*
 * Tests Actor against the templates the running game reads from /spr. The tests start the game and
 * wait for GameScreen.state 2 before any test runs. They cover three areas: once-only and looping
 * sequences; frame extents, overlap and movement; and the slot pairs each skin of a template
 * fills.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Actor, as the game loads it from /spr: animation sequences, extents and overlap, image slots of skins. */
public class ActorTest {
    @BeforeClass
    public static void load() throws Exception {
        Play play = Play.start();
        // Loading can take a while, so the wait allows up to 40 seconds.
        play.await("sprites loaded", 40000, () -> GameScreen.state == 2);
    }

    private static Actor raceVehicle() {
        // Works on a copy so updates to animation arrays leave the template's sequences untouched.
        Actor actor = new Actor(Actor.actorTable[GameScreen.actorCount]);
        actor.init();
        return actor;
    }

    @Test
    public void sequencePlayedOnceHoldsItsLastFrameAndLoopingOneWraps() {
        Actor actor = raceVehicle();
        short[] jump = actor.animations[6];
        actor.setAnimation(6, false);
        // Example: speed 2 gives 4 updates per frame. The loop checks the position stays 0 until
        // the last of them.
        int updatesPerFrame = 8 / jump[5];
        assertTrue(Actor.isRunning(jump));
        for (int i = 0; i < updatesPerFrame; i++) {
            assertEquals(0, jump[0]);
            actor.update();
        }
        assertEquals(1, jump[0]);
        // Ten full passes of the sequence, far more than needed to reach its end.
        for (int i = 0; i < 10 * jump[2] * updatesPerFrame; i++) {
            actor.update();
        }
        assertFalse("a sequence played once ends", Actor.isRunning(jump));
        assertEquals(jump[2] - 1, jump[0]);

        short[] drive = actor.animations[0];
        actor.setAnimation(0, false);
        // frameCount × 8 / speed updates make exactly one pass. For example, 4 frames at speed 2
        // take 16 updates and wrap back to 0.
        for (int i = 0; i < drive[2] * 8 / drive[5]; i++) {
            actor.update();
        }
        assertTrue(Actor.isRunning(drive));
        assertEquals("a looping sequence starts again", 0, drive[0]);
        actor.setAnimation(6, false);
        assertEquals("restarted", 0, jump[0]);
    }

    @Test
    public void extentsAreThoseOfTheShownFrameAndOverlapUsesThem() {
        Actor a = raceVehicle();
        Actor b = raceVehicle();
        a.setAnimation(0, false);
        b.setAnimation(0, false);
        assertTrue(a.getMinX() < 0 && a.getMaxX() > 0 && a.getMinY() < a.getMaxY());
        a.setPosition(50, 100);
        // b is placed so its left edge lies one pixel inside a's right edge. One pixel further the
        // edges only touch, which counts as no overlap.
        int touching = a.screenX + a.getMaxX() - b.getMinX() - 1;
        b.setPosition(touching, 100);
        assertTrue(a.overlaps(b) && b.overlaps(a));
        b.setPosition(touching + 1, 100);
        assertFalse(a.overlaps(b) || b.overlaps(a));
        b.setPosition(a.screenX, a.screenY + a.getMaxY() - b.getMinY());
        assertFalse("one below the other", a.overlaps(b));
        b.setPosition(a.screenX - 3, a.screenY + 2);
        assertTrue(a.overlaps(b));

        a.push(4, -1);
        a.update();
        assertEquals(54, a.screenX);
        assertEquals(99, a.screenY);
        // halt shifts by 1 and clears the velocity, so the following update leaves x at 54 + 1.
        a.halt(1, 0);
        a.update();
        assertEquals(55, a.screenX);
    }

    @Test
    public void eachSkinLoadsIntoItsOwnSlotWithItsMirroredCopy() {
        Actor preview = Actor.actorTable[0];
        int base = GMIDlet.baseImageCount;
        GMIDlet.releaseImages();
        for (int i = base; i < GMIDlet.images.length; i++) {
            assertNull("released slot " + i, GMIDlet.images[i]);
        }
        preview.setSkin(2);
        assertEquals(2, preview.skin);
        // Skin 2 of template 0 fills base + 4 and base + 5 only; the other slots stay empty.
        for (int i = base; i < base + 8; i++) {
            assertEquals("slot " + i, i == base + 4 || i == base + 5, GMIDlet.images[i] != null);
        }
        Image image = GMIDlet.images[base + 4];
        Image mirrored = GMIDlet.images[base + 5];
        int w = image.getWidth();
        int[] row = new int[w];
        int[] mirroredRow = new int[w];
        int y = image.getHeight() / 2;
        image.getRGB(row, 0, w, 0, y, w, 1);
        mirrored.getRGB(mirroredRow, 0, w, 0, y, w, 1);
        // The second slot holds the first image flipped left to right, checked along its middle
        // row.
        for (int x = 0; x < w; x++) {
            assertEquals(row[x], mirroredRow[w - 1 - x]);
        }
        preview.setFrame(0);
        int[] first = new int[w * image.getHeight()];
        int[] third = new int[first.length];
        GMIDlet.images[base].getRGB(first, 0, w, 0, 0, w, image.getHeight());
        image.getRGB(third, 0, w, 0, 0, w, image.getHeight());
        assertFalse("skins differ", java.util.Arrays.equals(first, third));

        // Loading template 1 leaves base + 6 and base + 7 empty, so those slots still belong to
        // template 0.
        Actor.actorTable[1].setFrame(0);
        for (int i = base + 6; i < base + 8; i++) {
            assertNull("the next template's image is not in the skins of the first", GMIDlet.images[i]);
        }
        // locked is reset afterwards, so later tests can release this template's images again.
        preview.locked = 1;
        GMIDlet.releaseImages();
        assertNotNull("a locked actor keeps its images", GMIDlet.images[base]);
        preview.locked = 0;
    }
}
