package com.sydatro.plug;

import com.sydatro.plug.stub.backend.BackendStub;
import com.sydatro.plug.ui.base.TkbApplication;

import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in on a free port of this machine for one test and points the app's
 * server setting (read from assets/config.json at start) at it.
 */
public class BackendRule extends ExternalResource {
    public BackendStub backend;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port, so runs don't clash; the port actually bound is
        // read back two lines below.
        backend = BackendStub.start(0);
        TkbApplication.serverHost = "127.0.0.1";
        TkbApplication.serverPort = backend.port();
    }

    @Override
    protected void after() {
        backend.stop();
    }
}
