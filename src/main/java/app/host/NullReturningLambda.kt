/*
 * A singleton function that ignores its input and always returns null.
 */
package app.host

object NullReturningLambda : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = null

}
