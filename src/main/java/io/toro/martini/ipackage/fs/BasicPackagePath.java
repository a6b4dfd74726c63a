/*
 * Holds one resolved location inside a package as an immutable value:
 * BasicPackageFileSystem.resolvePath builds it from the file system, the package name, the
 * relative path, the resolved Path and whether the package is read-only, and the getters return
 * them unchanged.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * {@link PackagePath} handed out by {@link BasicPackageFileSystem}.
 */
final class BasicPackagePath extends PackagePath {

	private final PackageFileSystem fileSystem;
	private final String packageName;
	/**
	 * {@code null} for the package home.
	 */
	private final String relativePath;
	private final Path path;
	private final boolean readOnly;

	BasicPackagePath(PackageFileSystem fileSystem, String packageName, String relativePath, Path path,
			boolean readOnly) {
		this.fileSystem = fileSystem;
		this.packageName = packageName;
		this.relativePath = relativePath;
		this.path = path;
		this.readOnly = readOnly;
	}

	@Override
	public PackageFileSystem getFileSystem() {
		return fileSystem;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public Optional<String> getRelativePath() {
		return Optional.ofNullable(relativePath);
	}

	@Override
	public Path toPath() {
		return path;
	}

	@Override
	public <A> Optional<A> getAttribute(Class<A> attributeClass) {
		// Only one attribute exists here: a read-only path returns READ_ONLY for any class that
		// READ_ONLY is an instance of, and every other class, or any path of a writable package,
		// gets empty.
		if (readOnly && attributeClass.isInstance(BasicPackagePathAttributes.READ_ONLY)) {
			return Optional.of(attributeClass.cast(BasicPackagePathAttributes.READ_ONLY));
		}

		return Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof BasicPackagePath)) {
			return false;
		}

		final BasicPackagePath that = (BasicPackagePath) other;
		// The resolved Path and the read-only flag take no part in equality; file system, package
		// name and relative path decide it, so a home (null relative path) equals only the home of
		// the same package.
		return fileSystem.equals(that.fileSystem)
				&& packageName.equals(that.packageName)
				&& Objects.equals(relativePath, that.relativePath);
	}

	/**
	 * Hashes the same three fields that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fileSystem, packageName, relativePath);
	}

}
