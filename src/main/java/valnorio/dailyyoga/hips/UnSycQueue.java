/*
 * Runs queued tasks one at a time. update() starts the head task only while the queue is running
 * and the head has not started, passing the queue to run(). Calling remove() then advances to the
 * next task.
 */
package valnorio.dailyyoga.hips;

import android.util.Log;

import java.util.Vector;

public class UnSycQueue {
	
	Vector<UnSycTask> sycTasks = new Vector<UnSycTask>();
	
	boolean isRunning=false;
	
	public void add(UnSycTask sycTask){
		sycTask.isStart=false;
		sycTasks.addElement(sycTask);
		update();
		Log.d("UnSycQueue","add");
	}
	
	public void start(){
		isRunning=true;
		update();
	}
	
	public void stop(){
		isRunning=false;
		
	}
	
	
	public void update(){
		if(isRunning && sycTasks.size()>0 && !sycTasks.firstElement().isStartRunning()){
			sycTasks.firstElement().isStart=true;
			sycTasks.firstElement().run(this);
		}
		Log.d("UnSycQueue","update");
	}
	
	public void remove(UnSycTask unSycTask){
		unSycTask.isStart=false;
		sycTasks.removeElement(unSycTask);
		update();
		Log.d("UnSycQueue","remove");
	}
	
	
	
}
