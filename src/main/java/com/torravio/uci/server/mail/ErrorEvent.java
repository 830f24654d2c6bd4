/*
 * All the work happens in the constructor. It builds an SMTP session from uci.properties, sends
 * one plain-text mail whose subject names the server, and logs any failure instead of raising it.
 */
package com.torravio.uci.server.mail;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.Parameters;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Alerta a los operadores por correo con el texto del evento. Un correo que no sale se registra
 * en la bitacora.
 */
public class ErrorEvent {

    public ErrorEvent(String pText) {
        Parameters param = Parameters.getInstance();
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", param.getValue("mail.smtp.host"));
        props.setProperty("mail.smtp.port", param.getValue("mail.smtp.port"));
        // 5000 ms for both connect and read bounds how long an unreachable mail server can block
        // the caller.
        props.setProperty("mail.smtp.connectiontimeout", "5000");
        props.setProperty("mail.smtp.timeout", "5000");
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(param.getValue("mail.from")));
            // InternetAddress.parse accepts a comma-separated list, so mail.to can name several
            // operators.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(param.getValue("mail.to")));
            // With uci.server.name UCI1 and the text "Canal caido", the subject is "UCI UCI1:
            // Canal caido".
            msg.setSubject("UCI " + param.getValue("uci.server.name") + ": " + pText);
            msg.setText(pText);
            Transport.send(msg);
        } catch (Exception e) {
            UCILogger.getInstance().warning("No se pudo enviar la alerta [" + pText + "]: " + e.getMessage());
        }
    }
}
