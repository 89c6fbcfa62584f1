package com.generic.android.utils;

import android.net.Uri;

import java.util.Locale;

/**
 * Class, which provides additional operations with strings. Some methods make up
 * Android's completeness like {@link #isEmpty(String)} or
 * {@link #sanitizePath(String)}.
 */
public final class ExtraTextUtils {

	/**
	 * Constant that represents the plus symbol to sanitize with
	 * {@link #sanitizePath(String)} and not to be encoded.
	 */
	private static final String URL_ALLOWED_SYMBOLS = "+";

	/**
	 * Private constructor to prohibit instantiation.
	 */
	private ExtraTextUtils() {
		// Throws so that even reflective construction fails; the class holds only static helpers.
		throw new UnsupportedOperationException();
	}

	/**
	 * A useful shortcut to {@link String#format(String,Object...)} for the
	 * US locale.
	 * 
	 * @param template
	 *            A format string.
	 * @param args
	 *            The list of arguments passed to the formatter.
	 * @return A formatted string.
	 */
	public static String format(String template, Object... args) {
		// Locale.US keeps digits and separators in ASCII on every device locale. DateUtils depends
		// on this for its stamps and its "GMT" zone IDs.
		return String.format(Locale.US, template, args);
	}

	/**
	 * Returns whether or not the text passed is <u>null</u>, void or
	 * consists of blank spaces only.
	 * 
	 * @param text
	 *            Incoming text for validation.
	 * @return Whether or not the text is empty.
	 */
	public static boolean isEmpty(final String text) {
		// Unlike TextUtils.isEmpty, a string of only whitespace also counts as empty.
		return (text == null) || (text.length() == 0)
				|| (text.trim().length() == 0);
	}

	/**
	 * Returns a string containing the string representation for each of the
	 * given objects, each separated by the separator.
	 * 
	 * @param separator
	 *            The separator string to divide the elements with.
	 * @param values
	 *            Array of values to join.
	 * @return A string representation of the array.
	 */
	public static String join(CharSequence separator, Object[] values) {
		final StringBuilder builder = new StringBuilder();
		boolean requiresSeparator = false;

		// A null element is skipped and suppresses the next separator. With ",", {"a", null, "b"}
		// gives "a,b" and {"a", null} gives "a,".
		for (Object value : values) {
			if (requiresSeparator) {
				builder.append(separator);
			} else {
				requiresSeparator = true;
			}

			if (value != null) {
				builder.append(value);
			} else {
				requiresSeparator = false;
			}
		}

		return builder.toString();
	}

	/**
	 * Makes first character of the string being uppercase.
	 * 
	 * @param text
	 *            String that needs to be modified.
	 * @return Text with first upper letter.
	 */
	public static String capitalizeSentence(String text) {
		// null, empty and whitespace-only strings are returned unchanged. Only the first character
		// changes, so " abc" stays " abc".
		return !isEmpty(text) ? text.substring(0, 1).toUpperCase()
				+ text.substring(1) : text;
	}

	/**
	 * Encodes the path with percent-encoded UTF-8 characters, except the
	 * "plus" symbol.
	 * 
	 * @param text
	 *            String to encode.
	 * @return Encoded path.
	 */
	public static String sanitizePath(String text) {
		// Uri.encode leaves letters, digits and _-!.~'()* unencoded, plus '+' here. '/' is
		// encoded, so a multi-segment path becomes a single segment.
		return Uri.encode(text, ExtraTextUtils.URL_ALLOWED_SYMBOLS);
	}

	/**
	 * Retrieves regular form of the passed string from {@link Uri#decode(String)}.
	 * 
	 * @param url
	 *            Encoded string.
	 * @return Decoded string.
	 */
	public static String decodeUrl(String url) {
		return Uri.decode(url);
	}

	/**
	 * Concatenates specified base path and the absolute image path using
	 * {@link Uri} API, so the outcoming string looks fine.
	 * 
	 * @param basePath
	 *            Portion of the path repeating through all images.
	 * @param urlImage
	 *            Static part of the image path.
	 * @return Concatenated path with basic scheme, host and image path.
	 */
	public static String getUrlImage(String basePath, String urlImage) {
		// encodedPath replaces the whole path of basePath and is used as given, so urlImage must
		// already be encoded. basePath's scheme, authority, query and fragment are kept.
		return Uri.parse(basePath).buildUpon()
				.encodedPath(urlImage).toString();
	}

}
