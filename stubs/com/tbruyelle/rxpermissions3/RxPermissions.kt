/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which no registry here serves: a
 * small replacement written from its one caller, BaseActivity.queryPermissions. It asks for the
 * permissions through the activity's ActivityResultRegistry and emits the combined answer.
 */
package com.tbruyelle.rxpermissions3

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions(private val activity: ComponentActivity) {

    /**
     * Asks for all the permissions at once and emits one Permission for the whole set: granted only
     * when every one is granted; shouldShowRequestPermissionRationale when a denied one may still be
     * asked again.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "rxpermissions#" + requests.getAndIncrement(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            val denied = permissions.filter { result[it] != true }
            emitter.onNext(Permission(
                denied.isEmpty(),
                denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            ))
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val requests = AtomicInteger()
    }
}
