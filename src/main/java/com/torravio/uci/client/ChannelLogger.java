/*
 * Appends one line per channel message to logs/<channel>.log and keeps one logger per channel name
 * for the whole process. Writes to the same channel are serialized by the instance lock, while
 * different channels write independently. Each line is a time stamp formatted with the
 * uci.properties pattern logger.data.time, a direction marker and the message's toString.
 */
package com.torravio.uci.client;

import com.torravio.uci.common.Parameters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitacora de los mensajes de un canal: logs/&lt;canal&gt;.log, una linea por mensaje.
 */
public final class ChannelLogger {

    /**
     * Guarded by the synchronized getInstance, so each channel name maps to exactly one logger.
     */
    private static final Map<String, ChannelLogger> LOGGERS = new HashMap<String, ChannelLogger>();

    private final File file;

    private ChannelLogger(String pChannel) {
        // The path is relative, so the logs folder is resolved against the process working
        // directory.
        this.file = new File("logs", pChannel + ".log");
    }

    public static synchronized ChannelLogger getInstance(String pChannel) {
        ChannelLogger l = LOGGERS.get(pChannel);
        if (l == null) {
            l = new ChannelLogger(pChannel);
            LOGGERS.put(pChannel, l);
        }
        return l;
    }

    /**
     * @param pInput true para un mensaje que entra al canal, false para uno que sale
     */
    public synchronized void addMessage(Serializable pMessage, boolean pInput) {
        // A new formatter on every call, because SimpleDateFormat is not safe to share between
        // threads. The pattern is also re-read from the cached configuration each time.
        String time = new SimpleDateFormat(Parameters.getInstance().getValue("logger.data.time")).format(new Date());
        // Recreates the folder if it was removed. If this fails, the FileWriter below raises the
        // IOException.
        this.file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(this.file, true)) {
            // " IN  " and " OUT " are both five characters long, so messages line up in one
            // column.
            w.write(time + (pInput ? " IN  " : " OUT ") + pMessage + System.lineSeparator());
        } catch (IOException e) {
            // Write errors are logged and swallowed, so a logging failure never stops message
            // processing.
            UCILogger.getInstance().throwing(e);
        }
    }
}
