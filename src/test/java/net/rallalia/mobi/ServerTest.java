/*
 * Puts a server from Harness into server before each subclass test. After the test it lets
 * outstanding requests finish, stops the server and restores the default time zone.
 */
package net.rallalia.mobi;

import org.junit.After;
import org.junit.Before;

import java.util.TimeZone;

import stubserver.StubServer;

/** A test that runs against a fresh stand-in server, started before each test and stopped after it. */
public abstract class ServerTest {

    protected StubServer server;
    /**
     * Captured when the test object is built, so a test that changes the default zone gets it back
     * in stopServer.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        server = Harness.startServer();
    }

    @After
    public void stopServer() {
        // Requests still running are finished before the server they talk to is stopped.
        Harness.finishRequests();
        server.stop();
        TimeZone.setDefault(zone);
    }
}
