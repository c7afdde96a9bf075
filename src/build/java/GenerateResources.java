import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Build-time generator of the game's binary resources (run by Maven in the generate-resources phase
 * through the JDK's single-file launcher): {@code java src/build/java/GenerateResources.java OUT_DIR DATA_DIR}.
 * Placeholder: it only makes OUT_DIR; the real generator writes the game data from DATA_DIR into it.
 * Keep it one file (the single-file launcher compiles only this file).
 */
public class GenerateResources {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java GenerateResources.java OUT_DIR DATA_DIR");
            System.exit(2);
        }
        Path out = Files.createDirectories(Path.of(args[0]));
        Path data = Path.of(args[1]);
        System.out.println("GenerateResources: " + data + " -> " + out + " (placeholder, nothing generated yet)");
    }
}
