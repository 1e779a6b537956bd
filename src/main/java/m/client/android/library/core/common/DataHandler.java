package m.client.android.library.core.common;

/**
 * Receives the answer of a data request made by a screen.
 */
public interface DataHandler {
}
