/*
 * Runs every check inherited from LoaderHostTest against a host that ForgeHost starts in the given
 * game directory, printing to the given stream.
 */
package io.github.bravoto.norussianallowed.forge;

import io.github.bravoto.norussianallowed.minecraft.LoaderHostTest;

import java.io.PrintStream;
import java.nio.file.Path;

import standin.forge.ForgeHost;
import standin.minecraft.MinecraftHost;

class NoRussianAllowedForgeTest extends LoaderHostTest {
    @Override
    protected MinecraftHost start(Path directory, PrintStream out) throws Exception {
        return ForgeHost.start(directory, out);
    }
}
