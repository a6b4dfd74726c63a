/*
 * A copy option where RECURSIVE makes PackagePath.copyFrom copy whole directory trees, not just
 * direct children.
 */
package io.toro.martini.ipackage.fs;

public enum CopyOption implements PathOption {

	RECURSIVE

}
