/*
 * The Godot host's part, under Robolectric: builds each plugin that the manifest's
 * org.godotengine.plugin.v2.* meta-data names, as the engine does, then runs the calls file given by
 * -Dcalls (default examples/calls.txt) and prints each return value, each signal and the Android log.
 * A line is "Plugin method args…" (the last argument takes the rest of the line, "" is an empty
 * string, \n a line break), an engine callback to every plugin (resume, pause, loop, frame), or
 * "wait MS". Run: mvn -q test -Dtest=HostExample
 */
package com.ixnotia.firebase

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.opengles.GL10
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotRenderView
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		ShadowLog.stream = System.out
		val godot = host()
		godot.onSignal = { plugin, name, args -> println("  signal $plugin.$name $args") }
		backend()
		val plugins = plugins(godot)
		File(System.getProperty("calls") ?: "examples/calls.txt").forEachLine { line ->
			if (line.isBlank() || line.startsWith("#")) return@forEachLine
			println("> $line")
			try {
				step(line.split(" ", limit = 3), plugins)
			} catch (e: Exception) {
				println("  threw ${e.cause ?: e}")
			}
			try {
				idle()
			} catch (e: Exception) {
				println("  main looper threw $e")
			}
		}
	}

	private fun step(words: List<String>, plugins: Map<String, GodotPlugin>) {
		when (words[0]) {
			"resume" -> plugins.values.forEach { it.onMainResume() }
			"pause" -> plugins.values.forEach { it.onMainPause() }
			"loop" -> plugins.values.forEach { it.onGodotMainLoopStarted() }
			"frame" -> plugins.values.forEach { it.onGLDrawFrame(GL) }
			"wait" -> pass(words[1].toLong())
			else -> {
				val plugin = plugins.getValue(words[0])
				val method = plugin.javaClass.methods.single { it.name == words[1] && it.isAnnotationPresent(UsedByGodot::class.java) }
				val types = method.parameterTypes
				val args = if (types.isEmpty()) emptyList() else words.getOrElse(2) { "" }.split(" ", limit = types.size)
				require(args.size == types.size) { "${words[1]} takes ${types.size} arguments" }
				val result = method.invoke(plugin, *Array(types.size) { convert(args[it], types[it]) })
				if (method.returnType != Void.TYPE) println("  = $result")
			}
		}
	}

	private fun convert(arg: String, type: Class<*>): Any = when (type) {
		Int::class.java -> arg.toInt()
		Double::class.java -> arg.toDouble()
		Boolean::class.java -> arg.toBooleanStrict()
		else -> if (arg == "\"\"") "" else arg.replace("\\n", "\n")
	}

	companion object {
		private const val PLUGIN = "org.godotengine.plugin.v2."
		val GL = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

		/** An Activity and the engine with a render view. */
		fun host(): Godot {
			val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
			return Godot(activity).apply { renderView = GodotRenderView(View(activity)) }
		}

		/** Each plugin the manifest's meta-data names, made with the engine, by plugin name. */
		fun plugins(godot: Godot): Map<String, GodotPlugin> {
			val context = godot.context
			val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
			return meta.keySet().filter { it.startsWith(PLUGIN) }.associate {
				it.removePrefix(PLUGIN) to Class.forName(meta.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
			}
		}

		fun idle() = shadowOf(Looper.getMainLooper()).idle()

		/** Lets ms of main-thread time pass, running what falls due. */
		fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

		/** In place of the game's backend: one deployed function and the server's Remote Config values. */
		fun backend() {
			FirebaseFunctions.getInstance("us-central1").deployed["greet"] = { data ->
				val name = (data as Map<*, *>)["name"] as? String
					?: throw FirebaseFunctionsException("name is missing", FirebaseFunctionsException.Code.INVALID_ARGUMENT)
				mapOf("greeting" to "Hello, $name", "length" to name.length)
			}
			FirebaseRemoteConfig.getInstance().server.putAll(mapOf("welcome" to "Hello from the server", "max_laps" to "5"))
		}
	}
}
