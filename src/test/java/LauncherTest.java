/*
 * Runs Launcher against a real HTTP server that serves a site folder ReleaseFixture publishes
 * into, so updates go through download, signature check and install as they would for a player.
 * One test follows an installation across two releases, one feeds it releases that must be
 * refused, and one covers instance slots and the game command. Every test gets its own server and
 * temporary folder, and ReleaseFixture's key pair signs and verifies each manifest.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

class LauncherTest {
	@TempDir
	Path temp;
	/**
	 * Set again before each test by serveTheSite, along with server and base.
	 */
	Path site;
	HttpServer server;
	URI base;

	@BeforeEach
	void serveTheSite() throws IOException {
		site = Files.createDirectories(temp.resolve("site"));
		// Binding the loopback address at port 0 lets the system pick a free port, which
		// getAddress reads back to build the base URI.
		server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), site,
				SimpleFileServer.OutputLevel.NONE);
		server.start();
		base = URI.create("http://localhost:" + server.getAddress().getPort() + "/");
	}

	@AfterEach
	void stopTheSite() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private Launcher.Installation update(Path root) throws Exception {
		// The message sink ignores progress messages, since the tests only check results.
		return Launcher.update(base, ReleaseFixture.PUBLIC_KEY, root, message -> {
		});
	}

	@Test
	void updateInstallsAReleaseAndCarriesPersonalFilesIntoTheNext() throws Exception {
		Properties first = ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "hello", "maps/moor.txt", "moor");
		Path root = temp.resolve("root");
		Launcher.Installation installed = update(root);
		assertEquals(first.getProperty("client.sha256"), ReleaseIO.hash(installed.client));
		// The cache is unpacked into a folder named by the archive's hash under root/caches.
		assertEquals(root.resolve("caches").resolve(first.getProperty("cache.sha256")), installed.cache);
		assertEquals("moor", Files.readString(installed.cache.resolve("maps/moor.txt")));
		// installed.properties keeps the signed form, and verifying it must give back the same
		// manifest that was published.
		assertEquals(first, ReleaseIO.verify(Files.readAllBytes(root.resolve("installed.properties")), ReleaseFixture.PUBLIC_KEY));
		assertEquals("localhost", installed.host);
		// The port comes from the settings ReleaseFixture writes for every release.
		assertEquals(43594, installed.port);

		// A file written into the cache stands for a player's own data, which must survive the
		// next release.
		Files.writeString(installed.cache.resolve("settings.properties"), "volume=3");
		// With no new release on the site, the update keeps the same cache folder.
		Launcher.Installation next = update(root);
		assertEquals(installed.cache, next.cache);
		Properties second = ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "welcome");
		next = update(root);
		assertEquals("welcome", Files.readString(next.cache.resolve("intro.txt")));
		// The personal file is carried from the old cache into the new one.
		assertEquals("volume=3", Files.readString(next.cache.resolve("settings.properties")));
		assertEquals(second, ReleaseIO.verify(Files.readAllBytes(root.resolve("installed.properties")), ReleaseFixture.PUBLIC_KEY));
		// Once the second release is installed, the first release's cache folder, client jar and
		// downloaded archive are deleted.
		assertFalse(Files.exists(installed.cache));
		assertFalse(Files.exists(installed.client));
		assertFalse(Files.exists(root.resolve("downloads").resolve(first.getProperty("cache.sha256") + ".zip")));
	}

	@Test
	void updateRefusesReleasesThatDoNotMatchTheSignedOne() throws Exception {
		Properties manifest = ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "hello");
		// Installs under the root "installed" so the next check has an installed sequence to
		// compare with. Every later refusal uses a fresh root.
		update(temp.resolve("installed"));
		// The manifest is re-signed with the real key, so the lower sequence is the only reason
		// left to refuse it.
		resign(manifest, "sequence", Long.parseLong(manifest.getProperty("sequence")) - 1);
		assertRefused("installed", "older release");

		// The archive holds intro.txt with "hello", 5 bytes unpacked, so a signed size of 6 claims
		// more than the archive gives.
		resign(manifest, "cache.unpackedSize", 6);
		assertRefused("unpacked", "Incomplete cache archive.");

		// settings.properties is the name the first test treats as a player's own file, so an
		// asset by that name is refused.
		ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "hello", "settings.properties", "volume=3");
		assertRefused("personal", "Personal data is not a game asset.");

		ReleaseFixture.publish(temp, site, "YOUR-SERVER-ADDRESS", "intro.txt", "hello");
		assertRefused("unconfigured", "The game server address has not been configured.");

		manifest = ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "changed");
		Path client = site.resolve(manifest.getProperty("client.url"));
		// Changes the client's bytes after signing: "client of intro.txt,changed" in upper case no
		// longer matches client.sha256.
		Files.writeString(client, Files.readString(client).toUpperCase());
		assertRefused("tampered", "Download verification failed.");
	}

	/**
	 * Copies the manifest, changes one value and signs it with the fixture's private key, so the
	 * signature is valid and only the value is wrong.
	 */
	private void resign(Properties manifest, String key, long value) throws Exception {
		Properties changed = new Properties();
		changed.putAll(manifest);
		changed.setProperty(key, Long.toString(value));
		ReleaseIO.writeAtomic(site.resolve("latest.properties"), ReleaseIO.signed(changed, ReleaseFixture.KEYS.getPrivate()));
	}

	/**
	 * Each call updates a fresh root under temp and expects an IOException whose message contains
	 * the given text.
	 */
	private void assertRefused(String root, String message) {
		IOException error = assertThrows(IOException.class, () -> update(temp.resolve(root)));
		assertTrue(error.getMessage().contains(message), error.getMessage());
	}

	@Test
	void eachClientGetsAFreeSlotWithTheSameIdentity() throws Exception {
		ReleaseFixture.publish(temp, site, "localhost", "intro.txt", "hello");
		Path root = temp.resolve("root");
		Launcher.Installation installation = update(root);
		Path home = Files.createDirectories(temp.resolve("home"));
		// The first slot is held open while the second is prepared, so the second cannot reuse it.
		try (Launcher.Instance first = Launcher.prepareInstance(installation, root, home, message -> {
		})) {
			assertEquals(root.resolve("instances/1"), first.directory);
			try (Launcher.Instance second = Launcher.prepareInstance(installation, root, home, message -> {
			})) {
				assertEquals(root.resolve("instances/2"), second.directory);
				assertEquals("hello", Files.readString(second.cache.resolve("intro.txt")));
				// The identity files must be byte-identical in both slots, so every client reports
				// the same identity.
				for (String identity : List.of("installation-id.txt", "uid.dat"))
					assertArrayEquals(Files.readAllBytes(first.cache.resolve(identity)), Files.readAllBytes(second.cache.resolve(identity)));

				List<String> command = Launcher.command(installation, root, second);
				// The command's second entry points user.home at the slot's own home folder.
				assertEquals("-Duser.home=" + second.home.toAbsolutePath(), command.get(1));
				assertTrue(command.contains("-Dnethermoor.cache=" + second.cache.toAbsolutePath()));
				// The command ends by running the installed client jar and passing the server from
				// the manifest as a server= argument.
				assertEquals(List.of("-jar", installation.client.toAbsolutePath().toString(), "server=localhost"),
						command.subList(command.size() - 3, command.size()));
			}
		}

		// A live game recorded in slot 1 keeps it busy after its launcher has gone; a dead one frees it.
		Path ownership = root.resolve("instances/1/game.properties");
		Files.writeString(ownership, "pid=" + ProcessHandle.current().pid() + "\n");
		try (Launcher.Instance instance = Launcher.prepareInstance(installation, root, home, message -> {
		})) {
			assertEquals(root.resolve("instances/2"), instance.directory);
		}
		// Starts java -version and waits for it to finish, so its pid belongs to a process that
		// has ended.
		Process finished = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version").start();
		finished.waitFor();
		Files.writeString(ownership, "pid=" + finished.pid() + "\n");
		try (Launcher.Instance instance = Launcher.prepareInstance(installation, root, home, message -> {
		})) {
			// Because the recorded game has ended, slot 1 is free again.
			assertEquals(root.resolve("instances/1"), instance.directory);
		}
	}
}
