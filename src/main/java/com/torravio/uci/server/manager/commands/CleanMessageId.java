package com.torravio.uci.server.manager.commands;

import com.torravio.uci.server.manager.DataAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Comando dinamico: elimina los identificadores de mensajes pendientes de respuesta con mas de
 * una hora de antiguedad.
 */
public class CleanMessageId implements Executable {

    @Override
    public Map<String, Object> execute(Map data) throws Exception {
        new DataAccess().cleanMessageId();
        return new HashMap<String, Object>();
    }
}
