package com.torleza;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): starts the backend stand-in on a free
 * local port, launches MainActivity under Robolectric and prints the texts of the screen it shows.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        launch();
        System.out.println("Backend stand-in: " + backend.url());
        System.out.println("Screen texts: " + texts(activity.getWindow().getDecorView(), new java.util.ArrayList<>()));
    }
}
