/*
 * Gives generated R.id view identifiers the constant names the player code uses. Each field only
 * aliases one R.id value, so the class holds no state and needs no call order.
 */
package uk.org.galrivio.player;

/**
 * Android view identifiers, one alias per name the code uses.
 */
public final class ViewIds
{
    /**
     * These ten aliases take upper-case names that differ from their resource names.
     */
    public static final int STATUS_TEXT = R.id.connectStatus;
    public static final int SERVER_ADDRESS = R.id.serverAddress;
    public static final int SERVER_KEY = R.id.serverKey;
    public static final int SHOW_KEY_CHECKBOX = R.id.showKey;
    public static final int CONNECT_BUTTON = R.id.connectButton;
    public static final int LICENCE_BUTTON = R.id.licenceButton;
    public static final int CODE_BUTTON = R.id.codeButton;
    public static final int FORM = R.id.connectForm;
    public static final int SUCCESS_VIEW = R.id.connectSuccess;
    public static final int PROGRESS_VIEW = R.id.login_progress;

    /**
     * These three keep their resource's own name.
     */
    public static final int mainLayout = R.id.mainLayout;
    public static final int statusText = R.id.statusText;
    public static final int warningText = R.id.warningText;

    public static final int n = R.id.password_input;
}
