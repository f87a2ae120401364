// Stand-in for ExUno (the maker's data-collection library): the version of this replacement.
package com.garterel.exuno.common;

/**
 * Version of this ExUno replacement, strictly MAJOR.MINOR.PATCH.
 * It implements the ENUM and DELIMITED_STRING data types, hence a 6.x version.
 */
public final class ExUnoVersion {

    private static final String VERSION = "6.0.0";

    private ExUnoVersion() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
