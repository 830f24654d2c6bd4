package com.torravio.uci.server.sender;

/**
 * Enumeracion de tipo de mensajes que se pueden enviar al bus de comunicaciones
 */
public enum SendType {
    /**
     * These codes travel as the MESSAGE_TYPE property.
     */
    REQUEST ("0"
            ),
    ADVICE ("1"
            ),
    RESPONSE ("2"
            ),
    ROUTE ("3"
            );
    private String code;

    //Constructor del objeto SendType
    private SendType(String pCode
            ) {
        this.code = pCode;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns null when no code matches. A null pCode throws NullPointerException.
     */
    public static SendType getSendTypeByCode(String pCode) throws Exception {
        SendType sendType = null;

        for (SendType obj : SendType.values()) {
            if (obj.code.compareTo(pCode) == 0) {
                sendType = obj;
                break;
            }
        }
        return sendType;
    }
}
