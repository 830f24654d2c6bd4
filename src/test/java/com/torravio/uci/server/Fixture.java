/*
 * Starts and stops the services the tests need and gives them plain JDBC access to the H2 file
 * database they check. Static fields hold the started broker, mail server and Jetty, so stopAll
 * can stop whichever ones a test class started. post and url reach the servlet over HTTP, sending
 * and reading serialized maps. A handler on the UCI logger copies every message into LOG. await
 * polls a condition so tests can wait for results that arrive on other threads.
 */
package com.torravio.uci.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test surroundings started by the tests themselves: broker, SMTP server, a fresh H2 database
 * and Jetty serving ServiceProvider at /FIT as web.xml does.
 */
public final class Fixture {

    /**
     * AUTO_SERVER lets several connections and processes share the file database. INIT runs
     * uci.sql whenever a connection opens.
     */
    public static final String DB = "jdbc:h2:./target/uci;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:uci.sql'";

    public static BrokerService broker;
    public static GreenMail mail;
    public static Server jetty;
    public static ServletHolder holder;
    /** Every message logged under "UCI" */
    public static final List<String> LOG = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /**
     * Kept in a static field because java.util.logging holds loggers only weakly; if the logger
     * were collected, the handler would go with it.
     */
    private static final Logger UCI = Logger.getLogger("UCI");

    static {
        // Registered once, when the class loads. Records from any thread land in LOG, which is
        // copy-on-write so tests can stream it while other threads keep adding.
        UCI.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                LOG.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Fixture() {
    }

    /** A new database with the shipped rows, plus the given statements. */
    public static void freshDatabase(String... sql) throws Exception {
        // Deleting the files makes the next connection create the database anew from uci.sql.
        // delete returns false without throwing when a file is absent.
        for (String f : new String[] {"uci.mv.db", "uci.trace.db", "uci.lock.db"}) {
            new File("target", f).delete();
        }
        // The statements run in the order given, each on its own connection.
        for (String s : sql) {
            update(s);
        }
    }

    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // An in-memory broker without JMX, listening on tcp port 61616.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();
    }

    public static void startMail() {
        mail = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    public static ServiceProvider startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url reads back the port that was chosen.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase("src/main/webapp");
        holder = context.addServlet(ServiceProvider.class, "/FIT");
        // Init order 1 has Jetty load the servlet while it starts, so the instance returned below
        // is already initialized.
        holder.setInitOrder(1);
        jetty.setHandler(context);
        jetty.start();
        return (ServiceProvider) holder.getServlet();
    }

    public static void stopAll() throws Exception {
        // Each service is stopped only if this test class started it. The fields are not cleared
        // afterwards.
        if (jetty != null && jetty.isStarted()) {
            jetty.stop();
        }
        if (broker != null) {
            broker.stop();
        }
        if (mail != null) {
            mail.stop();
        }
    }

    public static URL url() throws Exception {
        return new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/FIT");
    }

    /** A command map posted as Command's callers post it; the answer map read back. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(Object... keyValues) throws Exception {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments alternate key and value, so post("command", "4") sends {command=4}. An odd
        // count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        URLConnection con = url().openConnection();
        con.setDoOutput(true);
        // The request stream is closed before the answer is read.
        try (ObjectOutputStream oo = new ObjectOutputStream(con.getOutputStream())) {
            oo.writeObject(m);
        }
        try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
            return (Map<String, Object>) in.readObject();
        }
    }

    public static void update(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params).executeUpdate();
        }
    }

    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        List<List<Object>> l = new ArrayList<List<Object>>();
        try (Connection c = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            ResultSet rs = bind(ps, params).executeQuery();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                // Columns are counted from 1. Each value keeps the type H2 returns, so an integer
                // column compares equal to an Integer such as 3.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                l.add(row);
            }
        }
        return l;
    }

    private static PreparedStatement bind(PreparedStatement ps, Object... params) throws Exception {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are counted from 1, so params[0] binds to the first '?'.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // A null or false result counts as not yet true. An exception from the condition ends
            // the wait by propagating.
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            // Polling every 100 ms runs the condition about 100 times before false is returned.
            Thread.sleep(100);
        }
        return false;
    }
}
