package com.eltera.ice;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/** The MQTT broker that alerts go through: Moquette, the real broker, in-process on loopback. */
final class Broker {
    private final Server server = new Server();

    /** Starts on a free port and returns it. */
    int start() throws IOException {
        int port;
        // This socket is bound to loopback and closed again only to learn a free port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        // Only the plain MQTT port is opened.
        config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        // Clients connect without credentials.
        config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // Nothing is kept on disk, so each start begins empty.
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // Epoll off keeps the broker on the plain transport.
        config.setProperty(BrokerConstants.NETTY_EPOLL_PROPERTY_NAME, "false");
        // No telemetry: the broker would otherwise send its maker a report over the network at each start.
        config.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        server.startServer(new MemoryConfig(config));
        return port;
    }

    void stop() {
        server.stopServer();
    }
}
