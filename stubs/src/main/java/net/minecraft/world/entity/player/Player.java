/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player(UUID uuid) {
        super(uuid);
    }
}
