// Stand-in for Firebase's FirebaseApp (firebase-common; Firebase needs Google Play services and
// Google's servers, which no machine here has): the process's configured apps.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions, val applicationContext: Context) {
  companion object {
    const val DEFAULT_APP_NAME = "[DEFAULT]"
    private val apps = LinkedHashMap<String, FirebaseApp>()

    fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
      check(DEFAULT_APP_NAME !in apps) { "FirebaseApp $DEFAULT_APP_NAME is already set up" }
      FirebaseApp(DEFAULT_APP_NAME, options, context.applicationContext ?: context).also { apps[DEFAULT_APP_NAME] = it }
    }

    fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

    fun getInstance(): FirebaseApp = synchronized(apps) { apps[DEFAULT_APP_NAME] }
      ?: throw IllegalStateException("Default FirebaseApp is not set up in this process; call FirebaseApp.initializeApp first")
  }
}
