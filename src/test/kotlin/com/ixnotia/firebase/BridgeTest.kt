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
	private val done = ArrayList<List<Any?>>()
	private val analytics = FirebaseAnalytics.getInstance(godot.context)
	private val crashlytics = FirebaseCrashlytics.getInstance()

	init {
		godot.onSignal = { _, _, args -> done += args }
	}

	/** The one answer under id, with "ok" added. */
	private fun answer(id: Int): JSONObject {
		HostExample.idle()
		val a = done.single { it[0] == id }
		return JSONObject(a[2] as String).put("ok", a[1])
	}

	@Test
	fun beforeStartAsyncCallsAnswerUnknownAndOthersDoNothing() {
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
		val other = Godot(object : ContextWrapper(godot.context) {
			override fun getPackageName() = "com.example.unconfigured"
		})
		assertFalse(FirebaseBridge(other).start(false))
		crashlytics.setCrashlyticsCollectionEnabled(false)
		assertTrue(bridge.start(true))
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
		bridge.logEvent("race", """{"laps":3,"won":true,"lost":false,"time":1.5,"car":"${"x".repeat(150)}","o":{"a":1}}""")
		val p = analytics.events.last().second
		assertEquals(listOf(3L, 1L, 0L, 1.5, 100, "{\"a\":1}"),
			listOf(p.getLong("laps"), p.getLong("won"), p.getLong("lost"), p.getDouble("time"), p.getString("car")!!.length, p.getString("o")))
		bridge.setUserProperty("team", "y".repeat(50))
		assertEquals(36, analytics.userProperties["team"]!!.length)
		bridge.setScreen("garage")
		assertEquals(listOf("screen_view", "garage", "garage"), analytics.events.last().let { listOf(it.first, it.second.getString("screen_name"), it.second.getString("screen_class")) })
		bridge.setConsent(true, false, true, false)
		assertEquals(mapOf(ConsentType.ANALYTICS_STORAGE to GRANTED, ConsentType.AD_STORAGE to DENIED, ConsentType.AD_USER_DATA to GRANTED, ConsentType.AD_PERSONALIZATION to DENIED), analytics.consent)
		bridge.setAnalyticsEnabled(false)
		bridge.logEvent("dropped", "{}")
		assertEquals("screen_view", analytics.events.last().first)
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
		assertEquals(listOf(1000, 200, 500), listOf(r.logs.last().length, r.keys["level"]!!.length, r.error.message!!.length))
		assertEquals("player-7", r.userId)
		assertEquals(listOf("GDScript._ready(res://a.gd:12)", "GDScript.only_name(?:0)"), r.error.stackTrace.map { it.toString() })
		bridge.recordError("no frames", "")
		assertEquals(FirebaseBridge::class.java.name, crashlytics.reports.last().error.stackTrace.first().className)
		val reports = crashlytics.reports.size
		bridge.setCrashCollection(false)
		bridge.recordError("off", "")
		assertEquals(reports, crashlytics.reports.size)
	}

	@Test
	fun testCrashThrowsOnTheMainLooperAfterReturning() {
		bridge.testCrash()
		assertThrows(RuntimeException::class.java) { HostExample.idle() }
	}
}
