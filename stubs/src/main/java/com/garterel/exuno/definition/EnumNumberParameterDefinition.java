// Stand-in for ExUno (the maker's data-collection library): a connection parameter with a fixed set of numbers.
package com.garterel.exuno.definition;

import java.util.Collection;
import java.util.List;

/**
 * An ENUM_NUMBER parameter.
 */
public class EnumNumberParameterDefinition extends ParameterDefinition {

    private final List<Number> validValues;

    /** The default may be null. */
    public EnumNumberParameterDefinition(String name, String label, Collection<? extends Number> validValues, String defaultValue) {
        super(name, label, Type.ENUM_NUMBER);
        this.validValues = List.copyOf(validValues);
        withDefaultValue(defaultValue);
    }

    public Collection<Number> getValidValues() {
        return validValues;
    }
}
