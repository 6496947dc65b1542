/*
 * Inflates a subclass's view binding by reflection, makes its root the content view and passes a
 * null layout to BaseActivity. The binding class is the first type argument of the runtime class's
 * direct superclass, and bind() reports whether it was found.
 */
package com.lordavex.toolkit.activity

import android.view.LayoutInflater
import androidx.annotation.LayoutRes
import androidx.viewbinding.ViewBinding
import com.lordavex.toolkit.Toolkit
import com.lordavex.toolkit.enumeration.StatusBar
import java.lang.reflect.ParameterizedType

/**
 * 基础viewBinding的activity，通过反射创建binding
 * BaseActivity:（带viewBinding）
 */
abstract class BaseBindingActivity<VB:ViewBinding>(@LayoutRes private val layoutID:Int,
                                                   private val statusBar:StatusBar=Toolkit.statusBar,
                                                   private vararg val permissions:String):BaseActivity(null, statusBar, *permissions) {
    override fun bind(): Boolean {
        val superType=this::class.java.genericSuperclass
        if (superType is ParameterizedType){
            val clazz=superType.actualTypeArguments[0] as Class<*>
            // Calls the static inflate(LayoutInflater) of the binding class, so invoke gets a null
            // receiver.
            binding=clazz.getMethod("inflate",LayoutInflater::class.java).invoke(null,layoutInflater) as VB
            setContentView(binding.root)
            return true
        }
        return false
    }
    /**
     * Assigned only when bind() returns true, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding:VB
}
