/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.network.protocol.common;

import net.minecraft.server.level.ClientInformation;

public record ServerboundClientInformationPacket(ClientInformation information) {
}
