import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game once in this JVM, in MicroEmulator's headless device, as a user would: the
 * emulator creates RMIDlet and calls startApp. Every test class shares that one run.
 */
final class Emulator {
	private static boolean started;

	private Emulator() {
	}

	static synchronized void start() throws InterruptedException {
		// The game starts once per JVM; later calls only wait for it.
		if (!started) {
			started = true;
			// With the system class loader the game's classes are the ones the tests load, so the
			// tests read the same static fields.
			Headless.main(new String[] { "--usesystemclassloader", "RMIDlet" });
		}
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.midlet != null;
			}
		}, 20000);
	}

	/** Whether the canvas is what the device shows. */
	static boolean canvasShown() {
		return Display.getDisplay(GameController.midlet).getCurrent() == GameController.screen;
	}

	/**
	 * Runs code under the game loop's lock, between two frames, once the start (setState(1)) is
	 * done; what it throws reaches the test.
	 */
	static void run(Runnable r) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.activeWidget != null;
			}
		}, 20000);
		// Holding the lock keeps the loop from running a frame while r runs.
		synchronized (GameController.lock) {
			r.run();
		}
	}

	/** Presses a widget key (1..7, 10..19) as the canvas does; returns once the loop has delivered it. */
	static void press(int widgetKey) throws InterruptedException {
		post(widgetKey, true);
	}

	/** Releases a widget key as the canvas does; returns once the loop has delivered it. */
	static void release(int widgetKey) throws InterruptedException {
		post(widgetKey, false);
	}

	private static void post(final int widgetKey, final boolean pressed) throws InterruptedException {
		run(new Runnable() {
			public void run() {
				GameController.screen.postKey(widgetKey, pressed);
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				// An empty queue means the loop has taken the key.
				return GameController.screen.keys.isEmpty();
			}
		}, 10000);
	}

	interface Condition {
		boolean holds();
	}

	/** Waits until the condition holds; fails the test after timeoutMs. */
	static void waitFor(Condition c, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Polls every 20 ms, so a condition is seen at most about 20 ms late.
			Thread.sleep(20);
		}
	}
}
