/*
 * Reads object messages from a configurable queue (default "uciOut") and forwards each to this
 * controller's provider on its own Response thread, passing the CHANNEL and DISPOSITIVO targets
 * and selected message properties. setParameters parses "maxThreads#queueName", records the queue
 * name in QueueByGrouping and starts the thread; run connects, then receives until an error or
 * disconnect. createProcesor and endProcess share threadsCount under the router's monitor: the
 * receive thread blocks while the limit is reached, and each finishing Response frees a slot.
 * formatParameters and parseParametes convert between that string and a ParameterDetail map.
 */
package com.torravio.uci.server.router;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.jms.QueueByGrouping;
import com.torravio.uci.server.jms.QueueManager;
import com.torravio.uci.server.jms.Responses;
import com.torravio.uci.server.mail.ErrorEvent;
import com.torravio.uci.server.manager.DeviceEventTypes;
import com.torravio.uci.server.manager.ParameterDetail;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class UCIRouter extends Controlador {

    QueueManager manager;

    boolean service = false;

    /**
     * Set by disconnect before the queue is closed, so the receive loop treats a following failure
     * as deliberate and reports nothing.
     */
    boolean shutdown = false;

    private SimpleDateFormat sdf;

    /**
     * setParameters overwrites this with the second '#' token, and parseParametes also assigns it.
     */
    private String queueName        = "uciOut";

    /**
     * Response threads started and not yet finished; changed only inside the synchronized
     * createProcesor and endProcess.
     */
    private int threadsCount        = 0;

    /**
     * Upper bound on threadsCount; zero or negative, as after a parse failure, means no limit.
     */
    private int threadsMax          = 0;

    private UCILogger logger;

    public static final String THREADS_COUNT = "THREADS-COUNT";

    /**
     * This parameter carries the queue name: formatParameters writes it after '#', and
     * setParameters reads that token into queueName.
     */
    public static final String CRITERIA      = "CRITERIA";

    public UCIRouter() throws Exception {
        sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        logger = UCILogger.getInstance();
    }

    public void setParameters( String pParameters ) throws Exception {
        // Parsing the whole string only succeeds when there is no '#' part; the token parse below
        // sets the final value either way.
        try{
                this.threadsMax = Integer.parseInt( pParameters );
           }catch( Exception s ){ this.threadsMax = -1; }
        addMessage( "Conectado a la Cola de Respuestas", DeviceEventTypes.INIT );
        service = true;
        // Example: "5#uciOut2" gives tokens [5, uciOut2], so threadsMax is 5 and queueName
        // uciOut2; "5" alone keeps "uciOut"; an empty or non-numeric first token gives -1, meaning
        // unlimited.
        StringTokenizer st = new StringTokenizer( pParameters, "#" );
        List l = new ArrayList();
        while ( st.hasMoreElements() )
            l.add( st.nextElement() );
        try{
                this.threadsMax = Integer.parseInt( (String)l.get( 0 ) );
           }catch( Exception s ){ this.threadsMax = -1; }
        try{ this.queueName = (String)l.get( 1 );
           }catch( Exception s ){ this.queueName = "uciOut"; }
        // Publishes the queue name under grouping + "OUT", or "_NULL_OUT" when no grouping is set,
        // before the thread connects.
        if ( this.grouping != null )
            QueueByGrouping.getInstance().getQueueNames().put( this.grouping + "OUT", this.queueName );
        else
            QueueByGrouping.getInstance().getQueueNames().put( "_NULL_OUT", this.queueName );
        // service was set above so that run enters its receive loop once connected.
        start();
    }

    public boolean isConnected() throws Exception {
        return service;
    }

    public String getDescription() throws Exception {
        return "Ruteador de mensajes";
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
            addMessage( "Conexion cerrada con la cola " + manager.getSQueueName(),
                    DeviceEventTypes.DISCONNECT );
        }
        Responses rsp = Responses.getInstance( false );
        if ( rsp != null ) {
            rsp.close();
        }
        service = false;
        addMessage( "Desconectado de la Cola de Respuestas",
                DeviceEventTypes.FINISH );
        new ErrorEvent( name + " Desconectado: " + this.getServer() );
    }

    /**
     * Called by each Response when done. Being synchronized, it cannot run while createProcesor
     * holds the monitor, so the decrement never precedes its increment; the clamp keeps the count
     * at zero on extra calls, and notifyAll wakes a receive thread waiting for a slot.
     */
    public synchronized void endProcess() throws Exception {
        this.threadsCount--;
        if ( this.threadsCount < 0 )
            this.threadsCount = 0;
        notifyAll();
    }

    public Serializable receiveMessage() throws Exception {
        throw new UCIException( "UCI-0001",
                "El controlador " + name
                        + " no permite la recepción de Mensajes" );
    }

    public void run() {
        Message msg;
        String value, channel, dispositivo;
        Properties properties;
        Serializable data;
        // At most four connection attempts: failures at retry 0, 1 and 2 sleep a second and retry,
        // the next one clears service.
        int retry = 0;

        while ( true ) {
            try {
                manager = new QueueManager( queueName, "", false );
                addMessage( "Conexion establecida con la cola "
                        + manager.getSQueueName(), DeviceEventTypes.CONNECT );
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
                    }catch( Exception s ){ logger.warning( s.getMessage() ); continue; }
                } else
                    service = false;
            }
            break;

        }
        while ( service ) {

            try {
                msg = manager.receive( "" );
                if ( msg.propertyExists( "TEST" ) ) {
                	logger.debug("MAKE ROUTER OK");
                    continue;
                }
                logger.debug( "Se recibe mensaje en |" + name + "| de " + this.getServer() + " " + sdf.format( new Date() ) );
                channel = msg.getStringProperty( "CHANNEL" );
                dispositivo = msg.getStringProperty( "DISPOSITIVO" );
                // A fresh Properties per message holds only those listed properties present on the
                // message; missing ones are skipped because setProperty does not accept null.
                properties = new Properties();

                value = msg.getStringProperty( "id" );
                if ( value != null ) {
                    properties.setProperty( "id", value );
                }
                value = msg.getStringProperty( "TIMEOUT" );
                if ( value != null ) {
                    properties.setProperty( "TIMEOUT", value );
                }
                value = msg.getStringProperty( "MESSAGE_TYPE" );
                if ( value != null ) {
                    properties.setProperty( "MESSAGE_TYPE", value );
                }
                value = msg.getStringProperty( "PRIORIDAD" );
                if ( value != null ) {
                    properties.setProperty( "PRIORIDAD", value );
                }
                value = msg.getStringProperty( "EXPIRITY" );
                if ( value != null ) {
                    properties.setProperty( "EXPIRITY", value );
                }
                value = msg.getStringProperty( "correlation" );
                if ( value != null ) {
                    properties.setProperty( "correlation", value );
                }
                value = msg.getStringProperty( "type" );
                if ( value != null ) {
                    properties.setProperty( "type", value );
                }
                value = msg.getStringProperty( "id" );
                if ( value != null ) {
                    properties.setProperty( "id", value );
                }
                if ( msg instanceof ObjectMessage ) {
                    data = ( (ObjectMessage) msg ).getObject();
                    addMessage( "Mensaje recibido para el " + channel + " "
                            + dispositivo, DeviceEventTypes.CONNECT );
                    this.setLastInputMessage( "" );
                    // May block here while the limit is reached, so no further message is received
                    // until a Response finishes.
                    createProcesor( data, channel, dispositivo, properties );
                }
            } catch ( JMSException ex ) {
                try {
                    if ( !shutdown ) {
                        addMessage( "" + ex.getMessage(),
                                DeviceEventTypes.ERROR );
                        addMessage( "Desconectado de la Cola de Respuestas",
                                DeviceEventTypes.FINISH );
                        new ErrorEvent( name + " Desconectado: " + this.getServer() + " " + ex.getMessage() );
                    }
                } catch ( Exception e ) {
                    logger.throwing( e );
                }
                service = false;
                break;
            } catch ( Exception ex ) {
                try {
                    if ( !shutdown ) {
                        UCILogger.getInstance().throwing( ex );
                        addMessage( "" + ex.getMessage(), DeviceEventTypes.ERROR );
                        addMessage( "Desconectado de la Cola de Respuestas",
                                DeviceEventTypes.FINISH );
                        new ErrorEvent( name + " Desconectado: " + this.getServer() + " " + ex.getMessage() );
                    }
                } catch ( Exception e ) {
                    logger.throwing( e );
                }
                service = false;
                break;
            }
        }
    }

    public void sendMessage( Serializable pMessage, Properties pProperties ) throws Exception {
        throw new UCIException( "UCI-0002",
            "El controlador ROUTER" + " no permite el envío de Mensajes" );
    }

    public void shutdown() throws Exception {
        disconnect();
    }

    public void startup() throws Exception {
        service = true;
    }

    /**
     * Builds the string setParameters reads. Example: THREADS-COUNT "04" and CRITERIA "uciOut2"
     * give "4#uciOut2"; a missing or empty criterion gives just "4". A missing or non-numeric
     * count throws PARAM-0001.
     */
    public String formatParameters( Map<String,String> pParameters ) throws Exception {
        String data = "";
        try {
            data = data + Integer.parseInt( pParameters.get( UCIRouter.THREADS_COUNT ) );
        } catch ( Exception s ) {
            throw new UCIException( "PARAM-0001", "NUMERO MAXIMO DE THREADS: SE ESPERABA UN NUMERO" );
        }
        String criteria = pParameters.get( UCIRouter.CRITERIA );
        if ( criteria == null
                || criteria.compareTo( "" ) == 0 ) {
        } else
            data += "#"
                    + criteria;
        return data;

    }

    /**
     * Reverses formatParameters into a fresh map from initParameters. Null or empty input returns
     * it unset; more than two '#' tokens, or none as in "##", throw, and the first must be an
     * integer. The second token, or "" if absent, is also stored in queueName, and set as CRITERIA
     * only when non-empty.
     */
    public Map parseParametes( String pParameters ) throws Exception {
        Map m = initParameters();
        if ( pParameters == null
                || pParameters.compareTo( "" ) == 0 )
            return m;

        StringTokenizer st = new StringTokenizer( pParameters, "#" );
        List l = new ArrayList();
        while ( st.hasMoreElements() )
            l.add( st.nextElement() );
        if ( l.size() != 2
                && l.size() != 1 )
            throw new UCIException( "PARAM-0001", "ERROR DE CONFIGURACION" );
        ParameterDetail d = (ParameterDetail) m.get( UCIRouter.THREADS_COUNT );
       
        try {
            d.setValue( ""
                    + new Integer( (String) l.get( 0 ) ) );
        } catch ( Exception s ) {
            throw new UCIException( "PARAM-0001", "NUMERO MAXIMO DE THREADS: SE ESPERABA UN NUMERO" );
        }
        d = (ParameterDetail) m.get( UCIRouter.CRITERIA );
        try {           
            this.queueName = (String) l.get( 1 );
        } catch ( Exception s ) {
            this.queueName = "";
        }
        if ( this.queueName.compareTo( "" ) != 0 )
            d.setValue( this.queueName );
        return m;
    }

    private synchronized void createProcesor( Serializable pData,
            String pChannel, String pDispositivo, Properties pProperties ) throws Exception {
        // Only a positive limit is enforced. wait releases the monitor so endProcess can run, and
        // the loop rechecks after each wake-up. Example with threadsMax 2: two Responses in flight
        // make the third call wait until one ends.
        if ( this.threadsMax > 0 ) {
            while( this.threadsCount >= this.threadsMax ){
                logger.warning( "Máximo número de mensajes en vuelo: " + this.name + " " + this.threadsCount );
                wait();
            }
        }
        Response res = new Response( this.getProvider(), pData, pChannel, pDispositivo, pProperties, this );
        res.start();
        // Incremented while still holding the monitor, so the new thread's endProcess waits until
        // this count includes it.
        this.threadsCount++;
        notifyAll();
    }

    /**
     * Declares the two router parameters, the thread count as an Integer and the queue criterion
     * as a String, each keyed by its own name.
     */
    private Map<String, ParameterDetail> initParameters() throws Exception {
        Map<String, ParameterDetail> m = new HashMap();
        ParameterDetail d = new ParameterDetail( UCIRouter.THREADS_COUNT,
                "Máximo Número de theads concurrentes", Integer.class, true );
        m.put( d.getName(), d );
        d = new ParameterDetail( UCIRouter.CRITERIA,
                "Criterio de selección de mensajes", String.class, false );
        m.put( d.getName(), d );
        return m;
    }
}
