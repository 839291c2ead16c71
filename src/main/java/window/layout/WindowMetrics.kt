/*
 * Value holder that pairs a wrapped bounds object with a density. The Rect constructor wraps its
 * argument in F3.a_2, and getBounds returns the Rect from _bounds.a(). Equality and hashing cover
 * both fields, combined as bounds hash × 31 + density hash.
 */
package window.layout

import android.graphics.Rect

/** Bounds and density of a window. */
public class WindowMetrics(private val _bounds: F3.a_2, public val density: Float) {

    public constructor(bounds: Rect, density: Float) : this(F3.a_2(bounds), density)

    public fun getBounds(): Rect = _bounds.a()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WindowMetrics
        if (_bounds != other._bounds) return false
        return density == other.density
    }

    override fun hashCode(): Int = _bounds.hashCode() * 31 + density.hashCode()

    override fun toString(): String = "WindowMetrics(_bounds=$_bounds, density=$density)"
}
