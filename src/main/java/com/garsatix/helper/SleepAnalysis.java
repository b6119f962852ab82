package com.garsatix.helper;

/**
 * Plain result holder returned by SleepHelper.SleepAnaly. All fields are public and start at 0, so
 * an unset value reads the same as a real zero.
 */
public class SleepAnalysis {
	/**
	 * 将分析结果定义成结构体
	 *       咱的分期都是大端模式
	 *
	 */
	public short QualityScale = 0; // 睡眠质量		short	0~255

	/**
	 * Null until filled; check before reading its length.
	 */
	public byte[] SleepStages = null; // 睡眠分期结果	byte[]


	/**
	 * A short keeps the 0~255 range positive, where a Java byte would read 128-255 as negative.
	 */
	public short MdAverHeartRate = 0; // 平均心率	short   0~255

	public short MdAverBreathRate = 0; // 平均呼吸率

	public short MdFallasleepTime = 0; // 入睡时间

	public short MdWakeUpTime = 0; // 醒来时间

	public short MdLeaveBedCnt = 0; // 离床次数

	public short MdTurnOverCnt = 0; // 翻身次数

	public short MdBodyMoveCnt = 0;  // 体动次数

	public short MdHeartStopCnt = 0; // 心脏暂停次数

	public short MdBreathStopCnt = 0; // 呼吸中断次数


	public short MdDeepSleepPerc = 0; // 深睡眠所占比列

	public short MdRemSleepPerc = 0; // REM所占比列

	public short MdLightSleepPerc = 0; // 轻睡眠所占比例

	public short MdWakeSleepPerc = 0; // 清醒所占比例

	public short MdWakeAllTime = 0; // 清醒总时长

	public short MdLightAllTime = 0; // 轻睡眠总时长

	public short MdRemAllTime = 0; // REM总时长

	public short MdDeepAllTime = 0; // 深睡眠总时长

	public short MdWakeAllTimes = 0; // 清醒次数


	/**
	 * These three totals are int, unlike the short fields around them, so they can exceed 32767.
	 */
	public int MdBreathStopAllTime = 0; // 呼吸暂停总时长

	public int MdHeartStopAllTime = 0; // 心脏暂停总时长

	public int MdLeaveBedAllTime = 0; // 离床总时长


	public short MdHeartRateMax = 0; // 心率最大值

	public short MdBreathRateMax = 0; // 呼吸率最大值

	public short MdHeartRateMin = 0; // 心率最小值

	public short MdBreathRateMin = 0; // 呼吸率最小值


	public short MdHeartRateHigthAllTime = 0; // 心率过高累计时间

	public short MdHeartRateLowAllTime = 0; // 心率过低累计时间

	public short MdBreathRateHigthAllTime = 0; // 呼吸率过高累计时间

	public short MdBreathRateLowAllTime = 0; // 呼吸率过低累计时间

	public short mdSleepAllTime = 0; // 睡眠总时间


	public short md_heart_high_decrease_scale = 0; // 心率过高扣分

	public short md_heart_low_decrease_scale = 0; // 心率过低扣分

	public short md_breath_high_decrease_scale = 0; // 呼吸率过高扣分

	public short md_breath_low_decrease_scale = 0; // 呼吸率过低扣分

	public short md_heart_stop_decrease_scale = 0; // 心脏暂停扣分

	public short md_breath_stop_decrease_scale = 0; // 呼吸中断扣分

	public short md_is_sleep_time_long = 0; // 是否超短时
	
	public short md_sleep_time_decrease_scale = 0; // 因睡眠过短扣分

	public short md_leave_bed_decrease_scale = 0; // 因离床扣分

	public short md_wake_cnt_decrease_scale = 0; // 因清醒次数扣分

	public short md_body_move_decrease_scale = 0; // 因体动扣分

	public short md_perc_deep_decrease_scale = 0; // 因深睡比例过低扣分

	public short md_fall_asleep_time_decrease_scale = 0; // 入睡耗时过长扣分

	public short md_start_time_decrease_scale = 0; // 入睡时间过晚扣分

	public short md_perc_effective_sleep_decrease_scale = 0; // 因有效睡眠过低扣分

}
