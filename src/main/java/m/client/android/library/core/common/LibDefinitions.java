package m.client.android.library.core.common;

public class LibDefinitions {

    public static class strings {
        /**
         * Asset paths searched, in order, for the framework's licence file.
         */
        public static final String[] APP_LICENSE_PATH = {"res/license.dat", "www/license.dat", "license.dat"};
    }
}
