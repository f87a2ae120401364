package com.garterel.vrops.compiler.execution.configuration.relationships

/**
 * Case-insensitive predicates matching a parent value against a child value.
 */
val ChildContainsParent: (parentStringValue: String, childStringValue: String) -> Boolean = {
        parentStringValue: String,
        childStringValue: String
    ->

    childStringValue.contains(parentStringValue, true)
}

/**
 * An empty child value always matches.
 */
val ParentContainsChild: (parentStringValue: String, childStringValue: String) -> Boolean = {
        parentStringValue: String,
        childStringValue: String
    ->

    parentStringValue.contains(childStringValue, true)
}

val EqualStringValues: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    parentStringValue.equals(other = childStringValue, ignoreCase = true)
}

/**
 * Each comma-separated child element is trimmed and must equal the whole parent exactly, not
 * contain it. The parent is lowercased but not trimmed, so " a" never matches child "a,b".
 */
val CommaSeparatedChildContainsParent: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    childStringValue.split(",").map { v -> v.trim().toLowerCase() }.contains(parentStringValue.toLowerCase())
}

/**
 * Mirror of the above: parent "a, b" matches child "b", but not child " b".
 */
val CommaSeparatedParentContainsChild: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    parentStringValue.split(",").map { v -> v.trim().toLowerCase() }.contains(childStringValue.toLowerCase())
}
