package com.torravio.uci.client;

import java.util.Properties;

import javax.jms.ObjectMessage;

/**
 * Modulo de procesamiento de los mensajes de un canal (com.torravio.uci.core.UCI&lt;canal&gt;).
 */
public interface ProcessMessage {

    /**
     * Mensaje recibido a procesar.
     */
    void setObjectMessage(ObjectMessage pMessage) throws Exception;

    /**
     * @return identificador del mensaje, o null si no tiene
     */
    String getIdentifier() throws Exception;

    /**
     * Procesa el mensaje y llena la respuesta, con las propiedades CHANNEL, DISPOSITIVO y SERVER
     * de su destinatario.
     * @return false si el mensaje es rechazado; el motivo queda en getErrorMessage
     */
    boolean process(ObjectMessage pResponse, Properties pProperties) throws Exception;

    String getErrorMessage();

    Message getMessage();
}
