/*
 * Holds one device's configuration (connector class name, parameters, type, grouping, init flag)
 * together with the Controlador that runs it. Channel fills it either through the constructor from
 * DataAccess rows or through reload(), then a Starter or Channel attaches a connector. Services
 * are found and ordered by device code.
 */
package com.torravio.uci.server.services;

import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.uci.server.Controlador;
import com.torravio.uci.server.manager.DataAccess;

public class Service implements Comparable {

    private String channel;

    private String dispositivo;

    private String className;

    private String parameters;

    private String type;

    private String init = "1";

    private String grouping;

    private Controlador connector;

    public Service(String pClassName, Controlador pConnector,
            String pParameters, String pChannel, String pDispositivo,
            String pType) {
        super();
        this.className = pClassName;
        this.connector = pConnector;
        this.parameters = pParameters;
        this.channel = pChannel;
        this.dispositivo = pDispositivo;
        this.type = pType;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Loads and initializes the class through this class's loader and creates a new connector with
     * its no-argument constructor, replacing any existing one. A class that is missing, cannot be
     * instantiated or is not a Controlador makes this throw.
     */
    public void setClassName(String className) throws Exception {
        this.className = className;
        this.connector = (Controlador) Class.forName(className, true,
                this.getClass().getClassLoader())
                .newInstance();
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Passes the current type to the connector, so the type must be set before this call for the
     * connector to receive it.
     */
    public void setConnector(Controlador connector) {
        this.connector = connector;
        this.connector.setType(type);
    }

    public Controlador getConnector() {
        return this.connector;
    }

    public void setDispositivo(String dispositivo) {
        this.dispositivo = dispositivo;
    }

    public String getDispositivo() {
        return this.dispositivo;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParameters() {
        return this.parameters;
    }

    /**
     * Recarga el objeto de servicio desde la base de datos
     * @throws Exception
     */
    public void reload() throws Exception {
        Object[] data = new DataAccess().getServiceDetail(this.channel, dispositivo);

        Tdevice device = (Tdevice) data[0];

        this.className = (String) data[1];
        this.parameters = device.getParametros();
        this.type = device.getTipodispositivo();
        this.grouping = device.getAgrupamiento();
        this.init = device.getIniciar();
    }

    /**
     * Orders by device code. Any object that is not a Service makes the cast throw
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Service s = (Service) o;

        return this.dispositivo.compareTo(s.getDispositivo());
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public String getGrouping() {
        return this.grouping;
    }

    /**
     * A null flag becomes "1", the value for which Starter builds and starts the real connector;
     * any other value gives a placeholder connector.
     */
    public void setInit(String pInit) {
        this.init = (pInit == null) ? "1" : pInit;
    }

    public String getInit() {
        return this.init;
    }

    @Override
    public String toString() {
        return "Service[" + this.dispositivo + "]";
    }
}
