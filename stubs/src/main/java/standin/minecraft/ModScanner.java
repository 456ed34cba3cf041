/* Part of the stand-in hosts, not of any real API: finds and constructs a loader's @Mod classes. */
package standin.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * As a loader does: each descriptor (META-INF/mods.toml or neoforge.mods.toml) on the class path
 * names its mod ids, and the classes beside it whose @Mod annotation carries one of those ids are
 * constructed, with the loading context where the constructor asks for it.
 */
public final class ModScanner {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private ModScanner() {
    }

    public static List<Object> construct(String descriptor, BiPredicate<Class<?>, List<String>> isMod,
            Object context) throws Exception {
        ClassLoader loader = ModScanner.class.getClassLoader();
        List<Object> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(descriptor))) {
            List<String> modIds = new ArrayList<>();
            try (InputStream input = url.openStream()) {
                Matcher matcher = MOD_ID.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    modIds.add(matcher.group(1));
                }
            }
            for (String className : classNames(url, descriptor)) {
                Class<?> type = Class.forName(className, false, loader);
                if (isMod.test(type, modIds)) {
                    mods.add(newInstance(type, context));
                }
            }
        }
        return mods;
    }

    private static Object newInstance(Class<?> type, Object context) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(context)) {
                return constructor.newInstance(context);
            }
        }
        return type.getConstructor().newInstance();
    }

    /**
     * The classes of the jar or folder that holds the descriptor.
     */
    private static List<String> classNames(URL descriptorUrl, String descriptor)
            throws IOException, URISyntaxException {
        List<String> entries = new ArrayList<>();
        if ("jar".equals(descriptorUrl.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) descriptorUrl.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().forEach(entry -> entries.add(entry.getName()));
            }
        } else {
            Path root = Path.of(descriptorUrl.toURI());
            for (int level = 0; level < descriptor.split("/").length; level++) {
                root = root.getParent();
            }
            Path base = root;
            try (Stream<Path> files = Files.walk(base)) {
                files.forEach(file -> entries.add(base.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<String> classes = new ArrayList<>();
        for (String entry : entries) {
            // module-info and package-info are not classes to load.
            if (entry.endsWith(".class") && !entry.contains("-")) {
                classes.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
            }
        }
        return classes;
    }
}
