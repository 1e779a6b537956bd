package com.milavo.uclass21;

import org.junit.Before;

/**
 * A test that starts the app first, as its user does, and then works on the start page's screen.
 */
public abstract class StartedAppTest {
    protected BaseActivity screen;

    @Before
    public void startApp() {
        screen = AppHost.startApp(BaseActivity.class);
    }

    /** The page's call of a bridge method by name. */
    protected String call(String method, String... args) {
        return AppHost.call(screen, method, args);
    }
}
