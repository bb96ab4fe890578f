package uk.org.galrivio.player;

/**
 * Android resource identifiers
 */
public final class PlayerStringResourceIds
{
    /**
     * Both are set in a static block, so neither is a compile-time constant that gets inlined into
     * callers.
     */
    public static final int ID_FIRST;
    public static final int ID_SECOND;
    /** Preference screen for XMDS version 3 and below; it holds every default value. */
    public static final int a;
    /** Preference screen for XMDS version 4 and above. */
    public static final int b;
    /** Source of the preference default values. */
    public static final int preferences;

    static
    {
        ID_FIRST = 0x7f110003;
        ID_SECOND = 0x7f110004;
        a = ID_FIRST;
        b = ID_SECOND;
        preferences = ID_FIRST;
    }
}
