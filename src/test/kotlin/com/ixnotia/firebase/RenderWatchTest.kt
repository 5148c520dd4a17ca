/*
 * Checks RenderWatch: once the main loop has started and the app is resumed, a lack of drawn
 * frames triggers a logged revive that hides the render view and shows it again, while frames, a
 * pause or an unstarted loop prevent it and revives per resume are capped.
 */
package com.ixnotia.firebase

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** RenderWatch as the host example builds it, driven by the engine's callbacks. */
@RunWith(RobolectricTestRunner::class)
class RenderWatchTest {
	private val godot = HostExample.host()
	private val watch = HostExample.plugins(godot)["RenderWatch"]!!
	private val view = godot.renderView!!.view

	/**
	 * Each revive logs one line under this tag.
	 */
	private fun revives() = ShadowLog.getLogsForTag("RenderWatch").size

	@Test
	fun stallAfterResumeHidesTheViewAndShowsItAgain() {
		watch.onGodotMainLoopStarted()
		watch.onMainResume()
		HostExample.pass(3000)
		assertEquals(listOf(1, View.INVISIBLE), listOf(revives(), view.visibility))
		HostExample.pass(250)
		assertEquals(View.VISIBLE, view.visibility)
	}

	@Test
	fun framesOrAPauseOrNoMainLoopKeepItQuiet() {
		watch.onMainResume()
		HostExample.pass(5000)
		watch.onGodotMainLoopStarted()
		repeat(20) {
			watch.onGLDrawFrame(HostExample.GL)
			HostExample.pass(500)
		}
		watch.onMainPause()
		HostExample.pass(10_000)
		assertEquals(listOf(0, View.VISIBLE), listOf(revives(), view.visibility))
	}

	@Test
	fun atMostFourRevivesPerResume() {
		watch.onGodotMainLoopStarted()
		watch.onMainResume()
		HostExample.pass(70_000)
		assertEquals(4, revives())
		watch.onMainPause()
		watch.onMainResume()
		HostExample.pass(3000)
		assertEquals(5, revives())
	}
}
