/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package kr.co.ixmenex.adlatte;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "kr.co.ixmenex.adlatte.permission.C2D_MESSAGE";
	}
}
