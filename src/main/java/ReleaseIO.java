/*
 * Static helpers for building and checking signed releases: reading and writing properties bytes,
 * SHA-256 file hashes, path checks under a root, atomic file writes, file listing, download URL
 * checks, and RSA signing. signed() turns settings into canonical bytes with encode(), signs them
 * and wraps payload and signature in a second encoded properties envelope. verify() parses that
 * envelope, checks the signature over the exact payload bytes and only then parses the payload.
 * Because encode() sorts keys and drops comment lines, equal settings always give equal bytes to
 * sign.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
final class ReleaseIO {
    private ReleaseIO() {
    }

    /**
     * Properties.load on an InputStream reads the bytes as ISO-8859-1 and decodes backslash-u
     * escapes.
     */
    static Properties properties(byte[] data) throws IOException {
        Properties result = new Properties();
        try (InputStream input = new ByteArrayInputStream(data)) {
            result.load(input);
        }
        return result;
    }

    // Writes the entries sorted by key and without the timestamp comment, so the bytes are stable for signing.
    static byte[] encode(Properties values) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // TreeSet gives ascending key order; stringPropertyNames covers only entries whose key and
        // value are both strings.
        for (String key : new TreeSet<>(values.stringPropertyNames())) {
            Properties one = new Properties();
            one.setProperty(key, values.getProperty(key));
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // Storing each entry in its own Properties keeps store's escaping, but store still
            // writes a date comment line, which the "#" filter below drops.
            one.store(raw, null);
            // Splitting on an optional carriage return makes every output line end in "\n",
            // whichever line ending store wrote.
            for (String line : raw.toString("ISO-8859-1").split("\\r?\\n")) {
                if (!line.startsWith("#")) {
                    output.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        return output.toByteArray();
    }

    static String required(Properties values, String key) throws IOException {
        // An absent key and a whitespace-only value are both treated as missing; the returned
        // value is trimmed.
        String value = values.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new IOException("Missing setting: " + key);
        }
        return value;
    }

    static String hash(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[131072];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Only the bytes read in this pass are hashed, so a short final read adds
                    // nothing stale from the buffer.
                    digest.update(buffer, 0, read);
                }
            }
            return hex(digest.digest());
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte value : data) {
            // Masking with 255 turns a signed byte into 0 to 255; for example byte -1 becomes 255
            // and prints as "ff".
            builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return builder.toString();
    }

    /**
     * Returns the normalized absolute path for value under root; the checks reject backslashes,
     * drive or scheme colons and absolute paths up front.
     */
    static Path inside(Path root, String value) throws IOException {
        if (value.isEmpty() || value.contains("\\") || value.contains(":") || value.startsWith("/")) {
            throw new IOException("Invalid release path: " + value);
        }
        Path absolute = root.toAbsolutePath().normalize();
        Path result = absolute.resolve(value).normalize();
        // "a/../../x" normalizes outside root and "a/.." normalizes to root itself; both are
        // rejected.
        if (!result.startsWith(absolute) || result.equals(absolute)) {
            throw new IOException("Unsafe release path: " + value);
        }
        // Reject symbolic links anywhere between the root and the target.
        Path link = result;
        // Checks result and each parent up to and including root; paths that do not exist yet are
        // not links, so they pass.
        while (link != null && link.startsWith(absolute)) {
            if (Files.isSymbolicLink(link)) {
                throw new IOException("Symbolic links are not allowed in release paths: " + link);
            }
            link = link.getParent();
        }
        return result;
    }

    static void move(Path source, Path target) throws IOException {
        // Files.move does not create parent directories; the absolute path keeps getParent from
        // being null for a bare file name.
        Files.createDirectories(target.toAbsolutePath().getParent());
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException error) {
            // When the file system cannot move atomically, a plain replacing move is used instead.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void writeAtomic(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        // The temporary file sits in the target's directory so the move stays on one file system
        // and can be atomic.
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".write-", ".tmp");
        try {
            Files.write(temporary, data);
            move(temporary, target);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    static List<Path> files(Path root) throws IOException {
        List<Path> result = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // walkFileTree does not follow links by default, so a link is visited with its own
                // attributes and rejected here, as is any other non-regular entry.
                if (!attributes.isRegularFile() || Files.isSymbolicLink(file)) {
                    throw new IOException("Unsupported file: " + file);
                }
                result.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
        // Sorting by the slash-separated relative path gives the same order on every platform.
        result.sort(Comparator.comparing(path -> relative(root, path)));
        return result;
    }

    static String relative(Path root, Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }

    static URI baseUrl(String value) throws IOException {
        try {
            String normalized = value.endsWith("/") ? value : value + "/";
            URI result = URI.create(normalized);
            String host = result.getHost();
            // URI.getHost returns an IPv6 literal with brackets, hence "[::1]".
            boolean localTest = "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
            // && binds tighter than ||: HTTPS is accepted for any host, HTTP only for the local
            // hosts.
            boolean secure = "https".equals(result.getScheme()) || localTest && "http".equals(result.getScheme());
            if (!secure || result.getHost() == null || result.getUserInfo() != null
                    || result.getQuery() != null || result.getFragment() != null) {
                throw new IOException("download.url must be an HTTPS folder URL (HTTP is allowed only for localhost testing).");
            }
            return result;
        } catch (IllegalArgumentException error) {
            // URI.create reports malformed text with IllegalArgumentException.
            throw new IOException("Invalid download.url", error);
        }
    }

    static byte[] signed(Properties values, PrivateKey key) throws Exception {
        byte[] payload = encode(values);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        Properties result = new Properties();
        // The signed bytes themselves are stored, so the verifier checks exactly what was signed.
        result.setProperty("payload", Base64.getEncoder().encodeToString(payload));
        result.setProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return encode(result);
    }

    static Properties verify(byte[] file, String publicKey) throws Exception {
        Properties envelope = properties(file);
        byte[] payload = Base64.getDecoder().decode(required(envelope, "payload"));
        Signature checker = Signature.getInstance("SHA256withRSA");
        checker.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        checker.update(payload);
        if (!checker.verify(Base64.getDecoder().decode(required(envelope, "signature")))) {
            throw new IOException("The update signature is invalid. Please try again later.");
        }
        // The payload is parsed only after the signature check, so returned settings always come
        // from signed bytes.
        return properties(payload);
    }
}
