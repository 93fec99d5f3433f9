import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * createExe from the packaged jar, run as a user runs it, from a folder that does not hold the jar.
 */
public class CreateExeIT {

	/**
	 * Absolute, because the jar is run with work as its working folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("").getAbsoluteFile());

	//a tmpfs, so that the patch is moved from another file system than the working folder's
	@Rule
	public TemporaryFolder shm = new TemporaryFolder(new File("/dev/shm"));

	@Test
	public void createExeWritesASelfApplyingJar() throws Exception {
		TestFolders folders = new TestFolders(tmp.getRoot());
		File work = tmp.newFolder("work");
		File dest = shm.newFolder("dest");
		//the tests run in target/test-work, beside the packaged jar
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-jar", new File("../PatchManager.jar").getAbsolutePath(), "createExe", folders.src.getPath(),
			folders.modif.getPath(), dest.getPath(), "exe", "-silent").directory(work).inheritIO().start();
		assertEquals(0, p.waitFor());

		JarFile jar = new JarFile(new File(dest, "exe.jar"));
		assertEquals("PatchManager", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		assertNotNull(jar.getEntry("PatchManager.class"));
		// The nested patch is read straight from the jar's stream.
		ZipInputStream patch = new ZipInputStream(jar.getInputStream(jar.getEntry("patch.zip")));
		boolean changedFound = false;
		for(ZipEntry e = patch.getNextEntry(); e != null; e = patch.getNextEntry()) {
			changedFound |= e.getName().equals("sub/changed.txt");
		}
		jar.close();
		assertTrue(changedFound);
		// Nothing, not even a temp folder, is left in the working folder.
		assertArrayEquals(new String[0], work.list());
		// The patch moved into the jar leaves no zip beside it.
		assertArrayEquals(new String[] {"exe.jar"}, dest.list());
	}
}
