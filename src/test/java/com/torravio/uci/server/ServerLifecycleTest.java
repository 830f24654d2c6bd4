/*
 * Starts the server against a broker, a mail receiver and a freshly seeded database, then checks
 * its startup, its status page and its stop in the order set by @Order. The tests share the static
 * provider and the running Jetty, so each one sees the state the one before left behind. The
 * status test shuts down the ATM channel, and the stop test stops Jetty, so it has to run last.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.server.services.Service;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start, status page and stop of the server as Jetty runs it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLifecycleTest {

    /**
     * Provider returned by Fixture.startServer and shared by all three tests; channels maps a
     * channel code to its channel.
     */
    static ServiceProvider provider;

    @BeforeAll
    static void start() throws Exception {
        // The broker and mail receiver come up before the server so the bus connectors can connect
        // and the stop alerts have somewhere to arrive.
        Fixture.startBroker();
        Fixture.startMail();
        // Seeds a controller type whose class cannot be found, an ATM device ATM99 that uses it,
        // and a channel VAC with no devices; the Dummy and dropped-channel checks in the first
        // test depend on these rows.
        Fixture.freshDatabase(
                "insert into ttipocontrolador values ('BAD', timestamp '2999-12-31 00:00:00', 'com.torravio.NoExiste')",
                "insert into tdispositivos values ('ATM', 'ATM99', 'BAD', 'BAD', '', null, '1', '0', '0', null)",
                "insert into tcanales values ('ES', 'VAC', timestamp '2999-12-31 00:00:00', 'Canal sin dispositivos')");
        provider = Fixture.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    @Test
    @Order(1)
    void startConnectsTheBusAndPutsTheServerOnLine() throws Exception {
        // The server table must hold exactly one row: UCI1, on line ('1').
        assertEquals(List.of(Arrays.asList("UCI1", "1")), Fixture.rows("select * from tservidoraplicacion"));
        // Polls because connectors come on line asynchronously; the UCI channel has three devices.
        assertTrue(Fixture.await(() -> Fixture.rows("select cdispositivo from tdispositivos where ccanal = 'UCI'"
                + " and enlinea = '1' and cservidoraplicacion = 'UCI1'").size() == 3));
        for (Service s : provider.channels.get("UCI").getServices()) {
            assertTrue(s.getConnector().isStarted(), s.getDispositivo());
        }
        // the stand-in device listens on its port
        new Socket("localhost", 5001).close();
        // a connector that cannot be made stands as a Dummy with its error; an empty channel is dropped
        Controlador bad = provider.channels.get("ATM").getService("ATM99").getConnector();
        assertTrue(bad instanceof Dummy);
        // One error, recorded when building the real connector failed.
        assertEquals(1, bad.getErrorCount());
        assertFalse(provider.channels.containsKey("VAC"));
    }

    @Test
    @Order(2)
    void statusPageListsEachChannel() throws Exception {
        String page;
        try (InputStream in = Fixture.url().openStream()) {
            // Decodes the page as ISO-8859-1 so the expected markup compares byte for byte.
            page = new String(in.readAllBytes(), "ISO-8859-1");
        }
        assertTrue(page.contains("<td height=19 class=listValor>UCI-Bus de mensajes UCI</td>\n"
                + "<td align='center'><img src='green-status.gif' width=20 height=20></td>\n<td align='center'>3</td>"), page);
        assertTrue(page.contains("ATM-Cajeros de prueba (simulado)</td>\n<td align='center'><img src='green-status.gif'"));
        // After this shutdown, the ATM row of the reloaded page must show the red icon and a count
        // of 2.
        provider.channels.get("ATM").shutdown();
        try (InputStream in = Fixture.url().openStream()) {
            page = new String(in.readAllBytes(), "ISO-8859-1");
        }
        assertTrue(page.contains("ATM-Cajeros de prueba (simulado)</td>\n<td align='center'><img src='red-status.gif'"
                + " width=20 height=20></td>\n<td align='center'>2</td>"), page);
    }

    @Test
    @Order(3)
    void stopTakesEverythingOffLineAndAlertsTheOperators() throws Exception {
        // Stopping Jetty drives the server shutdown that the assertions below inspect.
        Fixture.jetty.stop();
        assertEquals("0", Fixture.rows("select enlinea from tservidoraplicacion").get(0).get(0));
        assertEquals(0, Fixture.rows("select * from tdispositivos where enlinea = '1'").size());
        // Waits up to 10 seconds for three messages, one per UCI bus device.
        assertTrue(Fixture.mail.waitForIncomingEmail(10000, 3));
        StringBuilder subjects = new StringBuilder();
        for (MimeMessage m : Fixture.mail.getReceivedMessages()) {
            // Joins the body of each message, separated by ';', for the device checks below.
            subjects.append(m.getContent()).append(';');
        }
        for (String device : new String[] {"CONSUMIDOR", "RUTEADOR", "RESPUESTAS"}) {
            assertTrue(subjects.toString().contains(device + " Desconectado: UCI1"), subjects.toString());
        }
    }
}
