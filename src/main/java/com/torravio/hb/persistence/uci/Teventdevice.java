/*
 * One event of a device, with its type, the server that recorded it, free-form data and a sequence
 * number. The key and type are set at construction, and the other fields through setters.
 */
package com.torravio.hb.persistence.uci;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Evento de un dispositivo (conexion, desconexion).
 */
@Entity
@Table(name = "teventosdispositivo")
public class Teventdevice {

    @EmbeddedId
    private TeventdeviceKey pk;

    private String tipoevento;

    private String cservidoraplicacion;

    private String datosevento;

    /**
     * As an int, ssecuencia is stored as 0 unless setSsecuencia is called.
     */
    private int ssecuencia;

    public Teventdevice() {
    }

    public Teventdevice(TeventdeviceKey pPk, String pTipoevento) {
        this.pk = pPk;
        this.tipoevento = pTipoevento;
    }

    public void setCservidoraplicacion(String pServer) {
        this.cservidoraplicacion = pServer;
    }

    public void setDatosevento(String pDatos) {
        this.datosevento = pDatos;
    }

    public void setSsecuencia(int pSecuencia) {
        this.ssecuencia = pSecuencia;
    }
}
