package app.messages;

public class TimedText {
    private final String text;
    private final int duration;

    /**
     * A duration of 0 is used when none is given.
     */
    public TimedText(String text) {
        this(text, 0);
    }

    public int getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public TimedText(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
