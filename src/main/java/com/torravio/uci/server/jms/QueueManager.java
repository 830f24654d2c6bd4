/*
 * Wraps one JMS queue. A constructor resolves the connection factory and queue through JNDI, then
 * opens and starts a connection and creates a non-transacted, auto-acknowledge session that every
 * later call uses. Messages are built with createObjectMessage and written through a sender
 * created on first send. They are read with a polling or a timed receive, inspected with browse
 * and drained with consume. All instances share one static naming context, created on first
 * lookup, and close stops any polling receive before releasing the session objects.
 */
package com.torravio.uci.server.jms;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;
import com.torravio.uci.common.UCIException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

public class QueueManager
{

    private Queue ourQ = null;

    private QueueConnection qconn = null;

    private QueueSender snd = null;

    private QueueSession qsess = null;

    private QueueReceiver receiver = null;

    /**
     * Keeps the polling loop in receive(String) running; close and setService(false) clear it so a
     * waiting call returns null.
     */
    private boolean service = true;

    private String sQueueName = null;

    /**
     * Selector passed to the criteria constructors; stays null for the other two constructors.
     */
    private String criteria = null;

    /**
     * True while a send is in progress; other callers wait on this object until it is cleared.
     */
    private boolean sending = false;

    /**
     * Static, so the first instance to look up a name creates the naming context and all later
     * instances reuse it.
     */
    private static Context ctx = null;

    private static Map<String, Object> jndi = null;

    public QueueManager(String pQueueName) throws Exception
    {
        this(pQueueName, false);
    }

    /**
     * With pLocal true, the .local parameter keys replace both the connection factory and the
     * queue folder. The queue's JNDI name is the folder followed directly by the queue name, so
     * folder "jms/" and name "uciOut" give "jms/uciOut".
     */
    public QueueManager(String pQueueName, boolean pLocal) throws Exception
    {
        Parameters parameters = Parameters.getInstance();

        String connectionFactory = parameters.getValue("queue.connection.factory");
        String queueFolder = parameters.getValue("queue.folder");

        if (pLocal)
        {
            connectionFactory = parameters.getValue("queue.connection.factory.local");
            queueFolder = parameters.getValue("queue.folder.local");
        }

        QueueConnectionFactory qcf = (QueueConnectionFactory) this.lookup(connectionFactory);
        this.ourQ = (Queue) this.lookup(queueFolder + pQueueName);
        this.qconn = qcf.createQueueConnection();
        this.sQueueName = pQueueName;
        this.qconn.start();
        this.qsess = this.qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

    }

    public QueueManager(String pQueueName, String pCriteria) throws Exception
    {
        this(pQueueName, pCriteria, false);
    }

    /**
     * Like the boolean constructor, but it also creates a receiver that lives as long as the
     * instance. A null or empty criteria gives a receiver with no selector, and receive(String)
     * uses this receiver instead of building its own.
     */
    public QueueManager(String pQueueName, String pCriteria, boolean pLocal) throws Exception
    {
        this.criteria = pCriteria;
        Parameters parameters = Parameters.getInstance();

        String connectionFactory = parameters.getValue("queue.connection.factory");
        String queueFolder = parameters.getValue("queue.folder");

        if (pLocal)
        {
            connectionFactory = parameters.getValue("queue.connection.factory.local");
            queueFolder = parameters.getValue("queue.folder.local");
        }

        QueueConnectionFactory qcf = (QueueConnectionFactory) this.lookup(connectionFactory);
        this.ourQ = (Queue) this.lookup(queueFolder + pQueueName);
        this.qconn = qcf.createQueueConnection();
        this.sQueueName = pQueueName;
        this.qsess = this.qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        this.qconn.start();
        if ((pCriteria != null) && (pCriteria.compareTo("") != 0))
            this.receiver = this.qsess.createReceiver(this.ourQ, pCriteria);
        else
            this.receiver = this.qsess.createReceiver(this.ourQ);

    }

    public List browse() throws Exception
    {
        return this.browse(null);
    }

    /**
     * Returns the messages that match the selector at this moment without removing them. A null or
     * empty criteria lists every message on the queue.
     */
    public List<Message> browse(String pCriteria) throws Exception
    {
        List<Message> l = new ArrayList<Message>();

        QueueBrowser brw = null;
        try
        {
            if ((pCriteria != null) && (pCriteria.compareTo("") != 0))
                brw = this.qsess.createBrowser(this.ourQ, pCriteria);
            else
                brw = this.qsess.createBrowser(this.ourQ);

            Enumeration e = brw.getEnumeration();
            while (e.hasMoreElements())
                l.add((Message) e.nextElement());

            brw.close();
            return l;
        }
        finally
        {
            if (brw != null)
                brw.close();
        }
    }

    /**
     * Each close is wrapped on its own, so one failure is logged as a warning and the remaining
     * resources are still closed.
     */
    public void close()
    {
        // Cleared first so that a thread polling in receive(String) leaves its loop.
        this.service = false;
        if (this.snd != null)
            try
            {
                this.snd.close();
            }
            catch (Exception e)
            {
                UCILogger.getInstance().warning(e.getMessage());
            }

        if (this.receiver != null)
            try
            {
                this.receiver.close();
            }
            catch (Exception e)
            {
                UCILogger.getInstance().warning(e.getMessage());
            }

        try
        {
            this.qsess.close();
        }
        catch (Exception e)
        {
            UCILogger.getInstance().warning(e.getMessage());
        }

        try
        {
            this.qconn.close();
        }
        catch (Exception e)
        {
            UCILogger.getInstance().warning(e.getMessage());
        }
    }

    /**
     * With pCount -1, the count is the number of matching messages browse sees at that moment.
     * Each receive passes -1.0, which becomes a no-wait read, so if fewer messages remain than
     * were counted the loop stops with UCI-0010.
     */
    public void consume(String pCriteria, int pCount) throws Exception
    {
        int count = pCount;
        if (pCount == -1)
            count = this.browse(pCriteria).size();

        for (int i = 0; i < count; i++)
            this.receive(pCriteria, -1.0);
    }

    public ObjectMessage createObjectMessage() throws Exception
    {
        return this.qsess.createObjectMessage();
    }

    public String getCriteria()
    {
        return this.criteria;
    }

    private InitialContext getInitialContext() throws Exception
    {
        Parameters param = Parameters.getInstance();
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        if (!param.getBooleanValue("queue.rmi.local"))
        {
            env.put("java.naming.factory.initial", "com.evermind.server.rmi.RMIInitialContextFactory");
            env.put("java.naming.security.principal", param.getValue("queue.rmi.user"));
            env.put("java.naming.security.credentials", param.getValue("queue.rmi.password"));
            env.put("java.naming.provider.url", "ormi://" + param.getValue("queue.rmi.host") + ":" + param.getValue("queue.rmi.port"));
            return new InitialContext(env);
        }
        return new InitialContext();
    }

    public QueueSession getQsess()
    {
        return this.qsess;
    }

    public String getSQueueName()
    {
        return this.sQueueName;
    }

    /**
     * Trims the name and resolves it through the shared context, creating that context on the
     * first call. A name that is not found is logged as severe and the exception is rethrown to
     * the constructor.
     */
    private Object lookup(String pJNDI) throws Exception
    {
        String sJNDI = pJNDI.trim();
        jndi = new HashMap<String, Object>();
        Object data = jndi.get(sJNDI);
        if (data == null)
        {
            if (ctx == null)
                ctx = this.getInitialContext();
            try
            {
                data = ctx.lookup(sJNDI);
            }
            catch (NameNotFoundException e)
            {
                UCILogger.getInstance().severe("Nombre no encontrado |" + sJNDI + "|");
                throw e;
            }
            jndi.put(sJNDI, data);
        }
        return data;
    }

    /**
     * Returns the instance's receiver whenever one exists, and then pCriteria is ignored.
     * Otherwise it builds a new receiver, which the caller must close.
     */
    private MessageConsumer prepareConsumer(String pCriteria) throws Exception
    {
        QueueReceiver receiver = this.receiver;
        if (this.receiver == null)
        {
            if ((pCriteria != null) && (pCriteria.compareTo("") != 0))
                receiver = this.qsess.createReceiver(this.ourQ, pCriteria);
            else
                receiver = this.qsess.createReceiver(this.ourQ);
        }
        return receiver;
    }

    /**
     * Polls without blocking and sleeps 50 ms between tries until a message arrives. If service is
     * cleared first, it returns null. A JMSException on a poll is followed by one immediate retry.
     */
    public Message receive(String pCriteria) throws Exception
    {
        MessageConsumer receiver = this.receiver;
        Message msg = null;
        try
        {
            receiver = this.prepareConsumer(pCriteria);

            while (this.service)
            {
                try
                {
                    msg = receiver.receiveNoWait();
                }
                catch (JMSException e)
                {
                    msg = receiver.receiveNoWait();
                }
                if (msg != null)
                {
                    return msg;
                }
                Thread.sleep(50);
            }
            return msg;

        }
        finally
        {
            // Closes only a receiver built for this call; the instance's own receiver stays open
            // for later calls.
            if ((this.receiver == null) && (receiver != null))
                receiver.close();
        }
    }

    /**
     * pTimeout is in seconds. Values below 1 give a single no-wait read; larger values are turned
     * into milliseconds, so 2.5 waits 2500 ms. If no message arrives in time, UCI-0010 is thrown.
     * A fresh consumer is used on each call, so the selector applies only to this read.
     */
    public Message receive(String pCriteria, double pTimeout) throws Exception
    {
        MessageConsumer rcv = this.qsess.createConsumer(this.ourQ, pCriteria);
        Message msg = null;
        int timeout = (pTimeout < 1 ? 1 : (int) Math.floor(pTimeout * 1000));
        // The consumer is closed on timeout too; left open it would keep taking later messages.
        try
        {
            if (timeout == 1)
            {
                msg = rcv.receiveNoWait();

                if (msg == null)
                    throw new UCIException("UCI-0010", "Timeout de espera en la lectura de mensajes ");
            }
            else
            {
                msg = rcv.receive(timeout);
                if (msg == null)
                    throw new UCIException("UCI-0010", "Timeout de espera en la lectura de mensajes " + pTimeout);
            }
        }
        finally
        {
            rcv.close();
        }
        return msg;
    }

    /**
     * Sends non-persistently with priority 1 and a time to live of 900000 ms (15 minutes). After
     * that time the provider may drop a message that has not been consumed.
     */
    public synchronized void send(Message pMessage) throws Exception
    {
        // The finally clears the flag and wakes all waiters even when creating the sender or
        // sending fails.
        while (this.sending)
            this.wait();

        try
        {
            this.sending = true;
            if (this.snd == null)
                this.snd = this.qsess.createSender(this.ourQ);

            this.snd.send(pMessage, DeliveryMode.NON_PERSISTENT, 1, 900000);
            UCILogger.getInstance().info("Mensaje Escrito en la Cola " + this.sQueueName);
        }
        finally
        {
            this.sending = false;
            this.notifyAll();
        }
    }

    public void setService(boolean service)
    {
        this.service = service;
    }

}
