/*
 * Audit row for one channel transaction: the request as received, the channel, the device and the
 * identifier, plus the response once it is set. The id comes from a database identity column, so
 * it stays null until the row is inserted.
 */
package com.torravio.hb.persistence.gene.channel;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Transaccion procesada por un canal: la solicitud y su respuesta.
 */
@Entity
@Table(name = "ttransaccionescanal")
public class Tchanneltransactions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long stransaccion;

    private String ccanal;

    private String cdispositivo;

    private String identificador;

    private String solicitud;

    private String respuesta;

    private Timestamp freal;

    public Tchanneltransactions() {
    }

    public Tchanneltransactions(String pCcanal, String pCdispositivo, String pIdentificador, String pSolicitud) {
        this.ccanal = pCcanal;
        this.cdispositivo = pCdispositivo;
        this.identificador = pIdentificador;
        this.solicitud = pSolicitud;
        // freal comes from the JVM clock at construction, not from the database clock that
        // ApplicationDates.getDBTimestamp reads.
        this.freal = new Timestamp(System.currentTimeMillis());
    }

    /**
     * The response stays null until set. If it is set after saving, it reaches the table only when
     * the session flushes.
     */
    public void setRespuesta(String pRespuesta) {
        this.respuesta = pRespuesta;
    }
}
