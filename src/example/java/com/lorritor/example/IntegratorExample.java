package com.lorritor.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's command runs this: mvn -q test -Dtest=IntegratorExample -Dsteps="..." [-Ddata=...]
 */
@RunWith(RobolectricTestRunner.class)
public class IntegratorExample {
    @Test
    public void run() throws Exception {
        // Defaults are the data folder example/data, an empty chain (refused as unknown step ""),
        // and 120000 ms, that is, 2 minutes.
        ExampleApp.run(new File(System.getProperty("data", "example/data")), System.getProperty("steps", ""),
                Long.getLong("timeout", 120000));
    }
}
