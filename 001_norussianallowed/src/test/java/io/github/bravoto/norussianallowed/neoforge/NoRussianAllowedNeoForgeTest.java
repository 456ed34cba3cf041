/*
 * Runs every check inherited from LoaderHostTest against a host that NeoForgeHost starts in the
 * given game directory, printing to the given stream.
 */
package io.github.bravoto.norussianallowed.neoforge;

import io.github.bravoto.norussianallowed.minecraft.LoaderHostTest;

import java.io.PrintStream;
import java.nio.file.Path;

import standin.minecraft.MinecraftHost;
import standin.neoforge.NeoForgeHost;

class NoRussianAllowedNeoForgeTest extends LoaderHostTest {
    @Override
    protected MinecraftHost start(Path directory, PrintStream out) throws Exception {
        return NeoForgeHost.start(directory, out);
    }
}
