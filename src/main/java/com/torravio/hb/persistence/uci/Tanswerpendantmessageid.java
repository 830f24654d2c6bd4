/*
 * Row of tmensajespendientesrespuestaid: the identifier of a sent message that awaits a response,
 * the application server handling it, and when it was entered.
 */
package com.torravio.hb.persistence.uci;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Identificador de un mensaje enviado que espera respuesta.
 */
@Entity
@Table(name = "tmensajespendientesrespuestaid")
public class Tanswerpendantmessageid {

    /**
     * The Java field pk is stored in the column identificador.
     */
    @Id
    @Column(name = "identificador")
    private String pk;

    private String cservidoraplicacion;

    private Timestamp ingreso;

    public Tanswerpendantmessageid() {
    }

    public Tanswerpendantmessageid(String pPk) {
        this.pk = pPk;
    }

    public String getPk() {
        return this.pk;
    }

    public void setCservidoraplicacion(String pServer) {
        this.cservidoraplicacion = pServer;
    }

    public void setIngreso(Timestamp pIngreso) {
        this.ingreso = pIngreso;
    }
}
