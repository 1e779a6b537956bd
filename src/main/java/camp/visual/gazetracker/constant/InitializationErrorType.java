package camp.visual.gazetracker.constant;

import camp.visual.libgaze.Gaze;

/**
 * Why a tracker could not be made; each stands for one error code of the gaze library.
 */
public enum InitializationErrorType {
    ERROR_NONE(Gaze.ERROR_NONE),
    ERROR_INIT(Gaze.ERROR_INIT),
    ERROR_CAMERA_PERMISSION(Gaze.ERROR_CAMERA_PERMISSION),
    AUTH_INVALID_KEY(Gaze.AUTH_INVALID_KEY),
    AUTH_INVALID_PACKAGE_NAME(Gaze.AUTH_INVALID_PACKAGE_NAME),
    AUTH_EXPIRED_KEY(Gaze.AUTH_EXPIRED_KEY),
    AUTH_SERVER_ERROR(Gaze.AUTH_SERVER_ERROR);

    private final int libError;

    InitializationErrorType(int libError) {
        this.libError = libError;
    }

    /** The type of a library error code; an unknown code is an initialization error. */
    public static InitializationErrorType fromLibGazeError(int error) {
        for (InitializationErrorType type : values()) {
            if (type.libError == error) {
                return type;
            }
        }
        return ERROR_INIT;
    }
}
