/*
 * The server owner's side of an update: packs the assets folder into an archive, copies the client
 * jar and the archive into the site folder under their SHA-256 names, and writes latest.properties,
 * signed with the private key whose public half the launcher was built with. The manifest holds
 * exactly the keys that Launcher.update and Launcher.download read.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Release {
	private Release() {
	}

	public static void main(String[] args) {
		try {
			if (args.length != 4)
				throw new IOException("Usage: java -cp Nethermoor.jar Release release-settings.properties <client jar> <assets folder> <site folder>");
			publish(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
		} catch (Exception exception) {
			// As in Launcher.main, a failure is reported and ends the command with status 1. The
			// exception's type is kept, since some messages, such as a missing file's, are only a path.
			System.err.println("Release failed: " + exception);
			System.exit(1);
		}
	}

	static void publish(Path settingsFile, Path clientJar, Path assets, Path site) throws Exception {
		Properties settings = ReleaseIO.properties(Files.readAllBytes(settingsFile));
		String host = ReleaseIO.required(settings, "game.host");
		String port = ReleaseIO.required(settings, "game.port");
		// A relative key path is read beside the settings file, wherever the command is run from.
		Path keyFile = settingsFile.toAbsolutePath().getParent().resolve(ReleaseIO.required(settings, "private.key"));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile)));

		Path files = site.resolve("files");
		Files.createDirectories(files);
		String clientSha256 = ReleaseIO.hash(clientJar);
		Path client = files.resolve(clientSha256 + ".jar");
		Files.copy(clientJar, client, StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Wrote " + client);

		// The archive is written beside its final place and moved under its hash once that is known.
		Path archive = Files.createTempFile(files, ".assets-", ".zip");
		long unpackedSize = 0;
		try {
			try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(archive)))) {
				for (Path file : ReleaseIO.files(assets)) {
					zip.putNextEntry(new ZipEntry(ReleaseIO.relative(assets, file)));
					Files.copy(file, zip);
					zip.closeEntry();
					unpackedSize += Files.size(file);
				}
			}
			String cacheSha256 = ReleaseIO.hash(archive);
			Path cache = files.resolve(cacheSha256 + ".zip");
			ReleaseIO.move(archive, cache);
			System.out.println("Wrote " + cache + " (" + unpackedSize + " bytes unpacked)");

			Properties manifest = new Properties();
			manifest.setProperty("format", "1");
			// Launcher.update refuses a sequence lower than the installed one, so it must grow with
			// every release.
			manifest.setProperty("sequence", Long.toString(System.currentTimeMillis() / 1000));
			manifest.setProperty("game.host", host);
			manifest.setProperty("game.port", port);
			manifest.setProperty("client.sha256", clientSha256);
			manifest.setProperty("client.size", Long.toString(Files.size(client)));
			manifest.setProperty("client.url", "files/" + client.getFileName());
			manifest.setProperty("cache.sha256", cacheSha256);
			manifest.setProperty("cache.size", Long.toString(Files.size(cache)));
			manifest.setProperty("cache.url", "files/" + cache.getFileName());
			manifest.setProperty("cache.unpackedSize", Long.toString(unpackedSize));
			// The manifest goes last, so a launcher never sees it before the files it names.
			Path latest = site.resolve("latest.properties");
			ReleaseIO.writeAtomic(latest, ReleaseIO.signed(manifest, key));
			System.out.println("Wrote " + latest + " (sequence " + manifest.getProperty("sequence") + ")");
		} finally {
			Files.deleteIfExists(archive);
		}
	}
}
