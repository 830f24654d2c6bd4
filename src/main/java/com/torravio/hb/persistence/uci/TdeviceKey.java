/*
 * Key of a device: channel plus device code. equals and hashCode use both fields, so the same
 * device code under two channels gives two distinct keys.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Llave de un dispositivo: canal y dispositivo.
 */
@Embeddable
public class TdeviceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ccanal;

    private String cdispositivo;

    /**
     * Hibernate needs this no-argument constructor to build keys from rows.
     */
    public TdeviceKey() {
    }

    public TdeviceKey(String pCcanal, String pCdispositivo) {
        this.ccanal = pCcanal;
        this.cdispositivo = pCdispositivo;
    }

    public String getCcanal() {
        return this.ccanal;
    }

    public String getCdispositivo() {
        return this.cdispositivo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TdeviceKey)) {
            return false;
        }
        TdeviceKey k = (TdeviceKey) o;
        // A null field equals only another null in the same field.
        return Objects.equals(this.ccanal, k.ccanal) && Objects.equals(this.cdispositivo, k.cdispositivo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ccanal, this.cdispositivo);
    }
}
