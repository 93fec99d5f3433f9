import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Compares a source folder with its up-to-date version and writes what changed as a zip: the files
 * that the source lacks or holds with other bytes, and the list of what the up-to-date folder no
 * longer has.<br>
 * It is also the master that shows log lines and progress, on the console and in the window.
 */
public class PatchCreator implements ProcessMaster {

	//zip entry listing the removed files and folders, one relative path a line
	static final String REMOVED_LIST = "pmRemoved.lst";

	String dirSource;
	String dirModif;
	String dirDest;
	String zName;
	//compression level of the slider's default speed, 25 (Normal)
	int level = Deflater.BEST_COMPRESSION - 25 * Deflater.BEST_COMPRESSION / 50;
	PatcherWindow myWindow = null;
	int myProgress = 0;
	boolean tokenFree = true;

	public PatchCreator(String dirSource, String dirModif, String dirDest, String zName) {
		this.dirSource = dirSource;
		this.dirModif = dirModif;
		this.dirDest = dirDest;
		this.zName = zName;
	}

	/**
	 * @param speed : the window's slider, 0 (Slow, compresses most) to 50 (Fast, stores)
	 */
	public void setProcessSpeed(int speed) {
		// Speed 50 gives 9 - 9 = 0 (stored), speed 0 gives 9, and speed 30 gives 9 - 270 / 50 = 4.
		level = Deflater.BEST_COMPRESSION - speed * Deflater.BEST_COMPRESSION / 50;
	}

	public void setMyWindow(PatcherWindow pw) {
		myWindow = pw;
	}

	/**
	 * @return the files under both folders, the progress bar's maximum (0 when none can be read)
	 */
	public int getNumFilesToProcess() {
		// addChanged advances once for each file of dirModif, and listRemoved once for each file
		// of dirSource that it visits.
		return countFiles(new File(dirSource)) + countFiles(new File(dirModif));
	}

	private static int countFiles(File dir) {
		File[] f = dir.listFiles();
		int n = 0;
		for(int i = 0; f != null && i < f.length; i++) {
			n += f[i].isDirectory() ? countFiles(f[i]) : 1;
		}
		return n;
	}

	/**
	 * Writes dirDest/zName.zip.
	 * @return one result line, naming the zip with the counts or telling what went wrong
	 */
	public String createPatch() {
		if(!new File(dirSource).isDirectory()) {
			return "Source directory not found : " + dirSource;
		}
		if(!new File(dirModif).isDirectory()) {
			return "Up-to-date directory not found : " + dirModif;
		}
		String zipPath = new File(dirDest, zName + ".zip").getPath();
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
			out.setLevel(level);
			// The changed files go first and the list entry last. The list is always written, even
			// when it is empty.
			int changed = addChanged(new File(dirModif), "", out);
			StringBuilder removed = new StringBuilder();
			int numRemoved = listRemoved(new File(dirSource), "", removed);
			out.putNextEntry(new ZipEntry(REMOVED_LIST));
			// PatchDecoder reads the list back as UTF-8.
			out.write(removed.toString().getBytes("UTF-8"));
			out.close();
			return "Patch created : " + zipPath + " (" + changed + " files added or changed, "
				+ numRemoved + " removed)";
		} catch(IOException e) {
			return "Patch could not be written : " + e.getMessage();
		}
	}

	/**
	 * Zips each file under dir, at path + its name, that the source lacks or holds with other bytes.
	 * @return the number of files zipped
	 */
	private int addChanged(File dir, String path, ZipOutputStream out) throws IOException {
		File[] f = dir.listFiles();
		int n = 0;
		for(int i = 0; f != null && i < f.length; i++) {
			// Entry names always use "/". File accepts it on every platform when it looks the path
			// up in dirSource.
			String name = path + f[i].getName();
			if(f[i].isDirectory()) {
				n += addChanged(f[i], name + "/", out);
				continue;
			}
			// Progress advances before the compare, so unchanged files move the bar too.
			setProgress(1);
			if(sameBytes(f[i], new File(dirSource, name))) {
				continue;
			}
			writeOnLog("adding : " + name);
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(f[i]);
			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			n++;
		}
		return n;
	}

	/**
	 * Lists, one a line, each file and folder under dir, at path + its name, that the up-to-date
	 * folder lacks; the content of a removed folder goes with it.
	 * @return the number of paths listed
	 */
	private int listRemoved(File dir, String path, StringBuilder list) {
		File[] f = dir.listFiles();
		int n = 0;
		for(int i = 0; f != null && i < f.length; i++) {
			String name = path + f[i].getName();
			if(f[i].isFile()) {
				setProgress(1);
			}
			// A folder that is missing is listed once and not descended, so the decoder removes it
			// with its content.
			if(!new File(dirModif, name).exists()) {
				writeOnLog("removing : " + name);
				list.append(name).append("\n");
				n++;
			} else if(f[i].isDirectory()) {
				n += listRemoved(f[i], name + "/", list);
			}
		}
		return n;
	}

	private static boolean sameBytes(File a, File b) throws IOException {
		// Files of different length are told apart without reading them.
		if(!b.isFile() || a.length() != b.length()) {
			return false;
		}
		InputStream inA = new BufferedInputStream(new FileInputStream(a));
		InputStream inB = new BufferedInputStream(new FileInputStream(b));
		boolean same;
		int c;
		do {
			c = inA.read();
			same = c == inB.read();
		} while(same && c >= 0);
		inA.close();
		inB.close();
		return same;
	}

	/**
	 * Prints the line unless PatchManager.mute, and shows it under the window's progress bar.
	 */
	public void writeOnLog(String message) {
		if(!PatchManager.mute) {
			System.out.println(message);
		}
		if(myWindow != null) {
			myWindow.info.setText(message);
		}
	}

	/**
	 * Advances by value and draws the window's bar at once, since the work runs on its event thread.
	 */
	public void setProgress(int value) {
		myProgress += value;
		if(myWindow != null) {
			myWindow.progress.setValue(myProgress);
			myWindow.repaint();
		}
	}

	public synchronized boolean getToken() {
		// This is a test-and-set under the lock. Only one caller gets true until releaseToken.
		boolean wasFree = tokenFree;
		tokenFree = false;
		return wasFree;
	}

	public synchronized void releaseToken() {
		tokenFree = true;
	}
}
