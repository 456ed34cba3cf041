/* Stand-in for Minecraft, which no registry serves: only the members this project calls. */
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
