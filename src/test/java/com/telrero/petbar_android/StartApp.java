package com.telrero.petbar_android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stand-in backend and the app's launcher activity under
 * Robolectric, printing the texts the screen shows and writing a screenshot. Not a test: surefire
 * runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun app = new AppRun();
        System.out.println("Backend stand-in at " + app.server.baseUrl());
        app.launch();
        System.out.println("Screen: " + app.activity.getClass().getName());
        for (String text : app.texts()) System.out.println("  " + text);
        String path = System.getProperty("petbar.screenshot", "target/screen.png");
        app.screenshot(path);
        System.out.println("Screenshot: " + path);
    }
}
