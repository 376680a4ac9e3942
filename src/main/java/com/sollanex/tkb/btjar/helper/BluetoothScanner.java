/*
 * Drives a timed Bluetooth search and then the connection and command exchange with one card
 * reader, using BLE on API 18 and above and the classic channel otherwise. startScan clears the
 * shared device list and posts countdownTask, which ticks once a second on the handler: it starts
 * one scan type at the first tick, switches to the other at the halfway tick and stops everything
 * at zero. The sub-scanners and channels call back into this object, which records the last device
 * and re-posts each event to the app callbacks on the activity's UI thread. init must run before
 * startScan or connectDevice, because those paths use the listeners and activity it stores.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.sollanex.tkb.btjar.callback.ResultCallback;
import com.sollanex.tkb.btjar.callback.ScanCallback;
import com.sollanex.tkb.btjar.util.AppContextUtil;
import com.sollanex.tkb.btjar.util.ErrorCodes;
import com.sollanex.tkb.btjar.util.LogUtil;
import com.sollanex.tkb.btjar.util.ScanDeviceManager;
import com.sollanex.tkb.btjar.util.StoragePaths;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.ble.BleChannel;
import com.sollanex.tkb.btjar.helper.ble.BleScanner;
import com.sollanex.tkb.btjar.helper.classic.BluetoothCardReader;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 封装了蓝牙讲够扫描流程的最外层类, 可行的扫描流程
 * 
 */
public class BluetoothScanner implements ScanCallback, ResultCallback {

	/**
	 * Default adapter, or null on hardware without Bluetooth; isAdapterOn, enableBluetooth and
	 * isBluetoothEnabled check for null.
	 */
	private final BluetoothAdapter bluetoothAdapter;

	private Activity activity;

	private ScanCallback scanCallback;

	private ResultCallback progressListener;

	private static BluetoothScanner instance;

	/**
	 * Set only on API 18 and above; otherwise it stays null, so isConnected, disconnect and
	 * sendCommand test it before use.
	 */
	public BleChannel bleChannel;

	private BluetoothCardReader classicChannel;

	private BleScanner bleScanner;

	private com.sollanex.tkb.btjar.helper.classic.BluetoothScanner classicScanner;

	/**
	 * Set by each onDeviceFound, cleared by onConnected and by getConnectedDevice when nothing is
	 * connected.
	 */
	private ScanDeviceBean lastDevice;

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance, and
	 * countdownTask runs on that thread.
	 */
	private Handler handler;

	/**
	 * Length of the current search; the countdown compares remainingSeconds with this value and
	 * with half of it to decide when to start and when to switch scans.
	 */
	private int timeoutSeconds = 40;

	private int remainingSeconds = 0;

	/**
	 * True below API 18, where the countdown only starts scanning at the first tick and never
	 * switches.
	 */
	private boolean classicOnly = true;

	/**
	 * Scan type used by the alternating mode; flipped at the halfway tick.
	 */
	private boolean useBle = true;

	private BluetoothScanner() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		handler = new Handler();

		// The LE scanner and channel exist only from API 18, so below that both stay null.
		if (StoragePaths.getSdkVersion() >= 18) {
			bleScanner = BleScanner.getInstance();
			bleChannel = BleChannel.getInstance();
		}

		classicScanner = com.sollanex.tkb.btjar.helper.classic.BluetoothScanner
				.getInstance();
		classicChannel = BluetoothCardReader.getInstance();
	}

	public static BluetoothScanner getInstance() {
		if (instance == null) {
			instance = new BluetoothScanner();
		}
		return instance;
	}

	public BluetoothScanner init(Activity activity,
			ResultCallback progressListener, ScanCallback scanCallback) {
		this.scanCallback = scanCallback;
		this.progressListener = progressListener;
		this.activity = activity;

		return instance;
	}

	/**
	 * 扫描流程控制
	 * 
	 * @param timeout
	 *            持续秒数
	 * @param initUseBle
	 *            首先是否用BLE模式搜索
	 */
	public void startScan(int timeout, boolean initUseBle) {
		// getContext throws when AppContextUtil was never initialised, and the search is then
		// refused with code 1003.
		try {
			AppContextUtil.getContext();
		} catch (Exception e) {
			progressListener.onScanFinished(
					null,
					null,
					new BTException("未初始化上下文对象,请在Appcation中初始化AppContextUtil对象",
							BTException.BLUETOOTH_ERROR_CODE_1003));
			return;
		}

		// Example: startScan(0, true) runs a 10-second search.
		if (timeout <= 0) {
			timeout = 10;
		}

		timeoutSeconds = timeout;
		remainingSeconds = timeoutSeconds;

		if (StoragePaths.getSdkVersion() >= 18) {
			classicOnly = false;
		} else {
			classicOnly = true;
		}
		useBle = initUseBle;

		// Clears the list shared with ScanDeviceManager so devices from an earlier search do not
		// carry over.
		ScanDeviceManager.scannedDevices.clear();

		// A delay of 0 runs the first tick on the handler's next pass, not inside this call.
		handler.postDelayed(countdownTask, 0);
	}

	/**
	 * 扫描流程的心跳
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {

			// Reports the seconds left on every tick, including the final tick at 0.
			if (progressListener != null)
				progressListener.onScanProgress(remainingSeconds);

			// Example with timeout 10: ticks report 10 down to 0, the first scan starts at 10, the
			// switch happens at 5, and the tick at 0 stops both scanners. With 7 the switch comes
			// at 3, since 7 / 2 is 3 in integer division.
			if (remainingSeconds > 0) {

				// 不再开启BLE扫描时
				if (classicOnly) {
					// 第一秒时开始扫描
					if (remainingSeconds == timeoutSeconds) {
						startClassicAndBleScan();
					}
				}
				// 正常交替扫描模式
				else {
					// 第一秒时按初始模式开始扫描
					if (remainingSeconds == timeoutSeconds) {
						if (useBle) {
							restartBleScan();
						} else {
							startClassicScan();
						}
					}
					// 过半时切换到另一种蓝牙扫描
					else if (remainingSeconds == timeoutSeconds / 2) {
						useBle = !useBle;

						if (useBle) {
							restartBleScan();
						} else {
							startClassicScan();
						}
					}
				}

				remainingSeconds--;
				// Re-posts itself one second later; stopScan removes the pending post to end the
				// loop early.
				handler.postDelayed(countdownTask, 1000);

			} else // 倒计时结束
			{
				stopScan();
			}
		}
	};

	/**
	 * 开始经典蓝牙扫描
	 */
	private void startClassicAndBleScan() {
		if (waitForBluetoothReady()) {
			ScanDeviceManager.scannedDevices.clear();

			// 强制中止扫描
			classicScanner.stopDiscovery();
			// Ends false below API 18 and true above, where a BLE scan is started next to the
			// classic one.
			useBle = false;
			// 重新开始扫描流程
			if (StoragePaths.getSdkVersion() >= 18) {
				useBle = true;
				bleScanner.stopScan();
				bleScanner.startScan(this);
			}
			classicScanner.start(this, this);
		} else {
			progressListener.onScanFinished(null, null, new BTException(
					BTException.BLUETOOTH_ERROR_CODE_1002));
		}
	}

	/**
	 * 重新进行BLE扫描
	 */
	private void restartBleScan() {
		if (waitForBluetoothReady()) {
			if (StoragePaths.getSdkVersion() >= 18) {
				bleScanner.stopScan();
				bleScanner.startScan(this);
			} else {
				// Reached only below API 18, where the BLE scanner was never created.
				progressListener.onScanFinished(null, null, new BTException(
						BTException.BLUETOOTH_ERROR_CODE_1000));
			}
		} else {
			progressListener.onScanFinished(null, null, new BTException(
					BTException.BLUETOOTH_ERROR_CODE_1002));
		}
	}

	/**
	 * 重新进行经典蓝牙扫描
	 */
	private void startClassicScan() {
		if (waitForBluetoothReady()) {
			// 强制中止扫描
			classicScanner.stopDiscovery();
			// 重新开始扫描流程
			classicScanner.start(this, this);
		} else {
			progressListener.onScanFinished(null, null, new BTException(
					BTException.BLUETOOTH_ERROR_CODE_1002));
		}
	}

	/**
	 * 必要时打开蓝牙, 并最多等待10秒直到适配器开启
	 * 
	 */
	private boolean waitForBluetoothReady() {
		// enable only begins switching the adapter on; STATE_ON is reached later, which is why the
		// state is checked or waited for below.
		if (!this.isBluetoothEnabled()) {
			this.enableBluetooth();
		}
		// The countdown calls this on the UI thread: there the state is read, not waited for.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return isAdapterOn();
		}

		Callable<Boolean> wait = new Callable<Boolean>() {
			public Boolean call() throws InterruptedException {
				return waitForBluetoothReady();
			}

			public Boolean waitForBluetoothReady() throws InterruptedException {
				// Polls every 10 ms and leaves the loop only on STATE_ON or when shutdownNow
				// interrupts the sleep.
				while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
					Thread.sleep(10);
				}
				return true;
			}
		};
		// A new single-thread pool is made on every call and shut down after the wait, which on
		// timeout also stops the polling task.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Future<Boolean> future = pool.submit(wait);
		boolean bluetoothReady = false;
		try {
			// On timeout, interruption or failure, get throws and the result stays false, which
			// callers report as code 1002.
			bluetoothReady = future.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pool.shutdownNow();
		}
		return bluetoothReady;
	}

	/**
	 * 连接所选设备
	 * 
	 * @param bean
	 *            选择的是BLE设备还是经典蓝牙设备
	 */
	public void connectDevice(final ScanDeviceBean bean) {
		// 未标记为BLE但识别为BLE设备
		if (!bean.isBle() && ScanDeviceManager.isBleDevice(bean)) {
			// The corrected flag makes the worker thread below use the BLE channel for a device
			// the manager recognises as BLE.
			bean.setIsBle(true);
		}

		// Connecting runs on a new thread so the calling thread is not held up; the result returns
		// through this object's callbacks.
		new Thread() {
			@Override
			public void run() {
				super.run();

				if (bean.isBle()) {
					if (StoragePaths.getSdkVersion() >= 18) {
						bleChannel.connect(bean, BluetoothScanner.this);
					} else {
						// Called directly on the worker thread, not through runOnUiThread like the
						// relays below.
						scanCallback
								.onScanError(new BTException("手机不支持BLE", BTException.BLUETOOTH_ERROR_CODE_1000));
					}
				} else {
					classicChannel.connect(bean, BluetoothScanner.this);
				}
			}
		}.start();
	}

	/**
	 * 是否已经建立连接
	 */
	public boolean isConnected() {
		// 可能挂上了BLE设备
		if (bleChannel != null && bleChannel.isConnected())
			return true;
		// 可能挂上了经典蓝牙设备
		else if (classicChannel != null && classicChannel.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * 断开全部蓝牙连接
	 */
	public void disconnect() {
		if (bleChannel != null) {
			bleChannel.disconnect();
		}
		if (classicChannel != null) {
			classicChannel.disconnect();
		}
	}

	/**
	 * 结束全部搜索功能
	 */
	public void stopScan() {
		// Zeroing the counter and removing the pending tick ends the countdown; both sub-scanners
		// are stopped whichever one was running.
		remainingSeconds = 0;
		handler.removeCallbacks(countdownTask);

		if (bleScanner != null) {
			bleScanner.stopScan();
		}
		if (classicScanner != null) {
			classicScanner.stopDiscovery();
		}
	}

	/**
	 * 向已连接的设备发送APDU指令
	 */
	public String sendCommand(String cmd, int timeout, boolean isRawCommand)
			throws CardException {
		LogUtil.log("", "SEND:" + cmd);

		String retCmd;
		// BLE is checked first, so if both channels report a connection the command goes over BLE.
		if (bleChannel != null && bleChannel.isConnected()) {
			retCmd = bleChannel.sendApdu(cmd, timeout, isRawCommand);
		} else if (classicChannel != null && classicChannel.isConnected()) {
			retCmd = classicChannel.sendApdu(cmd, timeout, isRawCommand);
		} else {
			// With no connection the call fails with code "9999" instead of returning null.
			throw new CardException("9999", ErrorCodes.getMessage("9999"));
		}

		LogUtil.log("", "RECV:" + retCmd);
		return retCmd;
	}

	public boolean isAdapterOn() {
		return bluetoothAdapter != null
				&& bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
	}

	/**
	 * 打开蓝牙
	 */
	public boolean enableBluetooth() {
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				return bluetoothAdapter.enable();
			}
		}
		// Also true when the adapter is missing or already enabled, so true does not mean the
		// adapter is on.
		return true;
	}

	/**
	 * 蓝牙是否已打开
	 */
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	/**
	 * 如果连接成功返回最后连接设备
	 */
	public ScanDeviceBean getConnectedDevice() {
		// Without a live connection the remembered device is dropped and null is returned.
		if (isConnected() == false) {
			lastDevice = null;
		}

		return lastDevice;
	}

	@Override
	public void onDeviceFound(final ScanDeviceBean bean) {
		// Every found device overwrites lastDevice before it is relayed to the app on the UI
		// thread.
		lastDevice = bean;

		if (scanCallback != null) {
			// Uses the activity stored by init; nothing is relayed when no ScanCallback was given.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scanCallback.onDeviceFound(bean);
				}
			});
		}
	}

	@Override
	public void onScanFinished(final List<ScanDeviceBean> devices,
			final ScanDeviceBean bean, final BTException btException) {
		if (progressListener != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only a result that passes the ScanDeviceManager filter is added to the list
					// and forwarded; any other result is dropped.
					if (ScanDeviceManager.matchesFilter(bean)) {
						devices.add(bean);
						progressListener.onScanFinished(devices, bean,
								btException);
					}
				}
			});
		}

		// A finish that carries an error and no device stops the countdown and both scanners.
		if (bean == null && btException != null) {
			stopScan();
		}
	}

	/**
	 * Progress from the sub-scanners is ignored; the app gets the seconds left from countdownTask.
	 */
	@Override
	public void onScanProgress(int seconds) {

	}

	@Override
	public void onConnected(final ScanDeviceBean bean) {
		lastDevice = null;

		if (scanCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanCallback.onConnected(bean);
				}
			});
		}

		// Runs after any connection, classic or BLE, whenever bleChannel exists; exceptions here
		// are printed and swallowed, and the connect event has already been posted.
		if (bleChannel != null) {
			try {
				bleChannel.release();
				bleChannel.unbindService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPaired(final ScanDeviceBean bean) {
		if (scanCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanCallback.onPaired(bean);
				}
			});
		}
	}

	/**
	 * Like the other relays, the event is dropped when no ScanCallback was registered.
	 */
	@Override
	public void onDisconnected(final ScanDeviceBean bean) {
		if (scanCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanCallback.onDisconnected(bean);
				}
			});
		}
	}

	@Override
	public void onScanError(final BTException btException) {
		if (scanCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanCallback.onScanError(btException);
				}
			});
		}
	}

	@Override
	public void onDataReceived(final ScanDeviceBean bean) {
		if (scanCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanCallback.onDataReceived(bean);
				}
			});
		}
	}
}
