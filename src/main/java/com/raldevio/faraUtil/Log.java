package com.raldevio.faraUtil;

import java.io.PrintStream;

/**
 * Program log on standard output and error. Debug lines are printed only when the system
 * property fara.debug is true, since some callers log every cycle.
 */
public class Log {
	public static boolean DEBUG = Boolean.getBoolean("fara.debug");

	public static void debug(String msg) {
		if (DEBUG)
			print(System.out, "DEBUG", msg);
	}

	public static void info(String msg) {
		print(System.out, "INFO", msg);
	}

	public static void warning(String msg) {
		print(System.err, "WARNING", msg);
	}

	public static void error(String msg) {
		print(System.err, "ERROR", msg);
	}

	public static void error(Throwable th) {
		error(String.valueOf(th), th);
	}

	public static void error(String msg, Throwable th) {
		print(System.err, "ERROR", msg);
		if (th != null)
			th.printStackTrace();
	}

	private static void print(PrintStream out, String level, String msg) {
		out.println(FaraDates.getDateTimeNow() + " " + level + " " + msg);
	}
}
