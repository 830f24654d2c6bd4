/*
 * Composite key of a channel row: language, channel and end-of-validity timestamp. equals and
 * hashCode cover all three fields, which Hibernate needs to identify embedded ids and to cache
 * them.
 */
package com.torravio.hb.persistence.gene;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Llave de un canal: idioma, canal y fecha hasta.
 */
@Embeddable
public class TchannelsKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cidioma;

    private String ccanal;

    private Timestamp fhasta;

    /**
     * Hibernate needs this no-argument constructor to build keys it reads.
     */
    public TchannelsKey() {
    }

    public TchannelsKey(String pCidioma, String pCcanal, Timestamp pFhasta) {
        this.cidioma = pCidioma;
        this.ccanal = pCcanal;
        this.fhasta = pFhasta;
    }

    public String getCcanal() {
        return this.ccanal;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TchannelsKey)) {
            return false;
        }
        TchannelsKey k = (TchannelsKey) o;
        // Objects.equals counts two null fields as equal. Timestamp equality also compares
        // nanoseconds, so end dates that differ only in fractions are different keys.
        return Objects.equals(this.cidioma, k.cidioma) && Objects.equals(this.ccanal, k.ccanal)
                && Objects.equals(this.fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.cidioma, this.ccanal, this.fhasta);
    }
}
