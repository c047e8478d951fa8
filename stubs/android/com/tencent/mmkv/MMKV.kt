// Stand-in for Tencent MMKV (com.tencent.mmkv.MMKV): the real library is native code only and
// can't load on the JVM. Same calls, kept in SharedPreferences "mmkv_default" so values survive
// app restarts.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var appContext: Context? = null
        private var default: MMKV? = null

        /** Returns the storage root, as the real call does. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            default = null
            // Nothing is kept under this path in this stub, since values live in
            // SharedPreferences, while the real MMKV keeps its files there.
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        @Synchronized
        fun defaultMMKV(): MMKV {
            val ctx = appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return default ?: MMKV(ctx.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE)).also {
                default = it
            }
        }
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit): Boolean =
        prefs.edit().apply(block).commit()

    fun encode(key: String, value: Boolean): Boolean = edit { putBoolean(key, value) }

    fun encode(key: String, value: Int): Boolean = edit { putInt(key, value) }

    fun encode(key: String, value: Long): Boolean = edit { putLong(key, value) }

    /** A null value removes the key. */
    fun encode(key: String, value: String?): Boolean = edit { putString(key, value) }

    fun encode(key: String, value: Set<String>?): Boolean =
        edit { putStringSet(key, value?.let { HashSet(it) }) }

    /** Stored as the Base64 text of the marshalled Parcel. */
    fun encode(key: String, value: Parcelable?): Boolean {
        if (value == null) return edit { remove(key) }
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, value.describeContents())
            val bytes = parcel.marshall()
            return edit { putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)) }
        } finally {
            parcel.recycle()
        }
    }

    fun decodeBool(key: String): Boolean = decodeBool(key, false)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        prefs.all[key] as? Boolean ?: defaultValue

    fun decodeLong(key: String): Long = decodeLong(key, 0L)

    fun decodeLong(key: String, defaultValue: Long): Long =
        (prefs.all[key] as? Number)?.toLong() ?: defaultValue

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? =
        prefs.all[key] as? String ?: defaultValue

    fun decodeStringSet(key: String): MutableSet<String>? = decodeStringSet(key, null)

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String, defaultValue: Set<String>?): MutableSet<String>? =
        (prefs.all[key] as? Set<String>)?.let { HashSet(it) } ?: defaultValue?.toMutableSet()

    /** Reads back a value stored by encode(key, Parcelable) through the class's CREATOR. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val text = prefs.all[key] as? String ?: return null
        val bytes = try {
            Base64.decode(text, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    fun removeValueForKey(key: String) {
        edit { remove(key) }
    }
}
