/*
 * Checks the pipeline window helpers from the caller's side: resolveGroups, toBoundaryExpr, and
 * AliasedWindowFunction's conversion, equality, hashing and proto output.
 */
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.UserDataReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PipelineTest {
	private val reader = UserDataReader()
	private val sum = AggregateFunction("sum", listOf(Expression.field("score")))

	/**
	 * Passes only if call throws IllegalArgumentException whose message contains the string form
	 * of what, so each rejection must name the value it refused.
	 */
	private fun throwsNaming(what: Any, call: () -> Unit) =
		assertTrue(assertThrows(IllegalArgumentException::class.java, call).message!!.contains("$what"))

	@Test
	fun resolveGroupsMakesFieldsAndKeepsExpressions() {
		val expr = Expression.constant("all")
		val groups = resolveGroups(arrayOf("team", FieldPath.of("stats", "best lap"), expr))
		// Strings and FieldPaths become field references, and the segment with a space comes back
		// in backticks; the expression is kept as the same object.
		assertEquals(listOf("team", "stats.`best lap`"), groups.take(2).map { it.toProto(reader).fieldReferenceValue })
		assertSame(expr, groups[2])
		throwsNaming(42) { resolveGroups(arrayOf("team", 42)) }
	}

	@Test
	fun toBoundaryExprTakesABoundsValueElseAnExpressionOrConstant() {
		// The bounds' declaration order fixes the joined text: the first gives current and the
		// second unbounded.
		assertEquals("current unbounded", WindowBound.values().joinToString(" ") { toBoundaryExpr(it).toProto(reader).stringValue })
		assertEquals(3L, toBoundaryExpr(3).toProto(reader).integerValue)
		val field = Expression.field("t")
		assertSame(field, toBoundaryExpr(field))
	}

	@Test
	fun toAliasedWindowFunctionToProtoAndEquality() {
		val kept = AliasedWindowFunction("x", WindowFunction.fromAggregate(sum, null))
		assertSame(kept, AliasedWindowFunction.toAliasedWindowFunction(kept))
		val made = AliasedWindowFunction.toAliasedWindowFunction(AliasedAggregate("total", sum))
		assertEquals(AliasedWindowFunction("total", WindowFunction.fromAggregate(sum, null)), made)
		assertEquals(made.hashCode(), AliasedWindowFunction("total", WindowFunction.fromAggregate(sum, null)).hashCode())
		// Both wrap the same function, but aliases x and total differ, so the alias takes part in
		// equality.
		assertNotEquals(kept, made)
		val proto = made.toProto(reader).functionValue
		assertEquals("sum score", "${proto.name} ${proto.getArgs(0).fieldReferenceValue}")
		throwsNaming("other") { AliasedWindowFunction.toAliasedWindowFunction("other") }
	}
}
