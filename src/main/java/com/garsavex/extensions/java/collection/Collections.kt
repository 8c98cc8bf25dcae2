@file:JvmName("CollectionExtensions")

package com.garsavex.extensions.java.collection

/**
 * Puts one element of [other] between each two neighbouring elements of this list:
 * [a, b, c].interleave([x, y]) gives [a, x, b, y, c]. Elements left over in either list are
 * appended.
 */
fun <T> List<T>.interleave(other: List<T>): List<T> {
    val result = ArrayList<T>(size + other.size)
    for (i in 0 until maxOf(size, other.size)) {
        if (i < size) result.add(this[i])
        if (i < other.size) result.add(other[i])
    }
    return result
}
