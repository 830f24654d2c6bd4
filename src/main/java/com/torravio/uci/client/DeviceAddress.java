/*
 * Serializable value that says where a device sits: its channel and device, the device that
 * receives its responses, the server that serves it, and its grouping. All fields are final and
 * set only in the constructor.
 */
package com.torravio.uci.client;

import java.io.Serializable;

/**
 * Direccion de un dispositivo en el bus: canal, dispositivo, dispositivo de respuesta, servidor
 * que lo atiende y agrupamiento.
 */
public class DeviceAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String channel;

    private final String device;

    /**
     * May differ from device, for example when replies go to another device.
     */
    private final String responseDevice;

    private final String server;

    private final String grouping;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public DeviceAddress(String pChannel, String pDevice, String pResponseDevice, String pServer, String pGrouping) {
        this.channel = pChannel;
        this.device = pDevice;
        this.responseDevice = pResponseDevice;
        this.server = pServer;
        this.grouping = pGrouping;
    }

    /**
     * There is no equals or hashCode, so two addresses with equal fields are still different map
     * keys.
     */
    public String getChannel() {
        return this.channel;
    }

    public String getDevice() {
        return this.device;
    }

    public String getResponseDevice() {
        return this.responseDevice;
    }

    public String getServer() {
        return this.server;
    }

    public String getGrouping() {
        return this.grouping;
    }
}
