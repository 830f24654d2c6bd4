/*
 * Thread that delivers one routed message through a ServiceProvider and then releases its slot in
 * the UCIRouter that created it. The router starts one per message and counts it as in flight;
 * endProcess in the finally block runs whether sending succeeded or threw, so the router's count
 * drops in every case and a router waiting at its limit is woken.
 */
package com.torravio.uci.server.router;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.server.ServiceProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Response extends Thread {

    private Properties properties = null;

    private UCIRouter router = null;

    private ServiceProvider service = null;

    private String channel = null;

    private Serializable data = null;

    private String dispositivo = null;

    private UCILogger logger;

    public Response( ServiceProvider pService, Serializable pData,
            String pChannel, String pDispositivo, Properties pProperties,
            UCIRouter pRouter ) {
        this.service = pService;
        this.data = pData;
        this.channel = pChannel;
        this.dispositivo = pDispositivo;
        this.properties = pProperties;
        this.router = pRouter;
        logger = UCILogger.getInstance();
    }

    public void run() {
        try{
        try {
            // Send failures are logged and not rethrown; the log line below runs only on success.
            this.service.sendMessage( this.data, this.channel, this.dispositivo, this.properties );
            SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss.SSS" );
            logger.info( "Envio mensaje para " + this.channel + ":" + this.dispositivo + " " 
                    + this.properties.getProperty( "MSGID" ) + " " + sdf.format( new Date() ) );
        } catch ( Exception e ) {
            UCILogger.getInstance().throwing( e );
        }
        }finally{
            try{
                this.router.endProcess();
            }catch( Exception ex ){ ex.printStackTrace( System.err ); }
        }
    }

}
