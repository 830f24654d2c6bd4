/*
 * Gives access to the "uciCommands" settings: getConfig returns them through the inherited static
 * lookup, while getInstance builds one shared handler for that name on its first synchronized
 * call.
 */
package com.torravio.uci.server.manager.commands;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

public final class CommandsParameters extends PropertiesHandler {

    public static Configuration getConfig() {    	
        return getConfig( "uciCommands" );
    }
    private static CommandsParameters instance = null;

    private CommandsParameters() {
        super( "uciCommands" );
    } // constructor

    @Deprecated
    public static synchronized CommandsParameters getInstance() {
        if ( instance == null ) {
            instance = new CommandsParameters();
        }
        return instance;
    }
}
