// Stand-in for Godot 4.6's Android plugin API: the base class, signal info and the call marker.
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import javax.microedition.khronos.opengles.GL10
import org.godotengine.godot.Godot

abstract class GodotPlugin(protected val godot: Godot) {
	private val main = Handler(Looper.getMainLooper())
	protected val activity: Activity? get() = godot.activity
	protected val context: Context get() = godot.context

	abstract fun getPluginName(): String
	open fun getPluginSignals(): Set<SignalInfo> = emptySet()
	open fun onMainPause() {}
	open fun onMainResume() {}
	open fun onGodotMainLoopStarted() {}
	open fun onGLDrawFrame(gl: GL10) {}

	/** Runs later on the main looper, as the engine's does. */
	protected fun runOnUiThread(action: Runnable) {
		main.post(action)
	}

	/** The stand-in has no render thread of its own: the action runs later on the main looper. */
	protected fun runOnRenderThread(action: Runnable) {
		main.post(action)
	}

	/** Hands a declared signal whose arguments match its types to the host; refuses the rest. */
	protected fun emitSignal(name: String, vararg args: Any?) {
		val types = getPluginSignals().find { it.name == name }?.paramTypes
		if (types == null || types.size != args.size || types.indices.any { !types[it].isInstance(args[it]) }) {
			Log.e(getPluginName(), "signal $name${args.toList()} refused: not declared or arguments of other types")
			return
		}
		godot.onSignal?.invoke(getPluginName(), name, args.toList())
	}
}

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

/** Marks a method that game scripts may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
