/* Stand-in for NeoForge, which no registry serves: only the members this project calls. */
package net.neoforged.bus.api;

public abstract class Event {
}
