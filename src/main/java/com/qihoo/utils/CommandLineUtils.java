/*
 * Keeps one process-wide map of arguments parsed from strings such as key=value or key:value and
 * serves typed lookups from it.
 */
package com.qihoo.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandLineUtils {

	private static final CommandLineUtils instance = new CommandLineUtils();

	public static CommandLineUtils getInstance() {
		return instance;
	}

	private final Map<String, String> arguments = new ConcurrentHashMap<String, String>();

	public void initCommandLine(String[] args) {

		if (args != null) {
			for (String argline : args) {

				if (!TextUtils.isEmpty(argline)) {
					// '=' takes precedence and ':' is used only when no '=' appears, e.g. a:b=c
					// gives key a:b and value c.
					int separator = argline.indexOf('=');
					if (separator == -1) {
						separator = argline.indexOf(':');
					}

					String key;
					String val = "";

					if (separator != -1) {
						key = argline.substring(0, separator);
						// A bare key or a trailing separator stores an empty value; otherwise the
						// value is passed through StringUtils.trim with the quote characters.
						if (argline.length() > separator + 1) {
							val = argline.substring(separator + 1);
							val = StringUtils.trim(val, "\"'");
						}
					} else {
						key = argline;
					}

					// A repeated key overwrites the earlier value.
					arguments.put(key, val);

				}
			}
		}
	}

	public boolean hasKey(String key) {
		return arguments.containsKey(key);
	}

	/**
	 * A missing key passes null to string2Int, which returns 0 for empty input.
	 */
	public int getIntVal(String key) {
		return ConvertUtils.string2Int(arguments.get(key));
	}

	public String getStringVal(String key) {
		String str = arguments.get(key);

		return TextUtils.isEmpty(str) ? "" : str;
	}
}
