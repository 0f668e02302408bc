package com.fenlerel.msdict.core.index.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths of the dictionary files downloaded in this run, newest last; the engine lists them
 * beside what it finds in the storage folder.
 */
public class RecentDictionaries {
	private static final List<String> paths = new ArrayList<>();

	public static synchronized void add(String path) {
		paths.remove(path);
		paths.add(path);
	}

	/** Forgets the files that lie in the given folder. */
	public static synchronized void clear(String directory) {
		String prefix = new File(directory).getAbsolutePath() + File.separator;
		for (int i = paths.size() - 1; i >= 0; i--) {
			if (new File(paths.get(i)).getAbsolutePath().startsWith(prefix)) {
				paths.remove(i);
			}
		}
	}

	public static synchronized List<String> getAll() {
		return new ArrayList<>(paths);
	}
}
