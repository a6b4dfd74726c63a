/*
 * Read-only marker whose package-private constructor restricts creation to this package, as in
 * BasicPackagePathAttributes.READ_ONLY.
 */
package io.toro.martini.ipackage.fs;

public final class ReadOnlyAttribute implements PackagePathAttribute {

	ReadOnlyAttribute() {
	}

	@Override
	public String attributeName() {
		return "readOnly";
	}

}
