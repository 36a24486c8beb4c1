/*
 * Plain string fields for a download entry, plus the int codes that DownLoadItem passes to its
 * listeners as state. Values repeat across the groups: -2, -1 and 0 each name two constants.
 */
package valnorio.dailyyoga.hips;

public class DownLoadItemPragrame {

	public String name;
	public String state;
	public String level;
	public String parent;
	public String size;
	public String version;
	
	
	//下级状态
	public static final int DOWN_STATE_NOT_ENBLE=-1;//状态不可用
	public static final int DOWN_STATE_START=-2;//等待
	public static final int DOWN_STATE_END=2;//状态结束
	
	public static final int EXTR_FAILE_SDCARDE=-2;
	
	public static final int EXTR_FAILE_NET=-1;
	public static final int EXTR_INTERRUPT=-4;
	public static final int EXTR_EMPTY=-3;
	
	/**
	 * DownLoadItem uses EXTR_SUCC as the state of each progress callback and of a successful
	 * completion.
	 */
	public static final int EXTR_SUCC=0;
	
	
	public static final int DOWN_STATE_CANCEL=3;//状态被取消
	public static final int DOWM_STATE_UPGRADE=0;//状态更新
	public static final int DOWN_STATE_FAILE=4;
	
	
}
