/*
 * Key of a device's availability on a server: channel, device and application server. The same
 * device can therefore have one availability row per server.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Llave de la disponibilidad de un dispositivo FIT en un servidor.
 */
@Embeddable
public class TfitdeviceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ccanal;

    private String cdispositivo;

    private String cservidoraplicacion;

    public TfitdeviceKey() {
    }

    /**
     * All three parts are needed to address one row, since any two of them can repeat across rows.
     */
    public TfitdeviceKey(String pCcanal, String pCdispositivo, String pServer) {
        this.ccanal = pCcanal;
        this.cdispositivo = pCdispositivo;
        this.cservidoraplicacion = pServer;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TfitdeviceKey)) {
            return false;
        }
        TfitdeviceKey k = (TfitdeviceKey) o;
        // Equality needs all three fields to match. Null matches only null.
        return Objects.equals(this.ccanal, k.ccanal) && Objects.equals(this.cdispositivo, k.cdispositivo)
                && Objects.equals(this.cservidoraplicacion, k.cservidoraplicacion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ccanal, this.cdispositivo, this.cservidoraplicacion);
    }
}
