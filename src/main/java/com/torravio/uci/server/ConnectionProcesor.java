/*
 * A thread that forwards one serializable message through the Sender singleton. The message is
 * tagged with the channel, connector name, device, server and grouping read from its Controlador,
 * plus the id, priority, expiration, type and correlation set through the setters. Set those
 * header fields before start(), because run reads them without synchronization. A null message is
 * never sent. On a JMSException it logs the error and builds an ErrorEvent at most once across all
 * instances, using a static flag under a class-level lock; any other exception is only logged.
 */
package com.torravio.uci.server;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.server.jms.Sender;
import com.torravio.uci.server.mail.ErrorEvent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;

public class ConnectionProcesor extends Thread  {
    private Controlador listener = null;

    private String correlation = null;

    private String expiracion = null;

    private String id = null;

    private Serializable mensaje;

    private String prioridad = null;

    private String type = null;

    private UCILogger logger;

    /**
     * Static, so every instance shares it; once true, later JMS failures in the same class loader
     * create no further ErrorEvent. It is read and written only inside the lock on
     * ConnectionProcesor.class.
     */
    private static boolean sent = false;

    /**
     * Only stores the message and controller and fetches the logger singleton; nothing is sent
     * until the thread is started.
     */
    public ConnectionProcesor(Serializable pMessage, Controlador pListener) throws Exception {
        listener = pListener;
        mensaje = pMessage;
        logger = UCILogger.getInstance();
    }

    public void setCorrelation(String pCorrelation) {
        correlation = pCorrelation;
    }

    public void setExpiracion(String pExpiracion) {
        expiracion = pExpiracion;
    }

    public void setIden(String pId) {
        id = pId;
    }

    public void setPrioridad(String pPrioridad) {
        prioridad = pPrioridad;
    }

    public void setType(String pType) {
        type = pType;
    }

    public String getCorrelation() {
        return correlation;
    }

    public String getExpiracion() {
        return expiracion;
    }

    public String getIden() {
        return id;
    }

    public String getPrioridad() {
        return prioridad;
    }

    public String getType() {
        return type;
    }

    @Override
    public void run() {
        // Prefixes the default thread name, so "Thread-7" becomes "ConnectionProcesor:Thread-7".
        this.setName("ConnectionProcesor:" + this.getName());
        try {
            Sender snd = Sender.getInstance(true);
            // A local formatter, because SimpleDateFormat holds mutable state and each processor
            // runs on its own thread.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            // A null message is skipped with no log line and no send.
            if (mensaje != null) {
                logger.info("Mensaje recibido: " + sdf.format(new Date()));
                // Header values are passed as plain strings and stay null for any setter never
                // called.
                snd.send(mensaje,
                        listener.getChannel(),
                        listener.getConnectorName(),
                        listener.getDispositivo(),
                        listener.getServer(),
                        id,
                        prioridad,
                        expiracion,
                        type,
                        correlation,
                        listener.getGrouping());
            }

        } catch (JMSException ex) {
            logger.throwing(ex);
            try {
                // The outage notification is sent only once per process
                synchronized (ConnectionProcesor.class) {
                    // The check and the set sit under one lock, so two threads failing together
                    // cannot both create the event; if the ErrorEvent constructor throws, sent
                    // stays false and a later failure tries again.
                    if (!sent) {
                        new ErrorEvent("JMS Fuera de Servicio: " + this.listener.getServer() + " " + ex.getMessage());
                        sent = true;
                    }
                }
            } catch (Exception ex2) {
                logger.throwing(ex2);
            }
        } catch (Exception ex) {
            // Other failures, including one from Sender.getInstance, are only logged, and the
            // thread then ends.
            logger.throwing(ex);
        }
    }
}
