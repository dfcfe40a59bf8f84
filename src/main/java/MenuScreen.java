/** The menus. */
public final class MenuScreen extends Widget {
	// placeholder until issue "The start and the flow"
}
