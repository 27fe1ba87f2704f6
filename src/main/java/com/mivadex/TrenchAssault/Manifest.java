/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.mivadex.TrenchAssault;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.mivadex.TrenchAssault.permission.C2D_MESSAGE";
	}
}
