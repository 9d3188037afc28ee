/*
 * Holds the app's permission names as string constants, so code can use them without repeating the
 * literals.
 */
package si.meldalio.rokovnik;

/**
 * Manifest class (normally generated automatically by build)
 */
public final class Manifest
{
	/**
	 * Each value is the package name plus ".permission." plus the field's own name.
	 */
	public static final class permission
	{
		public static final String READ_ACCOUNTS="si.meldalio.rokovnik.permission.READ_ACCOUNTS";
		public static final String WRITE_ACCOUNTS="si.meldalio.rokovnik.permission.WRITE_ACCOUNTS";
		public static final String WRITE_PROTECTED_ACCOUNTS="si.meldalio.rokovnik.permission.WRITE_PROTECTED_ACCOUNTS";
	}
}
