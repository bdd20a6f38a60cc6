package com.talvotra

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun res() {
        val c = RuntimeEnvironment.getApplication()
        assertEquals("Group created", c.getString(R.string.fly_info_group_created))
        assertEquals("com.talvotra", c.packageName)
    }
}
