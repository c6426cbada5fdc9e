package tv.belsario.utils;

/**
 * An SDK error: a code (GENERIC_ERROR unless given) and a message.
 */
public class BelsarioError extends Exception {

    public static final String GENERIC_ERROR = "GENERIC_ERROR";

    private final String code;

    private BelsarioError(String code, String message) {
        super(message);
        this.code = code;
    }

    public static BelsarioError newError(String message) {
        return new BelsarioError(GENERIC_ERROR, message);
    }

    public static BelsarioError newError(String code, String message) {
        return new BelsarioError(code, message);
    }

    public String getCode() {
        return code;
    }

    /** The code and the message, for logs. */
    public String getError() {
        return code + ": " + getMessage();
    }

    @Override
    public String toString() {
        return getError();
    }
}
