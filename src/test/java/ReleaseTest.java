/*
 * Checks Release.publish through ReleaseFixture: the signed manifest must name files that exist on
 * the site with the stated hash and size, and a settings file missing a required key must stop the
 * release.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseTest {
	@TempDir
	Path temp;

	@Test
	void publishWritesASignedManifestNamingTheFiles() throws Exception {
		Path site = temp.resolve("site");
		// The assets are given as sprites/tree.png first, then intro.txt.
		Properties manifest = ReleaseFixture.publish(temp, site, "play.example.org", "sprites/tree.png", "tree", "intro.txt", "hello");
		assertEquals("1", manifest.getProperty("format"));
		assertEquals("play.example.org", manifest.getProperty("game.host"));
		assertEquals("43594", manifest.getProperty("game.port"));
		// "tree" is 4 bytes and "hello" 5, so 9 bytes unpacked.
		assertEquals("9", manifest.getProperty("cache.unpackedSize"));
		// The client jar and the archive are each checked against the hash and size the manifest
		// states for them.
		for (String prefix : new String[] { "client", "cache" }) {
			Path file = site.resolve(manifest.getProperty(prefix + ".url"));
			assertEquals(manifest.getProperty(prefix + ".sha256"), ReleaseIO.hash(file));
			assertEquals(manifest.getProperty(prefix + ".size"), Long.toString(Files.size(file)));
		}
		try (ZipFile zip = new ZipFile(site.resolve(manifest.getProperty("cache.url")).toFile())) {
			// The entries come out sorted whatever order the assets were given in, and use forward
			// slashes.
			assertEquals(List.of("intro.txt", "sprites/tree.png"), zip.stream().map(ZipEntry::getName).toList());
		}
	}

	@Test
	void aMissingSettingStopsTheRelease() throws Exception {
		// The settings name only game.host.
		Path settings = ReleaseFixture.settings(temp, "game.host=play.example.org");
		Path client = Files.writeString(temp.resolve("client.jar"), "client");
		IOException error = assertThrows(IOException.class,
				() -> Release.publish(settings, client, Files.createDirectories(temp.resolve("assets")), temp.resolve("site")));
		// Host is read before port, so port is the first key reported missing. The check runs
		// before the key file is read or anything is written to the site.
		assertEquals("Missing setting: game.port", error.getMessage());
	}
}
