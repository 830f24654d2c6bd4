/*
 * Sends outgoing text through one shared instance to a queue chosen by grouping or by an explicit
 * queue name. Each send finds or creates a QueueManager cached in QueueByGrouping under a key
 * ending in OUT. It then builds an ObjectMessage with routing properties, stamps a GROUPING
 * property and passes the message to that manager's send.
 */
package com.torravio.uci.server.jms;

import com.torravio.uci.client.UCILogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class Responses
{
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private UCILogger logger = UCILogger.getInstance();
    private static Responses instance = null;

    private Responses() throws Exception
    {
    }
    /**
     * Only drops the static instance; the cached QueueManagers stay open in QueueByGrouping.
     */
    public void close() throws Exception
    {
        instance = null;
    }

    public void send(String pMessage, String pChannel, String pName, String pDispositivo, String pServer,
            String pGrouping, String pQueueName)
            throws Exception
    {
        try
        {
            logger.info("Envío el mensaje que proviene de " + pChannel + " " + pDispositivo + " " + pServer + " "
                    + sdf.format(new Date()));
            // An empty text sends nothing, though the call is still logged.
            if (pMessage.length() > 0)
            {
                QueueManager manager = this.getQueueManager(pGrouping, pQueueName);
                ObjectMessage msg = manager.createObjectMessage();
                msg.setStringProperty("CHANNEL", pChannel);
                msg.setStringProperty("SERVICE_NAME", pName);
                msg.setStringProperty("DISPOSITIVO", pDispositivo);
                msg.setStringProperty("SERVER", pServer);
                msg.setObject(pMessage);
                this.send(msg, pGrouping, pQueueName);
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    public ObjectMessage createObjectMessage(String pGrouping, String pQueueName) throws Exception
    {
        QueueManager manager = this.getQueueManager(pGrouping, pQueueName);
        return manager.createObjectMessage();
    }

    /**
     * Puts the text's bytes in the body rather than the String, and sets no channel or server
     * properties.
     */
    public void send(String pMessage, String pGrouping) throws Exception
    {
        if (pMessage.length() > 0)
        {
            QueueManager manager = this.getQueueManager(pGrouping, null);
            ObjectMessage msg = manager.createObjectMessage();
            msg.setObject(pMessage.getBytes());
            this.send(msg, pGrouping, null);
        }
    }

    public void send(Message pMessage, String pGrouping, String pQueueName) throws Exception
    {
        QueueManager manager = this.getQueueManager(pGrouping, pQueueName);

        // A null grouping is stored as "_NULL_", matching the key prefix used for null in
        // getQueueManager.
        if (pGrouping == null)
            pMessage.setStringProperty("GROUPING", "_NULL_");
        else
            pMessage.setStringProperty("GROUPING", pGrouping);
        manager.send(pMessage);
    }

    public void test() throws Exception
    {
        QueueManager manager = this.getQueueManager(null, null);
        ObjectMessage msg = manager.createObjectMessage();
        msg.setStringProperty("TEST", "TEST");
        msg.setObject("Test".getBytes());
        this.send(msg, null, null);
    }

    /**
     * The key is the grouping, or "_NULL_", plus "OUT", unless pQueueName is given, in which case
     * the queue name itself is the key. For example, grouping "G1" gives key "G1OUT", and its
     * queue name comes from the shared name map, falling back to "uciOut" when the map has none.
     */
    private QueueManager getQueueManager(String pGrouping, String pQueueName) throws Exception
    {
        String key = (pGrouping != null ? pGrouping : "_NULL_") + "OUT";
        if (pQueueName!=null)
           key = pQueueName;
        QueueManager manager = QueueByGrouping.getInstance().getQueueManager().get(key);
        if (manager == null)
        {
        	String queueName = pQueueName==null?QueueByGrouping.getInstance().getQueueNames().get(key):pQueueName;
        	if (queueName==null)
        	    queueName = "uciOut";	
            manager = new QueueManager(queueName);
            QueueByGrouping.getInstance().getQueueManager().put(key, manager);
        }
        return manager;
    }

    /**
     * With pCreate false, returns null until some caller has created the instance.
     */
    public static Responses getInstance(boolean pCreate) throws Exception
    {
        if (instance == null && pCreate)
            instance = new Responses();
        return instance;
    }

    /**
     * A failure in close, including when no instance exists yet, is logged, and a fresh instance
     * is created anyway.
     */
    public static void reconnect() throws Exception
    {
        try
        {
            instance.close();
        }
        catch (Exception e)
        {
            UCILogger.getInstance().throwing(e);
        }
        instance = new Responses();

    }

}
