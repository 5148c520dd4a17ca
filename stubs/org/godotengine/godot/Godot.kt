// Stand-in for the Godot 4 engine, the host that loads the plugins: only what they reach of it.
package org.godotengine.godot

import android.app.Activity
import android.content.Context
import android.view.View

class Godot(val context: Context) {
	val activity: Activity? get() = context as? Activity
	/** The view the engine renders into. */
	var renderView: GodotRenderView? = null
	/** The host's end of the signal bus: (plugin, signal, arguments). */
	var onSignal: ((String, String, List<Any?>) -> Unit)? = null
}

class GodotRenderView(val view: View)
