/*
 * Stand-in for the platform kernel's StringList (the kernel can't be had here): a list of strings.
 */
package matrix.util;

import java.util.Vector;

public class StringList extends Vector<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}
}
