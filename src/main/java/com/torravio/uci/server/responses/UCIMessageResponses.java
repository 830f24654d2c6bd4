/*
 * Consumes replies from the "uciResponses" queue and hands each object payload, keyed by its MSGID
 * property, to MessageSender. setParameters marks the controller active and starts the thread. run
 * first connects, retrying ordinary failures, then loops on receive until an error or disconnect
 * clears the service flag. disconnect sets the shutdown flag before closing the queue, so a
 * receive failure that follows the close is not reported as an error. Sending, on-demand receiving
 * and parameter handling are refused or empty.
 */
package com.torravio.uci.server.responses;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.jms.QueueManager;
import com.torravio.uci.server.mail.ErrorEvent;
import com.torravio.uci.server.manager.DeviceEventTypes;
import com.torravio.uci.server.sender.MessageSender;
import com.torravio.uci.server.sender.Messages;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class UCIMessageResponses extends Controlador {

    private QueueManager manager;

    /**
     * Both loops in run stop once this is false; setParameters sets it before start so the receive
     * loop runs after connecting.
     */
    private boolean service = false;

    private boolean shutdown = false;

    private UCILogger logger;

    private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

    public UCIMessageResponses() throws Exception {
        logger = UCILogger.getInstance();
    }

    /**
     * The argument is ignored; service must be true before start, or run would skip its receive
     * loop.
     */
    public void setParameters( String pParameters ) throws Exception {
        addMessage( "Conectado a la Cola de Mensajes de Respuesta",
                DeviceEventTypes.INIT );
        service = true;
        start();
    }

    public boolean isConnected() throws Exception {
        return service;
    }

    public String getDescription() throws Exception {
        return "Lector de la cola de respuestas";
    }

    public boolean isStarted() throws Exception {
        return service;
    }

    public String getStatus() throws Exception {
        return service ? "UP" : "DOWN";
    }

    public void disconnect() throws Exception {
        shutdown = true;
        if ( manager != null ) {
            manager.close();
            addMessage( "Conexion cerrada con la cola "
                    + manager.getSQueueName(),
                    DeviceEventTypes.DISCONNECT );
        }
        Messages msgs = Messages.getInstance( false );
        if ( msgs != null ) {
            msgs.close();
        }
        service = false;
        addMessage( "Desconectado de la Cola de Respuestas",
                DeviceEventTypes.FINISH );
        // The ErrorEvent is created only for its constructor's effect; the object is not kept.
        new ErrorEvent( name + " Desconectado: " + this.getServer() );
    }

    public Serializable receiveMessage() throws Exception {
        throw new UCIException( "UCI-0001",
                "El controlador " + name
                        + " no permite la recepción de Mensajes" );
    }

    public void run() {
        Message msg;
        String id;
        Serializable data;
        // Counts connection failures from ordinary exceptions: failures at retry 0, 1 and 2 each
        // pause a second and try again, and the fourth failure gives up, so at most four attempts
        // are made.
        int retry = 0;

        while ( true ) {
            try {
                String server = this.getServer();
                manager = new QueueManager( "uciResponses", "SERVER='" + server
                        + "' ", false );
                addMessage( "Conexion establecida con la cola "
                        + manager.getSQueueName(),
                        DeviceEventTypes.CONNECT );
                break;
            } catch ( UCIException ex ) {
                try {
                    shutdown();
                } catch ( Exception e ) {
                    logger.warning( e.getMessage() );
                }
                service = false;
            } catch ( Exception ex ) {
                logger.throwing( ex );
                if ( retry++ <= 2 ){
                    try{
                        Thread.sleep( 1000 );
                        continue;
                    }catch( Exception s ){ s.getMessage(); continue; }
                } else 
                    service = false;
            }
            break;
        }
        while ( service ) {

            try {
                msg = manager.receive( "" );
                // Messages carrying a TEST property are only logged and skipped, leaving the
                // last-input marker untouched.
                if ( msg.propertyExists( "TEST" ) ) {
                	logger.debug("MAKE MESSAGEResponse OK");
                    continue;
                }
                id = msg.getStringProperty( "MSGID" );
                logger.debug( "Se recibe respuesta para |" + id + "|  " + sdf.format( new Date() ) );
                if ( msg instanceof ObjectMessage ) {
                    data = ( (ObjectMessage) msg ).getObject();
                    // The reply is filed under its MSGID, and the same id becomes the last input
                    // message recorded for this controller; non-object messages are dropped.
                    MessageSender.getInstance().addRequestedResponse( id, data );
                    this.setLastInputMessage( id );
                }
            } catch ( Exception ex ) {
                try {
                    // Once disconnect has set shutdown, the failure is taken as the result of
                    // closing and no error events are raised.
                    if ( !shutdown ) {
                        UCILogger.getInstance().throwing( ex );
                        addMessage( "" + ex.getMessage(),
                                DeviceEventTypes.ERROR );
                        addMessage( "Desconectado de la Cola de Respuestas",
                                DeviceEventTypes.FINISH );
                        new ErrorEvent( name + " Desconectado: " + this.getServer() + " " + ex.getMessage() );
                    }
                } catch ( Exception e ) {
                    logger.throwing( e );
                }
                // Any failure, reported or not, ends the loop; the thread does not reconnect.
                service = false;
                break;
            }
        }
    }

    public void sendMessage( Serializable pMessage, Properties pProperties ) throws Exception {
        throw new UCIException( "UCI-0002",
            "El controlador MessageResponse" + " no permite el envío de Mensajes" );
        
    }

    public void shutdown() throws Exception {
        disconnect();
    }

    /**
     * Only raises the flag; it neither connects nor starts the thread, which setParameters does.
     */
    public void startup() throws Exception {
        service = true;
    }

    public String formatParameters( Map pParameters ) throws Exception {
        return "";
    }

    public Map parseParametes( String pParameters ) throws Exception {
        return new HashMap();
    }

}
