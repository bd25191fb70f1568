/*
 * Helpers for building and parsing comma-separated text, cleaning strings down to digits or
 * letters, UTF-8 conversion, reading raw resources, and making random codes. Each method is static
 * and stateless, and failures are logged through the shared logger instead of being thrown. Most
 * cleaning methods return null or empty input unchanged.
 */
package com.ixnenex.droidutils;

import com.google.common.io.ByteStreams;
import com.google.common.xml.XmlEscapers;
import com.ixnenex.droidutils.logging.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StringUtils {
    /**
     * The logger is obtained from the application singleton when the class is first loaded.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(StringUtils.class.getSimpleName());

    private StringUtils() {
    }

    /**
     * Only null or zero length counts as blank, so a string of spaces is not blank.
     */
    public static boolean isBlank(String value) {
        return (value == null) || (value.length() == 0);
    }

    public static String Csv(List<String> list) {
        return Csv(list, false);
    }

    /**
     * Every item gets a separator appended, then the single trailing one is cut off, so ["a","b"]
     * with spaces gives "a, b" and an empty list gives "".
     */
    public static String Csv(List<String> list, boolean includeSpace) {
        StringBuilder sb = new StringBuilder();
        String seperator = includeSpace ? ", " : ",";

        for (String item : list) {
            sb.append(item);
            sb.append(seperator);
        }

        String result = sb.toString();

        if (result.endsWith(seperator)) {
            result = result.substring(0, result.length() - seperator.length());
        }

        return result;
    }

    public static String Csv(Integer[] list) {
        StringBuilder sb = new StringBuilder();

        // Null elements are appended as the text "null".
        for (Integer item : list) {
            sb.append(item);
            sb.append(",");
        }

        String result = sb.toString();

        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    public static List<String> FromCsv(String value) {
        // String.split drops trailing empty parts, so "a,b," gives [a, b], while "a,,b" keeps the
        // empty middle item.
        String[] arrCSV = value.split(",");
        List<String> arr = new ArrayList<String>();
        for (String arrItem : arrCSV) {
            arr.add(arrItem);
        }
        return arr;
    }

    public static Map<String, String> ParseCsvMap(String value) {
        String[] arrCSV = value.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String arrItem : arrCSV) {
            // The limit of 2 splits only at the first '=', so a=1,b="x=y" gives {a=1, b=x=y} once
            // quotes are stripped; an item with no '=' throws, and a repeated key keeps its last
            // value.
            String[] arrKV = arrItem.split("=", 2);
            String k = arrKV[0];
            String v = arrKV[1];
            v = v.replace("\"", "");
            map.put(k, v);
        }
        return map;
    }

    public static String getStringFromRawResource(int resource) {
        InputStream inputStream = null;
        try {
            inputStream = AppDelegateBase.getInstance().getResources().openRawResource(resource);

            byte[] json = ByteStreams.toByteArray(inputStream);
            // The bytes are decoded with the platform default charset; null is returned after
            // logging if opening or reading fails.
            return new String(json);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(inputStream);
        }

        return null;
    }

    public static long getBytesLength(String value) {
        long size = 0;

        try {
            if (value != null) {
                // Counts encoded bytes rather than characters, so "é" gives 2; null gives 0.
                size = value.getBytes("UTF-8").length;
            }
        } catch (UnsupportedEncodingException e) {
            logger.e(e);
        }

        return size;
    }

    public static String escapeXml(String value) {
        if (!StringUtils.isBlank(value)) {
            // Uses the attribute escaper, so quotes are escaped as well as angle brackets and
            // ampersands.
            value = XmlEscapers.xmlAttributeEscaper().escape(value);
        }

        return value;
    }

    /**
     * Encodes to UTF-8 and decodes back; a null input is logged and returned as null.
     */
    public static String getUTF8String(String value) {
        try {
            byte[] utf8 = value.getBytes("UTF-8");
            value = new String(utf8, "UTF-8");
        } catch (Exception e) {
            logger.e(e);
        }

        return value;
    }

    public static byte[] getUTF8Bytes(String value) {
        byte[] bytes = null;

        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            logger.e(e);
        }

        return bytes;
    }

    public static String alphaNumberic(String value) {
        if (!StringUtils.isBlank(value)) {
            // Only ASCII letters and digits survive; accented letters are removed.
            value = value.replaceAll("[^A-Za-z0-9]", "");
        }

        return value;
    }

    public static boolean containsNumbers(String value) {
        boolean hasNumber = false;

        if (!StringUtils.isBlank(value)) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Character.isDigit also accepts non-ASCII digits, unlike numbersOnly's pattern.
                if (Character.isDigit(c)) {
                    hasNumber = true;
                    break;
                }
            }
        }

        return hasNumber;
    }

    public static String numbersOnly(String value) {
        if (!StringUtils.isBlank(value)) {
            value = value.replaceAll("\\D+", "");
        }

        return value;
    }

    public static String decimalOnly(String value) {
        if (!StringUtils.isBlank(value)) {
            // Dots are kept, so "$12.50" gives "12.50" but "1.2.3" stays as it is.
            value = value.replaceAll("[^.0-9]", "");
        }

        return value;
    }

    public static boolean isValidNumber(String value) {
        boolean valid = false;

        try {
            // Accepts an optional sign and any value in long range; null, decimals or overflow
            // give false.
            Long.parseLong(value);
            valid = true;
        } catch (Exception e) {
            // ignore
        }

        return valid;
    }

    public static String getSaltString(int length) {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < length) {
            // nextFloat is below 1, so the index runs 0 to 35; for example 0.5 times 36 gives 18,
            // which is 'S'. A length of zero or less gives "".
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }
}
