// Stand-in for App Check's Play Integrity provider factory; attests nothing here.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
	companion object {
		private val instance = PlayIntegrityAppCheckProviderFactory()

		@JvmStatic
		fun getInstance() = instance
	}
}
