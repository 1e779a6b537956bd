package m.client.android.library.core.common;

import android.app.Application;

/**
 * The framework's application class; apps extend it and name the subclass in their manifest.
 */
public class MorpheusApplication extends Application {
}
