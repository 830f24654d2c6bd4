/*
 * Checks server parts one at a time, outside the running servlet: a Dummy connector's counters and
 * message cutting, an alert whose mail cannot go out, a Channel that puts a Dummy in place of a
 * connector it cannot build, a Channel whose shutdown waits for a slow startup, and QueueManager's
 * blocking and timed receives on logQueue. A broker and a fresh database with two extra controller
 * types are set up once for the class and stopped at the end. Tests that use a Channel build their
 * own ServiceProvider and close DataAccess when done.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.QueueManager;
import com.torravio.uci.server.mail.ErrorEvent;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.manager.DeviceEventTypes;
import com.torravio.uci.server.services.Channel;

import java.time.Duration;
import java.util.HashMap;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Controlador's counters, ErrorEvent's failure, Channel's fallback and threads, QueueManager's receive. */
class ComponentsTest {

    @BeforeAll
    static void start() throws Exception {
        Fixture.startBroker();
        // Two controller types are added to the shipped rows. BAD names a class that does not
        // exist. SLOW names the nested Slow class by its binary name, with '$'. Each type has one
        // device: ATM99 on channel ATM and SLOW1 on SLW.
        Fixture.freshDatabase(
                "insert into ttipocontrolador values ('BAD', timestamp '2999-12-31 00:00:00', 'com.torravio.NoExiste')",
                "insert into tdispositivos values ('ATM', 'ATM99', 'BAD', 'BAD', '', null, '1', '0', '0', null)",
                "insert into ttipocontrolador values ('SLOW', timestamp '2999-12-31 00:00:00', 'com.torravio.uci.server.ComponentsTest$Slow')",
                "insert into tdispositivos values ('SLW', 'SLOW1', 'SLOW', 'SLOW', '', null, '1', '0', '0', null)");
    }

    /** A connector that takes a second to start */
    public static class Slow extends Dummy {
        @Override
        public void startup() throws Exception {
            // The one-second sleep gives shutdownWaitsForARunningStartup a window in which startup
            // is still running. The class is static so it can be built without a ComponentsTest
            // instance.
            Thread.sleep(1000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    @Test
    void controladorCountsAndCutsMessages() throws Exception {
        Dummy d = new Dummy();
        // 200 characters go in and 150 are kept, which is the cap the test expects on stored
        // messages.
        d.setLastInputMessage("x".repeat(200));
        assertEquals(150, d.getLastInputMessage().length());
        // A null is stored as null but still counted, so the two setter calls give an input count
        // of 2.
        d.setLastInputMessage(null);
        assertNull(d.getLastInputMessage());
        assertEquals(2, d.getInputCount());
        d.setLastOutputMessage("y".repeat(151));
        assertEquals("y".repeat(150), d.getLastOutputMessage());
        assertEquals(1, d.getOutputCount());
        // The init date string stays empty until an INIT event arrives.
        assertEquals("", d.getInitDateString());
        // the event cannot be stored for an unnamed device: it is only logged
        d.addMessage("fallo", DeviceEventTypes.ERROR);
        // Only the ERROR event raises the error count, and this INIT event is what fills the init
        // date.
        d.addMessage("inicio", DeviceEventTypes.INIT);
        assertEquals(1, d.getErrorCount());
        assertTrue(d.getInitDateString().length() > 0);
        // With neither channel nor name set, the name reads as two nulls joined by a slash.
        assertEquals("null/null", d.getName());
    }

    @Test
    void alertThatCannotBeMailedIsOnlyLogged() {
        // no SMTP server runs here: a disconnecting connector must still finish its stop
        new ErrorEvent("RUTEADOR Desconectado: UCI1");
        assertTrue(Fixture.LOG.stream().anyMatch(l -> l.startsWith("No se pudo enviar la alerta [RUTEADOR Desconectado: UCI1]")));
    }

    @Test
    void channelStandsADummyForAConnectorThatCannotBeMade() throws Exception {
        ServiceProvider provider = new ServiceProvider();
        // The channel map is filled by hand so the channel can be found under ATM.
        provider.channels = new HashMap<String, Channel>();
        Channel channel = new Channel(new DataAccess().getChannel("ATM"), "UCI1");
        channel.setProvider(provider);
        provider.channels.put("ATM", channel);
        // ATM99's type BAD names a class that cannot be loaded, so the channel puts a Dummy in its
        // place, records one error on it and keeps the type BAD.
        channel.addService("ATM99");
        Controlador con = channel.getService("ATM99").getConnector();
        assertTrue(con instanceof Dummy);
        assertEquals(1, con.getErrorCount());
        assertEquals("BAD", con.getType());
        // Adding the same device a second time fails with UCI-0012.
        UCIException twice = assertThrows(UCIException.class, () -> channel.addService("ATM99"));
        assertEquals("UCI-0012", twice.getCode());
        // extra releases never leave the count below zero, so control() does not wait
        channel.endProcess();
        channel.endProcess();
        // The preemptive timeout runs control on another thread and fails the test if control is
        // still blocked after two seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(2), channel::control);
        new DataAccess().close();
    }

    @Test
    void shutdownWaitsForARunningStartup() throws Exception {
        ServiceProvider provider = new ServiceProvider();
        provider.channels = new HashMap<String, Channel>();
        Channel channel = new Channel(new DataAccess().getChannel("ATM"), "UCI1");
        // Named SLW, the channel's startup serves device SLOW1, whose Slow connector sleeps for
        // one second.
        channel.setName("SLW");
        channel.setProvider(provider);
        Thread startup = new Thread(() -> {
            try {
                channel.startup();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        startup.start();
        // Waiting 300 ms puts the shutdown call inside Slow's one-second sleep.
        Thread.sleep(300);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> channel.shutdown());
        startup.join();
        // After both threads end, the one service that was started is still counted.
        assertEquals(1, channel.getServicesCount());
        new DataAccess().close();
    }

    @Test
    void receiveWithAndWithoutTimeout() throws Exception {
        QueueManager q = new QueueManager("logQueue");
        // An empty queue with a half-second wait fails with UCI-0010.
        UCIException empty = assertThrows(UCIException.class, () -> q.receive("", 0.5));
        assertEquals("UCI-0010", empty.getCode());
        long t0 = System.currentTimeMillis();
        assertThrows(UCIException.class, () -> q.receive("", 1.5));
        // The 1.5 s wait must take at least 1.4 s; the 100 ms margin allows for clock granularity.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);

        ObjectMessage m = q.createObjectMessage();
        m.setStringProperty("CHANNEL", "ATM");
        m.setObject("uno");
        q.send(m);
        // The selector CHANNEL='ATM' matches the property set above, so the message sent comes
        // back.
        assertEquals("uno", ((ObjectMessage) q.receive("CHANNEL='ATM'", 5)).getObject());

        Message[] polled = new Message[1];
        Thread poll = new Thread(() -> {
            try {
                // Without a timeout, receive blocks until a message arrives or the service is
                // switched off.
                polled[0] = q.receive("");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        poll.start();
        Thread.sleep(300);
        // Switching the service off releases the blocked receive, which then returns null. The
        // join caps the wait at five seconds.
        q.setService(false);
        poll.join(5000);
        assertNull(polled[0]);
        q.close();
    }
}
