import io.toro.martini.ipackage.fs.BasicPackageFileSystem;
import io.toro.martini.ipackage.fs.CopyOption;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackagePath;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Makes a package under the directory given as argument, writes a file, reads it back, copies its
 * directory and prints the walk of the package.
 */
public class PackageFileSystemExample {

	public static void main(String[] args) throws Exception {
		// The only argument is the directory that holds package homes. The "demo" package lives in
		// the directory of that name inside it.
		final PackageFileSystem fileSystem = new BasicPackageFileSystem(Paths.get(args[0]));
		// Deleting first lets each run start from an empty package. Deleting a path that does not
		// exist raises no error.
		final PackagePath home = fileSystem.resolvePath("demo").delete();
		// the library never makes a package home: the program that installs packages does
		Files.createDirectories(home.toPath());
		final PackagePath docs = home.resolve("docs").createAsDirectory();
		final PackagePath file = docs.resolve("hello.txt").write("Hello, package!");

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream()))) {
			System.out.println(reader.readLine());
		}

		// Without RECURSIVE, files in subdirectories would not be copied. Only the subdirectories
		// would be made, empty.
		home.resolve("docs-copy").copyFrom(docs, CopyOption.RECURSIVE);
		try (Stream<PackagePath> walk = home.walk()) {
			walk.forEach(System.out::println);
		}
	}

}
