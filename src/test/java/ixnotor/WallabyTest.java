/*
 * Runs Wallaby against sample robots in a real Robocode engine and checks its behaviour from the
 * snapshot of every turn. One listener, registered once, appends each turn's snapshot to a shared
 * static list and stores the indexed results when a battle completes. battle clears that list and
 * blocks until the fight ends, so each test calls it before reading turns or results. share and
 * distance then judge Wallaby's bullets and positions against those stored turns.
 */
package ixnotor;

import static org.junit.Assert.*;
import static robocode.util.Utils.normalRelativeAngle;

import java.awt.Color;
import java.io.File;
import java.util.*;
import java.util.function.BiFunction;

import org.junit.Test;

import robocode.BattleResults;
import robocode.Rules;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;

/** Wallaby, robot 0, fights in the real engine; the tests read the snapshots of each turn. */
public class WallabyTest {

    static RobocodeEngine engine = new RobocodeEngine(new File("."));
    /**
     * Holds the turns of every round of the latest battle back to back, so a turn index counts
     * across rounds.
     */
    static List<ITurnSnapshot> turns = new ArrayList<>();
    static BattleResults[] results;

    static {
        engine.addBattleListener(new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent event) {
                turns.add(event.getTurnSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent event) {
                results = event.getIndexedResults();
            }
        });
    }

    /** xyh holds each robot's x, y and heading. */
    static void battle(int width, int height, int rounds, String others, double... xyh) {
        turns.clear();
        // xyh needs three values per returned robot, taken in the order the robots come back.
        RobotSpecification[] robots = engine.getLocalRepository("ixnotor.Wallaby*," + others);
        RobotSetup[] setups = new RobotSetup[robots.length];
        for (int i = 0; i < robots.length; i++) {
            setups[i] = new RobotSetup(xyh[3 * i], xyh[3 * i + 1], xyh[3 * i + 2]);
        }
        BattlefieldSpecification field = new BattlefieldSpecification(width, height);
        // The arguments after the field are the rounds, an inactivity time of 450, a gun cooling
        // rate of .1, a sentry border of 50 and unhidden names. Waiting makes turns and results
        // complete on return.
        engine.runBattle(new BattleSpecification(field, rounds, 450, .1, 50, false, robots, setups), true);
    }

    /** The share of Wallaby's bullets that pass the check, of those it judges (not null); it gets the firing turn. */
    static double share(BiFunction<Integer, IBulletSnapshot, Boolean> check) {
        Set<Integer> seen = new HashSet<>();
        double judged = 0;
        double passed = 0;
        for (int turn = 0; turn < turns.size(); turn++) {
            for (IBulletSnapshot bullet : turns.get(turn).getBullets()) {
                // seen.add is true only the first time an id appears, so each bullet is judged
                // once, on the turn it is first seen.
                Boolean verdict = bullet.getOwnerIndex() == 0 && seen.add(bullet.getBulletId())
                        ? check.apply(turn, bullet) : null;
                judged += verdict == null ? 0 : 1;
                passed += verdict == Boolean.TRUE ? 1 : 0;
            }
        }
        // If no bullet is judged, 0/0 gives NaN, and both callers' assertions fail.
        return passed / judged;
    }

    static double distance(IRobotSnapshot from, IRobotSnapshot to) {
        return Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
    }

    @Test
    public void fightsSampleRobotsToTheEnd() {
        battle(800, 800, 3, "sample.SpinBot,sample.Walls", 400, 100, 0, 100, 700, 90, 700, 700, 180);
        assertEquals("ixnotor.Wallaby*", results[0].getTeamLeaderName());
        assertTrue(results[0].getBulletDamage() > 0);
    }

    @Test
    public void wearsItsColours() {
        battle(400, 400, 1, "sample.SittingDuck", 200, 100, 0, 30, 30, 0);
        IRobotSnapshot wallaby = turns.get(0).getRobots()[0];
        assertEquals(new Color(83, 72, 70).getRGB(), wallaby.getBodyColor());
        assertEquals(new Color(146, 125, 103).getRGB(), wallaby.getGunColor());
        assertEquals(new Color(169, 133, 114).getRGB(), wallaby.getRadarColor());
    }

    @Test
    public void turnsOntoTheTangentThenCirclesTheCentreBackAndForth() {
        // on the default field, 100 west of the centre, heading west: the tangent points north
        battle(800, 600, 5, "sample.SittingDuck", 300, 300, 270, 40, 40, 0);
        Set<Double> quadrants = new HashSet<>();
        Set<Double> directions = new HashSet<>();
        double offTangent = Double.NaN;
        for (int i = 1; i < turns.size(); i++) {
            IRobotSnapshot wallaby = turns.get(i).getRobots()[0];
            // Arguments in (dx, dy) order give a compass bearing from the centre at (400, 300),
            // with 0 at north and angles growing clockwise.
            double fromCentre = Math.atan2(wallaby.getX() - 400, wallaby.getY() - 300);
            // Bearings run from -π to π, so the floor takes only -2, -1, 0 or 1, one value per
            // quadrant.
            quadrants.add(Math.floor(fromCentre / (Math.PI / 2)));
            // Full speed ahead rounds to 1, full reverse to -1 and standing to 0.
            directions.add(Math.rint(wallaby.getVelocity() / Rules.MAX_VELOCITY));
            double turned = wallaby.getBodyHeading() - turns.get(i - 1).getRobots()[0].getBodyHeading();
            // The first turn with under .05 rad of body turn marks the end of turning. Example:
            // the start at (300, 300) has bearing -π/2, so the tangent is 0, north.
            if (Double.isNaN(offTangent) && Math.abs(normalRelativeAngle(turned)) < .05) {
                offTangent = normalRelativeAngle(wallaby.getBodyHeading() - fromCentre - Math.PI / 2);
            }
        }
        assertEquals(0, offTangent, .44);
        assertEquals(4, quadrants.size());
        assertTrue(directions.contains(1.0) && directions.contains(-1.0));
    }

    @Test
    public void aimsAtTheClosestRobotThenAtTheOtherWhenItDies() {
        // Wallaby is 235 from the first duck and about 444 from the second, so the first is closer
        // at the start.
        battle(800, 800, 1, "sample.SittingDuck,sample.SittingDuck", 400, 300, 270, 400, 535, 0, 40, 40, 0);
        // with both ducks living, then one: at the closest living duck, where the ducks' distances clearly differ
        for (int living = 2; living > 0; living--) {
            // A copy of living that the lambda can capture.
            int count = living;
            assertTrue(share((turn, bullet) -> {
                IRobotSnapshot[] robots = turns.get(turn).getRobots();
                boolean first = robots[1].getState().isAlive();
                boolean second = robots[2].getState().isAlive();
                double gap = distance(robots[0], robots[1]) - distance(robots[0], robots[2]);
                // Takes the first duck when it lives and is closer, or when the second is dead.
                IRobotSnapshot duck = robots[first && (gap < 0 || !second) ? 1 : 2];
                double bearing = Math.atan2(duck.getX() - robots[0].getX(), duck.getY() - robots[0].getY());
                // Skips bullets fired while another number of ducks lives, or while their
                // distances differ by 100 or less.
                boolean judged = (first ? 1 : 0) + (second ? 1 : 0) == count && Math.abs(gap) > 100;
                return judged ? Math.abs(normalRelativeAngle(bullet.getHeading() - bearing)) < .35 : null;
            }) > .75);
        }
    }

    @Test
    public void firesByDistanceAndSweepsBeforeItSeesARobot() {
        // field size, Wallaby's y and the duck's y: Wallaby starts circling the duck at 120, 185, 265 and 330
        for (int[] place : new int[][] {{400, 130, 250}, {600, 200, 385}, {800, 240, 505}, {800, 110, 440}}) {
            // Both robots sit on the middle column, with the duck due north of Wallaby, who faces
            // west.
            int x = place[0] / 2;
            battle(place[0], place[0], 1, "sample.SittingDuck", x, place[1], 270, x, place[2], 0);
            // the duck lies to the right, where the radar first sweeps in the second turn
            for (int turn = 1; turn <= 2; turn++) {
                // Gun heading after turn 1 should be 290° and after turn 2 310°, 20° a turn toward
                // north.
                assertEquals(Math.toRadians(270 + 20 * turn), turns.get(turn - 1).getRobots()[0].getGunHeading(), .04);
            }
            // the radar saw the duck in the last 25 turns: judge shots where all those distances ask one power
            assertEquals(1, share((turn, bullet) -> {
                Set<Double> asked = new HashSet<>();
                // Up to 26 snapshots ending at the firing turn, clipped at the first turn.
                for (ITurnSnapshot seen : turns.subList(Math.max(0, turn - 25), turn + 1)) {
                    double distance = distance(seen.getRobots()[0], seen.getRobots()[1]);
                    // The starting gaps 120, 185, 265 and 330 ask for powers 3, 1, 1 and .2.
                    asked.add(distance < 150 ? 3 : distance < 300 ? 1 : .2);
                }
                // A zero delta means every judged bullet must match the power exactly.
                return asked.size() == 1 ? asked.contains(bullet.getPower()) : null;
            }), 0);
        }
    }
}
