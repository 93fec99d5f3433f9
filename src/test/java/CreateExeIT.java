import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * createExe from the packaged jar, run as a user runs it, in the folder that holds the jar.
 */
public class CreateExeIT {

	//under the working folder, so that the patch is moved within one file system
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("").getAbsoluteFile());

	@Test
	public void createExeWritesASelfApplyingJar() throws Exception {
		TestFolders folders = new TestFolders(tmp.getRoot());
		File work = tmp.newFolder("work");
		File dest = tmp.newFolder("dest");
		//the tests run in target/test-work, beside the packaged jar
		Files.copy(new File("../PatchManager.jar").toPath(), new File(work, "PatchManager.jar").toPath());
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-jar", "PatchManager.jar", "createExe", folders.src.getPath(), folders.modif.getPath(),
			dest.getPath(), "exe", "-silent").directory(work).inheritIO().start();
		assertEquals(0, p.waitFor());

		JarFile jar = new JarFile(new File(dest, "exe.jar"));
		assertEquals("PatchManager", jar.getManifest().getMainAttributes().getValue("Main-Class"));
		assertNotNull(jar.getEntry("PatchManager.class"));
		ZipInputStream patch = new ZipInputStream(jar.getInputStream(jar.getEntry("patch.zip")));
		boolean changedFound = false;
		for(ZipEntry e = patch.getNextEntry(); e != null; e = patch.getNextEntry()) {
			changedFound |= e.getName().equals("sub/changed.txt");
		}
		jar.close();
		assertTrue(changedFound);
		assertArrayEquals(new String[] {"PatchManager.jar"}, work.list());
		assertArrayEquals(new String[] {"exe.jar"}, dest.list());
	}
}
