/*
 * One tdispositivos row per channel device: the controller type, the device type, a parameters
 * string, the grouping, and the string flags iniciar, exclusiva and enlinea, plus the server the
 * device is assigned to. Only enlinea and cservidoraplicacion have setters, so those are the
 * fields code can change on a loaded device.
 */
package com.torravio.hb.persistence.uci;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Dispositivo de un canal: su controlador, parametros, agrupamiento y estado en linea.
 */
@Entity
@Table(name = "tdispositivos")
public class Tdevice {

    @EmbeddedId
    private TdeviceKey pk;

    /**
     * Matches the ctipocontrolador code in the Tcontrollertype key.
     */
    private String ctipocontrolador;

    private String tipodispositivo;

    private String parametros;

    private String agrupamiento;

    private String iniciar;

    private String exclusiva;

    private String enlinea;

    private String cservidoraplicacion;

    public TdeviceKey getPk() {
        return this.pk;
    }

    public String getCtipocontrolador() {
        return this.ctipocontrolador;
    }

    public String getTipodispositivo() {
        return this.tipodispositivo;
    }

    public String getParametros() {
        return this.parametros;
    }

    public String getAgrupamiento() {
        return this.agrupamiento;
    }

    public String getIniciar() {
        return this.iniciar;
    }

    public String getExclusiva() {
        return this.exclusiva;
    }

    public String getEnlinea() {
        return this.enlinea;
    }

    /**
     * On a managed entity, the change is written at the next flush.
     */
    public void setEnlinea(String pEnlinea) {
        this.enlinea = pEnlinea;
    }

    public String getCservidoraplicacion() {
        return this.cservidoraplicacion;
    }

    /**
     * Reassigns the device to another application server, also written on flush.
     */
    public void setCservidoraplicacion(String pServer) {
        this.cservidoraplicacion = pServer;
    }
}
