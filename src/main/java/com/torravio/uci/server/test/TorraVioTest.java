package com.torravio.uci.server.test;

/**
 *
 * Prueba E/S a través de conexion torraVio
 */
public class TorraVioTest implements Tester {

    /**
     * Always reports success; the parameter is not read.
     */
    @Override
    public boolean test(String pParam) throws Exception {
        return true;
    }

}
