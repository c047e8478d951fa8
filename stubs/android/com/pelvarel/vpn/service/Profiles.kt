// Stand-in for the VPN engine module: profile records in filesDir/clash/profiles.json and each
// profile's config at filesDir/clash/<uuid>/config.yaml (the document.Path layout).
package com.pelvarel.vpn.service

import android.content.Context
import com.google.gson.Gson
import com.pelvarel.vpn.service.document.Path
import com.pelvarel.vpn.service.model.Profile
import java.io.File
import java.util.UUID

internal object Profiles {
    private class Index(val active: UUID? = null, val profiles: List<Profile> = emptyList())

    private val gson = Gson()

    private fun dir(context: Context) = File(context.filesDir, "clash")

    private fun read(context: Context): Index {
        val file = File(dir(context), "profiles.json")
        if (!file.exists()) return Index()
        return gson.fromJson(file.readText(), Index::class.java)
    }

    private fun write(context: Context, index: Index) {
        dir(context).mkdirs()
        File(dir(context), "profiles.json").writeText(gson.toJson(index))
    }

    @Synchronized
    fun all(context: Context): List<Profile> = read(context).profiles

    @Synchronized
    fun get(context: Context, uuid: UUID): Profile? = read(context).profiles.find { it.uuid == uuid }

    @Synchronized
    fun active(context: Context): Profile? = read(context).let { i -> i.profiles.find { it.uuid == i.active } }

    @Synchronized
    fun put(context: Context, profile: Profile) {
        val index = read(context)
        val list = index.profiles.filter { it.uuid != profile.uuid } + profile
        write(context, Index(index.active, list))
    }

    @Synchronized
    fun setActive(context: Context, uuid: UUID) {
        val index = read(context)
        if (index.profiles.any { it.uuid == uuid }) write(context, Index(uuid, index.profiles))
    }

    @Synchronized
    fun remove(context: Context, uuid: UUID) {
        val index = read(context)
        write(context, Index(index.active.takeIf { it != uuid }, index.profiles.filter { it.uuid != uuid }))
        File(dir(context), Path(uuid, null, null).toString()).deleteRecursively()
    }

    private fun configFile(context: Context, uuid: UUID) =
        File(dir(context), Path(uuid, Path.Scope.Configuration, null).toString())

    @Synchronized
    fun readConfig(context: Context, uuid: UUID): String? =
        configFile(context, uuid).takeIf { it.exists() }?.readText()

    @Synchronized
    fun writeConfig(context: Context, uuid: UUID, text: String) {
        val file = configFile(context, uuid)
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
}
