/*
 * Reads a text file from the app's assets into one string, joining its lines with the line breaks
 * dropped.
 */
package com.synerex.libs.sys.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtils {

	/**
	 * Returns null when the context or name is null, when the asset can't be opened, or when the
	 * file is empty. A read error partway through returns the lines read before it.
	 */
	public static String getFileContent(Context context, String fileName){
		String out = null;
		if(context != null && fileName != null){
			AssetManager am = context.getAssets();
			InputStream inputStream = null;
			try {
				inputStream = am.open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(inputStream != null ){
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				try {
					while((line = reader.readLine())!= null){
						buffer.append(line);
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(buffer.length() > 0){
					out = buffer.toString();
				}
			}
		}
		return out;
	}
	
}
