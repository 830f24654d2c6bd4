/*
 * Thread that stops one service's connector on behalf of Channel.shutdown(). A null service or an
 * already stopped connector raises a UCIException that is only logged. endProcess() is then called
 * in its own try, so the channel's counter falls and control() can return. The service stays in
 * the channel's list.
 */
package com.torravio.uci.server.services;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.Controlador;

import java.text.MessageFormat;

public class Stoper extends Thread {

    private Channel channel;

    private Service service;

    private UCILogger logger;

    /**
     * Mensaje de error - servicio no encontrado
     */
    private static final String UNFOUND = "El servicio {0} no fue encontrado para el canal {1}";

    /**
     * Mensaje de error - servicio ya esta detenido
     */
    private static final String ALREADY_STOPED = "El servicio {0}  del canal {1} ya se encuentra detenido";

    public Stoper(Channel pChannel, Service pService) {
        super();
        this.service = pService;
        this.channel = pChannel;
        this.logger = UCILogger.getInstance();
    }

    @Override
    public void run() {
        try {
            // The device code fills both slots, so the "canal" slot of the messages also shows the
            // device.
            String key = this.service == null ? null : this.service.getDispositivo();

            this.setName("STOPER/" + key);
            if (this.service == null) {
                throw new UCIException("UCI-0011", MessageFormat.format(
                        Stoper.UNFOUND, key, key));
            }
            Controlador con = this.service.getConnector();

            // A null connector throws NullPointerException here; the catch below logs it like the
            // other failures.
            if (!con.isStarted()) {
                throw new UCIException("UCI-0012", MessageFormat.format(
                        Stoper.ALREADY_STOPED, key, key));
            }

            con.shutdown();
        } catch (Exception e) {
            this.logger.throwing(e);
        }
        // Kept outside the first try so that any Exception from the stop still lets the channel
        // count this worker as finished.
        try {
            this.channel.endProcess();
        } catch (Exception e) {
            this.logger.throwing(e);
        }
    }
}
