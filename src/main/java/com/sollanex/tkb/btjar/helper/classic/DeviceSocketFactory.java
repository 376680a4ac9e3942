/*
 * Creates RFCOMM sockets for one BluetoothDevice through the public secure and insecure
 * service-record calls. When the class loads, it also looks up several non-public BluetoothDevice
 * methods and a BluetoothSocket constructor by reflection, and stores null for any that the
 * platform lacks.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceSocketFactory {

	private static final Method createRfcommSocketMethod;
	private static final Method createInsecureRfcommSocketMethod;

	private static final Method setPinMethod;
	private static final Method setPasskeyMethod;

	private static final Constructor<?> socketConstructor;

	/**
	 * getMethod finds only public methods, inherited ones included; any lookup failure gives null
	 * rather than an exception.
	 */
	private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        Method method = null;
        try {
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            // no need to print this exception...
        }

        return method;
    }

    /**
     * getDeclaredConstructor also finds non-public constructors, which is why the result is made
     * accessible; any failure, including a refused setAccessible, returns null.
     */
    private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] parameterTypes) {
        Constructor<?> constructor;
        try {
            constructor = clazz.getDeclaredConstructor(parameterTypes);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
        } catch (Exception e) {
            constructor = null;
        }

        return constructor;
    }

    static {
        createRfcommSocketMethod = findMethod(BluetoothDevice.class, "createRfcommSocket", new Class[]{int.class});
        createInsecureRfcommSocketMethod = findMethod(BluetoothDevice.class, "createInsecureRfcommSocket", new Class[]{int.class});

        setPinMethod = findMethod(BluetoothDevice.class, "setPin", new Class[]{byte[].class});
        setPasskeyMethod = findMethod(BluetoothDevice.class, "setPasskey", new Class[]{int.class});

        socketConstructor = findConstructor(BluetoothSocket.class, new Class[]{
                int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class});
    }

    public final BluetoothDevice device;

	public DeviceSocketFactory(BluetoothDevice device) {
		// Rejecting null here means the later methods never need a null check on device.
		if (device == null) {
			throw new NullPointerException();
		}

		this.device = device;
	}

	public BluetoothSocket createRfcommSocket(UUID uuid) throws IOException {
		return this.device.createRfcommSocketToServiceRecord(uuid);
	}

	public BluetoothSocket createInsecureRfcommSocket(UUID uuid) throws IOException {
		return this.device.createInsecureRfcommSocketToServiceRecord(uuid);
	}

    @Override
    public String toString() {
        return this.device.toString();
    }

}
