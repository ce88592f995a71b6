package com.calnera.jdl;

/**
 * Stand-in for a database kernel interface that the kernel's declarations name, which cannot be had
 * here: a declaration only.
 */
public interface bosAttributeType {
}
