/*
 * Drives an ELM327 adapter over classic Bluetooth, BLE or TCP, reducing each link to the shared
 * `inp`, `out` and `close` fields. Every connect method first drops any previous link, installs
 * new streams and runs `init`, which resets and configures the adapter and finds a protocol that
 * answers 0100. After that, `cmd` does one request/reply exchange at a time, and `codes`, `clear`,
 * `vin` and `live` parse its text replies. `cmd` is synchronized so that calls from several
 * threads cannot interleave their requests and replies.
 */
package com.telvenix.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.Network
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

// Связь с адаптером ELM327: классический BT, BLE или Wi-Fi (TCP).
// Команды отправляются синхронно через `cmd`.
class Elm {
    private var inp: InputStream? = null
    private var out: OutputStream? = null
    /**
     * Owns the transport: `disconnect` calls it once and then clears it with both streams.
     */
    private var close: (() -> Unit)? = null
    var proto = ""
        private set
    /**
     * Only reflects that an input stream is installed; the link itself is not probed.
     */
    val connected get() = inp != null

    // Классический BT (SPP). Перебираем несколько способов создать сокет;
    // при неудачном connect() закрываем его и пробуем следующий.
    fun connectBt(d: BluetoothDevice) {
        disconnect()
        // Идущий поиск устройств мешает подключению — отменяем его.
        try { BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery() } catch (_: Throwable) {}
        val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        var last: Exception? = null
        // 1) защищённый RFCOMM-сокет по UUID
        // 2) незащищённый RFCOMM-сокет по UUID
        // 3) рефлексией createRfcommSocket(1) — напрямую на канал 1.
        val targets = listOf(
            { d.createRfcommSocketToServiceRecord(SPP) },
            { d.createInsecureRfcommSocketToServiceRecord(SPP) },
            { d.javaClass.getMethod("createRfcommSocket", Int::class.java).invoke(d, 1) as BluetoothSocket }
        )
        for (attempt in targets) {
            // A factory that throws, such as the reflective call when the method is absent, is
            // skipped without being recorded in `last`.
            val s = try { attempt() } catch (_: Throwable) { null } ?: continue
            try {
                s.connect()
                inp = s.inputStream; out = s.outputStream; close = { runCatching { s.close() } }
                // `init` runs inside the try, so an adapter that accepts the socket but fails
                // setup also gets its socket closed and the next factory tried.
                init(); return
            } catch (e: Exception) {
                last = e
                runCatching { s.close() }
                inp = null; out = null; close = null
                Thread.sleep(400)
            }
        }
        // If every factory failed at creation, `last` stays null and only the fixed text is shown.
        throw IllegalStateException("Адаптер не отвечает по Bluetooth. Если он подключён в другой программе (Car Scanner, Torque) — отключите его там и закройте её. "+(last?.message?:""))
    }

    // BLE: потоки и закрытие берутся из BleLink.
    fun connectBle(c: Context, d: BluetoothDevice) {
        disconnect()
        val g = BleLink(c, d)
        inp = g.input; out = g.output; close = { g.close() }
        // A failed setup closes the `BleLink` through `disconnect` before rethrowing, so no
        // half-open link remains.
        try { init() } catch (e: Exception) { disconnect(); throw e }
    }

    // Wi-Fi: TCP-подключение к адаптеру. Если задана сеть `net`,
    // сокет создаётся её фабрикой, иначе — обычный Socket.
    fun connectWifi(net: Network? = null, host: String = "", port: Int = 35000) {
        disconnect()
        // Falls back to a plain Socket when `net` is null or gives no factory.
        val s = net?.socketFactory?.createSocket() ?: Socket()
        s.connect(InetSocketAddress(host, port), 6000)
        s.soTimeout = 8000
        inp = s.getInputStream(); out = s.getOutputStream(); close = { runCatching { s.close() } }
        try { init() } catch (e: Exception) { disconnect(); throw e }
    }

    fun disconnect() { close?.invoke(); close = null; inp = null; out = null }

    private fun init() {
        // Начальная настройка; если адаптер не ответил — одна повторная попытка
        cmd("ATZ",3000); if (cmd("ATE0").isBlank()) { Thread.sleep(500); cmd("ATZ",3000); cmd("ATE0") }
        cmd("ATL0"); cmd("ATS0"); cmd("ATH0"); cmd("ATAT1"); cmd("ATSP0")
        // Сначала автоопределение (ATSP0); если 0100 не ответил — перебор
        // протоколов с короткими таймаутами.
        var r = cmd("0100", 10000).uppercase()
        // "41" may appear anywhere in the reply. The loop stops at the first protocol that answers
        // and leaves that protocol selected.
        if (!r.contains("41")) for (p in listOf("6","8","7","9","3","4","5")) {
            cmd("ATSP$p"); r = cmd("0100", 6000).uppercase(); if (r.contains("41")) break
        }
        if (!r.contains("41")) throw IllegalStateException("Адаптер на связи, но машина молчит. Включите зажигание (или заведите двигатель) и подключитесь ещё раз")
        // `proto` keeps its last value after `disconnect`; it is only set here, after a successful
        // check.
        proto = cmd("ATDP").trim()
    }

    /**
     * Discards stale bytes, sends the command with CR, then polls `available` every 15 ms until
     * the '>' prompt, end of stream or the deadline. On timeout it returns whatever arrived,
     * possibly an empty string.
     */
    @Synchronized fun cmd(c: String, timeoutMs: Long = 4000): String {
        val o = out ?: throw IllegalStateException("Адаптер не подключён")
        val i = inp!!
        while (i.available() > 0) i.read()
        o.write((c+"\r").toByteArray()); o.flush()
        val sb = StringBuilder(); val dl = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < dl) {
            if (i.available() > 0) {
                val b = i.read(); if (b < 0) break
                val ch = b.toChar(); if (ch == '>') break; sb.append(ch)
            }
            else Thread.sleep(15)
        }
        return sb.toString().replace("SEARCHING...","").replace("\r","\n").trim()
    }

    // Строки ответа без пробелов; пустые, с посторонними символами и NODATA/ERROR отбрасываются
    private fun hex(r: String): List<String> =
        r.split('\n').map { it.trim().replace(" ","") }.filter { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() } && !it.contains("NODATA") && !it.contains("ERROR") }

    fun codes(mode: String): List<String> {
        val r = cmd(mode, 6000).uppercase()
        if (r.contains("NO DATA") || r.contains("UNABLE")) return emptyList()
        // Reply mode is the request plus 0x40, for example "03" gives 3+64=67, which is "43", and
        // "0A" gives "4A".
        val want = (mode.toInt(16)+64).toString(16).uppercase().padStart(2,'0')
        val set = LinkedHashSet<String>()
        for (ln in hex(r)) {
            // Removes a multi-frame prefix such as "0:" so the frame index is not mistaken for
            // data.
            val s = ln.replace(Regex("^[0-9A-F]:"), "")
            val i = s.indexOf(want); if (i < 0) continue
            var body = s.substring(i + 2)
            // For example, body "0201330000" has length 10, and 10 % 4 = 2, so the count "02" is
            // dropped, leaving words "0133" and "0000".
            if (body.length % 4 == 2) body = body.substring(2) // срезаем счётчик
            var k = 0
            while (k + 4 <= body.length) {
                // "0000" filler words are skipped, and the set drops duplicates reported by
                // several ECUs while keeping first-seen order.
                val w = body.substring(k, k+4); if (w != "0000") set.add(dtc(w)); k += 4
            }
        }
        return set.toList()
    }
    private fun dtc(w: String): String {
        val a = w.substring(0,1).toInt(16)
        // The top two bits of the first digit pick the letter and the low two bits give the first
        // digit, for example "C123" gives a=12, 12 shr 2 = 3 → 'U', 12 and 3 = 0 → "U0123".
        val pre = "PCBU"[a shr 2]
        return "$pre${a and 3}${w.substring(1)}"
    }

    /**
     * Counts as success if "44", the positive reply to mode 04, appears anywhere in the text.
     */
    fun clear(): Boolean { val r = cmd("04", 8000).uppercase(); return r.contains("44") }

    // Собираем hex-строки ответа 0902, переводим байты в символы и берём
    // последние 17 допустимых для VIN символов.
    fun vin(): String {
        val r = cmd("0902", 6000).uppercase()
        val hs = r.split('\n').map { it.trim().replace(" ","").replace(Regex("^[0-9A-F]:"),"") }
            .filter { it.length > 3 && it.all { c -> c in '0'..'9' || c in 'A'..'F' } }
        val s = hs.joinToString("")
        // Header and count bytes mostly decode outside the allowed set, and `takeLast(17)` keeps
        // the tail where the VIN text ends. Any other length returns "".
        val chars = (0 until s.length/2).mapNotNull { s.substring(it*2, it*2+2).toIntOrNull(16) }.map { it.toChar() }
            .filter { it in '0'..'9' || it in 'A'..'Z' && it !in "IOQ" }
            .joinToString("").takeLast(17)
        return if (chars.length == 17) chars else ""
    }

    private fun pid(p: String): List<Int>? {
        val r = cmd("01$p").uppercase()
        // Returns null when no line echoes "41"+PID or when no data bytes follow it.
        val ln = hex(r).firstOrNull { it.contains("41$p") } ?: return null
        val s = ln.substring(ln.indexOf("41$p")+4)
        return (0 until s.length/2).mapNotNull{ s.substring(it*2,it*2+2).toIntOrNull(16) }.takeIf{it.isNotEmpty()}
    }
    data class Live(val name: String, val value: String)
    fun live(): List<Live> {
        val x = mutableListOf<Live>()
        /**
         * Catches each reading's errors, such as an index error on a short reply, so one failure
         * does not drop the rest. A null result is simply omitted.
         */
        fun add(n: String, f: () -> String?) { try { f()?.let{ x.add(Live(n,it)) } } catch (_: Throwable) {} }
        /**
         * For example, bytes 0x1A 0xF8 give (26*256+248)/4 = 1726. A missing second byte counts as
         * 0.
         */
        add("Обороты двигателя") { pid("0C")?.let{(it[0]*256+(it.getOrElse(1){0}))/4}?.toString() }
        add("Скорость") { pid("0D")?.let{it[0].toString()} }
        add("Температура охлаждающей жидкости") { pid("05")?.let{(it[0]-40).toString()} }
        /**
         * Integer scaling truncates, so a byte of 128 gives 128*100/255 = 50 %.
         */
        add("Нагрузка двигателя") { pid("04")?.let{(it[0]*100/255).toString()+" %"} }
        add("Положение дросселя") { pid("11")?.let{(it[0]*100/255).toString()+" %"} }
        add("Температура воздуха на впуске") { pid("0F")?.let{(it[0]-40).toString()} }
        add("Уровень топлива") { pid("2F")?.let{(it[0]*100/255).toString()+" %"} }
        /**
         * 0x80 maps to 0 %, 0x00 to -100 % and 0xFF to 99 %.
         */
        add("Коррекция топлива (кратк.)") { pid("06")?.let{((it[0]-128)*100/128).toString()+" %"} }
        add("Коррекция топлива (долг.)") { pid("07")?.let{((it[0]-128)*100/128).toString()+" %"} }
        // Напряжение по команде ATRV, если в ответе есть цифры
        add("Напряжение сети") { val r=cmd("ATRV", 4000).trim(); if (r.isNotBlank() && r.any{it.isDigit()}) r else null }
        return x
    }
}
