// Stand-in for Firebase's core (com.google.firebase): the default app, built from the string
// resources the google-services plugin generates, and Timestamp.
package com.google.firebase

import android.content.Context

class FirebaseOptions(val applicationId: String, val projectId: String?)

class FirebaseApp private constructor(val options: FirebaseOptions) {
	companion object {
		/** The apps made so far by name; a test may clear it. */
		internal val apps = LinkedHashMap<String, FirebaseApp>()

		/** The default app: the one made before, else a new one; null without google_app_id. */
		@JvmStatic
		fun initializeApp(context: Context): FirebaseApp? {
			apps[DEFAULT]?.let { return it }
			val appId = string(context, "google_app_id") ?: return null
			return FirebaseApp(FirebaseOptions(appId, string(context, "project_id"))).also { apps[DEFAULT] = it }
		}

		@JvmStatic
		fun getApps(context: Context): List<FirebaseApp> = apps.values.toList()

		@JvmStatic
		fun getInstance(): FirebaseApp = apps[DEFAULT] ?: throw IllegalStateException("Default FirebaseApp is not initialized")

		private const val DEFAULT = "[DEFAULT]"

		private fun string(context: Context, name: String): String? {
			val id = context.resources.getIdentifier(name, "string", context.packageName)
			return if (id != 0) context.getString(id) else null
		}
	}
}

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
	companion object {
		@JvmStatic
		fun now(): Timestamp {
			val ms = System.currentTimeMillis()
			return Timestamp(ms / 1000, (ms % 1000).toInt() * 1_000_000)
		}
	}
}
