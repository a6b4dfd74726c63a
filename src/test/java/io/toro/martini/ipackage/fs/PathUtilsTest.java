package io.toro.martini.ipackage.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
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
		assertEquals(Paths.get("a/b"), PathUtils.normalizeAsRelativePath(Paths.get("/a/b")));
		assertEquals(Paths.get("./a"), PathUtils.normalizeAsRelativePath(Paths.get("./a")));
		assertEquals(Arrays.asList("a", "b"), PathUtils.mapAsStringPaths(Paths.get("/a/b")));
		assertEquals(Collections.emptyList(), PathUtils.mapAsStringPaths(null));
	}

	@Test
	void removesTrailingSlashAndDeletesQuietly(@TempDir Path dir) throws IOException {
		final Path path = Paths.get("a/b");
		assertSame(path, PathUtils.removeTrailingSlash(path));
		assertEquals(Paths.get(""), PathUtils.removeTrailingSlash(Paths.get("/")));

		Files.createDirectories(dir.resolve("x/y"));
		Files.write(dir.resolve("x/y/f.txt"), "f".getBytes());
		PathUtils.deleteAllFilesQuietly(dir.resolve("x"));
		assertFalse(Files.exists(dir.resolve("x")));
		PathUtils.deleteAllFilesQuietly(dir.resolve("x"));
	}

}
