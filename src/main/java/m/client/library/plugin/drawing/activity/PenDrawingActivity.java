package m.client.library.plugin.drawing.activity;

/**
 * The ways a drawing screen shows its commands.
 */
public class PenDrawingActivity {
    /** Commands in the action bar's menu. */
    public static final int ACTION_MENU_MODE = 0;
    /** Commands as buttons of the screen's layout. */
    public static final int BUTTON_MENU_MODE = 1;
}
