/*
 * Prints a warning message to standard output, nothing more.
 */
package core;

public final class Log {
	public static void warn(String msg) {
		System.out.println(msg);
	}
}
