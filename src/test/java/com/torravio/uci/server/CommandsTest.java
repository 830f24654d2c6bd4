/*
 * End-to-end tests of the server's numbered operator commands. A broker, a mail server, a fresh
 * database and the server start once for the whole class, then each test posts command maps and
 * checks the maps that come back. All tests share that one server and database, so rows and states
 * a test changes are still there for the tests that follow.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.server.manager.Command;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Operators' commands posted to /FIT as serialized maps, as Command's callers post them. */
class CommandsTest {

    /**
     * The server starts last, after the broker, mail server and database it runs against are
     * ready.
     */
    @BeforeAll
    static void start() throws Exception {
        Fixture.startBroker();
        Fixture.startMail();
        Fixture.freshDatabase();
        Fixture.startServer();
    }

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    @Test
    void serviceCommandsStopStartStatusAndDetail() throws Exception {
        // As the assertions show, command 2 reports status, 0 stops and 1 starts a service. A
        // "response" of "0" means success, and "1" means failure with a description.
        assertEquals("UP", Fixture.post("command", "2", "chanel", "ATM", "server", "ATM01").get("status"));
        assertEquals("0", Fixture.post("command", "0", "chanel", "ATM", "server", "ATM01").get("response"));
        assertEquals("DOWN", Fixture.post("command", "2", "chanel", "ATM", "server", "ATM01").get("status"));
        Map<String, Object> again = Fixture.post("command", "0", "chanel", "ATM", "server", "ATM01");
        assertEquals("1", again.get("response"));
        // Checked with contains because the description carries the code prefix. The double space
        // after ATM01 is part of the expected text.
        assertTrue(((String) again.get("description")).contains("UCI-0011 El servicio ATM01  del canal ATM ya se encuentra detenido"));

        assertEquals("0", Fixture.post("command", "1", "chanel", "ATM", "server", "ATM01").get("response"));
        assertEquals("UP", Fixture.post("command", "2", "chanel", "ATM", "server", "ATM01").get("status"));
        Map<String, Object> started = Fixture.post("command", "1", "chanel", "ATM", "server", "ATM01");
        assertEquals("1", started.get("response"));
        // Unlike the stop case, the start message is compared exactly and has no code prefix.
        assertEquals("El servicio ATM01 del canal ATM ya se encuentra iniciado", started.get("description"));

        // Command 4 returns the service detail under "service". Its values come from the fresh
        // database, and the input count is "0" because no messages were sent.
        Map<?, ?> detail = (Map<?, ?>) Fixture.post("command", "4", "chanel", "ATM", "server", "ATM01").get("service");
        assertEquals("ATM01", detail.get("NAME"));
        assertEquals("5001", detail.get("PARAMETERS"));
        assertEquals("0", detail.get("INPUT COUNT"));
        assertEquals("true", detail.get("STATUS"));
    }

    @Test
    void servicesListFiltersThroughCommandGetServicesList() throws Exception {
        // Calls getServicesList directly against the server URL, without posting. As the counts
        // show, "%" matches every name, "CONS" narrows to one, and "0" in the two filter positions
        // places no filter.
        Command command = new Command(null);
        String url = Fixture.url().toString();
        assertEquals(3, command.getServicesList(url, "UCI", "%", "0", "0", null).size());
        List<Object> routers = command.getServicesList(url, "UCI", "%", "Ruteador de mensajes", "true", null);
        assertEquals(1, routers.size());
        assertEquals("RUTEADOR", ((Map<?, ?>) routers.get(0)).get("NAME"));
        assertEquals(1, command.getServicesList(url, "UCI", "CONS", "0", "0", null).size());
        // The "false" status filter returns nothing because every service is running at this
        // point.
        assertEquals(0, command.getServicesList(url, "UCI", "%", "0", "false", null).size());
    }

    @Test
    void channelAndServerCommands() throws Exception {
        // Command 20 names the server, and command 5 lists the channels, two here. Commands 6 and
        // 7 stop and start a channel, which the STATUS from the channel helper confirms.
        assertEquals("UCI1", Fixture.post("command", "20").get("server"));
        assertEquals(2, ((List<?>) Fixture.post("command", "5").get("chanels")).size());
        Fixture.post("command", "6", "chanel", "ATM");
        assertEquals("false", channel("ATM").get("STATUS"));
        Fixture.post("command", "7", "chanel", "ATM");
        assertEquals("true", channel("ATM").get("STATUS"));
        Map<String, Object> running = Fixture.post("command", "18", "chanel", "ATM");
        assertEquals("El Canal ATM ya se encuentra iniciado", running.get("description"));

        // After command 22 the channel list is empty. Command 18 then starts ATM again, with
        // response "0", instead of reporting it as already running.
        Fixture.post("command", "22");
        assertEquals(0, ((List<?>) Fixture.post("command", "5").get("chanels")).size());
        assertEquals("0", Fixture.post("command", "18", "chanel", "ATM").get("response"));
        assertEquals("true", channel("ATM").get("STATUS"));
        // Command 21 brings the UCI channel back and sets the server's enlinea to "1". Command 17
        // then lists no disabled channels.
        Fixture.post("command", "21");
        assertEquals("true", channel("UCI").get("STATUS"));
        assertEquals("1", Fixture.rows("select enlinea from tservidoraplicacion").get(0).get(0));
        assertEquals(List.of(), Fixture.post("command", "17").get("disabledchannels"));
    }

    @Test
    void devicesNotRunningAreListedAndStarted() throws Exception {
        // The device row is inserted straight into the table, so the running server has not
        // started it. Command 25 therefore lists ATM02 as disabled until command 26 starts it.
        Fixture.update("insert into tdispositivos values ('ATM', 'ATM02', 'LINE', 'LINE', '5002', null, '1', '0', '0', null)");
        List<?> off = (List<?>) Fixture.post("command", "25", "chanel", "ATM").get("disableddevices");
        assertEquals(List.of(Map.of("NAME", "ATM02")), off);
        assertEquals("0", Fixture.post("command", "26", "chanel", "ATM", "device", "ATM02").get("response"));
        // The device's status is read through command 2, with ATM02 passed as "server".
        assertEquals("UP", Fixture.post("command", "2", "chanel", "ATM", "server", "ATM02").get("status"));
        assertEquals(List.of(), Fixture.post("command", "25", "chanel", "ATM").get("disableddevices"));
        Map<String, Object> again = Fixture.post("command", "26", "chanel", "ATM", "device", "ATM02");
        assertEquals("El dispositivo(ATM02) ya se encuentra iniciado para el canal ATM", again.get("description"));
    }

    @Test
    void componentTestsAndDynamicCommand() throws Exception {
        // Each "opcion" entry is KIND~Label, and each result line starts with its label. An
        // unknown kind gives the label followed by a MissingResourceException text.
        Map<String, Object> tests = Fixture.post("command", "31",
                "opcion", new String[] {"JMS~Colas", "TORRAVIO~Red", "NINGUNO~Otro"});
        List<?> result = (List<?>) tests.get("test");
        assertEquals("Colas OK", result.get(0));
        assertEquals("Red OK", result.get(1));
        assertTrue(((String) result.get(2)).startsWith("Otro java.util.MissingResourceException"));

        // One identifier two hours old and one fresh. Only the old one should be removed,
        // consistent with the one-hour cutoff of CleanMessageId.
        Fixture.update("insert into tmensajespendientesrespuestaid values ('ATM.ATM01.1', 'UCI1', ?)",
                new Timestamp(System.currentTimeMillis() - 2 * 3600 * 1000));
        Fixture.update("insert into tmensajespendientesrespuestaid values ('ATM.ATM01.2', 'UCI1', ?)",
                new Timestamp(System.currentTimeMillis()));
        assertEquals("0", Fixture.post("command", "DYNAMIC", "KEY", "CLEAN").get("response"));
        assertEquals(List.of(List.of("ATM.ATM01.2")), Fixture.rows("select identificador from tmensajespendientesrespuestaid"));
    }

    @Test
    void commandsWithoutAKnownChannelFail() throws Exception {
        // Without "chanel" the command fails with "El canal es requerido". An unknown channel
        // fails with the message asserted below.
        Map<String, Object> none = Fixture.post("command", "2", "server", "ATM01");
        assertEquals("1", none.get("response"));
        assertEquals("El canal es requerido", none.get("description"));
        Map<String, Object> unknown = Fixture.post("command", "3", "chanel", "XYZ");
        assertEquals("1", unknown.get("response"));
        assertEquals("El canal XYZ no fue encontrado o no posee servicios", unknown.get("description"));
        // only maps of java.lang and java.util values are read from the body
        assertEquals("1", Fixture.post("command", "20", "archivo", new java.io.File("x")).get("response"));
    }

    /**
     * Looks a channel up by NAME in command 5's list. It returns an empty map when the channel is
     * absent, so a STATUS check fails on null instead of throwing.
     */
    private static Map<?, ?> channel(String name) throws Exception {
        for (Object o : (List<?>) Fixture.post("command", "5").get("chanels")) {
            if (name.equals(((Map<?, ?>) o).get("NAME"))) {
                return (Map<?, ?>) o;
            }
        }
        return Map.of();
    }
}
