/*
 * Groups five permission name strings as compile-time constants in the nested permission class, so
 * code can refer to them by field rather than by literal.
 */
package com.samsung.dcm;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="com.samsung.dcm.permission.MAPS_RECEIVE";
		public static final String START = "com.sec.dcm.provider.DCMProvider.START";
		public static final String READ = "com.sec.dcm.provider.DCMProvider.data.READ";
		public static final String WRITE = "com.sec.dcm.provider.DCMProvider.data.WRITE";
		public static final String SKIPHEAVY = "com.sec.dcm.provider.DCMProvider.SKIPHEAVY";

	}
}
