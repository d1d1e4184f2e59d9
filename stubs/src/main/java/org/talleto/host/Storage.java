package org.talleto.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server stand-in for the repository storage: one folder per repository under the data folder,
 * and a text attribute store beside them (multi-valued, on files and folders). Paths are
 * repository-relative with '/'; leading and trailing '/' are ignored.
 */
public class Storage {

    private static final Logger log = LoggerFactory.getLogger(Storage.class);

    private static final String ATTRIBUTES = ".attributes";
    private static final String TEMP = ".tmp";

    private final HostSettings settings;
    private final Path dataDir;
    private final Map<String, String> repositories;
    private final Map<String, HostFormat> formats;
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public Storage(HostSettings settings, List<HostFormat> formats) {
        this.settings = settings;
        this.dataDir = settings.dataDir();
        this.repositories = settings.repositories();
        this.formats = formats.stream().collect(Collectors.toMap(HostFormat::type, format -> format));
        try {
            Files.createDirectories(dataDir.resolve(TEMP));
            for (String key : repositories.keySet()) {
                if (key.startsWith(".") || repositories.get(key).isEmpty()) {
                    throw new IllegalArgumentException("Bad repository setting: " + key);
                }
                Files.createDirectories(dataDir.resolve(key));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public HostSettings settings() {
        return settings;
    }

    /** The configured package type of a repository, lower case, or null for an unknown key. */
    public String typeOf(String repoKey) {
        String type = repoKey == null ? null : repositories.get(repoKey);
        return type == null ? null : type.toLowerCase(Locale.ROOT);
    }

    public HostFormat format(String repoKey) {
        HostFormat format = formats.get(typeOf(repoKey));
        return format != null ? format : formats.get("generic");
    }

    public Path tempDirectory() {
        return dataDir.resolve(TEMP);
    }

    /** A view of the repository for that user, with its format's work context. */
    public RepoView<?> repo(String repoKey, HostUser user) {
        return new RepoView<>(format(repoKey).newContext(this, repoKey, user));
    }

    public <C extends HostWorkContext> RepoView<C> repo(C context) {
        return new RepoView<>(context);
    }

    ReentrantLock lock(String repoKey) {
        return locks.computeIfAbsent(repoKey, key -> new ReentrantLock());
    }

    // ---- files

    public static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String trimmed = path.replace('\\', '/');
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public Path file(String repoKey, String path) {
        Path root = dataDir.resolve(repoKey).normalize();
        Path file = root.resolve(normalize(path)).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the repository: " + path);
        }
        return file;
    }

    public boolean exists(String repoKey, String path) {
        return Files.exists(file(repoKey, path));
    }

    public FileArtifact artifactOf(String repoKey, String path) {
        return new FileArtifact(repoKey, normalize(path), file(repoKey, path));
    }

    /** The artifact of an existing file, else null. */
    public FileArtifact artifact(String repoKey, String path) {
        return Files.isRegularFile(file(repoKey, path)) ? artifactOf(repoKey, path) : null;
    }

    public InputStream read(String repoKey, String path) {
        try {
            return Files.newInputStream(file(repoKey, path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + repoKey + "/" + normalize(path), e);
        }
    }

    /** Reads the stream to its end into a temp file, closes it, then replaces the target. */
    public void write(String repoKey, String path, InputStream content) {
        write(repoKey, path, content, null);
    }

    /**
     * As write; when expectedMd5 is given and the content's MD5 differs, nothing is stored and the
     * answer is false.
     */
    public boolean write(String repoKey, String path, InputStream content, String expectedMd5) {
        Path target = file(repoKey, path);
        Path temp = null;
        try (InputStream in = content) {
            temp = Files.createTempFile(tempDirectory(), "write", ".part");
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            if (expectedMd5 != null && !expectedMd5.trim().equalsIgnoreCase(new FileArtifact(repoKey, path, temp).getMd5())) {
                return false;
            }
            Files.createDirectories(target.getParent());
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + repoKey + "/" + normalize(path), e);
        } finally {
            if (temp != null) {
                temp.toFile().delete();
            }
        }
    }

    /** Removes a file, or a folder with all it holds, with their attributes; false when missing. */
    public boolean delete(String repoKey, String path) {
        Path target = file(repoKey, path);
        if (!Files.exists(target) || normalize(path).isEmpty()) {
            return false;
        }
        try {
            deleteTree(target);
            deleteTree(attributeFile(repoKey, path));
            deleteTree(attributeFolder(repoKey, path));
            return true;
        } catch (IOException e) {
            log.warn("Cannot delete {}/{}: {}", repoKey, normalize(path), e.getMessage());
            return false;
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path each : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(each);
            }
        }
    }

    public boolean copy(String repoKey, String from, String to, boolean move) {
        Path source = file(repoKey, from);
        Path target = file(repoKey, to);
        if (!Files.exists(source)) {
            return false;
        }
        try {
            copyTree(source, target, move);
            Path attributes = attributeFile(repoKey, from);
            if (Files.exists(attributes)) {
                copyTree(attributes, attributeFile(repoKey, to), move);
            }
            if (Files.exists(attributeFolder(repoKey, from))) {
                copyTree(attributeFolder(repoKey, from), attributeFolder(repoKey, to), move);
            }
            return true;
        } catch (IOException e) {
            log.warn("Cannot copy {}/{} to {}: {}", repoKey, normalize(from), normalize(to), e.getMessage());
            return false;
        }
    }

    private static void copyTree(Path source, Path target, boolean move) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path to = target.resolve(source.relativize(file).toString());
                Files.createDirectories(to.getParent());
                Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
        if (move) {
            deleteTree(source);
        }
    }

    // ---- search

    private String relative(String repoKey, Path file) {
        return dataDir.resolve(repoKey).relativize(file).toString().replace('\\', '/');
    }

    /** Every file under folder, at any depth ("" and "**" = the whole repository), sorted by path. */
    public List<FileArtifact> files(String repoKey, String folder) {
        String start = "**".equals(folder) ? "" : folder;
        Path root = file(repoKey, start);
        if (!Files.isDirectory(root)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(file -> artifactOf(repoKey, relative(repoKey, file)))
                    .sorted(Comparator.comparing(FileArtifact::getPath)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Files under folder at any depth whose name matches the glob ('*' any run, '?' one char). */
    public List<FileArtifact> findByName(String repoKey, String folder, String namePattern) {
        Pattern pattern = wildcard(namePattern, "*", "?");
        return files(repoKey, folder).stream().filter(file -> pattern.matcher(file.getName()).matches())
                .collect(Collectors.toList());
    }

    /**
     * Files carrying every entry; a value matches when any stored value does, '*' and '%' match any
     * run. An empty map matches every file. A non-null scope limits the search to that folder.
     */
    public List<FileArtifact> findByProperties(String repoKey, Map<String, String> properties, String scope) {
        Map<String, Pattern> patterns = new LinkedHashMap<>();
        properties.forEach((key, value) -> patterns.put(key, wildcard(value == null ? "" : value, "*%", null)));
        return files(repoKey, scope == null ? "" : scope).stream().filter(file -> {
            if (patterns.isEmpty()) {
                return true;
            }
            Map<String, List<String>> stored = attributes(repoKey, file.getPath());
            return patterns.entrySet().stream().allMatch(entry -> stored.getOrDefault(entry.getKey(), List.of())
                    .stream().anyMatch(value -> entry.getValue().matcher(value).matches()));
        }).collect(Collectors.toList());
    }

    static Pattern wildcard(String text, String anyRun, String oneChar) {
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (anyRun.indexOf(c) >= 0) {
                regex.append(".*");
            } else if (oneChar != null && oneChar.indexOf(c) >= 0) {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Direct children of a folder, sorted by name; null when the folder is missing. */
    public List<Path> children(String repoKey, String folder) {
        Path dir = file(repoKey, folder);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String pathOf(String repoKey, Path file) {
        return relative(repoKey, file);
    }

    // ---- attributes, as text

    private Path attributeFolder(String repoKey, String path) {
        return dataDir.resolve(ATTRIBUTES).resolve(repoKey).resolve(normalize(path));
    }

    private Path attributeFile(String repoKey, String path) {
        return dataDir.resolve(ATTRIBUTES).resolve(repoKey).resolve(normalize(path) + ".attrs");
    }

    /** All attributes of a path: key to values, in the order they were set. */
    public synchronized Map<String, List<String>> attributes(String repoKey, String path) {
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        Path file = attributeFile(repoKey, path);
        if (!Files.exists(file)) {
            return attributes;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    attributes.computeIfAbsent(decode(line.substring(0, tab)), key -> new ArrayList<>())
                            .add(decode(line.substring(tab + 1)));
                }
            }
        } catch (NoSuchFileException e) {
            return attributes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attributes;
    }

    /** The first value of an attribute, or null. */
    public String attribute(String repoKey, String path, String key) {
        List<String> values = attributes(repoKey, path).get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Replaces the values of an attribute with the text of each value; no values removes it. */
    public synchronized void setAttribute(String repoKey, String path, String key, Collection<?> values) {
        if (!exists(repoKey, path)) {
            return;
        }
        Map<String, List<String>> attributes = attributes(repoKey, path);
        List<String> texts = values == null ? List.of() : values.stream().filter(value -> value != null)
                .map(String::valueOf).collect(Collectors.toList());
        if (texts.isEmpty()) {
            attributes.remove(key);
        } else {
            attributes.put(key, new ArrayList<>(texts));
        }
        saveAttributes(repoKey, path, attributes);
    }

    public synchronized void clearAttributes(String repoKey, String path) {
        saveAttributes(repoKey, path, Map.of());
    }

    private void saveAttributes(String repoKey, String path, Map<String, List<String>> attributes) {
        Path file = attributeFile(repoKey, path);
        try {
            if (attributes.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            StringBuilder text = new StringBuilder();
            attributes.forEach((key, values) -> values.forEach(
                    value -> text.append(encode(key)).append('\t').append(encode(value)).append('\n')));
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
