/*
 * Keeps one Hibernate session per thread and routes transaction and persistence calls through it.
 * A thread must call setSession before anything else. Every operation except closeSession goes
 * through getSession, which throws TorravioException HB002 when the thread has no session.
 * closeSession closes the session but leaves the reference in the thread-local, so call setSession
 * again to replace it.
 */
package com.torravio.common;

import com.torravio.common.exception.TorravioException;

import java.io.Serializable;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Sesion de Hibernate del hilo y las operaciones sobre ella.
 */
public final class Helper {

    /**
     * Being a ThreadLocal, each thread sees only the session it set itself, and threads never
     * share one through this field.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private Helper() {
    }

    /**
     * @throws TorravioException HB002 cuando el hilo no tiene sesion
     */
    public static Session getSession() {
        Session s = SESSION.get();
        if (s == null) {
            throw new TorravioException("HB002", "No existe una sesion de base de datos para el hilo");
        }
        return s;
    }

    public static void setSession(Session pSession) {
        SESSION.set(pSession);
    }

    public static void beginTransaction() {
        getSession().beginTransaction();
    }

    public static void commitTransaction() {
        getSession().getTransaction().commit();
    }

    /**
     * Rolls back only while the transaction is active, so calling this after a commit or a
     * rollback does nothing instead of raising.
     */
    public static void rollbackTransaction() {
        Transaction t = getSession().getTransaction();
        if (t.isActive()) {
            t.rollback();
        }
    }

    public static void closeSession() {
        Session s = SESSION.get();
        // Null and already closed sessions are skipped, so calling this twice, or on a thread that
        // never set a session, is harmless.
        if ((s != null) && s.isOpen()) {
            s.close();
        }
    }

    /**
     * Session.get returns null when no row has that key, so callers must handle null.
     */
    public static Object getBean(Class<?> pClass, Serializable pKey) {
        return getSession().get(pClass, pKey);
    }

    public static void save(Object pBean) {
        getSession().save(pBean);
    }

    public static void saveOrUpdate(Object pBean) {
        getSession().saveOrUpdate(pBean);
    }

    public static void delete(Object pBean) {
        getSession().delete(pBean);
    }

    public static SQLQuery createSQLQuery(String pSql) {
        return getSession().createSQLQuery(pSql);
    }
}
