/*
 * Stand-in for the maker's OFD library's date helpers.
 */
package com.kgofd.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KGDateUtils {

    /** yyyy-MM-dd */
    public static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
