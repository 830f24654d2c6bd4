/*
 * Row of tservidoraplicacion: the server code as id and its online flag enlinea, kept as a string.
 */
package com.torravio.hb.persistence.uci;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Servidor de aplicacion UCI y su estado en linea.
 */
@Entity
@Table(name = "tservidoraplicacion")
public class Tapplicationserver {

    @Id
    private String cservidoraplicacion;

    private String enlinea;

    public String getEnlinea() {
        return this.enlinea;
    }

    public void setEnlinea(String pEnlinea) {
        this.enlinea = pEnlinea;
    }
}
