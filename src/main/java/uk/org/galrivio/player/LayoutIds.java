package uk.org.galrivio.player;

/**
 * Android layout resource identifiers, one alias per name the code uses.
 */
public final class LayoutIds
{
    public static final int CMS_CONNECT = R.layout.activity_cms_connect;
    public static final int infoScreen = R.layout.info_screen;

    public static final int g = R.layout.dialog_password;
}
