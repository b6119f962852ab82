package com.garsatix.helper;

import java.io.IOException;

/**
 * Implementations turn per-minute heart and breath series plus movement data into one
 * SleepAnalysis.
 */
public interface SleepHelper {
	/**
	 * 1、在s帧数据中，-1为无体动，其余非零为体动；对于心率、血压数据，0为无效数据<br>
	 * 2、初步判断脉搏/呼吸数据缺失20min以上，需要报错。<br>
	 * @param startTime 异常情况下数据有误，暂不处理
	 * @param sex 1男 2女
	 * @param age 年龄
	 * @param height 身高 100-200
	 * @param heart_data_list 心率频率 一分一数据
	 * @param breath_data_list 呼吸频率 1分一数据
	 * @param move_data_list 移动频率
	 * @throws IOException
	 */
	public SleepAnalysis SleepAnaly(long startTime, int sex, int age, int height,
			 byte[] heart_data_list, byte[] breath_data_list, byte[] move_data_list,
			byte[] betTime) throws IOException ;
}
