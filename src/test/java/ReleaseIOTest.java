/*
 * Checks the small helpers of ReleaseIO that signing and downloading rely on: the byte form of a
 * Properties object, the signed envelope and its verification, the check that keeps relative paths
 * under a root folder, and the check on the download site's base URL.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseIOTest {
	@Test
	void encodeIsSortedWhateverTheInsertionOrder() throws Exception {
		Properties first = new Properties();
		first.setProperty("b", "2");
		first.setProperty("a", "x y");
		Properties second = new Properties();
		second.setProperty("a", "x y");
		second.setProperty("b", "2");
		// Entries added in either order must encode to the same bytes.
		assertArrayEquals(ReleaseIO.encode(first), ReleaseIO.encode(second));
		// The encoding is one key=value line per entry, keys sorted, with the space inside a value
		// left as is.
		assertEquals("a=x y\nb=2\n", new String(ReleaseIO.encode(first), StandardCharsets.ISO_8859_1));
	}

	@Test
	void verifyAcceptsOnlyTheSignedPayloadAndKey() throws Exception {
		Properties values = new Properties();
		values.setProperty("sequence", "7");
		byte[] signed = ReleaseIO.signed(values, ReleaseFixture.KEYS.getPrivate());
		assertEquals(values, ReleaseIO.verify(signed, ReleaseFixture.PUBLIC_KEY));

		// The signed bytes are themselves a properties envelope whose payload entry holds the
		// Base64 of the encoded values.
		Properties envelope = ReleaseIO.properties(signed);
		// Only the payload is swapped and the old signature is kept, so verify must notice the
		// mismatch.
		envelope.setProperty("payload", Base64.getEncoder().encodeToString("sequence=8\n".getBytes(StandardCharsets.ISO_8859_1)));
		assertThrows(IOException.class, () -> ReleaseIO.verify(ReleaseIO.encode(envelope), ReleaseFixture.PUBLIC_KEY),
				"a changed payload");
		// A freshly made pair gives a valid public key that did not sign these bytes.
		String otherKey = Base64.getEncoder().encodeToString(ReleaseFixture.keys().getPublic().getEncoded());
		assertThrows(IOException.class, () -> ReleaseIO.verify(signed, otherKey), "another key");
	}

	@Test
	void insideRefusesPathsThatLeaveTheRoot(@TempDir Path root) throws Exception {
		// The path need not exist; the result is the absolute path under root.
		assertEquals(root.resolve("a/b").toAbsolutePath(), ReleaseIO.inside(root, "a/b"));
		// Each value is refused: steps to the parent, the root itself, an absolute path, a
		// backslash, a drive-style colon and an empty name.
		for (String value : new String[] { "..", "a/../..", ".", "/etc/passwd", "a\\b", "c:b", "" })
			assertThrows(IOException.class, () -> ReleaseIO.inside(root, value), value);
		// The link points to a folder that is itself inside root, yet a path through it is still
		// refused.
		Files.createSymbolicLink(root.resolve("link"), Files.createDirectories(root.resolve("elsewhere")));
		assertThrows(IOException.class, () -> ReleaseIO.inside(root, "link/file"));
	}

	@Test
	void baseUrlTakesHttpsAndLocalHttpFolders() throws Exception {
		// A missing trailing slash is added, so relative file URLs resolve inside the folder.
		assertEquals("https://downloads.example.org/game/", ReleaseIO.baseUrl("https://downloads.example.org/game").toString());
		// Plain http is accepted only for localhost and 127.0.0.1.
		assertEquals("http://localhost:8080/", ReleaseIO.baseUrl("http://localhost:8080/").toString());
		assertEquals("http://127.0.0.1/", ReleaseIO.baseUrl("http://127.0.0.1").toString());
		// Each is refused: plain http to another host, other schemes, user info, a query, a
		// fragment and a URL with no host.
		for (String value : new String[] { "http://downloads.example.org/", "ftp://localhost/", "https://user@downloads.example.org/",
				"https://downloads.example.org/?a=1", "https://downloads.example.org/#top", "https:///files/" })
			assertThrows(IOException.class, () -> ReleaseIO.baseUrl(value), value);
	}
}
