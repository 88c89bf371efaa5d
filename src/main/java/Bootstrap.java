/*
 * Picks a Java runtime that is version 21, 64-bit and on a CPU allowed for the OS, then either
 * calls the Launcher class's main in this JVM or restarts the JAR under the chosen executable. On
 * a first run, start builds an ordered, de-duplicated list of java executables from a runtime
 * folder beside the JAR, java.home, environment variables, known install folders and PATH. It
 * probes each one by running it with -XshowSettings:properties and parsing the printed properties,
 * and takes the first that passes. If this JVM already is that executable and no option-injecting
 * variables are set, no child starts; otherwise a child starts with those variables removed and
 * the marker property set, so it skips the search.
 */
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public final class Bootstrap {
	/**
	 * Passed as -D...=true on relaunch. When set, start only re-checks the current JVM and never
	 * searches or launches again, so a child never starts another child.
	 */
	static final String RELAUNCHED = "nethermoor.bootstrap.relaunched";
	/**
	 * Per-candidate limit for the probe process in milliseconds; a hung executable is rejected
	 * instead of blocking startup.
	 */
	static final long PROBE_TIMEOUT_MILLIS = 8_000;
	/**
	 * Cap on bytes kept from a probe's merged output. The reader keeps draining past the cap so
	 * the child cannot block on a full pipe, but further bytes are dropped.
	 */
	private static final int MAX_PROBE_OUTPUT = 64 * 1024;

	private Bootstrap() {}

	/**
	 * Any throwable from start, including those thrown through the reflective call, ends here with
	 * a stack trace, a dialog unless headless, and exit status 1. On success the exit status is
	 * start's result, which is the child's exit code after a relaunch.
	 */
	public static void main(String[] args) {
		try {
			System.exit(start(args));
		} catch (Throwable error) {
			// Method.invoke wraps exceptions from the invoked main in InvocationTargetException;
			// unwrapping shows the real cause's message.
			if (error instanceof InvocationTargetException && error.getCause() != null) {
				error = error.getCause();
			}

			error.printStackTrace();
			String message = error.getMessage();
			if (message == null || message.trim().isEmpty()) {
				message = error.toString();
			}

			message = "Nethermoor could not start.\n\n" + message;
			// If the dialog itself throws, the message goes to stderr instead; in headless mode
			// only the stack trace above is printed.
			try {
				if (!GraphicsEnvironment.isHeadless()) {
					JOptionPane.showMessageDialog(null, message, "Nethermoor", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Throwable ignored) {
				System.err.println(message);
			}

			System.exit(1);
		}
	}

	/**
	 * In the relaunched child, the current JVM must pass compatible and have no injected option
	 * variables, or start fails rather than searching again.
	 */
	private static int start(String[] args) throws Exception {
		Properties properties = System.getProperties();
		Map<String, String> environment = System.getenv();
		if (Boolean.getBoolean(RELAUNCHED)) {
			if (compatible(properties) && !hasInjectedOptions(environment)) {
				invokeLauncher(args);
				return 0;
			}

			throw new IOException("The selected Java runtime did not start correctly.\n"
					+ currentDescription(properties) + "\n" + recovery(windows(properties)));
		}

		// The code source location, normally the JAR; the canonical form gives a usable parent
		// folder for the bundled runtime lookup.
		File jar = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getCanonicalFile();
		List<File> candidates = candidates(jar, properties, environment, installedRoots(properties, environment));
		JavaRuntime selected = null;
		List<String> rejected = new ArrayList<>();
		// Candidates are tried in list order and the first accepted one wins, so the order built
		// by candidates sets priority. Rejections are kept as text and printed only if nothing is
		// accepted.
		for (File candidate : candidates) {
			JavaRuntime runtime;
			try {
				runtime = probe(candidate, PROBE_TIMEOUT_MILLIS);
			} catch (IOException exception) {
				rejected.add(candidate + " (" + exception.getMessage() + ")");
				continue;
			}

			// The same rules as compatible, applied to what the candidate reported: Java 17 x64 on
			// Linux fails on major, Java 21 aarch64 on Windows fails the architecture check.
			// os.name comes from this JVM, not from the candidate.
			if (runtime.major != 21 || runtime.bits != 64
					|| !supportedArchitecture(properties.getProperty("os.name", ""), runtime.arch)) {
				rejected.add(candidate + " (Java " + runtime.version + ", " + runtime.bits + "-bit, "
						+ runtime.arch + ")");
				continue;
			}

			selected = runtime;
			break;
		}

		if (selected == null) {
			for (String failure : rejected) {
				System.err.println("Java check: " + failure);
			}

			throw new IOException("No compatible Java 21 installation was found.\n"
					+ "Supported runtimes: Windows/Linux x64; macOS x64 or ARM64 "
					+ "(all Java 21, 64-bit).\n"
					+ currentDescription(properties) + "\nChecked " + candidates.size()
					+ " Java executable(s).\n\n" + recovery(windows(properties)));
		}

		System.err.println("Nethermoor selected Java " + selected.version + " (64-bit): "
				+ selected.executable);
		// The running JVM's executable is rebuilt from java.home and compared in canonical form,
		// because probe stored a canonical path; a symlinked path to the same binary therefore
		// matches.
		File currentExecutable = javaExecutable(new File(properties.getProperty("java.home", "")),
				windows(properties));
		if (compatible(properties) && currentExecutable.getCanonicalFile().equals(selected.executable)
				&& !hasInjectedOptions(environment)) {
			invokeLauncher(args);
			return 0;
		}

		// Relaunching passes the JAR with -jar, so code running from a directory cannot be
		// restarted this way.
		if (!jar.isFile()) {
			throw new IOException("Run the downloaded Nethermoor.jar to switch to the selected Java runtime.");
		}

		// The child inherits stdin, stdout and stderr, and its environment lacks the injected
		// option variables, so its own hasInjectedOptions check passes. The parent blocks until
		// the child exits.
		ProcessBuilder command = new ProcessBuilder(
				nativeCommand(relaunchCommand(selected.executable, jar, args), windows(properties)));
		scrubEnvironment(command.environment());
		command.inheritIO();
		try {
			return command.start().waitFor();
		} catch (IOException exception) {
			throw new IOException("Could not start the selected Java " + selected.version
					+ " (64-bit):\n" + selected.executable + "\n"
					+ recovery(windows(properties)), exception);
		}
	}

	/**
	 * The cast to Object passes the array as the single argument to main instead of spreading it
	 * as varargs.
	 */
	private static void invokeLauncher(String[] args) throws Exception {
		Class.forName("Launcher").getMethod("main", String[].class).invoke(null, (Object) args);
	}

	/**
	 * Only user.home and java.awt.headless are forwarded, and only when set. Example: args {"--x"}
	 * with headless unset gives [java, -D...relaunched=true, -Duser.home=/home/a, -jar, /g/N.jar,
	 * --x].
	 */
	static List<String> relaunchCommand(File java, File jar, String[] args) {
		List<String> command = new ArrayList<>();
		command.add(java.getAbsolutePath());
		command.add("-D" + RELAUNCHED + "=true");
		for (String property : Arrays.asList("user.home", "java.awt.headless")) {
			String value = System.getProperty(property);
			if (value != null) {
				command.add("-D" + property + "=" + value);
			}
		}

		command.add("-jar");
		command.add(jar.getAbsolutePath());
		Collections.addAll(command, args);
		return command;
	}

	/**
	 * On Windows, ProcessBuilder joins arguments into one command line that the child splits by
	 * backslash and quote rules. Arguments containing a double quote are re-encoded here so they
	 * arrive intact. Index 0, the executable, is left alone, and other platforms get the list
	 * unchanged.
	 */
	static List<String> nativeCommand(List<String> command, boolean windows) {
		if (!windows) {
			return command;
		}

		List<String> quoted = new ArrayList<>(command);
		for (int index = 1; index < quoted.size(); index++) {
			String argument = quoted.get(index);
			if (argument.indexOf('"') < 0) {
				continue;
			}

			// Backslashes are counted and written only once the next character is known. Before a
			// quote they are doubled and the quote is escaped; before any other character they
			// stay as they are; trailing ones are doubled so they cannot escape the closing quote.
			// Example: a"b\ becomes "a\"b\\".
			StringBuilder encoded = new StringBuilder("\"");
			int backslashes = 0;
			for (int i = 0; i < argument.length(); i++) {
				char character = argument.charAt(i);
				if (character == '\\') {
					backslashes++;
				} else {
					for (int j = 0; j < backslashes * (character == '"' ? 2 : 1); j++) {
						encoded.append('\\');
					}

					backslashes = 0;
					if (character == '"') {
						encoded.append('\\');
					}

					encoded.append(character);
				}
			}

			for (int j = 0; j < backslashes * 2; j++) {
				encoded.append('\\');
			}

			quoted.set(index, encoded.append('"').toString());
		}
		return quoted;
	}

	/**
	 * The specification version must parse to 21, the data model must be 64-bit, and the OS and
	 * CPU pair must pass supportedArchitecture. os.name falls back to the live system property
	 * when the given set lacks it.
	 */
	static boolean compatible(Properties properties) {
		return javaMajor(properties.getProperty("java.specification.version", "")) == 21
				&& runtimeBits(properties) == 64
				&& supportedArchitecture(properties.getProperty("os.name",
						System.getProperty("os.name", "")), properties.getProperty("os.arch", ""));
	}

	/**
	 * Windows and Linux accept only the x86-64 names. macOS (an os.name starting with mac, or
	 * darwin) also accepts both ARM64 names. Any other OS, including an empty name, gives false.
	 */
	static boolean supportedArchitecture(String operatingSystem, String cpu) {
		String os = operatingSystem.toLowerCase(Locale.ROOT);
		String architecture = cpu.toLowerCase(Locale.ROOT);
		boolean x64 = "amd64".equals(architecture) || "x86_64".equals(architecture);
		if (os.startsWith("windows") || os.startsWith("linux")) {
			return x64;
		}

		if (os.startsWith("mac") || "darwin".equals(os)) {
			return x64 || "aarch64".equals(architecture) || "arm64".equals(architecture);
		}

		return false;
	}

	/**
	 * Missing properties print as unknown, and bits print as -1 when runtimeBits cannot tell.
	 */
	static String currentDescription(Properties properties) {
		return "This JAR was opened by Java " + properties.getProperty("java.version", "unknown")
				+ " (" + runtimeBits(properties) + "-bit, "
				+ properties.getProperty("os.arch", "unknown") + ") at:\n"
				+ properties.getProperty("java.home", "unknown");
	}

	static String recovery(boolean windows) {
		return windows
				? "Get the Windows portable ZIP at https://downloads.example/client. Extract all files, "
						+ "then open Start-Nethermoor.cmd; it includes its own Java.\n"
						+ "Alternatively, install Java 21 (64-bit) from adoptium.net and open this JAR again."
				: "Install Java 21 (64-bit) from adoptium.net, then open Nethermoor.jar again.\n"
						+ "You can also run it with the full path to Java 21: "
						+ "/path/to/java21/bin/java -jar Nethermoor.jar";
	}

	static boolean windows(Properties properties) {
		return properties.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/**
	 * Probe priority follows this order: the runtime folder next to the JAR, java.home, three
	 * named home variables, other JAVA_HOME_*, JDK_HOME_* or JAVA21_HOME-style variables, install
	 * roots with their subfolders, then PATH. The LinkedHashSet keeps each canonical path at its
	 * first position, so later duplicates are ignored.
	 */
	static List<File> candidates(File jar, Properties properties, Map<String, String> environment,
			List<File> installedRoots) {
		boolean windows = windows(properties);
		LinkedHashSet<File> executables = new LinkedHashSet<>();
		if (jar.getParentFile() != null) {
			addHome(executables, new File(jar.getParentFile(), "runtime"), windows);
		}

		addHome(executables, new File(properties.getProperty("java.home", "")), windows);
		for (String name : Arrays.asList("NETHERMOOR_CLIENT_JAVA_HOME", "JAVA_HOME", "JDK_HOME")) {
			addEnvironmentHome(executables, environment, name, windows);
		}

		// Names are sorted so the scan order does not depend on the map's iteration order. Matches
		// include JAVA_HOME_21_X64, JDK21_HOME and JAVA_21_HOME.
		List<String> names = new ArrayList<>(environment.keySet());
		Collections.sort(names);
		for (String name : names) {
			String upper = name.toUpperCase(Locale.ROOT);
			if (upper.startsWith("JAVA_HOME_") || upper.startsWith("JDK_HOME_")
					|| upper.matches("(?:JAVA|JDK)_?21_HOME")) {
				addHome(executables, new File(unquote(environment.get(name))), windows);
			}
		}

		for (File root : installedRoots) {
			addHome(executables, root, windows);
			for (File child : directories(root)) {
				addHome(executables, child, windows);
				// Under a folder named runtimes, children named by 64 hex characters hold the
				// runtime one level deeper, so their subfolders are searched too.
				if ("runtimes".equals(root.getName()) && child.getName().matches("[a-fA-F0-9]{64}")) {
					for (File nested : directories(child)) {
						addHome(executables, nested, windows);
					}
				}
			}
		}

		String path = env(environment, "PATH");
		if (path != null) {
			// Each PATH entry is treated as a bin folder holding the executable directly, not as a
			// home.
			for (String entry : path.split(Pattern.quote(File.pathSeparator))) {
				if (!entry.trim().isEmpty()) {
					addExecutable(executables, new File(unquote(entry), windows ? "java.exe" : "java"));
				}
			}
		}
		return new ArrayList<>(executables);
	}

	private static void addEnvironmentHome(Set<File> executables, Map<String, String> environment,
			String name, boolean windows) {
		String home = env(environment, name);
		if (home != null && !home.trim().isEmpty()) {
			addHome(executables, new File(unquote(home)), windows);
		}
	}

	/**
	 * Removes one pair of surrounding double quotes after trimming; a lone quote is left in place.
	 */
	private static String unquote(String value) {
		String trimmed = value.trim();
		return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")
				? trimmed.substring(1, trimmed.length() - 1)
				: trimmed;
	}

	/**
	 * Tries a plain home and the macOS bundle layout with the home under Contents/Home, so a
	 * bundle folder found in an install root works either way.
	 */
	private static void addHome(Set<File> executables, File home, boolean windows) {
		addExecutable(executables, javaExecutable(home, windows));
		addExecutable(executables, javaExecutable(new File(home, "Contents/Home"), windows));
	}

	private static File javaExecutable(File home, boolean windows) {
		return new File(home, windows ? "bin/java.exe" : "bin/java");
	}

	/**
	 * Non-files are skipped. Storing canonical paths makes symlinks and different spellings of one
	 * binary count once.
	 */
	private static void addExecutable(Set<File> executables, File executable) {
		if (!executable.isFile()) {
			return;
		}

		try {
			executables.add(executable.getCanonicalFile());
		} catch (IOException ignored) {
			// Executables whose path cannot be resolved are skipped.
		}
	}

	/**
	 * Returns non-hidden subfolders sorted by name ignoring case, so candidate order is stable. A
	 * missing or unreadable folder yields an empty array instead of null.
	 */
	private static File[] directories(File directory) {
		File[] children = directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && !file.getName().startsWith(".");
			}
		});
		if (children == null) {
			return new File[0];
		}

		Arrays.sort(children, new Comparator<File>() {
			@Override
			public int compare(File first, File second) {
				return first.getName().compareToIgnoreCase(second.getName());
			}
		});
		return children;
	}

	/**
	 * Roots need not exist, since directories returns nothing for missing ones. Per-user tool
	 * folders come first on every OS, followed by either the Windows vendor folders or fixed
	 * system JVM paths.
	 */
	static List<File> installedRoots(Properties properties, Map<String, String> environment) {
		LinkedHashSet<File> roots = new LinkedHashSet<>();
		File home = new File(properties.getProperty("user.home", ""));
		roots.add(new File(home, ".jdks"));
		roots.add(new File(home, ".sdkman/candidates/java"));
		roots.add(new File(home, ".jenv/versions"));
		if (windows(properties)) {
			for (String name : Arrays.asList("ProgramW6432", "ProgramFiles", "ProgramFiles(x86)",
					"LOCALAPPDATA")) {
				String value = env(environment, name);
				if (value == null || value.trim().isEmpty()) {
					continue;
				}

				File base = new File(value);
				// LOCALAPPDATA adds a Nethermoor/runtimes folder, which candidates searches two
				// levels deep. Vendor folders then go under its Programs subfolder rather than
				// LOCALAPPDATA itself.
				if ("LOCALAPPDATA".equals(name)) {
					roots.add(new File(base, "Nethermoor/runtimes"));
					base = new File(base, "Programs");
				}

				for (String vendor : Arrays.asList("Eclipse Adoptium", "Java", "Microsoft",
						"Amazon Corretto", "BellSoft", "Semeru", "AdoptOpenJDK", "Zulu", "Azul Zulu")) {
					roots.add(new File(base, vendor));
				}
			}
		} else {
			roots.add(new File("/Library/Java/JavaVirtualMachines"));
			roots.add(new File(home, "Library/Java/JavaVirtualMachines"));
			roots.add(new File("/usr/lib/jvm"));
			roots.add(new File("/usr/java"));
			roots.add(new File("/opt/java"));
			roots.add(new File("/opt/homebrew/opt/openjdk@21/libexec/openjdk.jdk/Contents/Home"));
			roots.add(new File("/usr/local/opt/openjdk@21/libexec/openjdk.jdk/Contents/Home"));
		}
		return new ArrayList<>(roots);
	}

	/**
	 * Names are matched ignoring case, and the first match in map order wins; null means the
	 * variable is absent.
	 */
	private static String env(Map<String, String> environment, String name) {
		for (Map.Entry<String, String> entry : environment.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * A JVM started with any of these set to a non-empty value gets extra options or a class path
	 * at startup. Such a JVM is not used directly, and a scrubbed child is started instead.
	 */
	static boolean hasInjectedOptions(Map<String, String> environment) {
		for (Map.Entry<String, String> entry : environment.entrySet()) {
			if (injectedKey(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key set is copied before removal so the map is not changed while it is being iterated.
	 */
	static void scrubEnvironment(Map<String, String> environment) {
		for (String key : new ArrayList<>(environment.keySet())) {
			if (injectedKey(key)) {
				environment.remove(key);
			}
		}
	}

	private static boolean injectedKey(String key) {
		return "_JAVA_OPTIONS".equalsIgnoreCase(key) || "JAVA_TOOL_OPTIONS".equalsIgnoreCase(key)
				|| "JDK_JAVA_OPTIONS".equalsIgnoreCase(key) || "CLASSPATH".equalsIgnoreCase(key);
	}

	/**
	 * Throws IOException when the process fails or times out, or when neither a major version nor
	 * a bit count can be read from its output.
	 */
	static JavaRuntime probe(File executable, long timeout) throws IOException, InterruptedException {
		String output = processOutput(Arrays.asList(executable.getAbsolutePath(),
				"-XshowSettings:properties", "-version"), timeout);

		Properties reported = new Properties();
		for (String line : output.split("\\r?\\n")) {
			int equals = line.indexOf('=');
			// Lines without '=', or starting with it, are skipped.
			if (equals > 0) {
				reported.setProperty(line.substring(0, equals).trim(),
						line.substring(equals + 1).trim());
			}
		}

		String version = reported.getProperty("java.version", "unknown");
		// The specification version is preferred, else java.version: "21" and "21.0.2" give 21,
		// "1.8.0_392" gives 8.
		int major = javaMajor(reported.getProperty("java.specification.version", version));
		int bits = runtimeBits(reported);
		if (major < 0 || bits < 0) {
			throw new IOException("Java did not report its version and architecture");
		}

		return new JavaRuntime(executable.getCanonicalFile(), version, major, bits,
				reported.getProperty("os.arch", "unknown"));
	}

	/**
	 * stdout and stderr are merged and stdin is closed. The output is read on a separate daemon
	 * thread so a chatty child cannot fill the pipe and stall while this thread waits with a
	 * timeout.
	 */
	static String processOutput(List<String> command, long timeout) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		scrubEnvironment(builder.environment());
		builder.redirectErrorStream(true);
		Process process = builder.start();
		process.getOutputStream().close();

		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream input = process.getInputStream()) {
					byte[] chunk = new byte[4096];
					int count;
					while ((count = input.read(chunk)) != -1) {
						// The buffer is shared with the returning thread, so both the writes and
						// the final copy lock it.
						synchronized (captured) {
							int remaining = MAX_PROBE_OUTPUT - captured.size();
							if (remaining > 0) {
								captured.write(chunk, 0, Math.min(count, remaining));
							}
						}
					}
				} catch (IOException ignored) {
					// Read failures end the capture; whatever was read so far is kept.
				}
			}
		}, "Nethermoor Java runtime probe");
		reader.setDaemon(true);
		reader.start();

		try {
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				throw new IOException("Java check timed out");
			}

			// After the process exits, the reader gets up to one second to reach end of stream. If
			// it is still running, the output may be incomplete, so the probe fails.
			reader.join(1000);
			if (reader.isAlive()) {
				throw new IOException("Java check output did not close");
			}

			if (process.exitValue() != 0) {
				throw new IOException("Java check exited with code " + process.exitValue());
			}

			synchronized (captured) {
				return new String(captured.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			// A child still running after a timeout or interruption is killed here.
			if (process.isAlive()) {
				process.destroyForcibly();
			}

			try {
				process.getInputStream().close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * The data-model property, or the IBM bit-mode property when it is absent, decides first.
	 * Otherwise os.arch is matched against known names: amd64 gives 64, i686 gives 32, and an
	 * unlisted value gives -1.
	 */
	static int runtimeBits(Properties properties) {
		String dataModel = properties.getProperty("sun.arch.data.model",
				properties.getProperty("com.ibm.vm.bitmode", ""));
		if ("64".equals(dataModel)) {
			return 64;
		}
		if ("32".equals(dataModel)) {
			return 32;
		}

		String architecture = properties.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		if (Arrays.asList("amd64", "x86_64", "aarch64", "arm64", "ppc64", "ppc64le", "s390x", "riscv64", "sparcv9")
				.contains(architecture)) {
			return 64;
		}
		if (Arrays.asList("x86", "i386", "i486", "i586", "i686", "arm", "ppc").contains(architecture)) {
			return 32;
		}
		return -1;
	}

	/**
	 * Reads the leading digits after an optional legacy "1." prefix: "21.0.2" gives 21, "1.8"
	 * gives 8, and "" or "unknown" gives -1. A digit run too long for an int also gives -1.
	 */
	static int javaMajor(String version) {
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}

		int length = 0;
		while (length < version.length() && Character.isDigit(version.charAt(length))) {
			length++;
		}

		if (length == 0) {
			return -1;
		}

		try {
			return Integer.parseInt(version.substring(0, length));
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Holds one probe's result: the canonical executable path, the reported version string, the
	 * parsed major version and bit count, and the reported os.arch.
	 */
	static final class JavaRuntime {
		final File executable;
		final String version;
		final int major;
		final int bits;
		final String arch;

		JavaRuntime(File executable, String version, int major, int bits, String arch) {
			this.executable = executable;
			this.version = version;
			this.major = major;
			this.bits = bits;
			this.arch = arch;
		}
	}
}
