/*
 * Pairs a window function with the name its result is stored under, and turns aliased aggregates
 * into window functions so both can be used as window fields.
 */
package com.google.firebase.firestore.pipeline

import com.google.firebase.firestore.UserDataReader
import com.google.firestore.v1.Value

/**
 * Wraps a [WindowFunction] together with an alias.
 *
 * @param alias The alias for the window function result.
 * @param expr The window function to execute.
 */
internal class AliasedWindowFunction(
  internal val alias: String,
  internal val expr: WindowFunction
) {
  companion object {
    /**
     * An AliasedAggregate keeps its alias while WindowFunction.fromAggregate converts its
     * expression; any other type throws.
     */
    fun toAliasedWindowFunction(o: Any): AliasedWindowFunction = when (o) {
      is AliasedWindowFunction -> o
      is AliasedAggregate -> AliasedWindowFunction(o.alias, WindowFunction.fromAggregate(o.expr, null))
      else -> throw IllegalArgumentException("Unsupported window field type: $o")
    }
  }

  /**
   * Only the function is serialised; the alias is not part of this Value.
   */
  internal fun toProto(userDataReader: UserDataReader): Value = this.expr.toProto(userDataReader)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AliasedWindowFunction) return false
    if (alias != other.alias) return false
    if (expr != other.expr) return false
    return true
  }

  override fun hashCode(): Int = alias.hashCode() * 31 + expr.hashCode()
}
