// STAND-IN (stubs/): simulated processing module of the test channel ATM; see the README.
package com.torravio.uci.core;

import com.torravio.hb.persistence.gene.channel.Tchanneltransactions;
import com.torravio.uci.client.Message;
import com.torravio.uci.client.MessageTypeFinder;
import com.torravio.uci.client.ProcessMessage;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.ObjectMessage;

/**
 * STAND-IN (stubs/): modulo de procesamiento del canal de prueba ATM, en lugar de los modulos
 * reales de los canales. Una solicitud es la linea ID|TEXTO y su respuesta ID|0000|TEXTO EN
 * MAYUSCULAS; una linea ID|CODIGO|TEXTO es una respuesta. Se rechazan el texto vacio y las
 * respuestas que nadie espera.
 */
public class UCIATM implements ProcessMessage, MessageTypeFinder, Message {

    private ObjectMessage request;

    private String[] fields;

    private String error;

    private Tchanneltransactions transaction;

    @Override
    public String getMessageType(Serializable pMessage) {
        // codigos de SendType: 0 solicitud, 2 respuesta
        return String.valueOf(pMessage).split("\\|", -1).length > 2 ? "2" : "0";
    }

    @Override
    public void setObjectMessage(ObjectMessage pMessage) throws Exception {
        this.request = pMessage;
        String text = String.valueOf(pMessage.getObject());
        this.fields = text.split("\\|", -1);
        this.transaction = new Tchanneltransactions(pMessage.getStringProperty("CHANNEL"),
                pMessage.getStringProperty("DISPOSITIVO"), this.getIdentifier(), text);
    }

    @Override
    public String getIdentifier() {
        return this.fields.length > 1 ? this.fields[0] : null;
    }

    @Override
    public boolean process(ObjectMessage pResponse, Properties pProperties) throws Exception {
        if (this.fields.length > 2) {
            this.error = "Respuesta sin solicitud pendiente";
            return false;
        }
        String text = this.fields[this.fields.length - 1];
        if (text.trim().isEmpty()) {
            this.error = "Solicitud sin texto";
            return false;
        }
        String answer = (this.getIdentifier() == null ? "" : this.getIdentifier()) + "|0000|" + text.toUpperCase();
        pResponse.setObject(answer);
        for (String p : new String[] {"CHANNEL", "DISPOSITIVO", "SERVER"}) {
            if (this.request.propertyExists(p)) {
                pResponse.setStringProperty(p, this.request.getStringProperty(p));
            }
        }
        this.transaction.setRespuesta(answer);
        return true;
    }

    @Override
    public String getErrorMessage() {
        return this.error;
    }

    @Override
    public Message getMessage() {
        return this;
    }

    @Override
    public Tchanneltransactions getTransactionData() {
        return this.transaction;
    }
}
