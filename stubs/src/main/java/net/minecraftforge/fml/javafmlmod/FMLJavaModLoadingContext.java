/* Stand-in for Forge, which no registry serves: only the members this project calls. */
package net.minecraftforge.fml.javafmlmod;

public final class FMLJavaModLoadingContext {
}
