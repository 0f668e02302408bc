/*
 * Keeps one process-wide set of tap-to-translate options (a legacy flag, a fallback flag, a
 * package name and an entry type) and stores them in files encrypted with a shared cipher.
 * initialize creates the instance only when both device checks pass, and loadState then sets up
 * the cipher and directory suffix. It reads the first complete copy found in the storage
 * directories, or else seeds defaults and writes them out. Each setter changes its field and, when
 * asked, calls persist, which rewrites every copy through writeData. readData and writeData use
 * the same field order, so they must change together.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.StorageDirs;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.viewer.R;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TapToTranslateSettings
{
    /**
     * Stays null until initialize passes both checks, so getInstance can return null and callers
     * must handle that. volatile is what the double-checked locking in initialize relies on.
     */
    private static volatile TapToTranslateSettings instance = null;

    private static final String DATA_FILE_NAME = ".tttData";

    private boolean legacyEnabled;
    private boolean fallbackEnabled;
    private String packageName;
    private String entryType;

    /**
     * Hidden subdirectory name set by initCipher; getDataFile uses it, so initCipher must run
     * before any data path is built.
     */
    private String dataDirSuffix;
    private SecretKeySpec key;
    /**
     * Shared by reads and writes; each use re-inits it in the mode it needs. A null cipher means
     * the fields are written and read without encryption.
     */
    private Cipher cipher;

    private TapToTranslateSettings()
    {
    }

    public static TapToTranslateSettings getInstance()
    {
        return instance;
    }

    /**
     * Builds path/suffix/.tttData, adding a slash only when path lacks one, so "/a" and "/a/" give
     * the same file.
     */
    private File getDataFile(Context context, String path)
    {
        if (!path.endsWith("/"))
            path += "/";

        path += dataDirSuffix;

        return new File(path + "/" + DATA_FILE_NAME);
    }

    /**
     * Hashes the ASCII bytes of value with SHA-1 and Base64-encodes the 20-byte digest with the
     * URL-safe alphabet ('-' and '_' instead of '+' and '/') and no line breaks. That gives 28
     * characters, usable as a directory name.
     */
    private String sha1Base64(String value)
    {
        MessageDigest m = null;

        try
        {
            m = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }

        try
        {
            m.update(value.getBytes("ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        byte[] data = m.digest();

        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * The outer null test skips the lock once an instance exists; the inner one stops two threads
     * from both creating it. If either check fails, instance stays null and the next call runs the
     * checks again.
     */
    static public void initialize(Context context)
    {
        if (null == instance)
            synchronized (TapToTranslateSettings.class)
            {
                if (null == instance)
                {
                    if (DeviceInfo.isCompatible(context) &&
                        FeatureChecker.hasTapToTranslate(context))
                    {
                        instance = new TapToTranslateSettings();
                        instance.loadState(context);
                    }
                }
            }
    }


    /**
     * Writes legacyEnabled, packageName, entryType and fallbackEnabled in that order, encrypting
     * when the cipher inits and writing plain bytes otherwise. Closing the DataOutputStream also
     * closes the wrapped streams, and the extra closes in finally only swallow errors.
     */
    private void writeData(FileOutputStream fileOutputStream)
    {
        OutputStream o = null;
        DataOutputStream s = null;

        try
        {
            o = fileOutputStream;

            if (null != cipher)
            {
                try
                {
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    o = new CipherOutputStream(fileOutputStream, cipher);
                }
                catch (Throwable ex)
                {
                    // fall back to the unencrypted stream
                    o = fileOutputStream;
                }
            }

            s = new DataOutputStream(o);

            try
            {
                // Each field has its own try, so a failed write is swallowed and writing goes on
                // with the next field.
                s.writeBoolean(legacyEnabled);
            }
            catch (Exception ex)
            {
            }

            try
            {
                s.writeUTF(packageName);
            }
            catch (Exception ex)
            {
            }

            try
            {
                s.writeUTF(entryType);
            }
            catch (Exception ex)
            {
            }

            try
            {
                s.writeBoolean(fallbackEnabled);
            }
            catch (Exception ex)
            {
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            try
            {
                if (null != s)
                    s.close();
            }
            catch (IOException e)
            {
            }

            try
            {
                if (null != o && o != fileOutputStream)
                    o.close();
            }
            catch (IOException e)
            {
            }

            try
            {
                if (null != fileOutputStream)
                    fileOutputStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Reads the fields in writeData's order and returns false if any of the first three fails.
     * Fields read before a failure keep their new values. A missing fourth field is not a failure.
     */
    private boolean readData(Context context, FileInputStream fileInputStream)
    {
        InputStream i = null;
        DataInputStream s = null;
        boolean read = true;

        try
        {
            i = fileInputStream;

            if (null != cipher)
            {
                try
                {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    i = new CipherInputStream(fileInputStream, cipher);
                }
                catch (Throwable ex)
                {
                    // fall back to the unencrypted stream
                    i = fileInputStream;
                }
            }

            s = new DataInputStream(i);

            try
            {
                legacyEnabled = s.readBoolean();
            }
            catch (Exception ex)
            {
                read = false;
            }

            try
            {
                // Passing false keeps loading from calling persist.
                setPackageName(s.readUTF(), false, context);
            }
            catch (Exception ex)
            {
                read = false;
            }

            try
            {
                setEntryType(s.readUTF(), false, context);
            }
            catch (Exception ex)
            {
                read = false;
            }

            try
            {
                fallbackEnabled = s.readBoolean();
            }
            catch (Exception ex)
            {
                // Reached when the stream ends after three fields; the flag then defaults to true
                // below Android 10 (API 29) and false from 10 on.
                fallbackEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
            }
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            try
            {
                if (null != s)
                    s.close();
            }
            catch (IOException e)
            {
            }

            try
            {
                if (null != i && i != fileInputStream)
                    i.close();
            }
            catch (IOException e)
            {
            }

            try
            {
                if (null != fileInputStream)
                    fileInputStream.close();
            }
            catch (IOException e)
            {
            }
        }

        return read;
    }

    /**
     * Takes the directory suffix from the app_package_prefix string resource. Takes the AES key
     * from the MD5 digest of a fixed byte string, a 16-byte AES-128 key. If the digest fails, the
     * raw bytes are used as the key instead.
     */
    private void initCipher(Context context)
    {
        dataDirSuffix = "." + sha1Base64(context.getString(R.string.app_package_prefix));

        byte[] keyRaw = "qwer us1000l ddd111us ".getBytes();

        try
        {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            byte[] md5 = md5Digest.digest(keyRaw);

            SecretKeySpec md5Key = new SecretKeySpec(md5, "AES");
            // getEncoded returns the key bytes, so keyRaw becomes the 16-byte digest.
            keyRaw = md5Key.getEncoded();
        }
        catch (Throwable e)
        {
            // ignore
        }

        key = new SecretKeySpec(keyRaw, "AES");
        try
        {
            // If the lookup fails, cipher stays null and data is read and written unencrypted.
            cipher = Cipher.getInstance("AES");
        }
        catch (NoSuchAlgorithmException e)
        {
            // ignore
        }
        catch (NoSuchPaddingException e)
        {
            // ignore
        }
    }

    /**
     * When stored data loads, the saved package is checked against the receivers. When it doesn't
     * load, defaults are set with shouldPersist false and written once by the single persist call
     * at the end.
     */
    private void loadState(Context context)
    {
        if (null == context)
            return;

        initCipher(context);

        if (readAllData(context))
        {
            String packageName = getPackageName();
            List<ResolveInfo> resolveInfos = TTTReceiver.getReceivers(context);
            boolean found = false;
            // Null entries are skipped. If the saved name is the string "null", getPackageName
            // returns null and no entry matches. In that case, or when no receiver has the
            // package, it is reset to this app's package and saved.
            for (ResolveInfo resolveInfo : resolveInfos)
            {
                if (null == resolveInfo)
                    continue;

                if (resolveInfo.activityInfo.packageName.equals(packageName))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                setPackageName(context.getPackageName(), true, context);
        }
        else
        {
            String[] entryValues = context.getResources().getStringArray(R.array.ttt_type_entry_values);

            // Both flags start true below API 29 and false from 29 on.
            legacyEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
            fallbackEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);

            setPackageName(context.getPackageName(), false, context);
            // Uses the first entry of ttt_type_entry_values, so that array must not be empty.
            setEntryType(entryValues[0], false, context);

            persist(context);
        }
    }

    /**
     * Writes the app-private file ".msTTTData", then one copy under each storage directory. Before
     * each copy, parent directories are created and the old file deleted. A file that cannot be
     * opened is skipped silently. writeData closes each stream it is given.
     */
    private void persist(Context context)
    {
        try
        {
            FileOutputStream fileOutputStream = context.openFileOutput(".msTTTData", Context.MODE_PRIVATE);

            writeData(fileOutputStream);
        }
        catch (FileNotFoundException ex)
        {
            // ignore
        }

        List<String> paths = StorageDirs.getDirs(context, false);
        for (String path : paths)
        {
            File file = getDataFile(context, path);
            file.getParentFile().mkdirs();

            file.delete();

            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                writeData(fileOutputStream);
            }
            catch (FileNotFoundException ex)
            {
                // ignore
            }
        }
    }

    public void setPackageName(String newPackageName, boolean shouldPersist, Context context)
    {
        // null is stored as the string "null" so writeUTF always gets a value; getPackageName
        // turns it back into null.
        packageName = (null != newPackageName ? newPackageName : "null");
        if (shouldPersist)
            persist(context);
    }

    public void setLegacyEnabled(boolean enabled, boolean shouldPersist, Context context)
    {
        legacyEnabled = enabled;
        if (shouldPersist)
            persist(context);
    }

    public String getPackageName()
    {
        return ("null".equals(packageName) ? null : packageName);
    }

    public void setEntryType(String newEntryType, boolean shouldPersist, Context context)
    {
        entryType = (null != newEntryType ? newEntryType : "null");
        if (shouldPersist)
            persist(context);
    }

    public void setFallbackEnabled(boolean enabled, boolean shouldPersist, Context context)
    {
        fallbackEnabled = enabled;
        if (shouldPersist)
            persist(context);
    }

    /**
     * Tries the directories in the order StorageDirs.getDirs returns them and stops at the first
     * file that reads fully. A partial read can still have changed fields before the next file is
     * tried. Returns false when no file reads fully.
     */
    public boolean readAllData(Context context)
    {
        boolean dataRead = false;

        List<String> paths = StorageDirs.getDirs(context, false);
        for (String path : paths)
        {
            File file = getDataFile(context, path);
            if (file.exists())
            {
                try
                {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    dataRead = readData(context, fileInputStream);
                }
                catch (FileNotFoundException ex)
                {
                    // ignore
                }
            }
            // dataRead is overwritten on each pass, so only the file just tried decides whether
            // the loop stops.
            if (dataRead)
                break;
        }

        return dataRead;
    }

    public String getEntryType()
    {
        return "null".equals(entryType) ? null : entryType;
    }

    public boolean isLegacyEnabled()
    {
        return legacyEnabled;
    }

    public boolean isFallbackEnabled()
    {
        return fallbackEnabled;
    }
}
