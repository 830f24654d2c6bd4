package com.torravio.uci.server.sender;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.server.jms.QueueManager;

import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * Conexión y configuración del bus de comunicaciones (JMS).
 */
public class Messages {

    /**
     * objeto que almacena la conexion con jms
     */
    private QueueManager mng = null;

    /**
     * Instancia singleton de la clase
     */
    private static Messages instance = null;

    /**
     * Constructor del objeto
     * @throws Exception
     */
    private Messages() throws Exception {
        //nombre del servicio de responses
        this.mng = new QueueManager("uciResponses", false);
    }

    /**
     * Clearing the singleton makes the next getInstance(true) open a new QueueManager.
     */
    public void close() throws Exception {
        this.mng.close();
        Messages.instance = null;
    }

    public ObjectMessage createObjectMessage() throws Exception {
        return this.mng.createObjectMessage();
    }

    /**
     * @param pMessage      mensaje de un tipo de objeto JMS - ObjectMessage
     * @throws Exception
     */
    public void send(Message pMessage) throws Exception {
        // The exception is rethrown unchanged.
        try {
            this.mng.send(pMessage);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * With pCreate false, the result is null until an instance exists.
     */
    public static Messages getInstance(boolean pCreate) throws Exception {
        if ((Messages.instance == null) && pCreate) {
            Messages.instance = new Messages();
        }
        return Messages.instance;
    }

    /**
     * A failing close, including when no instance exists yet, is only logged. A new instance is
     * created either way.
     */
    public static void reconnect() throws Exception {
        try {
            Messages.instance.close();
        } catch (Exception e) {
            UCILogger.getInstance().throwing(e);
        }
        Messages.instance = new Messages();
    }
}
