/*
 * Marks attributes that a PackagePath can report through getAttribute, each identified by a name.
 */
package io.toro.martini.ipackage.fs;

public interface PackagePathAttribute {

	String attributeName();

}
