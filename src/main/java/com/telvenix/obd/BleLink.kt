/*
 * Turns a Bluetooth LE ELM327 adapter into a blocking byte stream pair. The constructor connects
 * and then waits on the ready latch while the GATT callbacks run: connect, discover services, pick
 * a notify/write pair, then enable notifications through the CCCD. After that, notified bytes go
 * into rxQueue, which input drains. Bytes written to output are buffered and only sent on flush,
 * in 20-byte chunks paced by the wrote semaphore. Callback errors go into failure, which the
 * constructor checks after the latch opens.
 */
package com.telvenix.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Превращает BLE-модуль ELM327 в обычный поток байтов.
 */
@SuppressLint("MissingPermission")
class BleLink(ctx: Context, dev: BluetoothDevice) {
    /**
     * Each received byte is stored as an Int from 0 to 255. The queue is filled on the GATT
     * callback thread and drained by input.read.
     */
    private val rxQueue = LinkedBlockingQueue<Int>()
    /**
     * Several paths count this down; extra countDown calls on a zero latch do nothing, so the
     * first one decides.
     */
    private val ready = CountDownLatch(1)
    /**
     * Gets one permit per write callback; flush drains it before each chunk so an old permit
     * cannot end the next wait early.
     */
    private val wrote = Semaphore(0)
    private var failure: String? = null
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var gatt: BluetoothGatt? = null

    /**
     * Stays null until discovery picks a service; until then flush drops its data.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    // Приоритет сервисов, если у адаптера их несколько.
    private val preferredServices = listOf("fff0", "ffe0", "18f0", "e7810a71")

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> bluetoothGatt.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Only a disconnect before readiness counts as a failure; a later disconnect
                    // just leaves reads to time out.
                    if (ready.count > 0) failure = "адаптер не ответил по Bluetooth LE"
                    ready.countDown()
                }
            }
        }

        override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt, status: Int) {
            // В порядке приоритета берём первый сервис, в котором есть
            // канал и для приёма, и для записи.
            val candidate = bluetoothGatt.services
                .sortedBy { svc ->
                    val uid = svc.uuid.toString().lowercase()
                    // For example, a service UUID containing "ffe0" ranks 1, and an unmatched one
                    // ranks 99. sortedBy is stable, so ties keep discovery order.
                    preferredServices.indexOfFirst { uid.contains(it) }.let { if (it < 0) 99 else it }
                }
                .firstNotNullOfOrNull { svc ->
                    val notify = svc.characteristics.firstOrNull { ch ->
                        ch.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                            BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    } ?: return@firstNotNullOfOrNull null
                    val write = svc.characteristics.firstOrNull { ch ->
                        ch.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    } ?: return@firstNotNullOfOrNull null
                    // Assigned only after both lookups succeed, so a rejected service never leaves
                    // its write channel behind.
                    txCharacteristic = write
                    notify
                }

            val ch = candidate ?: run {
                failure = "у адаптера не нашлось канала ELM327"
                ready.countDown()
                return
            }

            // This enables delivery locally; the CCCD write below asks the device itself to start
            // sending.
            bluetoothGatt.setCharacteristicNotification(ch, true)
            val cccd = ch.getDescriptor(cccdUuid)
            if (cccd != null) {
                cccd.value = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
                // If the write is queued, readiness waits for onDescriptorWrite. Otherwise the
                // latch opens right away below.
                if (bluetoothGatt.writeDescriptor(cccd)) return
            }
            ready.countDown()
        }

        override fun onDescriptorWrite(bluetoothGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The status is not checked, so any completed descriptor write counts as ready.
            ready.countDown() // нотификации включены — канал готов
        }

        override fun onCharacteristicWrite(bluetoothGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            wrote.release()
        }

        // Разбираем оба варианта колбэка: с байтами параметром и со
        // значением внутри характеристики.
        override fun onCharacteristicChanged(
            bluetoothGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            value.forEach { rxQueue.put(it.toInt() and 0xff) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            bluetoothGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            characteristic.value?.forEach { rxQueue.put(it.toInt() and 0xff) }
        }
    }

    val input: InputStream = object : InputStream() {
        // After 10 s with no byte this returns -1, so callers see end of stream rather than an
        // exception.
        override fun read(): Int = rxQueue.poll(10, TimeUnit.SECONDS) ?: -1
        override fun available(): Int = rxQueue.size
    }

    val output: OutputStream = object : OutputStream() {
        private val buf = ByteArrayOutputStream()
        override fun write(b: Int) { buf.write(b) }
        // The buffer is reset before the null checks, so data flushed before setup finishes is
        // lost.
        override fun flush() {
            val data = buf.toByteArray()
            buf.reset()
            val bluetoothGatt = gatt ?: return
            val ch = txCharacteristic ?: return
            // No-response mode is used only when the characteristic offers no acknowledged WRITE.
            val useNoResponse = (ch.properties and
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 &&
                ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0
            ch.writeType = if (useNoResponse) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }

            // Пишем команду кусками по 20 байт.
            var i = 0
            while (i < data.size) {
                // For 45 bytes, the chunks are 0–20, 20–40 and 40–45.
                val chunk = data.copyOfRange(i, minOf(data.size, i + 20))
                i += 20
                ch.value = chunk
                wrote.drainPermits()
                // If the stack rejects the write, it is tried once more after 60 ms.
                if (!bluetoothGatt.writeCharacteristic(ch)) {
                    Thread.sleep(60)
                    bluetoothGatt.writeCharacteristic(ch)
                }
                // Unacknowledged writes are paced by a fixed delay. Acknowledged ones wait up to
                // 1.5 s for the callback and then continue either way.
                if (useNoResponse) Thread.sleep(25)
                else wrote.tryAcquire(1500, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Each step is wrapped separately, so a failing disconnect still lets close run.
     */
    fun close() { runCatching { gatt?.disconnect() }; runCatching { gatt?.close() }; gatt = null }

    init {
        // The calling thread blocks for up to 15 s while the callbacks run on another thread.
        gatt = dev.connectGatt(ctx.applicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (!ready.await(15, TimeUnit.SECONDS)) {
            close()
            throw IllegalStateException("Адаптер BLE не ответил за 15 секунд")
        }
        // A callback error found after the latch opens closes the connection before it is
        // reported.
        failure?.let { close(); throw IllegalStateException(it) }
    }
}
