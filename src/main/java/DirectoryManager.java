import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder that can be listed, copied flat into another folder and removed with all it holds.
 */
public class DirectoryManager {

	String myDirectory;

	/**
	 * A trailing separator is added because callers append entry names to the path and strip it
	 * from listed paths.
	 */
	public DirectoryManager(String path) {
		myDirectory = path;
		// For example, "/a" becomes "/a/", and "/a/" stays as it is.
		if(!myDirectory.endsWith(File.separator)) {
			myDirectory = myDirectory.concat(File.separator);
		}
	}

	public String getDirectory() {
		return myDirectory;
	}

	/**
	 * @return the direct children of the folder, or null when it is no folder
	 */
	public File[] listMyFiles() {
		return new File(myDirectory).listFiles();
	}

	/**
	 * Copies the files directly under this folder into dest; nothing when the folder is missing.
	 */
	public void copyMe(String dest) {
		File[] f = listMyFiles();
		if(f == null) {
			return;
		}
		for(int i = 0; i < f.length; i++) {
			if(f[i].isFile()) {
				try {
					InputStream in = new FileInputStream(f[i]);
					// A file of the same name in dest is overwritten. Subfolders are not copied.
					OutputStream out = new FileOutputStream(new File(dest, f[i].getName()));
					byte[] buf = new byte[1024];
					int len;
					while((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch(IOException e) {
					System.out.println("Could not copy " + f[i].getPath() + " : " + e);
				}
			}
		}
	}

	/**
	 * Removes the folder (or file) with all it holds.
	 */
	public void deleteMe() {
		File[] f = listMyFiles();
		if(f != null) {
			for(int i = 0; i < f.length; i++) {
				// Children go first, because File.delete does not remove a folder that still holds
				// anything.
				new DirectoryManager(f[i].getPath()).deleteMe();
			}
		}
		// For a file, listFiles gives null, and only this line removes it.
		new File(myDirectory).delete();
	}
}
