/*
 * Starts the server with no broker running and checks that it still goes on line. Each UCI bus
 * connector must stop, end its thread within 10 seconds and report DOWN. Stopping Jetty then has
 * to take the server off line.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.server.services.Service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** With no broker the server still starts; the bus connectors end DOWN after their retries. */
class ServerWithoutBrokerTest {

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    @Test
    void busConnectorsEndDown() throws Exception {
        Fixture.freshDatabase();
        ServiceProvider provider = Fixture.startServer();
        assertEquals("1", Fixture.rows("select enlinea from tservidoraplicacion").get(0).get(0));
        for (Service s : provider.channels.get("UCI").getServices()) {
            Controlador con = s.getConnector();
            // Polls because the connector gives up only after its retries, on its own thread.
            assertTrue(Fixture.await(() -> !con.isStarted()), s.getDispositivo());
            // Waits at most 10 seconds for the connector thread to end.
            con.join(10000);
            assertFalse(con.isAlive());
            assertEquals("DOWN", con.getStatus());
        }
        Fixture.jetty.stop();
        assertEquals("0", Fixture.rows("select enlinea from tservidoraplicacion").get(0).get(0));
    }
}
