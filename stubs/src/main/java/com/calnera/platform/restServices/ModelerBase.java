package com.calnera.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the web platform's JAX-RS application base, which cannot be had here. Only the
 * classes that getServices() lists are exposed.
 */
public abstract class ModelerBase extends Application {
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return new LinkedHashSet<Class<?>>(List.of(getServices()));
	}
}
