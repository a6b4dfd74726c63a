package io.toro.martini.ipackage.fs;

import io.toro.martini.ipackage.fs.exception.PackageDirectoryNotFound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Represents a path to an arbitrary file inside a package. The correlation to
 * a real path (like {@link Path}) is made via {@link PackageFileSystem}.
 * <p>
 * A {@link PackagePath} always has a package home directory, which is
 * determined via the package name, and a package relative path, which is the
 * path coming after the package home. The package relative path is not
 * available if the {@link PackagePath} refers to the package home directory
 * itself.
 */
public abstract class PackagePath {

	/**
	 * Chunk size in bytes used when streaming content into a file: 4096.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	private static final char UNIX_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';
	/**
	 * Same sentinel as String.lastIndexOf returns when nothing is found.
	 */
	private static final int NOT_FOUND = -1;

	public abstract PackageFileSystem getFileSystem();

	public abstract String getPackageName();

	/**
	 * Returns the package relative path an {@link Optional}. If the package
	 * relative path is not available, then the returning {@link Optional} will
	 * be empty.
	 *
	 * @return {@link Optional} of the package relative path, {@link Optional#empty()}
	 *       if is not available
	 */
	public abstract Optional<String> getRelativePath();

	/**
	 * Returns the whole path as {@link Path} object.
	 *
	 * @return {@link Path}
	 */
	public abstract Path toPath();

	public abstract <A> Optional<A> getAttribute(Class<A> attributeClass);

	/**
	 * Returns the path to the package home of this {@link PackagePath}.
	 *
	 * @return {@link PackagePath} to package home
	 */
	public final PackagePath getPackageHome() {
		return getFileSystem().resolvePath(getPackageName());
	}

	/**
	 * Returns the string representation of {@link Path#getFileName()} of the
	 * underlying path, or an empty {@link Optional} if there is none.
	 *
	 * @return file name as {@link String}
	 */
	public final Optional<String> getFileName() {
		return Optional.ofNullable(toPath().getFileName())
				.map(Path::toString);
	}

	/**
	 * Returns true, if both {@link PackagePath}s are belonging to the same
	 * package. Otherwise false is returned.
	 *
	 * @param packagePath {@link PackagePath} to compare with
	 * @return true, if both are belonging to the same package. False otherwise.
	 */
	public final boolean isSamePackage(PackagePath packagePath) {
		if (packagePath == null) {
			return false;
		}

		return getPackageName().equals(packagePath.getPackageName());
	}

	/**
	 * Returns the parent of the current {@link PackagePath}. If there is no
	 * parent for this path, {@link Optional#empty()} is returned.
	 * <ul>
	 * <li>A {@link PackagePath} pointing to the package home has no parent
	 * <li>Direct children of the package home have the package home's
	 * {@link PackagePath} as parent
	 * <li>For all other paths the parent of the relative path is used.
	 * </ul>
	 *
	 * @return parent {@link PackagePath} of current {@link PackagePath}
	 */
	public final Optional<PackagePath> getParent() {
		// package home doesn't have a parent
		if (!getRelativePath().isPresent()) {
			return Optional.empty();
		}

		// resolve correct relative path
		final Path relativePath = toPath().getFileSystem().getPath(getRelativePath().get());
		final Path parentPath = relativePath.getParent();
		if (parentPath == null) {
			// a relative path without parent lies directly in package home
			return Optional.of(getPackageHome());
		}

		// For relative path "a/b/c" the parent resolves to "a/b" in the same package.
		return Optional.of(getFileSystem().resolvePath(getPackageName(), parentPath));
	}

	/**
	 * Returns true, if the underlying path exists, false otherwise.
	 *
	 * @return true, if the path exists, false otherwise
	 */
	public final boolean exist() {
		Path path = toPath();
		if (path == null) {
			return false;
		}

		return Files.exists(path);
	}

	public final Optional<String> getExtension() {
		// The separator check in indexOfExtension keeps dots in directory names from counting.
		final String pathString = toPath().toString();
		if (pathString == null) {
			return Optional.empty();
		}

		final int index = indexOfExtension(pathString);
		if (index == NOT_FOUND) {
			return Optional.empty();
		} else {
			// For "dir/file.tar.gz" this yields "gz"; a trailing dot yields an empty string.
			return Optional.of(pathString.substring(index + 1));
		}
	}

	private int indexOfExtension(final String filename) {
		if (filename == null) {
			return NOT_FOUND;
		}

		final int extensionPos = filename.lastIndexOf(".");
		final int lastSeparator = indexOfLastSeparator(filename);
		// A dot before the last separator, as in "a.b/c", belongs to a directory, so there is no
		// extension.
		return lastSeparator > extensionPos ? NOT_FOUND : extensionPos;
	}

	private int indexOfLastSeparator(final String filename) {
		if (filename == null) {
			return NOT_FOUND;
		}

		final int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
		final int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
		// Both separators are checked so the result does not depend on the platform.
		return Math.max(lastUnixPos, lastWindowsPos);
	}

	public final PackagePath resolve(Path otherPath) {
		return resolve(otherPath.toString());
	}

	public PackagePath resolve(String path, String... otherPath) {
		// A leading separator is dropped so an absolute-looking argument still resolves inside the
		// package.
		final Path relativePath = PathUtils.normalizeAsRelativePath(Paths.get(path, otherPath));

		String first;
		Path morePath;
		if (getRelativePath().isPresent()) {
			String relPath = getRelativePath().get();
			String[] newPathArr = new String[otherPath.length + 1];
			newPathArr[0] = path;
			System.arraycopy(otherPath, 0, newPathArr, 1, otherPath.length);
			// The raw arguments are appended to this path's relative path, so the leading
			// separator stripping above only applies when this is the package home.
			morePath = Paths.get(relPath, newPathArr);
		} else {
			morePath = relativePath;
		}

		// The combined path is split into name elements so resolvePath receives one string per
		// element.
		List<String> paths = StreamSupport.stream(morePath.spliterator(), false)
				.map(Path::toString)
				.collect(Collectors.toList());
		first = "";
		String[] more = null;
		if (!paths.isEmpty()) {
			first = paths.get(0);
			if (paths.size() > 1) {
				more = paths.subList(1, paths.size())
						.toArray(new String[0]);
			}
		}

		return getFileSystem().resolvePath(
				getPackageName(),
				first,
				more != null ? more : new String[0]);
	}

	/**
	 * Traverse the package path tree beginning with this package path as type
	 * {@link PackagePath}, without depth limit.
	 *
	 * @param options optional options for the traversal
	 * @return {@link Stream} of {@link PackagePath}s of traversed objects; close it after use
	 * @throws IOException exception which might be thrown while traversing the path tree
	 */
	public final Stream<PackagePath> walk(FileVisitOption... options) throws IOException {
		return walk(Integer.MAX_VALUE, options);
	}

	/**
	 * Same as {@link #walk(FileVisitOption...)} but limited to the given
	 * number of directory levels.
	 *
	 * @param maxDepth the maximum number of directory levels to visit
	 * @param options optional options for the traversal
	 * @return {@link Stream} of {@link PackagePath}s, sub paths of the walked directory
	 * @throws IOException exception thrown in case of any problem
	 */
	public final Stream<PackagePath> walk(int maxDepth, FileVisitOption... options) throws IOException {
		return getFileSystem().walk(this, maxDepth, options);
	}

	/**
	 * Creates the directory this {@link PackagePath} is representing. Its
	 * parents must already exist; use {@link PackagePath#createAsDirectories}
	 * to create missing parents as well.
	 *
	 * @param attrs any attributes to set atomically when creating the directory
	 * @return this instance
	 * @throws IOException
	 *         In case creation of this path is not possible
	 */
	public PackagePath createAsDirectory(FileAttribute<?>... attrs) throws IOException {
		checkReadOnly();

		// fail early if the package home does not exist
		NoSuchFileException exception = redirectNoSuchFileException(this, null);
		if (exception != null) {
			throw exception;
		}

		try {
			Files.createDirectory(toPath(), attrs);
			return this;
		} catch (NoSuchFileException e) {
			// Rethrows the original exception unless the package home vanished meanwhile.
			throw redirectNoSuchFileException(this, e);
		}
	}

	/**
	 * Creates the directory this {@link PackagePath} is representing,
	 * including any non-existent parent directories below the package home.
	 *
	 * @param attrs    an optional list of file attributes to set atomically when
	 *                 creating the directory
	 * @return this instance
	 * @throws IOException
	 *         if an I/O error occurs or creation is not possible
	 */
	public final PackagePath createAsDirectories(FileAttribute<?>... attrs) throws IOException {
		checkReadOnly();

		// fail early if the package home does not exist
		NoSuchFileException exception = redirectNoSuchFileException(this, null);
		if (exception != null) {
			throw exception;
		}

		// The package home is never created here; only directories below it are.
		if (!getPackageHome().equals(this)) {
			List<PackagePath> parents = new ArrayList<>();
			parents.add(this);

			PackagePath parent = getParent().orElse(null);
			// Collects this path and its ancestors up to, but excluding, the package home, deepest
			// first.
			while (parent != null && ! getPackageHome().equals(parent)) {
				parents.add(parent);
				parent = parent.getParent().orElse(null);
			}

			// Reversed so parents are created before their children.
			Collections.reverse(parents);
			for (PackagePath parentEntry : parents) {
				if (! parentEntry.exist()) {
					parentEntry.createAsDirectory(attrs);
				}
			}
		}

		return this;
	}

	/**
	 * Delete the corresponding file or directory for this {@link PackagePath}.
	 * If the path is pointing to a directory, its whole content will be deleted
	 * recursively. Nothing happens if the path doesn't exist.
	 *
	 * @param options optional options for the deletion, any
	 *   {@link PathOption}, does not make any difference
	 * @return this instance
	 * @throws AccessDeniedException No access to the path
	 * @throws IOException Any other I/O error
	 */
	public PackagePath delete(PathOption... options) throws IOException {
		checkReadOnly();

		final Path packagePath = toPath();
		// Every child is deleted through its own PackagePath so each delete repeats the read-only
		// check.
		if (Files.isDirectory(toPath())) {
			// Links are not followed, so a linked directory outside the package keeps its content.
			try (Stream<Path> streamPath = Files.walk(toPath())
					.sorted(Comparator.reverseOrder())) {
				List<Path> paths = streamPath.collect(Collectors.toList());
				for (Path path : paths) {
					if (path.equals(packagePath)) {
						// The directory itself is skipped here and removed by deleteIfExists at
						// the end.
						continue;
					}

					final Path relativePath = toPath().relativize(path);
					String resolveFirst = getRelativePath().orElse(null);
					String[] resolveMore = null;

					// At the package home there is no relative path, so the child path stands
					// alone.
					if (resolveFirst == null) {
						resolveFirst = relativePath.toString();
						resolveMore = new String[0];
					} else {
						resolveMore = new String[] { relativePath.toString() };
					}

					getFileSystem()
						.resolvePath(getPackageName(), resolveFirst, resolveMore)
						.delete();
				}
			}
		}

		Files.deleteIfExists(toPath());
		return this;
	}

	/**
	 * Writes content to a file. Content is read from a {@link InputStream} and
	 * written chunk by chunk to the resource denoted by this {@link PackagePath}.
	 * The input stream is not closed.
	 * <p>
	 * If options contain {@link WriteOption#REPLACE_EXISTING}, then the
	 * target file is replaced if it exists. Otherwise, the write fails with an
	 * {@link FileAlreadyExistsException}.
	 *
	 * @param content input stream containing file content, must not be {@code null}
	 * @param options {@link WriteOption#REPLACE_EXISTING} or empty
	 * @return this instance
	 * @throws FileAlreadyExistsException
	 *         a file of that name already exists and
	 *         {@code REPLACE_EXISTING} is not set, or this path is the package home
	 * @throws IOException
	 * 		   any I/O error occurs writing the file
	 * @see Files#newOutputStream(Path, OpenOption...)
	 */
	public PackagePath write(InputStream content, PathOption... options) throws IOException {
		// disallow modifications to path
		checkReadOnly();

		// the package home itself may not be written to
		Path path = getPackageHome().toPath();
		if (path.equals(toPath())) {
			throw new FileAlreadyExistsException(
					path.toString(),
					null,
					"Package home is not allowed for any modification");
		}

		OpenOption[] openOption;
		if (WriteOption.REPLACE_EXISTING.isPresentIn(options)) {
			// TRUNCATE_EXISTING drops old bytes so a shorter new content leaves no tail behind.
			openOption = new OpenOption[] { StandardOpenOption.TRUNCATE_EXISTING,
											StandardOpenOption.CREATE,
											StandardOpenOption.WRITE };
		} else {
			// CREATE_NEW fails with FileAlreadyExistsException when the file exists.
			openOption = new OpenOption[] { StandardOpenOption.CREATE_NEW };
		}

		try (OutputStream fos = Files.newOutputStream(toPath(), openOption)) {
			int n;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			// read returns -1 at end of stream; n may be smaller than the buffer, so only n bytes
			// are written.
			while (-1 != (n = content.read(buffer))) {
				fos.write(buffer, 0, n);
			}
		} catch (NoSuchFileException e) {
			// redirect NoSuchFileException to refer to package name
			throw redirectNoSuchFileException(this, e);
		}

		return this;
	}

	public final PackagePath write(String content, PathOption... options) throws IOException {
		// Encodes with the platform default charset.
		try (InputStream bais = new ByteArrayInputStream(content.getBytes())) {
			return write(bais, options);
		}
	}

	public final PackagePath write(byte[] content, PathOption... options) throws IOException {
		try (InputStream bais = new ByteArrayInputStream(content)) {
			return write(bais, options);
		}
	}

	/**
	 * Copies a source file to target path specified in the current {@link
	 * PackagePath}.
	 *
	 * If source file is a directory, a directory is created at the target
	 * path and its direct children are copied. If
	 * {@link CopyOption#RECURSIVE} is set, the full source directory content is
	 * recursively copied.
	 *
	 * If source file is no directory, its content is written to the target
	 * path. Existing target files are replaced.
	 *
	 * @param resolvedSourcePath {@link Path} of the source file to copy, mustn't be {@code null}
	 * @param options optional options for the copy, only
	 *   {@link CopyOption#RECURSIVE} makes a difference
	 * @return this instance to allow operation chaining
	 * @throws NoSuchFileException source file path doesn't exist
	 * @throws IllegalArgumentException If the target path is the same as the
	 *   source path or lies within it
	 * @throws IOException any I/O error occurs copying the file
	 */
	public PackagePath copyFrom(Path resolvedSourcePath, PathOption... options) throws IOException {
		checkReadOnly();

		// fail early if the package home does not exist
		NoSuchFileException exception = redirectNoSuchFileException(this, null);
		if (exception != null) {
			throw exception;
		}

		Path resolvedDestinationPath = toPath();
		// A source equal to the destination would make the copy read and write the same file.
		if (resolvedDestinationPath.equals(resolvedSourcePath)) {
			throw new IllegalArgumentException(
					"Destination path '" + resolvedDestinationPath + "' "
							+ "is the same as source path '" + resolvedSourcePath.toString() + "'");
		} else if (resolvedDestinationPath.getFileSystem()
				.equals(resolvedSourcePath.getFileSystem())
				&& resolvedDestinationPath.startsWith(resolvedSourcePath)
				&& resolvedDestinationPath.getNameCount() > resolvedSourcePath.getNameCount()) {
			throw new IllegalArgumentException(
					"Destination path '" + resolvedDestinationPath.toString() + "' "
							+ "must not be a descendant of the source path '" + resolvedSourcePath.toString() + "'");
		} else if (Files.notExists(resolvedSourcePath)) {
			throw new NoSuchFileException(resolvedSourcePath.toString(), null, "Source file does not exist");
		}

		if (Files.isDirectory(resolvedSourcePath)) {
			// Only this directory is created; a missing parent fails with the rewritten message
			// below.
			if (Files.notExists(resolvedDestinationPath)) {
				try {
					createAsDirectory();
				} catch (NoSuchFileException e) {
					throw redirectNoSuchFileException(this, new NoSuchFileException(
							e.getFile(),
							e.getOtherFile(),
							"Unable to create directory. Parent directory might not exist."
					));
				}
			}

			// A trailing separator would make the equals filter and relativize below give wrong
			// results.
			Path normalizedSource = PathUtils.removeTrailingSlash(resolvedSourcePath);

			final int depth = CopyOption.RECURSIVE
				.isPresentIn(options) ? Integer.MAX_VALUE : 1;
			Collection<Path> files;
			try (Stream<Path> stream = Files.walk(normalizedSource, depth,
					FileVisitOption.FOLLOW_LINKS)) {
				// remove the source folder itself from the directory tree stream
				files = stream
					.filter(candidate -> !normalizedSource.equals(candidate))
					.collect(Collectors.toList());
			} catch (IOException e) {
				throw new IOException("There was a problem while copying the "
						+ "directory content of '" + normalizedSource + "' to '"
						+ resolvedDestinationPath + "'", e);
			}

			// Walk order lists each directory before its contents, so destination directories
			// exist before files are written into them.
			for (Path file : files) {
				final PackagePath destinationFilePath = resolve(normalizedSource.relativize(file));

				if (Files.isDirectory(file)) {
					if (!destinationFilePath.exist()) {
						destinationFilePath.createAsDirectory();
					}
				} else {
					try (InputStream newContent = Files.newInputStream(file)) {
						// Existing destination files are always overwritten during a copy.
						destinationFilePath.write(newContent, WriteOption.REPLACE_EXISTING);
					}
				}
			}
		} else {
			try (InputStream newContent = Files.newInputStream(resolvedSourcePath)) {
				write(newContent, WriteOption.REPLACE_EXISTING);
			}
		}

		return this;
	}

	/**
	 * Copies the file or directory of the given {@link PackagePath} to this
	 * {@link PackagePath}, as {@link #copyFrom(Path, PathOption...)} does.
	 *
	 * @param sourcePath {@link PackagePath} of the source file to copy, mustn't be {@code null}
	 * @param options optional options for the copy, only
	 *   {@link CopyOption#RECURSIVE} makes a difference
	 * @return this instance to allow operation chaining
	 * @throws NoSuchFileException source file path doesn't exist
	 * @throws IOException any I/O error occurs copying the file
	 */
	public final PackagePath copyFrom(PackagePath sourcePath, PathOption... options)
			throws IOException {
		try {
			copyFrom(sourcePath.toPath(), options);
			return this;
		} catch (PackageDirectoryNotFound e) {
			throw e;
		} catch (NoSuchFileException e) {
			// Otherwise a missing file is attributed to the source package when that package is
			// gone.
			throw redirectNoSuchFileException(sourcePath, e);
		}
	}

	public InputStream getInputStream(OpenOption... openOptions) throws IOException {
		try {
			return Files.newInputStream(toPath(), openOptions);
		} catch (NoSuchFileException e) {
			// redirect NoSuchFileException to refer to package name
			throw redirectNoSuchFileException(this, e);
		}
	}

	/**
	 * Moves a file or directory to a target path. The content is copied
	 * recursively to the target and the source is deleted afterwards, unless
	 * both refer to the same file.
	 *
	 * @param targetPath The {@link PackagePath} to move the file to
	 * @param options {@link WriteOption#REPLACE_EXISTING} allows replacing an existing target
	 * @return the target path when the file is moved successfully.
	 * @throws IOException any I/O error occurs moving the file
	 */
	public PackagePath moveTo(PackagePath targetPath, PathOption... options)
			throws IOException {
		// disallow modifications to path
		checkReadOnly();

		// if current path does not exist at all, don't copy for it anywhere
		Path sourcePath = toPath();
		if (Files.notExists(sourcePath)) {
			throw redirectNoSuchFileException(this, new NoSuchFileException(
					sourcePath.toString(), null, "Current path does not exist"));
		}

		// by default, don't replace existing target file
		if (!WriteOption.REPLACE_EXISTING.isPresentIn(options)
				&& targetPath.exist()) {
			throw new FileAlreadyExistsException(
					targetPath.toString(),
					null,
					"Destination path already exists");
		}

		// copy all the data
		targetPath.copyFrom(sourcePath, CopyOption.RECURSIVE);

		boolean isSameFile = false;
		try {
			isSameFile = Files.isSameFile(sourcePath, targetPath.toPath());
		} catch (IOException e) {
			throw new IOException(
					"Failed to determine similarity of files '" + sourcePath + "' and '" + targetPath.toPath() + "'", e);
		} finally {
			// Runs even when isSameFile throws; isSameFile is then still false and the source is
			// deleted.
			if (!isSameFile) {
				// if both PackagePaths were pointing to the same file, don't
				// delete or else the target file is deleted also
				delete();
			}
		}

		return targetPath;
	}

	protected void checkReadOnly() throws IOException {
		// Read-only is signalled by the presence of the attribute; its value is not inspected.
		if (getAttribute(BasicPackagePathAttributes.READ_ONLY.getClass()).isPresent()) {
			throw new AccessDeniedException("Cannot write to read-only path = " + this.toString());
		}
	}

	/**
	 * May return null when the package home exists and no original exception was given; callers
	 * must check for null.
	 */
	protected static final NoSuchFileException redirectNoSuchFileException(
			PackagePath packagePath,
			NoSuchFileException originalException) {
		// report a missing package home instead of the original exception
		if (!packagePath.getPackageHome().exist()) {
			return new PackageDirectoryNotFound(packagePath,
					"Martini Package [" + packagePath.getPackageName() + "] not existing. "
							+ "The package might have been deleted");
		}

		return originalException;
	}


	/**
	 * Tests whether a resource is a regular file, as decided by
	 * {@link Files#isRegularFile(Path, LinkOption...)}.
	 *
	 * @param  path The path, that will be tested
	 * @param  options
	 *         options indicating how symbolic links are handled
	 *
	 * @return  {@code true} if the path exists and is a regular file
	 */
	public static boolean isRegularFile(PackagePath path, LinkOption... options) {
		return Files.isRegularFile(path.toPath(), options);
	}

	/**
	 * Tests whether a resource is a directory, as decided by
	 * {@link Files#isDirectory(Path, LinkOption...)}.
	 *
	 * @param  path The path, that will be tested as directory
	 * @param  options
	 *         options indicating how symbolic links are handled
	 *
	 * @return  {@code true} if the path exists and is a directory
	 */
	public static boolean isDirectory(PackagePath path, LinkOption... options) {
		return Files.isDirectory(path.toPath(), options);
	}

	@Override
	public String toString() {
		Optional<String> relativePath = getRelativePath();
		Path path = getPackageHome().toPath();

		// Rebuilt from package home and relative path, not from toPath.
		return relativePath.map(relPath -> path.resolve(relPath).toString())
				.orElse(path.toString());
	}
}
