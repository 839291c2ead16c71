/*
 * An immutable map from J_2<Any?> keys to m2_2<Any?> values whose lookups are forwarded to d_2,
 * while h yields an updated map and a() a mutable PersistentMapBuilder. The builder hands back the
 * map it started from while its node is still that map's node, so unchanged maps are reused rather
 * than rebuilt.
 */
package immutable.map

import g0.J_2
import g0.P_2
import g0.Z0_2
import g0.m2_2
import l0.d_2
import l0.f_2
import l0.t_2
import n0.e_2

class PersistentHashMap internal constructor(node: t_2<J_2<Any?>, m2_2<Any?>>, size: Int) :
    d_2<J_2<Any?>, m2_2<Any?>>(node, size), Z0_2 {

    override fun containsKey(key: J_2<Any?>): Boolean {
        return super.containsKey(key)
    }

    override fun containsValue(value: m2_2<Any?>): Boolean {
        return super.containsValue(value)
    }

    override fun get(key: J_2<Any?>): m2_2<Any?>? {
        return super.get(key)
    }

    override fun getOrDefault(key: J_2<Any?>, defaultValue: m2_2<Any?>): m2_2<Any?> {
        return super.getOrDefault(key, defaultValue)
    }

    override fun b(key: J_2<Any?>): Any? {
        return P_2.b(this, key)
    }

    /**
     * Inserts from depth 0 using the key's hashCode; on change, the new map takes newRoot.a() as
     * its node and adds newRoot.b() to the current size.
     */
    override fun h(key: J_2<Any?>, value: m2_2<Any?>): Z0_2 {
        // A null result means the trie did not change
        val newRoot = u()
            .P(key.hashCode(), key, value, 0)
            ?: return this
        return PersistentHashMap(newRoot.a(), size + newRoot.b())
    }

    override fun a(): PersistentMapBuilder {
        return PersistentMapBuilder(this)
    }

    class PersistentMapBuilder(map: PersistentHashMap) :
        f_2<J_2<Any?>, m2_2<Any?>>(map), Z0_2.a_2 {

        private var persistentMap: PersistentHashMap = map

        override fun containsKey(key: J_2<Any?>): Boolean {
            return super.containsKey(key)
        }

        override fun containsValue(value: m2_2<Any?>): Boolean {
            return super.containsValue(value)
        }

        override fun get(key: J_2<Any?>): m2_2<Any?>? {
            return super.get(key)
        }

        override fun getOrDefault(key: J_2<Any?>, defaultValue: m2_2<Any?>): m2_2<Any?> {
            return super.getOrDefault(key, defaultValue)
        }

        override fun remove(key: J_2<Any?>): m2_2<Any?>? {
            return super.remove(key)
        }

        override fun build(): PersistentHashMap {
            // Reference equality, not content, decides reuse: an untouched builder returns the
            // same instance, otherwise a new map is made from l() and size and kept for the next
            // call.
            val persistentMapTemp = if (l() === persistentMap.u()) {
                persistentMap
            } else {
                q(e_2())
                PersistentHashMap(l(), size)
            }
            persistentMap = persistentMapTemp
            return persistentMapTemp
        }
    }

    companion object {
        /**
         * One shared instance of size 0; empty() returns it every time.
         */
        val EMPTY: PersistentHashMap = PersistentHashMap(t_2.e.a() as t_2<J_2<Any?>, m2_2<Any?>>, 0)

        fun empty(): PersistentHashMap {
            return EMPTY
        }
    }
}
