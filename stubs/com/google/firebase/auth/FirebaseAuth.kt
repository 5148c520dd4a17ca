// Stand-in for Firebase Auth and its backend, in memory: anonymous users and users backed by a Play
// Games player. A server auth code stands for the player it was issued for.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

open class AuthCredential internal constructor(val provider: String, internal val player: String)

class AuthResult internal constructor(val user: FirebaseUser)

class UserInfo internal constructor(val providerId: String)

object PlayGamesAuthProvider {
	const val PROVIDER_ID = "playgames.google.com"

	@JvmStatic
	fun getCredential(serverAuthCode: String) = AuthCredential(PROVIDER_ID, serverAuthCode)
}

class FirebaseUser internal constructor(val uid: String, internal var player: String?) {
	val isAnonymous get() = player == null
	val providerData get() = listOfNotNull(player?.let { UserInfo(PlayGamesAuthProvider.PROVIDER_ID) })

	/** Adds the credential's player to this user, keeping its uid. */
	fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
		val auth = FirebaseAuth.getInstance()
		auth.refused(credential)?.let { return Tasks.forException(it) }
		val owner = auth.byPlayer[credential.player]
		if (owner != null && owner !== this) {
			return Tasks.forException(FirebaseAuthUserCollisionException(
				"ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account."))
		}
		player = credential.player
		auth.byPlayer[credential.player] = this
		return Tasks.forResult(AuthResult(this))
	}
}

class FirebaseAuth private constructor() {
	var currentUser: FirebaseUser? = null
		private set
	internal val byPlayer = HashMap<String, FirebaseUser>()

	fun signOut() {
		currentUser = null
	}

	fun signInAnonymously(): Task<AuthResult> = signedIn(FirebaseUser(newUid(), null))

	/** The user that has the credential's player, else a new one with it. */
	fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
		refused(credential)?.let { return Tasks.forException(it) }
		return signedIn(byPlayer.getOrPut(credential.player) { FirebaseUser(newUid(), credential.player) })
	}

	internal fun refused(credential: AuthCredential) = if (credential.player.isNotEmpty()) null
		else FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")

	private fun signedIn(user: FirebaseUser): Task<AuthResult> {
		currentUser = user
		return Tasks.forResult(AuthResult(user))
	}

	private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

	companion object {
		private val instance = FirebaseAuth()

		@JvmStatic
		fun getInstance() = instance
	}
}
