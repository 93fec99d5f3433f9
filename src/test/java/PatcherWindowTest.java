/*
 * Drives PatcherWindow's screens as a user would. Components are found by the start of their text,
 * path labels are filled the way the Browse dialog fills them, and buttons are clicked on the
 * event thread. After each click the folders and the screen's result or error labels are checked.
 * Each test builds its own window, and all frames are disposed afterwards with PatchManager.mute
 * cleared, since both outlive a single test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's screens, driven as a user does; runs under Xvfb.
 */
public class PatcherWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestFolders folders;
	PatcherWindow pw;

	@Before
	public void makeFolders() throws IOException {
		folders = new TestFolders(tmp.getRoot());
		PatchManager.mute = true;
	}

	@After
	public void closeWindows() {
		for(Frame f : Frame.getFrames()) {
			f.dispose();
		}
		PatchManager.mute = false;
	}

	/** A window as main builds it, its temp folder (relative to the working folder) not made. */
	PatcherWindow window() {
		pw = new PatcherWindow();
		// The name is relative to the working folder; the self-applying test creates this folder
		// and writes its patch there as patch.zip.
		pw.setTempDir("pmTempWindowTest");
		return pw;
	}

	/** The component of the shown screen whose text starts with text. */
	Component find(String text) {
		return find(pw.getContentPane(), text);
	}

	static Component find(Container c, String text) {
		// The search is depth first in component order, so the first match wins; only labels and
		// buttons have their text checked.
		for(Component child : c.getComponents()) {
			String t = child instanceof JLabel ? ((JLabel) child).getText()
				: child instanceof AbstractButton ? ((AbstractButton) child).getText() : null;
			if(t != null && t.startsWith(text)) {
				return child;
			}
			Component inside = child instanceof Container ? find((Container) child, text) : null;
			if(inside != null) {
				return inside;
			}
		}
		return null;
	}

	/** Fills a path label as the Browse dialog does. */
	void browse(String prefix, File path) {
		((JLabel) find(prefix)).setText(prefix + path.getPath());
	}

	void click(String text) throws Exception {
		final AbstractButton b = (AbstractButton) find(text);
		// invokeAndWait returns only once doClick and the work it runs on the event thread are
		// done, so the assertions see the finished screen.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	String errorMessage() {
		JLabel l = (JLabel) find("<html><body><font color='red'>");
		// When there is no error label this returns an empty string, so contains fails instead of
		// throwing.
		return l == null ? "" : l.getText();
	}

	@Test
	public void applyScreenPatchesTheFolder() throws Exception {
		File dest = tmp.newFolder("dest");
		new PatchCreator(folders.src.getPath(), folders.modif.getPath(), dest.getPath(), "p").createPatch();
		File dir = TestFolders.copyOfSource(tmp.newFolder("dir"));
		window().buildMainWindow();
		click("Apply a patch");
		click("Apply patch !");
		// With both paths empty, both messages appear, joined by a line break.
		assertTrue(errorMessage().contains("Please select a patch<br>Please select a directory to patch"));
		browse("Patch : ", new File(dest, "p.zip"));
		browse("Directory to patch : ", dir);
		click("Apply patch !");
		TestFolders.assertSameTree(folders.modif, dir);
		assertNotNull(find("Patch applied to " + dir.getPath()));
		assertNotNull(find("Create a patch"));
	}

	@Test
	public void createScreenWritesThePatch() throws Exception {
		File dest = tmp.newFolder("dest");
		window().buildMainWindow();
		click("Create a patch");
		browse("Source Directory : ", folders.src);
		browse("Up-to-date Directory : ", folders.src);
		browse("Destination : ", dest);
		Component zipLabel = find("Zip name :");
		Container north = zipLabel.getParent();
		((JTextComponent) north.getComponent(Arrays.asList(north.getComponents()).indexOf(zipLabel) + 1)).setText("p");
		click("Create patch !");
		// Giving the same folder twice is refused before any zip is written.
		assertTrue(errorMessage().contains("Source and Up-to-date directories must be different"));
		assertFalse(new File(dest, "p.zip").exists());
		browse("Up-to-date Directory : ", folders.modif);
		click("Create patch !");
		File zip = new File(dest, "p.zip");
		assertNotNull(find("Patch created : " + zip.getPath()));
		assertTrue(zip.isFile());
	}

	@Test
	public void selfApplyingPatchAppliesItsPatchAndEndsOnTheExitScreen() throws Exception {
		window();
		File temp = new File("pmTempWindowTest");
		temp.mkdir();
		// Named patch, the zip is written as patch.zip in the window's temp folder, which is where
		// the self-applying screen takes it from.
		new PatchCreator(folders.src.getPath(), folders.modif.getPath(), temp.getPath(), "patch").createPatch();
		File dir = TestFolders.copyOfSource(tmp.newFolder("dir"));
		pw.buildPatchAutoApplierWindow();
		click("Apply patch !");
		assertTrue(errorMessage().contains("Please select a directory to patch"));
		browse("Directory to patch : ", dir);
		click("Apply patch !");
		TestFolders.assertSameTree(folders.modif, dir);
		assertNotNull(find("Patch applied to " + dir.getPath()));
		assertNotNull(find("Exit"));
		// This screen ends on Exit only, with no way back to the main choices, and it leaves no
		// patch.zip in the working folder.
		assertEquals(null, find("Create a patch"));
		assertFalse(new File("patch.zip").exists());
		pw.deleteTempDir();
		assertFalse(temp.exists());
	}

	@Test
	public void theMainWindowsTempFolderIsRemovedOnExit() {
		// main with no arguments opens the window and adds exactly one entry to the working
		// folder, its temp folder; the visible PatcherWindow is then found among the frames so
		// that deleteTempDir can restore the listing.
		HashSet<String> before = new HashSet<String>(Arrays.asList(new File(".").list()));
		PatchManager.main(new String[0]);
		HashSet<String> made = new HashSet<String>(Arrays.asList(new File(".").list()));
		made.removeAll(before);
		assertEquals(1, made.size());
		assertTrue(made.iterator().next().startsWith("pmTemp"));
		for(Frame f : Frame.getFrames()) {
			if(f instanceof PatcherWindow && f.isVisible()) {
				pw = (PatcherWindow) f;
			}
		}
		assertNotNull(find("Exit"));
		pw.deleteTempDir();
		assertEquals(before, new HashSet<String>(Arrays.asList(new File(".").list())));
	}
}
