/*
 * Contract for commands that take a data map and return named results.
 */
package com.torravio.uci.server.manager.commands;

import java.util.Map;

public interface Executable {

    public Map<String, Object> execute(Map data) throws Exception;

}
