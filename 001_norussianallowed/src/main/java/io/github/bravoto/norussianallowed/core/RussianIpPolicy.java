/*
 * Captures the enabled flag and the parsed allowlist networks from the config. isBlocked returns
 * false when the policy is disabled, the address is null, or the address falls in any allowlisted
 * network; otherwise it returns the shared range database's answer.
 */
package io.github.bravoto.norussianallowed.core;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable IP-address policy snapshot.
 */
final class RussianIpPolicy {
    private final boolean enabled;
    private final List<IpNetwork> allowlist;

    RussianIpPolicy(PluginConfig.IpBlocking config) {
        this.enabled = config.enabled();
        List<IpNetwork> networks = new ArrayList<>();
        for (String value : config.allowlist()) {
            try {
                // Entries are expected to have passed validation already, so a ConfigException
                // here becomes an unchecked IllegalArgumentException.
                networks.add(IpNetwork.parse(value));
            } catch (ConfigException exception) {
                throw new IllegalArgumentException(
                        "A validated IP allowlist entry could not be parsed", exception);
            }
        }
        this.allowlist = java.util.Collections.unmodifiableList(networks);
        // Touching instance() makes a broken database fail while the policy is built, not on the
        // first lookup.
        if (enabled) {
            // Load the database eagerly when the policy is created.
            RussianIpDatabase.instance();
        }
    }

    boolean isBlocked(InetAddress address) {
        if (!enabled || address == null) {
            return false;
        }
        for (IpNetwork network : allowlist) {
            if (network.contains(address)) {
                return false;
            }
        }
        return RussianIpDatabase.instance().contains(address);
    }
}
