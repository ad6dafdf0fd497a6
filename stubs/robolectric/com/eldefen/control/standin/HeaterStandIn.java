// Stand-in for an EldeFen heater / LED light (a device that is not rebuilt here). It plays the
// remote side of the Nordic UART link through Robolectric's Bluetooth shadows, for tests and the
// start command: it answers each frame the app writes to RX on TX, in the layouts the app's own
// parsers read, and it can advertise itself to a running or later scan.
package com.eldefen.control.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class HeaterStandIn {
    private static final String TAG = "HeaterStandIn";

    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Percent that GHL/SHL report for heat levels 0..3 ("H000", "H068", "H086", "H100"). */
    private static final int[] LEVEL_PERCENT = {0, 68, 86, 100};
    /** Byte after "SHL" for heat levels 0..3 (DeviceControlAdapter, BluetoothCommunication). */
    private static final int[] LEVEL_BYTE = {0x00, 0x08, 0x20, 0x38};

    public final String mac;
    public final BluetoothDevice device;

    // ---- state: tests set and read these directly ----
    public String name;
    public int heatLevel = 0;                  // 0..3
    public int lightLevel = 0;                 // 0..100, for LED lights (GLL)
    public boolean automaticMode = false;      // GHL answers "A..."
    public boolean antifreezeMode = false;     // GHL answers "F..."
    public int remainingSeconds = 0;           // manual run time left, bytes 4-5 of the GHL reply
    public double temperature = 21.5;          // sensor, GTS
    public double humidity = 45.0;             // sensor, GTS
    public int battery = 100;                  // sensor battery, GTS byte 3 (keep below 128)
    public byte[] sensorId = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    public double maxTemp = 30.0;              // 255 (or 254) = sensor deactivated
    public double antifreezeTemp = 5.0;        // 255 = antifreeze off
    /** 28 timers (day * 4 + slot): time byte HH << 3 | MM / 10, temperature byte (0xFF = off). */
    public final byte[] timerTime = new byte[28];
    public final byte[] timerTemp = new byte[28];
    public boolean automaticFlag = false;      // timer program on (GTI/STI index 28)
    public String serial = "123456";
    public String firmware = "02.12";
    public String password = "0000";
    public int maxHeatMinutes = 720;
    public int module = 1;
    public int type = 1;
    public int errorBits = 0;
    public char rfMode = 'O';                  // CFG: 'O' BLE, 'X', 'E', 'S'
    /** GMC/SMC block: [0] max heat level %, [2] fixed heat level, [4] flags (0x01 PW on 100 %, 0x10, 0x20; 0xFF none). */
    public final byte[] config = {100, 0, (byte) 0xFF, 0, (byte) 0xFF};
    public Calendar clock = Calendar.getInstance();
    public int rssi = -60;

    /** Every frame the app wrote to RX, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mTx;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /** Enables the default adapter and answers every GATT connection to mac from now on. */
    public HeaterStandIn(String mac, String name) {
        this.mac = mac;
        this.name = name;
        for (int i = 0; i < 28; i++) {
            timerTime[i] = (byte) (new int[]{8, 10, 12, 16}[i % 4] << 3);
            timerTemp[i] = (byte) 0xFF;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewConnection);
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /** The written frames as text (non-ASCII bytes come out as replacement characters). */
    public List<String> writtenText() {
        List<String> list = new ArrayList<>();
        synchronized (written) {
            for (byte[] f : written) list.add(new String(f, StandardCharsets.UTF_8));
        }
        return list;
    }

    /** Pushes a frame on TX as the device would on its own. */
    public void notify(final byte[] frame) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mGatt == null || mAppCallback == null) {
                    Log.w(TAG, "notify: not connected " + mac);
                    return;
                }
                mTx.setValue(frame);
                mAppCallback.onCharacteristicChanged(mGatt, mTx, frame);
            }
        });
    }

    /** The device drops the link: the app gets onDeviceDisconnected. */
    public void disconnect() {
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /**
     * Makes scans see this device: flags, the UART service UUID (only with withUartService, as
     * other Bluetooth devices around advertise without it) and the complete name, as raw bytes.
     */
    public void advertise(boolean withUartService) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(0x01); adv.write(0x06);
        if (withUartService) {
            adv.write(17); adv.write(0x07);
            long lsb = UART_SERVICE.getLeastSignificantBits();
            long msb = UART_SERVICE.getMostSignificantBits();
            for (int i = 0; i < 8; i++) adv.write((int) (lsb >>> (8 * i)));
            for (int i = 0; i < 8; i++) adv.write((int) (msb >>> (8 * i)));
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        adv.write(n.length + 1); adv.write(0x09); adv.write(n, 0, n.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // running scans of the older API (BluetoothAdapter.startLeScan) too
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, adv.toByteArray());
        }
    }

    // ---- link ----

    private void onNewConnection(final BluetoothGatt gatt) {
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);

        mGatt = gatt;
        mTx = tx;
        mAppCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Forwarder(mAppCallback));
        shadowOf(gatt).addDiscoverableService(uart);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(mac);
            }
        });
    }

    /** Records and answers writes to RX, forwards every callback to the library's one. */
    private class Forwarder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Forwarder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = null;
            if (UART_RX.equals(c.getUuid()) && c.getValue() != null) {
                frame = c.getValue().clone();
                written.add(frame);
            }
            app.onCharacteristicWrite(g, c, status);
            if (frame != null) {
                for (byte[] reply : answer(frame)) HeaterStandIn.this.notify(reply);
            }
        }

        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { app.onPhyUpdate(g, tx, rx, s); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { app.onPhyRead(g, tx, rx, s); }
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
            if (n == BluetoothGatt.STATE_DISCONNECTED && g == mGatt) mGatt = null;
            app.onConnectionStateChange(g, s, n);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(g, c, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g, c, v, s); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorRead(g, d, s); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { app.onDescriptorRead(g, d, s, v); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { app.onReliableWriteCompleted(g, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { app.onReadRemoteRssi(g, r, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { app.onMtuChanged(g, m, s); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int i, int l, int t, int s) { app.onConnectionUpdated(g, i, l, t, s); }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
        @Override public void onSubrateChange(BluetoothGatt g, int f, int l, int m, int t, int s) { app.onSubrateChange(g, f, l, m, t, s); }
    }

    // ---- the device ----

    /** Changes the state for one written frame and returns the replies (none for most set commands). */
    List<byte[]> answer(byte[] f) {
        List<byte[]> out = new ArrayList<>();
        // 0x06 + int32 hours: max heat time (BluetoothCommunication.setMaxPowerTime)
        if (f.length == 5 && f[0] == 0x06) {
            maxHeatMinutes = (f[1] << 24 | (f[2] & 0xFF) << 16 | (f[3] & 0xFF) << 8 | (f[4] & 0xFF)) * 60;
            return out;
        }
        if (f.length < 3) {
            Log.w(TAG, "unknown frame " + Arrays.toString(f));
            return out;
        }
        String cmd = new String(f, 0, 3, StandardCharsets.US_ASCII);
        switch (cmd) {
            case "GSN": // -> "GSN" + serial
                out.add(frame("GSN", serial.getBytes(StandardCharsets.US_ASCII)));
                break;
            case "RPW": // "RPW" + length byte + password -> "RPWOK" or "RPWNO"
                out.add(frame(password.equals(text(f, 4, f[3])) ? "RPWOK" : "RPWNO"));
                break;
            case "GDN": // -> "GDN" + length + first 16 name chars (space padded), then seq 1.. + "GDN" + next 16
                byte[] n = name.getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i == 0 || i * 16 < n.length; i++) {
                    byte[] chunk = Arrays.copyOfRange(n, i * 16, Math.min(n.length, i * 16 + 16));
                    if (i == 0) {
                        byte[] first = new byte[16];
                        Arrays.fill(first, (byte) ' ');
                        System.arraycopy(chunk, 0, first, 0, chunk.length);
                        out.add(frame("GDN", new byte[]{(byte) n.length}, first));
                    } else {
                        out.add(frame("", new byte[]{(byte) i}, "GDN".getBytes(StandardCharsets.US_ASCII), chunk));
                    }
                }
                break;
            case "GDT": // -> "GDT" + type byte
                out.add(frame("GDT", new byte[]{(byte) type}));
                break;
            case "GAM": // -> "GAM" + module byte
                out.add(frame("GAM", new byte[]{(byte) module}));
                break;
            case "GAV": // -> "GAV" + firmware text
                out.add(frame("GAV", firmware.getBytes(StandardCharsets.US_ASCII)));
                break;
            case "GMT": // -> "GMT" 2, max heat minutes big-endian
                out.add(frame("GMT", new byte[]{2, (byte) (maxHeatMinutes >> 8), (byte) maxHeatMinutes}));
                break;
            case "SMT": // "SMT" 2, minutes big-endian: max heat time
                if (f.length >= 6) maxHeatMinutes = (f[4] & 0xFF) << 8 | (f[5] & 0xFF);
                break;
            case "GHL": // -> status frame, see status()
                out.add(status());
                break;
            case "SHL": // "SHL" + level byte 0x00/0x08/0x20/0x38: manual heat level -> status frame
                if (f.length >= 4) {
                    int level = indexOf(LEVEL_BYTE, f[3] & 0xFF);
                    if (level >= 0) {
                        heatLevel = level;
                        automaticMode = false;
                        antifreezeMode = false;
                        remainingSeconds = level == 0 ? 0 : maxHeatMinutes * 60;
                    }
                }
                out.add(status());
                break;
            case "GTS": // -> "GTS" + battery + temperature (4 chars) + humidity (4 chars) + sensor id (6 bytes)
                out.add(frame("GTS", new byte[]{(byte) battery}, field(temperature), field(humidity), sensorId));
                break;
            case "GTA": // -> "GTA" + antifreeze temperature byte
                out.add(frame("GTA", new byte[]{tempByte(antifreezeTemp)}));
                break;
            case "STA": // "STA" + temperature byte: antifreeze temperature (0xFF = off)
                if (f.length >= 4) antifreezeTemp = tempOf(f[3]);
                break;
            case "GTM": // -> "GTM" + max temperature byte
                out.add(frame("GTM", new byte[]{tempByte(maxTemp)}));
                break;
            case "STM": // "STM" + temperature byte: max temperature (0xFF/0xFE = sensor off)
                if (f.length >= 4) maxTemp = tempOf(f[3]);
                break;
            case "GTI": // "GTI" + index (raw byte, or ASCII digits) -> "GTI" idx time temp; idx 28 -> "GTI" 28 flag
                int i = timerIndex(f);
                if (i >= 0 && i < 28) {
                    out.add(frame("GTI", new byte[]{(byte) i, timerTime[i], timerTemp[i]}));
                } else if (i == 28) {
                    out.add(frame("GTI", new byte[]{28, (byte) (automaticFlag ? 1 : 0)}));
                }
                break;
            case "STI": // "STI" + first index + (time, temp) pairs; index 28 + flag: automatic on/off
                if (f.length >= 5 && f[3] == 28) {
                    automaticFlag = f[4] == 1;
                    automaticMode = automaticFlag;
                } else {
                    for (int k = 0; f.length >= 4 && f[3] >= 0 && 5 + 2 * k < f.length && f[3] + k < 28; k++) {
                        timerTime[f[3] + k] = f[4 + 2 * k];
                        timerTemp[f[3] + k] = f[5 + 2 * k];
                    }
                }
                break;
            case "GMC": // -> "GMC" 5 + config block
                out.add(frame("GMC", new byte[]{(byte) config.length}, config));
                break;
            case "SMC": // "SMC" + count + index + values: config[index..] (count = 1 + number of values)
                for (int k = 0; f.length >= 5 && f[4] >= 0 && k < f[3] - 1 && 5 + k < f.length && f[4] + k < config.length; k++) {
                    config[f[4] + k] = f[5 + k];
                }
                break;
            case "CFG": // "CFG" -> "CFG" + 6 serial chars + ' ' + RF mode + firmware; "CFG" + mode: RF mode
                if (f.length >= 4) {
                    rfMode = (char) f[3];
                } else {
                    String s6 = (serial + "      ").substring(0, 6);
                    out.add(frame("CFG", (s6 + " " + rfMode + firmware).getBytes(StandardCharsets.US_ASCII)));
                }
                break;
            case "RTC": // "RTC" -> "RTC" + clock; "RTC" sec min hour day weekday month year-2000: set clock
                if (f.length >= 10) {
                    clock = Calendar.getInstance();
                    clock.clear();
                    clock.set(2000 + f[9], f[8] - 1, f[6], f[5], f[4], f[3]);
                } else {
                    int weekday = clock.get(Calendar.DAY_OF_WEEK) - 1;
                    out.add(frame("RTC", new byte[]{(byte) clock.get(Calendar.SECOND), (byte) clock.get(Calendar.MINUTE),
                            (byte) clock.get(Calendar.HOUR_OF_DAY), (byte) clock.get(Calendar.DAY_OF_MONTH),
                            (byte) (weekday == 0 ? 7 : weekday), (byte) (clock.get(Calendar.MONTH) + 1),
                            (byte) (clock.get(Calendar.YEAR) - 2000)}));
                }
                break;
            case "GLL": // -> "GLL" 2 + value big-endian, value = ceil(level^2 / 2.5) so sqrt(value * 2.5) gives the level
                int value = (int) Math.ceil(lightLevel * lightLevel / 2.5);
                out.add(frame("GLL", new byte[]{2, (byte) (value >> 8), (byte) value}));
                break;
            case "GER": // -> "GER" 4 + error bits big-endian
                out.add(frame("GER", new byte[]{4, (byte) (errorBits >> 24), (byte) (errorBits >> 16),
                        (byte) (errorBits >> 8), (byte) errorBits}));
                break;
            default:
                Log.w(TAG, "unknown frame " + new String(f, StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * "H" + percent (3 digits) in manual mode, "A" + percent with the automatic mode, "F" + percent
     * with the antifreeze mode, then 2 bytes big-endian: remaining seconds ("H") or 1/16 s ("A", "F").
     */
    private byte[] status() {
        String letter = antifreezeMode ? "F" : automaticMode ? "A" : "H";
        int time = letter.equals("H") ? remainingSeconds : Math.min(0xFFFF, remainingSeconds * 16);
        String percent = String.format(Locale.US, "%03d", LEVEL_PERCENT[Math.max(0, Math.min(3, heatLevel))]);
        return frame(letter + percent, new byte[]{(byte) (time >> 8), (byte) time});
    }

    /** Index after "GTI": a raw byte (DeviceSettingFragment) or ASCII digits (DeviceSettingsActivity). */
    private static int timerIndex(byte[] f) {
        if (f.length < 4) return -1;
        if (f[3] >= '0' && f[3] <= '9') {
            try {
                return Integer.parseInt(new String(f, 3, f.length - 3, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return f[3] & 0xFF;
    }

    /** Temperature byte: bit 7 sign, low 7 bits half degrees; 255 and 254 stay as they are. */
    public static byte tempByte(double t) {
        if (t >= 254) return (byte) (int) t;
        int half = (int) Math.round(Math.abs(t) * 2) & 0x7F;
        return (byte) (t < 0 ? half | 0x80 : half);
    }

    public static double tempOf(byte b) {
        int v = b & 0xFF;
        if (v >= 0xFE) return v;
        double t = (v & 0x7F) / 2.0;
        return (v & 0x80) != 0 ? -t : t;
    }

    /** A GTS text field: 4 characters, e.g. "21.5", "05.0", "-3.5", "255." */
    private static byte[] field(double v) {
        String s = String.format(Locale.US, "%04.1f", v) + "    ";
        return s.substring(0, 4).getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] f, int from, byte length) {
        int len = Math.max(0, Math.min(length & 0xFF, f.length - from));
        return new String(f, from, len, StandardCharsets.US_ASCII);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    private static byte[] frame(String head, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = head.getBytes(StandardCharsets.US_ASCII);
        out.write(h, 0, h.length);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
