/*
 * Flattens and dumps nested argument lists that arrive as a command plus its arguments, and checks
 * that the first element is a String sub-command. collectStrings and the private stringify both
 * recurse into inner lists, and verifySubcommandIsPresent uses both to log the arguments.
 */
package org.zeroturnaround.vscode.config.utils;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;

public class CommandHandlerListUtils {

	/**
	 * Depth-first, in order: strings are kept, inner lists are flattened in place, and anything
	 * else (including null) is dropped, so ["a", ["b", 4.0], "c"] becomes [a, b, c].
	 */
	public static List<String> collectStrings(List<Object> l) {
		List<String> ret = new ArrayList<>();
		for (Object o: l) {
			if (o instanceof String) {
				ret.add((String)o);
			} else if (o instanceof List) {
				ret.addAll(collectStrings((List<Object>)o));
			}
		}
		return ret;
	}

	public static String stringify(List<Object> l) {
		if (l == null) {
			return "null";
		}
		return stringify(l, "");
	}

	/**
	 * Each nested list gets a header line and is indented two more spaces than its parent; every
	 * element line is "type value", with null printed as "null null" to keep that shape.
	 */
	private static String stringify(List<Object> l, String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent + "list " + l.getClass().getName() + " with " + l.size() + " elements:\n");
		for (Object o: l) {
			if (o == null) {
				sb.append(indent + "  null null").append('\n');
			} else if (o instanceof List) {
				List<Object> lo = (List<Object>) o;
				sb.append(stringify(lo, indent + "  "));
			} else {
				// Newlines are escaped so that a multi-line value stays on one dump line.
				sb.append(indent + "  " + o.getClass().getName() + " " + o.toString().replace("\n", "\\n")).append('\n');
			}
		}
		return sb.toString();
	}

	public static void verifySubcommandIsPresent(List<Object> arguments, Log log) {
		// check if first argument exists
		if (arguments.size() == 0) {
			throw new RuntimeException("subCommand is missing");
		}
		// check if first argument is string
		if (!(arguments.get(0) instanceof String)) {
			// Only this case logs the full dump; an empty list throws without logging.
			log.error("subCommand is not a String\n" + stringify(arguments));
			throw new RuntimeException("subCommand is not a String");
		}
		// The guard avoids building the flattened list when trace output is off.
		if (log.isTraceEnabled()) {
			log.trace("got command and arguments {}", collectStrings(arguments));
		}
	}


	/**
	 * Prints [1a string, 2a string, 2b string, 1b string\nmultiline]: the 4.0 is skipped by
	 * collectStrings but still appears as java.lang.Double in the stringify dump.
	 */
	public static void main(String[] args) {

		List<Object> in = new ArrayList<>();
		in.add("1a string");
		List<Object> second = new ArrayList<>();
		second.add("2a string");
		second.add(4.0);
		second.add("2b string");
		in.add(second);
		in.add("1b string\nmultiline");

		List<String> res = collectStrings(in);
		System.out.println(res);
		System.out.println(stringify(in));
	}
}
