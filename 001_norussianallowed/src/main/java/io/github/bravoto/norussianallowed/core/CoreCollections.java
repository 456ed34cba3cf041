package io.github.bravoto.norussianallowed.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class CoreCollections {
    private CoreCollections() {
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the copy.
     */
    static <T> List<T> immutableList(List<T> list, String name) {
        Objects.requireNonNull(list, name);
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
