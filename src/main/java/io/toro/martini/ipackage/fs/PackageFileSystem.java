/*
 * Maps a package name plus relative path segments to PackagePath objects and walks package trees.
 * Each overload funnels into one of the two abstract methods.
 */
package io.toro.martini.ipackage.fs;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.util.stream.Stream;

public interface PackageFileSystem {

	default PackagePath resolvePath(String packageName, Path relativePath) {
		return resolvePath(packageName, relativePath.toString());
	}

	default PackagePath resolvePath(String packageName) {
		// An empty relative path resolves to the package home itself, which
		// PackagePath.getPackageHome depends on.
		return resolvePath(packageName, "");
	}

	PackagePath resolvePath(String packageName, String relativePath, String... morePaths);

	default Stream<PackagePath> walk(PackagePath packagePath, FileVisitOption... options) throws IOException {
		// Integer.MAX_VALUE means the walk has no depth limit.
		return walk(packagePath, Integer.MAX_VALUE, options);
	}

	Stream<PackagePath> walk(PackagePath packagePath, int maxDepth, FileVisitOption... options) throws IOException;

}
