/*
 * A stateless callback that ignores its argument and always returns null.
 */
package app.host

object NullReturningCallback : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = null

}
