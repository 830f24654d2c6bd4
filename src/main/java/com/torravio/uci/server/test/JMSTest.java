/*
 * Sends one object message to the "logQueue" JMS queue through QueueManager, tagged with a channel
 * and a timestamp formatted by the "logger.data.time" pattern; the finally block closes the
 * manager even if a step fails.
 */
package com.torravio.uci.server.test;

import com.torravio.uci.common.Parameters;
import com.torravio.uci.server.jms.QueueManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.ObjectMessage;

/**
 * 
 * Prueba de colas JMS
 * 
 */
public class JMSTest implements Tester {

	@Override
	public boolean test(String pParam) throws Exception {
		QueueManager qm = new QueueManager("logQueue");
		try {
			ObjectMessage msg = qm.createObjectMessage();
			// 48 hours in milliseconds: 48 * 60 * 60 * 1000 = 172800000.
			msg.setJMSExpiration(48 * 60 * 60 * 1000);
			msg.setStringProperty("CHANNEL", "FIT");
			SimpleDateFormat sdfData = new SimpleDateFormat(Parameters.getInstance().getValue("logger.data.time"));
			msg.setStringProperty("TIME", sdfData.format(new Date()));
			msg.setObject("TEST AQ");
			qm.send(msg);
		} finally {
			qm.close();
		}
		return true;
	}
}
