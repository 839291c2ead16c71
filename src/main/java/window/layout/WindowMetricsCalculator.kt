package window.layout

import android.content.Context

/**
 * Computes [WindowMetrics] for a [Context].
 */
public interface WindowMetricsCalculator {

  public fun computeMetrics(context: Context): WindowMetrics

  public companion object {

    /**
     * Identity by default, so make returns defaultImpl itself.
     */
    private var decorator: (WindowMetricsCalculator) -> WindowMetricsCalculator = ::identity

    private fun identity(instance: WindowMetricsCalculator): WindowMetricsCalculator = instance

    /**
     * One shared instance; every make call decorates this same object.
     */
    private val defaultImpl = WindowMetricsCalculatorImpl()

    /** Returns the default calculator passed through the decorator. */
    public fun make(): WindowMetricsCalculator = decorator(defaultImpl)
  }
}
