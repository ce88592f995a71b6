package com.calnera.jdl;

/**
 * Stand-in for the database kernel's base of its remote interfaces, which cannot be had here.
 */
public interface bosErrorObject {
}
