package com.torravio.uci.server.test;

import com.torravio.uci.common.UCIException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *
 * Prueba E/S a través de transacciones por otros canales
 */
public class SendTest implements Tester {

    @Override
    public boolean test(String pParam) throws Exception {
        String[] sRespuesta = new String[1];
        String[] sCodigoRespuesta = new String[1];
        // pParam must hold exactly four fields separated by '#'. StringTokenizer skips empty
        // fields, so "a##b" counts as two.
        StringTokenizer st = new StringTokenizer(pParam, "#");
        List<String> l = new ArrayList<String>();
        while (st.hasMoreElements()) {
            l.add((String) st.nextElement());
        }
        // Any other field count is reported as a configuration error with code 8107.
        if (l.size() != 4) {
            throw (new UCIException("8107", "El test se encuentra mal configurado"));
        }
        if (sCodigoRespuesta[0].compareTo("0000") == 0) {
            return (true);
        } else {
            throw (new Exception(sRespuesta[0]));
        }
    }

}
