/*
 * Drives DataAccess.addMessage and its listings against a fresh database seeded with seven device
 * rows and one FIT row. It then reads the tables back through Fixture to check online status, the
 * server column, FIT availability and event rows. The seeded devices differ in one flag column and
 * in controller type, and those differences are what the tests vary. Sender.server is set once for
 * the class. The tests share one database, so each works on its own devices. The last test runs on
 * new threads to check how sessions are opened and closed per thread.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.manager.DeviceEventTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DataAccess's rules for device status, events, listings and the thread's session. */
class DataAccessTest {

    @BeforeAll
    static void database() throws Exception {
        // EXC and OTHER carry '1' in the same flag column and are held by UCI1 and UCI2. SHR
        // carries '0' and has no server. ODD carries 'X'. FIT1 also gets a tdispositivosfit row.
        // NOTYPE has no controller type.
        Fixture.freshDatabase(
                "insert into tdispositivos values ('T', 'EXC', 'LINE', 'LINE', '', null, '1', '1', '0', 'UCI1')",
                "insert into tdispositivos values ('T', 'SHR', 'LINE', 'LINE', '', null, '1', '0', '0', null)",
                "insert into tdispositivos values ('T', 'OTHER', 'LINE', 'LINE', '', null, '1', '1', '0', 'UCI2')",
                "insert into tdispositivos values ('T', 'ODD', 'LINE', 'LINE', '', null, '1', 'X', '0', null)",
                "insert into tdispositivos values ('T', 'FIT1', 'FIT', 'FIT', '', null, '1', '0', '0', null)",
                "insert into tdispositivos values ('T', 'FITS1', 'FITS', 'FITS', '', null, '1', '0', '0', null)",
                "insert into tdispositivos values ('T', 'NOTYPE', null, null, '', null, '1', '0', '0', null)",
                "insert into tdispositivosfit values ('T', 'FIT1', 'UCI1', '0')");
        // The asserts below expect UCI1 as the server written on connect.
        Sender.server = "UCI1";
    }

    private static List<Object> device(String name) throws Exception {
        // Returns enlinea and cservidoraplicacion, in that order, from the device's row. get(0)
        // throws if the row is missing.
        return Fixture.rows("select enlinea, cservidoraplicacion from tdispositivos where cdispositivo = ?", name).get(0);
    }

    private static int events(String name) throws Exception {
        return Fixture.rows("select * from teventosdispositivo where cdispositivo = ?", name).size();
    }

    @Test
    void exclusiveDevicesKeepTheirServerWhenOffLine() throws Exception {
        DataAccess da = new DataAccess();
        // Connecting sets enlinea to '1' and the server to UCI1 for both rows.
        da.addMessage("T", "EXC", DeviceEventTypes.CONNECT, 0, "conectado");
        da.addMessage("T", "SHR", DeviceEventTypes.CONNECT, 0, "conectado");
        assertEquals(Arrays.asList("1", "UCI1"), device("EXC"));
        assertEquals(Arrays.asList("1", "UCI1"), device("SHR"));
        // DISCONNECT and FINISH both set enlinea to '0'. EXC, whose flag is '1', keeps UCI1, while
        // SHR's server is cleared.
        da.addMessage("T", "EXC", DeviceEventTypes.DISCONNECT, 0, "desconectado");
        da.addMessage("T", "SHR", DeviceEventTypes.FINISH, 0, "fin");
        assertEquals(Arrays.asList("0", "UCI1"), device("EXC"));
        assertEquals(Arrays.asList("0", null), device("SHR"));
        // Asking for the data of an offline device fails with UCI-0015.
        UCIException offline = assertThrows(UCIException.class, () -> da.getDeviceData("T", "SHR"));
        assertEquals("UCI-0015", offline.getCode());
    }

    @Test
    void serviceListShowsSharedDevicesAndTheServersOwn() throws Exception {
        // Maps type FIT to x.Fit so that FIT1's listing row shows that class name.
        Fixture.update("insert into ttipocontrolador values ('FIT', timestamp '2999-12-31 00:00:00', 'x.Fit')");
        List<String> names = new ArrayList<String>();
        DataAccess da = new DataAccess();
        // Each row pairs a device with its type's class name. UCI2 sees OTHER, which it holds,
        // plus SHR and FIT1, whose tdispositivos server is null, in name order. It does not see
        // EXC, which UCI1 holds.
        for (Object[] row : da.getServiceList("T", "UCI2")) {
            names.add(((Tdevice) row[0]).getPk().getCdispositivo() + ":" + row[1]);
        }
        assertEquals(Arrays.asList("FIT1:x.Fit", "OTHER:com.torravio.uci.stub.LineConnector",
                "SHR:com.torravio.uci.stub.LineConnector"), names);
        da.close();
    }

    @Test
    void fitDevicesReportTheirAvailability() throws Exception {
        DataAccess da = new DataAccess();
        // FIT1 has a tdispositivosfit row, so that row's disponible column follows connect and
        // disconnect.
        da.addMessage("T", "FIT1", DeviceEventTypes.CONNECT, 0, "");
        assertEquals("1", Fixture.rows("select disponible from tdispositivosfit").get(0).get(0));
        da.addMessage("T", "FIT1", DeviceEventTypes.DISCONNECT, 0, "");
        assertEquals("0", Fixture.rows("select disponible from tdispositivosfit").get(0).get(0));
        // FITS1 has no such row, so its own tdispositivos row is marked online.
        da.addMessage("T", "FITS1", DeviceEventTypes.CONNECT, 0, "");
        assertEquals("1", device("FITS1").get(0));
    }

    @Test
    void eventRowsOnlyForDeviceConnectionsWhenEventsAreSaved() throws Exception {
        DataAccess da = new DataAccess();
        String longData = "x".repeat(200);
        // The event row keeps sequence 3 and the first 120 of the 200 characters of data.
        da.addMessage("T", "ODD", DeviceEventTypes.CONNECT, 3, longData);
        // INIT and ERROR add no rows, so ODD ends up with a single C row.
        da.addMessage("T", "ODD", DeviceEventTypes.INIT, 0, "");
        da.addMessage("T", "ODD", DeviceEventTypes.ERROR, 0, "");
        assertEquals(List.of(Arrays.asList("C", "x".repeat(120), 3)),
                Fixture.rows("select tipoevento, datosevento, ssecuencia from teventosdispositivo where cdispositivo = 'ODD'"));
        // CONNECTs on channel UCI store no event row.
        da.addMessage("UCI", "CONSUMIDOR", DeviceEventTypes.CONNECT, 0, "");
        assertEquals(0, events("CONSUMIDOR"));
        // a device with no row stores nothing; one without controller type still gets its row
        da.addMessage("T", "NADA", DeviceEventTypes.CONNECT, 0, "");
        da.addMessage("T", "NOTYPE", DeviceEventTypes.CONNECT, 0, "");
        // A null controller type still allows the online update and one event row.
        assertEquals(Arrays.asList("1", "UCI1"), device("NOTYPE"));
        assertEquals(1, events("NOTYPE"));
        // With uci.events.save set to false, the status still changes but no row is added. The
        // finally block restores true because the configuration is shared by later tests.
        Parameters.getConfig().setProperty("uci.events.save", "false");
        try {
            da.addMessage("T", "ODD", DeviceEventTypes.DISCONNECT, 0, "");
        } finally {
            Parameters.getConfig().setProperty("uci.events.save", "true");
        }
        assertEquals(1, events("ODD"));
        assertEquals("0", device("ODD").get(0));
    }

    @Test
    void sessionsOpenPerThreadAndCloseOnlyWhereOpened() throws Exception {
        Thread t = new Thread(() -> {
            try {
                // On its own thread, the second addIdentifier for T.SHR.1 replaces the server,
                // leaving one row with UCI2.
                new DataAccess().addIdentifier("T.SHR.1", "UCI1");
                new DataAccess().addIdentifier("T.SHR.1", "UCI2");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        assertEquals(List.of(List.of("UCI2")),
                Fixture.rows("select cservidoraplicacion from tmensajespendientesrespuestaid where identificador = 'T.SHR.1'"));

        List<Object> seen = new ArrayList<Object>();
        Thread fresh = new Thread(() -> {
            // The session is opened before any DataAccess is made, so da.close leaves it open, as
            // isOpen shows.
            DataAccess.openSession();
            DataAccess da = new DataAccess();
            try {
                da.getChannel("ATM");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            da.close();
            seen.add(DataAccess.isOpen());
            // After closeSession the thread has no session, and Helper.getSession fails with
            // HB002.
            DataAccess.closeSession();
            try {
                Helper.getSession();
            } catch (TorravioException e) {
                seen.add(e.getCode());
            }
        });
        fresh.start();
        fresh.join();
        assertEquals(Arrays.asList(true, "HB002"), seen);
    }
}
