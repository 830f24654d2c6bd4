/*
 * Loads a named .properties file from the classpath once per process, caches it by name, and gives
 * typed reads of its keys. The constructor resolves its Configuration through getConfig, so every
 * instance built with the same name shares one loaded Configuration.
 */
package com.torravio.common.properties;

import com.torravio.common.exception.TorravioException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Lee el archivo &lt;nombre&gt;.properties del classpath una vez por proceso.
 */
public class PropertiesHandler {

    /**
     * This is a plain HashMap, so every read and write goes through the synchronized getConfig.
     */
    private static final Map<String, Configuration> CONFIGS = new HashMap<String, Configuration>();

    private final Configuration config;

    protected PropertiesHandler(String pName) {
        this.config = getConfig(pName);
    }

    public static synchronized Configuration getConfig(String pName) {
        Configuration c = CONFIGS.get(pName);
        if (c == null) {
            PropertiesConfiguration p = new PropertiesConfiguration();
            // Los valores se leen tal como estan escritos, sin partirlos en listas por comas
            p.setDelimiterParsingDisabled(true);
            try {
                // The name resolves to a file at the classpath root, so "uci" gives
                // uci.properties.
                p.load(PropertiesHandler.class.getClassLoader().getResource(pName + ".properties"));
            } catch (ConfigurationException e) {
                // A failed load is wrapped in the unchecked code PROP-0001 and nothing is cached,
                // so the next call for that name tries to load it again.
                throw new TorravioException("PROP-0001", "No se puede leer " + pName + ".properties", e);
            }
            c = p;
            CONFIGS.put(pName, c);
        }
        return c;
    }

    public String getValue(String pKey) {
        // getString returns null for a key the file does not contain.
        return this.config.getString(pKey);
    }

    public int getIntValue(String pKey) {
        return this.config.getInt(pKey);
    }

    public boolean getBooleanValue(String pKey) {
        return this.config.getBoolean(pKey);
    }
}
