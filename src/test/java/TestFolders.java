import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A source folder and its up-to-date version for the tests: a changed file (same length, other
 * bytes) in a subfolder, a new, an unchanged and a removed file, and a removed folder.
 */
public class TestFolders {

	final File src;
	final File modif;

	TestFolders(File root) throws IOException {
		src = new File(root, "src");
		modif = new File(root, "new");
		// The source is built by the same method as each folder to patch, so they start equal.
		copyOfSource(src);
		write(modif, "same.txt", "unchanged");
		// "version 2" has the same 9 bytes of length as "version 1", so the compare must read the
		// bytes, not only the lengths.
		write(modif, "sub/changed.txt", "version 2");
		write(modif, "added.txt", "new file");
	}

	static void write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		// This makes "sub" and "gone" for the nested files.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Writes the source folder's files into dest: the folder to patch. */
	static File copyOfSource(File dest) throws IOException {
		write(dest, "same.txt", "unchanged");
		write(dest, "sub/changed.txt", "version 1");
		write(dest, "removed.txt", "old file");
		write(dest, "gone/inner.txt", "old folder");
		return dest;
	}

	/** Fails unless both folders hold the same names with the same bytes. */
	static void assertSameTree(File expected, File actual) throws IOException {
		String[] e = expected.list();
		String[] a = actual.list();
		// list gives no set order, so both are sorted before comparing.
		Arrays.sort(e);
		Arrays.sort(a);
		// Names are compared first, so each fa below exists.
		assertEquals(actual.getPath(), Arrays.asList(e), Arrays.asList(a));
		for(int i = 0; i < e.length; i++) {
			File fe = new File(expected, e[i]);
			File fa = new File(actual, e[i]);
			if(fe.isDirectory()) {
				assertSameTree(fe, fa);
			} else {
				assertArrayEquals(fa.getPath(), Files.readAllBytes(fe.toPath()), Files.readAllBytes(fa.toPath()));
			}
		}
	}
}
