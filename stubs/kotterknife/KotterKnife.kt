// Stand-in for kotterknife's view binding (kotterknife.bindView), which no registry here serves:
// a lazy findViewById on the fragment's view, made on first read.
package kotterknife

import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = object : ReadOnlyProperty<Fragment, V> {
    private var view: V? = null

    // In this stub a missing view throws NullPointerException, while kotterknife throws
    // IllegalStateException.
    override fun getValue(thisRef: Fragment, property: KProperty<*>): V =
            view ?: thisRef.view!!.findViewById<V>(id)!!.also { view = it }
}
