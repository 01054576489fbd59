@file:JvmName("AppKt")

package com.ixrebex.sophalcrm.util

/**
 * Resolved once and cached; throws if prefsrences is still null at first access.
 */
val prefs:Prefs by lazy {
    App.instance.prefsrences!!
}
