/*
 * Renders MainTester's HTML report into a string and counts the green and red status images for
 * each check. This is done first with everything up, then with the broker stopped, then with the
 * remote naming server selected. Between the first two reports, the test checks that a timed-out
 * QueueTestManager read does not take the next message. Configuration changes are undone in
 * finally blocks.
 */
package com.torravio.uci.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.test.console.MainTester;
import com.torravio.uci.server.test.console.QueueTestManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The console check's HTML report of the queues and data sources. */
class MainTesterTest {

    @AfterAll
    static void stop() throws Exception {
        Fixture.stopAll();
    }

    private static String report() throws Exception {
        StringWriter sw = new StringWriter();
        // executeTest writes the whole page into the StringWriter.
        new MainTester(new PrintWriter(sw)).executeTest();
        return sw.toString();
    }

    private static int count(String s, String part) {
        // Counts occurrences of part. quote makes characters such as '*' and '(' literal, and
        // limit -1 keeps trailing empty pieces. For example, "a#b#" split on "#" gives three
        // pieces, so two occurrences.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void reportShowsAGreenRowForEachCheck() throws Exception {
        Fixture.startBroker();
        // With the broker up and a fresh database, every check should pass.
        Fixture.freshDatabase();
        String html = report();
        assertEquals(1, count(html, "Test de Colas JMS(LOCAL)"));
        assertEquals(1, count(html, "*Test RMI(JMS) SERVER</td><td><center><img src=\"green-status.gif\""));
        assertEquals(1, count(html, "*Test UCIQueueConnectionFactory</td><td><center><img src=\"green-status.gif\""));
        for (String name : new String[] {"Cola uciIn", "Cola uciOut", "Cola uciResponses", "DataSource jdbc/DBUCIDS",
            "DataSource jdbc/DB_FITBANKDS", "DataSource jdbc/DB_FITBANKAUXDS"}) {
            assertTrue(html.contains("*Test " + name + "</td><td><center><img src=\"green-status.gif\""), name);
        }
        // Eight green images in all: the naming server, the factory, three queues and three data
        // sources, each shown once.
        assertEquals(8, count(html, "green-status.gif"));
        assertTrue(html.endsWith("</body></html>"));

        // a read that times out leaves no receiver behind to take the next message
        QueueTestManager q = new QueueTestManager("logQueue", "CHANNEL='NADA'");
        assertThrows(UCIException.class, () -> q.receive("", 0.5));
        q.send("uno");
        assertNotNull(q.receive("", 5));
        q.close();

        // With the broker stopped, only the uciIn row turns red, and the page is still closed
        // properly.
        Fixture.broker.stop();
        html = report();
        assertTrue(html.contains("*Test Cola uciIn</td><td><center><img src=\"red-status.gif\""), html);
        assertEquals(1, count(html, "red-status.gif"));
        assertTrue(html.endsWith("</body></html>"));
    }

    @Test
    void remoteNamingServerThatDoesNotAnswerIsRed() throws Exception {
        // Turning queue.rmi.local off selects the remote naming server. The finally block restores
        // the setting for other tests.
        Parameters.getConfig().setProperty("queue.rmi.local", "false");
        try {
            String html = report();
            assertTrue(html.contains("Test de Colas JMS(REMOTE)"));
            assertTrue(html.contains("*Test RMI(JMS) SERVER</td><td><center><img src=\"red-status.gif\""), html);
            assertTrue(html.endsWith("</body></html>"));
        } finally {
            Parameters.getConfig().setProperty("queue.rmi.local", "true");
        }
    }
}
