// Stand-in for Firebase App Check: keeps the provider factory installed for each app.
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
	var factory: AppCheckProviderFactory? = null
		private set

	fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
		this.factory = factory
	}

	companion object {
		private val byApp = HashMap<FirebaseApp, FirebaseAppCheck>()

		@JvmStatic
		fun getInstance(app: FirebaseApp): FirebaseAppCheck = byApp.getOrPut(app) { FirebaseAppCheck() }
	}
}
