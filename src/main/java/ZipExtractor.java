import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	String zip;
	String dirDest;
	ProcessMaster myMaster = null;
	
	/**
	 * A trailing separator is added because entry names are appended directly to the destination.
	 */
	public ZipExtractor(ProcessMaster pm, String zipName, String dest) {
		zip = zipName;
		dirDest = dest;
		myMaster = pm;
		if(!dirDest.endsWith(File.separator)) {
			dirDest = dirDest.concat(File.separator);
		}
	}
	
	public boolean extract() {
		//the archive and each written file are closed even when a read or write fails
		try(ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The trailing separator keeps a sibling folder with a longer name from passing the
			// prefix check.
			String destCanonical = new File(dirDest).getCanonicalPath() + File.separator;
			
			// Récupère les éventuelles entrées dans le ZIP
			for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
              
				//On prévoit le nom du fichier destination et on vérifie que le chemin est bon
				myMaster.writeOnLog("unzipping : " + entry.getName());
				String outFilename = dirDest + entry.getName();
				//entries resolving outside the destination directory are skipped
				if(!new File(outFilename).getCanonicalPath().startsWith(destCanonical)) {
					continue;
				}
				// Parents are created for every entry, since archives may list files without
				// separate folder entries.
				File outFileParent = new File(new File(outFilename).getParent());
				if(!outFileParent.exists()) {
					//Archive contains only files, so if it involves some folders, we create them
					outFileParent.mkdirs();
				}
				
				//Si l'entrée correspond à un fichier alors on le copie
				if(!entry.isDirectory()) {
					try(OutputStream out = new FileOutputStream(outFilename)) {
						byte[] buf = new byte[1024];
						int len;
						// Reads stop at the end of the current entry, so each file receives only its
						// own bytes.
						while((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
					myMaster.writeOnLog("extracted : " + outFilename);
					// Progress advances one step for each extracted file, and directory entries do
					// not count.
					myMaster.setProgress(1);
				}
			}
			return true;
		}
		catch(IOException e) {
			//Exception if archive not found or impossible to read
			myMaster.writeOnLog("Zip extractor : " + e.toString());
			// A missing or unreadable archive returns false after logging, and files already
			// written are left in place.
			return false;
		}
	}
}
