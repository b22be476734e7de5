/*
 * Checks that verify reports ret_code 900002 when nothing answers at the server address.
 */
package com.lorritor;

import com.lorritor.api.AuthBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LivenessNetworkClientTest {

    @Test
    public void noServerGives900002() throws Exception {
        // A free port is taken and then released at once, so the URL is expected to point at a
        // port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            AuthBuilder.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertEquals("900002", LivenessNetworkClient.INSTANCE.verify(RuntimeEnvironment.getApplication(),
                "{\"body\":{\"id_name\":\"张三\",\"id_number\":\"11010519491231002X\"}}").getRet_code());
    }
}
