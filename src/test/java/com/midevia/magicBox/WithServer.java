package com.midevia.magicBox;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/** A test class against the server stand-in: a new one on a free port for each test, stopped after it. */
public abstract class WithServer {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
