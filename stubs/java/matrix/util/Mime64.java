/*
 * Stand-in for the platform kernel's Mime64 (the kernel can't be had here): Base64 decoding.
 */
package matrix.util;

import java.util.Base64;

public class Mime64 {
	public static byte[] decode(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
