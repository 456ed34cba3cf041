package io.github.bravoto.norussianallowed.core;

/**
 * The kind of input or access check that produced a violation.
 */
public enum ActionType {
    CHAT("chat"),
    COMMAND("command"),
    SIGN("sign"),
    BOOK("book"),
    ITEM_RENAME("rename"),
    ENTITY_NAME("nametag"),
    LOCALE("locale"),
    IP_COUNTRY("ip");

    private final String id;

    ActionType(String id) {
        this.id = id;
    }

    /**
     * Short lower-case word shown by the {action} placeholder and the metrics chart.
     */
    public String id() {
        return id;
    }
}
