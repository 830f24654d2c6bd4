/*
 * Maps one tcanales row, a channel's description, keyed by language, channel code and end date.
 * The class only has getters.
 */
package com.torravio.hb.persistence.gene;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Canal de atencion.
 */
@Entity
@Table(name = "tcanales")
public class Tchannels {

    @EmbeddedId
    private TchannelsKey pk;

    private String descripcion;

    public TchannelsKey getPk() {
        return this.pk;
    }

    public String getDescripcion() {
        return this.descripcion;
    }
}
