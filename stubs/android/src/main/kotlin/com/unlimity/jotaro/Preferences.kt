// Stand-in for com.unlimity.jotaro.Preferences (jcenter-only, not served): typed property delegates over SharedPreferences.
package com.unlimity.jotaro

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base for a preferences file; subclasses declare `var x: T by Preference(name, default)`.
 * Supported types: String, Int, Long, Float, Boolean and Set<String> (a nullable one with a null
 * default reads whatever is stored and writing null removes the key). Writes use `apply()`.
 */
open class Preferences(val preferences: SharedPreferences) {

    constructor(context: Context, name: String) :
        this(context.getSharedPreferences(name, Context.MODE_PRIVATE))

    inner class Preference<R, T>(private val name: String, private val default: T) : ReadWriteProperty<R, T> {

        /** Same as `(name, default)`; [owner] is not used. */
        constructor(@Suppress("UNUSED_PARAMETER") owner: Any?, name: String, default: T) : this(name, default)

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: R, property: KProperty<*>): T = with(preferences) {
            when (default) {
                null -> all[name]
                is String -> getString(name, default)
                is Int -> getInt(name, default)
                is Long -> getLong(name, default)
                is Float -> getFloat(name, default)
                is Boolean -> getBoolean(name, default)
                is Set<*> -> getStringSet(name, default as Set<String>)
                else -> throw unsupported(default)
            } as T
        }

        @Suppress("UNCHECKED_CAST")
        override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
            preferences.edit().apply {
                when (value) {
                    null -> remove(name)
                    is String -> putString(name, value)
                    is Int -> putInt(name, value)
                    is Long -> putLong(name, value)
                    is Float -> putFloat(name, value)
                    is Boolean -> putBoolean(name, value)
                    is Set<*> -> putStringSet(name, value as Set<String>)
                    else -> throw unsupported(value)
                }
            }.apply()
        }

        private fun unsupported(value: Any): IllegalArgumentException =
            IllegalArgumentException("Preference '$name': unsupported type ${value::class.java.name}")
    }
}
