/*
 * Reports a missing package directory as a NoSuchFileException while keeping the original
 * PackagePath objects for callers.
 */
package io.toro.martini.ipackage.fs.exception;

import io.toro.martini.ipackage.fs.PackagePath;

import java.nio.file.NoSuchFileException;

public class PackageDirectoryNotFound extends NoSuchFileException {
    private final PackagePath file;
    private final PackagePath other;

    public PackageDirectoryNotFound(PackagePath file, PackagePath other, String reason) {
        // Both paths are converted with toPath(), so neither may be null.
        super(file.toPath().toString(), other.toPath().toString(), reason);
        this.file = file;
        this.other = other;
    }

    public PackageDirectoryNotFound(PackagePath file, String reason) {
        super(file.toPath().toString(), null, reason);
        this.file = file;
        this.other = null;
    }

    public PackagePath getPackageFile() {
        return file;
    }

    /**
     * Returns null when built with the single-path constructor.
     */
    public PackagePath getOtherPackageFile() {
        return other;
    }
}
