/*
 * Tracks whether the app is licensed and how many trial days remain, and keeps that state in an
 * AES-encrypted record written to app-private storage and to hidden files under the external
 * storage directories. A single instance is built through init/initAsync once the dictionary
 * manager has loaded, and those calls supply the trial length, product, platform and tier to the
 * constructor; queued listeners fire once the instance exists. The constructor's refresh loads
 * saved state, else tries a license store, else starts a fresh trial keyed to a hashed device ID,
 * then saves and may start a background key check whose ResultHandler updates the state. Day
 * values are whole days since the Unix epoch (UTC midnights), and getRemainingDays passes its
 * result through clampDays so that moving the clock back cannot add days. Most reads and writes of
 * shared state synchronize on the instance.
 */
package com.fenlerel.msdict.license;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ProductInfoHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages how much the user is allowed to use the application.
 * <p>
 * Note that "day" in this class refers to the 24 h period starting at midnight,
 * not at the same time as the first using of the application (as sometimes
 * implied).
 */
public class TrialManager {

    /**
     * Callback run once the singleton exists, either at once or when createInstance finishes.
     */
    public interface Listener {
        void onReady();
    }

    /**
     * Callbacks queued by initAsync while no instance exists; createInstance calls each one once
     * and then clears the list.
     */
    public static List<Listener> listeners = new ArrayList<>();

    /**
     * The singleton; createInstance sets it only when it is still null.
     */
    private static TrialManager instance;

    // Weak reference to the application context
    private WeakReference<Context> contextRef;

    /**
     * Hashed device ID; null means no usable state was loaded, and saveState refuses to write
     * while it is null.
     */
    private String serial;
    /**
     * First day of the trial; getRemainingDays sets it to -1 once the count reaches zero.
     */
    private int trialStartDay;
    private int trialDays;
    /**
     * Day of the last clampDays run, used to detect a clock moved backwards; 0 means not yet
     * known.
     */
    private int lastDay;
    /**
     * Persisted day counter that clampDays only ever lowers or keeps.
     */
    private int remainingDays;
    private boolean activated;
    private boolean extended;
    /**
     * Values set here: 0 none, 1 a key that fails isValidKey, 2 a 13-digit key, 3 a verified store
     * entry, 4 a store found by activateFromStore.
     */
    private int licenseType;
    private String licenseKey;
    private int extraDays;
    /**
     * Format version of the loaded record; writeState always writes 3 regardless of this field.
     */
    private int version = 3; // 0 - original
    // 1 - added pendingChange and checkTime
    // 2 - added storedSerial
    // 3 - added extended and extraDays

    private boolean pendingChange = false;
    /**
     * Newly computed device ID waiting for a type-2 license check to confirm it; null when no
     * change is pending.
     */
    private String pendingSerial = null;
    /**
     * Time in milliseconds of the last verification result; 0 makes isExpiredCheck true.
     */
    private long checkTime = 0;
    /**
     * Serial reported by LicenseStore, persisted from record version 2 onward.
     */
    private String storedSerial = null;

    /**
     * Hidden directory name derived from the package name; setupCrypto must set it before
     * nomediaFile is used.
     */
    private String dataSubdir;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    /**
     * Device display code from DeviceInfo, refreshed on every refresh and stored in the record.
     */
    private int displayCode;
    private String extraInfo = null;

    /**
     * Day the app was first seen, used by getDaysUsed; 0 means unknown.
     */
    private int installDay;
    private int productId;
    private int platformId;
    private int tier;

    /**
     * Creates a trial manager that allows at most <tt>trialDays</tt> of using
     * the application.
     *
     * @param context   the global application context
     * @param trialDays how many days will last the trial.
     */
    private TrialManager(Context context, int trialDays, short productId, short platformId, short tier) {
        // A weak reference keeps the singleton from holding the context alive; every use checks
        // for null.
        contextRef = new WeakReference<Context>(context);
        this.trialDays = trialDays;
        this.lastDay = 0;
        remainingDays = trialDays;
        this.productId = productId;
        this.platformId = platformId;
        this.tier = tier;

        // All loading and saving happens here, so the instance is complete before createInstance
        // notifies listeners.
        refresh(productId, platformId, tier);
    }

    /**
     * Returns the smaller of the computed days and the stored counter, updating and saving the
     * counter. Example: lastDay 100, remainingDays 10; clock set back to day 98 with days 14 makes
     * remainingDays 9 and returns 9; on day 101 with days 12 it also becomes 9; on day 103 with
     * days 7 the counter drops to 7.
     */
    private int clampDays(int days) {
        synchronized (this) {
            int today = today();
            // Test if the system clock is tampered with and force the same
            // day
            if (days > 0) {
                // A day earlier than the last one seen still costs one day, so rewinding the clock
                // cannot extend the trial.
                if (today < lastDay) {
                    // Advance the day counter
                    --remainingDays;
                    days = remainingDays;
                } else if (days > remainingDays) {
                    if (today != lastDay) {
                        // Advance the day counter
                        remainingDays -= (today - lastDay);
                    }
                    days = remainingDays;
                } else {
                    // The computed value is already lower, so the counter follows it down.
                    remainingDays = days;
                }
                lastDay = today;
                // Update trial preferences
                Context context = contextRef.get();
                if (context != null) {
                    saveState(context);
                }
            } else if (days < 0) {
                days = 0;
            }
        }

        return days;
    }

    public static TrialManager getInstance() {
        return instance;
    }

    /**
     * Builds "<dir>/.<hash>/.nomedia"; the state record itself is stored under that name, e.g.
     * "/sdcard" gives "/sdcard/.<hash>/.nomedia".
     */
    private final File nomediaFile(Context context, String path) {
        if (!path.endsWith("/"))
            path += "/";
        return new File(path + dataSubdir + "/.nomedia");
    }

    /**
     * Same as initAsync with no listener.
     */
    public static void init(Context context) {
        initAsync(context, null);
    }

    /**
     * Only the first call builds the instance; later calls are ignored even with other arguments.
     * The application context is stored, not the caller's.
     */
    public static void createInstance(Context context, int trialDays, short productId, short platformId, short tier) {
        if (instance == null) {
            instance = new TrialManager(context.getApplicationContext(), trialDays, productId, platformId, tier);
            if (listeners.size() > 0) {
                for (Listener l : listeners) {
                    l.onReady();
                }
                listeners.clear();
            }
        }
    }

    /**
     * When the instance exists the listener runs at once on the caller's thread; otherwise it is
     * queued and creation waits, when needed, for dictionary 0 to finish loading.
     */
    public static void initAsync(final Context context, Listener listener) {
        if (TrialManager.getInstance() == null) {
            if (listener != null) {
                listeners.add(listener);
            }
            DictionaryManager dman = DictionaryManager.getInstance(context);
            if (dman.isLoaded()) {
                initFromSettings(context);
            } else {
                dman.loadDictionaryAt(0, new Runnable() {
                    @Override
                    public void run() {
                        initFromSettings(context);
                    }
                });
            }
        } else if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Load the serial number and trial days remaining from a
     * FileInputStream object.
     */
    private void readState(Context context, FileInputStream fis) {
        // Open the input stream

        InputStream is = fis;
        DataInputStream dis = null;
        try {
            // If the cipher cannot be initialized the record is read as plain bytes from the file
            // stream.
            if (cipher != null) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);
                    is = new CipherInputStream(fis, cipher);
                } catch (Throwable t) {
                }
            }
            dis = new DataInputStream(is);

            // Get the data
            serial = dis.readUTF();
            trialStartDay = dis.readInt();
            activated = dis.readBoolean();
            licenseType = dis.readInt();
            if (licenseType != 0) {
                licenseKey = dis.readUTF();
            }
            boolean failed = false;
            displayCode = 0;
            // Missing displayCode marks the record as version 0, so the version read is skipped.
            try {
                displayCode = dis.readInt();
            } catch (Throwable t) {
                failed = true;
            }
            version = 0;
            if (!failed) {
                try {
                    version = dis.readInt();
                } catch (Throwable t) {
                }
            }

            if (version >= 1) {
                pendingChange = dis.readBoolean();
                checkTime = dis.readLong();
            }
            if (version >= 2) {
                storedSerial = dis.readUTF();
            } else {
                // Records older than version 2 take the stored serial from LicenseStore instead.
                storedSerial = (String) LicenseStore.loadStored(context).first;
            }
            if (version >= 3) {
                extended = dis.readBoolean();
                extraDays = dis.readInt();
            }

            // Each trailing field is read in its own try so records written without it keep the
            // existing value; after one hits end of stream the rest fail the same way.
            try {
                installDay = dis.readInt();
            } catch (Exception e) {
            }

            try {
                lastDay = dis.readInt();
            } catch (Exception e) {
            }

            try {
                remainingDays = dis.readInt();
            } catch (Exception e) {
            }

            try {
                extraInfo = dis.readUTF();
            } catch (Exception e) {
            }

        } catch (Throwable t) {
            // A null serial is the failure signal checked by loadState and refresh.
            serial = null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ie) {
                }
            }
            // The cipher stream is closed only when it was created, so fis is not handled twice
            // here.
            if ((is != null) && (is != fis)) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ie) {
                }
            }
        }
    }

    /**
     * Save the serial number and trial days remaining to a
     * FileOutputStream object.
     */
    private void writeState(FileOutputStream fos) {
        OutputStream os = fos;
        DataOutputStream dos = null;
        try {
            if (cipher != null) {
                try {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    os = new CipherOutputStream(fos, cipher);
                } catch (Throwable t) {
                }
            }

            dos = new DataOutputStream(os);

            // Write out the data
            dos.writeUTF(serial);
            dos.writeInt(trialStartDay);
            dos.writeBoolean(activated);
            dos.writeInt(licenseType);
            if (licenseType != 0) {
                dos.writeUTF(licenseKey);
            }
            dos.writeInt(displayCode);

            // Version 1
            dos.writeInt(3);
            dos.writeBoolean(pendingChange);
            dos.writeLong(checkTime);

            // Version 2
            dos.writeUTF(storedSerial != null ? storedSerial : "");

            // Version 3
            dos.writeBoolean(extended);
            dos.writeInt(extraDays);

            dos.writeInt(installDay);
            dos.writeInt(lastDay);
            dos.writeInt(remainingDays);

            // writeUTF throws on a null extraInfo; the field is then left out and readState keeps
            // the default when it reaches end of stream.
            try {
                dos.writeUTF(extraInfo);
            } catch (Exception e) {
            }

            // Clean up, success!
            dos.close();
        } catch (Throwable t) {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ie) {
                }
            }

        }
    }

    /**
     * This is where all the serial number stuff is done. This is called to
     * verify the serial number when the app is started.
     */
    private void refresh(short productId, short platformId, short tier) {
        synchronized (this) {

            Context context = contextRef.get();
            if (context != null) { // If we've lost the context, we can't do much
                // here
                setupCrypto(context);

                boolean activationOk = loadState(context);

                if (!activationOk) {
                    activationOk = activateFromStore(context);
                }

                if (!activationOk) {
                    activationOk = tryActivate(context, productId, platformId, tier);
                }

                onActivationChanged(activationOk);

                displayCode = DeviceInfo.getDisplayCode(contextRef.get());
                // The fresh trial keeps remainingDays at the trialDays value set by the
                // constructor.
                if (!activationOk) {
                    serial = computeDeviceId(context);
                    trialStartDay = today();
                    lastDay = today();
                    activated = false;
                    extended = false;
                    licenseType = 0;
                    licenseKey = null;
                    version = 3;

                    storedSerial = (String) LicenseStore.loadStored(context).first;
                } else {
                    // Store-based activation leaves serial null because nothing was loaded, so a
                    // device ID is computed here.
                    if (serial == null) {
                        serial = computeDeviceId(context);
                        version = 3;
                    }
                    if (storedSerial == null) {
                        storedSerial = (String) LicenseStore.loadStored(context).first;
                    }
                }

                // Records without lastDay or installDay get today, or the trial start when there
                // is one.
                if (lastDay == 0) {
                    lastDay = today();
                }
                if (installDay == 0) {
                    if (trialStartDay != -1) {
                        installDay = trialStartDay;
                    } else {
                        installDay = today();
                    }
                }
                markPending(context);
                // If the recomputed ID matches, the pending flag clears. If it differs, the new ID
                // is used at once unless this is an activated type-2 license, which keeps it
                // pending until ResultHandler confirms it.
                if (pendingChange) {
                    pendingSerial = computeDeviceId(context);
                    if (pendingSerial.equals(serial)) {
                        pendingChange = false;
                        pendingSerial = null;
                    } else {
                        if (!activated || licenseType != 2) {
                            serial = pendingSerial;
                            pendingChange = false;
                            pendingSerial = null;
                        }
                    }
                }
                // Saving before verification means the background check starts from the persisted
                // state.
                saveState(context);

                startVerification(context);
            }
        }
    }

    private void onActivationChanged(boolean activationOk) {
        if (activationOk) {
            if (!activated && !extended) {
                WeakReference<Context> ref = contextRef;
            }
        }
    }

    /**
     * Returns true whenever a license store is available, even when verification fails; in that
     * case the trial restarts today with licenseType 0 and activated false.
     */
    private boolean tryActivate(Context context, short productId, short platformId,
                                short tier) {
        LicenseStore ls = new LicenseStore(context);
        ls.setKeys(Codec.STORE_KEY, (short) trialDays);
        if (ls.isAvailable()) {
            ls.selectEntry(productId, platformId, tier);
            ls.verifyKey();
            if (ls.isVerified()) {
                String key = Codec.encode(ls.getEntryData());
                activated = true;
                licenseType = 3;
                licenseKey = key;
            } else {
                licenseType = 0;
                licenseKey = null;
                activated = false;
            }
            trialStartDay = today();
            storedSerial = ls.getSerial();
            ls.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return true if the supplied string is a license key
     */
    public static boolean isValidKey(String key) {
        if (key.length() != 13)
            return false;
        for (char c : key.toCharArray()) {
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Whole UTC days since the epoch, e.g. 86,400,000 ms is day 1 and 172,799,999 ms is still day
     * 1.
     */
    public static int today() {
        return (int) (System.currentTimeMillis() / (24L * 60L * 60L * 1000L));
    }

    /**
     * Passes maxResults as the trial length and status/selected count as product/platform, with
     * Dimensions values taking over when present, and a fixed tier of 7. If the dictionary is not
     * loaded nothing is created and queued listeners wait. The short casts truncate values outside
     * the short range.
     */
    private static void initFromSettings(Context context) {
        DictionaryManager dman = DictionaryManager.getInstance(context);
        if (dman.isLoaded()) {
            int status = dman.getStatusCode();
            int selectes = dman.getSelectedCount();
            int maxResults = dman.getMaxResults();
            ProductInfoHolder.Dimensions dims = dman.getState();
            if (dims != null) {
                status = dims.getProductId();
                selectes = dims.getPlatformId();
            }
            TrialManager.createInstance(context, (short) maxResults,
                    (short) status, (short) selectes, (short) 7);
        }
    }

    /**
     * Return an SHA1 hash of the supplied string, encoded with URL-safe Base64
     * without line wrapping.
     *
     * @param serial - serial to obfuscate
     * @return obfuscated serial
     */
    private String hashId(String serial) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e("MSDict", "Error initializing SHA1 message digest");
        }

        try {
            md.update(serial.getBytes("ASCII"));

        } catch (UnsupportedEncodingException e) {
            // Shouldn't occur
            e.printStackTrace();
        }

        byte[] digest = md.digest();
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // ///////////////////////////// Activation all-in-one block

    private void startVerification(Context context) {
        if (activated && licenseType == 2) {
            if ((pendingSerial != null) || isExpiredCheck()) {
                ResultHandler handler = new ResultHandler();
                new ActivationThread(context, handler, licenseKey,
                        getSerialIfPending(), getCurrentSerial(), getProductId(), getPlatformId(), true).start();
            }
        }
    }

    /**
     * Records older than version 1 always force a device-ID recheck in refresh.
     */
    private void markPending(Context context) {
        if (version < 1) {
            pendingChange = true;
        }
    }

    /**
     * Applies the outcome of the background key check under the outer instance's lock, like the
     * other mutators.
     */
    class ResultHandler implements ResultListener {

        @Override
        public void onResult(int rc) {
            synchronized (TrialManager.this) {
                Context context = contextRef.get();
                if (context != null) {
                    // A result of any code confirms the pending device ID; a non-zero code also
                    // revokes the license.
                    if (pendingSerial != null) {
                        serial = pendingSerial;
                        pendingChange = false;
                        pendingSerial = null;
                    }
                    if (rc != 0) {
                        licenseType = 0;
                        licenseKey = null;
                        activated = false;
                    }
                    checkTime = System.currentTimeMillis();
                    saveState(context);
                }
            }
        }

        /**
         * Errors change nothing, so checkTime stays old and the next refresh starts another check.
         */
        @Override
        public void onError(Throwable error) {
        }
    }

    /**
     * The AES key is the 16-byte MD5 digest of a fixed byte string, giving AES-128; if MD5 is
     * unavailable the raw bytes are used. When no cipher is created, readState and writeState work
     * in plain bytes.
     */
    private void setupCrypto(Context context) {
        dataSubdir = "." + hashId(context.getPackageName());

        byte[] key = "STATE_KEY_PLACEHOLDER".getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key);
            key = new SecretKeySpec(digest, "AES").getEncoded();
        } catch (Throwable t) {
        }
        keySpec = new SecretKeySpec(key, "AES");

        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            // Shouldn't happen
        } catch (NoSuchPaddingException e) {
            // Shouldn't happen
        }
    }

    /**
     * Needs network connectivity; on success it sets type 4 with an empty key but leaves serial
     * for refresh to compute.
     */
    private boolean activateFromStore(Context context) {
        if (Connectivity.isConnected(context)) {
            LicenseStore ls = new LicenseStore(context);
            ls.setKeys(Codec.STORE_KEY, (short) trialDays);
            if (ls.isAvailable()) {
                activated = true;
                licenseType = 4;
                licenseKey = "";
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the phone IMEI, then the Wi-Fi MAC, then Build.SERIAL, and falls back to a random
     * UUID; only the SHA-1 hash is stored. A UUID fallback yields a different ID on each call.
     */
    private String computeDeviceId(Context context) {
        String deviceId = readImei(context);

        if (deviceId == null) {
            deviceId = readMacAddress(context);
        }

        if (deviceId == null) {
            deviceId = readBuildSerial(context);
        }

        if (deviceId == null) {
            deviceId = randomId(context);
        }

        Log.v("SerialNumber2", "Device Id is |" + deviceId + "|");

        return hashId(deviceId);
    }

    private String randomId(Context context) {
        return UUID.randomUUID().toString();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String readBuildSerial(Context context) {
        // Build.SERIAL exists from API 9, so older devices get null and fall through to the next
        // source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Build.SERIAL;
        }
        return null;
    }

    /**
     * Returns null when there is no Wi-Fi service or connection info; exceptions are logged and
     * also give null.
     */
    private String readMacAddress(Context context) {
        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        if (wman != null) {
            try {
                Log.v("SerialNumber2", "Wifi manager found.");
                WifiInfo wi = wman.getConnectionInfo();
                if (wi != null) {
                    macAddress = wi.getMacAddress();
                    Log.v("SerialNumber2", "Mac address is |" + macAddress + "|");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macAddress;
    }

    /**
     * Returns null when there is no telephony service, the phone type is NONE, or getDeviceId
     * throws, for example without the permission.
     */
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    private String readImei(Context context) {
        String deviceId = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return deviceId;
            }
            Log.v("SerialNumber2", "Device type is " + tm.getPhoneType());
            deviceId = tm.getDeviceId();
        } catch (Throwable t) {
            return deviceId;
        }
        try {
            Log.v("SerialNumber2", "Device id from phone is |" + deviceId + "|");
        } catch (Throwable t) {
        }
        return deviceId;
    }

    /**
     * Load the serial number and trial days remaining
     */
    private boolean loadState(Context context) {
        serial = null;

        try {
            FileInputStream fis = context.openFileInput(".mssnDatabase2");
            readState(context, fis);
        } catch (FileNotFoundException e) {
        }

        if (serial == null) {
            List<String> adirs = StorageDirs.getDirs(context, false);
            for (String dir : adirs) {
                File af = nomediaFile(context, dir);
                if (af.exists()) {
                    try {
                        FileInputStream afis = new FileInputStream(af);
                        readState(context, afis);
                    } catch (FileNotFoundException e) {
                    }
                    if (serial != null) {
                        break;
                    }
                }
            }
        }

        return (serial != null);
    }

    /**
     * Save the serial number and trial days remaining
     */
    private void saveState(Context context) {
        // Nothing is written until a serial exists, which keeps partial state from overwriting a
        // good record.
        if (serial == null)
            return;
        // Save to the internal storage
        try {
            FileOutputStream fos = context.openFileOutput(".mssnDatabase2", Context.MODE_PRIVATE);
            writeState(fos);
        } catch (FileNotFoundException e) {
        }

        // Save to the external storage
        List<String> adirs = StorageDirs.getDirs(context, false);
        // Every external directory gets its own copy, creating the hidden directory and deleting
        // the old file first.
        for (String dir : adirs) {
            File af = nomediaFile(context, dir);
            File ad = af.getParentFile();
            // Create the directory
            if (ad != null) {
                ad.mkdirs();
            }
            // Delete the old database if it exists at an external location
            af.delete();
            try {
                FileOutputStream fos = new FileOutputStream(af);
                writeState(fos);
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * Uses the absolute difference so a clock moved back by over a day also triggers a check; a
     * checkTime of 0 always counts as expired.
     */
    private boolean isExpiredCheck() {
        return Math.abs(System.currentTimeMillis() - checkTime) > (24 * 60 * 60 * 1000);
    }

    /**
     * Any key activates the app; a 13-digit key becomes type 2, which startVerification later
     * checks, and anything else becomes type 1.
     */
    public void setLicenseKey(String key) {
        synchronized (this) {
            licenseKey = key;
            if (isValidKey(key))
                licenseType = 2;
            else
                licenseType = 1;
            activated = true;

            Context context = contextRef.get();
            if (context != null) {
                saveState(context);
            }
        }
    }

    /**
     * Stores the value and persists it at once.
     */
    public void setExtraInfo(String info) {
        extraInfo = info;
        saveState(contextRef.get());
    }

    public boolean isExtended() {
        return extended;
    }

    // ///////////////////////////// Activation code getters

    public boolean isActivated() {
        synchronized (this) {
            return activated;
        }
    }

    public int getInstallDay() {
        return installDay;
    }

    /**
     * Days since installDay, e.g. installDay 100 and today 107 give 7.
     */
    public int getDaysUsed() {
        return today() - getInstallDay();
    }

    /**
     * @return The number of trial days remaining, -1 if no limit exists
     */
    public int getRemainingDays() {
        synchronized (this) {
            int rv = 0;
            // Get this value regardless the check
            boolean installed = DictionaryManager.getInstance(contextRef.get())
                    .isOfflineAvailable();
            if (!installed) {
                int today = today();
                if (trialStartDay >= 0 && today >= trialStartDay)
                    rv = trialDays - (today - trialStartDay);
                // Handle time rolling over
                if (rv < 0)
                    rv = 0;
                // The first time the count hits zero the start becomes -1 and is saved, so later
                // calls stay at zero.
                if (rv == 0 && trialStartDay != -1) {
                    trialStartDay = -1;
                    Context context = contextRef.get();
                    if (context != null) {
                        saveState(context);
                    }
                }
                // Verify we're not underfull
                rv = clampDays(rv);
            } else {
                rv = -1;
            }

            return rv;
        }
    }

    /**
     * Activated users are never over the trial; otherwise it depends on getRemainingDays, which
     * may save state as a side effect.
     */
    public boolean isTrialOver() {
        synchronized (this) {
            return !activated && getRemainingDays() == 0;
        }
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Returns the old serial only while a new device ID is pending, otherwise null.
     */
    public String getSerialIfPending() {
        synchronized (this) {
            return pendingSerial != null ? serial : null;
        }
    }

    /**
     * Returns the pending ID when there is one, so verification uses the newest device ID.
     */
    public String getCurrentSerial() {
        synchronized (this) {
            return (pendingSerial == null ? serial : pendingSerial);
        }
    }

    public int getProductId() {
        synchronized (this) {
            return productId;
        }
    }

    public int getPlatformId() {
        synchronized (this) {
            return platformId;
        }
    }

    /**
     * Reads the first 13 bytes of the classpath resource; any non-digit byte or early end of
     * stream (-1) gives null, and bytes after the 13th are ignored.
     */
    public String readKeyResource() {
        String rv = null;
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(
                    "/Resources/key");
            if (is != null) {
                StringBuilder sb = new StringBuilder(13);
                for (int i = 0; i < 13; ++i) {
                    int c = is.read();
                    if (c >= '0' && c <= '9') {
                        sb.append((char)c);
                    } else {
                        return rv;
                    }
                }
                if (sb.length() == 13) {
                    rv = sb.toString();
                }
            }
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
        return rv;
    }

    /**
     * Marks the trial as extended with 6 extra days and saves right away when the context is still
     * alive.
     */
    public void extend() {
        extended = true;
        extraDays = 6;
        Context context = contextRef.get();
        if (context != null) {
            saveState(context);
        }
    }
}
