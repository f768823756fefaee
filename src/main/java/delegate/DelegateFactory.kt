package delegate

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that keep a value outside the owner's constructor properties.
 */
object DelegateFactory {
    /**
     * Each call makes a new delegate whose value starts null. thisRef is ignored, so properties
     * sharing one delegate share its value.
     */
    fun <T> create(): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            this.value = value
        }
    }
}
