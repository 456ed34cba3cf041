/*
 * Fills {player}, {uuid} and {action} in a configured console command, so "kick {player}" becomes
 * "kick Olena"; a blank template renders as the empty string.
 */
package io.github.bravoto.norussianallowed.core;

/**
 * Renders the console command configured for a violation.
 */
final class CommandRenderer {
    private CommandRenderer() {
    }

    static String render(String template, Violation violation) {
        if (CoreStrings.isBlank(template)) {
            return "";
        }
        return template
                .replace("{player}", violation.player().name())
                .replace("{uuid}", violation.player().uuid().toString())
                .replace("{action}", violation.action().id());
    }
}
