// Stand-in for ExUno (the maker's data-collection library): the group a metric belongs to.
package com.garterel.exuno.common;

import java.util.Objects;

/**
 * The group of a metric, a plain name. Equal when the names are equal.
 */
public class ExUnoCategory {

    /** The group of metrics that name none. */
    public static final ExUnoCategory UNCATEGORIZED = new ExUnoCategory("Uncategorized");

    private final String name;

    public ExUnoCategory(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Copy of another category. */
    public ExUnoCategory(ExUnoCategory category) {
        this(category.name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExUnoCategory && name.equals(((ExUnoCategory) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** The plain group name. */
    @Override
    public String toString() {
        return name;
    }
}
