import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs a command in the working folder on its own thread, copying what the tool prints to the
 * console unless PatchManager.mute.
 */
public class ConsoleEmulator extends Thread {

	String myCommand;
	String[] myArgs;
	boolean useInterpreter = true;

	public ConsoleEmulator(String command, String[] args) {
		myCommand = command;
		myArgs = args;
	}

	/**
	 * With the interpreter (the default) the line runs through "sh -c" ("cmd /c" on Windows);
	 * without it, arguments such as "*.class" are expanded here to the working folder's files.
	 */
	public void useCommandInterpreter(boolean use) {
		useInterpreter = use;
	}

	public void run() {
		List<String> line = new ArrayList<String>();
		if(useInterpreter) {
			String all = myCommand;
			// The arguments are joined with spaces, so the shell splits again any argument that
			// holds a space.
			for(int i = 0; i < myArgs.length; i++) {
				all += " " + myArgs[i];
			}
			boolean windows = System.getProperty("os.name").startsWith("Windows");
			line.add(windows ? "cmd" : "sh");
			line.add(windows ? "/c" : "-c");
			line.add(all);
		} else {
			line.add(myCommand);
			Properties p = System.getProperties();
			File[] files = new DirectoryManager(p.getProperty("user.dir")).listMyFiles();
			for(int i = 0; i < myArgs.length; i++) {
				if(!myArgs[i].startsWith("*.")) {
					line.add(myArgs[i]);
					continue;
				}
				//no shell expands the wildcard, and one that matches nothing is left out
				for(int j = 0; files != null && j < files.length; j++) {
					// For "*.class", substring(1) is ".class". Only plain files directly in the
					// working folder match, and they are added by name.
					if(files[j].isFile() && files[j].getName().endsWith(myArgs[i].substring(1))) {
						line.add(files[j].getName());
					}
				}
			}
		}
		// Errors come on the same stream, so the one loop below drains both.
		ProcessBuilder pb = new ProcessBuilder(line).redirectErrorStream(true);
		try {
			Process proc;
			try {
				proc = pb.start();
			} catch(IOException e) {
				//not found where it is named, the tool is taken from the PATH
				line.set(0, new File(myCommand).getName());
				// ProcessBuilder keeps the list itself, so the set above changes the command this
				// start runs.
				proc = pb.start();
			}
			InputStream in = proc.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			// The output is read even when muted, so the tool never blocks on a full pipe.
			while((len = in.read(buf)) > 0) {
				if(!PatchManager.mute) {
					System.out.write(buf, 0, len);
				}
			}
			in.close();
			System.out.flush();
			// The exit code is not checked.
			proc.waitFor();
		} catch(Exception e) {
			System.out.println("Error while running " + myCommand + " : " + e);
		}
	}
}
