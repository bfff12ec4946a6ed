/*
 * Builds GATT services in Robolectric, exposes them to each connection through an interceptor, and
 * then constructs a BleLink on the device. Each test reads which characteristic's CCCD got a value
 * and which sizes were written. link wraps the callback that BleLink registered, so every write's
 * size is recorded before BleLink sees that write complete. failure keeps only the exception
 * message. Between them the tests cover which service is picked, discovery order, indicate versus
 * notify, write splitting and write type, and the error texts.
 */
package com.telvenix.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

// BleLink's rules under Robolectric's GATT shadow: the adapter's services are made here.
@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private val mac = "00:11:22:33:44:55"
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); each test
     * characteristic gets one so that enabling notifications has somewhere to write.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * The payload size of each characteristic write, in order, across every link a test makes.
     */
    private val writes = mutableListOf<Int>()

    // A service whose UUID holds `fragment`, with a characteristic of each given properties.
    private fun service(fragment: String, vararg properties: Int) =
        BluetoothGattService(UUID.fromString("${fragment.padEnd(8, '0')}-0000-1000-8000-00805f9b34fb"), 0).apply {
            // fragment becomes the first eight hex digits of the Bluetooth base UUID, so
            // "0000fff0" gives 0000fff0-0000-1000-8000-00805f9b34fb. Characteristics keep the
            // order of properties: index 0 is the one that enabled reads, and index 1 is the
            // writable one in the write test.
            properties.forEach { p ->
                addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), p, 0).apply { addDescriptor(BluetoothGattDescriptor(cccd, 0)) })
            }
        }

    // The CCCD value written on the service's first characteristic: set only on the chosen one.
    private fun enabled(service: BluetoothGattService) = service.characteristics[0].getDescriptor(cccd).value

    /**
     * setup decides how the connection goes; by default it only reports a connection, and
     * failuresSayWhy replaces it with a connect followed by a disconnect.
     */
    private fun link(vararg services: BluetoothGattService, setup: (ShadowBluetoothGatt) -> Unit = { it.notifyConnection(mac) }): BleLink {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            // Every characteristic is allowed to notify, so the choice between services depends
            // only on their UUIDs and properties.
            services.forEach { s -> shadow.addDiscoverableService(s); s.characteristics.forEach(shadow::allowCharacteristicNotification) }
            setup(shadow)
            // app is the callback that BleLink passed to connectGatt; the replacement forwards
            // each write to it after recording the size.
            val app = shadow.gattCallback
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    writes += c.value.size; app.onCharacteristicWrite(g, c, status)
                }
            })
        }
        // The tests read descriptors as soon as this returns, so they rely on the constructor
        // finishing its setup or throwing.
        return BleLink(RuntimeEnvironment.getApplication(), device)
    }

    /**
     * Returns null when the link is made without an exception.
     */
    private fun failure(vararg services: BluetoothGattService, setup: (ShadowBluetoothGatt) -> Unit = { it.notifyConnection(mac) }) =
        runCatching { link(*services, setup = setup) }.exceptionOrNull()?.message

    /**
     * ffe0 wins over the unlisted service, over fff0 (which has no writable characteristic) and
     * over e781; only ffe0's characteristic gets the notification value.
     */
    @Test fun preferredUsableServiceWins() {
        val unlisted = service("0000abcd", PROPERTY_NOTIFY, PROPERTY_WRITE)
        val fff0NoWrite = service("0000fff0", PROPERTY_NOTIFY)
        val ffe0 = service("0000ffe0", PROPERTY_NOTIFY, PROPERTY_WRITE)
        val e781 = service("e7810a71", PROPERTY_NOTIFY, PROPERTY_WRITE)
        link(unlisted, fff0NoWrite, ffe0, e781)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, enabled(ffe0))
        listOf(unlisted, fff0NoWrite, e781).forEach { assertNull(enabled(it)) }
    }

    /**
     * The services are read back from the gatt because that list is in discovery order, and the
     * first of two unlisted usable services is the one enabled.
     */
    @Test fun unlistedServicesKeepDiscoveryOrder() {
        link(service("0000abcd", PROPERTY_NOTIFY, PROPERTY_WRITE), service("0000dcba", PROPERTY_NOTIFY, PROPERTY_WRITE))
        val found = shadowOf(device).bluetoothGatts.single().services
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, enabled(found[0]))
        assertNull(enabled(found[1]))
    }

    /**
     * A characteristic that can indicate but not notify gets ENABLE_INDICATION_VALUE in place of
     * the notification value.
     */
    @Test fun indicateOnlyGetsTheIndicationValue() {
        val indicate = service("0000fff0", PROPERTY_INDICATE, PROPERTY_WRITE)
        link(indicate)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, enabled(indicate))
    }

    @Test fun commandsGoIn20ByteWritesOfTheRightType() {
        val both = service("0000fff0", PROPERTY_NOTIFY, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
        // 45 bytes go out as 20 + 20 + 5.
        link(both).output.apply { write(ByteArray(45)); flush() }
        assertEquals(listOf(20, 20, 5), writes)
        // When plain write and no-response write are both offered, the default write type is used.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, both.characteristics[1].writeType)

        val noResponse = service("0000fff0", PROPERTY_NOTIFY, PROPERTY_WRITE_NO_RESPONSE)
        // write(1) is a single byte of value 1, enough to make flush set the write type.
        link(noResponse).output.apply { write(1); flush() }
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, noResponse.characteristics[1].writeType)
    }

    @Test fun failuresSayWhy() {
        // A service with no writable characteristic leaves no channel.
        assertEquals("у адаптера не нашлось канала ELM327", failure(service("0000fff0", PROPERTY_NOTIFY)))
        // A connection reported and then dropped gives the "no answer" message.
        assertEquals("адаптер не ответил по Bluetooth LE", failure { it.notifyConnection(mac); it.notifyDisconnection(mac) })
    }
}
