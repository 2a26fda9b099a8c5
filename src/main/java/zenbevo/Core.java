/*
 * Entry point that normalises an optional folder argument to end in a slash and merges it.
 */
package zenbevo;

import java.io.IOException;

public class Core {

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			Merger.setPath(args[0].endsWith("/") ? args[0] : args[0] + "/");
		}
		Merger.merge(new Core());
	}
}
