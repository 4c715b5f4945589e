/*
 * Checks two lot rules as plain unit tests: randRamase names at most three items, adds an
 * ellipsis, and returns null for none or for eleven; deReluat returns a value only for a non-empty
 * lot, a nonzero second argument and a last argument below the third.
 */
package ro.norleza.awbscanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegulileLotuluiTest {
    @Test fun randRamaseNumaraSiTaieLista() {
        assertEquals("Mai e 1 nepregătită: A", LotFiltru.randRamase(listOf("A")))
        assertEquals("Mai sunt 4 nepregătite: A, B, C, …", LotFiltru.randRamase(listOf("A", "B", "C", "D")))
        assertNull(LotFiltru.randRamase(emptyList()))
        assertNull(LotFiltru.randRamase(List(11) { "x$it" }))
    }

    @Test fun reluareaPorneste_doarPeUnLotRamas() {
        assertEquals(4, RestLot.deReluat("L1", 1, 5, 4))
        assertNull(RestLot.deReluat("L1", 1, 5, 5))
        assertNull(RestLot.deReluat("", 1, 5, 2))
        assertNull(RestLot.deReluat("L1", 0, 5, 2))
    }
}
