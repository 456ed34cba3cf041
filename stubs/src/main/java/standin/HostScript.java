/* Part of the stand-in hosts, not of any real API: reads the action lines that drive a host. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One action a line, until end of input:
 * <pre>
 * join NAME LOCALE [IP]      locale NAME LOCALE        chat NAME TEXT
 * command NAME TEXT          sign NAME LINE|LINE|...   book NAME TITLE|PAGE|...
 * rename NAME TEXT           nametag NAME TEXT         op NAME
 * quit NAME                  console COMMAND           wait TICKS
 * </pre>
 * A host without a way to take an action says so; the server runs one tick after each line.
 */
public final class HostScript {
    public interface Actions {
        void join(String name, String locale, String address);

        void locale(String name, String locale);

        void chat(String name, String text);

        void command(String name, String text);

        void sign(String name, List<String> lines);

        void book(String name, String title, List<String> pages);

        void rename(String name, String text);

        void nametag(String name, String text);

        void op(String name);

        void quit(String name);

        void console(String command);

        void tick();
    }

    private HostScript() {
    }

    public static void run(Actions actions, PrintStream out) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (!line.isBlank()) {
                try {
                    perform(actions, line.strip());
                } catch (RuntimeException exception) {
                    out.println("error in '" + line + "': " + exception);
                }
                tickAndWait(actions, 1);
            }
        }
    }

    /**
     * Runs ticks at the server's pace of 20 a second.
     */
    public static void tickAndWait(Actions actions, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            actions.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static void perform(Actions actions, String line) {
        String[] parts = line.split(" ", 2);
        String verb = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        if ("console".equals(verb)) {
            actions.console(rest);
            return;
        }
        if ("wait".equals(verb)) {
            tickAndWait(actions, Integer.parseInt(rest.trim()));
            return;
        }
        String[] nameAndText = rest.split(" ", 2);
        String name = nameAndText[0];
        String text = nameAndText.length > 1 ? nameAndText[1] : "";
        switch (verb) {
            case "join": {
                String[] words = text.split(" ");
                actions.join(name, words[0], words.length > 1 ? words[1] : "127.0.0.1");
                break;
            }
            case "locale":
                actions.locale(name, text);
                break;
            case "chat":
                actions.chat(name, text);
                break;
            case "command":
                actions.command(name, text);
                break;
            case "sign":
                actions.sign(name, Arrays.asList(text.split("\\|", -1)));
                break;
            case "book": {
                List<String> titleAndPages = Arrays.asList(text.split("\\|", -1));
                actions.book(name, titleAndPages.get(0), titleAndPages.subList(1, titleAndPages.size()));
                break;
            }
            case "rename":
                actions.rename(name, text);
                break;
            case "nametag":
                actions.nametag(name, text);
                break;
            case "op":
                actions.op(name);
                break;
            case "quit":
                actions.quit(name);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + verb);
        }
    }
}
