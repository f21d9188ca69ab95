/*
 * Wraps a service object in a Binder, so a client bound in the same process can call the service
 * directly.
 */
package com.evretec.airhorn.sounds;

import android.os.Binder;

/**
 * Binder handed to clients of a local service, through which they reach the service.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
