/*
 * Keeps the state of cross-promotion offers for five companion apps: per-app active flags, the
 * offer now shown, the last accepted offer and an expiry day. That state lives in a lazily created
 * singleton. init loads it from an encrypted record in the app's private files or, failing that,
 * from copies in external storage dirs, and every save rewrites all those copies. Static checks
 * decide whether an offer is due from the configured offer list, per-app periods, trial days left
 * and installed packages. The due checks and findActiveOffer read getInstance without calling
 * init, so init must have run before them.
 */
package com.fenlerel.msdict.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AppAcceptance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OfferStore {

	/**
	 * Result of the last refreshActive call: true when the last accepted offer's app is installed.
	 */
	private static boolean offerActive = false;

	/**
	 * Null until init runs; volatile so the double-checked creation in init publishes a fully
	 * loaded instance to other threads.
	 */
	private static volatile OfferStore instance;
	/**
	 * Day on which the accepted offer ends, as TrialManager.today() plus that app's period; 0
	 * after a reset.
	 */
	private int expiry;
	private boolean officeActive;
	private boolean fileCommanderActive;
	private boolean quickPdfActive;
	/**
	 * Stored as the literal string "null" when unset, because writeUTF cannot write a null;
	 * getLastOffer maps it back.
	 */
	private String lastOffer;
	/**
	 * Same "null" convention as lastOffer; setting any app active clears it.
	 */
	private String currentOffer;
	private Cipher cipher;
	private SecretKeySpec key;
	/**
	 * Name of the hidden folder inside each storage dir that holds the metadata copy, derived from
	 * the package name in initCipher.
	 */
	private String dirName;
	private boolean translatorActive;
	private boolean mediaActive;

	private static long lastCheck;

	private OfferStore() {

	}

	/**
	 * Returns null until init has been called.
	 */
	public static OfferStore getInstance() {
		return instance;
	}

	/**
	 * Returns the Base64 form of the SHA-1 digest of the text's ASCII bytes; flag 10 is URL_SAFE |
	 * NO_WRAP, so the result has no line breaks and can be used as a folder name.
	 */
	private String hash(String text) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		try {
			digest.update(text.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(digest.digest(), 10);
	}

	/**
	 * Double-checked locking: only the first caller creates the instance and loads its state, and
	 * later calls return at once.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (OfferStore.class) {
				if (instance == null) {
					instance = new OfferStore();
					instance.load(context);
				}
			}

		}
	}

	/**
	 * Writes the fields in a fixed order that readState must mirror: office, file commander,
	 * media, quick PDF flags, current offer, last offer, expiry, translator flag. Each write has
	 * its own catch, so one failure does not stop the rest. The passed stream is always closed.
	 */
	private void writeState(FileOutputStream fileStream) {
		OutputStream out = fileStream;
		DataOutputStream dataOut = null;
		try {
			if ((this.cipher != null)) {
				try {
					// Mode 1 is Cipher.ENCRYPT_MODE; the cipher is re-initialised on each write so
					// it starts fresh.
					this.cipher.init(1, this.key);
					out = new CipherOutputStream(fileStream,
							this.cipher);
				} catch (Throwable e) {
					// falls back to the plain stream
					out = fileStream;
				}
			}
			dataOut = new DataOutputStream(out);
			try {
				dataOut.writeBoolean(this.officeActive);
			} catch (Exception e) {
			}
			try {
				dataOut.writeBoolean(this.fileCommanderActive);
			} catch (Exception e) {
			}
			try {
				dataOut.writeBoolean(this.mediaActive);
			} catch (Exception e) {
			}
			try {
				dataOut.writeBoolean(this.quickPdfActive);
			} catch (Exception e) {
			}
			try {
				dataOut.writeUTF(this.currentOffer);
			} catch (Exception e) {
			}
			try {
				dataOut.writeUTF(this.lastOffer);
			} catch (Exception e) {
			}
			try {
				dataOut.writeInt(this.expiry);
			} catch (Exception e) {
			}
			try {
				dataOut.writeBoolean(this.translatorActive);
			} catch (Exception e) {
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (dataOut != null) {
					// Closing the DataOutputStream also closes the CipherOutputStream under it,
					// which writes the final padded block; without that the record could not be
					// decrypted.
					dataOut.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != fileStream && out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * True only when the user has accepted via AppAcceptance and at least one listed app's offer
	 * is due for the given trial days left.
	 */
	public static boolean shouldShow(Context context, int remainingDays) {
		init(context);
		boolean alreadyAccepted = AppAcceptance
				.isAccepted(context);
		String list = AppConfig.getOfferList();
		return alreadyAccepted
				&& (isOfficeDue(context, list, remainingDays)
						|| isFileCommanderDue(context, list, remainingDays)
						|| isQuickPdfDue(context, list, remainingDays)
						|| isTranslatorDue(context, list, remainingDays) || isMediaDue(context, list, remainingDays));
	}

	/**
	 * Reads the fields in the order writeState wrote them and returns false if any read fails. A
	 * record that ends right after expiry still counts as loaded, with translatorActive left as it
	 * was. Fields read before a failure keep their new values.
	 */
	private boolean readState(Context context, FileInputStream fileStream) {
		InputStream in = fileStream;
		DataInputStream dataIn = null;
		boolean status = true;
		try {
			if ((this.cipher != null)) {
				try {
					// Mode 2 is Cipher.DECRYPT_MODE, with the same key used for writing.
					this.cipher.init(2, this.key);
					in = new CipherInputStream(fileStream,
							this.cipher);
				} catch (Throwable e) {
					// falls back to the plain stream
					in = fileStream;
				}
			}
			dataIn = new DataInputStream(in);
			try {
				this.officeActive = dataIn.readBoolean();
			} catch (Exception e) {
				status = false;
			}
			try {
				this.fileCommanderActive = dataIn
						.readBoolean();
			} catch (Exception e) {
				status = false;
			}
			try {
				this.mediaActive = dataIn.readBoolean();
			} catch (Exception e) {
				status = false;
			}
			try {
				this.quickPdfActive = dataIn.readBoolean();
			} catch (Exception e) {
				status = false;
			}
			try {
				// Goes through the setter with saveState false so a read never triggers a write.
				setCurrentOffer(dataIn.readUTF(), false, context);
			} catch (Exception e) {
				status = false;
			}
			try {
				setLastOffer(dataIn.readUTF(), false, context);
			} catch (Exception e) {
				status = false;
			}
			try {
				this.expiry = dataIn.readInt();
			} catch (Exception e) {
				status = false;
			}
			try {
				this.translatorActive = dataIn.readBoolean();
			} catch (Exception e) {
				// a missing last field is tolerated
				status = status && e instanceof EOFException;
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (dataIn != null) {
					dataIn.close();
				}
			} catch (IOException e) {
			}
			try {
				if (in != fileStream && in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
			}
		}
		return status;

	}

	/**
	 * Maps an offer id to its install check; an unknown id gives false. A null id throws, because
	 * a switch on a String dereferences it.
	 */
	public static boolean isInstalled(Context context, String appId) {
		boolean installed = false;
		int index = -1;

		switch (appId) {
		case "office":
			index = 0;
			break;
		case "file_commander":
			index = 1;
			break;
		case "quick_pdf_scanner":
			index = 2;
			break;
		case "translator":
			index = 3;
			break;
		case "media":
			index = 4;
			break;
		}

		switch (index) {
			case 0:
				installed = isOfficeInstalled(context);
				break;
			case 1:
				installed = isFileCommanderInstalled(context);
				break;
			case 2:
				installed = isScannerInstalled(context);
				break;
			case 3:
				installed = isTranslatorInstalled(context);
				break;
			case 4:
				installed = isMediaInstalled(context);
				break;
			default:
				break;
			}
		return installed;
	}

	/**
	 * Due when the offer list names this app, its period is positive, the trial days left exceed
	 * the period (or are -1, which skips that test), the offer is not already active and the app
	 * is not installed. Example: period 7, 5 days left gives false; 10 days left gives true if the
	 * app is neither active nor installed.
	 */
	public static boolean isFileCommanderDue(Context context, String offerList, int remainingDays) {
		long period = -1L;
		// contains is a substring test on the whole list, not a match on its "-" separated items.
		if (offerList.contains("file_commander")) {
			period = AppConfig.getFileCommanderPeriod();

			if (period > 0L) {
				if (remainingDays != -1) {
					if (remainingDays <= period)
						return false;
				}

				return (!(OfferStore.getInstance().isFileCommanderActive()))
						&& (!(isFileCommanderInstalled(context)));
			}
		}
		return false;
	}

	/**
	 * Builds <folder>/<dirName>/.metaData, adding the slash when it is missing; for example
	 * "/sdcard" becomes "/sdcard/" + dirName + "/.metaData". The context is not used.
	 */
	private File metaFile(Context context, String folder) {
		if (!folder.endsWith("/")) {
			folder = folder + "/";
		}

		return new File(folder + this.dirName + "/" + ".metaData");
	}

	/**
	 * Accepts the current offer once its app is installed: it sets that app's flag, which records
	 * the last offer, sets the expiry, clears the current offer and saves. It returns true only
	 * when the flag was not already set.
	 */
	public static boolean applyOffer(Context context) {
		init(context);
		String cof = OfferStore.getInstance().getCurrentOffer();
		boolean res = false;

		// Also guards isInstalled, whose string switch would throw on null.
		if ((cof == null) || (!(isInstalled(context, cof)))) {
			return false;
		}

		int i = -1;
		switch (cof) {
		case "office":
			i = 0;
			break;
		case "file_commander":
			i = 1;
			break;
		case "quick_pdf_scanner":
			i = 2;
			break;
		case "translator":
			i = 3;
			break;
		case "media":
			i = 4;
			break;

		}

		switch (i) {
		case 0:
			if (!OfferStore.getInstance().isOfficeActive()) {
				OfferStore.getInstance().setOfficeActive(true, true, context);
				res = true;
			} else {
				res = false;
			}
			break;
		case 1:
			if (!(OfferStore.getInstance().isFileCommanderActive())) {
				OfferStore.getInstance().setFileCommanderActive(true, true, context);
				res = true;
			} else {
				res = false;
			}
			break;
		case 2:
			if (!(OfferStore.getInstance().isQuickPdfActive())) {
				OfferStore.getInstance().setQuickPdfActive(true, true, context);
				res = true;
			} else {
				res = false;
			}
			break;
		case 3:
			if (!(OfferStore.getInstance().isTranslatorActive())) {
				OfferStore.getInstance().setTranslatorActive(true, true, context);
				res = true;
			} else {
				res = false;
			}
			break;
		case 4:
			if (!(OfferStore.getInstance().isMediaActive())) {
				OfferStore.getInstance().setMediaActive(true, true, context);
				res = true;
			} else {
				res = false;
			}
			break;

		default:
			res = false;
			break;
		}

		if (res) {
			// After a new acceptance, resets the preference flag so a later uninstall of the
			// accepted app can be logged again.
			clearUninstallLog(context);
		}
		return res;

	}

	/**
	 * Same rule as isFileCommanderDue, applied to the office entry, period and packages.
	 */
	public static boolean isOfficeDue(Context context, String offerList, int remainingDays) {
		long period = -1L;
		boolean res = false;
		if (offerList.contains("office")) {
			period = AppConfig.getOfficePeriod();

			if (period > 0L) {
				if (remainingDays != -1) {
					if (remainingDays <= period)
						return false;
				}

				res = (!(OfferStore.getInstance().isOfficeActive()))
						&& (!(isOfficeInstalled(context)));
			}
		}
		return res;
	}

	/**
	 * Returns the stored current offer if there is one. Otherwise it walks the "-" separated offer
	 * list in order and returns the first entry whose due check passes, or null when none passes,
	 * the list is empty or there is no TrialManager.
	 */
	public static String findActiveOffer(Context context) {
		String current = OfferStore.getInstance().getCurrentOffer();
		if (current == null) {
			String[] stores = null;

			String offerList = AppConfig.getOfferList();
			if (!(TextUtils.isEmpty(offerList))) {
				stores = offerList.split("-");
			}

			TrialManager trialManager = TrialManager.getInstance();

			if (trialManager != null && stores != null) {
				int remainingDays = trialManager.getRemainingDays();

				// List order sets priority: with "media-office", media is checked first.
				for (String store : stores) {
					if (store.equals("translator")) {
						if (isTranslatorDue(context, offerList, remainingDays))
							return "translator";
					}

					if (store.equals("quick_pdf_scanner")) {
						if (isQuickPdfDue(context, offerList, remainingDays))
							return "quick_pdf_scanner";
					}

					if (store.equals("office")) {
						if (isOfficeDue(context, offerList, remainingDays))
							return "office";
					}
					if (store.equals("file_commander")) {
						if (isFileCommanderDue(context, offerList, remainingDays))
							return "file_commander";
					}
					if (store.equals("media")) {
						if (isMediaDue(context, offerList, remainingDays))
							return "media";
					}
				}
			}
		}
		return current;

	}

	/**
	 * Same rule as isFileCommanderDue, applied to the quick PDF scanner entry and the scanner
	 * packages.
	 */
	public static boolean isQuickPdfDue(Context context, String offerList, int remainingDays) {
		long period = -1L;
		boolean res = false;
		if (offerList.contains("quick_pdf_scanner")) {
			period = AppConfig.getQuickPdfPeriod();
			if (period > 0L) {
				if (remainingDays != -1) {
					if (remainingDays <= period)
						return false;
				}

				res = (!(OfferStore.getInstance().isQuickPdfActive()))
						&& (!(isScannerInstalled(context)));
			}
		}
		return res;
	}

	/**
	 * Despite its name, this returns shouldShow for the TrialManager's days left, or false when no
	 * TrialManager exists.
	 */
	public static boolean isCurrentInstalled(Context context) {
		TrialManager tm = TrialManager.getInstance();
		if (tm != null) {
			return shouldShow(context, tm.getRemainingDays());
		}
		return false;
	}

	/**
	 * Same rule as isFileCommanderDue, applied to the translator entry and package.
	 */
	public static boolean isTranslatorDue(Context context,
			String offerList, int remainingDays) {
		long period = -1L;
		boolean res = false;
		if (offerList.contains("translator")) {
			period = AppConfig.getTranslatorPeriod();

			if (period > 0L) {
				if (remainingDays != -1) {
					if (remainingDays <= period)
						return false;
				}

				res = (!(OfferStore.getInstance().isTranslatorActive()))
						&& (!(isTranslatorInstalled(context)));
			}
		}
		return res;
	}

	/**
	 * True if any of the listed package variants is installed.
	 */
	public static boolean isFileCommanderInstalled(Context context) {
		return (DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.dcm"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.mobiron"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.sonychina"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.maxwell"));
	}

	/**
	 * Same rule as isFileCommanderDue, applied to the media entry and package.
	 */
	public static boolean isMediaDue(Context context, String offerList, int remainingDays) {
		long period = -1L;
		boolean res = false;
		if (offerList.contains("media")) {
			period = AppConfig.getMediaPeriod();
			if (period > 0L) {
				if (remainingDays != -1) {
					if (remainingDays <= period)
						return false;
				}

				res = (!(OfferStore.getInstance().isMediaActive()))
						&& (!(isMediaInstalled(context)));
			}
		}
		return res;
	}

	public static boolean isOfficeInstalled(Context context) {
		return (DeviceInfo.isPackageInstalled(context, "com.fenlerel.office"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.editor.office_registered"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg"));
	}

	public static boolean isScannerInstalled(Context context) {
		return (DeviceInfo.isPackageInstalled(context, "com.fenlerel.mobiscanner"))
				|| (DeviceInfo.isPackageInstalled(context, "com.fenlerel.mobiscannerpro"));
	}

	public static boolean isTranslatorInstalled(Context context) {
		return (DeviceInfo.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full"));
	}

	public static boolean isMediaInstalled(Context context) {
		return (DeviceInfo.isPackageInstalled(context, "com.fenlerel.ubreader_west"));
	}

	/**
	 * True while an accepted offer exists, has not passed its expiry day, and its app is still
	 * installed.
	 */
	public static boolean needsOffer(Context context) {
		init(context);
		String ap = OfferStore.getInstance().getLastOffer();
		boolean twice = OfferStore.getInstance().isExpired();
		// Also refreshes the static offerActive flag as a side effect.
		boolean active = refreshActive(context);

		return (ap != null) && (!(twice)) && (active);
	}

	/**
	 * Derives the storage folder name and an AES key. The key is the MD5 digest of the key bytes,
	 * 16 bytes for AES-128. If MD5 is unavailable, the raw bytes are used. If no AES cipher
	 * exists, cipher stays null and the state is read and written unencrypted.
	 */
	private void initCipher(Context context) {
		this.dirName = ("."
				+ hash(context.getPackageName()));

		byte[] keyBytes = "<encryption-key>".getBytes();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(keyBytes);

			keyBytes = new SecretKeySpec(digest, "AES").getEncoded();

		} catch (Throwable e) {
		}

		this.key = new SecretKeySpec(keyBytes, "AES");
		try {
			this.cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}

	}

	/**
	 * If no stored copy can be read, it resets every field to its default and saves, so each
	 * location then holds a readable record.
	 */
	private void load(Context context) {
		if (context != null) {
			initCipher(context);
			if (!(loadState(context))) {
				this.officeActive = false;
				this.fileCommanderActive = false;
				this.quickPdfActive = false;
				this.mediaActive = false;
				translatorActive = false;
				setCurrentOffer(null, false, context);
				setLastOffer(null, false, context);
				this.expiry = 0;
				saveState(context);
			}
		}
	}

	/**
	 * Tries the private file first, then the metadata copy in each storage dir, stopping at the
	 * first copy that reads fully.
	 */
	private boolean loadState(Context context) {
		boolean loaded = false;
		try {
			loaded = readState(context,
					context.openFileInput(".msOfferAppData"));
		} catch (FileNotFoundException e) {
		}
		if (!(loaded)) {
			Iterator<String> iterator = StorageDirs.getDirs(context, false)
					.iterator();
			do {
				if (!(iterator.hasNext())) {
					break;
				}

				File file = metaFile(context,
						iterator.next());
				if (file.exists()) {
					try {
						loaded = readState(context,
								new FileInputStream(file));
					} catch (FileNotFoundException e) {
					}
				}
			} while ((!(loaded)));
		}
		return loaded;
	}

	/**
	 * Writes the private file and then a fresh copy in every storage dir, creating the hidden
	 * folder and deleting any old file first. A failure at one location does not stop the others.
	 */
	private void saveState(Context context) {
		try {
			writeState(context.openFileOutput(".msOfferAppData", 0));
		} catch (FileNotFoundException e) {
		}
		for (String dir : StorageDirs.getDirs(context, false)) {
			File file = metaFile(context, dir);
			file.getParentFile().mkdirs();
			file.delete();
			try {
				writeState(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
			}

		}

	}

	/**
	 * Reads the last accepted offer and checks its app is installed, storing the result in
	 * offerActive.
	 */
	private static boolean refreshActive(Context context) {
		String currentAp = OfferStore.getInstance().getLastOffer();
		offerActive = (currentAp != null) && (isInstalled(context, currentAp));
		return offerActive;
	}

	private static void clearUninstallLog(Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("accepted-app-uninstall-logged", false);
		editor.apply();
	}

	public void setLastOffer(String offer, boolean saveState, Context context) {
		// Null becomes the string "null" because writeState passes this field to writeUTF.
		this.lastOffer = ((offer == null) ? "null" : offer);
		if (saveState) {
			saveState(context);
		}
	}

	/**
	 * Activating also makes this the last offer, sets expiry to today plus the configured period
	 * and clears the current offer; deactivating only clears the flag. The set-active methods for
	 * the other four apps follow this same pattern.
	 */
	public void setFileCommanderActive(boolean activated, boolean saveState,
			Context context) {

		this.fileCommanderActive = activated;
		if (activated) {
			setLastOffer("file_commander", false, context);
			int period = AppConfig.getFileCommanderPeriod();
			this.expiry = (TrialManager.today() + period);
			setCurrentOffer(null, false, context);
		}

		if (saveState)
			saveState(context);
	}

	/**
	 * Maps the stored "null" string back to null, so an offer literally named "null" reads as
	 * unset.
	 */
	public String getLastOffer() {
		String lastOffer = this.lastOffer;
		return "null".equals(lastOffer) ? null : lastOffer;
	}

	public void setCurrentOffer(String offer, boolean saveState, Context context) {
		this.currentOffer = ((offer == null) ? "null" : offer);
		if (saveState) {
			saveState(context);
		}
	}

	public void setOfficeActive(boolean activated, boolean saveState,
			Context context) {

		this.officeActive = activated;
		if (activated) {
			setLastOffer("office", false, context);
			int period = AppConfig.getOfficePeriod();
			this.expiry = (TrialManager.today() + period);
			setCurrentOffer(null, false, context);
		}

		if (saveState) {
			saveState(context);
		}
	}

	public int getExpiry() {
		return this.expiry;
	}

	public void setQuickPdfActive(boolean activated, boolean saveState,
			Context context) {
		this.quickPdfActive = activated;
		if (activated) {
			setLastOffer("quick_pdf_scanner", false, context);
			int period = AppConfig.getQuickPdfPeriod();
			this.expiry = (TrialManager.today() + period);
			setCurrentOffer(null, false, context);
		}

		if (saveState)
			saveState(context);
	}

	public String getCurrentOffer() {
		String current = this.currentOffer;
		return "null".equals(this.currentOffer) ? null : current;
	}

	public void setTranslatorActive(boolean activated, boolean saveState,
			Context context) {
		this.translatorActive = activated;
		if (activated) {
			setLastOffer("translator", false, context);
			int period = AppConfig.getTranslatorPeriod();
			this.expiry = (TrialManager.today() + period);
			setCurrentOffer(null, false, context);
		}

		if (saveState)
			saveState(context);
	}

	public void setMediaActive(boolean activated, boolean saveState, Context context) {
		this.mediaActive = activated;
		if (activated) {
			setLastOffer("media", false, context);
			int period = AppConfig.getMediaPeriod();
			this.expiry = (TrialManager.today() + period);
			setCurrentOffer(null, false, context);
		}

		if (saveState)
			saveState(context);
	}

	/**
	 * Expired only after the expiry day itself: with expiry 100, day 100 is not expired and day
	 * 101 is; with no last offer, it is never expired.
	 */
	public boolean isExpired() {
		int expiry = getExpiry();
		int today = TrialManager.today();

		return (getLastOffer() != null) && (today > expiry);
	}

	public boolean isOfficeActive() {
		return this.officeActive;
	}

	public boolean isFileCommanderActive() {
		return this.fileCommanderActive;
	}

	public boolean isQuickPdfActive() {
		return this.quickPdfActive;
	}

	public boolean isTranslatorActive() {
		return this.translatorActive;
	}

	public boolean isMediaActive() {
		return this.mediaActive;
	}

}
