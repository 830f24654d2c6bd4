/*
 * Sends incoming payloads through one shared instance to the queue picked by a grouping key ending
 * in IN. Each message carries channel, service, device and server properties, plus optional
 * correlation, type, id, priority and expiry properties. It also gets a MESSAGE_TYPE from a finder
 * class loaded by channel name. QueueManagers are created on first use and cached in
 * QueueByGrouping, separately from the OUT keys used for responses.
 */
package com.torravio.uci.server.jms;

import com.torravio.uci.client.MessageTypeFinder;
import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class Sender
{
    private UCILogger logger = UCILogger.getInstance();
    /**
     * Server name set by other code and copied into the SERVER property of test messages.
     */
    public static String server = "";
    private static Sender sender = null;

    private Sender() throws Exception
    {
    }
    public void close() throws Exception
    {
        sender = null;
    }

    /**
     * A null payload sends nothing, but the queue manager is still looked up, so a missing queue
     * fails even then.
     */
    public void send(Serializable pMessage, String pChannel, String pName, String pDispositivo, String pServer,
            String pId, String pPrioridad, String pExpiracion, String pType, String pCorrelation, String pGrouping)
            throws Exception
    {
        try
        {
            logger.info("Envío el mensaje que proviene de " + pChannel + " " + pDispositivo + " " + pServer + " "
                    + pGrouping);
            QueueManager manager = this.getQueueManager(pGrouping);

            if (pMessage != null)
            {
                ObjectMessage msg = manager.createObjectMessage();
                msg.setStringProperty("CHANNEL", pChannel);
                msg.setStringProperty("SERVICE_NAME", pName);
                msg.setStringProperty("DISPOSITIVO", pDispositivo);
                msg.setStringProperty("SERVER", pServer);
                // When the finder cannot be loaded or fails, this is null and MESSAGE_TYPE is left
                // off rather than failing the send.
                String messageType = this.getType(pChannel, pMessage);
                if (messageType != null)
                    msg.setStringProperty("MESSAGE_TYPE", messageType);
                if (pCorrelation != null)
                    msg.setStringProperty("correlation", pCorrelation);
                if (pType != null)
                    msg.setStringProperty("type", pType);
                if (pId != null)
                    msg.setStringProperty("id", pId);
                if (pPrioridad != null)
                    msg.setStringProperty("prioridad", pPrioridad);
                if (pExpiracion != null)
                    msg.setStringProperty("expiriry", pExpiracion);
                if (pGrouping != null)
                    msg.setStringProperty("GROUPING", pGrouping);
                else
                    msg.setStringProperty("GROUPING", "_NULL_");
                msg.setObject(pMessage);
                this.send(msg, pGrouping);
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    public void test() throws Exception
    {
        QueueManager manager = this.getQueueManager(null);
        ObjectMessage msg = manager.createObjectMessage();
        msg.setStringProperty("TEST", "TEST");
        msg.setStringProperty("SERVER", server);
        msg.setObject("Test");
        this.send(msg, null);
    }

    /**
     * Key is the grouping, or "_NULL_", plus "IN". Unlike Responses, there is no default queue
     * name: the name comes only from the shared name map.
     */
    private QueueManager getQueueManager(String pGrouping) throws Exception
    {
        String key = (pGrouping != null ? pGrouping : "_NULL_") + "IN";
        QueueManager manager = QueueByGrouping.getInstance().getQueueManager().get(key);
        if (manager == null)
        {
            manager = new QueueManager(QueueByGrouping.getInstance().getQueueNames().get(key));
            QueueByGrouping.getInstance().getQueueManager().put(key, manager);
        }
        return manager;
    }

    /**
     * Any exception from loading or calling the finder is logged as a warning and turned into
     * null.
     */
    private String getType(String pChannel, Serializable pMessage)
    {
        try
        {
            MessageTypeFinder finder = this.getMessageTypeFinder(pChannel);
            return finder.getMessageType(pMessage);
        }
        catch (Exception ex)
        {
            this.logger.warning(ex.getMessage());
            return null;
        }
    }

    /**
     * The finder class is com.torravio.uci.core.UCI followed by the channel, e.g. channel "ABC"
     * gives UCIABC. It needs a no-arg constructor. A class of the wrong type becomes UCI-0006.
     */
    private MessageTypeFinder getMessageTypeFinder(String pChannel) throws Exception
    {
        try
        {
            return (MessageTypeFinder) Class
                    .forName("com.torravio.uci.core.UCI" + pChannel, true, this.getClass().getClassLoader())
                    .newInstance();
        }
        catch (ClassCastException e)
        {
            throw new UCIException("UCI-0006", "La clase com.torravio.uci.core.UCI" + pChannel +
                    " No implementa la interface TypeMessageFinder");
        }
    }

    private void send(Message pMessage, String pGrouping) throws Exception
    {
        QueueManager manager = this.getQueueManager(pGrouping);
        manager.send(pMessage);
    }

    /**
     * With pCreate false, returns null until some caller has created the instance.
     */
    public static Sender getInstance(boolean pCreate) throws Exception
    {
        if (sender == null && pCreate)
            sender = new Sender();
        return sender;
    }

    /**
     * A failure in close, including when no instance exists yet, is logged, and a fresh instance
     * is created anyway. The cached QueueManagers are not closed.
     */
    public static void reconnect() throws Exception
    {
        try
        {
            sender.close();
        }
        catch (Exception e)
        {
            UCILogger.getInstance().throwing(e);
        }
        sender = new Sender();
    }

}
