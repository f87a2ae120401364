/*
 * Holds an ordered array of path entries that starts from a root kind under a local adapter kind.
 * Equality and hashing use only the entries, while `toString` also renders the adapter kind and
 * root kind.
 */
package com.garterel.vrops.compiler.execution.configuration.traversal

/**
 * A path of entries starting at a root resource kind; equality and hashing only consider the entries.
 */
class PathConfiguration(private val localAdapterKind                        : String,
                        private val rootKind                                : String,
                        val         resourceArray                           : Array<PathEntryConfiguration>)
{
    companion object
    {
        fun getString(localAdapterKind: String,
                      rootKind        : String,
                      resourceEntries:  Array<PathEntryConfiguration>): String
        {
            // For adapter "A", root "R" and one entry (B, V, d), this yields "A::R||B::V::"
            // followed by the text for d. With no entries it yields "A::R||".
            return localAdapterKind + "::" + rootKind + "||" + resourceEntries.joinToString("||") { "${it.adapterKind}::${it.resourceKind}::${ExtensionPathConfiguration.safelyGetDirectionForExceptionMessage(it.direction)}" }
        }
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        // Comparing runtime classes makes null and subclass instances unequal.
        if (javaClass != other?.javaClass) return false

        other as PathConfiguration

        // Compares entries element by element using the entries' own equals. Two paths that differ
        // only in adapter kind or root kind therefore compare equal.
        if(!resourceArray.contentEquals(other.resourceArray)) return false

        return true
    }

    override fun hashCode(): Int
    {
        // Matches equals by hashing only the entry contents.
        return resourceArray.contentHashCode()
    }

    override fun toString(): String
    {
        return  getString(localAdapterKind, rootKind, resourceArray)
    }
}
