/**
 * Callback through which workers like ZipExtractor report log lines and progress.
 */
public interface ProcessMaster {

	boolean getToken();
	
	public void writeOnLog(String message);
	
	public void releaseToken();
	
	/**
	 * ZipExtractor passes 1 after each file it writes.
	 */
	public void setProgress(int value);
	
}
