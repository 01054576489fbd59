/*
 * Checks how the role stored in prefs maps to a pharmacy or doctor profile and a region; setUp
 * clears prefs so each test starts from no role.
 */
package com.ixrebex.sophalcrm

import com.ixrebex.sophalcrm.util.prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = TestServer.reset()

    /**
     * Sets the role, then reads both flags and the region, so an empty role is expected to give
     * neither flag and the region 'All'.
     */
    private fun profile(role: String): Triple<Boolean, Boolean, String> {
        prefs.USER_ROLE = role
        return Triple(prefs.isPharmacie(), prefs.isMedecin(), prefs.region())
    }

    @Test
    fun roleGivesProfileAndRegion() {
        assertEquals(Triple(true, false, "OUEST"), profile("H7"))
        assertEquals(Triple(true, false, "CENTRE"), profile("H11"))
        assertEquals(Triple(false, true, "OUEST"), profile("H3"))
        assertEquals(Triple(false, true, "EST"), profile("H15"))
        assertEquals(Triple(false, false, "All"), profile("H2"))
        assertEquals(Triple(false, false, "All"), profile(""))
    }
}
