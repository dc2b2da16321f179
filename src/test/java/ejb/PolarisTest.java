/*
 * Tests the Polaris robot in two ways. Full battles run on one shared engine, with this class as
 * listener: it keeps the snapshot of robot 0 at each turn and robot 0's results. Direct tests
 * build a Polaris over a proxy peer backed by a map, reset its static fields, call its handlers
 * and read back what it set. battle() adds and removes the listener around each run, so only one
 * test's battle feeds these fields.
 */
package ejb;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.beans.Statement;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Test;

import net.sf.robocode.battle.IBattleManagerBase;
import net.sf.robocode.core.ContainerBase;
import robocode.*;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.robotinterfaces.peer.*;

public class PolarisTest extends BattleAdaptor
{
	static RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
	BattleResults polaris;
	List<IRobotSnapshot> turns = new ArrayList<>();

	public void onBattleCompleted(BattleCompletedEvent e)
	{
		// Index 0 is the first robot of the battle, which the tests take as Polaris.
		polaris = e.getIndexedResults()[0];
	}

	public void onRoundStarted(RoundStartedEvent e)
	{
		// Painting on, as Robocode's window sets it
		try
		{
			// Statement calls setPaintEnabled by reflection on the battle manager, for robot 0, so
			// its graphics calls are recorded; any failure fails the test.
			new Statement(ContainerBase.getComponent(IBattleManagerBase.class), "setPaintEnabled", new Object[] {0, true}).execute();
		}
		catch (Exception x)
		{
			throw new AssertionError(x);
		}
	}

	public void onTurnEnded(TurnEndedEvent e)
	{
		// Gathers one entry per turn across all rounds.
		turns.add(e.getTurnSnapshot().getRobots()[0]);
	}

	void battle(int rounds, String opponents, RobotSetup... places)
	{
		engine.addBattleListener(this);
		// Passing null setups lets the engine place robots itself. The final true waits for the
		// battle to end, so polaris is set before the asserts run.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(), rounds, 450, 0.1, 100, false, engine.getLocalRepository("ejb.Polaris*," + opponents), places.length > 0 ? places : null), true);
		engine.removeBattleListener(this);
	}

	@Test
	public void entersInWhiteAndBeatsSittingDuck()
	{
		battle(3, "sample.SittingDuck");
		// 0xFFFFFFFF is opaque white in ARGB.
		assertEquals(0xFFFFFFFF, turns.get(1).getBodyColor());
		assertEquals(3, polaris.getFirsts());
	}

	@Test
	public void hitsAMovingRobot()
	{
		battle(2, "sample.Walls");
		assertTrue(polaris.getBulletDamage() > 0);
	}

	@Test
	public void seldomHitsAWall()
	{
		battle(3, "sample.Walls,sample.SpinBot,sample.Crazy");
		// Passes only if fewer than one turn in five ends against a wall.
		assertTrue(turns.stream().filter(r -> r.getState() == RobotState.HIT_WALL).count() * 5 < turns.size());
	}

	@Test
	public void paintsWhenPaintingIsOn() throws Exception
	{
		battle(1, "sample.SittingDuck");
		IRobotSnapshot last = turns.get(turns.size() - 1);
		// The calls come as bytes, and the dot's ellipse alone takes four doubles
		assertTrue(((byte[]) last.getClass().getMethod("getGraphicsCalls").invoke(last)).length > 32);
	}

	@Test
	public void killsThreeSittingDucks()
	{
		// The first target near, the others farther
		battle(2, "sample.SittingDuck,sample.SittingDuck,sample.SittingDuck", new RobotSetup(400d, 300d, 0d), new RobotSetup(400d, 420d, 0d), new RobotSetup(60d, 60d, 0d), new RobotSetup(740d, 60d, 0d));
		// 2 rounds × 3 ducks × 100 energy gives 600 damage to kill them all.
		assertEquals(600, polaris.getBulletDamage(), 2);
	}

	// The peer answers from this map and keeps what Polaris sets in it
	Map<String, Object> peer = new HashMap<>();

	// Polaris as run() leaves it, after a scan of a robot at (500, 400)
	Polaris polaris(double x, double y, double heading)
	{
		// Static fields outlive each instance, so they are reset before every test.
		Polaris.forceY = Polaris.forceX = 0;
		Polaris.count = 1;
		Polaris.sumX = 500;
		Polaris.sumY = 400;
		Polaris.targetDistance = 1E20;
		peer.clear();
		peer.put("getX", x);
		peer.put("getY", y);
		peer.put("getBodyHeading", heading);
		peer.put("getBattleFieldWidth", 800.0);
		peer.put("getBattleFieldHeight", 600.0);
		peer.put("getEnergy", 100.0);
		peer.put("getGraphics", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
		Polaris robot = new Polaris();
		robot.setPeer((IBasicRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) ->
		{
			String name = method.getName();
			// A setMove is stored as the distance remaining, so a later read returns the move just
			// ordered.
			if (name.startsWith("set")) peer.put(name.equals("setMove") ? "getDistanceRemaining" : name, args[0]);
			// Getters not set answer 0.0, and other calls return null.
			return name.startsWith("get") ? peer.getOrDefault(name, 0.0) : null;
		}));
		return robot;
	}

	@Test
	public void hitByBulletDropsTheMove()
	{
		Polaris robot = polaris(400, 300, 0);
		peer.put("getDistanceRemaining", 10.0);
		robot.onHitByBullet(new HitByBulletEvent(0, null));
		robot.execute();
		// The move must be between 50 and 230 long, in either direction.
		assertEquals(140, Math.abs((Double) peer.get("getDistanceRemaining")), 90);
	}

	@Test
	public void targetsTheNearestAndLeadsIt()
	{
		// Each crosses at 8, near enough for power 3
		Polaris robot = polaris(400, 300, 0);
		String[] names = {"a", "b", "c", "c", "b"};
		double[] distances = {300, 400, 200, 500, 400};
		// Trace: a at 300 is taken, and b at 400 is not nearer. c at 200 is taken and then
		// rescanned at 500, and it stays the target. b at 400 is now nearer than 500, so it is
		// taken.
		String[] targets = {"a", "a", "c", "c", "b"};
		for (int i = 0; i < names.length; i++)
		{
			robot.onScannedRobot(new ScannedRobotEvent(names[i], 100, 0, distances[i], Math.PI / 2, 8, false));
			assertEquals(targets[i], Polaris.targetName);
		}
		// A power 3 bullet flies at 20 − 3×3 = 11, so leading a target crossing at 8 turns the gun
		// by asin(8/11).
		assertEquals(Math.asin(8 / 11.0), (Double) peer.get("setTurnGun"), 1E-9);
	}

	@Test
	public void backsFromTheForceAndFromWalls()
	{
		// x, y, heading, sign of the move
		double[][] cases = {{400, 300, 0, -1}, {400, 300, Math.PI, 1}, {100, 300, 1.5 * Math.PI, -1}, {400, 500, 0, -1}};
		for (double[] c : cases)
		{
			polaris(c[0], c[1], c[2]).execute();
			// A negative sign means moving backward.
			assertEquals(c[3], Math.signum((Double) peer.get("getDistanceRemaining")), 0);
		}
	}
}
