/* Stand-in for authlib, which no registry serves: only the members this project calls. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
