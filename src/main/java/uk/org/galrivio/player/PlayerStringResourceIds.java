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

    static
    {
        ID_FIRST = 0x7f110003;
        ID_SECOND = 0x7f110004;
    }
}
