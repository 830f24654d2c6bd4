/*
 * Thread that brings one service online and registers it with its channel. A service whose
 * connector already runs is skipped. An init flag other than "1" gets a DUMMY_CON placeholder;
 * otherwise the configured class is built through the provider, given grouping and parameters, and
 * started. Any Throwable replaces it with a placeholder carrying DISCONNECT and ERROR events, and
 * the service is still added. endProcess() is always reached so the channel's counter falls.
 */
package com.torravio.uci.server.services;

import com.torravio.uci.client.UCILogger;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.ServiceProvider;
import com.torravio.uci.server.manager.DeviceEventTypes;

import java.text.MessageFormat;

public class Starter extends Thread {

    private Channel channel;

    private Service service;

    private String key;

    private UCILogger logger;

    /**
     * Mensaje de servicio ya iniciado
     */
    private static final String ALREADY_STARTED = "El servicio {0} del canal {1} ya se encuentra iniciado";

    public Starter(Channel pChannel, Service pService, String pKey) {
        super();
        this.channel = pChannel;
        this.service = pService;
        this.key = pKey;
        this.logger = UCILogger.getInstance();
    }

    @Override
    public void run() {
        this.setName("Iniciador/" + this.channel.getName() + "/"
                + this.service.getDispositivo());

        Controlador con = null;

        String className = this.service.getClassName();
        String sChannel = this.service.getChannel();
        String sDispositivo = this.service.getDispositivo();

        try {

            // Returns without adding the service to the channel. Services built by
            // getInitServicesByChannel have a null connector, so this applies only to a service
            // object that already had one.
            if ((this.service.getConnector() != null)
                    && this.service.getConnector().isStarted()) {
                this.logger.warning(MessageFormat.format(
                        Starter.ALREADY_STARTED, this.key, this.channel.getName()));
                return;
            }

            // A null flag is treated like "1". For example, "0" gives a placeholder connector that
            // is never started.
            if ((this.service.getInit() != null)
                    && (this.service.getInit().compareTo("1") != 0)) {
                con = this.channel.getProvider().getConector(
                        ServiceProvider.DUMMY_CON, this.key, sChannel,
                        sDispositivo);
            } else {
                con = this.channel.getProvider().getConector(className,
                        this.key, sChannel, sDispositivo);

                // Grouping and parameters are given to the connector before startup() so that it
                // starts with this device's settings.
                con.setGrouping(this.service.getGrouping());
                con.setParameters(this.service.getParameters());

                if (!con.isStarted()) {
                    con.startup();
                }
            }
            this.service.setConnector(con);
            this.channel.addService(this.service);
        } catch (Throwable e) {
            try {
                this.logger.throwing(e);
                con = this.channel.getProvider().getConector(
                        ServiceProvider.DUMMY_CON, this.key, sChannel,
                        sDispositivo);
                con.addMessage(
                        sDispositivo + " " + e.toString() + ":"
                                + e.getMessage(), DeviceEventTypes.DISCONNECT);
                con.addMessage(
                        sDispositivo + " " + e.toString() + ":"
                                + e.getMessage(), DeviceEventTypes.ERROR);
                this.service.setConnector(con);
                this.channel.addService(this.service);
            } catch (Exception e1) {
                this.logger.throwing(e1);
            }
        } finally {
            // Reached after the normal, already started and fallback paths. Without this call,
            // control() in Channel would keep waiting.
            try {
                this.channel.endProcess();
            } catch (Exception e) {
                this.logger.throwing(e);
            }
        }
    }
}
