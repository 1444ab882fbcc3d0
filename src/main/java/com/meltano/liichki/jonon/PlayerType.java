package com.meltano.liichki.jonon;

/**
 * How tracks are played; STREAM is the default.
 */
public enum PlayerType
{
    STREAM
}
