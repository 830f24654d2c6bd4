/*
 * Key of a device event. Because the event timestamp is part of the key, events of one device at
 * different times are separate rows.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Llave de un evento: canal, fecha del evento y dispositivo.
 */
@Embeddable
public class TeventdeviceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ccanal;

    private Timestamp fevento;

    private String cdispositivo;

    public TeventdeviceKey() {
    }

    public TeventdeviceKey(String pCcanal, Timestamp pFevento, String pCdispositivo) {
        this.ccanal = pCcanal;
        this.fevento = pFevento;
        this.cdispositivo = pCdispositivo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TeventdeviceKey)) {
            return false;
        }
        TeventdeviceKey k = (TeventdeviceKey) o;
        // Two events of the same channel and device with equal timestamps, down to nanoseconds,
        // are the same key and would collide.
        return Objects.equals(this.ccanal, k.ccanal) && Objects.equals(this.fevento, k.fevento)
                && Objects.equals(this.cdispositivo, k.cdispositivo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ccanal, this.fevento, this.cdispositivo);
    }
}
