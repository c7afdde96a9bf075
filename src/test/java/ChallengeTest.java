import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Challenging rivals in canyon (level 2): the ramp jump lands with a shake; the gunner (type 1) is caught by following it,
 * the power key calls the helpers (power type 1), fire shoots it down; the tough rival (type 4, immune) is
 * caught and knocked out by typing the digits of the band; two knockouts win the level.
 */
public class ChallengeTest {
    private Play play;
    private int held;

    private void steer(int lane) {
        int at = LevelScreen.player.lane;
        // Dead band of 6 either side of the target lane: inside it no key is held, so the car does
        // not weave. For lane 20, a car at 10 gets RIGHT, one at 30 gets LEFT, and one at 24 gets
        // none.
        int key = at < lane - 6 ? GameHost.RIGHT : at > lane + 6 ? GameHost.LEFT : 0;
        // Keys are only sent on a change, so a key stays pressed across polls. The old key is
        // released before the new one is pressed, so LEFT and RIGHT are never down together.
        if (key != held) {
            if (held != 0) play.host.release(held);
            if (key != 0) play.host.press(key);
            held = key;
        }
    }

    /** Steers behind the target (or along the middle), tapping fire when asked, until cond holds. */
    private void drive(String what, long ms, boolean fire, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // The condition is checked before each step, so one that already holds returns without
            // touching any key.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Unit target = LevelScreen.target;
            // With no target the car steers toward lane 0.
            steer(target != null ? target.lane : 0);
            if (fire) play.host.tap(GameHost.FIRE, 90);
            GameHost.sleep(30);
        }
    }

    /** Types the digit key of a band entry (entry k is digit k + 1). */
    private void typeDigit(int entry) {
        // 49 is the key code of '1' (KEY_0 + 1), so entry 3 sends 52, the digit '4'.
        play.host.tap(49 + entry, 60);
        GameHost.sleep(200);
    }

    private static String message() {
        String[] lines = GameScreen.gameSession.messageLines;
        // The lines are joined with single spaces so the whole message can be compared with one
        // label. This is null while messageLines is null.
        return lines == null ? null : String.join(" ", lines);
    }

    @Test
    public void rivalsAreCaughtThenShotOrKnockedOutWithTheKeySequence() throws Exception {
        play = Play.start().toMainMenu();
        play.choose(Play.game().playMenuItem);
        play.awaitScreen("arcade levels", () -> Play.game().levelMenu);
        play.host.tap(GameHost.RIGHT);
        GameHost.sleep(300);
        assertEquals("canyon", 1, GameScreen.currentLevel);
        play.host.tap(GameHost.SOFT_LEFT);
        play.race().drive();
        LevelScreen race = GameScreen.gameSession;
        Unit player = LevelScreen.player;

        drive("the ramp jump", 20000, false, () -> player.animation == 6);
        // Taken before the landing so the landing can be shown to add no damage.
        int damage = LevelScreen.damageCount;
        drive("the landing", 5000, false, () -> !Actor.isRunning(player.animations[6]));
        assertTrue("the landing shakes the screen", LevelScreen.shakeTimer > 0);
        assertEquals(damage, LevelScreen.damageCount);

        drive("the gunner ahead", 30000, false, () -> LevelScreen.target != null);
        Unit gunner = LevelScreen.target;
        assertEquals(1, gunner.type);
        play.host.release(GameHost.UP);
        play.host.tap(GameHost.DOWN, 80); // turbo off: the car keeps pace behind the rival
        drive("the catch", 15000, false, () -> race.targetCaught);
        assertTrue(gunner.energy >= gunner.maxEnergy);
        assertEquals(GameScreen.labels[15], message());
        assertTrue(race.canAttack);
        drive("the chase", 5000, false, () -> gunner.state == 2);
        assertEquals(1, player.state);
        assertEquals(GameScreen.labels[13], message());

        play.host.press(GameHost.UP);
        // Fires only until energy is at most twice levelBonus, so the gunner is still up when the
        // helpers are called and its knockout earns the helper bonus.
        drive("hits", 30000, true, () -> gunner.energy <= 2 * LevelScreen.levelBonus);
        play.shot("challenge-fire");
        assertTrue(race.powerLevel >= race.powerMax);
        play.host.tap(GameHost.SOFT_RIGHT);
        play.await("the helpers", 2000, () -> LevelScreen.powerState == 1);
        Unit helper = LevelScreen.racers[LevelScreen.racers.length - 1];
        assertEquals(10, helper.type);
        assertTrue("helpers come up beside the car", Math.abs(helper.position - player.position) < 30);
        drive("the gunner shot down", 20000, true, () -> gunner.state >= 4);
        assertEquals(Unit.knockoutPoints[1], LevelScreen.knockoutScore);
        assertEquals("a knockout with the helpers out", 500, LevelScreen.specialBonus);
        assertEquals(1, LevelScreen.racersBeaten);
        // The label follows the gunner's final state: state 4 selects labels[34].
        play.await("the knockout message", 10000, () -> GameScreen.labels[33 + gunner.state - 3].equals(message()));
        play.await("the knockout ends", 10000, () -> !LevelScreen.knockoutActive);
        play.host.release(GameHost.UP);
        play.await("the car moving again", 10000, () -> player.speed > 30);

        // The tough rival runs as fast as the car from far ahead: it would pass the finish line before it is
        // reached, so it is put just ahead of the car.
        Unit tough = LevelScreen.racers[1];
        assertTrue(tough.type == 4 && tough.isMirrored);
        tough.position = player.position + 30;
        // positionFine is the position shifted left by 4 and must move with it: position 130 gives
        // 2080.
        tough.positionFine = tough.position << 4;
        drive("the tough rival ahead", 5000, false, () -> LevelScreen.target == tough);
        drive("the catch", 15000, false, () -> race.targetCaught);
        assertEquals(GameScreen.labels[18], message());
        play.await("the key sequence", 5000, () -> race.comboStep > 9);
        // comboKeys[7] indexes the next expected entry. It starts at 3 and a correct digit
        // advances it, as the next assertion shows.
        assertEquals(3, race.comboKeys[7]);
        play.shot("challenge-keys");
        typeDigit(race.comboKeys[3]);
        assertEquals(4, race.comboKeys[7]);
        // Adding 1 modulo 9 always gives a different entry in 0..8, so this digit is wrong: entry
        // 8 turns into 0.
        typeDigit((race.comboKeys[4] + 1) % 9);
        assertEquals("a wrong digit ends the sequence", 0, race.comboStep);
        assertEquals("the rival must be finished off", 2, tough.state);
        assertEquals(1, player.state);
        assertEquals(GameScreen.labels[13], message());

        // Its one immune rival spent, the level offers no other sequence: start it again as the game does.
        race.comboStep = 1;
        play.await("the key sequence again", 5000, () -> race.comboStep > 9 && race.comboKeys[7] == 3);
        for (int i = 0; i < 4; i++) {
            // Each pass types the entry at the current index, so four passes give the four
            // expected digits, indices 3 to 6.
            typeDigit(race.comboKeys[race.comboKeys[7]]);
        }
        assertEquals(0, race.comboStep);
        assertEquals(3, tough.state);
        assertEquals(Unit.knockoutPoints[4], LevelScreen.beatScore);
        assertEquals(Unit.knockoutPoints[1], LevelScreen.knockoutScore);
        assertEquals(2, LevelScreen.racersBeaten);
        play.await("the knockout message", 10000, () -> GameScreen.labels[33].equals(message()));
        // Compared by reference: the result must be that same label object.
        play.await("two knockouts win", 15000, () -> GameScreen.labels[10] == race.resultText);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
