/*
 * Tests race rules on a single live bonus race on the canyon level by setting LevelScreen fields
 * and calling its methods directly, mostly while the race is paused so that no frame changes them
 * in between. The cases run in name order and share the static play and race fields. Each case
 * that ends the race goes through expectEnd, which checks the result, closes the result box and
 * starts the level again via retry, so race always holds a fresh running session for the next
 * case.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of a race: health and damage, vehicle stats with upgrades, the tallies of the result, the goals,
 * the time limit and the finish line, driven by calling LevelScreen directly on canyon races (Viper). The races
 * are Bonus races only because they start without the 5 s tip screen and the level's start script, so that a
 * race that ended is quickly started again with Retry on its result screen; the goals are set by each case.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    private static Play play;
    private static LevelScreen race;

    @BeforeClass
    public static void startCanyon() throws Exception {
        play = Play.start().toMainMenu();
        play.choose(Play.game().bonusItem);
        play.awaitScreen("arcade levels", () -> Play.game().levelMenu);
        // One step right moves past the first arcade level to the canyon level that the class
        // comment names.
        play.host.tap(GameHost.RIGHT);
        GameHost.sleep(300);
        play.host.tap(GameHost.SOFT_LEFT);
        play.race();
        race = GameScreen.gameSession;
    }

    /** Pauses the race, changes it while no frame runs, resumes it. */
    private static void whilePaused(Consumer<LevelScreen> change) {
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("pause menu", () -> Play.game().optionsMenu);
        // Runs while the pause menu shows, so the change is not overwritten by a frame before the
        // race resumes.
        change.accept(race);
        play.choose(Play.game().returnItem);
        play.await("resumed", 5000, () -> GameScreen.state == 1);
    }

    /** Waits for the race to end with result, closes the result box, and starts the level again (Retry). */
    private static void expectEnd(String result, boolean win) {
        // Waits first for resultText and then for the result box, and gives the box 1.2 s before
        // fire, as closeWinBox does.
        play.await("the result " + result, 20000, () -> race.resultText != null);
        assertEquals(result, race.resultText);
        play.await("the result box", 10000, () -> race.textLines != null);
        GameHost.sleep(1200);
        play.host.tap(GameHost.FIRE);
        play.await("result screen", 20000, () -> GameScreen.gameSession == null && GameScreen.state == 2);
        assertEquals(win, Play.game().levelWon);
        retry();
    }

    private static void retry() {
        LevelScreen old = race;
        // Retry is expected as the result screen's left soft item, the cancelItem field.
        assertSame(Play.game().cancelItem, Play.screen().leftItem);
        play.host.tap(GameHost.SOFT_LEFT);
        // The new session must differ from the old one and be started in state 1, so the finished
        // race is never taken for the new one.
        play.await("the race again", 30000, () -> GameScreen.gameSession != old && GameScreen.gameSession != null
                && GameScreen.gameSession.started && GameScreen.state == 1);
        race = GameScreen.gameSession;
    }

    private static String row(String label) {
        for (Object item : Play.screen().items) {
            Object content = ((Widget) item).content;
            // Score rows are items whose content is a String[] label/value pair; the value text of
            // the matching label is returned.
            if (content instanceof String[] && label.equals(((String[]) content)[0])) return ((String[]) content)[1];
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void a_damageCountsShakesDrainsPowerAndWearsTheCarUntilItIsWrecked() {
        Unit player = LevelScreen.player;
        race.powerLevel = 50;
        race.setHealth(81);
        assertEquals(1, LevelScreen.damageCount);
        assertTrue(LevelScreen.shakeTimer > 0);
        // Power 50 is expected to fall to 31, 19 less, after this single hit.
        assertEquals(31, race.powerLevel);
        assertEquals(0, player.damageLevel);
        // 120 is capped at 100 and does not count as damage.
        race.setHealth(120);
        assertEquals("repairs are no damage", 1, LevelScreen.damageCount);
        assertEquals(100, race.health);
        // Pairs of health and expected damageLevel: 80 gives 1, 60 gives 2, 45 gives 3, 30 gives
        // 4, and 5 stays at 4.
        int[][] wear = {{80, 1}, {60, 2}, {45, 3}, {30, 4}, {5, 4}};
        for (int[] w : wear) {
            race.setHealth(w[0]);
            assertEquals("health " + w[0], w[1], player.damageLevel);
        }
        assertSame(LevelScreen.damageEffect, player.attached);
        LevelScreen.knockoutActive = true;
        // With knockoutActive set, setHealth(1) is ignored and health stays 5; damageCount 6 is
        // the first hit plus the five wear steps.
        race.setHealth(1);
        LevelScreen.knockoutActive = false;
        assertEquals("no damage during a knockout", 5, race.health);
        assertEquals(6, LevelScreen.damageCount);
        race.setHealth(0);
        // Health 0 ends the race with labels[0] as a loss.
        expectEnd(GameScreen.labels[0], false);
    }

    @Test
    public void b_statsAreTheVehicleBaseRaisedByUpgrades() {
        // Viper: accel 70, speed 62, handling 80, armour 60; canyon gives upgrade 1 on each (stats line).
        assertEquals(62 + (100 - 62) / 5, LevelScreen.computeStat(1, false));
        assertEquals("the race runs at it", LevelScreen.computeStat(1, false), LevelScreen.cruiseSpeed);
        // Armour with upgrade 1: 60 + 8 * 4 = 92; crashDamage is 8 * armorStat / 100.
        assertEquals("armour: an upgrade lowers it", 60 + (100 - 60) / 5 * 4, LevelScreen.computeStat(3, true));
        assertEquals(8 * LevelScreen.armorStat / 100, LevelScreen.crashDamage);
        byte speed = LevelScreen.playerStats[1];
        LevelScreen.playerStats[1] = 3;
        // Upgrade 3 gives 62 + 7 * 3 = 83; the old value is put back because later cases share the
        // static stats.
        assertEquals(62 + (100 - 62) / 5 * 3, LevelScreen.computeStat(1, false));
        LevelScreen.playerStats[1] = speed;
        short streak = GameScreen.streak;
        GameScreen.streak = 2;
        // streak 2 doubles 92 to 184; streak is restored afterwards for the same reason.
        assertEquals("a second career doubles the armour value", 2 * (60 + 8 * 4), LevelScreen.computeStat(3, true));
        GameScreen.streak = streak;
    }

    @Test
    public void c_resultTalliesPickupsDamageAndTimeIntoTheLevelScore() {
        play.host.tap(GameHost.SOFT_LEFT);
        play.awaitScreen("pause menu", () -> Play.game().optionsMenu);
        // No win or lose script, so finish(true) only fills the result rows, which are read from
        // the pause-time screen.
        race.winScript = -1;
        race.loseScript = -1;
        LevelScreen.score = 7000;
        LevelScreen.coins = 4;
        LevelScreen.healthPickups = 2;
        race.pickupsSeen = 6;
        LevelScreen.damageCount = 3;
        LevelScreen.specialBonus = 1500;
        race.timeLeft = 20999;
        // Expected rows: 4 coins give 4000, 2 health pickups give 2000, all 6 of 6 pickups give
        // the 10000 bonus, 3 damages give -300, the time row is 4000, the special row is 1500, and
        // the total is 22200.
        race.finish(true);
        assertEquals(10000, LevelScreen.collectAllBonus);
        assertEquals("4000", row(GameScreen.labels[1]));
        assertEquals("2000", row(GameScreen.labels[2]));
        assertEquals("10000", row(GameScreen.labels[3]));
        assertEquals("-300", row(GameScreen.labels[6]));
        assertEquals("4000", row(GameScreen.labels[7]));
        assertEquals("1500", row(GameScreen.texts[65]));
        assertEquals("1500 + 7000 + 4000 + 10000 - 300", "22200", row(GameScreen.texts[39]));

        LevelScreen.coins = 4;
        LevelScreen.healthPickups = 2;
        race.pickupsSeen = 7;
        race.timeLeft = -3000;
        race.finish(false);
        // 4 + 2 collected out of 7 seen gives no collect-all bonus, and a negative timeLeft gives
        // a time bonus of 0.
        assertEquals("a pickup missed", 0, LevelScreen.collectAllBonus);
        assertEquals(0, LevelScreen.timeBonus);
        LevelScreen.coins = 0;
        LevelScreen.healthPickups = 0;
        race.pickupsSeen = 0;
        race.finish(false);
        // Zero collected out of zero seen still gives no collect-all bonus.
        assertEquals("no pickups on the way", 0, LevelScreen.collectAllBonus);
        retry();
    }

    @Test
    public void d_reachingAnyGoalWins() {
        // Each lambda sets one goal and its matching tally to the same value; reaching any single
        // goal must win.
        List<Consumer<LevelScreen>> goals = Arrays.asList(
                r -> LevelScreen.racersBeaten = r.beatGoal = 2,
                r -> LevelScreen.coins = r.coinGoal = 3,
                r -> LevelScreen.score = r.scoreGoal = 5000,
                r -> LevelScreen.healthPickups = r.pickupGoal = 1);
        for (Consumer<LevelScreen> goal : goals) {
            whilePaused(goal);
            expectEnd(GameScreen.labels[10], true);
        }
    }

    @Test
    public void e_theTimeLimitLosesAndALevelWithoutOneRunsOn() throws Exception {
        // frame above 23 means the race has passed the frames in which the limit is set.
        play.await("the time limit set", 10000, () -> LevelScreen.frame > 23);
        // a level without the time tag, in its first race: its limit stays at the maximum through the scaling
        ((int[]) Play.field(LevelScreen.class, "bestTimes", null))[GameScreen.currentLevel] = 0;
        whilePaused(r -> {
            r.timeLeft = Long.MAX_VALUE;
            // frame goes back to 4 with timeLeft at Long.MAX_VALUE, so the frames that set and
            // scale the limit run again for the zeroed best time.
            LevelScreen.frame = 4;
        });
        play.await("the time limit scaled", 10000, () -> LevelScreen.frame > 30);
        assertNull(race.resultText);
        // The limit is still above Integer.MAX_VALUE and no result was set, so the race runs on.
        assertTrue(race.timeLeft > Integer.MAX_VALUE);
        // A limit of 200 runs out quickly and ends the race with labels[8] as a loss.
        whilePaused(r -> r.timeLeft = 200);
        expectEnd(GameScreen.labels[8], false);
    }

    @Test
    public void f_theFinishLineLosesWithoutTheGoalUnlessFinishingWins() {
        for (boolean winOnFinish : new boolean[] {false, true}) {
            whilePaused(r -> {
                int finish = 0;
                while (r.objectTypes[r.objectIds[finish]] != -11) finish++;
                r.nextObject = finish;
                r.trackPos = r.finishX - 20;
                // Puts the car 20 before finishX and keeps the fine position at trackPos << 4, so
                // holding up crosses the line.
                r.trackPosFine = r.trackPos << 4;
                r.winOnFinish = winOnFinish;
            });
            play.host.press(GameHost.UP);
            // Without winOnFinish the finish is a labels[9] loss; with it, a labels[10] win.
            expectEnd(GameScreen.labels[winOnFinish ? 10 : 9], winOnFinish);
            play.host.release(GameHost.UP);
        }
        assertTrue(GameHost.ERRORS.isEmpty());
    }

    @Test
    public void g_helpersKeepPaceWithASlowCar() {
        // The last racer must be of type 10, the helper this case checks.
        Unit helper = LevelScreen.racers[LevelScreen.racers.length - 1];
        assertEquals(10, helper.type);
        int[] paced = new int[1];
        whilePaused(r -> {
            // powerState and target are set for this single update and powerState goes back to 0
            // before the race resumes.
            LevelScreen.powerState = 1;
            LevelScreen.target = null;
            r.targetSpeed = 5;
            helper.position = LevelScreen.player.position + 100; // far ahead: it slows to the car's speed
            // Position and fine position are moved together, with the fine value at position << 4.
            helper.positionFine = helper.position << 4;
            helper.update();
            // A one-element array carries the value out, because a lambda cannot assign a local
            // variable.
            paced[0] = helper.targetSpeed;
            LevelScreen.powerState = 0;
        });
        assertEquals(5, paced[0]);
        assertTrue(GameHost.ERRORS.isEmpty());
    }
}
