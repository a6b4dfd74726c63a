package io.toro.martini.ipackage.fs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class PathUtils {

	private PathUtils() {
		throw new AssertionError("Don't even try...");
	}

	/**
	 * Transforms {@link Path} to its relative path representation.
	 * <ul>
	 * <li>If {@link Path} is an empty path (<code>Path.of("")</code>),
	 * <code>Path.of("")</code> is returned.
	 * <li>If {@link Path} is a relative path (<code>Path.of("./any/relative/path")</code>),
	 * <code>Path.of("./any/relative/path")</code> is returned.
	 * <li>If {@link Path} is a simple path (<code>Path.of("any/simple/path")</code>),
	 * <code>Path.of("any/simple/path")</code> is returned.
	 * <li>If {@link Path} is an absolute path (<code>Path.of("/any/absolute/path")</code>),
	 * <code>Path.of("any/absolute/path")</code> is returned.
	 * </ul>
	 *
	 * @param path {@link Path} to transform
	 * @return relative path representation
	 */
	public static Path normalizeAsRelativePath(Path path) {
		if (path == null) {
			return null;
		}

		// Only a path starting with the separator is rebuilt; all others are returned unchanged,
		// including "./" prefixes.
		if (!path.toString().startsWith(path.getFileSystem().getSeparator())) {
			return path;
		}

		// Rebuilding from name elements drops the root, turning "/a/b" into "a/b".
		Path newPath = path.getFileSystem().getPath("");
		for (int x = 0; x < path.getNameCount(); x++) {
			newPath = newPath.resolve(path.getName(x));
		}

		return newPath;
	}

	/**
	 * Returns a list of string paths from a {@link Path}. A {@link Path} can
	 * consist of different name analog to its directory structure. The returning
	 * list contains all name elements of the {@link Path} in order of appearance.
	 *
	 * @param path {@link Path} to be determined a {@link List} of string
	 *   representation of all its name elements.
	 * @return {@link List} of string representation of a {@link Path}'s name
	 *   elements, never {@code null}
	 */
	public static List<String> mapAsStringPaths(Path path) {
		// An empty path has one empty name element on the default file system, so the count check
		// alone does not catch it.
		if (path == null || path.getNameCount() <= 0 || path.toString().isEmpty()) {
			return Collections.emptyList();
		}

		List<String> paths = new ArrayList<>(path.getNameCount());
		for (Path element : path) {
			paths.add(element.toString());
		}

		return paths;
	}

	public static final URL toURL(Path path) throws MalformedURLException, UnsupportedEncodingException {
		// Zip file system paths get a trailing slash so the URL is treated as a folder.
		if (path.getClass().getCanonicalName().matches("(com\\.sun|jdk)\\.nio\\.zipfs\\.ZipPath")) {
			// create URL as if it was a folder
			String url = path.toUri().toURL().toString();
			if (!url.endsWith("/")) {
				url += "/";
			}

			return new URL(url);
		}

		return path.toUri().toURL();
	}

	public static final URI toURI(Path path) throws MalformedURLException, UnsupportedEncodingException {
		if (path.getClass().getCanonicalName().matches("(com\\.sun|jdk)\\.nio\\.zipfs\\.ZipPath")) {
			// create URI as if it was a folder
			String url = path.toUri().toString();
			if (!url.endsWith("/")) {
				url += "/";
			}

			return URI.create(url);
		}

		return path.toUri();
	}

	/**
	 * Removes trailing separators from the {@link Path} string, if the path
	 * string ends with a separator.
	 *
	 * @param path {@link Path} to remove trailing slash from
	 * @return {@link Path} without trailing separators
	 */
	public static final Path removeTrailingSlash(Path path) {
		final FileSystem sourceFileSystem = path.getFileSystem();
		final String sourceSeparator = sourceFileSystem.getSeparator();

		final String pathString = path.toString();
		if (pathString.endsWith(sourceSeparator)) {
			final String newSourcePath = pathString.replaceAll(
					"(?<!^[^\\S])" + Pattern.quote(sourceSeparator) + "*$",
					"");
			return sourceFileSystem.getPath(newSourcePath);
		}
		return path;
	}

	public static void deleteAllFilesQuietly(Path sourceDirectory) {
		// delete children before their parents
		try (final Stream<Path> walk = Files.walk(sourceDirectory);) {
			walk
				.sorted(Comparator.reverseOrder())
				.forEach(entry -> {
					try {
						Files.deleteIfExists(entry);
					} catch (IOException ignored) {
					}
				});
		} catch (Exception ignored) {
		}
	}

}
