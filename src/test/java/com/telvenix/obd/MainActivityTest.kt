/*
 * Starts MainActivity through Robolectric and drives it as a user does: press types the address,
 * clicks a button found by its text and polls the result view while idling the main looper. A
 * single Elm327 answers all three transports: a loopback TCP server for Wi-Fi, the pipes of a
 * shadow RFCOMM socket for Bluetooth, and a GATT write-and-notify loop for BLE. The data tests
 * connect over Wi-Fi first, because the activity's Elm has to be connected before those jobs can
 * answer.
 */
package com.telvenix.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Elm327
import stubs.listen

// The app as a user starts it, each job pressed on its screen, the stand-in as the adapter.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so mode 04's clearing of the car's codes stays
     * within clearsCodes.
     */
    private val elm = Elm327(Elm327.load("stubs/car.properties"))
    /**
     * setup() runs create, start and resume, so the views exist before the first press.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Port 0 takes a free port; listen gives every accepted connection to this same elm on its own
     * daemon thread.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { listen(it, elm) }
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
    /**
     * With no protocol selected, Elm327 answers ATDP with "AUTO, " and then the car's protocol,
     * which is 6 unless the car file names another.
     */
    private val connected = "Подключено: AUTO, ISO 15765-4 (CAN 11/500)"

    @After fun close() = server.close()

    /**
     * Flattens the view tree depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    // Types the address, presses the button and waits for the result on the screen.
    private fun press(button: String, address: String = ""): String {
        val all = views(controller.get().requireViewById<View>(android.R.id.content))
        all.filterIsInstance<EditText>().single().setText(address)
        all.filterIsInstance<TextView>().single { it.text == button }.performClick()
        // Buttons are TextView subclasses, so matching the exact class picks out the result view.
        val result = all.filterIsInstance<TextView>().single { it.javaClass == TextView::class.java }
        // If 30 s pass first, "…" is returned and the caller's assertion fails with it.
        val deadline = System.currentTimeMillis() + 30000
        while (result.text == "…" && System.currentTimeMillis() < deadline) {
            // The worker's runOnUiThread only posts to the main looper, which Robolectric runs
            // here only when it is idled.
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        return result.text.toString()
    }

    private fun wifi() = assertEquals(connected, press("Wi-Fi", "${InetAddress.getLoopbackAddress().hostAddress}:${server.localPort}"))

    @Test fun opensUnderItsThemeTitleAndIcon() {
        val activity = controller.get()
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertEquals(R.style.Theme_Obd, shadowOf(activity).callGetThemeResId())
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
    }

    @Test fun connectsOverWifi() = wifi()

    // Robolectric hands the app the socket that the test takes first; the stand-in serves its pipes.
    private fun bluetooth() = device.createRfcommSocketToServiceRecord(SPP).also { socket ->
        thread(isDaemon = true) { elm.serve(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder) }
        assertEquals(connected, press("Bluetooth", MAC))
    }

    @Test fun connectsOverBluetooth() { bluetooth() }

    @Test fun connectsOverBle() {
        val notify = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val write = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0)
        service.addCharacteristic(notify); service.addCharacteristic(write)
        // The interceptor runs on the gatt the app opens for this device, which makes the service
        // discoverable and reports the connection.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.addDiscoverableService(service); shadow.allowCharacteristicNotification(notify)
            shadow.notifyConnection(MAC)
            val app = shadow.gattCallback
            // What the app writes goes to the stand-in; its answer comes back as a notification.
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    // take returns bytes only once a '\r' ends a command, so a partial write sends
                    // no notification; the reply is delivered before the app hears that the write
                    // completed.
                    elm.take(c.value).takeIf { it.isNotEmpty() }?.let { app.onCharacteristicChanged(g, notify, it) }
                    app.onCharacteristicWrite(g, c, status)
                }
            })
        }
        assertEquals(connected, press("BLE", MAC))
    }

    @Test fun readsCodesWithDescriptions() {
        wifi()
        // C0035 has no table entry and falls back to the chassis text; P0301 and U0100 come from
        // the table.
        assertEquals("Сохранённые коды:\nP0301 — пропуски зажигания: цилиндр 1\nC0035 — шасси (ABS, подвеска)\n\n" +
            "Ожидающие коды:\nU0100 — нет связи с блоком двигателя", press("Коды ошибок"))
    }

    @Test fun clearsCodes() {
        wifi()
        assertEquals("Машина подтвердила сброс кодов", press("Стереть коды"))
        // Mode 04 empties both the stored and the pending lists in the car's properties, so both
        // modes then report none.
        assertEquals("Сохранённые коды:\nнет\n\nОжидающие коды:\nнет", press("Коды ошибок"))
    }

    @Test fun readsVin() {
        wifi()
        assertEquals("1HGCM82633A004352", press("VIN"))
    }

    @Test fun readsLiveData() {
        wifi()
        // Percent values survive the byte round trip because scale rounds away from zero: a -3 %
        // long trim is sent as 128 + (-4) = 124, since 3 × 128 = 384 and (384 + 99) / 100 = 4.
        assertEquals(listOf("Обороты двигателя: 850", "Скорость: 0", "Температура охлаждающей жидкости: 90",
            "Нагрузка двигателя: 30 %", "Положение дросселя: 15 %", "Температура воздуха на впуске: 25",
            "Уровень топлива: 60 %", "Коррекция топлива (кратк.): 2 %", "Коррекция топлива (долг.): -3 %",
            "Напряжение сети: 14.2V"), press("Живые данные").lines())
    }

    @Test fun closingTheScreenDisconnects() {
        val socket = bluetooth()
        // Destroying the activity runs onDestroy, which disconnects the Elm holding this socket.
        controller.pause().stop().destroy()
        assertFalse(socket.isConnected)
    }

    /**
     * Nothing has been connected, so the job's exception message reaches the screen unchanged.
     */
    @Test fun saysWhenNotConnected() = assertEquals("Адаптер не подключён", press("VIN"))

    companion object {
        const val MAC = "00:11:22:33:44:55"
        // The standard Serial Port Profile UUID (0x1101), which the shadow socket is created with.
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
