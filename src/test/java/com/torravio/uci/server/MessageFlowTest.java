/*
 * Runs the whole server under Jetty with a broker, a mail server and a fresh database. Before each
 * test a socket connects on port 5001 as device ATM01, and the test waits until the database shows
 * it online; after each test it waits until ATM01 shows offline. Tests send lines as the device
 * and read the answers, post commands to the servlet, and put messages on the queues directly.
 * They check answers, counters, log lines, and transaction and pending-response rows. Many results
 * arrive on other threads, so most checks go through Fixture.await.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.client.DeviceAddress;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.consumer.MessageProcessor;
import com.torravio.uci.server.consumer.UCIConsumer;
import com.torravio.uci.server.jms.QueueByGrouping;
import com.torravio.uci.server.jms.QueueManager;
import com.torravio.uci.server.jms.Responses;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.sender.MessageSender;
import com.torravio.uci.server.sender.SendType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.jms.ObjectMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Messages through the bus, with the test playing the stand-in device on its socket. */
class MessageFlowTest {

    /**
     * The servlet instance Jetty created, used to reach its channels.
     */
    static ServiceProvider provider;

    Socket device;
    BufferedReader in;
    PrintWriter out;

    @BeforeAll
    static void start() throws Exception {
        Fixture.startBroker();
        Fixture.startMail();
        Fixture.freshDatabase();
        provider = Fixture.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    @BeforeEach
    void connect() throws Exception {
        device = new Socket("localhost", 5001);
        // readLine fails after ten seconds instead of hanging.
        device.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(device.getInputStream(), "UTF-8"));
        out = new PrintWriter(device.getOutputStream(), true);
        // Waiting until the connection is recorded means each test starts with ATM01 online on
        // UCI1.
        assertTrue(Fixture.await(() -> Fixture.rows("select * from tdispositivos where cdispositivo = 'ATM01'"
                + " and enlinea = '1' and cservidoraplicacion = 'UCI1'").size() == 1));
    }

    @AfterEach
    void disconnect() throws Exception {
        device.close();
        // Waiting for the disconnect to be recorded keeps the next test's connect check from
        // seeing the old row.
        assertTrue(Fixture.await(() -> Fixture.rows("select * from tdispositivos where cdispositivo = 'ATM01'"
                + " and enlinea = '0' and cservidoraplicacion is null").size() == 1));
    }

    @Test
    void deviceRequestIsAnsweredByItsChannel() throws Exception {
        out.println("1|hola");
        assertEquals("1|0000|HOLA", in.readLine());
        // Command 4, with keys chanel and server, returns a service map holding the last messages
        // and the counters as strings.
        Map<?, ?> detail = (Map<?, ?>) Fixture.post("command", "4", "chanel", "ATM", "server", "ATM01").get("service");
        assertEquals("1|hola", detail.get("LAST INPUT"));
        assertEquals("1|0000|HOLA", detail.get("LAST OUTPUT"));
        assertEquals("1", detail.get("INPUT COUNT"));
        assertEquals("1", detail.get("OUTPUT COUNT"));
        // The transaction row is written after the answer goes out, so the test waits for it.
        assertTrue(Fixture.await(() -> Fixture.rows("select * from ttransaccionescanal where identificador = '1'"
                + " and solicitud = '1|hola' and respuesta = '1|0000|HOLA'").size() == 1));
        assertTrue(Fixture.rows("select tipoevento from teventosdispositivo where cdispositivo = 'ATM01'").contains(List.of("C")));
        String log = new String(Files.readAllBytes(Paths.get("logs", "ATM.log")), "UTF-8");
        // IN is followed by two spaces so it lines up with OUT.
        assertTrue(log.contains("IN  1|hola") && log.contains("OUT 1|0000|HOLA"), log);
    }

    @Test
    void serverRequestIsAnsweredByTheDevice() throws Exception {
        // The device side runs on its own thread because post blocks until the server has its
        // answer. The reply reuses the request's id, the text before the first '|'.
        Thread answer = new Thread(() -> {
            try {
                String request = in.readLine();
                out.println(request.split("\\|")[0] + "|0000|RECIBIDO");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        Map<String, Object> result = Fixture.post("command", "31", "opcion", new String[] {"SEND~Envio"});
        answer.join();
        assertEquals(List.of("Envio OK"), result.get("test"));
        // Once the request is answered, its pending-response row is removed.
        assertTrue(Fixture.await(() -> Fixture.rows("select * from tmensajespendientesrespuestaid").isEmpty()));

        DeviceAddress address = new DeviceAddress("ATM", "ATM01", null, "UCI1", null);
        // Request id 9 goes to ATM01 on UCI1. The device reads it but never answers.
        MessageSender silent = new MessageSender("9|sin respuesta", "9", address, 1, SendType.REQUEST);
        silent.send();
        assertEquals("9|sin respuesta", in.readLine());
        UCIException timeout = assertThrows(UCIException.class, silent::receive);
        assertEquals("UCI-0010", timeout.getCode());
    }

    @Test
    void messageProcessorBranches() throws Exception {
        out.println("sin identificador");
        // A line without '|' is still answered, with an empty id.
        assertEquals("|0000|SIN IDENTIFICADOR", in.readLine());
        out.println("5|");
        out.println("6|0000|respuesta que nadie espera");
        // Neither of these lines is answered. Both show up in the log on another thread.
        assertTrue(Fixture.await(() -> Fixture.LOG.contains("El procesamiento interno arroja: Solicitud sin texto para ID: 5")
                && Fixture.LOG.contains("El procesamiento interno arroja: Respuesta sin solicitud pendiente para ID: 6")));

        QueueManager uciIn = new QueueManager("uciIn");
        ObjectMessage noAddressee = uciIn.createObjectMessage();
        noAddressee.setStringProperty("CHANNEL", "ATM");
        noAddressee.setObject("7|sin destinatario");
        // A message with CHANNEL but no DISPOSITIVO or SERVER is logged as UCI-0003.
        uciIn.send(noAddressee);
        assertTrue(Fixture.await(() -> Fixture.LOG.contains("UCI-0003 El mensaje de Respuesta no posee destinatario")));

        // an answer to a pending request releases its consumer slot once
        int[] released = new int[1];
        // Counts endProcess calls instead of releasing anything.
        UCIConsumer counting = new UCIConsumer() {
            @Override
            public synchronized void endProcess() {
                released[0]++;
            }
        };
        // The pending id is the channel, device and message id joined by dots, matching the answer
        // built below.
        Fixture.update("insert into tmensajespendientesrespuestaid values ('ATM.ATM01.12', 'UCI1', ?)",
                new Timestamp(System.currentTimeMillis()));
        ObjectMessage answer = uciIn.createObjectMessage();
        answer.setStringProperty("CHANNEL", "ATM");
        answer.setStringProperty("DISPOSITIVO", "ATM01");
        answer.setStringProperty("SERVER", "UCI1");
        answer.setObject("12|0000|PENDIENTE");
        // run is called on this thread, so the count can be checked straight after.
        new MessageProcessor(answer, counting).run();
        assertEquals(1, released[0]);
        assertEquals(0, Fixture.rows("select * from tmensajespendientesrespuestaid").size());
        uciIn.close();
    }

    @Test
    void staleAnswersAreDroppedAndDevicesWithoutServerRefused() throws Exception {
        DeviceAddress address = new DeviceAddress("ATM", "ATM01", null, null, null);
        // The stored answer for ATM.ATM01.8 is expected to be gone once a new request with that
        // key is built.
        MessageSender.getInstance().addRequestedResponse("ATM.ATM01.8", "vieja");
        MessageSender request = new MessageSender("8|hola", "8", address, 0, SendType.REQUEST);
        assertNull(MessageSender.getInstance().getResponse("ATM.ATM01.8"));
        // With no server in the address, send fails with UCI-0011 and writes no pending row.
        UCIException noServer = assertThrows(UCIException.class, request::send);
        assertEquals("UCI-0011", noServer.getCode());
        assertEquals(0, Fixture.rows("select * from tmensajespendientesrespuestaid").size());
    }

    @Test
    void groupingPicksTheQueue() throws Exception {
        QueueManager logQueue = new QueueManager("logQueue");
        // With GIN mapped to logQueue, a message sent with grouping G is read back from logQueue
        // carrying GROUPING G and MESSAGE_TYPE 0.
        QueueByGrouping.getInstance().getQueueNames().put("GIN", "logQueue");
        Sender.getInstance(true).send("x", "ATM", "ATM01", "ATM01", "UCI1", null, null, null, null, null, "G");
        ObjectMessage in1 = (ObjectMessage) logQueue.receive("", 5);
        assertEquals("G", in1.getStringProperty("GROUPING"));
        assertEquals("0", in1.getStringProperty("MESSAGE_TYPE"));

        // Here Responses is given the queue name directly.
        Responses.getInstance(true).send("z", "ATM", "ATM01", "ATM01", "UCI1", "G", "logQueue");
        assertEquals("z", ((ObjectMessage) logQueue.receive("", 5)).getObject());

        ObjectMessage named = Responses.getInstance(true).createObjectMessage("H", "logQueue");
        // A null grouping is sent as the text _NULL_.
        Responses.getInstance(true).send(named, null, "logQueue");
        assertEquals("_NULL_", logQueue.receive("", 5).getStringProperty("GROUPING"));

        // a grouping with no queue of its own goes out on uciOut, where the router reads it
        Controlador router = provider.channels.get("UCI").getService("RUTEADOR").getConnector();
        // The RUTEADOR connector on channel UCI reads uciOut, so its input count rising by one
        // shows that the message arrived there.
        int before = router.getInputCount();
        Responses.getInstance(true).send("y", "SINCOLA");
        assertTrue(Fixture.await(() -> router.getInputCount() == before + 1));
        logQueue.close();
    }
}
