/*
 * Placeholder controller that never connects. It reports itself not connected and not started,
 * with status DOWN. It parses parameters to an empty map and formats them to an empty string.
 * Every lifecycle and message operation throws a UCIException carrying its own code and the
 * connector name.
 */
package com.torravio.uci.server;

import com.torravio.uci.common.UCIException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Dummy extends Controlador {
	@Override
	public void setParameters(String pParameters) throws Exception {

	}

	@Override
	public boolean isConnected() throws Exception {

		return false;
	}

	@Override
	public String getDescription() throws Exception {

		return "Controlador en Blanco";
	}

	@Override
	public boolean isStarted() throws Exception {

		return false;
	}

	@Override
	public String getStatus() throws Exception {

		return "DOWN";
	}

	@Override
	public void disconnect() throws Exception {
		// Uses code UCI-0011, the same code as sendMessage.
		throw new UCIException("UCI-0011", "El Controlador (" + this.name + ") no se puede detener");
	}

	@Override
	public Serializable receiveMessage() throws Exception {
		throw new UCIException("UCI-0012", "El Controlador (" + this.name + ") no puede recibir mensajes");
	}

	@Override
	public void sendMessage(Serializable pMessage, Properties pProperties) throws Exception {
		throw new UCIException("UCI-0011", "El Controlador (" + this.name + ") no puede enviar mensajes");
	}

	@Override
	public void shutdown() throws Exception {
		throw new UCIException("UCI-0026", "El Controlador (" + this.name + ") no se puede detener");
	}

	@Override
	public void startup() throws Exception {
		throw new UCIException("UCI-0027", "El Controlador (" + this.name + ") no se puede iniciar");
	}

	@Override
	public String formatParameters(Map pParameters) throws Exception {
		return "";
	}

	@Override
	public Map parseParametes(String pParameters) throws Exception {
		// Returns a new empty map on each call.
		return new HashMap();
	}
}
