/*
 * Gets the Responses instance and builds an object message with TEST and SERVER properties, taking
 * SERVER from ServiceProvider.sServer; the message is not sent, and any run that does not throw
 * returns true.
 */
package com.torravio.uci.server.test;

import com.torravio.uci.server.ServiceProvider;
import com.torravio.uci.server.jms.Responses;

import javax.jms.ObjectMessage;

/**
 *
 * Prueba de colas JMS de salida
 */
public class UCIOutTest implements Tester {

    @Override
    public boolean test(String pParam) throws Exception {
        Responses res = Responses.getInstance(true);
        ObjectMessage msg = res.createObjectMessage(null, null);
        msg.setStringProperty("TEST", "TEST");
        msg.setStringProperty("SERVER", ServiceProvider.sServer);
        msg.setObject("Test");
        return true;
    }

}
