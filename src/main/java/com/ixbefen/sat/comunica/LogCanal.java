package com.ixbefen.sat.comunica;

/**
 * Receives the log messages of a channel.
 */
public interface LogCanal {
    void Loga(String tag, String msg);
}
