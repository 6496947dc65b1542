/*
 * Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions3), which no registry here
 * serves: the answer that RxPermissions.requestEachCombined emits.
 */
package com.tbruyelle.rxpermissions3

class Permission(
    @JvmField val granted: Boolean,
    @JvmField val shouldShowRequestPermissionRationale: Boolean
)
