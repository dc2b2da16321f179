package ejb;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

// Battles in the Robocode home the build makes, with Polaris loaded from its robots/ as Robocode loads it
public class PolarisBattleTest extends BattleAdaptor
{
	static RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
	BattleResults polaris;

	public void onBattleCompleted(BattleCompletedEvent e)
	{
		polaris = e.getIndexedResults()[0];
	}

	void battle(int rounds, String opponents)
	{
		engine.addBattleListener(this);
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository("ejb.Polaris*," + opponents)), true);
		engine.removeBattleListener(this);
	}

	@Test
	public void beatsSittingDuckInEveryRound()
	{
		battle(3, "sample.SittingDuck");
		assertEquals("ejb.Polaris*", polaris.getTeamLeaderName());
		assertEquals(3, polaris.getFirsts());
	}
}
