/*
 * Holds a registry of named tools with typed parameters, and turns it both into a JSON array of
 * tool declarations and into calls. definitions() builds an object schema for each tool from each
 * Prop's schema() and required flag. call() finds the tool by name, reads each Prop from the
 * incoming JSON arguments, wraps the values in Args and runs the tool's function. It returns that
 * function's result as a string inside a Result. A tool shows up in definitions() or call() only
 * after add() has registered it.
 */
package com.elmerio.robot

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Đăng ký tool. Mỗi tool = tên (snake_case),
 * mô tả, các tham số, và hàm thực thi.
 */
class Tools {
    /**
     * Typed view over the values that call() has already read. Each getter casts directly, so a
     * missing key or a wrong type throws, and call()'s runCatching catches the failure.
     */
    class Args(private val m: Map<String, Any?>) {
        fun int(k: String) = m[k] as Int
        fun str(k: String) = m[k] as String
        fun bool(k: String) = m[k] as Boolean
    }

    sealed class Prop(val name: String) {
        abstract fun schema(): JSONObject
        abstract val required: Boolean
        abstract fun read(args: JSONObject?): Any?
    }

    class StrProp(name: String, val def: String? = null) : Prop(name) {
        /**
         * A parameter is required exactly when it has no default.
         */
        override val required get() = def == null
        override fun schema() = JSONObject().put("type", "string").apply { def?.let { put("default", it) } }
        /**
         * A value that is not a JSON string is treated as absent and replaced by the default.
         */
        override fun read(args: JSONObject?) = args?.opt(name) as? String ?: def
    }

    class IntProp(name: String, val def: Int? = null, val min: Int? = null, val max: Int? = null) : Prop(name) {
        override val required get() = def == null
        override fun schema() = JSONObject().put("type", "integer").apply {
            def?.let { put("default", it) }; min?.let { put("minimum", it) }; max?.let { put("maximum", it) }
        }
        override fun read(args: JSONObject?): Any? {
            // A missing or non-numeric value falls back to the default. Numbers are truncated
            // before the range check, so 3.9 becomes 3; with min 1 and max 60, both 0 and 61 are
            // rejected.
            val v = (args?.opt(name) as? Number)?.toInt() ?: return def
            if ((min != null && v < min) || (max != null && v > max)) throw IllegalArgumentException("$name ngoài khoảng")
            return v
        }
    }

    class BoolProp(name: String, val def: Boolean? = null) : Prop(name) {
        override val required get() = def == null
        override fun schema() = JSONObject().put("type", "boolean").apply { def?.let { put("default", it) } }
        override fun read(args: JSONObject?) = args?.opt(name) as? Boolean ?: def
    }

    private class Tool(val name: String, val desc: String, val props: List<Prop>, val call: (Args) -> Any)

    private val tools = mutableListOf<Tool>()

    fun add(name: String, desc: String, props: List<Prop> = emptyList(), call: (Args) -> Any) {
        /**
         * Names must be 1 to 64 lowercase letters, digits or underscores. Duplicates are not
         * rejected, and call() then uses the first one registered.
         */
        require(Regex("[a-z0-9_]{1,64}").matches(name)) { "Tên tool không hợp lệ: $name" }
        tools.add(Tool(name, desc, props, call))
    }

    /** Khai báo tool theo schema (name + description + input_schema). */
    fun definitions(): JSONArray = JSONArray().apply {
        for (t in tools) {
            val p = JSONObject()
            for (prop in t.props) p.put(prop.name, prop.schema())
            val schema = JSONObject().put("type", "object").put("properties", p)
            // The required list is left out, rather than written as empty, when every parameter
            // has a default.
            val req = t.props.filter { it.required }.map { it.name }
            if (req.isNotEmpty()) schema.put("required", JSONArray(req))
            put(JSONObject().put("name", t.name).put("description", t.desc).put("input_schema", schema))
        }
    }

    fun call(name: String, args: JSONObject?): Result<Any> {
        val t = tools.find { it.name == name } ?: return Result.failure(IllegalArgumentException("Không có tool $name"))
        return runCatching {
            val vals = LinkedHashMap<String, Any?>()
            // A null from read() means the value was absent and has no default, so the call fails
            // with a missing-parameter error. Range errors from IntProp also end up as a failed
            // Result.
            for (p in t.props) vals[p.name] = p.read(args)
                ?: throw IllegalArgumentException("Thiếu tham số ${p.name}")
            // The tool's return value is converted with toString(), so a successful Result always
            // holds a String.
            t.call(Args(vals)).toString()
        }.onFailure { Log.w("Tools", "tool $name", it) }
    }
}
