/*
 * Godot plugin that rebuilds the render surface when frames stop arriving after a resume. The
 * engine's draw callback stamps lastFrame. A Runnable on the main looper compares that stamp with
 * the clock and calls revive on a stall. onMainResume arms that Runnable and onMainPause cancels
 * it. lastFrame and loopStarted are @Volatile so the engine callbacks' writes are seen by that
 * check.
 */
package com.ixnotia.firebase

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import javax.microedition.khronos.opengles.GL10
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin

/**
 * Watchdog for a render loop that stops producing frames after a resume.
 *
 *  - records the time of every engine draw via the onGLDrawFrame callback;
 *  - on every resume, checks every CHECK_MS for STALL_MS without a draw,
 *    for at most WATCH_MS after the resume;
 *  - on a stall, hides the render view for HIDDEN_MS and shows it again so
 *    its surface is made again, and logs the attempt;
 *  - gives up after MAX_REVIVES attempts per resume.
 */
class RenderWatch(godot: Godot) : GodotPlugin(godot) {
    override fun getPluginName() = TAG

    /**
     * Until the main loop has started no stall is judged, so a slow first start cannot trigger a
     * revive.
     */
    @Volatile private var loopStarted = false
    @Volatile private var lastFrame = 0L
    private var resumed = false
    private var resumedAt = 0L
    private var revives = 0
    private val handler = Handler(Looper.getMainLooper())

    override fun onGodotMainLoopStarted() {
        lastFrame = SystemClock.uptimeMillis()
        loopStarted = true
    }

    override fun onGLDrawFrame(gl: GL10) {
        lastFrame = SystemClock.uptimeMillis()
    }

    override fun onMainPause() {
        resumed = false
        // Only the pending check is cancelled; a show step already queued by revive still runs and
        // depends on its own resumed test.
        handler.removeCallbacks(check)
    }

    override fun onMainResume() {
        resumed = true
        resumedAt = SystemClock.uptimeMillis()
        revives = 0
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_MS)
    }

    private val check = object : Runnable {
        override fun run() {
            // Returning here does not repost, so the polling chain ends until the next resume.
            if (!resumed) return
            val now = SystemClock.uptimeMillis()
            if (now - resumedAt > WATCH_MS) return // window closed; stay silent
            if (loopStarted) {
                // Frames drawn before the resume do not count: with lastFrame 1000, resumedAt 5000
                // and now 7600, the gap is 2600 ms, above STALL_MS.
                val last = maxOf(lastFrame, resumedAt)
                if (now - last > STALL_MS && revives < MAX_REVIVES) {
                    revives++
                    revive(now - last)
                    // This also restarts the WATCH_MS window, and the next stall needs another
                    // full STALL_MS from now.
                    resumedAt = now // restart the watch after a revive
                }
            }
            handler.postDelayed(this, CHECK_MS)
        }
    }

    private fun revive(stalledMs: Long) {
        val view = godot.renderView?.view ?: return
        Log.w(
            TAG,
            "no frame for $stalledMs ms after a resume: the view's surface made again (try $revives)"
        )
        view.visibility = View.INVISIBLE
        handler.postDelayed({
            if (!resumed) return@postDelayed
            view.visibility = View.VISIBLE
            view.requestFocus()
        }, HIDDEN_MS)
    }

    companion object {
        private const val TAG = "RenderWatch"
        private const val CHECK_MS = 500L
        private const val STALL_MS = 2500L
        private const val WATCH_MS = 60_000L
        private const val HIDDEN_MS = 250L
        private const val MAX_REVIVES = 4
    }
}
