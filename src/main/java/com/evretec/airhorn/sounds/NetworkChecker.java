/*
 * Scans the network interfaces Java can list and reports whether any non-loopback one is up. It
 * says nothing about whether a server can actually be reached.
 */
package com.evretec.airhorn.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether this device has a network to download from.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * @return true if a network interface other than loopback is up
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there are no interfaces, which counts as
			// no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// No interface can be listed
		}
		return false;
	}
}
