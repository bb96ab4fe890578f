/*
 * Exposes one Android resource identifier as a constant, fixed when the class loads.
 */
package uk.org.galrivio.player;

/**
 * Android resource identifier
 */
public final class LayoutResourceIds
{
    public static final int ID;

    /**
     * The final field gets its only value here, at class initialisation.
     */
    static
    {
        ID = 0x7f0b0000;
    }
}
