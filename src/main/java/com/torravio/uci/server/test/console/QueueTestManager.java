package com.torravio.uci.server.test.console;

import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Administra las conexiones con las colas JMS del servicio UCI para las pruebas de consola.
 */
public class QueueTestManager {

	/**
	 * Cola destino
	 */
	private Queue ourQ = null;
	
	/**
	 * Clip de conexion a la cola
	 */
	private QueueConnection qconn = null;
	
	/**
	 * Clip de recepcion del mensaje
	 */
	private QueueReceiver receiver = null;
	
	/**
	 * Clip de envio del mensaje
	 */
	private QueueSender snd = null;
	
	/**
	 * Sesion de conexion a la cola
	 */
	private QueueSession qsess = null; 
	
	/**
	 * Indica que cola esta funcionando o no.
	 */
	private boolean service = true;

	/**
	 * Contexto de conexion con el ejb
	 */
	private static Context ctx = null;

	/**
	 * Cache de los objetos del contexto
	 */
	private static Map<String, Object> jndi = null;

	/**
	 * Se conecta a la cola
	 * @param pQueueName Cola destino
	 */
	public QueueTestManager(String pQueueName) throws Exception {
		// Uses the remote settings and the reporting constructor, which opens no receiver.
		this(pQueueName, false);
	}
	
	/**
	 * Se conecta a una cola con criterio de BUSQUEDA
	 * @param pQueueName Cola destino
	 * @param pCriteria Criterio de selecion del mensaje
	 */
	public QueueTestManager(String pQueueName, String pCriteria) throws Exception {
		this(pQueueName, pCriteria, false);
	}

	/**
	 * Se conecta a una cola con criterio de BUSQUEDA
	 * @param pQueueName Cola destino
	 * @param pCriteria Criterio de selecion del mensaje
	 * @param pLocal Indica <i>true</i> si servidor es local, <i>false</i> si fuera remoto
	 */
	public QueueTestManager(String pQueueName, String pCriteria, boolean pLocal) throws Exception {
		// Local mode swaps both the factory and the folder names. The queue JNDI name is the
		// folder prefix followed by pQueueName.
		Parameters parameters = Parameters.getInstance();
		String connectionFactory = parameters.getValue("queue.connection.factory");
		String queueFolder = parameters.getValue("queue.folder");
		if (pLocal) {
			connectionFactory = parameters.getValue("queue.connection.factory.local");
			queueFolder = parameters.getValue("queue.folder.local");
		}
		QueueConnectionFactory qcf = (QueueConnectionFactory) lookup(connectionFactory);
        qconn = qcf.createQueueConnection();  // <= Conexion a la cola
        try {
          ourQ = (Queue) lookup(queueFolder + pQueueName);  
          qsess = qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
          // start() is required before the receiver delivers messages; sending works without it.
          qconn.start(); // <= Iniciar conexion
          // A null or empty pCriteria selects every message.
          receiver = qsess.createReceiver(ourQ, pCriteria);  // <= Activo el recibidor 
        } catch (Exception er) {
          qconn.close();
          throw er;
        }
	}
	
	/**
	 * Se conecta a una cola, probando el servidor, la fabrica de conexiones
	 * y la cola, y reporta el resultado de cada prueba
	 * @param pQueueName Cola destino
	 * @param pLocal Indica <i>true</i> si servidor es local, <i>false</i> si fuera remoto
	 */
	public QueueTestManager(String pQueueName, boolean pLocal) throws Exception {
		
		// Obtiene parametros de configuracion
		Parameters parameters = Parameters.getInstance();
		// Nombre de la fabrica de conexiones
		String connectionFactory = parameters.getValue("queue.connection.factory");
		// Carpeta JNDI de las colas
		String queueFolder = parameters.getValue("queue.folder");
		
		QueueConnectionFactory qcf = null;
        OutPrintMsg out = new OutPrintMsg();
        //Si el servidor es Local debera predisponer las variables de nombre para esta
		if (pLocal) {
			connectionFactory = parameters.getValue("queue.connection.factory.local");
			queueFolder = parameters.getValue("queue.folder.local");
		}
        NetworkTester netTest = new NetworkTester();
        boolean bNetTest = true;
        
        // The port check runs only for a remote server. A non-numeric queue.rmi.port throws
        // NumberFormatException.
        if (!parameters.getBooleanValue("queue.rmi.local")) {
          bNetTest = netTest.networkTester(parameters.getValue("queue.rmi.host"), Integer.parseInt(parameters.getValue("queue.rmi.port")));
          
        }
		
        if (!bNetTest) {
			// The red row carries no cause.
			throw new OutPrinter(Constants.TEST_RMIJMS_HOST, null);
        } else {
        	if (JmsTester.colaId < 1) {
        	   out.goodJob(Constants.TEST_RMIJMS_HOST);
        	}
        }
        // Each check runs only if the previous one passed, so at most one red row is written per
        // construction.
        try {
          qcf = (QueueConnectionFactory) lookup(connectionFactory);
		  if (JmsTester.colaId < 1) {
			  out.goodJob(Constants.TEST_RMIJMS_CONFACTORY);
          }
        } catch (Exception er) {
			throw new OutPrinter(Constants.TEST_RMIJMS_CONFACTORY, er);
        }
        try {
          qconn = qcf.createQueueConnection();  // <= Conexion a la cola
          ourQ = (Queue) lookup(queueFolder + pQueueName);
          qsess = qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
          qconn.start(); // <= Iniciar conexion, comenzar a enviar y recibir mensajes
          out.goodJob(Constants.TEST_RMIJMS_COLA+pQueueName);
        } catch (Exception er) {
          if (qconn != null) {
            qconn.close();
          }
			throw new OutPrinter(Constants.TEST_RMIJMS_COLA+pQueueName, er);
        }        
	}

	/**
	 * @param service the service to set
	 */
	public void setService(boolean service) {
		this.service = service;
	}

	/**
	 * @return the qsess
	 */
	public QueueSession getQsess() {
		return qsess;
	}

	/**
	 * Cierra la conexion con la cola
	 */
	public void close() throws Exception {
		// Si es que fue inicializado y se agrego datos a la cola (sender <> null)
		if (snd != null) {
			snd.close();
		}
		// qsess and qconn are set by every constructor that returns normally. Close order is
		// sender, then session, then connection.
		qsess.close();
		qconn.close();
	}

	public BytesMessage createByteMessage() throws Exception {
		return qsess.createBytesMessage();		
	}

	/**
	 * Espera de manera activa, ya sea hasta que se cierre la conexion o
	 * hasta que lea un mensaje de la cola.
	 * @return El mensaje leido de la cola
	 * @throws java.lang.Exception
	 */
	public Message receive() throws Exception {
		// Creates a new receiver on every call, without the constructor's selector. It polls in 1
		// ms waits until a message arrives or setService(false) is called.
		QueueReceiver rcv = qsess.createReceiver(ourQ);
		Message msg = null;
		while (service) {
			msg = rcv.receive(1);  // <= Activo el recibidor
			if (msg != null) {
				break;
			}
		}
		rcv.close();
		return (msg);
	}

	/**
	 * Espera activamente un mensaje con el criterio dado
	 * @param pCriteria El criterio de aceptacion del mensaje
	 * @return El mensaje leido de la cola que conforme con el criterio
	 * @throws java.lang.Exception
	 */
	public Message receive(String pCriteria) throws Exception {
		// Reuses the constructor's receiver when one exists, and then pCriteria is ignored. Only a
		// receiver created here is closed in finally.
		QueueReceiver rcv = receiver;
		Message msg = null;
		try {
			if (receiver == null) {
				rcv = qsess.createReceiver(ourQ, pCriteria);  // <= Activo el recibidor
			}
			// Polls without limit, sleeping 1 ms between tries; only a message or an exception
			// ends it.
			while (true) {
				msg = rcv.receiveNoWait();
				if (msg != null) {
					return msg;
				}
				Thread.sleep(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			// Any failure, including an interrupted sleep, is rethrown wrapped in a plain
			// Exception.
			throw new Exception(ex);
		} finally {
			if ((receiver == null) && (rcv != null)) {
				rcv.close();
			}
		}
	}

	/**
	 * Espera activamente un mensaje con el criterio dado
	 * @param pCriteria El criterio de aceptacion del mensaje
	 * @param pTimeout Por cuantos segundos esperara; menos de 1 no espera
	 * @return El mensaje leido de la cola que conforme con el criterio
	 * @throws java.lang.Exception
	 */
	public Message receive(String pCriteria, double pTimeout) throws Exception {
		QueueReceiver rcv = qsess.createReceiver(ourQ, pCriteria);  // <= Activo el recibidor
		Message msg = null;
		// Converts seconds to milliseconds: 2.5 gives 2500. Anything below 1 second, such as 0.5,
		// becomes 1, and then only an immediate read is tried.
		int timeout = (pTimeout < 1) ? 1 : ((int) Math.floor(pTimeout * 1000));
		// The receiver is closed on timeout too; left open it would keep taking later messages.
		try {
			if (timeout == 1) {
				msg = rcv.receiveNoWait();
				if (msg == null) {
					// Both branches throw UCIException 8103 when no matching message is available.
					throw new UCIException("8103", "Timeout de espera en la lectura de mensajes ");
				}
			} else {
				msg = rcv.receive(timeout);
				if (msg == null) {
					throw new UCIException("8103", "Timeout de espera en la lectura de mensajes " + pTimeout);
				}
			}
		} finally {
			rcv.close();
		}
		return (msg);
	}

	/**
	 * Envia el mensaje a la cola
	 * @param pMessage El mensaje
	 * @throws java.lang.Exception
	 */
	public void send(String pMessage) throws Exception {
		// The sender is created on the first send and kept until close().
		if (snd == null) {
			snd = qsess.createSender(ourQ);
		}
		BytesMessage msg = qsess.createBytesMessage();
		// getBytes() uses the platform default charset.
		msg.writeBytes(pMessage.getBytes());
		snd.send(msg);
	}

	/**
	 * Envia el mensaje al canal
	 * @param pMessage El mensaje
	 * @param pChannel Canal destino
	 * @param pDispositivo Dispositivo destino
	 * @throws java.lang.Exception
	 */
	public void send(String pMessage, String pChannel, String pDispositivo) throws Exception {
		// An empty message is skipped without error. A null pMessage throws NullPointerException.
		if (pMessage.length() > 0) {
			BytesMessage msg = qsess.createBytesMessage();
			// CHANNEL and DISPOSITIVO let receivers filter with a selector, such as the pCriteria
			// of receive.
			msg.setStringProperty("CHANNEL", pChannel);  // <= Propiedad para filtrar el mensaje
			msg.setStringProperty("DISPOSITIVO", pDispositivo);  // <= Propiedad para filtrar el mensaje
			msg.writeBytes(pMessage.getBytes());
			send(msg);
		}
	}

	/**
	 * Envia el mensaje a la cola
	 * @param pMessage El mensaje
	 * @throws java.lang.Exception
	 */
	public void send(Message pMessage) throws Exception {
		try {
			if (snd == null) {
				snd = qsess.createSender(ourQ);
			}
			snd.send(pMessage);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Obtiene un contexto EJB
	 * @return Contexto EJB establecido
	 * @throws java.lang.Exception
	 */
	private InitialContext getInitialContext() throws Exception {
		Parameters param = Parameters.getInstance();
		Hashtable env = new Hashtable();
		// Remote mode builds an RMI naming environment from the queue.rmi.* parameters; local mode
		// uses the default environment.
		if (!param.getBooleanValue("queue.rmi.local")) {
			env.put("java.naming.factory.initial", "com.evermind.server.rmi.RMIInitialContextFactory");
			env.put("java.naming.security.principal", param.getValue("queue.rmi.user"));
			env.put("java.naming.security.credentials", param.getValue("queue.rmi.password"));
			env.put("java.naming.provider.url",
					"ormi://" + param.getValue("queue.rmi.host") + ":" + param.getValue("queue.rmi.port"));
			return new InitialContext(env);
		}
		return new InitialContext();
	}

	/**
	 * Obtiene un objecto registrado en el contexto EJB de acuerdo a su nombre
	 * JNDI
	 * @param pJNDI JNDI Nombre para registrar el objeto en el EJB ContextManager
	 * @return El objecto buscado a traves del JNDI
	 * @throws java.lang.Exception
	 */
	private Object lookup(String pJNDI) throws Exception {
		// The cache and the context are static and shared by all instances, and a name once found
		// is never looked up again. Because ctx is created only once, the local or remote choice
		// made at the first miss applies to every later lookup.
		if (jndi == null) {
			jndi = new HashMap<String, Object>();
		}
		Object data = jndi.get(pJNDI);
		if (data == null) {
			if (ctx == null) {
				ctx = getInitialContext();
			}
			data = ctx.lookup(pJNDI);
			jndi.put(pJNDI, data);
		}
		return data;
	}

}
