// Stand-in for Firestore's FieldPath and UserDataReader, as the pipeline helpers use them.
package com.google.firebase.firestore

import com.google.firestore.v1.Value
import com.google.protobuf.NullValue

class FieldPath private constructor(private val segments: List<String>) {
	/** Dotted, with a segment that is no plain name in backticks. */
	override fun toString() = segments.joinToString(".") {
		if (Regex("[A-Za-z_][A-Za-z_0-9]*").matches(it)) it else "`" + it.replace("\\", "\\\\").replace("`", "\\`") + "`"
	}

	override fun equals(other: Any?) = other is FieldPath && other.segments == segments

	override fun hashCode() = segments.hashCode()

	companion object {
		@JvmStatic
		fun of(vararg fieldNames: String) = FieldPath(fieldNames.toList())
	}
}

/** Turns a constant of the game's into a Firestore Value. */
class UserDataReader {
	fun parse(value: Any?): Value = Value.newBuilder().apply {
		when (value) {
			null -> nullValue = NullValue.NULL_VALUE
			is Boolean -> booleanValue = value
			is Byte, is Short, is Int, is Long -> integerValue = (value as Number).toLong()
			is Float, is Double -> doubleValue = (value as Number).toDouble()
			is String -> stringValue = value
			else -> throw IllegalArgumentException("Unsupported constant type: ${value.javaClass.name}")
		}
	}.build()
}
