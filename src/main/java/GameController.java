import javax.microedition.midlet.MIDlet;

/** The top of the game: start, pause, resume and exit, the active widget, and the events. */
public final class GameController {
	public static MIDlet midlet;
	public static GameScreen screen;
	public static Widget activeWidget;

	private GameController() {
	}

	/** 1 first start, 2 pause, 3 resume. */
	public static final void setState(int state) {
		// placeholder until issue "The start and the flow"
	}

	public static final void shutdown() {
		// placeholder until issue "The start and the flow"
	}

	public static final void show(Widget widget) {
		activeWidget = widget;
	}

	public static final void handleEvent(int id, Object arg) {
		// placeholder until issue "The start and the flow"
	}
}
