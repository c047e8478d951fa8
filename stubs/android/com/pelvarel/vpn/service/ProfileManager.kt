// Stand-in for the VPN engine module: profile manager over the engine's profile store.
package com.pelvarel.vpn.service

import android.content.Context
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ProfileManager(context: Context) : IProfileManager {
    private val context = context.applicationContext

    override suspend fun create(type: Profile.Type, name: String?, source: String): UUID = withContext(Dispatchers.IO) {
        val uuid = UUID.randomUUID()
        Profiles.put(context, Profile(uuid, name ?: "", type, source, 0))
        uuid
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) = withContext(Dispatchers.IO) {
        Profiles.get(context, uuid)?.let {
            Profiles.put(context, it.copy(name = name, source = source, interval = interval))
        }
        Unit
    }

    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) {
        Engine.import(context, uuid, callback)
    }

    override suspend fun update(uuid: UUID) {
        Engine.import(context, uuid, null)
    }

    override suspend fun delete(uuid: UUID) = withContext(Dispatchers.IO) {
        Profiles.remove(context, uuid)
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? = withContext(Dispatchers.IO) {
        Profiles.get(context, uuid)
    }

    override suspend fun queryAll(): List<Profile> = withContext(Dispatchers.IO) {
        Profiles.all(context)
    }

    override suspend fun queryActive(): Profile? = withContext(Dispatchers.IO) {
        Profiles.active(context)
    }

    override suspend fun setActive(profile: Profile) = withContext(Dispatchers.IO) {
        Profiles.setActive(context, profile.uuid)
        Engine.send(context, Intents.ACTION_PROFILE_CHANGED)
        Engine.activeChanged(context)
    }
}
