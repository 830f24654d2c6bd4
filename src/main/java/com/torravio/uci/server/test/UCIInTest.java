/*
 * Gets the Sender instance with true and runs its test; only an exception counts as failure.
 */
package com.torravio.uci.server.test;

import com.torravio.uci.server.jms.Sender;

/**
 *
 * Prueba de colas JMS de entrada
 */
public class UCIInTest implements Tester {

    @Override
    public boolean test(String pParam) throws Exception {
        Sender res = Sender.getInstance(true);
        res.test();
        return true;
    }

}
