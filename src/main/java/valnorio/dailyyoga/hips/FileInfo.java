package valnorio.dailyyoga.hips;

/**
 * One entry of the folder that TestActivity lists.
 */
public class FileInfo {
	public String Name;
	public String Path;
	public boolean IsDirectory;
}
