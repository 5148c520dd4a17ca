/*
 * Drives the FirebaseBridge plugin, built as HostExample builds it, against the in-memory Firebase
 * stubs under Robolectric, checking both its direct return values and the answers it sends later
 * as signals. Each asynchronous call returns an id; godot.onSignal collects every signal's
 * arguments in done, and answer idles the main looper before picking the one entry with that id.
 * The stubs keep their state in companion-object singletons, so tests use fresh UUIDs for players,
 * documents and collections, and sign out or clear apps where earlier state would matter.
 */
package com.ixnotia.firebase

import android.content.ContextWrapper
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.UUID
import org.godotengine.godot.Godot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** FirebaseBridge as the host example builds it, answering through done. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
	private val godot = HostExample.host()
	private val bridge = HostExample.plugins(godot)["FirebaseBridge"] as FirebaseBridge
	/**
	 * Each signal's argument list in arrival order; answer reads it as id, success flag, then a
	 * JSON string.
	 */
	private val done = ArrayList<List<Any?>>()
	/**
	 * The stubs hand out one shared instance, so these are the same objects the bridge writes to.
	 */
	private val analytics = FirebaseAnalytics.getInstance(godot.context)
	private val crashlytics = FirebaseCrashlytics.getInstance()

	init {
		godot.onSignal = { _, _, args -> done += args }
	}

	/** The one answer under id, with "ok" added. */
	private fun answer(id: Int): JSONObject {
		// Idling first lets answers posted to the main looper arrive; single then fails if the id
		// was answered zero times or more than once.
		HostExample.idle()
		val a = done.single { it[0] == id }
		return JSONObject(a[2] as String).put("ok", a[1])
	}

	/** A sign-in answer's uid, switched and left. */
	private fun signedIn(o: JSONObject) = "${o["uid"]} ${o["switched"]} ${o["left"]}"

	@Test
	fun beforeStartAsyncCallsAnswerUnknownAndOthersDoNothing() {
		// Collection is switched on, so an unchanged event count shows that the bridge itself
		// dropped logEvent before start, not the stub.
		analytics.setAnalyticsCollectionEnabled(true)
		val events = analytics.events.size
		assertEquals("UNKNOWN", answer(bridge.signIn()).getString("error"))
		assertEquals("", bridge.uid())
		assertEquals("", bridge.projectId())
		bridge.logEvent("early", "{}")
		assertEquals(events, analytics.events.size)
	}

	@Test
	fun startInstallsAppCheckAndCollectionOnceAndRefusesWithoutConfig() {
		FirebaseApp.apps.clear()
		// Under another package name the resource lookup finds no google_app_id, so the
		// FirebaseApp stub gives no app and start must answer false.
		val other = Godot(object : ContextWrapper(godot.context) {
			override fun getPackageName() = "com.example.unconfigured"
		})
		assertFalse(FirebaseBridge(other).start(false))
		// Both are switched off first, so the later check proves that start turned them back on.
		crashlytics.setCrashlyticsCollectionEnabled(false)
		analytics.setAnalyticsCollectionEnabled(false)
		assertTrue(bridge.start(true))
		// A second start still answers true.
		assertTrue(bridge.start(false))
		assertEquals(PlayIntegrityAppCheckProviderFactory.getInstance(), FirebaseAppCheck.getInstance(FirebaseApp.getInstance()).factory)
		assertTrue(crashlytics.collectionEnabled && analytics.collectionEnabled)
		assertNotNull(FirebaseFirestore.getInstance().firestoreSettings.cacheSettings)
	}

	@Test
	fun appInfo() {
		bridge.start(false)
		assertEquals("example-project", bridge.projectId())
		assertEquals("000000000000-example.apps.googleusercontent.com", bridge.webClientId())
		assertEquals("1.0|1", bridge.appVersion())
		assertTrue(bridge.device().endsWith("|Android 15"))
	}

	@Test
	fun requestReviewLogsPlayStoreNotFound() {
		bridge.requestReview()
		HostExample.idle()
		assertTrue(ShadowLog.getLogsForTag("FirebaseBridge").any { "PLAY_STORE_NOT_FOUND" in it.msg })
	}

	@Test
	fun analyticsTypesCutsAndCollection() {
		bridge.start(false)
		// Traced: laps stays 3, true and false become 1 and 0, time stays 1.5, the 150-character
		// car is cut to 100, and the nested object o is stored as its JSON text.
		bridge.logEvent("race", """{"laps":3,"won":true,"lost":false,"time":1.5,"car":"${"x".repeat(150)}","o":{"a":1}}""")
		val p = analytics.events.last().second
		assertEquals(listOf(3L, 1L, 0L, 1.5, 100, "{\"a\":1}"),
			listOf(p.getLong("laps"), p.getLong("won"), p.getLong("lost"), p.getDouble("time"), p.getString("car")!!.length, p.getString("o")))
		bridge.setUserProperty("team", "y".repeat(50))
		// A 50-character value is cut to 36.
		assertEquals(36, analytics.userProperties["team"]!!.length)
		bridge.setScreen("garage")
		assertEquals(listOf("screen_view", "garage", "garage"), analytics.events.last().let { listOf(it.first, it.second.getString("screen_name"), it.second.getString("screen_class")) })
		// The four flags map in order to analytics storage, ad storage, ad user data and ad
		// personalization.
		bridge.setConsent(true, false, true, false)
		assertEquals(mapOf(ConsentType.ANALYTICS_STORAGE to GRANTED, ConsentType.AD_STORAGE to DENIED, ConsentType.AD_USER_DATA to GRANTED, ConsentType.AD_PERSONALIZATION to DENIED), analytics.consent)
		bridge.setAnalyticsEnabled(false)
		bridge.logEvent("dropped", "{}")
		// The last event is still the screen_view, so dropped was not kept while analytics was
		// off.
		assertEquals("screen_view", analytics.events.last().first)
		// Switched back on so the shared stub is not left with collection off.
		bridge.setAnalyticsEnabled(true)
	}

	@Test
	fun crashlyticsReportsScriptFramesKeysAndCuts() {
		bridge.start(false)
		bridge.crashLog("z".repeat(1200))
		bridge.crashKey("level", "k".repeat(300))
		bridge.crashUser("player-7")
		bridge.recordError("m".repeat(600), "_ready|res://a.gd|12\n\nonly_name\n")
		val r = crashlytics.reports.last()
		// Cuts traced: the 1200-character breadcrumb keeps 1000, the 300-character key value 200,
		// and the 600-character message 500.
		assertEquals(listOf(1000, 200, 500), listOf(r.logs.last().length, r.keys["level"]!!.length, r.error.message!!.length))
		assertEquals("player-7", r.userId)
		assertEquals(listOf("GDScript._ready(res://a.gd:12)", "GDScript.only_name(?:0)"), r.error.stackTrace.map { it.toString() })
		bridge.recordError("no frames", "")
		// With no script frames, the first frame comes from FirebaseBridge's own class.
		assertEquals(FirebaseBridge::class.java.name, crashlytics.reports.last().error.stackTrace.first().className)
		val reports = crashlytics.reports.size
		bridge.setCrashCollection(false)
		bridge.recordError("off", "")
		assertEquals(reports, crashlytics.reports.size)
	}

	@Test
	fun testCrashThrowsOnTheMainLooperAfterReturning() {
		bridge.testCrash()
		// testCrash returns normally; the RuntimeException only surfaces when the main looper
		// runs.
		assertThrows(RuntimeException::class.java) { HostExample.idle() }
	}

	@Test
	fun authSignInLinkSwitchAndSignOut() {
		bridge.start(false)
		// Signs out first, since the Auth stub's current user can outlive a test.
		bridge.signOut()
		val anon = answer(bridge.signIn())
		val uid = anon.getString("uid")
		assertEquals(listOf(true, uid), listOf(anon.getBoolean("anonymous"), bridge.uid()))
		// Signing in while already signed in keeps the same uid.
		assertEquals(uid, answer(bridge.signIn()).getString("uid"))
		val player = UUID.randomUUID().toString()
		repeat(2) {
			// Linking the same player twice succeeds both times, keeps the uid and leaves the user
			// non-anonymous with the Play Games provider.
			val linked = answer(bridge.linkPlayGames(player))
			assertEquals("$uid false [\"playgames.google.com\"]", "${linked["uid"]} ${linked["anonymous"]} ${linked["providers"]}")
		}
		bridge.signOut()
		assertEquals("", bridge.uid())
		// After sign-out the linked player signs in to the same uid; switched is false and left is
		// empty.
		assertEquals("$uid false ", signedIn(answer(bridge.signInPlayGames(player))))
		val other = answer(bridge.signInPlayGames("other-$player"))
		// A different player is another user, so switched is true and left names the uid that was
		// signed out.
		assertEquals("true $uid", "${other["switched"]} ${other["left"]}")
		bridge.signOut()
		// Signed out, linkPlayGames signs in as the player's existing user instead of linking.
		assertEquals("$uid false ", signedIn(answer(bridge.linkPlayGames(player))))
	}

	@Test
	fun authCollisionAndEmptyCode() {
		bridge.start(false)
		val player = UUID.randomUUID().toString()
		answer(bridge.signInPlayGames(player))
		bridge.signOut()
		val uid = answer(bridge.signIn()).getString("uid")
		// The player already belongs to the first user, so linking it to the new anonymous user
		// collides.
		assertEquals("ERROR_CREDENTIAL_ALREADY_IN_USE", answer(bridge.linkPlayGames(player)).getString("error"))
		assertEquals("ERROR_INVALID_CREDENTIAL", answer(bridge.linkPlayGames("")).getString("error"))
		// Both failed links leave the anonymous user signed in.
		assertEquals(uid, bridge.uid())
	}

	@Test
	fun firestoreMergeServerTimeReadsAndRules() {
		bridge.start(false)
		answer(bridge.signIn())
		val doc = "players/${UUID.randomUUID()}"
		val before = System.currentTimeMillis()
		// The third argument names a field that gets the server time.
		assertTrue(answer(bridge.setDoc(doc, """{"name":"Ann","stats":{"wins":1,"laps":2}}""", "at")).getBoolean("ok"))
		// A merge write: name and wins stay, laps becomes 9.
		answer(bridge.setDoc(doc, """{"stats":{"laps":9}}""", ""))
		val read = answer(bridge.getDoc(doc))
		assertEquals("Ann 1 9", read.getJSONObject("data").let { "${it["name"]} ${it.getJSONObject("stats")["wins"]} ${it.getJSONObject("stats")["laps"]}" })
		// Compared with the start time rounded down to a whole second, so the check holds whether
		// or not the stored time keeps its milliseconds.
		assertTrue(read.getBoolean("exists") && read.getJSONObject("data").getLong("at") >= before / 1000 * 1000)
		assertEquals("false {}", answer(bridge.getDoc("players/none")).let { "${it["exists"]} ${it["data"]}" })
		assertEquals("UNKNOWN", answer(bridge.setDoc(doc, "{oops", "")).getString("error"))
		// players has an odd number of segments, a collection path, so it is refused as a document
		// path.
		assertEquals("UNKNOWN", answer(bridge.setDoc("players", "{}", "")).getString("error"))
		bridge.signOut()
		// Without a signed-in user the Firestore stub refuses every read.
		assertEquals("PERMISSION_DENIED", answer(bridge.getDoc(doc)).getString("error"))
	}

	@Test
	fun queryFiltersOrderAndLimit() {
		bridge.start(false)
		answer(bridge.signIn())
		val c = "race-${UUID.randomUUID()}"
		for ((id, json) in listOf("a" to """{"t":5,"on":true}""", "b" to """{"t":2.5,"on":true}""", "c" to """{"t":9,"on":false}""", "d" to """{"on":true}""", "e" to """{"t":7.5,"on":true}""")) {
			answer(bridge.setDoc("$c/$id", json, ""))
		}
		fun ids(field: String, after: Double, equals: String, limit: Int) =
			answer(bridge.query(c, field, after, equals, true, limit)).getJSONArray("docs").let { d -> List(d.length()) { d.getJSONObject(it).getString("id") } }
		// Traced: t greater than 2.0, ordered by t, gives b 2.5, a 5, e 7.5, c 9; d has no t.
		assertEquals(listOf("b", "a", "e", "c"), ids("t", 2.0, "", 10))
		// With on required true, c drops out, and b's 2.5 is not greater than 2.5.
		assertEquals(listOf("a", "e"), ids("t", 2.5, "on", 10))
		// Only e passes both filters, and the limit of 1 keeps it.
		assertEquals(listOf("e"), ids("t", 5.0, "on", 1))
		// With no field there is no order, so the documents come back in path order.
		assertEquals(listOf("a", "b", "d", "e"), ids("", 0.0, "on", 10))
	}

	@Test
	fun callAnswersResultOrErrorWord() {
		bridge.start(false)
		HostExample.backend()
		FirebaseFunctions.getInstance("us-central1").deployed["broken"] = { error("bug") }
		assertEquals("Hello, Ann 3", answer(bridge.call("greet", """{"name":"Ann"}""")).getJSONObject("result").let { "${it["greeting"]} ${it["length"]}" })
		// Missing name, an unknown function, a function throwing a plain error and malformed JSON,
		// in that order.
		assertEquals(listOf("INVALID_ARGUMENT", "NOT_FOUND", "INTERNAL", "UNKNOWN"),
			listOf("greet" to "{}", "missing" to "{}", "broken" to "{}", "greet" to "[").map { answer(bridge.call(it.first, it.second)).getString("error") })
	}

	@Test
	fun remoteConfigDefaultsFetchAndThrottle() {
		bridge.start(false)
		val rc = FirebaseRemoteConfig.getInstance()
		val server = rc.server
		server["welcome"] = "Hello from the server"
		bridge.rcDefaults("""{"welcome":"Hi","laps":3,"hard":false}""")
		// Server values win over defaults, keys the server lacks keep their defaults, and fresh is
		// true.
		val first = answer(bridge.rcFetch(0))
		assertEquals("Hello from the server 3 false true", first.getJSONObject("values").let { "${it["welcome"]} ${it["laps"]} ${it["hard"]} ${first["fresh"]}" })
		server["welcome"] = "Changed"
		// A 3600-second minimum interval keeps the values already fetched.
		assertEquals("Hello from the server", answer(bridge.rcFetch(3600)).getJSONObject("values")["welcome"])
		assertEquals("Changed", answer(bridge.rcFetch(0)).getJSONObject("values")["welcome"])
		rc.reachable = false
		server["welcome"] = "Later"
		val offline = answer(bridge.rcFetch(0))
		rc.reachable = true
		// Unreachable, the last fetched value stays and fresh is false.
		assertEquals("Changed false", "${offline.getJSONObject("values")["welcome"]} ${offline["fresh"]}")
	}
}
