/*
 * A Swing window that offers three tasks: create a patch from a source and an up-to-date
 * directory, create an executable jar patch, or apply a patch to a directory. Each build method
 * empties the shared container, north, south and center panels and refills them. Because of this,
 * the path labels, slider, checkbox and progress bar keep their state from one screen to the next.
 * Browse buttons write a chosen path into a label after a fixed prefix, and the action listeners
 * strip that prefix off again and validate the result. They then show the progress screen and run
 * PatchCreator or PatchDecoder synchronously, passing this window along. Each run brackets the
 * work between copying the temp directory into the working directory and deleting those copies
 * afterwards.
 */
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class PatcherWindow extends JFrame  {

	static final long serialVersionUID = 123456789;
	
	private JButton goToCreate = new JButton("Create a patch");
	private JButton goToExeCreate = new JButton("Create an executable patch");
	private JButton goToApply = new JButton("Apply a patch");
	private JButton cancel = new JButton("Exit");
	private JButton createPatch = new JButton("Create patch !");
	private JButton createExePatch = new JButton("Create executable patch !");
	private JButton applyPatch = new JButton("Apply patch !");
	private JButton applyAutoPatch = new JButton("Apply patch !");
	private JButton backToMenu = new JButton("Back to main menu");
	private JPanel container = new JPanel();
	private JPanel south = new JPanel();
	private JPanel north = new JPanel();
	private JPanel center = new JPanel();
	private JLabel source = new JLabel("Source Directory : ");
	private JButton browseSource = new JButton("Browse...");
	private JLabel patch = new JLabel("Patch : ");
	private JButton browsePatch = new JButton("Browse...");
	private JLabel modif = new JLabel("Up-to-date Directory : ");
	private JButton browseModif = new JButton("Browse...");
	private JLabel dest = new JLabel("Destination : ");
	private JButton browseDest = new JButton("Browse...");
	private JLabel apply = new JLabel("Directory to patch : ");
	private JButton browseApply = new JButton("Browse...");
	private JLabel autoApply = new JLabel("Directory to patch : ");
	private JButton browseAutoApply = new JButton("Browse...");
	private JLabel zip = new JLabel("Zip name :");
	private JLabel errorMessage = new JLabel("");
	private JLabel resultMessage = new JLabel("");
	private JLabel processMessage = new JLabel("Processing...");
	private JLabel title = new JLabel("Patch Manager");
	private JFormattedTextField zipName = new JFormattedTextField();
	private JFileChooser fc = new JFileChooser();
	/**
	 * Empty until setTempDir is called; after that it always ends with File.separator, so the
	 * listeners can append "patch.zip" or "jar" directly.
	 */
	private String tempDir = "";
	private String jarDir = "";
	/**
	 * Starts as the opposite of PatchManager.mute at construction time; the create listeners write
	 * the inverse of its state back into PatchManager.mute before each run.
	 */
	private Checkbox isLogNeeded = new Checkbox("Create log",!PatchManager.mute);
	/**
	 * Reset to 0 by buildProgressWindow; each run sets its maximum to the number of files to
	 * process, so the value counts files rather than percent.
	 */
	public JProgressBar progress = new JProgressBar(0, 100);
	public JLabel info = new JLabel("");
	/**
	 * Range 0 to 50, starting at 25; its value is passed unchanged to PatchCreator.setProcessSpeed
	 * for both kinds of patch creation.
	 */
	JSlider processSpeed = new JSlider(JSlider.HORIZONTAL,0, 50, 25);

	
	/**
	 * Wires every listener and configures the slider, but shows nothing; a build method must be
	 * called afterwards to fill the content pane and make the frame visible.
	 */
	public PatcherWindow( ){
		this.setTitle("Patch Manager");
		this.setSize(800, 600);
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);
		// Closing the window runs PatcherWindowListener, which deletes the temp directory and
		// calls System.exit itself, so EXIT_ON_CLOSE is not what ends the program here.
		this.addWindowListener(new PatcherWindowListener());
		
		// Ajoute les Listener aux boutons
		this.createPatch.addActionListener(new CreatePatchListener());
		this.createExePatch.addActionListener(new CreateExePatchListener());
		this.applyPatch.addActionListener(new ApplyPatchListener());
		this.applyAutoPatch.addActionListener(new ApplyAutoPatchListener());
		this.goToCreate.addActionListener(new GoToCreateListener());
		this.goToExeCreate.addActionListener(new GoToExeCreateListener());
		this.goToApply.addActionListener(new GoToApplyListener());
		this.backToMenu.addActionListener(new BackToMenuListener());
		this.cancel.addActionListener(new CancelListener());
		// Each prefix passed here must match the label's initial text and the string the listeners
		// strip with replace. If the prefix differed, an unselected path would not reduce to empty
		// and validation would pass it.
		this.browseSource.addActionListener(new ButtonBrowser(this.source,"Source Directory : ",JFileChooser.DIRECTORIES_ONLY));
		this.browseModif.addActionListener(new ButtonBrowser(this.modif,"Up-to-date Directory : ",JFileChooser.DIRECTORIES_ONLY));
		this.browseDest.addActionListener(new ButtonBrowser(this.dest,"Destination : ",JFileChooser.DIRECTORIES_ONLY));
		this.browsePatch.addActionListener(new ButtonBrowser(this.patch,"Patch : ",JFileChooser.FILES_ONLY));
		this.browseApply.addActionListener(new ButtonBrowser(this.apply,"Directory to patch : ",JFileChooser.DIRECTORIES_ONLY));
		this.browseAutoApply.addActionListener(new ButtonBrowser(this.autoApply,"Directory to patch : ",JFileChooser.DIRECTORIES_ONLY));
		
		// With minor spacing 1, snapping still allows every integer from 0 to 50; major ticks
		// every 10 only set where tick marks are drawn.
		processSpeed.setMajorTickSpacing(10);
		processSpeed.setMinorTickSpacing(1);
		processSpeed.setPaintTicks(true);
		processSpeed.setPaintLabels(true);
		processSpeed.setSnapToTicks(true);
		// The custom label table replaces the numeric labels, so only 0, 25 and 50 are labelled,
		// as Slow, Normal and Fast.
		Hashtable<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
		labelTable.put(0, new JLabel("Slow"));
		labelTable.put(25, new JLabel("Normal"));
		labelTable.put(50, new JLabel("Fast"));
		processSpeed.setLabelTable(labelTable);
	}
	
	// Construit la fenêtre de départ (choix de la fonction à utiliser)
	public void buildMainWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		// The panels are reused on every screen, so each one must be emptied first; otherwise
		// widgets from the previous screen would pile up alongside the new ones.
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.north.add(this.title);
		this.title.setHorizontalAlignment(SwingConstants.CENTER);
		this.title.setFont(new Font("Arial",Font.BOLD,24));
		this.south.add(this.goToCreate);
		this.south.add(this.goToApply);
		this.south.add(this.goToExeCreate);
		this.south.add(this.cancel);
		// resultMessage keeps its text between screens, so the last run's result stays visible on
		// the menu until another run overwrites it.
		this.center.add(this.resultMessage);
		this.container.add(north,BorderLayout.NORTH);
		this.container.add(center,BorderLayout.CENTER);
		this.container.add(south,BorderLayout.SOUTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	// Construit la fenetre d'exit
	public void buildExitWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.north.add(this.title);
		this.title.setHorizontalAlignment(SwingConstants.CENTER);
		this.title.setFont(new Font("Arial",Font.BOLD,24));
		this.south.add(this.cancel);
		this.center.add(this.resultMessage);
		this.container.add(north,BorderLayout.NORTH);
		this.container.add(center,BorderLayout.CENTER);
		this.container.add(south,BorderLayout.SOUTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	// Construit la fenêtre de création de patch
	public void buildPatchCreatorWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.south.add(this.createPatch);
		this.south.add(this.backToMenu);
		this.container.add(this.south,BorderLayout.SOUTH);
		// A GridLayout with a nonzero row count derives its columns: 16 components over 8 rows
		// gives 2 columns, so each label sits beside its button or field.
		this.north.setLayout(new GridLayout(8,1));
		this.north.add(new JLabel("Patch Manager : Create a patch..."));
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(this.source);
		this.north.add(this.browseSource);
		this.north.add(this.modif);
		this.north.add(this.browseModif);
		this.north.add(this.dest);
		this.north.add(this.browseDest);
		this.north.add(this.zip);
		this.north.add(this.zipName);
		this.north.add(new JLabel("Process speed :"));
		this.north.add(processSpeed);
		this.north.add(isLogNeeded);
		this.north.add(new JLabel());
		// Clears any validation error left from a previous visit before the label is placed on
		// this screen.
		this.errorMessage.setText("");
		this.center.add(this.errorMessage);
		this.container.add(this.center,BorderLayout.CENTER);
		this.container.add(this.north,BorderLayout.NORTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	//	 Construit la fenêtre de création de patch exécutable
	public void buildPatchExeCreatorWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.south.add(this.createExePatch);
		this.south.add(this.backToMenu);
		this.container.add(this.south,BorderLayout.SOUTH);
		// Same 8 by 2 grid as the plain creator screen; only the title and the create button
		// differ.
		this.north.setLayout(new GridLayout(8,1));
		this.north.add(new JLabel("Patch Manager : Create an executable patch..."));
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(this.source);
		this.north.add(this.browseSource);
		this.north.add(this.modif);
		this.north.add(this.browseModif);
		this.north.add(this.dest);
		this.north.add(this.browseDest);
		this.north.add(this.zip);
		this.north.add(this.zipName);
		this.north.add(new JLabel("Process speed :"));
		this.north.add(processSpeed);
		this.north.add(isLogNeeded);
		this.north.add(new JLabel());
		this.errorMessage.setText("");
		this.center.add(this.errorMessage);
		this.container.add(this.center,BorderLayout.CENTER);
		this.container.add(this.north,BorderLayout.NORTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	// Construit la fenêtre de chargement
	public void buildProgressWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		// info is cleared so text from an earlier run does not show before the new run writes to
		// it.
		this.info.setText("");
		this.north.add(processMessage);
		this.processMessage.setHorizontalAlignment(SwingConstants.CENTER);
		this.processMessage.setFont(new Font("Arial",Font.BOLD,24));
		this.progress.setValue(0);
		// Only 2 components in 7 rows, so the grid has 1 column and the progress bar takes one
		// seventh of the center height.
		this.center.setLayout(new GridLayout(7,1));
		this.center.add(this.progress);
		this.center.add(this.info);
		this.info.setHorizontalAlignment(SwingConstants.CENTER);
		this.container.add(this.north,BorderLayout.NORTH);
		this.container.add(this.center,BorderLayout.CENTER);
		this.container.add(this.south,BorderLayout.SOUTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}

	// Construit la fenêtre d'application de patch
	public void buildPatchDecoderWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.south.add(this.applyPatch);
		this.south.add(this.backToMenu);
		this.container.add(this.south,BorderLayout.SOUTH);
		// 12 components over 6 rows gives 2 columns; the empty labels pad the grid so the patch
		// and directory rows sit below the title.
		this.north.setLayout(new GridLayout(6,1));
		this.north.add(new JLabel("Patch Manager : apply a patch..."));
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(this.patch);
		this.north.add(this.browsePatch);
		this.north.add(this.apply);
		this.north.add(this.browseApply);
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.errorMessage.setText("");
		this.center.add(this.errorMessage);
		this.container.add(this.center,BorderLayout.CENTER);
		this.container.add(this.north,BorderLayout.NORTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	//	 Construit la fenêtre d'application de patch seule
	public void buildPatchAutoApplierWindow(){
		this.container.setBackground(Color.white);
		this.container.setLayout(new BorderLayout());
		this.container.removeAll();
		this.north.removeAll();
		this.south.removeAll();
		this.center.removeAll();
		this.south.add(this.applyAutoPatch);
		this.south.add(this.cancel);
		this.container.add(this.south,BorderLayout.SOUTH);
		// 8 components over 4 rows gives 2 columns; the patch path is fixed, so only the target
		// directory is browsed.
		this.north.setLayout(new GridLayout(4,1));
		this.north.add(new JLabel("Patch Manager : apply this patch..."));
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(new JLabel());
		this.north.add(this.autoApply);
		this.north.add(this.browseAutoApply);
		this.errorMessage.setText("");
		this.center.add(this.errorMessage);
		this.container.add(this.center,BorderLayout.CENTER);
		this.container.add(this.north,BorderLayout.NORTH);
		this.setContentPane(this.container);
		this.setVisible(true);
	}
	
	
	
	// Popup de sélection de dossier ou de fichier selon la valeur de filter :
	// JFileChooser.DIRECTORIES_ONLY ou JFileChooser.FILES_ONLY
	public void popUpFileBrowser(JLabel target,String name,int filter){
		// The single chooser is shared by all browse buttons, so it reopens in the last visited
		// folder whichever button opened it.
		fc.setFileSelectionMode(filter);
		
		int returnVal = fc.showOpenDialog(this);

		// On cancel or error the label is left untouched, so a previous selection stays in effect.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			target.setText(name + fc.getSelectedFile().getPath());
		}
	}
	
	public PatcherWindow getThisInstance(){return this;}
	/**
	 * For example, "tmp" becomes "tmp" plus the platform separator, while a value already ending
	 * in it is kept as given.
	 */
	public void setTempDir(String dir){ 
		tempDir = dir;
		if(!tempDir.endsWith(File.separator)){tempDir = tempDir.concat(File.separator);}
	}
	public void setJarDir(String dir){ 
		jarDir = dir;
		if(!jarDir.endsWith(File.separator)){jarDir = jarDir.concat(File.separator);}
	}
	/**
	 * Only Error is caught, so a failure inside DirectoryManager while deleting does not stop the
	 * exit that follows.
	 */
	public void deleteTempDir(){
		try{	
			DirectoryManager d = new DirectoryManager(tempDir);
			d.deleteMe();
		}catch (Error e){}
	}
	
	// Listener quand on appuie sur le bouton "Exit"
	class CancelListener implements ActionListener{
		/**
		 * Deletes the temp directory before System.exit so the exit path matches closing the
		 * window.
		 */
		public void actionPerformed(ActionEvent e){
			getThisInstance().deleteTempDir();
			System.exit(0);
		}	
	}
	
	class PatcherWindowListener extends WindowAdapter{
		
		public void windowClosing(WindowEvent e){
			getThisInstance().deleteTempDir();
			System.exit(0);
			
		}
	}
	
	// Listener quand on appuie sur "Back to menu"
	class BackToMenuListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			buildMainWindow();	
		}	
	}
	
	//	 Listener quand on appuie sur "Create/Create executable/Apply patch"
	class GoToCreateListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			buildPatchCreatorWindow();		
		}
	}
	class GoToExeCreateListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			buildPatchExeCreatorWindow();		
		}
	}
	class GoToApplyListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			buildPatchDecoderWindow();	
		}
	}
	
	// Listener quand on appuie sur "Create patch"
	class CreatePatchListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			
			// An unbrowsed label still holds only its prefix, so stripping leaves an empty string,
			// which the checks below report.
			String dirSource = source.getText().replace("Source Directory : ", "");
			String dirModif = modif.getText().replace("Up-to-date Directory : ", "");
			String dirDest = dest.getText().replace("Destination : ","");
			String err = "";
			String res = "";
			// Messages are joined with <br> because they are shown inside an HTML label.
			if(dirSource.length() == 0){err += "Please select a source directory<br>";}
			if(dirModif.length() == 0){err += "Please select an up-to-date directory<br>";}
			if(dirDest.length() == 0){err += "Please select a destination<br>";}
			// The equality checks run only when all three paths are present, so two empty paths
			// are not also reported as identical. The comparison is on the plain strings.
			if(err.length() == 0){
				if(dirSource.equals(dirModif)){err += "Source and Up-to-date directories must be different<br>";}
				if(dirModif.equals(dirDest)){err += "Destination and Up-to-date directories must be different<br>";}
				if(dirSource.equals(dirDest)){err += "Destination and Source directories must be different<br>";}
			}
			String zName = zipName.getText();
			if(zName.length() == 0){err += "Please write a zip name\n";}
			
			if(err.length() > 0){
				errorMessage.setText("<html><body><font color='red'>" + err + "</font></body></html>");
			}else {
				// The progress screen is built first because the patch work below runs inside this
				// handler and blocks further event handling until it returns.
				buildProgressWindow();
				try{
					// Set before PatchCreator is constructed, so logging during construction
					// already follows the checkbox.
					PatchManager.mute = !isLogNeeded.getState();
					PatchCreator pc = new PatchCreator(dirSource,dirModif,dirDest,zName);
					progress.setMaximum(pc.getNumFilesToProcess());
					pc.setProcessSpeed(getThisInstance().processSpeed.getValue());
					pc.setMyWindow(getThisInstance());
					// Uses the overridden repaint, which paints immediately, so the progress
					// screen appears even though the handler has not returned.
					getThisInstance().repaint();
					Properties p = System.getProperties();
					// The temp directory is resolved under the working directory, using tempDir as
					// last given to setTempDir.
					DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
					d.copyMe(p.getProperty("user.dir"));
					// createPatch returns the text that the menu screen shows as the result.
					res = pc.createPatch();
					buildMainWindow();
					resultMessage.setText(res);
					System.gc();
					getThisInstance().repaint();
					// Removing d.getDirectory() from each listed path leaves a relative path that
					// File resolves against the working directory. This deletes the copies that
					// copyMe placed there.
					File[] f = d.listMyFiles();
					if(f != null){
						for(int i=0;i<f.length;i++){
							File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
							toDelete.delete();
						}
					}
				}catch(Error er){
					buildMainWindow();
					resultMessage.setText(er.getMessage());
				}
			}
		}	
	}
	
	// Listener quand on appuie sur "Create executable patch"
		class CreateExePatchListener implements ActionListener{
			public void actionPerformed(ActionEvent e){
				
				String dirSource = source.getText().replace("Source Directory : ", "");
				String dirModif = modif.getText().replace("Up-to-date Directory : ", "");
				String dirDest = dest.getText().replace("Destination : ","");
				String err = "";
				String res = "";
				if(dirSource.length() == 0){err += "Please select a source directory<br>";}
				if(dirModif.length() == 0){err += "Please select an up-to-date directory<br>";}
				if(dirDest.length() == 0){err += "Please select a destination<br>";}
				if(err.length() == 0){
					if(dirSource.equals(dirModif)){err += "Source and Up-to-date directories must be different<br>";}
					if(dirModif.equals(dirDest)){err += "Destination and Up-to-date directories must be different<br>";}
					if(dirSource.equals(dirDest)){err += "Destination and Source directories must be different<br>";}
				}
				String zName = zipName.getText();
				if(zName.length() == 0){err += "Please write a zip name\n";}
				
				if(err.length() > 0){
					errorMessage.setText("<html><body><font color='red'>" + err + "</font></body></html>");
				}else {
					buildProgressWindow();
					try{
						PatchManager.mute = !isLogNeeded.getState();
						PatchCreator pc = new PatchCreator(dirSource,dirModif,dirDest,zName);
						progress.setMaximum(pc.getNumFilesToProcess());
						pc.setProcessSpeed(getThisInstance().processSpeed.getValue());
						pc.setMyWindow(getThisInstance());
						getThisInstance().repaint();
						Properties p = System.getProperties();
						DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
						d.copyMe(p.getProperty("user.dir"));
						res = pc.createPatch();
						// The jar command is looked up inside tempDir, so it depends on the files
						// prepared there.
						String command = tempDir + "jar";
						// Ensures the separator before building the zip path, e.g. "out" and name
						// "p" give "out" plus separator plus "p.zip".
						if(!dirDest.endsWith(File.separator)){dirDest = dirDest.concat(File.separator);}
						File patch = new File(dirDest + zName + ".zip");
						// The zip is moved to "patch.zip" in the working directory, by a copy when
						// DEST is on another drive, so the jar command below can add it by that
						// bare name next to the copied files.
						try{Files.move(patch.toPath(), new File("patch.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);}
						catch(IOException ex){res += " Patch could not be moved : " + ex.getMessage();}
						// For the jar tool, "cvmf" means create, verbose, manifest and file. The m
						// and f letters take the next two arguments in that order: MANIFEST.MF,
						// then the output jar written to DEST with the zip name. Everything after
						// that is content.
						String[] arg = {"cvmf","MANIFEST.MF",dirDest + zName + ".jar","*.class","*.exe","*.ls","*.dll","*.app","patch.zip"};
						ConsoleEmulator console = new ConsoleEmulator(command,arg);
						// Without a command interpreter, ConsoleEmulator expands the wildcard
						// arguments to the working directory's files.
						console.useCommandInterpreter(false);
						console.start();
						// Waits at most 1,000,000 ms, about 16.7 minutes, before continuing to
						// clean up whether or not the jar step finished.
						try{console.join(1000000);}
						catch(Exception ex){res += "Error while creating jar : " + ex;}
						// The moved zip is removed from the working directory once it has been
						// packed into the jar.
						new File("patch.zip").delete();
						File[] f = d.listMyFiles();
						if(f != null){
							for(int i=0;i<f.length;i++){
								File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
								toDelete.delete();
							}
						}
						
					}catch(Error er){
						// Errors are appended, so any partial result text from before the failure
						// is still shown.
						res += er.getMessage();
					}
					buildMainWindow();
					// Replacing ".zip" with ".jar" makes the message name the produced jar instead
					// of the intermediate zip.
					resultMessage.setText(res.replace(".zip", ".jar"));
					System.gc();
					getThisInstance().repaint();
				}
			}	
		}
	
	// Listener quand on appuie sur "Apply patch"
	class ApplyPatchListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			
			// Unlike creation, neither the log checkbox nor the speed slider is applied to
			// PatchDecoder here.
			String dirPatch = patch.getText().replace("Patch : ", "");
			String dirToBePatched = apply.getText().replace("Directory to patch : ", "");
			String err = "";
			String res = "";

			if(dirPatch.length() == 0){err += "Please select a patch<br>";}
			if(dirToBePatched.length() == 0){err += "Please select a directory to patch<br>";}
			if(err.length() > 0){
				errorMessage.setText("<html><body><font color='red'>" + err + "</font></body></html>");
			}else {
				buildProgressWindow();
				try{
					PatchDecoder pd = new PatchDecoder(dirPatch,dirToBePatched);
					progress.setMaximum(pd.getNumFilesToProcess());
					pd.setMyWindow(getThisInstance());
					getThisInstance().repaint();
					Properties p = System.getProperties();
					DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
					d.copyMe(p.getProperty("user.dir"));
					// decodePatch returns the text shown on the menu; the copied temp files are
					// then deleted the same way as in creation.
					res = pd.decodePatch();
					File[] f = d.listMyFiles();
					if(f != null){
						for(int i=0;i<f.length;i++){
							File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
							toDelete.delete();
						}
					}
				}catch(Error er){
					res += er.getMessage();
				}
				buildMainWindow();
				resultMessage.setText(res);
			}
		}
	}
	
	// Listener quand on appuie sur Apply patch (Auto)
	class ApplyAutoPatchListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			
			// The patch path is fixed to patch.zip inside tempDir, so this screen offers no patch
			// browser.
			String dirPatch = tempDir + "patch.zip";
			String dirToBePatched = autoApply.getText().replace("Directory to patch : ", "");
			String err = "";
			String res = "";

			if(dirToBePatched.length() == 0){err += "Please select a directory to patch<br>";}
			if(err.length() > 0){
				errorMessage.setText("<html><body><font color='red'>" + err + "</font></body></html>");
			}else {
				buildProgressWindow();
				try{
					PatchDecoder pd = new PatchDecoder(dirPatch,dirToBePatched);
					progress.setMaximum(pd.getNumFilesToProcess());
					pd.setMyWindow(getThisInstance());
					getThisInstance().repaint();
					Properties p = System.getProperties();
					DirectoryManager d = new DirectoryManager(p.getProperty("user.dir") + File.separator + tempDir);
					d.copyMe(p.getProperty("user.dir"));
					res = pd.decodePatch();
					// Removes patch.zip from the working directory before the other copied files
					// are deleted.
					new File("patch.zip").delete();
					File[] f = d.listMyFiles();
					if(f != null){
						for(int i=0;i<f.length;i++){
							File toDelete = new File(f[i].getPath().replace(d.getDirectory(), ""));
							toDelete.delete();
						}
					}
				}catch(Error er){
					res += er.getMessage();
				}
				// Ends on the exit screen rather than the menu, leaving Exit as the only action.
				buildExitWindow();
				resultMessage.setText(res);
			}
		}
	}
	
	// Listener quand on appuie Sur "Browse..."
	class ButtonBrowser implements ActionListener{
		/**
		 * Label to update, the prefix to write before the path, and the JFileChooser selection
		 * mode, fixed per button at construction.
		 */
		private JLabel myLabel;
		private String preLabel; 
		private int filter;
		public ButtonBrowser(JLabel target,String name,int filt){
			myLabel = target;
			preLabel = name;
			filter = filt;
		}
		public void actionPerformed(ActionEvent e){
			popUpFileBrowser(myLabel,preLabel,filter);
		}
	}


	/**
	 * super.repaint only schedules painting, which cannot happen while a listener holds the event
	 * thread. Painting each panel plus the progress bar and info label immediately makes progress
	 * updates visible during a run.
	 */
	public void repaint(){
		super.repaint();
		// Coordinates are in each component's own space, so (0, 0, width, height) covers the whole
		// component.
		container.paintImmediately(0, 0, container.getWidth(),container.getHeight());
		north.paintImmediately(0, 0, north.getWidth(),north.getHeight());
		center.paintImmediately(0, 0, center.getWidth(),center.getHeight());
		south.paintImmediately(0, 0, south.getWidth(),south.getHeight());
		progress.paintImmediately(0,0,progress.getWidth(),progress.getHeight());
		info.paintImmediately(0,0,info.getWidth(),info.getHeight());
	}
	
}
