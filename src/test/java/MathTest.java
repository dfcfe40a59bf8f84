/*
 * Checks GameScreen's static helpers (random ranges, angles and scaled trig, integer square root,
 * strict box test) and ParticleSystem's bookkeeping of its last live slot as particles are emitted
 * and then expire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameScreen's math, as GameState and ParticleSystem use it. */
public class MathTest {

	@Test
	public void randomRangeKeepsBothEndsInEitherOrder() {
		// Both ends of -15..1 must come up within 2000 draws, so an end left out of the range
		// fails the test.
		boolean low = false, high = false;
		for (int i = 0; i < 2000; i++) {
			int r = GameScreen.randomRange(-1, -2);
			assertTrue(r == -1 || r == -2);
			int s = GameScreen.randomRange(1, -15);
			assertTrue(s >= -15 && s <= 1);
			low |= s == -15;
			high |= s == 1;
		}
		assertTrue(low && high);
	}

	@Test
	public void anglesFollowTheSineTableAxes() {
		assertEquals(0, GameScreen.angleBetween(0, 0, 10, 0));
		assertEquals(90, GameScreen.angleBetween(0, 0, 0, 10));
		assertEquals(180, GameScreen.angleBetween(0, 0, -10, 0));
		assertEquals(270, GameScreen.angleBetween(0, 0, 0, -10));
		assertEquals(45, GameScreen.angleBetween(5, 5, 15, 15));
		int a = GameScreen.angleBetween(0, 0, -30, -17);
		// cos and sin of the angle point back along the same line
		assertTrue(GameScreen.cosDeg(a) < 0 && GameScreen.sinDeg(a) < 0);
		// 34.48 is the length of (-30, -17), so the expected value is the true sine scaled by 360;
		// the tolerance of 6 allows for whole-degree angles.
		assertEquals(-17 * 360 / 34.48, GameScreen.sinDeg(a), 6);
	}

	@Test
	public void isqrtIsTheFloorRoot() {
		// 30976 + 17424 = 48400, exactly 220 squared.
		assertEquals(220, GameScreen.isqrt(176 * 176 + 17424));
		assertEquals(5, GameScreen.isqrt(35));
		assertEquals(6, GameScreen.isqrt(36));
		assertEquals(0, GameScreen.isqrt(0));
		// 46340 squared is 2147395600, just under the int limit, while 46341 squared overflows.
		assertEquals(46340, GameScreen.isqrt(Integer.MAX_VALUE));
	}

	@Test
	public void boxIsStrictOnBothAxes() {
		assertTrue(GameScreen.isWithinBox(10, 10, 14, 7, 5, 4));
		// Offsets of 4 and 3 pass, but an offset equal to 5 or 4 fails.
		assertFalse(GameScreen.isWithinBox(10, 10, 15, 10, 5, 4));
		assertFalse(GameScreen.isWithinBox(10, 10, 10, 14, 5, 4));
	}

	@Test
	public void particlesEmitAndExpire() {
		ParticleSystem p = new ParticleSystem(20, 0, 0, 0, 0, 0, false);
		p.emitRadial(10, 0, 360, 40, 10, 100, 0);
		assertEquals(9, p.lastIndex);
		// All ten emitted particles have expired after this update, leaving no last index.
		p.update(200);
		assertEquals(-1, p.lastIndex);
		// A start on the target itself has no direction: that particle is skipped.
		p.emitTowards(3, 5, 5, 5, 5, 5, 5, 40, 0, 100, 0);
		assertEquals(-1, p.lastIndex);
	}
}
