/*
 * Mixin accessor that lets other mixins read field_12777 of class_2803 by casting a packet to this
 * interface.
 */
package io.github.bravoto.norussianallowed.minecraft.v1_16_5.mixin;

import net.minecraft.class_2803;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2803.class)
interface ClientInformationPacketAccessor {
    @Accessor("field_12777")
    String noRussianAllowed$getLanguage();
}
