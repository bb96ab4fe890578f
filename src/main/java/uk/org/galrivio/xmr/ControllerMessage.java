package uk.org.galrivio.xmr;

/**
 * A command for the XMR controller thread's queue, such as "TERM".
 */
public class ControllerMessage
{
    String command;
}
