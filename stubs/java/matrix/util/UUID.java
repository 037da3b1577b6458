/*
 * Stand-in for the platform kernel's UUID (the kernel can't be had here): 32 random hex digits.
 */
package matrix.util;

public class UUID {
	public static String getNewUUIDHEXString() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
