package com.lorritor;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubserver.VerificationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LivenessNetworkClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        File data = folder.getRoot();
        Files.write(new File(data, "ids.txt").toPath(), "张三,11010519491231002X\n".getBytes(StandardCharsets.UTF_8));
        server = VerificationServer.start(0, data);
        AuthBuilder.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private BaseResponse verify(String name, String number) {
        return LivenessNetworkClient.INSTANCE.verify(RuntimeEnvironment.getApplication(),
                "{\"body\":{\"id_name\":\"" + name + "\",\"id_number\":\"" + number + "\"}}");
    }

    @Test
    public void registeredPairIsVerifiedAndTheWholeAnswerComesBack() throws Exception {
        BaseResponse response = verify("张三", "11010519491231002X");
        assertTrue(response.isSuccess());
        assertEquals("张三", new JSONObject(response.toJson()).getString("id_name"));
    }

    @Test
    public void invalidNumberIsRefused() {
        BaseResponse response = verify("张三", "110105194912310021");
        assertFalse(response.isSuccess());
        assertEquals("500001", response.getRet_code());
    }

    @Test
    public void uploadWithoutContextIsNamedByContent() throws Exception {
        BaseResponse response = LivenessNetworkClient.INSTANCE.uploadBitmap(new byte[]{1, 2, 3},
                Collections.singletonMap("header", "{\"fp_info\":{\"transcode\":\"1000\"}}"));
        assertEquals("7037807198c22a7d2b0807371d763779a84fdfcf", new JSONObject(response.toJson()).getString("filename"));
    }

    @Test
    public void noServerGives900002() {
        server.stop(0);
        assertEquals("900002", verify("张三", "11010519491231002X").getRet_code());
    }
}
