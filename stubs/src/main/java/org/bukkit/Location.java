/* Stand-in for the Bukkit API, which no registry serves: only the members this project and bStats call. */
package org.bukkit;

public final class Location implements Cloneable {
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Location clone() {
        return new Location(x, y, z);
    }
}
