/*
 * Checks how Bootstrap picks and starts a Java runtime for the game: probing a real java binary,
 * listing candidate runtimes in search order, building the relaunch command and its Windows
 * quoting, and the rules that decide whether a runtime is compatible. Apart from the probe, the
 * tests pass Bootstrap hand-made Properties, environment maps and folders. Each rule is therefore
 * tried without depending on the machine's own settings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
	@TempDir
	Path temp;

	@Test
	void probeReadsTheRunningJava21() throws Exception {
		// The probe runs the java binary of the JVM that runs the tests, so this passes only when
		// the tests themselves run on a 64-bit Java 21.
		Bootstrap.JavaRuntime runtime = Bootstrap.probe(new File(System.getProperty("java.home"), "bin/java"),
				Bootstrap.PROBE_TIMEOUT_MILLIS);
		assertEquals(21, runtime.major);
		assertEquals(64, runtime.bits);
	}

	@Test
	void candidatesComeInSearchOrderWithoutRepeats() throws Exception {
		Path runtime = java("app/runtime");
		Path current = java("current");
		Path named = java("named");
		Path numbered = java("numbered");
		Path vendor = java("vendor");
		// This runtime sits one folder deeper under the runtimes search folder than the one below
		// it, and the expected list puts the deeper one first.
		Path nested = java("runtimes/" + "ab".repeat(32) + "/jdk");
		Path installed = java("runtimes/zulu");
		Path onPath = java("path");
		Properties properties = new Properties();
		properties.setProperty("os.name", "Linux");
		properties.setProperty("java.home", temp.resolve("current").toString());
		// A HashMap keeps no insertion order, so the order in the expected list must come from
		// Bootstrap's own search rules and not from the order of these puts.
		Map<String, String> environment = new HashMap<>();
		// JAVA_HOME and the second PATH entry repeat the current runtime, so they add nothing.
		environment.put("JAVA_HOME", temp.resolve("current").toString());
		environment.put("NETHERMOOR_CLIENT_JAVA_HOME", temp.resolve("named").toString());
		environment.put("JAVA_HOME_21_X64", temp.resolve("vendor").toString());
		// The value is wrapped in double quotes, and the test expects them to be stripped so the
		// folder is still found.
		environment.put("jdk_21_home", "\"" + temp.resolve("numbered") + "\"");
		environment.put("PATH", temp.resolve("path/bin") + File.pathSeparator + temp.resolve("current/bin"));

		// Only the jar's folder matters here: the runtime folder beside it is expected first. The
		// search root that does not exist is expected to add nothing rather than fail.
		List<File> found = Bootstrap.candidates(temp.resolve("app/Nethermoor.jar").toFile(), properties, environment,
				Arrays.asList(temp.resolve("runtimes").toFile(), temp.resolve("missing").toFile()));
		List<File> expected = new ArrayList<>();
		// Each expected path goes through toRealPath, so the comparison holds even if the
		// temporary folder's own path passes through a link.
		for (Path java : Arrays.asList(runtime, current, named, vendor, numbered, nested, installed, onPath))
			expected.add(java.toRealPath().toFile());
		assertEquals(expected, found);
	}

	/**
	 * Creates an empty file at home/bin/java. An empty file cannot run, so candidates is expected
	 * to list such files without running them.
	 */
	private Path java(String home) throws Exception {
		Path java = temp.resolve(home).resolve("bin/java");
		Files.createDirectories(java.getParent());
		return Files.createFile(java);
	}

	@Test
	void relaunchKeepsTheUserArgumentsAndWindowsQuotesThem() {
		// The user argument "a b" holds a space, yet it must come back as one argument, unchanged,
		// in the portable command.
		List<String> command = Bootstrap.relaunchCommand(new File("/jdk/bin/java"), new File("/app/Nethermoor.jar"),
				new String[] { "--profile", "a b" });
		assertEquals(new File("/jdk/bin/java").getAbsolutePath(), command.get(0));
		assertEquals("-D" + Bootstrap.RELAUNCHED + "=true", command.get(1));
		assertEquals(Arrays.asList("-jar", new File("/app/Nethermoor.jar").getAbsolutePath(), "--profile", "a b"),
				command.subList(command.size() - 4, command.size()));

		// Without Windows quoting the list is expected back exactly as given.
		List<String> plain = Arrays.asList("C:\\a\"b\\java.exe", "C:\\dir\\", "a\\\"b", "\"x\\");
		assertEquals(plain, Bootstrap.nativeCommand(plain, false));
		// The first entry, the program, comes back as given even though it holds a quote, and
		// C:\dir\ has no space or quote so stays bare. In a\"b the backslash before the quote is
		// doubled, the quote gets its own backslash and the whole is wrapped, giving "a\\\"b". In
		// "x\ the quote is escaped and the trailing backslash doubled, since the closing quote
		// follows it.
		assertEquals(Arrays.asList("C:\\a\"b\\java.exe", "C:\\dir\\", "\"a\\\\\\\"b\"", "\"\\\"x\\\\\""),
				Bootstrap.nativeCommand(plain, true));
	}

	@Test
	void onlyA64BitJava21OnASupportedSystemIsCompatible() {
		assertTrue(Bootstrap.compatible(runtime("21", "64", "Linux", "amd64")));
		assertFalse(Bootstrap.compatible(runtime("17", "64", "Linux", "amd64")));
		// Java 21 alone is not enough: a 32-bit runtime is refused.
		assertFalse(Bootstrap.compatible(runtime("21", "32", "Windows 11", "x86")));
		// The same CPU name is refused on Linux but accepted on the Mac below, so support depends
		// on the system and CPU together.
		assertFalse(Bootstrap.compatible(runtime("21", "64", "Linux", "aarch64")));
		assertTrue(Bootstrap.compatible(runtime("21", "64", "Mac OS X", "aarch64")));
		assertTrue(Bootstrap.supportedArchitecture("Windows 11", "x86_64"));
		assertFalse(Bootstrap.supportedArchitecture("FreeBSD", "amd64"));

		// The data model wins over the CPU name; without one the CPU name decides.
		assertEquals(32, Bootstrap.runtimeBits(runtime("21", "32", "Linux", "amd64")));
		// With no data model the CPU name decides: aarch64 gives 64, i686 gives 32 and an unknown
		// name such as mips gives -1.
		assertEquals(64, Bootstrap.runtimeBits(runtime("21", null, "Linux", "aarch64")));
		assertEquals(32, Bootstrap.runtimeBits(runtime("21", null, "Linux", "i686")));
		assertEquals(-1, Bootstrap.runtimeBits(runtime("21", null, "Linux", "mips")));
		Properties ibm = new Properties();
		ibm.setProperty("com.ibm.vm.bitmode", "64");
		// These properties hold only the bitmode entry, which is expected to decide the width by
		// itself.
		assertEquals(64, Bootstrap.runtimeBits(ibm));

		// The old 1.x form yields the number after "1.", so 1.8.0_392 gives 8; text with no
		// leading number gives -1.
		assertEquals(8, Bootstrap.javaMajor("1.8.0_392"));
		assertEquals(21, Bootstrap.javaMajor("21.0.2"));
		assertEquals(-1, Bootstrap.javaMajor("unknown"));

		assertTrue(Bootstrap.hasInjectedOptions(Map.of("JAVA_TOOL_OPTIONS", "-Xmx1g")));
		// A variable named classpath in lower case still counts as injecting options.
		assertTrue(Bootstrap.hasInjectedOptions(Map.of("classpath", "/tmp")));
		// An empty _JAVA_OPTIONS counts as not set, and unrelated variables such as PATH never
		// count.
		assertFalse(Bootstrap.hasInjectedOptions(Map.of("_JAVA_OPTIONS", "", "PATH", "/bin")));
	}

	/**
	 * A null data model leaves sun.arch.data.model unset, so runtimeBits has to fall back on
	 * os.arch.
	 */
	private static Properties runtime(String version, String dataModel, String os, String arch) {
		Properties properties = new Properties();
		properties.setProperty("java.specification.version", version);
		if (dataModel != null)
			properties.setProperty("sun.arch.data.model", dataModel);
		properties.setProperty("os.name", os);
		properties.setProperty("os.arch", arch);
		return properties;
	}
}
