/*
 * Supplies a property delegate that holds its value only through a WeakReference, so reads return
 * null once the value is collected. Each assignment wraps the new value in a new reference.
 */
package app.util.delegate

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun weakReference(initial: Any?): ReadWriteProperty<Any, Any?> {
    return object : ReadWriteProperty<Any, Any?> {
        private var reference: WeakReference<Any?> = WeakReference(initial)

        override fun getValue(thisRef: Any, property: KProperty<*>): Any? {
            return reference.get()
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Any?) {
            reference = WeakReference(value)
        }
    }
}
