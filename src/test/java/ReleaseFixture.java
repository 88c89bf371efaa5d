import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

/**
 * Publishes releases for the tests as a server owner does: a settings file beside a key made here,
 * then Release.publish. The key pair is made once, since RSA generation is slow.
 */
final class ReleaseFixture {
	static final KeyPair KEYS = keys();
	static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

	private ReleaseFixture() {
	}

	static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception exception) {
			throw new IllegalStateException(exception);
		}
	}

	static Path settings(Path folder, String settings) throws Exception {
		Files.createDirectories(folder);
		Files.write(folder.resolve("release-private.der"), KEYS.getPrivate().getEncoded());
		return Files.writeString(folder.resolve("release-settings.properties"), settings + "\nprivate.key=release-private.der\n");
	}

	/**
	 * Publishes a client jar and the assets given as name and content pairs into site, and returns
	 * the manifest as the launcher verifies it.
	 */
	static Properties publish(Path work, Path site, String host, String... assets) throws Exception {
		Path folder = Files.createTempDirectory(work, "release-");
		Path client = Files.writeString(folder.resolve("client.jar"), "client of " + String.join(",", assets));
		for (int index = 0; index < assets.length; index += 2) {
			Path asset = folder.resolve("assets").resolve(assets[index]);
			Files.createDirectories(asset.getParent());
			Files.writeString(asset, assets[index + 1]);
		}
		Release.publish(settings(folder, "game.host=" + host + "\ngame.port=43594"), client, folder.resolve("assets"), site);
		return ReleaseIO.verify(Files.readAllBytes(site.resolve("latest.properties")), PUBLIC_KEY);
	}
}
