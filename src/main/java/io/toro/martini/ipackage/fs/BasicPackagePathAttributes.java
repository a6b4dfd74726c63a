/*
 * Holds one shared ReadOnlyAttribute, whose class PackagePath.checkReadOnly looks up to refuse
 * modifications.
 */
package io.toro.martini.ipackage.fs;

final class BasicPackagePathAttributes {

	static final ReadOnlyAttribute READ_ONLY = new ReadOnlyAttribute();

}
