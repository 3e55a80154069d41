/*
 * Abstract rules for a series of files: subclasses supply the file-name comparator, a per-file
 * check, the file that follows a given one, and a maximum size. The two sort helpers order lists
 * of names or of File objects in place with that comparator and return the same list.
 */
package com.telnevan.io;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class FilePolicy {
	public List<String> sortFileNames(List<String> names) {
		Collections.sort(names, getFileNameComparator());
		return names;
	}

	public List<File> sortFiles(List<File> files) {
		final Comparator<String> comparator = getFileNameComparator();
		// Files are compared by name only, so two files in different directories with the same
		// name compare as equal.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return comparator.compare(f1.getName(), f2.getName());
			}
		});
		return files;
	}

	public abstract boolean check(File file);

	public abstract File getNext(File file);

	protected abstract Comparator<String> getFileNameComparator();

	/**
	 * 以"."拆分文件名，包含拆分异常容错
	 * 
	 * @param fileName
	 * @return
	 */
	protected String[] getFileNameInfo(String fileName) {
		// A null name yields this two-element array of nulls.
		String[] fileNameInfo = new String[2];
		if (fileName != null) {
			// The limit of 2 splits only at the first dot: "a.b.c" gives ["a", "b.c"], while a
			// name with no dot gives a one-element array.
			fileNameInfo = fileName.split("\\.", 2);
		}
		return fileNameInfo;
	}

	/**
	 * @see getFileNameInfo
	 * @param fileName
	 * @return
	 */
	protected String getFileNameWithoutExtension(String fileName) {
		// For example, "report.tar.gz" gives "report"; a null name gives null.
		return getFileNameInfo(fileName)[0];
	}
	
	public abstract long maxSize();
}
