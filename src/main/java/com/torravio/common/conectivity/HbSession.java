package com.torravio.common.conectivity;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Fabrica de sesiones de Hibernate del proceso, armada con hibernate.cfg.xml.
 */
public final class HbSession {

    private static HbSession instance = null;

    private final SessionFactory factory;

    private HbSession() {
        this.factory = new Configuration().configure().buildSessionFactory();
    }

    /**
     * @param pReload arma de nuevo la fabrica
     * @param pLibPath carpeta de librerias de la aplicacion; las clases mapeadas se leen del classpath
     */
    public static synchronized HbSession getInstance(boolean pReload, String pLibPath) {
        if (pReload && (instance != null)) {
            instance.factory.close();
            instance = null;
        }
        return getInstance();
    }

    public static synchronized HbSession getInstance() {
        if (instance == null) {
            instance = new HbSession();
        }
        return instance;
    }

    public Session openSession() {
        return this.factory.openSession();
    }
}
