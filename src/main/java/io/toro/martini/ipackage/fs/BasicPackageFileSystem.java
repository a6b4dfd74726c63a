package io.toro.martini.ipackage.fs;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * {@link PackageFileSystem} on a real directory: the home of package N is
 * <code>packagesDirectory/N</code>. Every path of a package named read-only
 * refuses any modification.
 */
public final class BasicPackageFileSystem implements PackageFileSystem {

	/**
	 * Each package home is a direct child of this directory, named after its package.
	 */
	private final Path packagesDirectory;
	private final Set<String> readOnlyPackages;

	/**
	 * Repeated names collapse into one entry. With no names given, no package is read-only.
	 */
	public BasicPackageFileSystem(Path packagesDirectory, String... readOnlyPackages) {
		this.packagesDirectory = packagesDirectory;
		this.readOnlyPackages = new HashSet<>(Arrays.asList(readOnlyPackages));
	}

	@Override
	public PackagePath resolvePath(String packageName, String relativePath, String... morePaths) {
		// A leading separator is dropped so the path stays inside the package.
		final Path path = PathUtils.normalizeAsRelativePath(
				packagesDirectory.getFileSystem().getPath(relativePath, morePaths));
		// An empty relative path means the package home. It is stored as null, so it equals the
		// home resolved by name alone.
		final String relative = path.toString();
		return new BasicPackagePath(this, packageName,
				relative.isEmpty() ? null : relative,
				packagesDirectory.resolve(packageName).resolve(path),
				readOnlyPackages.contains(packageName));
	}

	@Override
	public Stream<PackagePath> walk(PackagePath packagePath, int maxDepth, FileVisitOption... options) throws IOException {
		final Path home = packagePath.getPackageHome().toPath();
		// Each entry is made relative to the package home, not to the start path. So walking from
		// a subdirectory still yields full package paths, and the home itself maps back to the
		// home. The stream holds open directories until it is closed.
		return Files.walk(packagePath.toPath(), maxDepth, options)
				.map(path -> resolvePath(packagePath.getPackageName(), home.relativize(path)));
	}

}
