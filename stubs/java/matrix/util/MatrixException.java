/*
 * Stand-in for the platform kernel's MatrixException (the kernel can't be had here).
 */
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}
}
