/*
 * The Firestore pipeline window helpers at work, as a library's caller uses them: window fields
 * from an AliasedAggregate and an AliasedWindowFunction, partition groups from a string, a FieldPath
 * and an expression, and the two frame bounds, each printed as its proto.
 * Run: mvn -q test -Dtest=PipelineExample
 */
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.UserDataReader
import com.google.firestore.v1.Value
import org.junit.Test

class PipelineExample {
	@Test
	fun run() {
		val reader = UserDataReader()
		fun show(what: String, proto: Value) = println("$what: ${proto.toString().replace(Regex("\\s+"), " ")}")
		val total = AliasedAggregate("total", AggregateFunction("sum", listOf(Expression.field("score"))))
		val laps = AliasedWindowFunction("laps", WindowFunction.fromAggregate(AggregateFunction("count", listOf(Expression.constant(1))), null))
		for (field in listOf(total, laps).map { AliasedWindowFunction.toAliasedWindowFunction(it) }) {
			show("window field ${field.alias}", field.toProto(reader))
		}
		for (group in resolveGroups(arrayOf("team", FieldPath.of("stats", "best lap"), Expression.constant("all")))) show("partition group", group.toProto(reader))
		for (bound in WindowBound.values()) show("bound $bound", toBoundaryExpr(bound).toProto(reader))
	}
}
