/*
 * Checks the PathUtils helpers: normalizing a path to relative form and splitting it into names,
 * turning paths of a zip and of the default file system into URLs and URIs, removing a trailing
 * slash and deleting a tree without raising errors.
 */
package io.toro.martini.ipackage.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilsTest {

	@Test
	void normalizesAndSplitsPaths() {
		// Only the root is dropped: "/a/b" becomes "a/b" while "./a" keeps its dot, and a null
		// path splits into an empty list.
		assertEquals(Paths.get("a/b"), PathUtils.normalizeAsRelativePath(Paths.get("/a/b")));
		assertEquals(Paths.get("./a"), PathUtils.normalizeAsRelativePath(Paths.get("./a")));
		assertEquals(Arrays.asList("a", "b"), PathUtils.mapAsStringPaths(Paths.get("/a/b")));
		assertEquals(Collections.emptyList(), PathUtils.mapAsStringPaths(null));
	}

	@Test
	void zipPathsBecomeFolderUrls(@TempDir Path dir) throws IOException {
		// A jar: URI with create set to "true" makes a new zip file system backed by t.zip in the
		// temporary directory.
		final URI zipUri = URI.create("jar:" + dir.resolve("t.zip").toUri());
		try (FileSystem zip = FileSystems.newFileSystem(zipUri, Collections.singletonMap("create", "true"))) {
			final Path folder = Files.createDirectory(zip.getPath("/dir"));
			// Directories inside the zip get a trailing slash after their "!/" entry path; for "a
			// b+c" the result is exactly the path's own URI plus "/", so escaping comes from
			// toUri.
			assertTrue(PathUtils.toURL(folder).toString().endsWith("!/dir/"));
			assertTrue(PathUtils.toURI(folder).toString().endsWith("!/dir/"));
			final Path spaced = Files.createDirectory(zip.getPath("/a b+c"));
			assertEquals(spaced.toUri() + "/", PathUtils.toURI(spaced).toString());
			assertEquals(spaced.toUri() + "/", PathUtils.toURL(spaced).toString());
		}
		final Path file = dir.resolve("f.txt");
		// A plain file of the default file system maps to its usual URI and URL, with no slash
		// added.
		assertEquals(file.toUri().toURL(), PathUtils.toURL(file));
		assertEquals(file.toUri(), PathUtils.toURI(file));
	}

	@Test
	void removesTrailingSlashAndDeletesQuietly(@TempDir Path dir) throws IOException {
		final Path path = Paths.get("a/b");
		// A path without a trailing slash comes back as the same object, and the root alone
		// becomes the empty path.
		assertSame(path, PathUtils.removeTrailingSlash(path));
		assertEquals(Paths.get(""), PathUtils.removeTrailingSlash(Paths.get("/")));

		Files.createDirectories(dir.resolve("x/y"));
		Files.write(dir.resolve("x/y/f.txt"), "f".getBytes());
		PathUtils.deleteAllFilesQuietly(dir.resolve("x"));
		assertFalse(Files.exists(dir.resolve("x")));
		// Deleting an already missing directory must return without an exception.
		PathUtils.deleteAllFilesQuietly(dir.resolve("x"));
	}

}
