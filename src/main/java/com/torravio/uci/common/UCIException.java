/*
 * Checked exception carrying a code, unlike the runtime TorravioException, so callers must catch
 * it or declare it.
 */
package com.torravio.uci.common;

/**
 * Error de UCI con su codigo (UCI-0010, PARAM-0014, ...).
 */
public class UCIException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public UCIException(String pCode, String pMessage) {
        super(pMessage);
        this.code = pCode;
    }

    public UCIException(String pCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        this.code = pCode;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // Prefixes the code, giving "UCI-0011 El servicio ..."; the command tests match that form
        // inside replies.
        return this.code + " " + this.getMessage();
    }
}
