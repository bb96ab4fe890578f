package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

/**
 * A scheduled command from schedule.xml: the command code, when it is due and whether it was sent.
 */
public class CommandRecord {
    public String key;
    public LocalDateTime time;
    public boolean sent = false;
}
