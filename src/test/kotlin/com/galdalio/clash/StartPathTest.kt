package com.galdalio.clash

import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UIMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class StartPathTest : AppTest() {
    @Test
    fun splashRegistersTheDeviceLogsInAndOpensTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { started(splash) != null }
        val next = started(splash)!!
        assertEquals(UIMainActivity::class.java.name, next.component!!.className)
        val user = backend.user(com.galdalio.clash.util.Utils.getUniqueID(app))
        assertNotNull(user!!.phToken)
    }
}
