/*
 * Builds one HQL query on the given session, binds named parameters and runs it. Call setSentence
 * first, then the setters, then getList or getObject. Each setSentence replaces the previous query
 * along with its bindings.
 */
package com.torravio.common.hb;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Arma y ejecuta una sentencia HQL con parametros nombrados.
 */
public class UtilHB {

    private final Session session;

    private Query<?> query;

    public UtilHB(Session pSession) {
        this.session = pSession;
    }

    public void setSentence(String pHql) {
        this.query = this.session.createQuery(pHql);
    }

    public void setString(String pName, String pValue) {
        this.query.setParameter(pName, pValue);
    }

    public void setTimestamp(String pName, Timestamp pValue) {
        this.query.setParameter(pName, pValue);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList() {
        // The cast is unchecked, so T must match what the HQL selects or the failure shows up
        // later where elements are read.
        return (List<T>) this.query.list();
    }

    public Object getObject() {
        return this.query.uniqueResult();
    }
}
