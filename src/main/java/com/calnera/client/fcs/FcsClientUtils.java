/*
 * Looks up the constructors of the zstd input and output stream classes once, when the class
 * loads; each getter returns its constructor, or null when it could not be found.
 */
package com.calnera.client.fcs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

/**
 * Optional zstd streams, found by reflection; null when the library is absent.
 */
public class FcsClientUtils {
	private static final Constructor<?> zstdinctor = find("com.github.luben.zstd.ZstdInputStream", InputStream.class);
	private static final Constructor<?> zstdoutctor = find("com.github.luben.zstd.ZstdOutputStream", OutputStream.class);

	private static Constructor<?> find(String className, Class<?> arg) {
		try {
			return Class.forName(className).getConstructor(arg);
		} catch (Throwable t) {
			// Catching any Throwable covers missing classes and linkage errors alike, so class
			// loading never fails here.
			return null;
		}
	}

	public static Constructor<?> getZstdinctor() {
		return zstdinctor;
	}

	public static Constructor<?> getZstdoutctor() {
		return zstdoutctor;
	}
}
