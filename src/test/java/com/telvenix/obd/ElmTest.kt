package com.telvenix.obd

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Elm327
import stubs.listen

// The branches of Elm.init against the ELM327 stand-in over its TCP server, as the Wi-Fi job connects.
class ElmTest {
    private val servers = mutableListOf<ServerSocket>()

    private fun car(vararg change: Pair<String, String>) =
        Elm327.load("stubs/car.properties").apply { change.forEach { (k, v) -> setProperty(k, v) } }

    private fun connect(car: Properties, elm: Elm = Elm()): Elm {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { servers += it }
        listen(server, Elm327(car))
        return elm.apply { connectWifi(host = InetAddress.getLoopbackAddress().hostAddress, port = server.localPort) }
    }

    @After fun close() = servers.forEach { it.close() }

    @Test fun connectBranches() {
        // The automatic search misses this car: the listed protocols are tried one by one.
        assertEquals("ISO 9141-2", connect(car("protocol" to "3")).proto)
        val elm = Elm()
        val silent = runCatching { connect(car("ignition" to "off"), elm) }.exceptionOrNull()!!.message!!
        assertTrue(silent, silent.contains("машина молчит"))
        // A failed connect leaves no link behind.
        assertFalse(elm.connected)
    }
}
