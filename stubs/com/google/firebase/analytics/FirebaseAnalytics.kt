// Stand-in for Firebase Analytics: keeps and logs what it is given while collection is on; sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
	enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

	enum class ConsentStatus { GRANTED, DENIED }

	/**
	 * Collection starts off here, unlike Firebase Analytics, where it is on by default.
	 */
	var collectionEnabled = false
		private set
	val events = ArrayList<Pair<String, Bundle>>()
	val userProperties = HashMap<String, String?>()
	val consent = HashMap<ConsentType, ConsentStatus>()

	fun setAnalyticsCollectionEnabled(on: Boolean) {
		collectionEnabled = on
	}

	fun logEvent(name: String, params: Bundle?) {
		if (kept("event $name $params")) events += name to Bundle(params ?: Bundle())
	}

	fun setUserProperty(name: String, value: String?) {
		if (kept("user property $name=$value")) userProperties[name] = value
	}

	fun setConsent(settings: Map<ConsentType, ConsentStatus>) {
		if (kept("consent $settings")) consent.putAll(settings)
	}

	private fun kept(what: String): Boolean {
		if (collectionEnabled) Log.i("FirebaseAnalytics", what)
		return collectionEnabled
	}

	companion object {
		private val instance = FirebaseAnalytics()

		@JvmStatic
		fun getInstance(context: Context) = instance
	}
}
