/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid) {
        super(uuid);
    }
}
