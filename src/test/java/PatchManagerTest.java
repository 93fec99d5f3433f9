/*
 * Drives the command line through PatchManager.main on the TestFolders pair, capturing what it
 * prints, and checks the result lines, the zip's entries and the patched folder. Each test gets
 * fresh folders under a temporary root. PatchManager.mute is static, so it is set before each test
 * and cleared after it, which keeps the console quiet without leaking into other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line: create, apply, usage, and the rules they rest on.
 */
public class PatchManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestFolders folders;
	String dest;

	@Before
	public void makeFolders() throws IOException {
		folders = new TestFolders(tmp.getRoot());
		dest = tmp.newFolder("dest").getPath();
		PatchManager.mute = true;
	}

	@After
	public void unmute() {
		PatchManager.mute = false;
	}

	/** Runs PatchManager.main and returns what it printed. */
	static String run(String... args) {
		// The console is swapped out and restored in finally, so a failing main does not leave
		// later output captured; trim drops the result line's trailing newline.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PatchManager.main(args);
		} finally {
			System.setOut(console);
		}
		return out.toString().trim();
	}

	@Test
	public void createZipsTheChangedAndNewFilesAndListsTheRemovedOnes() throws IOException {
		String res = run("create", folders.src.getPath(), folders.modif.getPath(), dest, "p", "-silent");
		File zip = new File(dest, "p.zip");
		// The counts follow TestFolders: added.txt is new and sub/changed.txt has other bytes,
		// while same.txt matches and is skipped; removed.txt and the gone folder are listed, gone
		// once for itself and its inner.txt.
		assertEquals("Patch created : " + zip.getPath() + " (2 files added or changed, 2 removed)", res);
		ZipFile zf = new ZipFile(zip);
		HashSet<String> names = new HashSet<String>();
		for(ZipEntry e : java.util.Collections.list(zf.entries())) {
			names.add(e.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("added.txt", "sub/changed.txt", PatchCreator.REMOVED_LIST)), names);
		// The list is a few bytes, so one read into this buffer takes all of it; sets are compared
		// because listFiles gives no order, and split drops the empty piece after the last
		// newline.
		byte[] list = new byte[1000];
		int len = zf.getInputStream(zf.getEntry(PatchCreator.REMOVED_LIST)).read(list);
		assertEquals(new HashSet<String>(Arrays.asList("removed.txt", "gone")),
			new HashSet<String>(Arrays.asList(new String(list, 0, len, "UTF-8").split("\n"))));
		zf.close();
	}

	@Test
	public void applyMakesTheFolderEqualToTheUpToDateOne() throws IOException {
		run("create", folders.src.getPath(), folders.modif.getPath(), dest, "p", "-silent");
		File dir = TestFolders.copyOfSource(tmp.newFolder("dir"));
		String res = run("apply", new File(dest, "p.zip").getPath(), dir.getPath(), "-silent");
		// Three entries are extracted, but the removed list is one of them and is not counted,
		// which leaves 2.
		assertEquals("Patch applied to " + dir.getPath() + " (2 files added or changed, 2 removed)", res);
		TestFolders.assertSameTree(folders.modif, dir);
	}

	@Test
	public void unknownParametersPrintTheUsage() {
		assertTrue(run("make", "a", "b").startsWith("Error ! Here is the deal..."));
	}

	@Test
	public void aMissingFolderOrPatchEndsInOneLine() throws IOException {
		String missing = new File(tmp.getRoot(), "missing").getPath();
		assertEquals("Source directory not found : " + missing,
			run("create", missing, folders.modif.getPath(), dest, "p", "-silent"));
		// A missing destination fails when the zip is opened for writing; the message varies by
		// platform, so only its form as one line is checked.
		assertTrue(run("create", folders.src.getPath(), folders.modif.getPath(), missing, "p", "-silent")
			.matches("Patch could not be written : [^\n]*"));
		assertEquals("Patch not found : " + missing, run("apply", missing, folders.src.getPath(), "-silent"));
		// Any existing file passes the patch check, so the missing folder is what gets reported.
		String patch = new File(folders.src, "same.txt").getPath();
		assertEquals("Directory to patch not found : " + missing, run("apply", patch, missing, "-silent"));
	}

	@Test
	public void fastStoresAndSlowCompresses() throws IOException {
		byte[] text = new byte[5000];
		Arrays.fill(text, (byte) 'a');
		Files.write(new File(folders.modif, "big.txt").toPath(), text);
		PatchCreator pc = new PatchCreator(folders.src.getPath(), folders.modif.getPath(), dest, "fast");
		// The level is 9 - speed * 9 / 50: speed 50 gives 0, which stores the 5000 bytes with some
		// overhead, and speed 0 gives 9, which shrinks a run of one letter to a few bytes.
		pc.setProcessSpeed(50);
		pc.createPatch();
		pc = new PatchCreator(folders.src.getPath(), folders.modif.getPath(), dest, "slow");
		pc.setProcessSpeed(0);
		pc.createPatch();
		ZipFile fast = new ZipFile(new File(dest, "fast.zip"));
		ZipFile slow = new ZipFile(new File(dest, "slow.zip"));
		assertTrue(fast.getEntry("big.txt").getCompressedSize() >= 5000);
		assertTrue(slow.getEntry("big.txt").getCompressedSize() < 100);
		fast.close();
		slow.close();
	}

	@Test
	public void anEntryOutsideTheFolderIsSkipped() throws IOException {
		File zip = new File(dest, "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Seen from dir, this name resolves to the temporary root; only inside.txt must be
		// written.
		out.putNextEntry(new ZipEntry("../outside.txt"));
		out.write(1);
		out.putNextEntry(new ZipEntry("inside.txt"));
		out.write(2);
		out.close();
		File dir = tmp.newFolder("dir");
		run("apply", zip.getPath(), dir.getPath(), "-silent");
		assertTrue(new File(dir, "inside.txt").isFile());
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}
}
