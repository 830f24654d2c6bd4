/*
 * Singleton over uci.properties. Both getInstance and the static getConfig read the same cached
 * Configuration from PropertiesHandler.
 */
package com.torravio.uci.common;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

/**
 * Parametros del servidor UCI (uci.properties).
 */
public final class Parameters extends PropertiesHandler {

    public static Configuration getConfig() {
        return getConfig("uci");
    }

    private static Parameters instance = null;

    private Parameters() {
        super("uci");
    }

    /**
     * Created lazily on first use. The lock keeps two threads from building two instances.
     */
    public static synchronized Parameters getInstance() {
        if (instance == null) {
            instance = new Parameters();
        }
        return instance;
    }
}
