/*
 * Sends a short bytes message to each queue in Constants.TEST_COLAS. Each QueueTestManager
 * construction writes its own report rows. servLocation reports whether "queue.rmi.local" marks
 * the queue server as local.
 */
package com.torravio.uci.server.test.console;

import com.torravio.uci.common.Parameters;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;

public class JmsTester {
	
	public static int colaId = 0;

	public void runTest() throws Exception {
		
		for (int ix=0; ix< Constants.TEST_COLAS.split(",").length; ix++) {
			// Must be set before building the manager. At index 0 the manager writes the server
			// and connection-factory rows; later queues add only their queue row.
			colaId=ix;
	        String[] nombreCola = Constants.TEST_COLAS.split(",");
			QueueTestManager qm = new QueueTestManager(nombreCola[ix]); 
			try {
				BytesMessage msg = qm.createByteMessage();
				msg.setJMSExpiration(5 * 1000);  // Expira el mensaje 5 segundos
				msg.setStringProperty("CHANNEL", "FIT");

				SimpleDateFormat sdfData = new SimpleDateFormat(Parameters.getInstance().getValue("logger.data.time"));

				msg.setStringProperty("TIME", sdfData.format(new Date()));
				msg.writeBytes("TEST AQ".getBytes());
				qm.send(msg);   // <= Envia el mensaje a la cola.
			} finally {
				qm.close();
			}
		}
	}	
	

    
    public String servLocation() throws Exception {
		Parameters parameters = Parameters.getInstance();
        String srvLocal = parameters.getValue("queue.rmi.local");
    	if (srvLocal.equalsIgnoreCase("TRUE")) {
    		return "LOCAL";
    	}
    	else {
    		return "REMOTE";
    	}
    }    


}
