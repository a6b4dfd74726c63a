/*
 * REPLACE_EXISTING lets PackagePath.write truncate an existing file and lets moveTo overwrite an
 * existing target.
 */
package io.toro.martini.ipackage.fs;

public enum WriteOption implements PathOption {

	REPLACE_EXISTING

}
