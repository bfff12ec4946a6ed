// Stand-in for the ELM327 adapter and the car behind it, which are devices and not here.
// It answers the commands that Elm.kt sends as an ELM327 does after Elm's setup (echo,
// line feeds, spaces and headers off), every answer computed from the car it is given.
// main() serves it over TCP on a loopback port, the Wi-Fi adapter's way; tests also feed it
// the bytes of their Bluetooth and BLE links.
package stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import kotlin.concurrent.thread
import kotlin.math.abs

class Elm327(private val car: Properties) {
    private val line = StringBuilder()
    private var selected = "0"

    // The car's protocol: 6 unless it names one that the automatic search misses.
    private val protocol get() = car.getProperty("protocol", "6")

    /** Takes the bytes that the app wrote and gives back what the adapter answers to them. */
    @Synchronized fun take(bytes: ByteArray): ByteArray = buildString {
        for (b in bytes) {
            val c = (b.toInt() and 0xff).toChar()
            if (c != '\r') line.append(c)
            else { append(answer(line.toString().trim().uppercase())).append("\r\r>"); line.clear() }
        }
    }.toByteArray()

    /** Answers what comes through `i` on `o` until the link closes. */
    fun serve(i: InputStream, o: OutputStream) {
        val buf = ByteArray(256)
        while (true) {
            val n = try { i.read(buf) } catch (_: Exception) { -1 }
            if (n < 0) return
            o.write(take(buf.copyOf(n))); o.flush()
        }
    }

    private fun answer(c: String): String = when {
        c == "ATZ" -> { selected = "0"; "ELM327 v1.5" }
        c == "ATDP" -> if (selected == "0") "AUTO, " + PROTOCOLS[protocol] else PROTOCOLS[selected] ?: "?"
        c == "ATRV" -> car.getProperty("battery_voltage") + "V"
        c.startsWith("ATSP") -> { selected = c.substring(4); "OK" }
        c.startsWith("AT") -> "OK"
        !c.matches(Regex("0[1-9A-F]([0-9A-F]{2})*")) -> "?"
        else -> {
            val reaches = selected == protocol || selected == "0" && !car.containsKey("protocol")
            (if (car.getProperty("ignition") == "on" && reaches) request(c) else null) ?: "NO DATA"
        }
    }

    private fun request(c: String): String? = when {
        c == "0100" -> "4100" + "%08X".format(PIDS.keys.fold(0L) { m, p ->
            val n = p.toInt(16); m or if (n <= 0x20) 1L shl (32 - n) else 1L })
        c.startsWith("01") -> PIDS[c.substring(2)]?.let { "41" + c.substring(2) + it(car).joinToString("") { b -> "%02X".format(b) } }
        c == "03" -> codes("43", "stored")
        c == "07" -> codes("47", "pending")
        c == "04" -> { car.setProperty("stored", ""); car.setProperty("pending", ""); "44" }
        c == "0902" -> {
            // Multi-frame CAN answer: the byte count, then the frames 0:, 1:, 2: (6 bytes, then 7 each)
            val bytes = "490201" + car.getProperty("vin").toByteArray().joinToString("") { "%02X".format(it) }
            val frames = listOf(bytes.take(12)) + bytes.drop(12).chunked(14)
            "%03X".format(bytes.length / 2) + frames.withIndex().joinToString("") { (n, f) -> "\r%X:%s".format(n % 16, f) }
        }
        else -> null
    }

    // The count, then two bytes a code: the letter in the top two bits (SAE J2012).
    private fun codes(mode: String, key: String): String {
        val list = car.getProperty(key, "").split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        return mode + "%02X".format(list.size) + list.joinToString("") {
            "%X".format("PCBU".indexOf(it[0]) shl 2 or it[1].digitToInt(16)) + it.substring(2)
        }
    }

    companion object {
        private val PROTOCOLS = mapOf(
            "1" to "SAE J1850 PWM", "2" to "SAE J1850 VPW", "3" to "ISO 9141-2",
            "4" to "ISO 14230-4 (KWP 5BAUD)", "5" to "ISO 14230-4 (KWP FAST)",
            "6" to "ISO 15765-4 (CAN 11/500)", "7" to "ISO 15765-4 (CAN 29/500)",
            "8" to "ISO 15765-4 (CAN 11/250)", "9" to "ISO 15765-4 (CAN 29/250)")

        private fun value(car: Properties, key: String) = car.getProperty(key).trim().toInt()

        // Percent to a byte, rounded away from zero so that live()'s integer division gives it back.
        private fun scale(v: Int, full: Int) = Integer.signum(v) * ((abs(v) * full + 99) / 100)

        // Mode 01 PIDs: the car's value in the bytes of SAE J1979's formula.
        private val PIDS: Map<String, (Properties) -> List<Int>> = mapOf(
            "04" to { c -> listOf(scale(value(c, "engine_load"), 255)) },
            "05" to { c -> listOf(value(c, "coolant_temp") + 40) },
            "06" to { c -> listOf(128 + scale(value(c, "short_fuel_trim"), 128)) },
            "07" to { c -> listOf(128 + scale(value(c, "long_fuel_trim"), 128)) },
            "0C" to { c -> (value(c, "engine_speed") * 4).let { listOf(it / 256, it % 256) } },
            "0D" to { c -> listOf(value(c, "vehicle_speed")) },
            "0F" to { c -> listOf(value(c, "intake_temp") + 40) },
            "11" to { c -> listOf(scale(value(c, "throttle"), 255)) },
            "2F" to { c -> listOf(scale(value(c, "fuel_level"), 255)) })

        fun load(path: String) = Properties().apply { File(path).reader().use { load(it) } }
    }
}

/** Serves the adapter over TCP: each link that `server` accepts gets the same adapter. */
fun listen(server: ServerSocket, elm: Elm327) = thread(isDaemon = true) {
    while (!server.isClosed) {
        val s = try { server.accept() } catch (_: Exception) { break }
        thread(isDaemon = true) { s.use { elm.serve(it.getInputStream(), it.getOutputStream()) } }
    }
}

// Arguments: the port (35000 when none) and the car file (stubs/car.properties when none).
fun main(args: Array<String>) {
    val port = args.getOrElse(0) { "35000" }.toInt()
    val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    println("ELM327 stand-in on 127.0.0.1:$port")
    listen(server, Elm327(Elm327.load(args.getOrElse(1) { "stubs/car.properties" }))).join()
}
