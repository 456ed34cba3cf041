/*
 * Parses a CIDR string into a masked network address and prefix length, then tests addresses
 * against it. parse zeroes every bit past the prefix once, and contains masks a copy of the
 * candidate the same way, so membership becomes a plain comparison of two byte arrays. An address
 * whose byte length differs from the network's never matches.
 */
package io.github.bravoto.norussianallowed.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

final class IpNetwork {
	private final byte[] network;
	private final int prefixLength;

	private IpNetwork(byte[] network, int prefixLength) {
		this.network = network;
		this.prefixLength = prefixLength;
	}

	static IpNetwork parse(String value) throws ConfigException {
		if (value == null) {
			throw new ConfigException("An IP network cannot be null");
		}
		int separator = value.lastIndexOf('/');
		// Using the last slash, this rejects a missing slash, an empty address before it and an
		// empty prefix after it.
		if (separator <= 0 || separator == value.length() - 1) {
			throw new ConfigException("An IP allowlist entry must use CIDR notation: " + value);
		}

		String addressText = value.substring(0, separator);
		byte[] address = parseAddress(addressText);
		int prefix;
		try {
			prefix = Integer.parseInt(value.substring(separator + 1));
		} catch (NumberFormatException exception) {
			throw new ConfigException("An IP allowlist prefix is invalid: " + value, exception);
		}
		// The limit follows the parsed byte length: 32 bits for a 4-byte address, 128 for 16
		// bytes.
		if (prefix < 0 || prefix > address.length * 8) {
			throw new ConfigException("An IP allowlist prefix is outside its address family: " + value);
		}
		byte[] normalized = address.clone();
		mask(normalized, prefix);
		return new IpNetwork(normalized, prefix);
	}

	boolean contains(InetAddress address) {
		byte[] candidate = address.getAddress();
		if (candidate.length != network.length) {
			return false;
		}
		byte[] normalized = candidate.clone();
		mask(normalized, prefixLength);
		return Arrays.equals(network, normalized);
	}

	private static byte[] parseAddress(String value) throws ConfigException {
		if (value.indexOf(':') >= 0) {
			try {
				return InetAddress.getByName(value).getAddress();
			} catch (UnknownHostException exception) {
				throw new ConfigException("An IPv6 allowlist address is invalid: " + value, exception);
			}
		}
		// The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts and then fails on
		// the empty one.
		String[] parts = value.split("\\.", -1);
		if (parts.length != 4) {
			throw new ConfigException("An IPv4 allowlist address is invalid: " + value);
		}
		byte[] result = new byte[4];
		for (int index = 0; index < parts.length; index++) {
			int octet;
			try {
				if (parts[index].isEmpty() || parts[index].length() > 1 && parts[index].charAt(0) == '0') {
					throw new NumberFormatException("non-canonical octet");
				}
				octet = Integer.parseInt(parts[index]);
			} catch (NumberFormatException exception) {
				throw new ConfigException("An IPv4 allowlist address is invalid: " + value, exception);
			}
			if (octet < 0 || octet > 255) {
				throw new ConfigException("An IPv4 allowlist address is invalid: " + value);
			}
			result[index] = (byte) octet;
		}
		return result;
	}

	private static void mask(byte[] address, int prefixLength) {
		int completeBytes = prefixLength / 8;
		int remainingBits = prefixLength % 8;
		if (remainingBits != 0 && completeBytes < address.length) {
			int mask = 0xFF << (8 - remainingBits);
			address[completeBytes] = (byte) (address[completeBytes] & mask);
			completeBytes++;
		}
		Arrays.fill(address, completeBytes, address.length, (byte) 0);
	}

	@Override
	public String toString() {
		try {
			return InetAddress.getByAddress(network).getHostAddress() + '/' + prefixLength;
		} catch (UnknownHostException exception) {
			throw new IllegalStateException("A validated IP network has an invalid address length", exception);
		}
	}
}
