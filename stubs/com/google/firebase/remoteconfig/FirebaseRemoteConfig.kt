// Stand-in for Firebase Remote Config: the server's values are held here in place of the console's
// template; fetch takes them unless the last fetch is younger than the interval.
package com.google.firebase.remoteconfig

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigValue internal constructor(private val value: Any?) {
	fun asString() = value?.toString() ?: ""
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
	class Builder {
		private var interval = 43200L

		fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }

		fun build() = FirebaseRemoteConfigSettings(interval)
	}
}

class FirebaseRemoteConfig private constructor() {
	/** The server's values. */
	val server = HashMap<String, String>()
	/** False while the device is offline: fetches that need the server then fail. */
	var reachable = true
	var configSettings = FirebaseRemoteConfigSettings.Builder().build()
		private set
	private var defaults = mapOf<String, Any?>()
	private var fetched: Map<String, String>? = null
	private var active = mapOf<String, String>()
	private var lastFetch: Long? = null

	val all: Map<String, FirebaseRemoteConfigValue>
		get() = (defaults + active).mapValues { FirebaseRemoteConfigValue(it.value) }

	fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
		configSettings = settings
		return Tasks.forResult(null)
	}

	fun setDefaultsAsync(defaults: Map<String, Any?>): Task<Void?> {
		this.defaults = defaults.toMap()
		return Tasks.forResult(null)
	}

	fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
		val now = SystemClock.elapsedRealtime()
		val last = lastFetch
		if (last == null || now - last >= minimumFetchIntervalInSeconds * 1000) {
			if (!reachable) return Tasks.forException(IllegalStateException("The server can't be reached"))
			fetched = server.toMap()
			lastFetch = now
		}
		return Tasks.forResult(null)
	}

	/** Makes the fetched values active: true when that changed them. */
	fun activate(): Task<Boolean> {
		val next = fetched ?: return Tasks.forResult(false)
		fetched = null
		val changed = next != active
		active = next
		return Tasks.forResult(changed)
	}

	companion object {
		private val instance = FirebaseRemoteConfig()

		@JvmStatic
		fun getInstance() = instance
	}
}
