/*
 * Stand-in for the Nethermoor game client, which is an outside program and is not part of this
 * project. The launcher starts it from an instance slot; it only reports what it was given (its
 * arguments, the four properties the launcher sets, its working folder and the files in its cache)
 * and exits 0, so a local try shows that the launcher installed and started a release.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

public final class Client {
	public static void main(String[] args) throws IOException {
		System.out.println("Client stand-in started with arguments " + Arrays.toString(args));
		for (String name : Arrays.asList("user.home", "nethermoor.cache", "nethermoor.server", "nethermoor.port"))
			System.out.println(name + "=" + System.getProperty(name));
		System.out.println("working folder=" + Path.of("").toAbsolutePath());
		Path cache = Path.of(System.getProperty("nethermoor.cache"));
		try (Stream<Path> files = Files.walk(cache)) {
			files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("cache file " + cache.relativize(file)));
		}
	}
}
