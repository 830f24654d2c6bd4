/*
 * Sends a request through MessageSender to a device whose data is read from the database, then
 * waits for the reply; the test passes only when the reply's second "|" field is "0000".
 */
package com.torravio.uci.server.test;

import com.torravio.hb.persistence.uci.Tdevice;
import com.torravio.uci.client.DeviceAddress;
import com.torravio.uci.common.UCIException;
import com.torravio.uci.server.manager.DataAccess;
import com.torravio.uci.server.sender.MessageSender;
import com.torravio.uci.server.sender.SendType;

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
        // StringTokenizer drops empty tokens, so "A##B#C" yields three tokens and is rejected by
        // the size check.
        StringTokenizer st = new StringTokenizer(pParam, "#");
        List<String> l = new ArrayList<String>();
        while (st.hasMoreElements()) {
            l.add((String) st.nextElement());
        }
        if (l.size() != 4) {
            throw (new UCIException("8107", "El test se encuentra mal configurado"));
        }
        // canal#dispositivo#texto#segundos de espera: se envia ID|texto y se espera ID|codigo|texto
        DataAccess da = new DataAccess();
        Tdevice device = da.getDeviceData(l.get(0), l.get(1));
        da.close();
        DeviceAddress address = new DeviceAddress(l.get(0), l.get(1), null, device.getCservidoraplicacion(),
                device.getAgrupamiento());
        // The "T"-prefixed millisecond time is the message id, and the message is sent as
        // "id|text".
        String id = "T" + System.currentTimeMillis();
        MessageSender ms = new MessageSender(id + "|" + l.get(2), id, address, Integer.parseInt(l.get(3)),
                SendType.REQUEST);
        ms.send();
        // The limit of three keeps any "|" inside the reply text; "T1|0000|OK" gives [T1, 0000,
        // OK], while a reply without "|" leaves the code empty and throws with the whole reply as
        // text.
        String[] answer = String.valueOf(ms.receive()).split("\\|", 3);
        String sCodigoRespuesta = answer.length > 1 ? answer[1] : "";
        String sRespuesta = answer[answer.length - 1];
        if (sCodigoRespuesta.compareTo("0000") == 0) {
            return (true);
        } else {
            throw (new Exception(sRespuesta));
        }
    }

}
