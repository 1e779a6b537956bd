package camp.visual.libgaze.auth;

/**
 * STAND-IN for the gaze library's licence server (a remote service that cannot be reached here).
 * It refuses every key: the answer is always the library's "invalid key" error.
 */
public class GazeLicenseServer {
    /** The library's error code for a key the server does not accept. */
    public static final int AUTH_INVALID_KEY = 4;

    public static int authorize(String licenseKey, String packageName) {
        return AUTH_INVALID_KEY;
    }
}
