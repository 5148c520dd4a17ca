/*
 * Turns loosely typed partition and frame-boundary arguments into pipeline expressions.
 */
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.FieldPath

/**
 * Strings and FieldPaths become field references, expressions pass through unchanged, and other
 * types throw.
 */
fun resolveGroups(groups: Array<out Any>): List<Expression> = groups.map {
  when (it) {
    is String -> Expression.field(it)
    is FieldPath -> Expression.field(it)
    is Expression -> it
    else -> throw IllegalArgumentException("Invalid partition group type: $it")
  }
}

internal fun toBoundaryExpr(boundary: Any?): Expression = when (boundary) {
  is WindowBound -> Expression.constant(boundary.value)
  else -> Expression.toExprOrConstant(boundary)
}
