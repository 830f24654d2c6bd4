package com.torravio.uci.client;

import com.torravio.hb.persistence.gene.channel.Tchanneltransactions;

/**
 * Mensaje de un canal, tal como lo entiende su modulo de procesamiento.
 */
public interface Message {

    /**
     * @return la transaccion del canal a auditar, o null si no hay
     */
    Tchanneltransactions getTransactionData();
}
