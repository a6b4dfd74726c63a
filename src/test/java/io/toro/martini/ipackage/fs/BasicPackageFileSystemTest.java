/*
 * Exercises BasicPackageFileSystem and its paths on a fresh temporary directory, where each test
 * gets a file system with package "locked" read-only and with the homes of "demo" and "locked"
 * already made. Operations in a package without a home fail, as the last test checks. The tests
 * cover resolution, existence, creating, writing, reading, deleting, copying, moving and walking.
 * They also cover AccessDeniedException for every change in a read-only package and
 * PackageDirectoryNotFound, naming the package, when a home is missing.
 */
package io.toro.martini.ipackage.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.ipackage.fs.exception.PackageDirectoryNotFound;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class BasicPackageFileSystemTest {

	/**
	 * JUnit supplies a new temporary directory for each test, so no files carry over between
	 * tests.
	 */
	@TempDir
	Path dir;
	PackageFileSystem fs;
	PackagePath home;

	@BeforeEach
	void setUp() throws IOException {
		// Only "locked" is read-only; "gone", used in the last test, is never created.
		fs = new BasicPackageFileSystem(dir, "locked");
		Files.createDirectories(dir.resolve("demo"));
		Files.createDirectories(dir.resolve("locked"));
		home = fs.resolvePath("demo");
	}

	/**
	 * Reads through the plain Path rather than the package API, so the check does not depend on
	 * the reading code under test.
	 */
	private static String read(PackagePath path) throws IOException {
		return new String(Files.readAllBytes(path.toPath()));
	}

	@Test
	void resolvesPathsInsideThePackage() {
		final PackagePath file = fs.resolvePath("demo", "a", "b.txt");
		final PackagePath a = fs.resolvePath("demo", "a");
		assertEquals(dir.resolve("demo/a/b.txt"), file.toPath());
		assertEquals(Optional.of("a/b.txt"), file.getRelativePath());
		// A leading separator is dropped, so "/a/b.txt" resolves inside the package, and resolving
		// "/b.txt" from "a" gives the same path as resolving "a", "b.txt" from the home.
		assertEquals(file, fs.resolvePath("demo", Paths.get("/a/b.txt")));
		assertEquals(file, home.resolve("/a", "b.txt"));
		assertEquals(file, a.resolve(Paths.get("/b.txt")));
		assertEquals(Optional.of("b.txt"), file.getFileName());
		assertEquals("demo", file.getPackageName());
		// Parents climb one name at a time: b.txt gives a, a gives the home, and the home, with no
		// relative path, has no parent.
		assertEquals(Optional.of(a), file.getParent());
		assertEquals(Optional.of(home), a.getParent());
		assertFalse(home.getParent().isPresent());
		assertFalse(home.getRelativePath().isPresent());
		assertEquals(home, file.getPackageHome());
		assertEquals(dir.resolve("demo"), home.toPath());
		assertTrue(file.isSamePackage(home));
		assertFalse(file.isSamePackage(fs.resolvePath("other")));
		assertEquals(file.toPath().toString(), file.toString());
	}

	@Test
	void extensionIsTakenFromTheFileNameOnly() {
		// Only the text after the last dot of the file name counts: "x.tar.gz" gives "gz", while
		// the dot in directory "v1.0" gives README no extension.
		assertEquals(Optional.of("gz"), home.resolve("x.tar.gz").getExtension());
		assertFalse(home.resolve("v1.0", "README").getExtension().isPresent());
	}

	@Test
	void tellsExistenceAndKind() throws IOException {
		final PackagePath file = home.resolve("f.txt").write("x");
		assertTrue(file.exist());
		assertTrue(PackagePath.isRegularFile(file));
		assertFalse(PackagePath.isDirectory(file));
		assertTrue(PackagePath.isDirectory(home));
		assertFalse(home.resolve("none").exist());
	}

	@Test
	void createsDirectories() throws IOException {
		// createAsDirectory makes one level and fails when parent "a" is missing;
		// createAsDirectories makes the whole chain a/b/c, after which a/d needs only one level.
		assertThrows(NoSuchFileException.class, () -> home.resolve("a", "b").createAsDirectory());
		assertTrue(PackagePath.isDirectory(home.resolve("a", "b", "c").createAsDirectories()));
		assertTrue(PackagePath.isDirectory(home.resolve("a", "d").createAsDirectory()));
	}

	@Test
	void writesOnlyWhatItMayReplace() throws IOException {
		final PackagePath file = home.resolve("f.txt").write("one");
		assertThrows(FileAlreadyExistsException.class, () -> file.write("two"));
		file.write("2".getBytes(), WriteOption.REPLACE_EXISTING);
		assertEquals("2", read(file));
		// REPLACE_EXISTING overwrites a file, but writing onto the home directory still fails with
		// FileAlreadyExistsException.
		assertThrows(FileAlreadyExistsException.class, () -> home.write("x", WriteOption.REPLACE_EXISTING));
	}

	@Test
	void readsAFile() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				home.resolve("f.txt").write("hello").getInputStream()))) {
			assertEquals("hello", reader.readLine());
		}
		final NoSuchFileException e = assertThrows(NoSuchFileException.class,
				() -> home.resolve("none").getInputStream());
		// A missing file in a package whose home exists is a plain NoSuchFileException, not the
		// package-home subtype.
		assertFalse(e instanceof PackageDirectoryNotFound);
	}

	@Test
	void deletesWholeTrees() throws IOException {
		home.resolve("a", "b").createAsDirectories().resolve("f.txt").write("x");
		home.resolve("g.txt").write("g");
		final Path outside = Files.createDirectories(dir.resolve("outside"));
		Files.write(outside.resolve("keep.txt"), "k".getBytes());
		// The link in "a" points outside the package; deleting "a" removes the link without
		// following it, so keep.txt survives.
		Files.createSymbolicLink(home.resolve("a", "link").toPath(), outside);
		home.resolve("a").delete();
		assertFalse(home.resolve("a").exist());
		assertTrue(Files.exists(outside.resolve("keep.txt")));
		assertTrue(home.resolve("g.txt").exist());
		// Deleting a missing path raises nothing, and the home itself can be deleted.
		home.resolve("none").delete();
		home.delete();
		assertFalse(home.exist());
	}

	@Test
	void copiesChildrenOrWholeTrees() throws IOException {
		final PackagePath source = home.resolve("src").createAsDirectory();
		source.resolve("f.txt").write("f");
		source.resolve("sub").createAsDirectory().resolve("g.txt").write("g");

		// Without RECURSIVE only direct children come across: sub is made as a directory but its
		// g.txt is not copied.
		home.resolve("flat").copyFrom(source);
		assertEquals("f", read(home.resolve("flat", "f.txt")));
		assertTrue(PackagePath.isDirectory(home.resolve("flat", "sub")));
		assertFalse(home.resolve("flat", "sub", "g.txt").exist());

		// copyFrom also takes a plain Path; with RECURSIVE the whole tree is copied, and copying a
		// single file returns the destination so it can be read at once.
		home.resolve("deep").copyFrom(source.toPath(), CopyOption.RECURSIVE);
		assertEquals("g", read(home.resolve("deep", "sub", "g.txt")));
		assertEquals("f", read(home.resolve("one.txt").copyFrom(source.resolve("f.txt"))));
	}

	@Test
	void copyRefusesTheSamePathAndAMissingSource() throws IOException {
		final PackagePath source = home.resolve("src").createAsDirectory();
		// Copying a path onto itself is an IllegalArgumentException, while a missing source gives
		// NoSuchFileException.
		assertThrows(IllegalArgumentException.class, () -> source.copyFrom(source));
		assertThrows(NoSuchFileException.class, () -> home.resolve("c").copyFrom(home.resolve("none")));
	}

	@Test
	void copyRefusesADestinationInsideTheSourceButCopiesAChildUp() throws IOException {
		final PackagePath up = home.resolve("up").createAsDirectory();
		up.resolve("kid").createAsDirectory().resolve("f.txt").write("f");
		// A destination inside the source would copy into itself, so it is refused before anything
		// is made; copying a child's contents up into its parent is allowed.
		assertThrows(IllegalArgumentException.class,
				() -> up.resolve("kid", "sub").copyFrom(up, CopyOption.RECURSIVE));
		assertFalse(up.resolve("kid", "sub").exist());
		up.copyFrom(up.resolve("kid"));
		assertEquals("f", read(up.resolve("f.txt")));
	}

	@Test
	void movesOnlyOntoWhatItMayReplace() throws IOException {
		final PackagePath source = home.resolve("a.txt").write("a");
		final PackagePath target = source.moveTo(home.resolve("b.txt"));
		assertFalse(source.exist());
		assertEquals("a", read(target));

		final PackagePath other = home.resolve("c.txt").write("c");
		// Moving onto an existing file needs REPLACE_EXISTING; after that move the source is gone,
		// so a second move fails with NoSuchFileException.
		assertThrows(FileAlreadyExistsException.class, () -> other.moveTo(target));
		other.moveTo(target, WriteOption.REPLACE_EXISTING);
		assertEquals("c", read(target));
		assertThrows(NoSuchFileException.class, () -> other.moveTo(target));
	}

	@Test
	void walksAsPathsOfThePackage() throws IOException {
		final PackagePath a = home.resolve("a");
		final PackagePath file = a.resolve("b").createAsDirectories().resolve("f.txt").write("x");
		// Walks give the start first and then its descendants as package paths; walk(1) stops at
		// direct children, and fs.walk may start below the home.
		try (Stream<PackagePath> walk = home.walk()) {
			assertEquals(Arrays.asList(home, a, a.resolve("b"), file), walk.collect(Collectors.toList()));
		}
		try (Stream<PackagePath> walk = home.walk(1)) {
			assertEquals(Arrays.asList(home, a), walk.collect(Collectors.toList()));
		}
		try (Stream<PackagePath> walk = fs.walk(a.resolve("b"))) {
			assertEquals(Arrays.asList(a.resolve("b"), file), walk.collect(Collectors.toList()));
		}
	}

	@Test
	void readOnlyPackagesRefuseEveryChange() throws IOException {
		final PackagePath locked = fs.resolvePath("locked");
		final PackagePath file = locked.resolve("f.txt");
		// The file in the locked package is written through java.nio directly, since the package
		// API refuses the change.
		Files.write(file.toPath(), "x".getBytes());
		final PackagePath source = home.resolve("s.txt").write("s");
		// Each change fails with AccessDeniedException, whether the locked package holds the
		// target, the copy destination or either end of a move.
		for (Executable call : Arrays.<Executable>asList(
				() -> locked.resolve("d").createAsDirectory(),
				() -> locked.resolve("d", "e").createAsDirectories(),
				() -> file.write("y", WriteOption.REPLACE_EXISTING),
				() -> file.delete(),
				() -> locked.resolve("c.txt").copyFrom(source),
				() -> file.moveTo(home.resolve("m.txt")),
				() -> source.moveTo(locked.resolve("m.txt")))) {
			assertThrows(AccessDeniedException.class, call);
		}
		// Afterwards nothing has changed: the locked file keeps "x", the source of the refused
		// move stays, and no m.txt appeared.
		assertEquals("x", read(file));
		assertTrue(source.exist());
		assertFalse(home.resolve("m.txt").exist());
	}

	@Test
	void aMissingPackageHomeIsReportedByName() throws IOException {
		final PackagePath gone = fs.resolvePath("gone");
		final PackagePath source = home.resolve("s.txt").write("s");
		for (Executable call : Arrays.<Executable>asList(
				() -> gone.resolve("d").createAsDirectory(),
				() -> gone.resolve("d").createAsDirectories(),
				() -> gone.resolve("f.txt").write("x"),
				() -> gone.resolve("f.txt").getInputStream(),
				() -> gone.resolve("f.txt").copyFrom(source),
				() -> home.resolve("c.txt").copyFrom(gone.resolve("f.txt")),
				() -> gone.resolve("f.txt").moveTo(home.resolve("m.txt")))) {
			// Package "gone" has no home, so every call touching it, as source or destination,
			// raises PackageDirectoryNotFound whose reason holds "[gone]".
			final PackageDirectoryNotFound e = assertThrows(PackageDirectoryNotFound.class, call);
			assertTrue(e.getReason().contains("[gone]"));
		}
	}

}
