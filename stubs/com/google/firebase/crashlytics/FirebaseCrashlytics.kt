// Stand-in for Firebase Crashlytics: keeps breadcrumbs, keys, the user id and, while collection is
// on, a report for each recorded exception; sends nothing.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
	class Report(val error: Throwable, val logs: List<String>, val keys: Map<String, String>, val userId: String)

	var collectionEnabled = false
		private set
	val logs = ArrayList<String>()
	val keys = LinkedHashMap<String, String>()
	var userId = ""
		private set
	val reports = ArrayList<Report>()

	fun setCrashlyticsCollectionEnabled(on: Boolean) {
		collectionEnabled = on
	}

	fun log(message: String) {
		logs += message
	}

	fun setCustomKey(key: String, value: String) {
		keys[key] = value
	}

	fun setUserId(id: String) {
		userId = id
	}

	fun recordException(error: Throwable) {
		if (!collectionEnabled) return
		reports += Report(error, logs.toList(), keys.toMap(), userId)
		Log.i("FirebaseCrashlytics", "non-fatal report: $error at ${error.stackTrace.firstOrNull()}")
	}

	companion object {
		private val instance = FirebaseCrashlytics()

		@JvmStatic
		fun getInstance() = instance
	}
}
