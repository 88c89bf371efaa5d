/*
 * Fetches a release manifest, downloads and verifies the client jar and asset archive it names,
 * unpacks the assets into a cache named by its hash, and then starts the client in a separate JVM
 * from a numbered instance directory. main reads the bundled settings and derives an installation
 * root for the server URL. It holds an exclusive lock on launcher.lock while update,
 * prepareInstance and the process start run, so only one launcher changes the shared files at a
 * time. Each running client gets its own instance slot, held by its own file lock, with a private
 * cache copy, home directory and log, so several clients can run side by side. Personal files are
 * carried across every cache replacement and are never accepted from an archive, and progress text
 * flows through a Consumer to the window, or to standard output when headless.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class Launcher {
	/**
	 * Compared with the manifest's "format" value; any other value, even within the accepted
	 * 1..100 range, is rejected as needing a newer launcher.
	 */
	private static final int FORMAT = 1;
	/**
	 * 2 MiB, that is 2,097,152 bytes, is the most readSmall will buffer for latest.properties.
	 */
	private static final long MAX_MANIFEST = 2L * 1024 * 1024;
	/**
	 * Files owned by the user rather than the release: they are copied forward into every
	 * replacement cache, and extract refuses an archive that contains any of them by name.
	 */
	private static final String[] PERSONAL_FILES = { "accounts.dat", "settings.properties", "fkeys.dat", "installation-id.txt", "uid.dat" };

	public static void main(String[] args) {
		Window window = null;
		try {
			// Exactly feature release 21 on a 64-bit data model is required, and the game is later
			// started from this same java.home, so the child runs on the runtime checked here.
			if (Runtime.version().feature() != 21 || !"64".equals(System.getProperty("sun.arch.data.model")))
				throw new IOException("The updater needs Java 21 (64-bit). Open Nethermoor.jar through its bootstrap, or use the Windows download with Java included from https://game-downloads.example/download.");
			Properties settings;
			try (InputStream stream = Launcher.class.getResourceAsStream("/launcher.properties")) {
				if (stream == null)
					throw new IOException("The launcher settings are missing.");
				settings = ReleaseIO.properties(stream.readAllBytes());
			}
			// The profile directory decides only the window title here; profileDirectory also
			// rejects any value other than the two known ones.
			boolean testing = profileDirectory(settings).equals(".nethermoor_testing");
			window = new Window(testing);
			URI base = ReleaseIO.baseUrl(ReleaseIO.required(settings, "download.url"));
			// A host ending in ".example" marks unconfigured settings, and it is checked before
			// anything is created on disk.
			if (base.getHost().endsWith(".example"))
				throw new IOException("Downloads are not configured yet. The server owner must edit release-settings.properties and build again.");
			// The root depends on a hash of the download URL, so two servers never share
			// downloads, caches or instances.
			Path root = installationRoot(settings, base, Path.of(System.getProperty("user.home")));
			Files.createDirectories(root);
			Instance instance = null;
			try {
				window.message("Waiting for any other client setup to finish...");
				Installation installation;
				Process game;
				// lock() blocks until every other launcher using this root has released it, so
				// downloads, extraction, pruning and slot selection never overlap; the lock is
				// dropped only after the game's pid has been recorded.
				try (FileChannel lockChannel = FileChannel.open(root.resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
						FileLock global = lockChannel.lock()) {
					installation = update(base, ReleaseIO.required(settings, "public.key"), root, window::message);
					instance = prepareInstance(installation, root, Path.of(System.getProperty("user.home")),
							!testing, window::message);
					window.message("Starting Nethermoor...");
					ProcessBuilder builder = new ProcessBuilder(command(installation, root, instance));
					// Keep inherited JVM option and classpath variables out of the game process.
					for (String name : new ArrayList<>(builder.environment().keySet()))
						if ("_JAVA_OPTIONS".equalsIgnoreCase(name) || "JAVA_TOOL_OPTIONS".equalsIgnoreCase(name)
								|| "JDK_JAVA_OPTIONS".equalsIgnoreCase(name) || "CLASSPATH".equalsIgnoreCase(name))
							builder.environment().remove(name);
					// The instance directory is the working directory, so relative paths used by
					// the game resolve inside its own slot.
					builder.directory(instance.directory.toFile());
					builder.redirectErrorStream(true);
					// appendTo keeps earlier runs in the log, and because the error stream is
					// merged, both streams end up in the one file.
					builder.redirectOutput(ProcessBuilder.Redirect.appendTo(instance.log.toFile()));
					game = builder.start();
					try {
						// The recorded pid lets a later launcher see this slot as busy even if
						// this launcher process is killed and its file lock is dropped.
						instance.recordGame(game);
					} catch (IOException exception) {
						// If the pid cannot be recorded, the child is killed so no game keeps
						// running in a slot that later launchers would treat as free.
						stopUnrecordedGame(game);
						throw exception;
					}
				}
				// The window goes away, but this JVM keeps waiting and keeps holding the instance
				// lock until the game exits.
				window.close();
				int exit = game.waitFor();
				// Removing the ownership file before the exit-code check frees the slot even when
				// the game exits with an error.
				Files.deleteIfExists(instance.directory.resolve("game.properties"));
				if (exit != 0)
					throw new IOException("The game could not start. Details are in:\n" + instance.log);
			} finally {
				// Every path, including a failed start, releases the instance lock here.
				if (instance != null)
					instance.close();
			}
		} catch (Exception exception) {
			// Any failure, including the runtime check, is printed, shown in a dialog when a
			// display exists, and ends the launcher with status 1.
			exception.printStackTrace();
			if (window != null)
				window.close();
			if (!GraphicsEnvironment.isHeadless())
				JOptionPane.showMessageDialog(null, exception.getMessage() == null ? exception.toString() : exception.getMessage(),
						"Nethermoor", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * The result is used as a directory name under the user's home, so only the two fixed names
	 * are allowed; a missing key defaults to the live profile.
	 */
	static String profileDirectory(Properties settings) throws IOException {
		String directory = settings.getProperty("profile.directory", ".nethermoor_live");
		if (!directory.equals(".nethermoor_live") && !directory.equals(".nethermoor_testing"))
			throw new IOException("Invalid launcher profile directory.");
		return directory;
	}

	static Path installationRoot(Properties settings, URI baseUrl, Path userHome) throws Exception {
		// The first 16 hex characters (64 bits) of SHA-256 over the URL string name the root,
		// giving for example home/.nethermoor_live/updates/<16 hex chars>.
		String urlHash = ReleaseIO.hex(MessageDigest.getInstance("SHA-256")
				.digest(baseUrl.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
		return userHome.resolve(profileDirectory(settings)).resolve("updates").resolve(urlHash);
	}

	/**
	 * Immutable bundle of what update produced: the verified client jar, the shared cache
	 * directory, and the server host and port from the manifest.
	 */
	static final class Installation {
		final Path client;
		final Path cache;
		final String host;
		final int port;

		Installation(Path client, Path cache, String host, int port) {
			this.client = client;
			this.cache = cache;
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * The child uses the same java.home as this JVM, with javaw.exe when the OS name contains
	 * "win"; the host is passed both as a system property and as the final program argument.
	 */
	static List<String> command(Installation installation, Path root) {
		String executable = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe" : "java";
		return Arrays.asList(Path.of(System.getProperty("java.home"), "bin", executable).toString(),
				"--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
				"-Dnethermoor.cache=" + installation.cache.toAbsolutePath(),
				"-Dnethermoor.server=" + installation.host,
				"-Dnethermoor.port=" + installation.port,
				"-jar", installation.client.toAbsolutePath().toString(), "server=" + installation.host);
	}

	/**
	 * Waits until the forcibly destroyed process is really gone; interrupts are swallowed so the
	 * wait continues, then the thread's interrupt flag is restored.
	 */
	private static void stopUnrecordedGame(Process process) {
		boolean interrupted = false;
		process.destroyForcibly();
		while (process.isAlive())
			try {
				process.waitFor();
			} catch (InterruptedException exception) {
				interrupted = true;
			}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Swaps the shared cache for the instance's private copy and inserts -Duser.home at index 1,
	 * directly after the executable, so it stays a JVM option ahead of -jar.
	 */
	static List<String> command(Installation installation, Path root,
			Instance instance) {
		Installation runningInstallation = new Installation(installation.client, instance.cache,
				installation.host, installation.port);
		List<String> command = new ArrayList<>(command(runningInstallation, root));
		command.add(1, "-Duser.home=" + instance.home.toAbsolutePath());
		return command;
	}

	/**
	 * Variant that always seeds the instance home from the real home.
	 */
	static Instance prepareInstance(Installation installation, Path root, Path userHome,
			Consumer<String> progress) throws IOException {
		return prepareInstance(installation, root, userHome, true, progress);
	}

	static Instance prepareInstance(Installation installation, Path root, Path userHome,
			boolean seedUserHome, Consumer<String> progress)
			throws IOException {
		// Slots are numbered from 1; the first one whose lock can be taken and which has no live
		// game recorded is used, so a second window gets slot 2 while slot 1 is busy.
		Path instancesDirectory = root.resolve("instances");
		Files.createDirectories(instancesDirectory);
		for (int number = 1; number < Integer.MAX_VALUE; number++) {
			Path directory = instancesDirectory.resolve(Integer.toString(number));
			Files.createDirectories(directory);
			FileChannel channel = FileChannel.open(directory.resolve("instance.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock;
			try {
				// tryLock returns null when another process holds the lock and throws
				// OverlappingFileLockException when this JVM already holds it; both mean the slot
				// is busy.
				lock = channel.tryLock();
			} catch (OverlappingFileLockException exception) {
				lock = null;
			} catch (IOException exception) {
				channel.close();
				throw exception;
			}
			// The channel is closed for every skipped slot so no descriptor is left open.
			if (lock == null) {
				channel.close();
				continue;
			}
			// The Instance now owns the channel and lock, and closing it releases both.
			Instance instance = new Instance(directory, channel, lock);
			try {
				// The file lock alone is not enough: a game left running by a launcher that has
				// since died is found through game.properties.
				if (instance.hasRunningGame()) {
					instance.close();
					continue;
				}
				progress.accept("Preparing client window " + number + "...");
				// Identity files are created in the shared cache first because
				// prepareInstanceCache then copies them into the instance cache.
				prepareIdentity(installation.cache);
				prepareInstanceCache(installation, root, instance);
				if (seedUserHome)
					seedHome(userHome, instance.home);
				else
					Files.createDirectories(instance.home);
				return instance;
			} catch (IOException | RuntimeException exception) {
				instance.close();
				throw exception;
			}
		}
		// Reached only when every slot number below Integer.MAX_VALUE is busy.
		throw new IOException("No client profile is available.");
	}

	/**
	 * Ensures the shared cache holds a valid installation-id.txt and uid.dat; valid existing
	 * values are kept, and only missing or malformed ones are replaced.
	 */
	private static void prepareIdentity(Path sharedCache) throws IOException {
		Path identity = sharedCache.resolve("installation-id.txt");
		// A file over 64 bytes is treated as invalid without being read; a 36-character UUID fits
		// easily.
		String existing = Files.isRegularFile(identity) && Files.size(identity) <= 64
				? Files.readString(identity).trim() : "";
		// UUID.toString yields lowercase hex in this exact grouping, so a generated id passes the
		// check on the next run.
		if (!existing.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
			ReleaseIO.writeAtomic(identity, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		Path machine = sharedCache.resolve("uid.dat");
		// uid.dat must hold at least one 4-byte int; a shorter or missing file is regenerated.
		if (!Files.isRegularFile(machine) || Files.size(machine) < 4) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (DataOutputStream data = new DataOutputStream(buffer)) {
				// nextInt(99000000) + 1 gives a value from 1 to 99,000,000 inclusive, written as 4
				// big-endian bytes.
				data.writeInt(new SecureRandom().nextInt(99000000) + 1);
			}
			ReleaseIO.writeAtomic(machine, buffer.toByteArray());
		}
	}

	/**
	 * Gives each slot its own cache copy built from the same verified archive, so a running client
	 * never writes into the shared cache.
	 */
	private static void prepareInstanceCache(Installation installation, Path root,
			Instance instance) throws IOException {
		// Relies on update's layout, where caches/<sha> is extracted from downloads/<sha>.zip.
		Path archive = root.resolve("downloads")
				.resolve(installation.cache.getFileName() + ".zip");
		// The manifest is not available here, so the unpacked size is recomputed from the
		// archive's central directory.
		long unpackedSize = 0;
		try (ZipFile cacheArchive = new ZipFile(archive.toFile())) {
			Enumeration<? extends ZipEntry> entries = cacheArchive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
					continue;
				long size = entry.getSize();
				// The cap is 100 GiB, and comparing against the limit minus the running total
				// avoids overflow; entries with unknown size (-1) are rejected.
				if (size < 0 || size > 100L * 1024 * 1024 * 1024 - unpackedSize)
					throw new IOException("Invalid cache size.");
				unpackedSize += size;
			}
		}
		// The cache is extracted again only when a file's size or CRC differs from the archive or
		// the total size does not match.
		if (!validCache(archive, instance.cache, unpackedSize)) {
			// Staging sits inside the instance directory, so the later moves stay on one file
			// system and deleteTree accepts it as a child.
			Path staging = Files.createTempDirectory(instance.directory, ".cache-install-");
			try {
				extract(archive, staging, unpackedSize);
				// Personal files come from the slot's own cache when it exists, otherwise from the
				// shared cache, so a slot keeps its own settings across updates.
				Path existing = Files.isDirectory(instance.cache) ? instance.cache : installation.cache;
				for (String file : PERSONAL_FILES)
					copyIfPresent(existing.resolve(file), staging.resolve(file));
				if (Files.exists(instance.cache)) {
					// The old cache is moved aside before the new one is moved in, and is moved
					// back if that fails, so the cache path holds a complete tree afterwards.
					Path previous = instance.directory.resolve("cache-backup-" + UUID.randomUUID());
					Files.move(instance.cache, previous);
					try {
						Files.move(staging, instance.cache);
					} catch (IOException exception) {
						Files.move(previous, instance.cache);
						throw exception;
					}
					// The backup is removed only after the new cache is in place.
					deleteTree(instance.directory, previous);
				} else {
					Files.move(staging, instance.cache);
				}
			} finally {
				// After a successful move staging no longer exists and deleteTree returns at once;
				// after a failure it removes the partial extraction.
				deleteTree(instance.directory, staging);
			}
		}
		// Identity files are always refreshed from the shared cache, even when the cache was
		// already valid, so every slot reports the same identity.
		for (String identity : Arrays.asList("installation-id.txt", "uid.dat"))
			ReleaseIO.writeAtomic(instance.cache.resolve(identity),
					Files.readAllBytes(installation.cache.resolve(identity)));
	}

	/**
	 * Copies selected launcher and profile files from the real home into the slot's home once; the
	 * marker stops later runs from repeating this.
	 */
	private static void seedHome(Path userHome, Path instanceHome) throws IOException {
		Files.createDirectories(instanceHome);
		Path marker = instanceHome.resolve(".nethermoor-profile-ready");
		if (Files.exists(marker))
			return;
		for (String launcherFile : Arrays.asList("nethermoor rsps_properties.json",
				"nethermoor rsps_account_data.dat"))
			copyIfMissing(userHome.resolve(launcherFile), instanceHome.resolve(launcherFile));
		// Both old profile names feed the same new profile, and because copyIfMissing skips
		// existing targets, a file found under the first name wins.
		for (String oldProfileName : Arrays.asList(".nethermoor_live", ".arkcane_live")) {
			Path oldProfile = userHome.resolve(oldProfileName);
			Path newProfile = instanceHome.resolve(".nethermoor_live");
			for (String file : Arrays.asList("settings.properties", "session", "cursor.png", "notification.wav"))
				copyIfMissing(oldProfile.resolve(file), newProfile.resolve(file));
			for (String directory : Arrays.asList("profiles2", "profiles")) {
				Path source = oldProfile.resolve(directory);
				if (!Files.isDirectory(source))
					continue;
				try (Stream<Path> paths = Files.walk(source)) {
					// Only .properties files and profiles.json are copied, keeping their paths
					// relative to profiles2 or profiles.
					for (Iterator<Path> files = paths.filter(Files::isRegularFile).iterator(); files.hasNext();) {
						Path oldFile = files.next();
						String name = oldFile.getFileName().toString();
						if (name.endsWith(".properties") || name.equals("profiles.json"))
							copyIfMissing(oldFile, newProfile.resolve(directory).resolve(source.relativize(oldFile)));
					}
				}
			}
		}
		// The marker is written last, so an interrupted seeding runs again and copies only what is
		// still missing.
		Files.writeString(marker, "1");
	}

	private static void copyIfMissing(Path source, Path target) throws IOException {
		if (!Files.exists(target))
			copyIfPresent(source, target);
	}

	private static void copyIfPresent(Path source, Path target) throws IOException {
		// Missing sources, directories and symbolic links are skipped silently rather than treated
		// as errors.
		if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
			return;
		Files.createDirectories(target.getParent());
		// This overwrites an existing target; callers that must keep an existing target use
		// copyIfMissing.
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * One numbered client slot. The lock is held for the object's lifetime, and home, cache and
	 * log are fixed paths under the slot directory.
	 */
	static final class Instance implements AutoCloseable {
		final Path directory;
		final Path home;
		final Path cache;
		final Path log;
		private final FileChannel channel;
		private final FileLock lock;

		Instance(Path directory, FileChannel channel, FileLock lock) {
			this.directory = directory;
			home = directory.resolve("home");
			cache = directory.resolve("cache");
			log = directory.resolve("launcher.log");
			this.channel = channel;
			this.lock = lock;
		}

		/**
		 * Stores the start instant next to the pid so a later check can tell a reused pid from the
		 * original game; the value is empty when the OS does not report it.
		 */
		void recordGame(Process game) throws IOException {
			Properties ownership = new Properties();
			ownership.setProperty("pid", Long.toString(game.pid()));
			ownership.setProperty("started", game.info().startInstant().map(Object::toString).orElse(""));
			ReleaseIO.writeAtomic(directory.resolve("game.properties"), ReleaseIO.encode(ownership));
		}

		/**
		 * Returns true only for a live recorded pid whose start instant matches, or when either
		 * instant is unknown; for example, pid 4242 now running with a different start time counts
		 * as stale, so the file is deleted and the slot is reused.
		 */
		boolean hasRunningGame() throws IOException {
			Path ownership = directory.resolve("game.properties");
			if (!Files.isRegularFile(ownership))
				return false;
			try {
				Properties properties = ReleaseIO.properties(Files.readAllBytes(ownership));
				Optional<ProcessHandle> game = ProcessHandle.of(Long.parseLong(properties.getProperty("pid", "-1")));
				if (game.isPresent() && game.get().isAlive()) {
					String recordedStart = properties.getProperty("started", "");
					Optional<Instant> actualStart = game.get().info().startInstant();
					return recordedStart.isEmpty() || actualStart.isEmpty()
							|| actualStart.get().toString().equals(recordedStart);
				}
			} catch (IllegalArgumentException ignored) {
			}
			// Stale, dead or unparsable records are deleted so the slot is not rejected again.
			Files.deleteIfExists(ownership);
			return false;
		}

		/**
		 * The channel is always closed, even if releasing the lock throws.
		 */
		public void close() throws IOException {
			try {
				if (lock.isValid())
					lock.release();
			} finally {
				channel.close();
			}
		}
	}

	/**
	 * Runs in a fixed order: fetch and verify the manifest, validate its fields, reject
	 * downgrades, download artifacts by hash, install the cache, carry personal files forward, and
	 * only then record the manifest and prune, so a failure leaves the previous record untouched.
	 */
	static Installation update(URI baseUrl, String publicKey, Path root, Consumer<String> progress) throws Exception {
		Files.createDirectories(root);
		progress.accept("Checking for updates...");
		byte[] manifestBytes = readSmall(baseUrl.resolve("latest.properties"), MAX_MANIFEST);
		Properties manifest = ReleaseIO.verify(manifestBytes, publicKey);
		if (number(manifest, "format", 1, 100) != FORMAT)
			throw new IOException("This release needs a newer launcher.");
		long sequence = number(manifest, "sequence", 1, Long.MAX_VALUE);
		String host = ReleaseIO.required(manifest, "game.host");
		if (!host.matches("[A-Za-z0-9.:-]+") || host.contains("YOUR-"))
			throw new IOException("The game server address has not been configured.");
		// The range check keeps the int cast exact.
		int port = (int) number(manifest, "game.port", 1, 65535);
		Path installed = root.resolve("installed.properties");
		Properties previous = null;
		if (Files.exists(installed)) {
			// The stored manifest is passed through the same public-key verification before its
			// sequence is trusted.
			previous = ReleaseIO.verify(Files.readAllBytes(installed), publicKey);
			// Equal sequences pass, so the same release can be rerun; with 7 installed, a fetched
			// 6 fails and a fetched 7 proceeds.
			if (sequence < number(previous, "sequence", 1, Long.MAX_VALUE))
				throw new IOException("The website returned an older release. Please try again after the website finishes updating.");
		}

		String releaseClientSha256 = digest(manifest, "client.sha256");
		String releaseCacheSha256 = digest(manifest, "cache.sha256");
		// Files are named by their SHA-256, so a release with unchanged assets reuses what is
		// already on disk.
		Path client = ReleaseIO.inside(root, "clients/" + releaseClientSha256 + ".jar");
		Path cacheArchive = ReleaseIO.inside(root, "downloads/" + releaseCacheSha256 + ".zip");
		Path cache = ReleaseIO.inside(root, "caches/" + releaseCacheSha256);
		download(baseUrl, manifest, "client", client, progress);
		download(baseUrl, manifest, "cache", cacheArchive, progress);
		long unpackedSize = number(manifest, "cache.unpackedSize", 1, 100L * 1024 * 1024 * 1024);
		progress.accept("Checking game assets...");
		if (!validCache(cacheArchive, cache, unpackedSize)) {
			progress.accept("Installing game assets...");
			Path staging = Files.createTempDirectory(root, ".cache-install-");
			try {
				extract(cacheArchive, staging, unpackedSize);
				// In a repair the current cache supplies the personal files; on a fresh install
				// they come from the previous release's cache.
				Path existing = cache;
				if (!Files.isDirectory(existing) && previous != null)
					existing = ReleaseIO.inside(root, "caches/" + digest(previous, "cache.sha256"));
				// Files.copy without REPLACE_EXISTING cannot clash here, because extract rejects
				// archives that contain personal file names.
				for (String filename : PERSONAL_FILES) {
					Path source = ReleaseIO.inside(existing, filename);
					if (Files.isRegularFile(source))
						Files.copy(source, staging.resolve(filename));
				}
				if (Files.exists(cache)) {
					Path backup = root.resolve("caches/repair-" + UUID.randomUUID());
					Files.move(cache, backup);
					try {
						Files.move(staging, cache);
					} catch (IOException exception) {
						Files.move(backup, cache);
						throw exception;
					}
					deleteTree(root, backup);
				} else {
					Files.createDirectories(cache.getParent());
					Files.move(staging, cache);
				}
			} finally {
				deleteTree(root, staging);
			}
		}

		// When the cache hash changed, personal files from the old cache are written again into
		// the new cache, overwriting copies made during installation with the latest state.
		if (previous != null && !releaseCacheSha256.equals(digest(previous, "cache.sha256"))) {
			Path oldCache = ReleaseIO.inside(root, "caches/" + digest(previous, "cache.sha256"));
			for (String filename : PERSONAL_FILES) {
				Path source = ReleaseIO.inside(oldCache, filename);
				if (Files.isRegularFile(source))
					ReleaseIO.writeAtomic(ReleaseIO.inside(cache, filename), Files.readAllBytes(source));
			}
		}
		// The raw manifest bytes are stored so the next run can verify them again.
		ReleaseIO.writeAtomic(installed, manifestBytes);
		pruneOldReleases(root, releaseClientSha256, releaseCacheSha256);
		return new Installation(client, cache, host, port);
	}

	/**
	 * Keeps only the current jar, archive and cache names in the three directories and removes
	 * everything else, plus leftover staging directories; failures are ignored so cleanup never
	 * stops a launch.
	 */
	static void pruneOldReleases(Path root, String keepClientSha256, String keepCacheSha256) {
		Set<String> retained = new HashSet<>(Arrays.asList(keepClientSha256 + ".jar",
				keepCacheSha256 + ".zip", keepCacheSha256));
		for (String directoryName : Arrays.asList("clients", "downloads", "caches")) {
			Path directory = root.resolve(directoryName);
			if (!Files.isDirectory(directory))
				continue;
			try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
				for (Path child : children)
					if (!retained.contains(child.getFileName().toString()))
						deleteIfUnused(root, child);
			} catch (IOException | DirectoryIteratorException cleanupFailure) {
				// Cleanup failures are ignored.
			}
		}
		// main holds launcher.lock during update, so no other launcher is extracting into these
		// directories at this point.
		try (DirectoryStream<Path> staleWork = Files.newDirectoryStream(root, ".cache-install-*")) {
			for (Path work : staleWork)
				deleteIfUnused(root, work);
		} catch (IOException | DirectoryIteratorException cleanupFailure) {
			// Cleanup failures are ignored.
		}
	}

	private static void deleteIfUnused(Path root, Path path) {
		try {
			// With NOFOLLOW_LINKS, a link to a directory is deleted as a link instead of being
			// walked.
			if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
				deleteTree(root, path);
			else
				Files.deleteIfExists(path);
		} catch (IOException cleanupFailure) {
			// Files that cannot be removed are left in place.
		}
	}

	/**
	 * Skips the transfer when the target already has the signed size and hash; otherwise it
	 * streams into a temp file, checks length and hash, and only then moves it into place.
	 */
	static void download(URI baseUrl, Properties manifest, String prefix, Path target, Consumer<String> progress) throws Exception {
		String sha256 = digest(manifest, prefix + ".sha256");
		// The signed size may be from 1 byte to 20 GiB.
		long size = number(manifest, prefix + ".size", 1, 20L * 1024 * 1024 * 1024);
		if (Files.isRegularFile(target) && Files.size(target) == size && ReleaseIO.hash(target).equals(sha256))
			return;

		String remote = ReleaseIO.required(manifest, prefix + ".url");
		// The remote name must be files/<64 hex>.jar or .zip, which keeps the resolved URL under
		// the base URL's files/ path.
		if (!remote.matches("files/[a-f0-9]{64}\\.(jar|zip)"))
			throw new IOException("Invalid download filename.");
		Files.createDirectories(target.getParent());
		// The temp file sits in the target's directory so the final move stays on one file system;
		// the finally block removes it if the move never happened.
		Path temp = Files.createTempFile(target.getParent(), ".download-", ".tmp");
		String description = prefix.equals("client") ? "client" : "game assets";
		try {
			progress.accept("Downloading " + description + "...");
			HttpURLConnection connection = connect(baseUrl.resolve(remote));
			try (InputStream input = new BufferedInputStream(connection.getInputStream());
					OutputStream output = new BufferedOutputStream(Files.newOutputStream(temp))) {
				long total = 0;
				long lastTime = 0;
				byte[] buffer = new byte[128 * 1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					total += count;
					// Checked before writing, so bytes beyond the signed size are never written.
					if (total > size)
						throw new IOException("Download is larger than the signed release allows.");
					output.write(buffer, 0, count);
					long now = System.nanoTime();
					// Progress is reported at most every 200 ms; for example, 512 MiB of a 2 GiB
					// file shows 25%.
					if (now - lastTime > 200_000_000L) {
						progress.accept("Downloading " + description + "... " + (total * 100 / size) + "%");
						lastTime = now;
					}
				}
				// A stream that ends early fails here instead of leaving a short file.
				if (total != size)
					throw new IOException("Download was interrupted. Reopen Nethermoor to retry.");
			} finally {
				connection.disconnect();
			}
			if (!ReleaseIO.hash(temp).equals(sha256))
				throw new IOException("Download verification failed. Reopen Nethermoor to retry.");
			ReleaseIO.move(temp, target);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Follows up to 6 redirects by hand and returns only a 200 response; each hop's scheme and
	 * authority are checked again by ReleaseIO.baseUrl, and a move from https to another scheme is
	 * refused.
	 */
	static HttpURLConnection connect(URI url) throws IOException {
		for (int redirects = 0; redirects < 6; redirects++) {
			ReleaseIO.baseUrl(url.getScheme() + "://" + url.getRawAuthority() + "/");
			HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
			connection.setConnectTimeout(15_000);
			connection.setReadTimeout(30_000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "Nethermoor-Launcher/1");
			// Identity encoding keeps the received byte count equal to the signed file size.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Cache-Control", "no-cache");
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
				return connection;
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			// Anything other than 200, or a 3xx without a Location header, ends the attempt with
			// the HTTP code.
			if (code < 300 || code > 399 || location == null)
				throw new IOException("Downloads are unavailable (HTTP " + code + "). Please try again later.");
			// A relative Location is resolved against the current URL.
			URI next = url.resolve(location);
			if ("https".equals(url.getScheme()) && !"https".equals(next.getScheme()))
				throw new IOException("Insecure download redirect.");
			url = next;
		}
		throw new IOException("Too many download redirects.");
	}

	/**
	 * Reads the whole body into memory, rejecting it as soon as the next chunk would pass the
	 * limit.
	 */
	static byte[] readSmall(URI url, long limit) throws IOException {
		HttpURLConnection connection = connect(url);
		try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (output.size() + count > limit)
					throw new IOException("The update manifest is too large.");
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A false result means reinstall, while inconsistent sizes throw; every entry name is resolved
	 * through ReleaseIO.inside, directories included.
	 */
	static boolean validCache(Path archive, Path cache, long unpackedSize) throws IOException {
		if (!Files.isDirectory(cache))
			return false;
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			byte[] buffer = new byte[64 * 1024];
			long total = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path file = ReleaseIO.inside(cache, entry.getName());
				if (entry.isDirectory())
					continue;
				total += entry.getSize();
				if (entry.getSize() < 0 || total > unpackedSize)
					throw new IOException("Invalid cache size.");
				if (!Files.isRegularFile(file) || Files.size(file) != entry.getSize())
					return false;
				CRC32 crc = new CRC32();
				try (InputStream input = Files.newInputStream(file)) {
					int count;
					while ((count = input.read(buffer)) != -1)
						crc.update(buffer, 0, count);
				}
				if (crc.getValue() != entry.getCrc())
					return false;
			}
			// For example, entries of 10 and 20 bytes with a signed total of 30 pass; a signed
			// total of 31 returns false.
			return total == unpackedSize;
		}
	}

	/**
	 * Streams entries into the target, rejecting more than 100,000 entries, repeated output paths,
	 * personal file names, and bytes beyond the signed size.
	 */
	static void extract(Path archive, Path target, long unpackedSize) throws IOException {
		Set<Path> names = new HashSet<>();
		long total = 0;
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
			ZipEntry entry;
			byte[] buffer = new byte[128 * 1024];
			while ((entry = zip.getNextEntry()) != null) {
				if (names.size() >= 100_000)
					throw new IOException("Too many cache files.");
				Path output = ReleaseIO.inside(target, entry.getName());
				// Duplicates are compared as resolved paths, not as raw entry names.
				if (!names.add(output))
					throw new IOException("Duplicate cache filename.");
				if (entry.isDirectory()) {
					Files.createDirectories(output);
					continue;
				}
				// The entry name must equal a personal file name exactly, so only such files at
				// the archive root are rejected.
				if (Arrays.asList(PERSONAL_FILES).contains(entry.getName()))
					throw new IOException("Personal data is not a game asset.");
				Files.createDirectories(output.getParent());
				// CREATE_NEW refuses to overwrite a file that already exists in the staging tree.
				try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(output, StandardOpenOption.CREATE_NEW))) {
					int count;
					while ((count = zip.read(buffer)) != -1) {
						total += count;
						if (total > unpackedSize)
							throw new IOException("The cache exceeds its signed size.");
						out.write(buffer, 0, count);
					}
				}
				zip.closeEntry();
			}
		}
		// The extracted total must equal the signed size exactly, so a truncated archive fails.
		if (total != unpackedSize)
			throw new IOException("Incomplete cache archive.");
	}

	/**
	 * Accepts only 64 lowercase hex characters, the form a SHA-256 digest takes in the manifest.
	 */
	static String digest(Properties properties, String key) throws IOException {
		String value = ReleaseIO.required(properties, key);
		if (!value.matches("[a-f0-9]{64}"))
			throw new IOException("Invalid checksum: " + key);
		return value;
	}

	/**
	 * Parse errors and out-of-range values both become the same IOException naming the key.
	 */
	static long number(Properties properties, String key, long min, long max) throws IOException {
		try {
			long value = Long.parseLong(ReleaseIO.required(properties, key));
			if (value < min || value > max)
				throw new NumberFormatException();
			return value;
		} catch (NumberFormatException exception) {
			throw new IOException("Invalid release value: " + key);
		}
	}

	/**
	 * Refuses a target outside parent, or equal to it, after normalizing both; a missing target is
	 * a no-op, and files are deleted before their directories.
	 */
	static void deleteTree(Path parent, Path target) throws IOException {
		Path root = parent.toAbsolutePath().normalize();
		Path path = target.toAbsolutePath().normalize();
		if (!path.startsWith(root) || path.equals(root))
			throw new IOException("Refusing to remove a path outside " + root);
		if (!Files.exists(path))
			return;
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
				// An error while listing a directory is rethrown instead of deleting that
				// directory.
				if (error != null)
					throw error;
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Status window; when headless no frame exists and messages go to standard output.
	 */
	private static final class Window {
		private JFrame frame;
		private JLabel status;

		Window(boolean testing) throws Exception {
			if (GraphicsEnvironment.isHeadless())
				return;
			// invokeAndWait makes sure frame and status are set before the constructor returns, so
			// message can then be called from the main thread.
			SwingUtilities.invokeAndWait(() -> {
				frame = new JFrame(testing ? "Nethermoor Ubuntu TEST" : "Nethermoor");
				// Closing the window ends the launcher JVM, even in the middle of a download.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				JPanel panel = new JPanel(new BorderLayout(0, 20));
				panel.setBackground(new Color(19, 35, 29));
				panel.setBorder(new EmptyBorder(28, 32, 28, 32));
				JLabel title = new JLabel(testing ? "NETHERMOOR UBUNTU TEST" : "NETHERMOOR");
				title.setFont(new Font("Serif", Font.BOLD, 27));
				title.setForeground(new Color(222, 206, 159));
				status = new JLabel("Checking for updates...");
				status.setForeground(new Color(227, 233, 227));
				JProgressBar progress = new JProgressBar();
				progress.setIndeterminate(true);
				panel.add(title, BorderLayout.NORTH);
				panel.add(status, BorderLayout.CENTER);
				panel.add(progress, BorderLayout.SOUTH);
				frame.setContentPane(panel);
				frame.setSize(480, 200);
				frame.setResizable(false);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
		}

		void message(String text) {
			// Updates go through invokeLater because the label belongs to the event dispatch
			// thread.
			if (status != null)
				SwingUtilities.invokeLater(() -> status.setText(text));
			else
				System.out.println(text);
		}

		void close() {
			// Disposal runs on the event dispatch thread; when headless there is nothing to close.
			if (frame != null)
				SwingUtilities.invokeLater(frame::dispose);
		}
	}
}
