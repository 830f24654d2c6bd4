package com.torravio.uci.client;

import java.io.Serializable;

/**
 * Determina el tipo de un mensaje de un canal (codigos de SendType).
 */
public interface MessageTypeFinder {

    String getMessageType(Serializable pMessage) throws Exception;
}
