/*
 * Turns server picture paths into local file names by dropping a leading "./". Any other name, and
 * null, comes back unchanged.
 */
package common.image;

/**
 * Helpers for picture names.
 */
public class ImageMethods {

	/** A server picture path as a local file name: "./a.png" becomes "a.png". */
	public static String fixName(String name) {
		if (name != null && name.startsWith("./"))
			return name.substring(2);
		return name;
	}
}
