package com.calnera.client.fcs;

/**
 * Root of the constant interfaces shared by the FCS tools.
 */
public interface Tags {
}
