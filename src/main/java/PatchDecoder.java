import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies a patch made by PatchCreator to a folder: its files are extracted into the folder, then
 * the paths on its list are removed, so that the folder ends equal to the up-to-date one.<br>
 * It is the ProcessMaster of its ZipExtractor, reporting log and progress as PatchCreator does.
 */
public class PatchDecoder extends PatchCreator {

	String dirPatch;
	String dirToBePatched;

	public PatchDecoder(String dirPatch, String dirToBePatched) {
		// The creator's folders stay null. This class uses only the inherited log and progress.
		super(null, null, null, null);
		this.dirPatch = dirPatch;
		this.dirToBePatched = dirToBePatched;
	}

	/**
	 * @return the number of files in the patch, the progress bar's maximum (0 when it can't be read)
	 */
	public int getNumFilesToProcess() {
		int n = 0;
		try {
			ZipFile zf = new ZipFile(dirPatch);
			for(Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
				// Directory entries are not counted, matching the one step per extracted file.
				if(!e.nextElement().isDirectory()) {
					n++;
				}
			}
			zf.close();
		} catch(IOException e) {
			return 0;
		}
		return n;
	}

	/**
	 * @return one result line, naming the patched folder with the counts or telling what went wrong
	 */
	public String decodePatch() {
		if(!new File(dirPatch).isFile()) {
			return "Patch not found : " + dirPatch;
		}
		if(!new File(dirToBePatched).isDirectory()) {
			return "Directory to patch not found : " + dirToBePatched;
		}
		if(!new ZipExtractor(this, dirPatch, dirToBePatched).extract()) {
			return "Patch could not be read : " + dirPatch;
		}
		//ZipExtractor advances the progress once a file it writes
		int changed = myProgress;
		int removed = 0;
		File list = new File(dirToBePatched, REMOVED_LIST);
		if(list.isFile()) {
			//the list is one of the extracted files, not a change
			changed--;
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
				for(String line = in.readLine(); line != null; line = in.readLine()) {
					// An empty line would name dirToBePatched itself, and deleteMe would remove it
					// whole.
					if(line.length() > 0) {
						writeOnLog("removing : " + line);
						new DirectoryManager(new File(dirToBePatched, line).getPath()).deleteMe();
						removed++;
					}
				}
				in.close();
			} catch(IOException e) {
				writeOnLog("Could not read the list of removed files : " + e);
			}
			// The list is removed so the folder ends equal to the up-to-date one.
			list.delete();
		}
		return "Patch applied to " + dirToBePatched + " (" + changed + " files added or changed, "
			+ removed + " removed)";
	}
}
