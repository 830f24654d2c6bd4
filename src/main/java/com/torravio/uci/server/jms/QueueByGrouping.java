/*
 * Holds the process-wide maps that the JMS sending classes share: grouping keys to queue names,
 * and the same keys to the open QueueManager for each. Callers read and fill the returned maps
 * directly, and both are plain HashMaps without locking.
 */
package com.torravio.uci.server.jms;

import java.util.HashMap;
import java.util.Map;

public class QueueByGrouping
{
    /**
     * Key to JNDI queue name; filled by other code and read when a QueueManager is first created
     * for a key.
     */
    private Map<String, String> queueNames = null;
    /**
     * Cache of connected managers, keyed with an IN or OUT suffix, so each key opens its queue
     * connection only once.
     */
    private Map<String, QueueManager> queueManager = null;
    private static QueueByGrouping instance = null;
    private QueueByGrouping()
    {
        this.queueNames = new HashMap<String, String>();
        this.queueManager = new HashMap<String, QueueManager>();        
    }
    public Map<String, QueueManager> getQueueManager()
    {
        return queueManager;
    }
    public Map<String, String> getQueueNames()
    {
        return queueNames;
    }
    /**
     * Lazily created; synchronized, so every thread gets the same instance.
     */
    public static synchronized QueueByGrouping getInstance()
    {
        if (QueueByGrouping.instance == null)
            QueueByGrouping.instance = new QueueByGrouping();
        return QueueByGrouping.instance;
    }
}
