package com.torravio.uci.server.test.console;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Prueba si algo atiende en un puerto.
 */
public class NetworkTester {

    /**
     * Returns true only if a TCP connection opens within 3000 ms. Any failure, including an
     * unknown host, gives false. The socket is closed right away.
     */
    public boolean networkTester(String pHost, int pPort) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(pHost, pPort), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
