// Stand-in for the Firestore pipeline types that the window helpers use: expressions, aggregates,
// window functions and bounds, each with its proto.
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.UserDataReader
import com.google.firestore.v1.Function
import com.google.firestore.v1.Value

abstract class Expression {
	internal abstract fun toProto(userDataReader: UserDataReader): Value

	private data class Field(val path: String) : Expression() {
		override fun toProto(userDataReader: UserDataReader): Value = Value.newBuilder().setFieldReferenceValue(path).build()
	}

	private data class Constant(val value: Any?) : Expression() {
		override fun toProto(userDataReader: UserDataReader) = userDataReader.parse(value)
	}

	companion object {
		@JvmStatic
		fun field(name: String): Expression = Field(name)

		@JvmStatic
		fun field(path: FieldPath): Expression = Field(path.toString())

		@JvmStatic
		fun constant(value: Any?): Expression = Constant(value)

		internal fun toExprOrConstant(value: Any?): Expression = value as? Expression ?: constant(value)
	}
}

data class AggregateFunction(val name: String, val args: List<Expression>)

data class AliasedAggregate(val alias: String, val expr: AggregateFunction)

/** An aggregate computed over a window of rows; its one caller gives no window. */
data class WindowFunction(val aggregate: AggregateFunction, val window: Any?) {
	/** A function value with the aggregate's name and arguments. */
	fun toProto(userDataReader: UserDataReader): Value = Value.newBuilder().setFunctionValue(
		Function.newBuilder().setName(aggregate.name).addAllArgs(aggregate.args.map { it.toProto(userDataReader) }),
	).build()

	companion object {
		fun fromAggregate(aggregate: AggregateFunction, window: Any?) = WindowFunction(aggregate, window)
	}
}

enum class WindowBound(val value: String) { CURRENT("current"), UNBOUNDED("unbounded") }
