package com.torravio.uci.server.test;

/**
 *
 * Prueba los distintos componentes de comunicación entre UCI y los canales e
 * infraestructura.
 */
public interface Tester {

    /**
     *
     * Realiza El test especifico
     * @param pParam parámetros de configuración
     * @return true si pudo realizar la prueba con éxito o false en caso contrario o una Exception si hubo un error
     * @throws java.lang.Exception
     */
    public boolean test(String pParam) throws Exception;

}
