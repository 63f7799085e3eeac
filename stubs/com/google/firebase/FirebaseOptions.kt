// Stand-in for Firebase's FirebaseOptions (firebase-common; Firebase needs Google Play services and
// Google's servers, which no machine here has): the config the push code builds.
package com.google.firebase

data class FirebaseOptions(val applicationId: String, val apiKey: String, val projectId: String?, val gcmSenderId: String?) {
  class Builder {
    private var applicationId = ""
    private var apiKey = ""
    private var projectId: String? = null
    private var gcmSenderId: String? = null

    fun setApplicationId(value: String) = apply { applicationId = value }
    fun setApiKey(value: String) = apply { apiKey = value }
    fun setProjectId(value: String?) = apply { projectId = value }
    fun setGcmSenderId(value: String?) = apply { gcmSenderId = value }

    fun build(): FirebaseOptions {
      require(applicationId.isNotEmpty()) { "ApplicationId must be set." }
      require(apiKey.isNotEmpty()) { "ApiKey must be set." }
      return FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId)
    }
  }
}
