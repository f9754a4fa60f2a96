package TztAjaxEngine;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class Function {

	/** Appends data to the file at path, creating the file when absent. */
	public static void AppendFileData(String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(data);
		} catch (IOException e) {
			Log.e("Function", "AppendFileData " + path + ": " + e);
		}
	}
}
