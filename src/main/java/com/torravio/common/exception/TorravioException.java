package com.torravio.common.exception;

/**
 * Error de la infraestructura comun con su codigo (por ejemplo HB002: no hay sesion en el hilo).
 */
public class TorravioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String pCode, String pMessage) {
        super(pMessage);
        this.code = pCode;
    }

    public TorravioException(String pCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        this.code = pCode;
    }

    public String getCode() {
        return this.code;
    }
}
