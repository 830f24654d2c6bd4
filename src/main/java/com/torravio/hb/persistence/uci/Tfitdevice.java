package com.torravio.hb.persistence.uci;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Disponibilidad de un dispositivo FIT, FITL o FITS en un servidor.
 */
@Entity
@Table(name = "tdispositivosfit")
public class Tfitdevice {

    @EmbeddedId
    private TfitdeviceKey pk;

    private String disponible;

    public String getDisponible() {
        return this.disponible;
    }

    public void setDisponible(String pDisponible) {
        this.disponible = pDisponible;
    }
}
