// Stand-in for ExUno (the maker's data-collection library): a connection parameter description a collector builds.
package com.garterel.exuno.definition;

/**
 * A connection parameter: required, not sensitive and without default until changed with the
 * {@code with...}/{@code as...} methods, which change this definition and return it.
 */
public class ParameterDefinition implements IParameterDefinition {

    private final String name;
    private final String label;
    private final Type type;
    private String description;
    private String defaultValue;
    private boolean required = true;
    private boolean sensitive;

    /** A STRING parameter. */
    public ParameterDefinition(String name, String label) {
        this(name, label, Type.STRING);
    }

    public ParameterDefinition(String name, String label, Type type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public ParameterDefinition withDescription(String description) {
        this.description = description;
        return this;
    }

    public ParameterDefinition withDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ParameterDefinition asOptional() {
        this.required = false;
        return this;
    }

    public ParameterDefinition asSensitive() {
        this.sensitive = true;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean isSensitive() {
        return sensitive;
    }
}
