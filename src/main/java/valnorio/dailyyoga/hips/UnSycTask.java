/*
 * Base task run with a UnSycQueue, exposing a package-visible start flag.
 */
package valnorio.dailyyoga.hips;

public abstract class UnSycTask {

	boolean isStart = false;
	
	public boolean isStartRunning(){
		return isStart;
	}
	
	public abstract void run(UnSycQueue queue);
}
