// Stand-in for ExUno (the maker's data-collection library): the category of a collection error.
package com.garterel.exuno.common;

/**
 * What kind of problem an error describes.
 */
public enum ExUnoErrorCategory {
    COLLECTION_ISSUES,
    AUTHENTICATION,
    PERMISSIONS,
    CONNECTIVITY,
    DEPENDENCIES,
    CONFIGURATION,
    UNDEFINED
}
