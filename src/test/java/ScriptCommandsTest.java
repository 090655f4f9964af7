/*
 * Each test loads a stage at a story step whose script uses the command, reads the script up to a
 * named line with Host.readTo, and checks the element state left by the lines already read. Most
 * tests read on to the line after the command, so that the command has run by the time its effect
 * is checked.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The script commands that act through Element, each in the stage whose script uses it. */
public class ScriptCommandsTest {
	@Test
	public void walkBringsTheUnitToItsTargetAndFlipTurnsIt() throws Exception {
		Host.level(5, 3);
		Host.readTo("walk");
		Element ally = Element.ally;
		Host.readTo("flip");
		assertEquals(60, ally.posX);
		assertEquals(190, ally.posY);
		assertFalse(ally.isFacingLeft());
		Host.readTo("progress");
		assertTrue(ally.isFacingLeft());
	}

	@Test
	public void flipForEveryoneTurnsAllCharacters() throws Exception {
		Host.level(48, 0);
		Host.readTo("faceright");
		assertTrue(Element.hero.isFacingLeft());
		assertTrue(Element.minister.isFacingLeft());
		Host.readTo("progress");
		assertFalse(Element.hero.isFacingLeft());
	}

	@Test
	public void alldisaliveStopsTheCharactersUntilAllalive() throws Exception {
		Host.level(46, 1);
		Host.readTo("talk");
		// Between alldisalive and allalive the enabled flag stays false, checked here at the talk
		// line.
		assertFalse(Element.enabled);
		Host.readScript();
		assertTrue(Element.enabled);
	}

	@Test
	public void movetoCamtoAndMovetoHero() throws Exception {
		Host.level(20, 21);
		Host.readTo("movetoHero");
		assertEquals(80, Element.hero.posX);
		assertSame(Element.hero, Camera.target);
		Host.readTo("changelevel");
		assertEquals(80, Element.ally.posX);
		assertEquals(190, Element.ally.posY);
	}

	@Test
	public void hideAndShowSwitchASpritePart() throws Exception {
		Host.level(46, 24);
		Host.readTo("wait");
		// While the part is hidden, the first palette entry is -1; showing it puts back the
		// sprite's own part id.
		assertEquals(-1, Element.hero.palette[0]);
		Host.readTo("progress");
		assertEquals(Element.hero.sprite.partIds[0], Element.hero.palette[0]);
	}

	@Test
	public void callhourseEndsWhenTheHeroHasMounted() throws Exception {
		Host.level(9, 9);
		Host.readTo("callhourse");
		Host.readTo("unlock");
		assertEquals(29, Element.hero.type);
		assertTrue(Element.horseReady);
	}

	@Test
	public void actionHoldsTheLineForItsTicks() throws Exception {
		Host.level(43, 42);
		Host.readTo("action");
		int frames = 0;
		// The reader stays on the action line while the command holds it; every frame in that time
		// must show the hero attacking, and six frames pass before it moves on.
		while (Host.line().equals("action")) {
			Host.frame();
			assertEquals(Element.ATTACK, Element.hero.action);
			frames++;
		}
		assertEquals(6, frames);
	}

	@Test
	public void runonRunsOnAndEndsTheLineAtOnce() throws Exception {
		Host.level(45, 27);
		Host.readTo("runon");
		Element minister = Element.minister;
		int x = minister.posX;
		Host.frame();
		// runon ends its line within one frame, so the reader is already on the next line while
		// the minister goes on running.
		assertEquals("unlock", Host.line());
		assertEquals(Element.RUN, minister.action);
		Host.frame();
		assertTrue(minister.posX > x);
	}
}
