package uk.org.galrivio.player;

/**
 * Android resource identifier
 */
public final class PlayerResourceIds
{
    /**
     * Set in a static block, so it is not a compile-time constant and is not inlined into callers.
     */
    public static final int ID;
    /** Raw ISRG Root X1 certificate (PEM). */
    public static final int isrgRootX1;

    static
    {
        ID = 0x7f0d0000;
        isrgRootX1 = ID;
    }
}
