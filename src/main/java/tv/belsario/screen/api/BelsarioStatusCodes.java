package tv.belsario.screen.api;

/** Reasons a video stops, as senders send them in a stop command. */
public class BelsarioStatusCodes {

    /** A stop with no particular reason. */
    public static final int STOPPED = 100;
    public static final int STOPPED_BY_USER = 101;
    /** Stopped to switch to another video. */
    public static final int SWITCHING_VIDEO = 102;

    private BelsarioStatusCodes() {
    }

    /** The code a stop parameter names; STOPPED for none, "NONE" or anything unreadable. */
    public static int fromString(String code) {
        if (code == null || code.equalsIgnoreCase("NONE")) {
            return STOPPED;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return STOPPED;
        }
    }
}
