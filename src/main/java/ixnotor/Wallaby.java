/*
 * Drives a Robocode robot that circles the battlefield centre while firing at the nearest scanned
 * robot. Each pass of the run loop queues a gun turn from basicGun, a full-rate radar sweep and a
 * body turn from simpleCircleMovement, then commits them with execute. The scan and death handlers
 * maintain the static target that the gun reads. distPointHelper refreshes turnAngle and
 * distRadius, which the movement uses.
 */
package ixnotor;

import java.awt.Color;

import robocode.AdvancedRobot;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Wallaby extends AdvancedRobot {

    static double PI_HALF = Math.PI / 2;

    static ScannedRobotEvent target;

    static double centerX;
    static double centerY;
    static double distX;
    static double distY;
    static double maxRadius;
    static double distRadius;
    static double turnAngle = Double.MAX_VALUE;

    public void run() {
        setRadarColor(new Color(169, 133, 114, 255));
        setBodyColor(new Color(83, 72, 70, 255));
        setGunColor(new Color(146, 125, 103, 255));

        centerX = getBattleFieldWidth() / 2;
        centerY = getBattleFieldHeight() / 2;
        // Keeps 30 pixels from the nearer wall pair; an 800x600 field gives centre (400, 300) and
        // maxRadius 270.
        maxRadius = Math.min(centerX, centerY) - 30;
        distPointHelper();
        // Lets the gun turn independently, so basicGun's relative angle is not skewed by the
        // body's turn.
        setAdjustGunForRobotTurn(true);

        while (true) {
            setTurnGunRightRadians(basicGun());
            setTurnRadarRightRadians(Rules.RADAR_TURN_RATE_RADIANS);
            setTurnRightRadians(simpleCircleMovement());

            execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        // keep the closest robot, or refresh the current one
        if (target == null
                || target.getDistance() > event.getDistance()
                || event.getName().equals(target.getName())) {
            target = event;
        }
    }

    public void onRobotDeath(RobotDeathEvent event) {
        try {
            if (event.getName().equals(target.getName())) {
                target = null;
            }
        } catch (Exception ignored) {
        }
    }

    private double simpleCircleMovement() {
        // Positive while the robot is inside the maxRadius circle.
        double deltaCircleDist = maxRadius - Math.hypot(centerX - getX(), centerY - getY());
        if (getDistanceRemaining() == 0D) {
            // Each finished move is replaced by a random distance between -500 and 500, so travel
            // direction flips unpredictably.
            setAhead((Math.random() - .5D) * 1000D);
        }
        if (deltaCircleDist > 0) {
            // inside the circle: first turn tangentially, then follow an inner circle
            if (Math.abs(turnAngle) > Math.toRadians(10 - .75D * getVelocity())) {
                distPointHelper();
                return turnAngle;
            } else {
                // Turning velocity/radius per tick traces an arc of radius distRadius.
                return getVelocity() / distRadius;
            }
        } else {
            return getVelocity() / maxRadius;
        }
    }

    private void distPointHelper() {
        double x = getX();
        double y = getY();
        // atan2(dx, dy) yields a Robocode heading, with 0 pointing north and angles increasing
        // clockwise.
        double centerAngle = Math.atan2(centerX - x, centerY - y);
        turnAngle = calculateAngleDifference(getHeadingRadians(), centerAngle - PI_HALF);
        double dist = Math.hypot(centerX - x, centerY - y);
        // Halfway between the current distance and maxRadius: at distance 100 with maxRadius 270,
        // this gives 185.
        distRadius = (maxRadius + dist) / 2;
        distX = x + Math.sin(centerAngle) * distRadius;
        distY = y + Math.cos(centerAngle) * distRadius;
    }

    private double basicGun() {
        double result = 0.0;
        try {
            double bulletPower = 0;
            double absoluteBearing = 0.1;
            double delta = 0;
            if (getGunTurnRemaining() == 0) {
                // Power tiers are 0.2 beyond 300, 3 under 150 and 1 in between; at exactly 300 no
                // shot is queued.
                if (target.getDistance() > 300) {
                    bulletPower = 0.2;
                    setFireBullet(0.2);
                    delta = -Math.toRadians(1);
                } else if (target.getDistance() < 150) {
                    bulletPower = 3;
                    setFireBullet(3);
                    delta = -Math.toRadians(3);
                } else if (target.getDistance() < 300) {
                    bulletPower = 1;
                    setFireBullet(1);
                    delta = -Math.toRadians(2);
                }
            }

            // linear targeting approximation
            absoluteBearing = getHeadingRadians() + target.getBearingRadians();
            // Leads by lateral velocity over bullet speed 20 - 3 * power; with no shot this tick,
            // power 0 gives speed 20.
            result = Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians()
                    + (target.getVelocity() * Math.sin(target.getHeadingRadians() - absoluteBearing) / (20 - 3 * bulletPower)));
            if (getOthers() == 1 && target.getDistance() > 300) {
                result = Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians());
            }
            result += delta;


        } catch (Exception e) {
            // Reached when target is null, so the gun sweeps at full rate.
            result = Rules.GUN_TURN_RATE_RADIANS;
        }
        return result;
    }

    // signed shortest angle from start to end
    private double calculateAngleDifference(double start, double end) {
        // With start 0.1 and end 6.2, diff is 6.1, which exceeds PI, so it becomes -(2PI - 6.1),
        // about -0.18.
        double diff = (end - start) % (Math.PI * 2);
        double delta = Math.abs(diff);
        if (delta > Math.PI) {
            diff = -Math.signum(diff) * (Math.PI * 2 - delta);
        }
        return diff;
    }
}
