package com.ixbefen.sat.comunica;

/**
 * A way to reach the SAT. The channel adds its own framing to the command text.
 */
public interface Canal {
    /**
     * Sends one SAT command and waits for its reply.
     * @param envio the pipe-separated command text
     * @param idRequisicao the session number of the command
     * @return the pipe-separated reply, or null when none came
     */
    String envia(String envio, int idRequisicao);
}
