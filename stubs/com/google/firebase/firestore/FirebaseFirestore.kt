// Stand-in for Cloud Firestore and its backend, in memory: documents by path, merge writes, server
// timestamps, simple queries, and one security rule: only a signed-in Auth user reads or writes.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import java.util.TreeMap

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
	enum class Code { PERMISSION_DENIED }
}

class MemoryCacheSettings private constructor() {
	class Builder {
		fun build() = MemoryCacheSettings()
	}

	companion object {
		@JvmStatic
		fun newBuilder() = Builder()
	}
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: MemoryCacheSettings?) {
	class Builder {
		private var cache: MemoryCacheSettings? = null

		fun setLocalCacheSettings(settings: MemoryCacheSettings) = apply { cache = settings }

		fun build() = FirebaseFirestoreSettings(cache)
	}
}

class SetOptions private constructor() {
	companion object {
		private val MERGE = SetOptions()

		@JvmStatic
		fun merge() = MERGE
	}
}

class FieldValue private constructor() {
	companion object {
		private val SERVER_TIMESTAMP = FieldValue()

		@JvmStatic
		fun serverTimestamp() = SERVER_TIMESTAMP
	}
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
	fun exists() = data != null
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
	val id get() = path.substringAfterLast('/')

	/** Given fields overwrite, the others stay; nested maps merge the same way. */
	fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = db.allowed {
		// The options argument is ignored and every write merges; Firestore merges only when given
		// SetOptions.merge().
		db.docs[path] = merge(db.docs[path] ?: emptyMap(), data)
		null
	}

	fun get(): Task<DocumentSnapshot> = db.allowed { DocumentSnapshot(id, db.docs[path]) }

	@Suppress("UNCHECKED_CAST")
	private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
		val out = LinkedHashMap(old)
		// The server timestamp is taken from the local clock at write time.
		for ((k, v) in new) out[k] = when (v) {
			is FieldValue -> Timestamp.now()
			is Map<*, *> -> merge(old[k] as? Map<String, Any?> ?: emptyMap(), v as Map<String, Any?>)
			else -> v
		}
		return out
	}
}

/** Filters, order and limit over the documents directly in one collection. */
open class Query internal constructor(
	private val db: FirebaseFirestore,
	private val path: String,
	private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
	private val order: String? = null,
	private val max: Long = Long.MAX_VALUE,
) {
	fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + { field in it && compare(it[field], value) == 0 }, order, max)

	fun whereGreaterThan(field: String, value: Any) = Query(db, path, filters + { (compare(it[field], value) ?: 0) > 0 }, order, max)

	fun orderBy(field: String) = Query(db, path, filters + { field in it }, field, max)

	fun limit(limit: Long) = Query(db, path, filters, order, limit)

	fun get(): Task<QuerySnapshot> = db.allowed {
		var found = db.docs.filter { (p, d) -> p.substringBeforeLast('/') == path && filters.all { it(d) } }
			.map { DocumentSnapshot(it.key.substringAfterLast('/'), it.value) }
		order?.let { f -> found = found.sortedWith { a, b -> compare(a.data!![f], b.data!![f]) ?: 0 } }
		QuerySnapshot(found.take(minOf(max, found.size.toLong()).toInt()))
	}

	/** Numbers compare by value, whatever their type; values of other kinds only with their own kind. */
	@Suppress("UNCHECKED_CAST")
	private fun compare(a: Any?, b: Any?): Int? = when {
		a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
		a is Comparable<*> && b != null && a.javaClass == b.javaClass -> (a as Comparable<Any>).compareTo(b)
		else -> if (a == null && b == null) 0 else null
	}
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path)

class FirebaseFirestore private constructor() {
	var firestoreSettings = FirebaseFirestoreSettings.Builder().build()
	internal val docs = TreeMap<String, Map<String, Any?>>()

	fun document(path: String) = DocumentReference(this, checked(path, 0))

	fun collection(path: String) = CollectionReference(this, checked(path, 1))

	private fun checked(path: String, odd: Int): String {
		val parts = path.split('/')
		require(parts.none { it.isEmpty() } && parts.size % 2 == odd) {
			"Invalid ${if (odd == 0) "document" else "collection"} path: $path"
		}
		return path
	}

	/**
	 * A fixed rule stands in for the project's security rules: with no signed-in user every read
	 * and write fails with PERMISSION_DENIED.
	 */
	internal fun <T> allowed(work: () -> T): Task<T> = if (FirebaseAuth.getInstance().currentUser == null) {
		Tasks.forException(FirebaseFirestoreException("Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED))
	} else {
		Tasks.forResult(work())
	}

	companion object {
		private val instance = FirebaseFirestore()

		@JvmStatic
		fun getInstance() = instance
	}
}
