/*
 * Checks Dtc.name: table lookups ignore letter case, codes missing from the table fall back to the
 * system named by their first letter, and other letters or empty input give a generic text.
 */
package com.telvenix.obd

import org.junit.Assert.assertEquals
import org.junit.Test

class DtcTest {
    @Test fun tableAndCase() {
        assertEquals("пропуски зажигания: цилиндр 1", Dtc.name("P0301"))
        assertEquals("гибрид: замените высоковольтную батарею", Dtc.name("p0a80"))
    }

    @Test fun unlistedCodesGetTheirSystem() {
        assertEquals("двигатель и коробка", Dtc.name("P1234"))
        assertEquals("шасси (ABS, подвеска)", Dtc.name("c1234"))
        assertEquals("кузов (подушки, климат, свет)", Dtc.name("B0001"))
        assertEquals("связь между блоками", Dtc.name("U0999"))
        assertEquals("неизвестная ошибка", Dtc.name("X0100"))
        assertEquals("неизвестная ошибка", Dtc.name(""))
    }
}
