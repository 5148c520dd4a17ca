/*
 * Exposes Firebase services and the Play in-app review flow to Godot scripts as a plugin. Async
 * methods take a fresh id from a shared counter, start a Firebase Task and return the id at once;
 * the Task's listener later calls answer or fail, which emits done(id, ok, json) on the render
 * thread. Synchronous and fire-and-forget methods return values directly or emit nothing. Every
 * Firebase call is gated by started, which only start sets, so start must run first: before that,
 * async methods answer a failure with error "UNKNOWN" and the others do nothing. JSON text from
 * scripts becomes maps and lists through toMap and toValue, and results go back through fromMap
 * and fromValue.
 */
package com.ixnotia.firebase

import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PlayGamesAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.MemoryCacheSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * IxnoTia's Firebase bridge for Android: Play in-app review plus Auth,
 * Firestore, Functions, Remote Config, Analytics and Crashlytics. Async calls
 * return a request id and answer through the `done` signal as (id, ok, json),
 * since the Godot signal bus is primitives-only.
 */
class FirebaseBridge(godot: Godot) : GodotPlugin(godot) {
	/**
	 * Log tag shared by every message this plugin writes.
	 */
	private val tag = "FirebaseBridge"
	/**
	 * Set only at the end of a successful start and never cleared; every Firebase method checks it
	 * before touching any SDK.
	 */
	private var started = false
	/**
	 * incrementAndGet makes the first id 1 and keeps ids unique even when methods are called from
	 * different threads, so 0 is never issued.
	 */
	private val ids = AtomicInteger(0)
	/**
	 * Region used for every callable function invoked by call.
	 */
	private val region = "us-central1"

	override fun getPluginName() = "FirebaseBridge"

	/** Native Play in-app review. Failures are only logged. */
	@UsedByGodot
	fun requestReview() {
		// With no activity there is nothing to host the review dialog, so the request is dropped
		// without any log.
		val a = activity ?: return
		// The review flow is started on the UI thread because it needs the activity.
		runOnUiThread {
			try {
				val manager = ReviewManagerFactory.create(a)
				// Two steps: requestReviewFlow yields a ReviewInfo, and launchReviewFlow uses it;
				// an unavailable flow only reaches the else branch and is logged.
				manager.requestReviewFlow().addOnCompleteListener { req ->
					if (req.isSuccessful) {
						manager.launchReviewFlow(a, req.result).addOnCompleteListener {
							Log.i(tag, "review flow ended")
						}
					} else {
						Log.w(tag, "review flow not available: ${req.exception}")
					}
				}
			} catch (e: Exception) {
				// Only exceptions thrown while creating the manager or starting the request land
				// here; Task failures are handled in the listener above.
				Log.w(tag, "review failed: $e")
			}
		}
	}

	/**
	 * Argument types use boxed classes and follow the same order as emitSignal in answer: id, ok,
	 * json.
	 */
	private val doneSignal = SignalInfo(
		"done", Int::class.javaObjectType, Boolean::class.javaObjectType, String::class.java
	)

	override fun getPluginSignals(): Set<SignalInfo> = setOf(doneSignal)

	/**
	 * Emission is posted to the render thread, so scripts get done on that thread whichever thread
	 * the Task listener ran on.
	 */
	private fun answer(id: Int, ok: Boolean, json: String) {
		runOnRenderThread { emitSignal("done", id, ok, json) }
	}

	/**
	 * Picks the error word: a non-empty said wins, else the exception's code; a null exception, as
	 * when not started, gives "UNKNOWN" and an empty message. Example: a Firestore
	 * PERMISSION_DENIED failure with no said yields {"error":"PERMISSION_DENIED","message":...}.
	 */
	private fun fail(id: Int, e: Exception?, said: String = "") {
		var word = said
		if (word == "") {
			word = when (e) {
				is FirebaseFunctionsException -> e.code.name
				is FirebaseFirestoreException -> e.code.name
				is FirebaseAuthException -> e.errorCode
				else -> "UNKNOWN"
			}
		}
		val o = JSONObject()
		o.put("error", word)
		// The message is cut to 300 characters to keep the reply small.
		o.put("message", (e?.message ?: "").take(300))
		Log.w(tag, "request $id failed: $word ${e?.message}")
		answer(id, false, o.toString())
	}

	// --- init + App Check ---------------------------------------------------

	/** Initializes Firebase (or reuses an already-registered app) and installs
	 *  App Check: the debug provider when debug is set and available, else
	 *  Play Integrity. Turns Crashlytics and Analytics collection on. Returns
	 *  false when no Firebase app is available. */
	@UsedByGodot
	fun start(debug: Boolean): Boolean {
		// Repeat calls return true without reinstalling anything.
		if (started) return true
		// When initializeApp gives null, any app already registered is reused; with neither, start
		// returns false and started stays false.
		val app = FirebaseApp.initializeApp(context)
			?: FirebaseApp.getApps(context).firstOrNull()
			?: return false
		// When the debug factory cannot be loaded, debug builds fall back to Play Integrity as
		// well.
		val factory = if (debug) {
			debugFactory() ?: PlayIntegrityAppCheckProviderFactory.getInstance()
		} else {
			PlayIntegrityAppCheckProviderFactory.getInstance()
		}
		// App Check is installed before started is set, so no gated Firebase call can run before
		// it.
		FirebaseAppCheck.getInstance(app).installAppCheckProviderFactory(factory)
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
		FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true)
		// Memory-only Firestore cache: no offline persistence on disk.
		FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings.Builder()
			.setLocalCacheSettings(MemoryCacheSettings.newBuilder().build())
			.build()
		started = true
		return true
	}

	/**
	 * Loads the debug App Check factory by name through reflection, so the debug library need not
	 * be linked; any failure, such as a missing class, returns null.
	 */
	private fun debugFactory(): AppCheckProviderFactory? {
		return try {
			val c = Class.forName("com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory")
			c.getMethod("getInstance").invoke(null) as AppCheckProviderFactory
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Empty before start or when the app options carry no project id.
	 */
	@UsedByGodot
	fun projectId(): String = if (started) (FirebaseApp.getInstance().options.projectId ?: "") else ""

	/** The Web OAuth client id from the generated `default_web_client_id`
	 *  string resource. Empty if absent. */
	@UsedByGodot
	fun webClientId(): String {
		val res = context.resources
		// getIdentifier returns 0 when no such resource exists, which yields the empty string
		// below.
		val id = res.getIdentifier("default_web_client_id", "string", context.packageName)
		return if (id != 0) res.getString(id) else ""
	}

	/** Running build's "name|code" (PackageInfo.longVersionCode), "|0" if it
	 *  can't be read. */
	@UsedByGodot
	fun appVersion(): String {
		return try {
			// Any failure reading the package info gives "|0", so scripts can always split on the
			// bar.
			val info = context.packageManager.getPackageInfo(context.packageName, 0)
			"${info.versionName}|${info.longVersionCode}"
		} catch (e: Exception) {
			"|0"
		}
	}

	/** "manufacturer model|Android <release>". */
	@UsedByGodot
	fun device(): String {
		// Example result: "Maker M1|Android 14"; the part before the bar joins manufacturer and
		// model with a space.
		return "${Build.MANUFACTURER} ${Build.MODEL}|Android ${Build.VERSION.RELEASE}"
	}

	// --- Auth ----------------------------------------------------------------

	/** Active Firebase user's uid, "" when signed out. Synchronous. */
	@UsedByGodot
	fun uid(): String = if (started) (FirebaseAuth.getInstance().currentUser?.uid ?: "") else ""

	/** Ensures an anonymous Firebase session (no-op if one exists).
	 *  done -> {"uid","anonymous","providers"[]} */
	@UsedByGodot
	fun signIn(): Int {
		// The id is taken before the started check, so even a refused request is answered under
		// its own id.
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		val auth = FirebaseAuth.getInstance()
		// Any existing session, anonymous or not, is reported as it is instead of signing in
		// again.
		if (auth.currentUser != null) {
			answer(id, true, who())
			return id
		}
		auth.signInAnonymously()
			.addOnSuccessListener { answer(id, true, who()) }
			.addOnFailureListener { fail(id, it) }
		return id
	}

	/** Links Play Games into the CURRENT session (keeps the uid). On success
	 *  done is {"uid","anonymous","providers"[]}; with no current session it
	 *  signs in instead and also reports "switched" and "left". Error
	 *  "ERROR_CREDENTIAL_ALREADY_IN_USE" means that account already backs
	 *  another Firebase user. */
	@UsedByGodot
	fun linkPlayGames(serverAuthCode: String): Int {
		// Each call takes a new id and builds a credential from the one-time server auth code.
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		val auth = FirebaseAuth.getInstance()
		val credential = PlayGamesAuthProvider.getCredential(serverAuthCode)
		val user = auth.currentUser
		// Already linked: answer with the current user instead of linking again.
		val alreadyLinked = user?.providerData?.any {
			it.providerId == "playgames.google.com"
		} ?: false
		if (alreadyLinked) {
			answer(id, true, who())
			return id
		}
		// With no user there is nothing to link into, so signInWith answers, including "switched"
		// and "left".
		if (user == null) {
			// No session to keep: sign in with the credential's own account.
			signInWith(id, credential)
			return id
		}
		// Linking keeps the current uid and adds Play Games to its providers; the reply then lists
		// both.
		user.linkWithCredential(credential)
			.addOnSuccessListener { answer(id, true, who()) }
			.addOnFailureListener { e ->
				// A collision means that account already backs another Firebase user.
				if (e is FirebaseAuthUserCollisionException) fail(id, e, "ERROR_CREDENTIAL_ALREADY_IN_USE")
				else fail(id, e)
			}
		return id
	}

	/** Signs in with a Play Games credential built from serverAuthCode.
	 *  done -> {"uid","anonymous","providers"[],"switched","left"}. */
	@UsedByGodot
	fun signInPlayGames(serverAuthCode: String): Int {
		// Same as the sign-in path of linkPlayGames, but any current session is replaced rather
		// than kept.
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		val credential = PlayGamesAuthProvider.getCredential(serverAuthCode)
		signInWith(id, credential)
		return id
	}

	/**
	 * Shared by signInPlayGames and linkPlayGames; the reply extends who() with "switched" and
	 * "left".
	 */
	private fun signInWith(id: Int, credential: AuthCredential) {
		val auth = FirebaseAuth.getInstance()
		// Remember the uid being left so the reply can tell whether the
		// sign-in switched to a different Firebase user.
		val left = auth.currentUser?.uid ?: ""
		auth.signInWithCredential(credential)
			.addOnSuccessListener {
				val o = JSONObject(who())
				// Example: left "abc" and new uid "xyz" give switched true; when signed out
				// before, left is "" so switched is always false.
				o.put("switched", left != "" && left != (auth.currentUser?.uid ?: ""))
				o.put("left", left)
				answer(id, true, o.toString())
			}
			.addOnFailureListener { fail(id, it) }
	}

	/**
	 * Snapshot of the current user as JSON; signed out gives
	 * {"uid":"","anonymous":true,"providers":[]}.
	 */
	private fun who(): String {
		val u = FirebaseAuth.getInstance().currentUser
		val o = JSONObject()
		o.put("uid", u?.uid ?: "")
		o.put("anonymous", u?.isAnonymous ?: true)
		o.put("providers", JSONArray(u?.providerData?.map { it.providerId } ?: emptyList<String>()))
		return o.toString()
	}

	@UsedByGodot
	fun signOut() {
		// Synchronous, with no done signal; later calls to uid() return "".
		if (started) FirebaseAuth.getInstance().signOut()
	}

	// --- Firestore -----------------------------------------------------------

	/** merge-setDoc (SetOptions.merge): present keys overwrite, absent keys kept.
	 *  serverTime (may be empty) names a field set to the server's stamp.
	 *  done -> "{}" or {"error","message"} */
	@UsedByGodot
	fun setDoc(path: String, json: String, serverTime: String): Int {
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		try {
			// Bad JSON or an invalid path throws here and is reported through fail, so the id is
			// still answered.
			val map = toMap(JSONObject(json)).toMutableMap()
			// The server-time field overrides any key of the same name in the JSON.
			if (serverTime != "") map[serverTime] = FieldValue.serverTimestamp()
			FirebaseFirestore.getInstance().document(path).set(map, SetOptions.merge())
				.addOnSuccessListener { answer(id, true, "{}") }
				.addOnFailureListener { fail(id, it) }
		} catch (e: Exception) {
			fail(id, e)
		}
		return id
	}

	/** done -> {"exists":bool,"data":{...}} (absent documents read as empty data) */
	@UsedByGodot
	fun getDoc(path: String): Int {
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		// The reply always has ok true on success, even when the document does not exist.
		FirebaseFirestore.getInstance().document(path).get()
			.addOnSuccessListener { snap ->
				val o = JSONObject()
				o.put("exists", snap.exists())
				// A missing document gives exists false and data {}.
				o.put("data", fromMap(snap.data ?: emptyMap()))
				answer(id, true, o.toString())
			}
			.addOnFailureListener { fail(id, it) }
		return id
	}

	/** Optional boolean equality filter (equalsField == "" means none) and
	 *  optional "field > after" range filter ordered by field (field == ""
	 *  means none), up to limit docs. done -> {"docs":[{"id","data"}]} */
	@UsedByGodot
	fun query(
		collection: String, field: String, after: Double,
		equalsField: String, equalsValue: Boolean, limit: Int,
	): Int {
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		var q: Query = FirebaseFirestore.getInstance().collection(collection)
		// The equality filter, when given, is combined with the range filter below.
		if (equalsField != "") q = q.whereEqualTo(equalsField, equalsValue)
		if (field != "") {
			// Whole numbers are compared as Long, the rest as Double.
			val bound = if (after == kotlin.math.floor(after)) after.toLong() else after
			// The ordering uses the same field as the greater-than filter, so results come back
			// ascending by it.
			q = q.whereGreaterThan(field, bound).orderBy(field)
		}
		q.limit(limit.toLong()).get()
			.addOnSuccessListener { snap ->
				val arr = JSONArray()
				// Documents keep the query's order; each one's data goes through fromMap.
				for (d in snap.documents) {
					val o = JSONObject()
					o.put("id", d.id)
					o.put("data", fromMap(d.data ?: emptyMap()))
					arr.put(o)
				}
				answer(id, true, JSONObject().put("docs", arr).toString())
			}
			.addOnFailureListener { fail(id, it) }
		return id
	}

	// --- Cloud Functions -----------------------------------------------------

	/** done -> {"result":<native json>} or {"error","message"} */
	@UsedByGodot
	fun call(name: String, json: String): Int {
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		try {
			// The JSON payload becomes a map, so Int values arrive as Long and JSON null as null.
			FirebaseFunctions.getInstance(region).getHttpsCallable(name)
				.call(toMap(JSONObject(json)))
				.addOnSuccessListener { r ->
					val o = JSONObject()
					// The function's result goes through fromValue: maps become objects, lists
					// become arrays and Timestamps become epoch milliseconds.
					o.put("result", fromValue(r.data))
					answer(id, true, o.toString())
				}
				.addOnFailureListener { fail(id, it) }
		} catch (e: Exception) {
			fail(id, e)
		}
		return id
	}

	// --- Analytics -----------------------------------------------------------

	/** Fire-and-forget. Integers and booleans (as 1/0) -> long params, doubles
	 *  -> double params, the rest -> strings cut to 100 chars. */
	@UsedByGodot
	fun logEvent(name: String, json: String) {
		// Before start, events are dropped without parsing the JSON.
		if (!started) return
		val params = Bundle()
		val o = JSONObject(json)
		// Example: {"laps":3,"won":true,"car":"red"} gives laps=3 and won=1 as longs and
		// car="red"; a nested object or array is sent as its JSON text, cut to 100 characters.
		for (k in o.keys()) {
			when (val v = o.get(k)) {
				is Int -> params.putLong(k, v.toLong())
				is Long -> params.putLong(k, v)
				is Double -> params.putDouble(k, v)
				is Boolean -> params.putLong(k, if (v) 1 else 0)
				else -> params.putString(k, v.toString().take(100))
			}
		}
		FirebaseAnalytics.getInstance(context).logEvent(name, params)
	}

	/** Fire-and-forget user property. Values are cut to 36 chars. */
	@UsedByGodot
	fun setUserProperty(name: String, value: String) {
		// Only the value is cut to 36 characters; the name is passed unchanged.
		if (started) FirebaseAnalytics.getInstance(context).setUserProperty(name, value.take(36))
	}

	/** Fire-and-forget screen tracking: logs screen_view with name as both
	 *  screen name and class. */
	@UsedByGodot
	fun setScreen(name: String) {
		if (!started) return
		// screen_name and screen_class both carry the same name.
		val b = Bundle()
		b.putString("screen_name", name)
		b.putString("screen_class", name)
		FirebaseAnalytics.getInstance(context).logEvent("screen_view", b)
	}

	/** Fire-and-forget Consent Mode flags (analytics/ads). */
	@UsedByGodot
	fun setConsent(analytics: Boolean, adStorage: Boolean, adUserData: Boolean, adPersonalization: Boolean) {
		if (!started) return
		// All four consent types are set on every call, so one call fully replaces the earlier
		// state.
		val g = FirebaseAnalytics.ConsentStatus.GRANTED
		val d = FirebaseAnalytics.ConsentStatus.DENIED
		FirebaseAnalytics.getInstance(context).setConsent(
			mapOf(
				FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to (if (analytics) g else d),
				FirebaseAnalytics.ConsentType.AD_STORAGE to (if (adStorage) g else d),
				FirebaseAnalytics.ConsentType.AD_USER_DATA to (if (adUserData) g else d),
				FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to (if (adPersonalization) g else d),
			),
		)
	}

	/** Enables/disables ALL Firebase Analytics collection. */
	@UsedByGodot
	fun setAnalyticsEnabled(on: Boolean) {
		// This overrides the collection enabled by start until called again.
		if (started) FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(on)
	}

	// --- Crashlytics ---------------------------------------------------------

	/** Fire-and-forget breadcrumb. Rides the next crash report. */
	@UsedByGodot
	fun crashLog(message: String) {
		// Breadcrumbs are cut to 1000 characters.
		if (started) FirebaseCrashlytics.getInstance().log(message.take(1000))
	}

	/** Fire-and-forget custom key. */
	@UsedByGodot
	fun crashKey(key: String, value: String) {
		// Values are cut to 200 characters; the key is passed unchanged.
		if (started) FirebaseCrashlytics.getInstance().setCustomKey(key, value.take(200))
	}

	/** Fire-and-forget user identifier so reports group to a player.
	 *  FirebaseCrashlytics.setUserId. */
	@UsedByGodot
	fun crashUser(id: String) {
		// The id is passed without truncation.
		if (started) FirebaseCrashlytics.getInstance().setUserId(id)
	}

	/** Records a handled GDScript error as a non-fatal Crashlytics issue.
	 *  trace is newline-separated "function|file|line" frames; they become
	 *  Java stack frames so Crashlytics groups by the GDScript location. */
	@UsedByGodot
	fun recordError(message: String, trace: String) {
		if (!started) return
		// The message is cut to 500 characters before the exception is built.
		val ex = ScriptError(message.take(500))
		val frames = trace.split("\n").filter { it.isNotBlank() }.map {
			val parts = it.split("|")
			StackTraceElement("GDScript", parts.getOrElse(0) { "?" }, parts.getOrElse(1) { "?" }, parts.getOrNull(2)?.toIntOrNull() ?: 0)
		}
		// With no usable frames, the exception keeps the Kotlin stack captured when it was
		// created.
		if (frames.isNotEmpty()) ex.stackTrace = frames.toTypedArray()
		FirebaseCrashlytics.getInstance().recordException(ex)
	}

	@UsedByGodot
	fun setCrashCollection(on: Boolean) {
		if (started) FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(on)
	}

	/** Tester's "crash now" button: throws on the UI thread to crash on demand. */
	@UsedByGodot
	fun testCrash() {
		// The throw happens later on the UI thread, not in the caller, so this method returns
		// normally first.
		runOnUiThread { throw RuntimeException("IxnoTia test crash (tester's button)") }
	}

	// --- Remote Config --------------------------------------------------------

	/** Sets the in-app defaults (key -> value JSON) and a one-hour minimum
	 *  fetch interval. */
	@UsedByGodot
	fun rcDefaults(json: String) {
		if (!started) return
		val rc = FirebaseRemoteConfig.getInstance()
		// This one-hour interval covers fetches that take the default; rcFetch passes its own
		// interval, which takes its place for that fetch.
		rc.setConfigSettingsAsync(
			FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build(),
		)
		// Defaults go through the same conversion as Firestore data, so integers become Long and
		// JSON null becomes null.
		rc.setDefaultsAsync(toMap(JSONObject(json)))
	}

	/** Fetches (throttled by minIntervalS seconds) and activates, then returns
	 *  every known value as a string. "fresh" tells whether fetch and activate
	 *  succeeded. done -> {"values":{k:str},"fresh":bool} */
	@UsedByGodot
	fun rcFetch(minIntervalS: Int): Int {
		val id = ids.incrementAndGet()
		if (!started) { fail(id, null); return id }
		val rc = FirebaseRemoteConfig.getInstance()
		// onSuccessTask runs activate only when the fetch succeeded, else t carries the fetch's
		// failure; the reply is always ok true and carries whatever values are current.
		rc.fetch(minIntervalS.toLong())
			.onSuccessTask { rc.activate() }
			.addOnCompleteListener { t ->
				val values = JSONObject()
				// rc.all holds every key with a value, from defaults or from activated config, and
				// each one is read as a string.
				for ((k, v) in rc.all) values.put(k, v.asString())
				val o = JSONObject()
				o.put("values", values)
				o.put("fresh", t.isSuccessful)
				answer(id, true, o.toString())
			}
		return id
	}

	// --- JSON <-> Firestore/Functions value conversion -------------------------

	private fun toMap(o: JSONObject): Map<String, Any?> {
		// Converts each key's value through toValue, so nested objects and arrays become maps and
		// lists all the way down.
		val m = HashMap<String, Any?>()
		for (k in o.keys()) m[k] = toValue(o.get(k))
		return m
	}

	/**
	 * JSONObject.NULL becomes Kotlin null; Strings, Booleans, Longs and Doubles pass through
	 * unchanged.
	 */
	private fun toValue(v: Any?): Any? = when (v) {
		JSONObject.NULL -> null
		is JSONObject -> toMap(v)
		is JSONArray -> List(v.length()) { toValue(v.get(it)) }
		// org.json hands back Int; integers are passed on as Long.
		is Int -> v.toLong()
		else -> v
	}

	/**
	 * Converts a Firestore or Functions map back to JSON, value by value, through fromValue.
	 */
	private fun fromMap(m: Map<String, Any?>): JSONObject {
		val o = JSONObject()
		for ((k, v) in m) o.put(k, fromValue(v))
		return o
	}

	/**
	 * Inverse of toValue for SDK results: null becomes JSONObject.NULL, and map keys of any type
	 * are turned into strings.
	 */
	private fun fromValue(v: Any?): Any {
		return when (v) {
			// Example: a Timestamp of 1 second and 500000000 nanoseconds becomes 1500.
			null -> JSONObject.NULL
			is Map<*, *> -> {
				val o = JSONObject()
				for ((k, value) in v) o.put("$k", fromValue(value))
				o
			}
			is List<*> -> JSONArray(v.map { fromValue(it) })
			// Timestamps become epoch milliseconds.
			is Timestamp -> v.seconds * 1000 + v.nanoseconds / 1_000_000
			else -> v
		}
	}

	/** Non-fatal issue for recorded script errors. */
	class ScriptError(message: String) : Exception(message)
}
