/*
 * Checks the start-up path: logIn must lead to UIMainActivity, and the backend must hold a phToken
 * for the user stored under the device's unique ID.
 */
package com.galdalio.clash

import com.galdalio.clash.act.UIMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartPathTest : AppTest() {
    @Test
    fun splashRegistersTheDeviceLogsInAndOpensTheMainScreen() {
        val next = logIn()
        assertEquals(UIMainActivity::class.java.name, next.component!!.className)
        val user = backend.user(com.galdalio.clash.util.Utils.getUniqueID(app))
        assertNotNull(user!!.phToken)
    }
}
