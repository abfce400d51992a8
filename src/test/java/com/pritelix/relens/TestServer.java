package com.pritelix.relens;

import java.io.IOException;
import java.net.URI;

import stubs.server.ApiServer;

/**
 * The stand-in server at the address the build hands the app (relens.api.url), started once.
 */
public final class TestServer {
    private static ApiServer server;

    public static synchronized ApiServer get() throws IOException {
        if (server == null) {
            server = ApiServer.start(URI.create(System.getProperty("relens.api.url")).getPort());
        }
        return server;
    }
}
