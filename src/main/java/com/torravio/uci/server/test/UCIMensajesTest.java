/*
 * Gets the Messages instance and builds an object message with a TEST property; the message is not
 * sent, and any run that does not throw returns true.
 */
package com.torravio.uci.server.test;

import com.torravio.uci.server.sender.Messages;

import javax.jms.ObjectMessage;

/**
 *
 * Prueba de la cola JMS de mensajes
 */
public class UCIMensajesTest implements Tester {

    @Override
    public boolean test(String pParam) throws Exception {
        Messages res = Messages.getInstance(true);
        ObjectMessage msg = res.createObjectMessage();
        msg.setStringProperty("TEST", "TEST");
        msg.setObject("Test");
        return true;
    }

}
