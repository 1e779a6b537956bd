/*
 * Receives the outcome of a permission check through one of two calls.
 */
package m.client.android.library.core.view;

public interface IRequestPermissionsListener {
    void permissionGranted();

    void permissionDenied();
}
