package com.fenlerel.msdict.viewer;

import com.fenlerel.config.AppConfig;

/**
 * A dictionary the engine offers: its name (the base of its msdict: URLs and its key), title,
 * languages, the file it is read from and where its full data can be downloaded.
 */
public class Dictionary {
	/**
	 * Public and mutable; getName, getKey, getEngine and getUrl all read this field.
	 */
	public String name;
	public String title;
	public String language;

	private final String fromLanguage;
	private final String toLanguage;
	private final String path;
	private final String audioPath;
	private final boolean premium;
	private final boolean locked;
	private String downloadUrl;
	private String premiumDownloadUrl;

	/**
	 * language is the locale of the pair, such as "en-GB"; the language strings are interned so
	 * that dictionaries of one pair compare equal by reference.
	 */
	public Dictionary(String name, String title, String language, String fromLanguage,
			String toLanguage, String path, String audioPath, boolean premium, boolean locked) {
		this.name = name;
		this.title = title;
		this.language = language;
		// Interned so languages can be compared with ==; null stays null.
		this.fromLanguage = fromLanguage == null ? null : fromLanguage.intern();
		this.toLanguage = toLanguage == null ? null : toLanguage.intern();
		this.path = path;
		this.audioPath = audioPath;
		this.premium = premium;
		this.locked = locked;
		// The download URLs are fixed at construction from the settings; setDownloadUrls replaces
		// them later.
		this.downloadUrl = settingUrl("download_url", name);
		this.premiumDownloadUrl = settingUrl("premium_download_url", name);
	}

	/** The URL a download setting gives for this dictionary ("%s" is its name); null when not set. */
	private static String settingUrl(String key, String name) {
		String url = AppConfig.getString(key);
		// Example: a setting of "%s-full" with the name "en" gives "en-full"; a setting without a
		// format specifier comes back unchanged.
		return url == null ? null : String.format(url, name);
	}

	public String getName() {
		return name;
	}

	/**
	 * Key, engine and URL are all the name, so changing the name changes all of them.
	 */
	public String getKey() {
		return name;
	}

	public String getEngine() {
		return name;
	}

	public String getUrl() {
		return name;
	}

	public String getDisplayName() {
		return title;
	}

	public String getLocale() {
		return language;
	}

	public String getLanguage() {
		return language;
	}

	public String getFromLanguage() {
		return fromLanguage;
	}

	public String getToLanguage() {
		return toLanguage;
	}

	public String getPath() {
		return path;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getPremiumDownloadUrl() {
		return premiumDownloadUrl;
	}

	public void setDownloadUrls(String downloadUrl, String premiumDownloadUrl) {
		this.downloadUrl = downloadUrl;
		this.premiumDownloadUrl = premiumDownloadUrl;
	}

	/** The dictionary's lock is on, as MainActivity.checkLockedDictionary reads it: see isLocked. */
	public boolean isEnabled() {
		return locked;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isLocked() {
		return locked;
	}

	/** Restricted dictionaries are the ones only the full version may open. */
	public boolean isRestricted() {
		return locked;
	}
}
