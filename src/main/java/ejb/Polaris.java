package ejb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import robocode.AdvancedRobot;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Polaris extends AdvancedRobot
{
	static double forceX,forceY,sumX,sumY;
	static int count;
	static String targetName;
	static double targetDistance;

	public void run()
	{
		// Initialize robot colors
		setColors(Color.white,new Color(255,255,240),Color.yellow);

		setAdjustGunForRobotTurn(true);

		sumY = sumX = forceY = forceX = 0;
		count = 0;
		// So huge that the first robot scanned becomes the target.
		targetDistance = 1E20;

		setTurnRadarRight(Double.POSITIVE_INFINITY);
		while(true) execute();
	}

	public void onScannedRobot(ScannedRobotEvent e)
	{
		double absBearing = e.getBearingRadians() + getHeadingRadians();
		forceX += Math.sin(absBearing) / e.getDistance();
		forceY += Math.cos(absBearing) / e.getDistance();
		sumX += e.getDistance() * Math.sin(absBearing) + getX();
		sumY += e.getDistance() * Math.cos(absBearing) + getY();
		count++;

		// Refreshing the locked target's distance lets a closer robot take over.
		if (e.getDistance() < targetDistance || e.getName().equals(targetName))
		{
			// Lock onto this target
			targetDistance = e.getDistance();
			targetName = e.getName();

			// Move perpendicular to our target
			setTurnRightRadians(Utils.normalRelativeAngle(Math.PI/2 + e.getBearingRadians()));

			// Calculate firepower based on distance
			double bulletPower = getEnergy() * 15/e.getDistance();

			// Fire!
			if (getGunTurnRemaining() == 0) setFire(bulletPower);

			// Reverse the radar to stay on the target when the gun is almost cool
			if (getGunHeat() < 1) setTurnRadarLeft(getRadarTurnRemaining());

			// Clamp bullet power for the lead angle calculation
			if (bulletPower > Rules.MAX_BULLET_POWER)
				bulletPower = Rules.MAX_BULLET_POWER;
			else if (bulletPower < Rules.MIN_BULLET_POWER)
				bulletPower = Rules.MIN_BULLET_POWER;
			// Lead angle is asin(lateral enemy speed / bullet speed). Power 3 gives speed 11, so
			// an enemy crossing at 8 needs asin(8/11), about 0.81 rad.
			double lead_angle = Math.asin(e.getVelocity() * Math.sin(e.getHeadingRadians()-absBearing) / Rules.getBulletSpeed(bulletPower));
			setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - getGunHeadingRadians() + lead_angle));
		}
		execute();
	}

	public void execute()
	{
		// Move away from the average enemy position
		if (count > 0)
		{
			forceX += (10000.0 / (sumX / count - getX()));
			forceY += (10000.0 / (sumY / count - getY()));
		}

		Graphics2D g = getGraphics();
		g.setColor(Color.red);
		g.fill(new Ellipse2D.Double(sumX / count - 10, sumY / count - 10, 20, 20));

		// Wall avoidance
		if (getX() < 180) forceX = -10000/getX();
		if (getBattleFieldWidth() - getX() < 180) forceX = 10000/(getBattleFieldWidth()-getX());
		if (getY() < 180) forceY = -10000/getY();
		if (getBattleFieldHeight() - getY() < 180) forceY = 10000/(getBattleFieldHeight()-getY());


		if (getDistanceRemaining() == 0)
		{
			double direction = Math.atan2(forceX,forceY);
			// The force points toward the threats, so when it lies within 90 degrees of our
			// heading we back up, and otherwise drive ahead.
			if (Math.abs(Utils.normalRelativeAngle(direction - getHeadingRadians())) < Math.PI/2)
				setBack(Math.random() * 180 + 50);
			else setAhead(Math.random() * 180 + 50);

			// Force restarts after each move decision, but sumX, sumY and count keep averaging
			// every scan this round.
			forceX = forceY = 0D;
		}

		super.execute();  // we overrode execute, so we need the AdvancedRobot's
	}

	// Resetting next time we see anyone works nicely to keep us on our toes
	public void onRobotDeath(RobotDeathEvent e)
	{
		if (e.getName().equals(targetName))
		{
			targetDistance = 1E20;
		}
	}

	// Keep moving!
	public void onHitByBullet(HitByBulletEvent e)
	{
		// With no distance left, the next execute picks a new move.
		setAhead(0);
	}
}
