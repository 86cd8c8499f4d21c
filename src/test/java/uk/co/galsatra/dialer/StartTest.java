package uk.co.galsatra.dialer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private OperatorServer server;

    @Before
    public void startServer() throws Exception {
        server = OperatorServer.start(Paths.get("stubs/operator.txt"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void startSignsInRegistersAndShowsBalance() throws Exception {
        Host.saveCredentials("alice", "secret", "123456");
        MainActivity activity = Host.start(new Intent()).get();
        Host.waitFor("Ready", () -> Host.text(activity, R.id.txtStatus1).equals("Ready"));
        assertEquals("Dialer - Registered", activity.getTitle().toString());
        Host.waitFor("balance", () -> Host.text(activity, R.id.txtBalance).equals("Balance: 5.00"));
    }
}
