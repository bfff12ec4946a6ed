/*
 * Builds the screen in code: an address field, one button per job and a result text, added in that
 * order to a scrolling vertical column. Each button hands the trimmed address to its job through
 * work, which runs the job on a new thread and posts the returned string, or the exception's
 * message, back to the screen. Every job uses the single Elm held by the activity, so a connect
 * button has to succeed before the codes, VIN or live-data jobs can answer. onDestroy disconnects
 * that Elm.
 */
package com.telvenix.obd

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Экран приложения: поле адреса адаптера, кнопки заданий и текст с результатом.
class MainActivity : Activity() {
    /**
     * This one Elm is the only state the jobs share, and its connection lasts from one press to
     * the next.
     */
    private val elm = Elm()
    private lateinit var address: EditText
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 12 (API 31) made BLUETOOTH_CONNECT a runtime permission; the request runs
        // asynchronously and nothing here waits for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        address = EditText(this).apply { hint = "host:port (Wi-Fi) или MAC адаптера" }
        column.addView(address)
        // The order of the button calls below is the order of the buttons on screen.
        fun button(text: String, job: (String) -> String) =
            column.addView(Button(this).apply { this.text = text; setOnClickListener { work(job) } })
        button("Wi-Fi") {
            elm.connectWifi(host = it.substringBefore(':'), port = it.substringAfter(':', "35000").toInt()); connected()
        }
        button("Bluetooth") { elm.connectBt(device(it)); connected() }
        button("BLE") { elm.connectBle(this, device(it)); connected() }
        button("Коды ошибок") {
            // Mode 03 lists stored codes and mode 07 pending ones; the two blocks are joined by a
            // blank line, and an empty list prints "нет".
            listOf("03" to "Сохранённые коды", "07" to "Ожидающие коды").joinToString("\n\n") { (mode, title) ->
                val list = elm.codes(mode)
                "$title:\n" + if (list.isEmpty()) "нет" else list.joinToString("\n") { "$it — ${Dtc.name(it)}" }
            }
        }
        button("Стереть коды") { if (elm.clear()) "Машина подтвердила сброс кодов" else "Машина не подтвердила сброс кодов" }
        button("VIN") { elm.vin().ifEmpty { "VIN не пришёл" } }
        button("Живые данные") { elm.live().joinToString("\n") { "${it.name}: ${it.value}" } }
        result = TextView(this)
        column.addView(result)
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /**
     * A malformed MAC makes getRemoteDevice throw IllegalArgumentException, whose message work
     * shows.
     */
    private fun device(mac: String) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)

    /**
     * Read after a connect returns; the tests expect "AUTO, ISO 15765-4 (CAN 11/500)".
     */
    private fun connected() = "Подключено: ${elm.proto}"

    // Задание идёт в своём потоке; на экран — его результат или текст ошибки.
    private fun work(job: (String) -> String) {
        // The address is read on the UI thread before the worker starts, because the worker must
        // not touch views.
        val text = address.text.toString().trim()
        // MainActivityTest polls until this marker is replaced.
        result.text = "…"
        Thread {
            val shown = try { job(text) } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread { result.text = shown }
        }.start()
    }

    override fun onDestroy() {
        // Closes the shared link before the activity goes; MainActivityTest checks that the
        // Bluetooth socket is no longer connected.
        elm.disconnect()
        super.onDestroy()
    }
}
