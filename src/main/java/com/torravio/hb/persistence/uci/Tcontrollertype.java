/*
 * Maps a controller type code to the implementing class named in metodo. The row is keyed by type
 * code and end date.
 */
package com.torravio.hb.persistence.uci;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Tipo de controlador: codigo y clase que lo implementa (metodo).
 */
@Entity
@Table(name = "ttipocontrolador")
public class Tcontrollertype {

    /**
     * Key has no constructors or setters, so only Hibernate fills it when it reads rows.
     */
    @EmbeddedId
    private Key pk;

    private String metodo;

    /**
     * Llave: tipo de controlador y fecha hasta.
     */
    @Embeddable
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private String ctipocontrolador;

        private Timestamp fhasta;

        /**
         * Two keys are equal when both the type code and the end date match. Null fields compare
         * equal to null.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return Objects.equals(this.ctipocontrolador, k.ctipocontrolador) && Objects.equals(this.fhasta, k.fhasta);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.ctipocontrolador, this.fhasta);
        }
    }
}
