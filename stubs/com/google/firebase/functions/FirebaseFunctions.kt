// Stand-in for Cloud Functions for Firebase: runs, in memory, the functions deployed to it.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
	enum class Code { INVALID_ARGUMENT, NOT_FOUND, INTERNAL }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
	/** Runs the deployed handler; its FirebaseFunctionsException passes through, others become INTERNAL. */
	fun call(data: Any?): Task<HttpsCallableResult> {
		val handler = functions.deployed[name]
			?: return Tasks.forException(FirebaseFunctionsException("No function named $name", FirebaseFunctionsException.Code.NOT_FOUND))
		return try {
			Tasks.forResult(HttpsCallableResult(handler(data)))
		} catch (e: FirebaseFunctionsException) {
			Tasks.forException(e)
		} catch (e: Exception) {
			Tasks.forException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL))
		}
	}
}

class FirebaseFunctions private constructor() {
	/** The functions deployed in this region, name to handler. */
	val deployed = HashMap<String, (Any?) -> Any?>()

	fun getHttpsCallable(name: String) = HttpsCallableReference(this, name)

	companion object {
		private val regions = HashMap<String, FirebaseFunctions>()

		@JvmStatic
		fun getInstance(region: String) = regions.getOrPut(region) { FirebaseFunctions() }
	}
}
