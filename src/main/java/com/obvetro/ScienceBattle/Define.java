/*
 * Shared integer codes for client update, download and data errors.
 */
package com.obvetro.ScienceBattle;

public class Define {

	public static int UPDATA_CLIENT = 101;// 升级客户端
	public static int DOWN_ERROR = 102;// 下载错误
	public static int GET_UNDATAINFO_ERROR = 103;// 获得最新数据错误
}
