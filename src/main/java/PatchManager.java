import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Launching class for all components available after patch creation<br>
 * This is the class that manages most of the global behavior on applications.<br>
 *
 */
public class PatchManager {

	//if mute, no log messages are shown on console
	public static boolean mute = false;

	/**
	 * Main method. Branches to correct action regarding input params.
	 * @param args : global input parameters (see usage).
	 */
	public static void main(String[] args) {
		// Only the last argument is checked for -silent here, so the create branch repeats the
		// test for its sixth argument.
		if(args.length > 0 && args[args.length-1].equals("-silent")) {
			//user can get rid of log messages on console
			mute = true;
		}
		// With fewer than three arguments the GUI always starts, so "apply" needs both paths to
		// reach its branch even though it tests length >= 2.
		if(args.length < 3) {
			//If fewer than three params...
			//Graphical interface is launched
			//either main window or automatic patch applier window
			PatcherWindow pw = new PatcherWindow();
			String tempDir = "pmTemp";
			// The first name tried is "pmTemp", then "pmTemp0", "pmTemp1" and so on, so an
			// existing folder is never reused or overwritten.
			int add = 0;
			//Creates temp directory that is not yet in used
			while(new File(tempDir).exists()) {
				tempDir = "pmTemp" + add;
				add++;
			}
			//Extracts patch.zip inside the jar if one is found
			boolean patchFound = extractJar(tempDir, pw);
			// A jar that carries patch.zip opens straight into the applier window, which is how a
			// self-applying jar made by createExe behaves.
			if(patchFound) {
				//if patch.zip found, Automatic patch applier window is built
				pw.buildPatchAutoApplierWindow();
			} else {
				//No patch.zip found, then main window is built
				pw.buildMainWindow();
			}
			return;
		} else if(args[0].equals("create") && args.length >= 5) {
			//"create" parameter, param 2 to 4 define
			//source folder, up-to-date folder and destination folder
			String dirSource = args[1];
			String dirModif = args[2];
			String dirDest = args[3];
			String zName = args[4];
			String tempDir = "pmTemp";
			int add = 0;
			//Creates temp directory
			while(new File(tempDir).exists()) {
				tempDir = "pmTemp" + add;
				add++;
			}
			// A trailing separator is required because extracted entry names are appended directly
			// to this path.
			if(!tempDir.endsWith(File.separator)) {
				tempDir = tempDir.concat(File.separator);
			}
			//Extracts essential dependencies 
			extractJar(tempDir, null);
			
			//Starts building patch
			PatchCreator pc = new PatchCreator(dirSource, dirModif, dirDest, zName);
			// Muting is set after extraction, so extraction logs still print in this branch unless
			// -silent was also the last argument.
			if(args.length == 6 && args[5].equals("-silent")) {
				//user can get rid of log messages on console
				mute = true;
			}
			Properties p = System.getProperties();
			
			//Extracted files are copied to the working directory, then deleted once done
			DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
			// Extracted classes, tools and libraries are copied into the working directory so the
			// patch code and the jar tool can find them there.
			d.copyMe(p.getProperty("user.dir"));
			String res = pc.createPatch();
			File[] f = d.listMyFiles();
			if(f != null) {
				for(int i = 0; i < f.length; i++) {
					// Stripping the temp directory prefix maps each extracted file to its copy in
					// the working directory, and only those copies are deleted.
					File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
					toDelete.delete();
				}
			}
			//temp dir can be deleted
			try {
				// Errors from removing the temp directory are swallowed so the result is still
				// printed.
				DirectoryManager temp = new DirectoryManager(tempDir);
				temp.deleteMe();
			} catch (Error e) {}
			//process completed
			System.out.println(res);
			return;
		} else if(args[0].equals("createExe") && args.length >= 5) {
			//"createExe" parameter, param 2 to 4 define
			//source folder, up-to-date folder and destination folder
			String dirSource = args[1];
			String dirModif = args[2];
			String dirDest = args[3];
			String zName = args[4];
			String tempDir = "pmTemp";
			int add = 0;
			//temp directory is created
			while(new File(tempDir).exists()) {
				tempDir = "pmTemp" + add;
				add++;
			}
			if(!tempDir.endsWith(File.separator)) {
				tempDir = tempDir.concat(File.separator);
			}
			//extract portion of jar
			extractJar(tempDir, null);
			
			//lauch patch creation
			PatchCreator pc = new PatchCreator(dirSource, dirModif, dirDest, zName);
			Properties p = System.getProperties();
			DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
			d.copyMe(p.getProperty("user.dir"));
			String res = pc.createPatch();
			
			//last step, self-applying jar creation
			//the jar tool found in the temp directory is run through ConsoleEmulator,
			//without the command interpreter
			String command = tempDir + "jar";
			if(!dirDest.endsWith(File.separator)) {
				dirDest = dirDest.concat(File.separator);
			}
			//The created patch is renamed to patch.zip so it can be embedded in the jar
			File patch = new File(dirDest + zName + ".zip");
			// The jar arguments name patch.zip in the working directory, so the patch must be
			// moved here before the jar tool runs, by a copy when DEST is on another drive.
			try {
				Files.move(patch.toPath(), new File("patch.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch(IOException e) {
				res += " Patch could not be moved : " + e.getMessage();
			}
			// The "m" flag takes MANIFEST.MF from the extracted files, and the wildcards pick up
			// the launcher files copied into the working directory.
			String[] arg = {"cvmf", "MANIFEST.MF", dirDest + zName + ".jar", "*.class", "*.exe", "*.ls", "*.app", "patch.zip"};
			//jar command is launched
			ConsoleEmulator console = new ConsoleEmulator(command, arg);
			// Without a command interpreter no shell expands the "*.class" style wildcards, so
			// ConsoleEmulator expands them to the working directory's files.
			console.useCommandInterpreter(false);
			console.start();
			try {
				// The wait is capped at 1000000 ms, about 16.7 minutes; the cleanup below starts
				// even if the jar tool is still running.
				console.join(1000000);
			} catch(Exception ex) {
				res += "Error while creating jar : " + ex;
			}
			// patch.zip is removed only after the join, because the jar tool reads it from the
			// working directory.
			new File("patch.zip").delete();
			File[] f = d.listMyFiles();
			if(f != null) {
				for(int i = 0; i < f.length; i++) {
					File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
					toDelete.delete();
				}
			}
			//done, let's delete temp dir
			try {
				DirectoryManager temp = new DirectoryManager(tempDir);
				temp.deleteMe();
			} catch (Error e) {}
			//process completed
			System.out.println(res);
			return;
		} else if(args[0].equals("apply") && args.length >= 2) {
			//"apply" parameter, param 2 and 3 define
			//the location of applied patch and patched directory
			String dirPatch = args[1];
			String dirToBePatched = args[2];
			String tempDir = "pmTemp";
			int add = 0;
			//Creates temp directory
			while(new File(tempDir).exists()) {
				tempDir = "pmTemp" + add;
				add++;
			}
			if(!tempDir.endsWith(File.separator)) {
				tempDir = tempDir.concat(File.separator);
			}
			extractJar(tempDir, null);
			//now let's apply the patch
			PatchDecoder pd = new PatchDecoder(dirPatch, dirToBePatched);
			Properties p = System.getProperties();
			DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
			d.copyMe(p.getProperty("user.dir"));
			String res = pd.decodePatch();
			File[] f = d.listMyFiles();
			if(f != null) {
				for(int i = 0; i < f.length; i++) {
					File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
					toDelete.delete();
				}
			}
			//temp dir can be deleted
			try {
				DirectoryManager temp = new DirectoryManager(tempDir);
				temp.deleteMe();
			} catch (Error e) {}
			//process completed
			System.out.println(res);
			return;
		}
		//unknown or incomplete parameters : usage is shown
		System.out.println("Error ! Here is the deal..."
		+ "\n- If you want to create a patch : "
		+ "\nparam 1 : create"
		+ "\nparam 2 : source directory"
		+ "\nparam 3 : up-to-date directory"
		+ "\nparam 4 : destination directory"
		+ "\nparam 5 : patch name (without extension)"
		+ "\noptional param 6 : -silent (no log messages)"
		+ "\n\n- If you want to create an auto-exe patch : "
		+ "\nparam 1 : createExe"
		+ "\nparam 2 : source directory"
		+ "\nparam 3 : up-to-date directory"
		+ "\nparam 4 : destination directory"
		+ "\nparam 5 : jar name (without extension)"
		+ "\noptional param 6 : -silent (no log messages)"
		+ "\n\n- If you want to apply a patch :"
		+ "\nparam 1 : apply"
		+ "\nparam 2 : full path to the patch (including patch name)"
		+ "\nparam 3 : directory to patch"
		+ "\noptional param 4 : -silent (no log messages)"
		+ "\n");
	}

	/**
	 * Extracts the needed files of the running jar into the temp directory.
	 * @param tempDir : temp directory
	 * @param pw : needed to notify the directories locations for auto-updating
	 * @return patchFound : to determine if patch.zip has ben found in input directory
	 */
	public static boolean extractJar(String tempDir, PatcherWindow pw) {
		boolean patchFound = false;
		Properties p = System.getProperties();
		DirectoryManager d = new DirectoryManager(p.getProperty("user.dir"));
		DirectoryManager temp = null;
		try {
			File[] filesSource = d.listMyFiles();
			if(filesSource != null) {
				new File(tempDir).mkdir();
				temp = new DirectoryManager(tempDir);
				// The canonical form with a trailing separator lets entry paths be compared by
				// prefix without a sibling such as "pmTemp0" matching "pmTemp".
				String tempCanonical = new File(temp.getDirectory()).getCanonicalPath() + File.separator;
				
				//The location of the running jar is found
				//through the URL of this class resource
				String jarName = PatchManager.class.getName() + ".class";
				URL url = PatchManager.class.getResource(jarName);
				jarName = URLDecoder.decode(url.toString(), "UTF-8");
				//strips the "!/" + class name suffix and the URL scheme prefix
				int ind = jarName.lastIndexOf("/");
				// ind - 1 also removes the "!" before "/", so
				// "jar:file:/a/b.jar!/PatchManager.class" becomes "jar:file:/a/b.jar".
				jarName = jarName.substring(0, ind - 1);
				ind = jarName.indexOf("/");
				// Cutting at the first "/" turns "jar:file:/a/b.jar" into "/a/b.jar"; where paths
				// start with a drive, "jar:file:/C:/a/b.jar" becomes "C:/a/b.jar".
				jarName = jarName.substring(File.separatorChar == '/' ? ind : ind + 1);
				if(pw != null) {
					pw.setTempDir(temp.getDirectory());
					ind = jarName.lastIndexOf("/");
					pw.setJarDir(jarName.substring(0, ind).replace("/", File.separator)); 
				}
				
				File jar = new File(jarName);
				// When started from an unpacked class folder this file is missing and every .jar
				// in the working directory is scanned instead.
				if(jar.isFile()) {
					if(!mute) {
						System.out.println("jar found :" + jarName);
					}
					//here's the jar that we've been looking for
					filesSource = new File[1];
					filesSource[0] = jar;
				}
				// Scanning stops after the first jar that holds patch.zip.
				for(int i = 0; i < filesSource.length && !patchFound; i++) {
					if(filesSource[i].getName().endsWith(".jar")) {
						JarInputStream in = new JarInputStream(new FileInputStream(filesSource[i]));
						//we ve caught the jar, now let's explore it
						for(JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
							//will not be extracted by default
							boolean mustBeExtracted = false;
							if(!mute) {
								System.out.println("testing : " + entry.getName());
							}
							String outFilename = temp.getDirectory() + entry.getName();
							//entries resolving outside the temp directory are skipped
							if(!new File(outFilename).getCanonicalPath().startsWith(tempCanonical)) {
								continue;
							}
							//embedded patch.zip found in jar
							if(entry.getName().endsWith("patch.zip")) {
								//patch is extracted
								mustBeExtracted = true;
								patchFound = true;
							}
							//dependencies and launcher files are extracted too
							if(entry.getName().endsWith(".dll") || entry.getName().endsWith(".class") ||
							entry.getName().endsWith(".exe") || entry.getName().endsWith(".ls") ||
							entry.getName().endsWith(".app") || entry.getName().endsWith(".MF")) {
								mustBeExtracted = true;
							}
							if(mustBeExtracted) {
								//matching entries are extracted in temp dir
								OutputStream out = new FileOutputStream(outFilename);
								byte[] buf = new byte[1024];
								int len;
								
								// A read of zero or less ends the copy; JarInputStream returns -1
								// at the end of each entry.
								while((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
								out.close();
								if(!mute) {
									System.out.println("extracted : " + entry.getName());
								}
							}
						}
						in.close();
					}
				}
			}
		} catch (IOException e) {
			// Any read failure reports that no patch was found, so the caller falls back to the
			// main window.
			System.out.println("no file " + e);
			patchFound = false;
		}
		return patchFound;
	}
}
