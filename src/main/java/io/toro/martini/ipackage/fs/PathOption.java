/*
 * Common supertype of the option enums; isPresentIn scans the array with equals, and a null array
 * or element throws.
 */
package io.toro.martini.ipackage.fs;

public interface PathOption {

	default boolean isPresentIn(PathOption[] options) {
		for (PathOption option : options) {
			if (option.equals(this)) {
				return true;
			}
		}

		return false;
	}

}
