// Stand-in for ExUno (the maker's data-collection library): a true/false connection parameter.
package com.garterel.exuno.definition;

/**
 * A BOOLEAN parameter; its value reaches the collector as "true" or "false".
 */
public class BooleanParameterDefinition extends ParameterDefinition {

    /** The default may be null. */
    public BooleanParameterDefinition(String name, String label, Boolean defaultValue) {
        super(name, label, Type.BOOLEAN);
        if (defaultValue != null) {
            withDefaultValue(defaultValue.toString());
        }
    }
}
