package com.telvenix.obd

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Elm327
import stubs.listen

// Elm against the ELM327 stand-in over its TCP server, as the Wi-Fi job connects.
class ElmTest {
    private val servers = mutableListOf<ServerSocket>()

    private fun car(vararg change: Pair<String, String>) =
        Elm327.load("stubs/car.properties").apply { change.forEach { (k, v) -> setProperty(k, v) } }

    private fun connect(car: Properties = car()): Elm {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { servers += it }
        listen(server, Elm327(car))
        return Elm().apply { connectWifi(host = InetAddress.getLoopbackAddress().hostAddress, port = server.localPort) }
    }

    @After fun close() = servers.forEach { it.close() }

    @Test fun connectFindsTheProtocol() {
        assertEquals("AUTO, ISO 15765-4 (CAN 11/500)", connect().proto)
        // The automatic search misses this car: the listed protocols are tried one by one.
        assertEquals("ISO 9141-2", connect(car("protocol" to "3")).proto)
        val silent = runCatching { connect(car("ignition" to "off")) }.exceptionOrNull()!!.message!!
        assertTrue(silent, silent.contains("машина молчит"))
    }

    @Test fun codesVinAndClear() {
        val elm = connect(car("pending" to "B1234,U0100"))
        assertEquals(listOf("P0301", "C0035"), elm.codes("03"))
        assertEquals(listOf("B1234", "U0100"), elm.codes("07"))
        assertEquals("1HGCM82633A004352", elm.vin())
        assertTrue(elm.clear())
        assertEquals(emptyList<String>(), elm.codes("03"))
        assertEquals(emptyList<String>(), elm.codes("07"))
    }

    @Test fun liveGivesTheCarsValues() {
        assertEquals(listOf(
            "Обороты двигателя" to "850", "Скорость" to "0", "Температура охлаждающей жидкости" to "90",
            "Нагрузка двигателя" to "30 %", "Положение дросселя" to "15 %", "Температура воздуха на впуске" to "25",
            "Уровень топлива" to "60 %", "Коррекция топлива (кратк.)" to "2 %", "Коррекция топлива (долг.)" to "-3 %",
            "Напряжение сети" to "14.2V"),
            connect().live().map { it.name to it.value })
    }
}
