package app.messages;

/**
 * The code is final and fixed at construction.
 */
public class CodeValue {
    public final int code;

    public CodeValue(int code) {
        this.code = code;
    }
}
