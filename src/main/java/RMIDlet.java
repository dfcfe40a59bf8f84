/*
 * Connects the MIDlet lifecycle to GameController: the first start stores this instance and sets
 * state 1, later starts set state 3, pause sets state 2, and destroy calls shutdown.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {
	public final void startApp() throws MIDletStateChangeException {
		if (GameController.midlet == null) {
			GameController.midlet = this;
			GameController.setState(1);
		} else {
			GameController.setState(3);
		}
	}

	public final void pauseApp() {
		GameController.setState(2);
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameController.shutdown();
	}
}
