package com.torravio.common;

import java.sql.Timestamp;

import org.hibernate.Session;

/**
 * Fechas de vigencia comunes.
 */
public final class ApplicationDates {

    /** Fecha hasta de los registros vigentes */
    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    private ApplicationDates() {
    }

    public static Timestamp getDBTimestamp(Session pSession) {
        return (Timestamp) pSession.createNativeQuery("select localtimestamp").uniqueResult();
    }
}
