/*
 * Builds a fragment's view by reflectively calling the static inflate method of the ViewBinding
 * class given as the direct superclass's type argument, then keeps the result in binding and
 * returns its root.
 */
package com.lordavex.toolkit.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

abstract class BaseBindingFragment<VB : ViewBinding>(private val layoutID: Int) : BaseFragment(null) {
    /**
     * Only bind sets this, so reading it any earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var binding: VB
    override fun bind(container: ViewGroup?): View? {
        // Inflate through the static inflate method of the binding class given as type argument
        val superClass = javaClass.genericSuperclass
        // A class that extends another concrete subclass sees a plain Class here, so bind returns
        // null.
        if (superClass !is ParameterizedType) return null
        // The type argument must be a concrete class, because a type variable or generic type
        // makes this cast throw.
        val type = superClass.actualTypeArguments[0] as Class<*>
        val inflate = type.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.javaPrimitiveType
        )
        @Suppress("UNCHECKED_CAST")
        binding = inflate.invoke(
            null,
            layoutInflater,
            container,
            false
        ) as VB
        return binding.root
    }
}
