package com.torravio.uci.server.manager;

/**
 *
 * Enumeracion que establece los tipos de eventos de un dispositivo
 *
 */
public enum DeviceEventTypes {

    CONNECT ("C"),
    DISCONNECT ("D"), 
    INIT ("I"),
    FINISH ("F"),
    ERROR ("E"),;
    
    /**
     * The one-letter code is what saveEvent stores as the event type of a Teventdevice row.
     */
    private String code;
    
    DeviceEventTypes(String pCode) {
        code = pCode;
    }
    
    public String getCode() {
        return code;
    }
}
