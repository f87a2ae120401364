// Stand-in for ExUno (the maker's data-collection library): a connection parameter with a fixed set of text values.
package com.garterel.exuno.definition;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An ENUM_STRING parameter.
 */
public class EnumParameterDefinition extends ParameterDefinition {

    private final List<ValidValue> validValues;

    /** The default may be null. */
    public EnumParameterDefinition(String name, String label, Collection<String> validValues, String defaultValue) {
        super(name, label, Type.ENUM_STRING);
        this.validValues = validValues.stream().map(ValidValue::new).collect(Collectors.toUnmodifiableList());
        withDefaultValue(defaultValue);
    }

    public Collection<ValidValue> getValidValues() {
        return validValues;
    }

    /**
     * One allowed value.
     */
    public static class ValidValue {

        private final String type;

        public ValidValue(String type) {
            this.type = type;
        }

        /** The value as text. */
        public String getType() {
            return type;
        }
    }
}
