package com.torravio.common.logger;

/**
 * Nombre del metodo que llamo al metodo que pregunta.
 */
public final class CallerFinder {

    private CallerFinder() {
    }

    public static String getCallerName() {
        // 0 getStackTrace, 1 getCallerName, 2 el metodo que pregunta, 3 quien lo llamo
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (st.length < 4) {
            return "";
        }
        return st[3].getClassName() + "." + st[3].getMethodName();
    }
}
