/* Stand-in for Brigadier, which no registry serves: only the members this project calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the registered literals word by word; a word the source may not use counts as unknown.
 */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) {
        List<LiteralArgumentBuilder<S>> candidates = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = find(candidates, word, source);
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    private LiteralArgumentBuilder<S> find(List<LiteralArgumentBuilder<S>> nodes, String word, S source) {
        for (LiteralArgumentBuilder<S> node : nodes) {
            if (node.getLiteral().equals(word) && node.getRequirement().test(source)) {
                return node;
            }
        }
        return null;
    }
}
