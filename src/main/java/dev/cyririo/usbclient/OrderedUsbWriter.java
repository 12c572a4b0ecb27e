/*
 * Producers hand packets to a single daemon thread under the object's lock. That thread waits
 * until any slot holds data, takes one packet per pass in the order control, microphone,
 * accelerometer, gyroscope, camera, and writes it with the lock released so producers are not
 * blocked by I/O. A write error or a full control queue goes through fail, which closes the writer
 * and then runs the failure callback without holding the lock.
 */
package dev.cyririo.usbclient;

import android.hardware.Sensor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * One writer thread sends queued packets: controls first, then microphone,
 * sensor samples and the latest camera frame.
 */
final class OrderedUsbWriter implements AutoCloseable {
    private final OutputStream out;
    private final Runnable onFailure;
    private final Thread worker;
    private final ArrayDeque<byte[]> controls = new ArrayDeque<>();
    private final ArrayDeque<byte[]> microphone = new ArrayDeque<>();
    private byte[] camera;
    private byte[] gyroscope;
    private byte[] acceleration;
    private boolean closed;

    OrderedUsbWriter(OutputStream out, Runnable onFailure) {
        this.out = out;
        this.onFailure = onFailure;
        worker = new Thread(this::run, "rp-usb-tx");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Control packets are never dropped: once 64 are waiting, the writer fails instead. fail is
     * called after the lock is released so the callback runs without it.
     */
    void offer(byte[] packet) {
        boolean overflow;
        synchronized (this) {
            if (closed) return;
            overflow = controls.size() >= 64;
            if (!overflow) {
                controls.addLast(packet);
                notifyAll();
            }
        }
        if (overflow) fail();
    }

    /**
     * A video packet replaces any unsent frame. Audio keeps the newest eight, so a ninth queued
     * packet evicts the oldest.
     */
    synchronized void offerMedia(byte[] packet, boolean isVideo) {
        if (closed) return;
        if (isVideo) camera = packet;
        else {
            if (microphone.size() >= 8) microphone.removeFirst();
            microphone.addLast(packet);
        }
        notifyAll();
    }

    /**
     * One latest sample per sensor, replaced rather than queued. Types other than the
     * accelerometer and the gyroscope are ignored.
     */
    synchronized void offerSensor(int type, byte[] packet) {
        if (closed) return;
        if (type == Sensor.TYPE_ACCELEROMETER) acceleration = packet;
        else if (type == Sensor.TYPE_GYROSCOPE) gyroscope = packet;
        notifyAll();
    }

    synchronized void clearSensors() {
        acceleration = null;
        gyroscope = null;
    }

    synchronized void clearMedia() {
        microphone.clear();
        camera = null;
        clearSensors();
    }

    private void run() {
        while (true) {
            byte[] packet;
            synchronized (this) {
                while (!closed && controls.isEmpty() && microphone.isEmpty()
                    && camera == null && acceleration == null
                    && gyroscope == null) {
                    // close sets closed and interrupts this thread, so the interrupt is swallowed
                    // and the loop re-checks closed.
                    try {
                        wait();
                    } catch (InterruptedException cancelled) {
                    }
                }
                if (closed) return;
                if (!controls.isEmpty()) packet = controls.removeFirst();
                else if (!microphone.isEmpty()) packet = microphone.removeFirst();
                else if (acceleration != null) {
                    packet = acceleration;
                    acceleration = null;
                } else if (gyroscope != null) {
                    packet = gyroscope;
                    gyroscope = null;
                }
                else {
                    packet = camera;
                    camera = null;
                }
            }
            try {
                // Writes in 16 KiB pieces, then flushes once; a 40000-byte packet goes out as
                // 16384, 16384 and 7232 bytes.
                for (int offset = 0; offset < packet.length;) {
                    int chunk = Math.min(16 * 1024, packet.length - offset);
                    out.write(packet, offset, chunk);
                    offset += chunk;
                }
                out.flush();
            } catch (IOException failure) {
                fail();
                return;
            }
        }
    }

    /**
     * The closed check under the lock lets only the first failure run onFailure, and a writer
     * already shut by close() reports nothing.
     */
    private void fail() {
        synchronized (this) {
            if (closed) return;
            close();
        }
        onFailure.run();
    }

    @Override public synchronized void close() {
        closed = true;
        controls.clear();
        microphone.clear();
        camera = null;
        gyroscope = null;
        acceleration = null;
        notifyAll();
        // Wakes the worker from wait so it sees closed and returns.
        worker.interrupt();
    }
}
