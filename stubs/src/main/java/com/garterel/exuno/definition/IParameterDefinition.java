// Stand-in for ExUno (the maker's data-collection library): the description of a connection parameter.
package com.garterel.exuno.definition;

/**
 * Describes one connection parameter; its name is the ConnectionInfo key.
 */
public interface IParameterDefinition {

    String getName();

    String getLabel();

    /** May be null. */
    String getDescription();

    Type getType();

    boolean hasDefaultValue();

    /** The default value as text, or null. */
    String getDefaultValue();

    boolean isRequired();

    /** True for secrets such as passwords. */
    boolean isSensitive();

    /**
     * Kind of value a parameter takes.
     */
    enum Type {
        STRING,
        INTEGER,
        BOUNDED_INTEGER,
        BOOLEAN,
        ENUM_STRING,
        ENUM_NUMBER,
        SSL_CONFIG,
        HOSTNAME
    }
}
