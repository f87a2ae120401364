// Stand-in for ExUno (the maker's data-collection library): an unknown definition was asked for.
package com.garterel.exuno.common;

/**
 * Thrown when a definition (e.g. a metric of a resource type) is not part of a collector's description.
 */
public class DefinitionNotFoundException extends RuntimeException {

    public DefinitionNotFoundException(String message) {
        super(message);
    }
}
