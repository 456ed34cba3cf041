/* Stand-in Bukkit server, not a real one: it does the host's part for the plug-in and no more. */
package standin.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import standin.HostScript;

/**
 * Starts a stand-in server in run/bukkit/, loads the plug-in jar given as the argument the way a
 * server does, then takes the action lines of HostScript from standard input.
 */
public final class BukkitHost {
    private BukkitHost() {
    }

    public static void main(String[] arguments) throws Exception {
        File jar = new File(arguments[0]);
        StandinServer server = new StandinServer(new File("run/bukkit"), System.out);
        server.disableMetrics();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                BukkitHost.class.getClassLoader())) {
            server.loadPlugin(loader);
            HostScript.run(server, System.out);
            HostScript.tickAndWait(server, 20);
            server.stop();
        }
    }
}
