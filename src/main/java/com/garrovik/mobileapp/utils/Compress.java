package com.garrovik.mobileapp.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a list of files into one zip archive, or a string into a gzip file.
 */
public class Compress {
	private static final int BUFFER = 2048;
	private String[] files;
	private String zipFile;

	public Compress() {}

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * Returns false when the archive could not be completed, e.g. a file is missing or two files
	 * share a name.
	 */
	public boolean zip() {
		try (FileOutputStream dest = new FileOutputStream(zipFile);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
			byte[] buffer = new byte[BUFFER];
			for(int i = 0; i < files.length; i++) {
				Log.v("Compress", "Adding: " + files[i]);
				try (BufferedInputStream bufferedIn = new BufferedInputStream(new FileInputStream(files[i]), BUFFER)) {
					// Each entry is named by the text after the last slash, so files with the same
					// name in different folders give a duplicate entry, which putNextEntry refuses.
					ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = bufferedIn.read(buffer, 0, BUFFER)) != -1) out.write(buffer, 0, count);
				}
			}
			// Closing the zip stream writes the central directory; without it the archive cannot
			// be read.
			out.close();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void gzip(String archPath, String str) {
		try (FileOutputStream fos = new FileOutputStream(archPath);
				GZIPOutputStream gos = new GZIPOutputStream(fos)) {

			// The string is written as a serialized Java object, so it must be read back with
			// ObjectInputStream.
			ObjectOutputStream oos = new ObjectOutputStream(gos);
			oos.writeObject(str);

			// finish() writes the gzip trailer.
			gos.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
