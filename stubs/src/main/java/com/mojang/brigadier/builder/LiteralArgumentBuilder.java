/* Stand-in for Brigadier, which no registry serves: only the members this project calls. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * One literal word of a command, with who may use it, what it runs and the words after it.
 */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> value) {
        requirement = value;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> value) {
        command = value;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<LiteralArgumentBuilder<S>> getChildren() {
        return children;
    }
}
