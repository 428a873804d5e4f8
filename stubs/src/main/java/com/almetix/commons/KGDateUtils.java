/*
 * Stand-in for the maker's date helpers: formatting and parsing of the times that seals and
 * signatures carry.
 */
package com.almetix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class KGDateUtils {

    /** yyyy-MM-dd HH:mm:ss */
    public static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A date in the given pattern, or null when the text does not match it. */
    public static Date parse2Date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A UTC time text yyyyMMddHHmmssZ, as GeneralizedTime writes it. */
    public static Date parseZ2Date(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
