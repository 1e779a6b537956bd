/*
 * Why tracking stopped: no error, a camera start failure, or a camera interruption.
 */
package camp.visual.gazetracker.constant;

public enum StatusErrorType {
    ERROR_NONE, ERROR_CAMERA_START, ERROR_CAMERA_INTERRUPT
}
