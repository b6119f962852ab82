/*
 * Turns four parallel per-point byte series (breath rate, heart rate, a status code and its value)
 * into a SleepAnalysis. Records under 180 points get only counts, extremes and averages. For
 * longer records, get_fall_sleep_plot gives an onset and get_wake_up_plot gives a count of
 * trailing get-up points. Both are computed twice, the second time against the heart-rate average
 * of the first sleep window. The window is staged in 20-point units and scanned for wakes in
 * 15-point units, and the stages are spread back onto points. Capped deductions from 100 give a
 * score, which is then split into integer per-category deductions.
 */
package com.garsatix.helper.reston;

import com.garsatix.helper.SleepAnalysis;
import com.garsatix.helper.SleepHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * SleepAnaly is the only instance method and no method writes a field, so each call works only on
 * its arguments and its own locals; everything else is a static helper.
 */
public class RestonHelper implements SleepHelper {
    /**
     * Stage codes stored into result.SleepStages and later tallied by exact equality, so every
     * written point holds one of these four values.
     */
    public static final short WAKE = 0;     // 醒着
    public static final short LIGHT = 1;    // 浅睡
    public static final short REM = 2;      // REM
    public static final short DEEP = 3;     // 深睡
    public static final int VER_MAJOR = 3;
    public static final int VER_MINOR = 8;

    /**
     * Window edges measured in points after the onset: the first window covers onset through
     * onset+330, the second runs from past onset+330 through onset+480, and deep shares, wake
     * buckets and the first-window move count are split on these edges.
     */
    private static final int OFFSET_8 = 480;      // 8个小时偏移
    private static final int OFFSET_5_5 = 330;    // 5.5小时偏移
    /**
     * Bounds compared with dataLength minus the onset index; a sleep length from 360 to 540
     * inclusive costs nothing.
     */
    private static final int SLEEP_TIME_MAX = 540;      // 睡眠时长上限 9*60
    private static final int SLEEP_TIME_MIN = 360;         // 睡眠时长下限 6*60
    /**
     * sex == 1 selects the male set and any other value the female set; a rate above the high
     * limit is counted on any point, leave or not, while a rate below the low limit is counted
     * only off leave points.
     */
    private static final int HEART_LOW_MALE_MIN = 50;		 // 心率下限最小值(男)
    private static final int HEART_LOW_FEMALE_MIN = 50;       // 心率下限最小值(女)
    private static final int BREATH_LOW_MALE_MIN = 10;		// 呼吸率下限最小值(男)
    private static final int BREATH_LOW_FEMALE_MIN = 12;	    // 呼吸率下限最小值(女)
    private static final int HEART_HIGHT_MALE_MAX = 100;		// 心率上限最大值(男)
    private static final int HEART_HIGHT_FEMALE_MAX = 100;	// 心率上限最大值(女)
    private static final int BREATH_HIGHT_MALE_MAX = 20;		// 呼吸率上限最大值(男)
    private static final int BREATH_HIGHT_FEMALE_MAX = 22;	// 呼吸率上限最大值(女)
    /**
     * If onset plus the end tail reaches within 20 points of the end, the whole record is treated
     * as wake: 200 points with onset 100 and a tail of 85 give 185 >= 180.
     */
    private static final int PLOT_10MIN = 20;					// 入睡点与下床点之间的最少点数
    /**
     * Unit size used for wake-event detection on btTurnOverWake, separate from the 20-point
     * staging units below.
     */
    private static final int WAKE_SLEEP_SCALE_INDEX = 15;
    private static final int SLEEP_SCALE_INDEX = 20;			// 睡眠质量判断单元的点数
    /**
     * Movement peaks closer than 80 points (four units of 20) are merged, and units before the
     * first peak are only tested for deep sleep when that peak is at least 80 points in.
     */
    private static final int SLEEP_CYCLE_MIN_TIME = 80;			// 判断深睡眠的最少点数
    /**
     * Onset indexes above 15 lose FALL_ASLLEP_INCREASE_VAL per extra point, capped at 15; onset 40
     * gives (40 - 15) * 0.3 = 7.5.
     */
    private static final int FALL_ASLLEP_TIME = 15;
    /**
     * Threshold on the first window's body moves plus doubled turnovers; each unit above it costs
     * 0.1, capped at 7, so a total of 130 costs 5.
     */
    private static final int BODY_MOVE_CNT = 80;

    private static final double FALL_ASLLEP_INCREASE_VAL = 0.3f;
    private static final double FALL_ASLLEP_INCREASE_MAX = 15;
    /**
     * Per-minute rate for late starts: at 23:30 the cost is 30 * 25/300 = 2.5, and the cap of 15
     * is reached 180 minutes after 23:00.
     */
    private static final double START_SLEEP_INCREASE_VAL = (float)25/300;
    private static final double START_SLEEP_INCREASE_MAX = 15;

    private static final double BODY_MOVE_INCREASE_VAL_1 = 0.1f;
    private static final double BODY_MOVE_INCREASE_VAL_2 = 0.05f;
    private static final double BODY_MOVE_INCREASE_MAX = 7;

    /**
     * Deep-sleep deductions apply only when the overall deep share is at most 25 percent: the
     * first window loses 0.75 per point below 25 percent (cap 15), the second 0.5 per point below
     * 15 percent (cap 5), and their sum is capped at 20. A first-window share of 10 costs 15 *
     * 0.75 = 11.25.
     */
    private static final double DEEP_PERCENT_DEDUCTION_VAL_1 = 0.75;
    private static final double DEEP_PERCENT_DEDUCTION_VAL_2 = 0.5;
    private static final double DEEP_PERCENT_DEDUCTION_MAX_1 = 15;
    private static final double DEEP_PERCENT_DEDUCTION_MAX_2 = 5;
    private static final double DEEP_PERCENT_DEDUCTION_MAX = 20;
    private static final int DEEP_PERCENT_MIN_1 = 25;
    private static final int DEEP_PERCENT_MIN_2 = 15;

    /**
     * 50 per heart-stop episode with a cap of 100, so two episodes already take the whole
     * allowance.
     */
    private static final double HEART_STOP_DEDUCTION_VAL = 50;
    private static final double HEART_STOP_DEDUCTION_MAX = 100;

    /**
     * One to five breath-stop episodes cost 2 each; six or more cost 4 each, capped at 40, so 6
     * episodes cost 24 and 10 or more cost 40.
     */
    private static final double BREATH_STOP_DEDUCTION_VAL_1 = 2;
    private static final double BREATH_STOP_DEDUCTION_VAL_2 = 4;
    private static final double BREATH_STOP_DEDUCTION_MAX = 40;

    /**
     * One leave costs 2; n > 1 leaves cost 2 + (n - 1) * 4 capped at 20, so 3 leaves cost 10 and 5
     * cost 18.
     */
    private static final double LEAVE_CNT_DEDUCTION_VAL_1 = 2;
    private static final double LEAVE_CNT_DEDUCTION_VAL_2 = 4;
    private static final double LEAVE_CNT_DEDUCTION_MAX = 20;

    /**
     * Big wakes cost 4 each in the first window and 2 in the second, small wakes 2 and 1; each
     * bucket and the sum of all four are capped at 20.
     */
    private static final double WAKE_BIG_INCREASE_VAL_1 = 4;
    private static final double WAKE_BIG_INCREASE_VAL_2 = 2;
    private static final double WAKE_LITTLE_INCREASE_VAL_1 = 2;
    private static final double WAKE_LITTLE_INCREASE_VAL_2 = 1;
    private static final double WAKE_ASLLEP_INCREASE_MAX = 20;

    /**
     * Short sleep costs 8/60 per point below 360 and long sleep 4/60 per point above 540, both
     * capped at 18; 240 points of sleep cost 120 * 8/60 = 16.
     */
    private static final double SLEEP_TIME_DEDUCTION_VAL_1 = (float)8/60;
    private static final double SLEEP_TIME_DEDUCTION_VAL_2 = (float)4/60;
    private static final double SLEEP_TIME_DEDUCTION_MAX = 18;
    /**
     * Out-of-range rates cost per counted point; 100 high heart-rate points reach the cap of 20 at
     * 0.2 each.
     */
    private static final double HEART_HIGHT_DEDUCTION_VAL = 0.2f;
    private static final double HEART_HIGHT_DEDUCTION_MAX = 20;
    private static final double BREATH_HIGHT_DEDUCTION_VAL = 0.2f;
    private static final double BREATH_HIGHT_DEDUCTION_MAX = 10;
    private static final double HEART_LOW_DEDUCTION_VAL = 0.1f;
    private static final double HEART_LOW_DEDUCTION_MAX = 10;
    private static final double BREATH_LOW_DEDUCTION_VAL = 0.1f;
    private static final double BREATH_LOW_DEDUCTION_MAX = 10;


    //下床时长
    private static int LEAVE_OUT_TIME = 10;

    /**
     * Entry point. The conversion loop runs over heartRate's length, so breathRate, status and
     * statusValue must be at least that long; the 180-point split keeps long records above the 30
     * points the onset and wake-up searches read directly. The result is null only when a wake-up
     * search returns a negative tail; otherwise the single result object is returned with the
     * fields its path fills.
     */
    @Override
    public final SleepAnalysis SleepAnaly(long start_time, int timezone, int sex, int offset,
            byte[] breathRate, byte[] heartRate, byte[] status, byte[] statusValue) throws IOException {
        // Each byte is read as unsigned, so a stored byte of -56 becomes 200 rather than a
        // negative rate.
        short [] breathRateAry = new short [breathRate.length];
        short [] heartRateAry = new short [heartRate.length];
        short [] statusAry = new short [status.length];
        short [] statusValueAry = new short [statusValue.length];
        for (int i = 0; i < heartRate.length; i++) {
        	breathRateAry[i] = (short)(breathRate[i] & 0xFF);
            heartRateAry[i] = (short)(heartRate[i] & 0xFF);
            statusAry[i] = (short)(status[i] & 0xFF);
            statusValueAry[i] = (short)(statusValue[i] & 0xFF);
        }

        // Locals for the short-record summary only; the long path keeps its own int counters and
        // casts them when storing.
        short MdTurnOverCnt;
        short MdBodyMoveCnt;
        short MdBreathStopCnt;
        short MdBreathStopAllTime;
        short MdHeartStopCnt;
        short MdHeartStopAllTime;
        short MdLeaveBedCnt;
        short MdLeaveBedAllTime;
        short MdHeartRateMax;
        short MdBreathRateMax;
        short MdHeartRateMin;
        short MdBreathRateMin;
        short MdHeartRateHigthAllTime;
        short MdHeartRateLowAllTime;
        short MdBreathRateHigthAllTime;
        short MdBreathRateLowAllTime;
        short MdAverHeartRate;
        short MdAverBreathRate;

        SleepAnalysis result = new SleepAnalysis();
        // mdLength comes from breathRate; below 180 points the summary below is built and staging
        // and scoring are skipped.
        int mdLength = breathRateAry.length;
        //数据过短时只做基本统计
        if (mdLength < 60 * 3) {
        	int i;
            int LastStatus = -1;

            // Starting at -5 lets a leave at index 0 count, since 0 - (-5) = 5 > 4. A new leave
            // run counts only when it starts more than 4 points after the last leave point, so
            // leaves at 10 and at 14 with a gap between count once.
            int LastLeaveBedIndex = -5;

            MdTurnOverCnt = 0;
            MdBodyMoveCnt = 0;
            MdBreathStopCnt = 0;
            MdBreathStopAllTime = 0;
            MdHeartStopCnt = 0;
            MdHeartStopAllTime = 0;
            MdLeaveBedCnt = 0;
            MdLeaveBedAllTime = 0;
            MdHeartRateMax = 0;
            MdBreathRateMax = 0;
            MdHeartRateMin = 200;			//预设值不能小于等于0
            MdBreathRateMin = 200;			//预设值不能小于等于0
            MdHeartRateHigthAllTime = 0;
            MdHeartRateLowAllTime = 0;
            MdBreathRateHigthAllTime = 0;
            MdBreathRateLowAllTime = 0;
            MdAverHeartRate = 0;
            MdAverBreathRate = 0;

            // Sums and counts kept apart so averages skip excluded points instead of dividing by
            // mdLength.
            int AverbreathRateSum = 0;
            int AverbreathRateCnt = 0;
            int AverHeartRateSum = 0;
            int AverHeartRateCnt = 0;

            for (i = 0; i < mdLength; i++) {
                // Turnover and body-move totals add the status value, not the number of points
                // carrying that status.
                MdTurnOverCnt += statusAry[i] == 6 ? statusValueAry[i] : 0;
                MdBodyMoveCnt += statusAry[i] == 4 ? statusValueAry[i] : 0;
                // AllTime adds each status-2 value, while the count rises only on entry into a
                // status-2 run, so three consecutive status-2 points form one episode.
                if ((statusAry[i] == 2)){
                    MdBreathStopAllTime += statusValueAry[i];
                    if(LastStatus != 2){
                        MdBreathStopCnt ++;
                    }
                }
                if(statusAry[i] == 3){
                    MdHeartStopAllTime += statusValueAry[i];
                    if(LastStatus != 3){
                        MdHeartStopCnt ++;
                    }
                }
                if(statusAry[i] == 5){
                    MdLeaveBedAllTime += statusValueAry[i];
                    if(LastStatus != 5){
                    	if(i - LastLeaveBedIndex > 4){
	                    	MdLeaveBedCnt ++;
                    	}
                    }
                    LastLeaveBedIndex = i;
                }

                /*平均心率和平均呼吸率*/
                if(statusAry[i] != 2 && statusAry[i] != 5){
                	AverbreathRateSum += breathRateAry[i];
                	AverbreathRateCnt ++;
                }
                if(statusAry[i] != 3 && statusAry[i] != 5){
                	AverHeartRateSum += heartRateAry[i];
                	AverHeartRateCnt ++;
                }
                // LastStatus must be updated after all three run checks above, or entering a run
                // would no longer be detected.
                LastStatus = statusAry[i];

                /***************最大值*****************/
                if (heartRateAry[i] > MdHeartRateMax){
                	MdHeartRateMax = heartRateAry[i];
                }
                if (breathRateAry[i] > MdBreathRateMax) {
                	MdBreathRateMax = breathRateAry[i];
                }
                /**************最小值******************/
                if(statusAry[i] != 3 && statusAry[i] != 5 && heartRateAry[i] < MdHeartRateMin){
                	MdHeartRateMin = heartRateAry[i];
                }
                if(statusAry[i] != 2 && statusAry[i] != 5 && breathRateAry[i] < MdBreathRateMin){
                	MdBreathRateMin = breathRateAry[i];
                }
                /**************异常************************/
                if(sex == 1){
                	if((heartRateAry[i] & 0xFF) > HEART_HIGHT_MALE_MAX){
                		MdHeartRateHigthAllTime ++;
                	}
                }
                else{
                	if((heartRateAry[i] & 0xFF) > HEART_HIGHT_FEMALE_MAX){
                		MdHeartRateHigthAllTime ++;
                	}
                }
                if(sex == 1){
                	if(((heartRateAry[i] & 0xFF) < HEART_LOW_MALE_MIN) && statusAry[i] != 5){
                		MdHeartRateLowAllTime ++;
                	}
                }
                else{
                	if(((heartRateAry[i] & 0xFF) < HEART_LOW_FEMALE_MIN) && statusAry[i] != 5){
                		MdHeartRateLowAllTime ++;
                	}
                }
                if(sex == 1){
                	if((breathRateAry[i] & 0xFF) > BREATH_HIGHT_MALE_MAX){
                		MdBreathRateHigthAllTime ++;
                	}
                }
                else{
                	if((breathRateAry[i] & 0xFF) > BREATH_HIGHT_FEMALE_MAX){
                		MdBreathRateHigthAllTime ++;
                	}
                }
                if(sex == 1){
                	if(((breathRateAry[i] & 0xFF) < BREATH_LOW_MALE_MIN) && statusAry[i] != 5){
                		MdBreathRateLowAllTime ++;
                	}
                }
                else{
                	if(((breathRateAry[i] & 0xFF) < BREATH_LOW_FEMALE_MIN) && statusAry[i] != 5){
                		MdBreathRateLowAllTime ++;
                	}
                }
            }

            if(AverbreathRateCnt > 0){
    			// Rounded half up by adding 0.5 before truncation: a sum of 1235 over 20 points
    			// gives 61.75 + 0.5 = 62.25, stored as 62. If no point qualifies the average stays
    			// 0.
    			MdAverBreathRate = (short)((float)AverbreathRateSum / AverbreathRateCnt + 0.5);
    		}
            if(AverHeartRateCnt > 0){
    			MdAverHeartRate = (short)((float)AverHeartRateSum / AverHeartRateCnt + 0.5);
    		}

            // Only these summary fields are filled on this path; stages, onset, wake-up and score
            // fields keep whatever SleepAnalysis sets at construction.
            result.MdLeaveBedCnt = MdLeaveBedCnt;
            result.MdTurnOverCnt = MdTurnOverCnt;
            result.MdBodyMoveCnt = MdBodyMoveCnt;
            result.MdHeartStopCnt = MdHeartStopCnt;
            result.MdBreathStopCnt = MdBreathStopCnt;
            result.MdBreathStopAllTime = MdBreathStopAllTime;
            result.MdHeartStopAllTime = MdHeartStopAllTime;
            result.MdLeaveBedAllTime = MdLeaveBedAllTime;
            result.MdHeartRateMax = MdHeartRateMax;
            result.MdBreathRateMax = MdBreathRateMax;
            result.MdHeartRateMin = MdHeartRateMin;
            result.MdBreathRateMin = MdBreathRateMin;
            result.MdHeartRateHigthAllTime = MdHeartRateHigthAllTime;
            result.MdHeartRateLowAllTime = MdHeartRateLowAllTime;
            result.MdBreathRateHigthAllTime = MdBreathRateHigthAllTime;
            result.MdBreathRateLowAllTime = MdBreathRateLowAllTime;
            result.MdAverHeartRate = MdAverHeartRate;
            result.MdAverBreathRate = MdAverBreathRate;
             return result;
        }

        int dataLength = breathRateAry.length;

        // Working series of full length; after the window loop below, each is compacted in place
        // so its index 0 is the onset point.
        short[] btRate = MyMallocShort(dataLength);						//心跳率
        short[] btBodyMoveTurnOver = MyMallocShort(dataLength);    		//睡眠时的体动和翻身
        short[] btBodyMove = MyMallocShort(dataLength);    				//睡眠时的体动
        short[] btLeave = MyMallocShort(dataLength);    				//睡眠时的离床
        short[] btTurnOver = MyMallocShort(dataLength);  				//睡眠时的翻身
        short[] btTurnOverWake = MyMallocShort(dataLength);  			//醒时的翻身和体动

        // Wake-event counts: little for 15-point unit totals from 8 to 11, big for 12 and above;
        // the _1 and _2 forms split them by the 330 and 480 point edges.
        int wake_all_cnt_little = 0;								//醒一半时候的统计
        int wake_all_cnt_little_1 = 0;
        int wake_all_cnt_little_2 = 0;
        int wake_all_cnt_big  = 0;								//醒时候的统计
        int wake_all_cnt_big_1 = 0;
        int wake_all_cnt_big_2 = 0;


        /******************************* 设置入睡入睡时刻的判断 *****************************/

        /*计算开始时刻的小时和分钟*/
        Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        // Clearing first removes every field carried over from the current time before the instant
        // is set.
        cl.clear();
		// start_time and timezone are both seconds, scaled to milliseconds, and the calendar zone
		// is GMT+0, so hour and min are the start shifted by timezone: 28800 turns a 15:10 UTC
		// start into 23:10. They describe the recording start, not the onset.
		cl.setTimeInMillis((start_time + timezone) * 1000);
        int hour = cl.get(Calendar.HOUR_OF_DAY);
        int min = cl.get(Calendar.MINUTE);

        // Derived series: btLeave is 1 on status-5 points; btTurnOverWake doubles turnovers, so a
        // status-6 value of 3 contributes 6 to wake detection while a status-4 value of 3
        // contributes 3.
        for(int i = 0; i < dataLength; i++){
            btBodyMoveTurnOver[i] = (statusAry[i] == 4 || statusAry[i] == 6) ? statusValueAry[i] : 0;
            btBodyMove[i] = statusAry[i] == 4 ? statusValueAry[i] : 0;
            btLeave[i] = (statusAry[i] == 5 ? (short)1 : 0);
            btTurnOver[i] = statusAry[i] == 6 ? statusValueAry[i] : 0;
            if(statusAry[i] == 4)
            	btTurnOverWake[i] = statusValueAry[i];
            else if(statusAry[i] == 6)
            	btTurnOverWake[i] = (short)(statusValueAry[i] * 2);
        }

        // Whole-record average heart rate ignoring zero readings, the first baseline for the onset
        // and wake-up searches.
        float AvgHeartRate_f = get_avg_array(0, heartRateAry.length, heartRateAry);

        // Clamped to at least 5 so the window never starts in the first five points.
        int FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, AvgHeartRate_f);
        if(FallSleepPlot < 5)
        	FallSleepPlot = 5;
        // The local LEAVE_OUT_TIME is a count of trailing points after getting up, not an index;
        // the window loop stops before dataLength - LEAVE_OUT_TIME.
        int LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, FallSleepPlot, AvgHeartRate_f);
        // A negative tail count makes the method return null instead of a result.
        if (LEAVE_OUT_TIME < 0){
        	result = null;
        }else{
        	// Second pass: the baseline becomes the nonzero heart-rate average over the first
        	// pass's window [onset, dataLength - tail), and onset and tail are searched again
        	// against it with the same clamps.
        	float AvgHeartRate_f1 = get_avg_array(FallSleepPlot, heartRateAry.length - LEAVE_OUT_TIME, heartRateAry);
        	FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, AvgHeartRate_f1);
            if(FallSleepPlot < 5)
            	FallSleepPlot = 5;
            LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove, btLeave, heartRateAry, FallSleepPlot, AvgHeartRate_f1);
            if (LEAVE_OUT_TIME < 0){
            	result = null;
            }else{
            	// The onset index doubles as the fall-asleep duration in points for the deduction
            	// near the end.
            	int fall_asleep_time_all_cnt = FallSleepPlot;

            	/*state*/
            	int i;
            	int LastStatus = -1;

            	// Starting at 0 means the first leave run in the window counts, because every
            	// index there is at least the clamped onset of 5, which is more than 4.
            	int LastLeaveBedIndex = 0;

            	int AverbreathRateSum = 0;
            	int AverbreathRateCnt = 0;
            	int AverHeartRateSum = 0;
            	int AverHeartRateCnt = 0;

            	// These stay 0 when every window point was excluded from the averages.
            	int AverBreathRate = 0;
            	int AverHeartRate = 0;

            	int heart_high_all_cnt = 0;
            	int heart_low_all_cnt = 0;
            	int breath_high_all_cnt = 0;
            	int breath_low_all_cnt = 0;

            	int breath_stop_all_cnt = 0;
            	int heart_stop_all_cnt = 0;
            	int leave_bed_cnt = 0;
            	int trun_ove_all_cnt = 0;
            	int body_move_all_cnt = 0;

            	int BreathStopAllTime = 0;
                int HeartStopAllTime = 0;
                int LeaveBedAllTime = 0;

                // Seeded from the onset sample, which the loop also revisits, so a minimum can
                // equal an onset value even if its status is excluded from the comparisons below.
                int HeartRateMax = heartRateAry[FallSleepPlot];
                int BreathRateMax = breathRateAry[FallSleepPlot];
                int HeartRateMin = heartRateAry[FallSleepPlot];
                int BreathRateMin = breathRateAry[FallSleepPlot];

               /*判断质量扣分原因*/
                int body_move_turn_over_all_cnt = 0;				//入睡后全程翻身体动
                int body_move_turn_over_all_cnt_1 = 0;				//入睡后前5.5小时翻身体动
                int body_move_turn_over_all_cnt_2 = 0;				//入睡后5.5到8小时翻身体动
                int body_move_turn_over_all_cnt_plus_1 = 0;		//入睡后前5.5小时体动加两倍翻身
                int body_move_turn_over_all_cnt_plus_2 = 0;		//入睡后5.5到8小时体动加两倍翻身

            	// Window too short to stage: every point becomes WAKE, the averages here span the
            	// whole record and include zero readings, the minimums skip zeros, and the score
            	// is fixed at 5 with preset deep and sleep-time deductions.
            	if(FallSleepPlot + LEAVE_OUT_TIME >= dataLength - PLOT_10MIN){
            		result.SleepStages = MyMallocByte(dataLength);
            		for (i = 0;i < dataLength;i ++) {
                        result.SleepStages[i] = WAKE;
                    }

            		/*平均呼吸率*/
            		int sum = 0;
            		for(i = 0;i < dataLength;i ++){
            			sum += breathRateAry[i];
            		}
            		result.MdAverBreathRate = (short)((float)sum / dataLength + 0.5);
            		/*平均心率*/
            		sum = 0;
            		for(i = 0;i < dataLength;i ++){
            			sum += heartRateAry[i];
            		}
            		result.MdAverHeartRate = (short)((float)sum / dataLength + 0.5);

            		int max_heart = 0;
            		int min_heart = 200;
            		int max_breath = 0;
            		int min_breath = 200;
            		for(i = 0;i < dataLength;i ++){
            			if(heartRateAry[i] > max_heart){
            				max_heart = heartRateAry[i];
            			}
            			if(breathRateAry[i] > max_breath){
            				max_breath = breathRateAry[i];
            			}
            			if(heartRateAry[i] < min_heart && heartRateAry[i] != 0){
            				min_heart = heartRateAry[i];
            			}
            			if(breathRateAry[i] < min_breath && breathRateAry[i] != 0){
            				min_breath = breathRateAry[i];
            			}
            		}
            		result.MdHeartRateMax = (short)max_heart;
            		result.MdBreathRateMax = (short)max_breath;
            		result.MdHeartRateMin = (short)min_heart;
            		result.MdBreathRateMin = (short)min_breath;

            		result.MdFallasleepTime = (short)FallSleepPlot;
            		result.MdWakeUpTime = (short)LEAVE_OUT_TIME;

            		result.md_perc_deep_decrease_scale = 20;
            		result.md_sleep_time_decrease_scale = 75;

            		result.MdWakeSleepPerc = 100;
            		result.MdWakeAllTime = (short)dataLength;
            		result.QualityScale = 5;
            		/*结束*/
             	   return result;
            	}

            	// All six counters advance together, so each equals the number of window points
            	// processed; the write index starts at 0 while i starts at the onset, so it never
            	// passes the read index and in-place compaction loses no unread entry.
            	int rateCount = 0;
            	int bodyMoveTurnOverCount = 0;
            	int leaveCount = 0;
            	int turnOverCount = 0;
            	int turnOverWakeCount = 0;
            	int bodyMoveCount = 0;
            	// Window points only: from the onset up to but not including dataLength -
            	// LEAVE_OUT_TIME.
            	for(i = FallSleepPlot;i < dataLength - LEAVE_OUT_TIME;i ++){

            		/*计算入睡后各时段的体动+翻身的总数*/
            		if(i <= FallSleepPlot + OFFSET_5_5 && i < (dataLength - LEAVE_OUT_TIME)){
            			body_move_turn_over_all_cnt_1 += btBodyMove[i] + btTurnOver[i];
            			body_move_turn_over_all_cnt_plus_1 += btBodyMove[i] + (btTurnOver[i] * 2);
            		}
            		if(i > FallSleepPlot + OFFSET_5_5 && i <= FallSleepPlot + OFFSET_8 && i < (dataLength - LEAVE_OUT_TIME)){
            			body_move_turn_over_all_cnt_2 += btBodyMove[i] + btTurnOver[i];
            			body_move_turn_over_all_cnt_plus_2 += btBodyMove[i] + (btTurnOver[i] * 2);
            		}
            		body_move_turn_over_all_cnt += btBodyMove[i] + btTurnOver[i];

            		/*翻身、体动、呼吸停、心跳停、离床统计*/
            		trun_ove_all_cnt += (statusAry[i] == 6) ? statusValueAry[i] : 0;
                    body_move_all_cnt += (statusAry[i] == 4) ? statusValueAry[i] : 0;
            		if(statusAry[i] == 2){
                    	BreathStopAllTime += statusValueAry[i];
                    	if(LastStatus != 2){
                    		breath_stop_all_cnt ++;
                    	}
                    }
                    if(statusAry[i] == 3){
                    	HeartStopAllTime += statusValueAry[i];
                    	if(LastStatus != 3){
                    		heart_stop_all_cnt ++;
                    	}
                    }
                    if(statusAry[i] == 5){
                    	LeaveBedAllTime += statusValueAry[i];
                    	if(LastStatus != 5){
                    		if(i - LastLeaveBedIndex > 4){
	                    		leave_bed_cnt ++;
                    		}
                    	}
                    	LastLeaveBedIndex = i;
                    }

                    /*平均心率和平均呼吸率*/
                    if(statusAry[i] != 2 && statusAry[i] != 5){
                    	AverbreathRateSum += breathRateAry[i];
                    	AverbreathRateCnt ++;
                    }
                    if(statusAry[i] != 3 && statusAry[i] != 5){
                    	AverHeartRateSum += heartRateAry[i];
                    	AverHeartRateCnt ++;
                    }
                    LastStatus = statusAry[i];
                    /***************最大值*****************/
                    if (heartRateAry[i] > HeartRateMax){
                    	HeartRateMax = heartRateAry[i];
                    }
                    if (breathRateAry[i] > BreathRateMax) {
                    	BreathRateMax = breathRateAry[i];
                    }

                    /**************最小值******************/
                    if(statusAry[i] != 3 && statusAry[i] != 5 && heartRateAry[i] < HeartRateMin){
                    	HeartRateMin = heartRateAry[i];
                    }
                    if(statusAry[i] != 2 && statusAry[i] != 5 && breathRateAry[i] < BreathRateMin){
                    	BreathRateMin = breathRateAry[i];
                    }

                    /**************异常************************/
                    if(sex == 1){
                    	if((heartRateAry[i] & 0xFF) > HEART_HIGHT_MALE_MAX){
                    		heart_high_all_cnt ++;
                    	}
                    }
                    else{
                    	if((heartRateAry[i] & 0xFF) > HEART_HIGHT_FEMALE_MAX){
                    		heart_high_all_cnt ++;
                    	}
                    }
                    if(sex == 1){
                    	// btLeave is 1 exactly on status-5 points, so this exclusion matches the
                    	// short path's status test.
                    	if(((heartRateAry[i] & 0xFF) < HEART_LOW_MALE_MIN) && btLeave[i] != 1){
                    		heart_low_all_cnt ++;
                    	}
                    }
                    else{
                    	if(((heartRateAry[i] & 0xFF) < HEART_LOW_FEMALE_MIN) && btLeave[i] != 1){
                    		heart_low_all_cnt ++;
                    	}
                    }
                    if(sex == 1){
                    	if((breathRateAry[i] & 0xFF) > BREATH_HIGHT_MALE_MAX){
                    		breath_high_all_cnt ++;
                    	}
                    }
                    else{
                    	if((breathRateAry[i] & 0xFF) > BREATH_HIGHT_FEMALE_MAX){
                    		breath_high_all_cnt ++;
                    	}
                    }
                    if(sex == 1){
                    	if(((breathRateAry[i] & 0xFF) < BREATH_LOW_MALE_MIN) && btLeave[i] != 1){
                    		breath_low_all_cnt ++;
                    	}
                    }
                    else{
                    	if(((breathRateAry[i] & 0xFF) < BREATH_LOW_FEMALE_MIN) && btLeave[i] != 1){
                    		breath_low_all_cnt ++;
                    	}
                    }

            		/*所有数组都去除入睡和入睡之前的*/
                    btRate[rateCount++] = heartRateAry[i];
                    btBodyMoveTurnOver[bodyMoveTurnOverCount++] = btBodyMoveTurnOver[i];
                    btBodyMove[bodyMoveCount++] = btBodyMove[i];
            		btLeave[leaveCount++] = btLeave[i];
            		btTurnOver[turnOverCount++] = btTurnOver[i];
            		btTurnOverWake[turnOverWakeCount++] = btTurnOverWake[i];
            	}
            	/*平均心率和平均呼吸率*/
            	if(AverbreathRateCnt > 0){
    				// Same half-up rounding as the short path; only window points contribute.
    				AverBreathRate = (int)((float)AverbreathRateSum / AverbreathRateCnt + 0.5);
    			}
            	if(AverHeartRateCnt > 0){
    				AverHeartRate = (int)((float)AverHeartRateSum / AverHeartRateCnt + 0.5);
    			}

            	// The window is cut into 20-point units with the remainder folded into the last
            	// one: 437 window points give 21 units and a remainder of 17, so the last unit
            	// spans compacted points 400 to 436.
            	int segCount = rateCount / SLEEP_SCALE_INDEX;
             	int segRemainder = rateCount % SLEEP_SCALE_INDEX;

             	int cnt_move = 0; 						//每个单元的体动和翻身总数
             	int sum_cnt_move = 0; 					//所有单元的体动和翻身总数
             	int cnt = 0;
             	int sum_hrt = 0; 						//每个单元心跳总数
             	// Unit totals are kept modulo 256 by the 0xff mask; cnt counts units with a
             	// nonzero total.
             	short [] cnt_move_val = MyMallocShort(segCount); 			//各单元的体动和翻身总数

             	short [] sv_hrt_array = MyMallocShort(segCount);
             	for (i = 0; i < segCount; i++) { 	//分成segCount个单元格

             		int k;
             		if (i < segCount - 1) {

             			/*按单元统计体动和翻身*/
             			for (k = (i + 0) * SLEEP_SCALE_INDEX; k < (i + 1) * SLEEP_SCALE_INDEX && k < dataLength; k++) {
             				cnt_move += btBodyMoveTurnOver[k] > 0 ? btBodyMoveTurnOver[k] : 0;
             				sum_hrt += (int)btRate[k];
                         }
             		} else {

             			/*把最后余下的体动和翻身都加起来*/
             			for (k = (i + 0) * SLEEP_SCALE_INDEX; k < (i + 1) * SLEEP_SCALE_INDEX + segRemainder && k < dataLength; k++) {
             				cnt_move += btBodyMoveTurnOver[k] > 0 ? btBodyMoveTurnOver[k] : 0;
             				sum_hrt += (int)btRate[k];
                         }
                     }
                     cnt_move_val[i] = (short)(cnt_move & 0xff); 				//每个单元体动和翻身的总数(纵向坐标)

                     if(cnt_move_val[i] != 0)
	                     cnt++;
                     sum_cnt_move += cnt_move;
                     cnt_move = 0;
                     /*每个单元的平均心率*/
                     sv_hrt_array[i] = (short)(int)(sum_hrt / (float)SLEEP_SCALE_INDEX + 0.5);
                     sum_hrt = 0;
             	}

             	/*统计平均值*/
             	if(cnt > 0){
             		int AvgMoveSum = (int)((float)sum_cnt_move / cnt + 0.5);
             	}

             	/*排序*/
             	short [] tmp_cnt_move_val = MyMallocShort(segCount);
             	tmp_cnt_move_val = Arrays.copyOf(cnt_move_val, segCount);
             	Arrays.sort(tmp_cnt_move_val);

             	/*最大的几个值*/
             	short [] move_max_val = MyMallocShort(100);
             	int move_max_val_count = 0;
             	/*最多取10个最大值，单元少时取6个*/
             	if(segCount > 10){
	             	for(i = segCount - 1;i > 0;i--){
	             		move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];
	             		if(move_max_val_count == 10){
	             			break;
	             		}
	             	}
             	}
             	else{
             		for(i = segCount - 1;i > 0;i--){
	             		move_max_val[move_max_val_count++] = tmp_cnt_move_val[i];
	             		if(move_max_val_count == 6){
	             			break;
	             		}
	             	}
             	}
             	// Sorting the chosen values does not change which units match below; only
             	// membership is tested.
             	Arrays.sort(move_max_val, 0, move_max_val_count);
             	/**********************这里move_max_val按照从小到大排序***********************************/
             	/*********************取出与最大数组中相同的所有的下标************************************/
             	short []  move_max = MyMallocShort(100);            //体动最多的单元下标
             	int move_max_index = 0;
             	for(i = 0;i < segCount;i++){
             		boolean move_max_flag = false;
             		for(int k = 0;k < move_max_val_count;k++){
             			if(cnt_move_val[i] == move_max_val[k]){
             				move_max_flag = true;
             				break;
             			}
             		}
             		if(move_max_flag == true){
             			move_max[move_max_index++] = (short)(i & 0xff);
             		}
             	}
             	/***********************找出所有深睡的结束时间点*************************************************/
             	for (i = 0; i < move_max_index - 1 && i < 100 && i >= 0; i++) {
             		if(i + 1 < move_max_index - 1 && i + 1 < 100){
             			if((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME && (move_max[i + 1] - move_max[i]) > 0){
             				/*把move_max[i] 与move_max[i+1]合并*/
             				for(int k = i + 1;k < move_max_index;k ++){
             					move_max[k] = move_max[k + 1];
             				}
             				// i is reset to -1 so that the loop rechecks the first pair too.
             				i = -1;
             				move_max_index --;
             			}
             		}
             		else{
             			if((move_max[i + 1] - move_max[i]) * SLEEP_SCALE_INDEX < SLEEP_CYCLE_MIN_TIME && (move_max[i + 1] - move_max[i]) > 0){
             				move_max[i] = move_max[i + 1];
             				i = 0;
             				move_max_index --;
             			}
             		}
         		}
            	/*最后一个最大点离结尾足够远时，把结尾也作为一个点*/
             	if(move_max_index >= 1){
             		if((segCount - 1 - move_max[move_max_index - 1]) * SLEEP_SCALE_INDEX >= SLEEP_CYCLE_MIN_TIME){
                		move_max[move_max_index] = (short)(segCount - 1 & 0xff);
                		move_max_index++;
                	}
             	}
             	/*找出深睡的下标*/
             	short [] deep_sleep_array = MyMallocShort(100);
             	int deep_sleep_index = 0;
             	if(move_max[0] * SLEEP_SCALE_INDEX >= SLEEP_CYCLE_MIN_TIME){
             		int start_i = 0;
	            	int end_i = move_max[0];
	            	for (i = start_i; i < end_i; i++) {
	            		if (cnt_move_val[i] <= 2 && deep_sleep_index < 100) {
	            			deep_sleep_array[deep_sleep_index++] = (short)(i & 0xff);
	            		}
	            	}
             	}
             	// Between consecutive peaks, a unit is deep when its total is at most 2 while j*20,
             	// counted from sleep onset, is <= 330. After that point the limit is 1. For
             	// example, unit 16 gives 320 and uses the limit 2, and unit 17 uses 1.
             	for(i = 0;i < move_max_index - 1 && i < 100;i++){
             		// Each pair tests units from the earlier peak up to but not including the
             		// later one, so a quiet peak unit can itself enter the deep list.
             		int start_i = move_max[i];
	            	int end_i = move_max[i + 1];
	            	for (int j = start_i; j < end_i; j++) {

	            		/*前5.5小时都按照体动和翻身都小于等于2划分深睡*/
	            		if((j * SLEEP_SCALE_INDEX) <= OFFSET_5_5){
	            			if (cnt_move_val[j] <= 2 && deep_sleep_index < 100) {
		            			deep_sleep_array[deep_sleep_index++] = (short)(j & 0xff);
		            		}
	            		}

	            		/*后面就按照体动和翻身都小于等于1划分深睡*/
	            		else{
	            			if (cnt_move_val[j] <= 1 && deep_sleep_index < 100) {
		            			deep_sleep_array[deep_sleep_index++] = (short)(j & 0xff);
		            		}
	            		}
	            	}
             	}

             	/********************进行状态 醒0 浅睡1 REM2 深睡3********************************/
             	short [] sleep_val = MyMallocShort(segCount);
             	int move_max_count = 0;
             	int deep_sleep_count = 0;
             	for(i = 0; i < segCount; i++){
             		if(move_max_count < 100 && i == move_max[move_max_count]){
             			sleep_val[i] = REM;
             			move_max_count++;
             			if(move_max_count == move_max_index){
             				move_max_count = 0;
             			}
             			if(deep_sleep_count < 100 && i == deep_sleep_array[deep_sleep_count]){
             				deep_sleep_count++;
             			}
             		}
             		else if(deep_sleep_count < 100 && i == deep_sleep_array[deep_sleep_count]){
             			sleep_val[i] = DEEP;
         				deep_sleep_count++;
         				if(deep_sleep_count == deep_sleep_index){
         					deep_sleep_count = 0;
         				}
             		}
             		else if(move_max_count < 100 && i == move_max[move_max_count] && (i == 0 || i == segCount - 1)){
             			sleep_val[i] = WAKE;
             		}
             		else{
             			sleep_val[i] = LIGHT;
             		}
             	}

             	/************************离床状态判断*****************************************/
             	boolean leave_flag = false;
             	int leave_offset = 0;
             	int leave_count = 0;
             	short [] leave_val_index = MyMallocShort(100);
             	short [] leave_val_index_offset = MyMallocShort(100);
             	int [] leave_val_index_cnt = MyMallocInt(100);

             	int [] leave_val_all_offset = MyMallocInt(100);
             	int leave_val_all_offset_count = 0;
             	int leave_val_count = 0;
             	int leave_val_offset_count = 0;
             	int leave_val_cnt_count = 0;
             	// leave_flag and leave_offset are cleared at the end of each unit, so each unit is
             	// judged only on its own points.
             	for(i = 0; i < segCount; i++){
             		int m = 0;
             		int start = 0;
             		int end = 0;
             		if(i < segCount - 1){
             			for(m = i * SLEEP_SCALE_INDEX;m < i * SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX && m < dataLength;m++){
            				if(btLeave[m] > 0){
            					leave_flag = true;
            					leave_offset = m % SLEEP_SCALE_INDEX;
            					start = m;

            					break;
            				}
            			}
            			if(leave_flag == true){
            				for(m = i * SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX - 1;m >= i * SLEEP_SCALE_INDEX && m < dataLength;m--){
            					if(btLeave[m] > 0){
            						end = m;
            						break;
            					}
            				}
            				leave_count = end - start + 1;
            			}
             		}
             		else{
             			for(m = i * SLEEP_SCALE_INDEX;m < i * SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX + segRemainder && m < dataLength;m++){
            				if(btLeave[m] > 0){
            					leave_flag = true;
            					if(m >= i * SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX){
            						leave_offset = m % SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX;
            					}
            					else{
            						leave_offset = m % SLEEP_SCALE_INDEX;
            					}

            					start = m;
                            	break;
                            }
            			}

            			if(leave_flag == true){
            				for(m = i * SLEEP_SCALE_INDEX + SLEEP_SCALE_INDEX + segRemainder - 1;m >= i * SLEEP_SCALE_INDEX && m < dataLength;m--){
            					if(btLeave[m] > 0){
            						end = m;
            						break;
            					}
            				}
            				leave_count = end - start + 1;
            			}
             		}

             		// A unit is recorded only while all four lists have room; their counts advance
             		// together and stay equal.
             		if(leave_flag == true && leave_val_count < 100 && leave_val_offset_count < 100 && leave_val_cnt_count < 100 && leave_val_all_offset_count < 100){
             			leave_val_index[leave_val_count++] = (short)(i & 0xff);
    					leave_val_index_offset[leave_val_offset_count++] = (short)(leave_offset & 0xff);
    					leave_val_index_cnt[leave_val_cnt_count++] = leave_count;

                        leave_val_all_offset[leave_val_all_offset_count++] = (i * SLEEP_SCALE_INDEX + leave_offset);
    				}
             		leave_flag = false;
             		leave_offset = 0;
             	}

             	// Any unit holding a leave point becomes WAKE whatever stage its movement gave it.
             	for(i = 0;i < leave_val_count && i < 100;i++){

             		/*离床状态设为0*/
             		sleep_val[leave_val_index[i]] = WAKE;
             	}

             	/************************翻身状态*********************************************/

             	int wakeSegCount = turnOverCount / WAKE_SLEEP_SCALE_INDEX;
             	int cnt_over = 0;
             	short [] cnt_over_val = MyMallocShort(wakeSegCount);
             	// Unit i sums compacted points 15i to 15i + 14; points after the last whole unit
             	// are not summed.
             	for(i = 0; i < wakeSegCount;i ++){
             		for(int m = i * WAKE_SLEEP_SCALE_INDEX;m < i * WAKE_SLEEP_SCALE_INDEX + WAKE_SLEEP_SCALE_INDEX && m < dataLength;m++){
            			if(btTurnOverWake[m] > 0){
            				cnt_over += btTurnOverWake[m];
            			}
            	    }
             		cnt_over_val[i] = (short)(cnt_over & 0xff);
             		cnt_over = 0;
             	}

             	/*统计醒的次数*/
             	int i_offset = WAKE_SLEEP_SCALE_INDEX;
             	short [] wake_cnt_index_val_1 = MyMallocShort(100);
             	int wake_cnt_index_val_count_1 = 0;

             	short [] wake_cnt_index_val_2 = MyMallocShort(100);
             	int wake_cnt_index_val_count_2 = 0;

             	int l_cnt = 0;

             	// Starting both markers at -2 lets unit 0 pass the i - t_i > 1 and i - 1 != tmp_i
             	// checks.
             	int t_i = -2;
             	int tmp_i = -2;

             	// The last 15-point unit is not graded here, because the combined check looks one
             	// unit ahead.
             	for(i = 0; i < wakeSegCount - 1; i++){

             		int start_leave_i = 0;
         			int end_leave_i = 0;

         			// Each leave unit L maps to 15-point units 20L/15 and the one after, which are
         			// skipped: L = 3 gives units 4 and 5, and reaching unit 5 moves on to the next
         			// leave. Past the filled count leave_val_index reads 0, but the l_cnt <
         			// leave_val_count test keeps that range unused.
         			if(l_cnt < 100){
         				start_leave_i = (leave_val_index[l_cnt] * SLEEP_SCALE_INDEX) / WAKE_SLEEP_SCALE_INDEX;
         				end_leave_i = (leave_val_index[l_cnt] * SLEEP_SCALE_INDEX) / WAKE_SLEEP_SCALE_INDEX + 1;
         			}
         			if(l_cnt < leave_val_count && i >= start_leave_i && i <= end_leave_i){
         				if(i == end_leave_i){
         					l_cnt++;
         				}
         			}
         			else{
         				int l_flag = 1;

	             		// A unit total from 8 to 11 is a little wake and 12 or more a big one. t_i
	             		// moves on every qualifying unit, so a run such as units 10, 11, 12 counts
	             		// once, at 10; a unit right after one found by the combined check below is
	             		// not counted either.
	             		if(cnt_over_val[i] >= 8 && cnt_over_val[i] < 12 && wake_cnt_index_val_count_1 < 100){
	             			if(i - t_i > 1 && i - 1 != tmp_i)					//为醒，前面不为醒，忽略为醒
	             			{
	             				wake_all_cnt_little++;
	             				wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short)(i & 0xff);
	             			}
	             			t_i = i;
	             			l_flag = 0;
	             		}
	             		else if(cnt_over_val[i] >= 12 && wake_cnt_index_val_count_2 < 100){
	             			if(i - t_i > 1 && i - 1 != tmp_i)
	             			{
	             				wake_all_cnt_big++;
	             				wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short)(i & 0xff);
	             			}
	             			t_i = i;
	             			l_flag = 0;
	             		}

	             		/*单个翻身不够算为醒但离床前面元素与之相加达到为醒*/
	             		if(i > 0 && l_flag == 1 && i - 1 != tmp_i && i + 1 < wakeSegCount && i + 1 != start_leave_i && i + 1 != end_leave_i && cnt_over_val[i] + cnt_over_val[i + 1] >= 8){
	             			int cnt_turn_over_max = 0;
	             			for(int m = 0;m < i_offset;m++){
	             				int cnt_turn_over = 0;
	             				int start_i = i * i_offset + m;
	             				int end_i = start_i + i_offset;
		            			for(int jjj = start_i;jjj <= end_i && jjj < dataLength;jjj++){
		            				cnt_turn_over += btTurnOverWake[jjj];
		                        }
		            			if(cnt_turn_over > cnt_turn_over_max){
		            				cnt_turn_over_max = cnt_turn_over;
		            			}
	             			}
	             			if(cnt_turn_over_max >= 8 && cnt_turn_over_max < 12 && wake_cnt_index_val_count_1 < 100){
	             				wake_cnt_index_val_1[wake_cnt_index_val_count_1++] = (short)(i & 0xff);
	             				wake_all_cnt_little++;
	             				tmp_i = i;
	             			}
	             			else if(cnt_turn_over_max >= 12 && wake_cnt_index_val_count_2 < 100){

	             				wake_cnt_index_val_2[wake_cnt_index_val_count_2++] = (short)(i & 0xff);
	             				wake_all_cnt_big++;
	             				tmp_i = i;
	             			}
	             		}
         			}
             	}

             	// Wakes are bucketed by unit*15, counted from sleep onset, against the hour offsets. A
             	// start at or below 330 goes to the first bucket, and one in
             	// (330, 480] goes to the second. For example,
             	// unit 22 gives 330 <= 330 and lands in the first bucket. Later
             	// wakes are in neither bucket but stay in the totals.
             	for(i = 0;i < wake_cnt_index_val_count_1 && i < 100;i++)
             	{
             		if(wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5){
             			wake_all_cnt_little_1 ++;
             		}else if(wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5 && wake_cnt_index_val_1[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8){
             			wake_all_cnt_little_2 ++;
             		}
             	}

             	for(i = 0;i < wake_cnt_index_val_count_2 && i < 100;i++)
             	{
             		if(wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_5_5){
             			wake_all_cnt_big_1 ++;
             		}
             		else if(wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX > OFFSET_5_5 && wake_cnt_index_val_2[i] * WAKE_SLEEP_SCALE_INDEX <= OFFSET_8){
             			wake_all_cnt_big_2++;
             		}
             	}
             	/***************************把每栏的深睡浅睡醒单位规范成每个个点一个****************************************/
            	int stageIdx = 0;
             	int sampleInSeg = 0;
             	result.SleepStages = MyMallocByte(dataLength);
            	// SleepStages is indexed by original point, so from here on record point k
            	// corresponds to compacted index k - onset.
            	for(i = 0;i < dataLength;i++){
            		if(i >= FallSleepPlot && i <= dataLength - LEAVE_OUT_TIME){
            			if(stageIdx < segCount){
            				result.SleepStages[i] = (byte)sleep_val[stageIdx];
                        	sampleInSeg++;
                        	if(sampleInSeg == SLEEP_SCALE_INDEX){
                        		sampleInSeg = 0;
                        		stageIdx++;
                        		if(stageIdx == segCount){
                        			// the last unit holds the remainder, so its stage goes on
                        			stageIdx = segCount - 1;
                                }
                            }
            			}
                        else{
                        	result.SleepStages[i] = LIGHT;
                        }
            		}
                    else{
                    	result.SleepStages[i] = WAKE;
                    }
            	}

            	/*入睡点和下床点为深睡时，前后5个点设置为浅睡*/
             	if(result.SleepStages[FallSleepPlot] == DEEP){
             		for(i = FallSleepPlot;i < FallSleepPlot + 5;i ++){
                 		result.SleepStages[i] = LIGHT;
                 	}
             	}

             	if(result.SleepStages[dataLength - LEAVE_OUT_TIME] == DEEP){
             		for(i = dataLength - LEAVE_OUT_TIME - 5;i <= dataLength - LEAVE_OUT_TIME;i ++){
                 		result.SleepStages[i] = LIGHT;
                 	}
             	}

             	/*大的醒事件处设为醒，并调整前后的深睡状态*/
             	int wake_cnt_index_val_count = wake_cnt_index_val_count_2;
             	short [] wake_cnt_index_val = MyMallocShort(100);
             	for(i = 0;i < wake_cnt_index_val_count && i < 100;i++){
             		wake_cnt_index_val[i] = wake_cnt_index_val_2[i];
             	}
             	if(wake_cnt_index_val_count > 0 && wake_cnt_index_val[0] == 0){
             		wake_all_cnt_big--;
             	}
             	int tmp_end_index = 0;
             	// A big wake in unit u marks ten points from u * 15 + onset as WAKE, unless u is 0
             	// or it starts no more than 10 points after the previous marked wake's end; with
             	// onset 30 and u = 6, points 120 to 129 become WAKE. A DEEP point just before
             	// turns the seven before LIGHT, and a DEEP point at the end turns the eight from
             	// there LIGHT.
             	for(i = 0;i < wake_cnt_index_val_count && i < 100;i++){
             		int start_index = wake_cnt_index_val[i] * WAKE_SLEEP_SCALE_INDEX + FallSleepPlot;
             		if(start_index - tmp_end_index > 10 && wake_cnt_index_val[i] != 0){
             			int j;
             			int end_index = start_index + 10;
             			tmp_end_index = end_index;
             			if(result.SleepStages[start_index - 1] == DEEP){
             				for(j = start_index - 1;j > start_index - 8 && j < dataLength;j--){
             					result.SleepStages[j] = LIGHT;
             				}
             			}
             			for(j = start_index;j < end_index && j < dataLength;j++){
             				result.SleepStages[j] = WAKE;
             			}
             			if(result.SleepStages[end_index] == DEEP){
             				for(j = end_index;j < end_index + 8 && j < dataLength;j++){
             					result.SleepStages[j] = LIGHT;
             				}
             			}
             			// When the point eight past those turns DEEP, the ten points from it are
             			// set to DEEP; the inner loop shares j with the outer scan, which
             			// afterwards changes nothing more.
             			int end_deep_count = 0;
             			if(result.SleepStages[end_index + 8] == DEEP){
             				for(j = end_index + 8;j < dataLength && result.SleepStages[j] == DEEP;j++){
             					end_deep_count++;
             					if(end_deep_count <= 5){
             						for(j = end_index + 8;j < end_index + 8 + 10 && j < dataLength;j++){
             							result.SleepStages[j] = DEEP;
             						}
             					}
             				}
             			}
             		}
             	}

             	/*离床的前后不统计浅睡深睡状态*/
            	for(i = 0;i < leave_val_count && i < 100;i++){
	            		int start_index = (leave_val_index[i] * SLEEP_SCALE_INDEX) + FallSleepPlot;
	            		int end_index = start_index + SLEEP_SCALE_INDEX;
	            		if(result.SleepStages[start_index - 1] == DEEP && leave_val_index_offset[i] <= 2){
	            			for(int k = start_index - 1;k > start_index - 6;k--){
	                			result.SleepStages[k] = LIGHT;
	                		}
	            		}
	            		// Offsets can reach 20 and beyond in the last unit, so these writes are
	            		// bounded by dataLength.
	            		for(int k = start_index;k < start_index + leave_val_index_offset[i] && k < dataLength;k++){
                			result.SleepStages[k] = (byte)(result.SleepStages[start_index - 1] == DEEP ? LIGHT : result.SleepStages[start_index - 1]);
                		}

	            		for(int k = start_index + leave_val_index_offset[i];k < leave_val_index_offset[i] + start_index + leave_val_index_cnt[i] && k < dataLength;k++){
	            			result.SleepStages[k] = WAKE;
	            		}

	            		boolean MoveChangFlag = true;//返回体动
	            		for(int k = leave_val_index_offset[i] + start_index + leave_val_index_cnt[i];k <= end_index;k++){
	            			// btBodyMoveTurnOver is already compacted, hence the k - FallSleepPlot
	            			// index.
	            			if(btBodyMoveTurnOver[k - FallSleepPlot] > 0){
	            				if(MoveChangFlag){
	            					result.SleepStages[k] = WAKE;
	            				}
	            				else{
	            					result.SleepStages[k] = LIGHT;
	            				}
	            			}
	            			else{
	            				MoveChangFlag = false;
	            				result.SleepStages[k] = LIGHT;
	            			}
	            		}
	            		// If movement lasted to the end of the unit, DEEP points among the next
	            		// five become LIGHT.
	            		if(MoveChangFlag){
	            			for(int k = end_index;k < end_index + 5 && k < dataLength;k++){
	            				if(result.SleepStages[k] == DEEP){
	            					result.SleepStages[k] = LIGHT;
	            				}
	            			}
	            		}
            	}
            	/*统计前5.5小时、5.5到8小时、全程的深睡眠*/
            	int cnt_deep_hrtnum_1 = 0;
            	int cnt_deep_hrtnum_2 = 0;
            	int cnt_deep_hrtnum = 0;
            	// Deep points are counted per window from the onset to the end of the record.
            	for(i = FallSleepPlot;i < dataLength;i++){
            		if(i <= FallSleepPlot + OFFSET_5_5 && result.SleepStages[i] == DEEP){
            			cnt_deep_hrtnum_1++;
            		}
            		if(i > FallSleepPlot + OFFSET_5_5 && i <= FallSleepPlot + OFFSET_8 && result.SleepStages[i] == DEEP){
            			cnt_deep_hrtnum_2++;
            		}
            		if(result.SleepStages[i] == DEEP){
        				cnt_deep_hrtnum++;
        			}
            	}

            	/*深睡比例*/
            	int perc_deep_hrtnum_1 = 0;
        		// The first denominator is 330 unless fewer points follow the onset; onset 30 in a
        		// 300-point record gives 270. The second is 150 when the record reaches onset+480;
        		// otherwise it is what lies past onset+330, and under 60 such points the share is
        		// fixed at 15, exactly the second limit, so it costs nothing.
        		int perc_deep_len_1;
        		if(FallSleepPlot + OFFSET_5_5 > dataLength){
        			perc_deep_len_1 = dataLength - FallSleepPlot;
        		}
        		else{
        			perc_deep_len_1 = OFFSET_5_5;
        		}
        		if(perc_deep_len_1 != 0){
        			perc_deep_hrtnum_1 = (int)(((float)cnt_deep_hrtnum_1 * 100) / perc_deep_len_1);
        		}

        		int perc_deep_len_2;
        		int perc_deep_hrtnum_2;
        		if(FallSleepPlot + OFFSET_8 > dataLength){
        			perc_deep_len_2 = (dataLength - FallSleepPlot) - (OFFSET_5_5);
        			if(perc_deep_len_2 < 60){
        				perc_deep_hrtnum_2 = 15;
        			}
        			else{
        				perc_deep_hrtnum_2 = (int)(((float)cnt_deep_hrtnum_2 * 100) / perc_deep_len_2);
        			}
        		}
        		else{
        			perc_deep_len_2 = OFFSET_8 - (OFFSET_5_5);
        			perc_deep_hrtnum_2 = (int)(((float)cnt_deep_hrtnum_2 * 100) / perc_deep_len_2);
        		}

        		// The overall share divides by the whole record, pre-onset and tail included: 90
        		// deep points of 450 give 20.
        		int perc_deep_hrtnum = (int)(((float)cnt_deep_hrtnum * 100) / dataLength);

        		/***********各个状态的百分比******************************/
            	int DeepSleepPercCnt = 0;
            	int RemSleepPercCnt = 0;
            	int LightSleepPercCnt = 0;
            	int WakeSleepPercCnt = 0;
            	for(int m = 0;m < dataLength;m ++){
            		if(result.SleepStages[m] == DEEP){
      				  DeepSleepPercCnt ++;
      			  	}
      			  	else if(result.SleepStages[m] == LIGHT){
      				  LightSleepPercCnt ++;
      			  	}
      			  	else if(result.SleepStages[m] == REM){
      				  	RemSleepPercCnt ++;
      			  	}
      			  	else if(result.SleepStages[m] == WAKE){
      				  WakeSleepPercCnt ++;
      			  	}
            	}
            	int WakeAllTime = WakeSleepPercCnt;
            	int LightAllTime = LightSleepPercCnt;
            	int RemAllTime = RemSleepPercCnt;
            	int DeepAllTime = DeepSleepPercCnt;

            	int DeepSleepPerc = (int)((float)DeepSleepPercCnt * 100.0 / dataLength + 0.5);
            	int RemSleepPerc = (int)((float)RemSleepPercCnt * 100.0 / dataLength + 0.5);
            	int LightSleepPerc = (int)((float)LightSleepPercCnt * 100.0 / dataLength + 0.5);
            	int WakeSleepPerc = 100 - DeepSleepPerc - RemSleepPerc - LightSleepPerc;

            	/*调整分数*/
            	double sleep_scale = 100;
            	/*0、高心上限扣分*/
            	double heart_high_decrease_scale = 0;
            	// Each rate deduction grows linearly with its count; a product equal to the cap
            	// takes the cap value.
            	if(heart_high_all_cnt > 0){
	            	if(heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL >= HEART_HIGHT_DEDUCTION_MAX){
	            		heart_high_decrease_scale = HEART_HIGHT_DEDUCTION_MAX;
	            	}else{
	            		heart_high_decrease_scale = heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL;
	            	}
	            	sleep_scale -= heart_high_decrease_scale;
            	}
            	/*10、心率下限扣分*/
            	double heart_low_decrease_scale = 0;
            	if(heart_low_all_cnt > 0){
	            	if(heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL >= HEART_LOW_DEDUCTION_MAX){
	            		heart_low_decrease_scale = HEART_LOW_DEDUCTION_MAX;
	            	}else{
	            		heart_low_decrease_scale = heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL;
	            	}
	            	sleep_scale -= heart_low_decrease_scale;
            	}
            	/*20、呼吸率上限扣分*/
            	double breath_high_decrease_scale = 0;
            	if(breath_high_all_cnt > 0){
            		if(breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL >= BREATH_HIGHT_DEDUCTION_MAX){
	            		breath_high_decrease_scale = BREATH_HIGHT_DEDUCTION_MAX;
	            	}else{
	            		breath_high_decrease_scale = breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL;
	            	}
	            	sleep_scale -= breath_high_decrease_scale;
            	}
            	/*30、呼吸率下限扣分*/
            	double breath_low_decrease_scale = 0;
            	if(breath_low_all_cnt > 0){
            		if(breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL >= BREATH_LOW_DEDUCTION_MAX){
	            		breath_low_decrease_scale = BREATH_LOW_DEDUCTION_MAX;
	            	}else{
	            		breath_low_decrease_scale = breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL;
	            	}
	            	sleep_scale -= breath_low_decrease_scale;
            	}
            	/*40、呼吸停扣分*/
            	double breath_stop_decrease_scale = 0;
            	// Only one breath-stop tier applies, chosen by whether there are more than 5
            	// episodes.
            	if(breath_stop_all_cnt > 0 && breath_stop_all_cnt <= 5){
            		if(breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1 >= BREATH_STOP_DEDUCTION_MAX){
	            		breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
	            	}
	            	else{
	            		breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1;
	            	}
	            	sleep_scale -= breath_stop_decrease_scale;
            	}

            	if(breath_stop_all_cnt > 5){
            		if(breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2 >= BREATH_STOP_DEDUCTION_MAX){
	            		breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
	            	}
	            	else{
	            		breath_stop_decrease_scale = breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2;
	            	}
	            	sleep_scale -= breath_stop_decrease_scale;
            	}

            	/*50、心率停扣分*/
            	double heart_stop_decrease_scale = 0;
            	// One episode costs 50 and two or more take the cap of 100, which alone can empty
            	// the score before band scaling.
            	if(heart_stop_all_cnt > 0){
            		if(heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL >= HEART_STOP_DEDUCTION_MAX){
	            		heart_stop_decrease_scale = HEART_STOP_DEDUCTION_MAX;
	            	}
            		else{
            			heart_stop_decrease_scale = heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL;
            		}
                	sleep_scale -= heart_stop_decrease_scale;
                }

            	// Sleep length runs from the onset to the end of the record, tail included: 600
            	// points with onset 30 give 570, costing (570 - 540) * 4/60 = 2.
            	int sleep_valid_time = dataLength - FallSleepPlot;

            	/*60、睡眠时长扣分*/
            	double sleep_time_decrease_scale = 0;
            	// md_is_sleep_time_long is set only in these two branches; otherwise it keeps its
            	// construction value.
            	if(sleep_valid_time < SLEEP_TIME_MIN && sleep_valid_time > 0)
                {
                    result.md_is_sleep_time_long = 0;
                    if((SLEEP_TIME_MIN - sleep_valid_time) * SLEEP_TIME_DEDUCTION_VAL_1 >= SLEEP_TIME_DEDUCTION_MAX){
	                	sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
	                }
	                else{
	                	sleep_time_decrease_scale = (SLEEP_TIME_MIN - sleep_valid_time) * SLEEP_TIME_DEDUCTION_VAL_1;
	                }
	                sleep_scale -= sleep_time_decrease_scale;
                }
                else if (sleep_valid_time > SLEEP_TIME_MAX)
                {
                    result.md_is_sleep_time_long = 1;
                    if((sleep_valid_time - SLEEP_TIME_MAX) * SLEEP_TIME_DEDUCTION_VAL_2 >= SLEEP_TIME_DEDUCTION_MAX){
	                	sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
	                }
	                else{
	                	sleep_time_decrease_scale = (sleep_valid_time - SLEEP_TIME_MAX) * SLEEP_TIME_DEDUCTION_VAL_2;
	                }
	                sleep_scale -= sleep_time_decrease_scale;
                }

            	/*70、离床次数或者离床时间变长扣分*/
            	double leave_bed_decrease_scale_1 = 0;
            	// leave_bed_cnt counts leaves inside the window only, so leaves in the tail cost
            	// nothing.
            	if(leave_bed_cnt > 0 && leave_bed_cnt <= 1)
                {
            		double leave_bed_decrease_scale;
            		if(leave_bed_cnt * LEAVE_CNT_DEDUCTION_VAL_1 >= LEAVE_CNT_DEDUCTION_MAX){
	            		leave_bed_decrease_scale_1 = LEAVE_CNT_DEDUCTION_MAX;
	            	}
	            	else{
	            		leave_bed_decrease_scale = leave_bed_cnt * LEAVE_CNT_DEDUCTION_VAL_1;
	            		leave_bed_decrease_scale_1 += leave_bed_decrease_scale;
	            	}
	            	sleep_scale -= leave_bed_decrease_scale_1;
                }
            	else if(leave_bed_cnt > 1)
            	{
            		double leave_bed_decrease_scale;
            		// For 3 leaves (3 - 1) * 4 = 8 is below 20, so 8 + 2 = 10 is taken; the sum is
            		// capped again after the first leave's 2 is added.
            		if((leave_bed_cnt - 1) * LEAVE_CNT_DEDUCTION_VAL_2 >= LEAVE_CNT_DEDUCTION_MAX){
	            		leave_bed_decrease_scale_1 = LEAVE_CNT_DEDUCTION_MAX;
	            	}
	            	else{
	            		leave_bed_decrease_scale = (leave_bed_cnt - 1) * LEAVE_CNT_DEDUCTION_VAL_2;
	            		leave_bed_decrease_scale_1 += leave_bed_decrease_scale;
	            		leave_bed_decrease_scale_1 += LEAVE_CNT_DEDUCTION_VAL_1;
	            		if(leave_bed_decrease_scale_1 >= LEAVE_CNT_DEDUCTION_MAX){
	            			leave_bed_decrease_scale_1 = LEAVE_CNT_DEDUCTION_MAX;
	            		}
	            	}
	            	sleep_scale -= leave_bed_decrease_scale_1;
            	}

            	/*80、深睡百分比扣分*/
            	double perc_deep_decrease_scale_1 = 0;
            	double perc_deep_decrease_scale_2 = 0;
            	if(perc_deep_hrtnum <= DEEP_PERCENT_MIN_1){
            		if(perc_deep_hrtnum_1 < DEEP_PERCENT_MIN_1){
            			if(DEEP_PERCENT_DEDUCTION_VAL_1 * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1) >= DEEP_PERCENT_DEDUCTION_MAX_1){
    	                	perc_deep_decrease_scale_1 = DEEP_PERCENT_DEDUCTION_MAX_1;
    	                }
    	                else{
    	                	perc_deep_decrease_scale_1 =  DEEP_PERCENT_DEDUCTION_VAL_1 * (DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1);
    	                }
            		}

        			if(perc_deep_hrtnum_2 < DEEP_PERCENT_MIN_2){
        				if(DEEP_PERCENT_DEDUCTION_VAL_2 * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2) >= DEEP_PERCENT_DEDUCTION_MAX_2){
        					perc_deep_decrease_scale_2 = DEEP_PERCENT_DEDUCTION_MAX_2;
        				}
		                else{
		                	perc_deep_decrease_scale_2 =  DEEP_PERCENT_DEDUCTION_VAL_2 * (DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2);
		                }
        			}
            	}
            	double perc_deep_decrease_scale = perc_deep_decrease_scale_1 + perc_deep_decrease_scale_2;
            	// The combined cap of 20 applies after both window deductions are summed.
            	if(perc_deep_decrease_scale > DEEP_PERCENT_DEDUCTION_MAX){
            		perc_deep_decrease_scale = DEEP_PERCENT_DEDUCTION_MAX;
            	}

            	/*90、体动和体位变换总次数大于等于80次扣分*/
            	double body_move_decrease_scale_1 = 0;
            	double body_move_decrease_scale_2 = 0;
            	if(body_move_turn_over_all_cnt_plus_1 >= BODY_MOVE_CNT){
            		if((body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1 >= BODY_MOVE_INCREASE_MAX){
            			body_move_decrease_scale_1 = BODY_MOVE_INCREASE_MAX;
            		}else{
            			body_move_decrease_scale_1 = (body_move_turn_over_all_cnt_plus_1 - BODY_MOVE_CNT) * BODY_MOVE_INCREASE_VAL_1;
            		}
            	}

            	double body_move_decrease_scale = body_move_decrease_scale_1 + body_move_decrease_scale_2;

            	/*110、较轻的醒扣分**/
            	double wake_cnt_decrease_little_scale_1 = 0;
            	double wake_cnt_decrease_little_scale_2 = 0;
            	if(wake_all_cnt_little_1 > 0){
                	// First-window small wakes cost twice what second-window ones do; wakes after
                	// onset+480 cost nothing here.
                	if((double)wake_all_cnt_little_1 * WAKE_LITTLE_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX){
	                	wake_cnt_decrease_little_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
	                }
	                else{
	                	wake_cnt_decrease_little_scale_1 = (double)wake_all_cnt_little_1 * WAKE_LITTLE_INCREASE_VAL_1;
	                }
                }
            	if(wake_all_cnt_little_2 > 0){
                	if((double)wake_all_cnt_little_2 * WAKE_LITTLE_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX){
	                	wake_cnt_decrease_little_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
	                }
	                else{
	                	wake_cnt_decrease_little_scale_2 = (double)wake_all_cnt_little_2 * WAKE_LITTLE_INCREASE_VAL_2;
	                }
                }

            	/*120、明显的醒扣分**/
            	double wake_cnt_decrease_big_scale_1 = 0;
            	double wake_cnt_decrease_big_scale_2 = 0;
            	if(wake_all_cnt_big_1 > 0){
                	if((double)wake_all_cnt_big_1 * WAKE_BIG_INCREASE_VAL_1 >= WAKE_ASLLEP_INCREASE_MAX){
	                	wake_cnt_decrease_big_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
	                }
	                else{
	                	wake_cnt_decrease_big_scale_1 = (double)wake_all_cnt_big_1 * WAKE_BIG_INCREASE_VAL_1;
	                }
                }
            	if(wake_all_cnt_big_2 > 0){
                	if((double)wake_all_cnt_big_2 * WAKE_BIG_INCREASE_VAL_2 >= WAKE_ASLLEP_INCREASE_MAX){
	                	wake_cnt_decrease_big_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
	                }
	                else{
	                	wake_cnt_decrease_big_scale_2 = (double)wake_all_cnt_big_2 * WAKE_BIG_INCREASE_VAL_2;
	                }
                }

            	double wake_cnt_decrease_scale = wake_cnt_decrease_little_scale_1 + wake_cnt_decrease_little_scale_2
            			+ wake_cnt_decrease_big_scale_1 + wake_cnt_decrease_big_scale_2;
            	// The total is capped before softening, so softening starts from at most 20.
            	if(wake_cnt_decrease_scale > WAKE_ASLLEP_INCREASE_MAX){
            		wake_cnt_decrease_scale = WAKE_ASLLEP_INCREASE_MAX;
            	}
            	// When wakes cost more than 10, a good overall deep share softens them: 20 with 27
            	// percent deep becomes 16.
            	if(wake_cnt_decrease_scale > 10){
            		if(perc_deep_hrtnum >= 20 && perc_deep_hrtnum < 25){
            			wake_cnt_decrease_scale *= 0.9;
            		}else if(perc_deep_hrtnum >= 25 && perc_deep_hrtnum < 30){
            			wake_cnt_decrease_scale *= 0.8;
            		}else if(perc_deep_hrtnum >= 30){
            			wake_cnt_decrease_scale *= 0.7;
            		}
            	}

            	/*第三部分超过30分的部分按0.3计算*/
            	double third_deduct_scale_all = perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale;
            	if(third_deduct_scale_all > 30){
            		sleep_scale -= 30 + (third_deduct_scale_all - 30) * 0.3;
            	}
            	else{
            		sleep_scale -= perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale;
            	}

            	/*130、入睡时长增长扣分*/
            	double fall_asleep_time_decrease_scale = 0;
            	// Uses the onset index saved as fall_asleep_time_all_cnt.
            	if(fall_asleep_time_all_cnt > FALL_ASLLEP_TIME)
            	{
            		if((fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL >= FALL_ASLLEP_INCREASE_MAX){
                    	fall_asleep_time_decrease_scale = FALL_ASLLEP_INCREASE_MAX;
                    }
                    else{
                    	fall_asleep_time_decrease_scale = (fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL;
                    }
                	sleep_scale -= fall_asleep_time_decrease_scale;
            	}

            	/*140、入睡时间偏晚（23点以后）扣分*/
            	double start_time_decrease_scale = 0;
            	// Late-start costs use the recording start time read above; minute 0 of 23:00
            	// costs nothing.
            	if(hour == 23){
            		if(min > 0 && min < 60){
	                	if(min * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX){
	                    	start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
	                    }
	                    else{
	                    	start_time_decrease_scale = min * START_SLEEP_INCREASE_VAL;
	                    }
	                	sleep_scale -= start_time_decrease_scale;
                	}
            	}

            	// Hours 0 to 12 count minutes since 23:00: 00:30 gives (1 * 60 + 30) * 25/300 =
            	// 7.5, and from 02:00 (180 minutes) the cap of 15 applies.
            	if(hour >= 0 && hour <= 12){
                	if(((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX){
                    	start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
                    }
                    else{
                    	start_time_decrease_scale = ((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL;
                    }
                	sleep_scale -= start_time_decrease_scale;
            	}

            	/*扣分超过100时按比例缩小*/
            	double deduct_scale = 100 - sleep_scale;
            	if(deduct_scale > 100 && deduct_scale <= 120){
            		deduct_scale = deduct_scale * 0.8;
            	}
            	else if(deduct_scale > 120 && deduct_scale <= 150){
            		deduct_scale = deduct_scale * 0.7;
            	}
            	else if(deduct_scale > 150 && deduct_scale <= 170){
            		deduct_scale = deduct_scale * 0.6;
            	}
            	else if(deduct_scale > 170 && deduct_scale <= 200){
            		deduct_scale = deduct_scale * 0.5;
            	}
            	else if(deduct_scale > 200 && deduct_scale <= 250){
            		deduct_scale = deduct_scale * 0.4;
            	}
            	else if(deduct_scale > 250 && deduct_scale <= 300){
            		deduct_scale = deduct_scale * 0.3;
            	}
            	else if(deduct_scale > 300){
            		deduct_scale = deduct_scale * 0.33;
            	}

            	sleep_scale = 100 - deduct_scale;
            	// Rounded half up and floored at 0; this value is only the target for the
            	// component reconciliation below, while QualityScale comes from the components.
            	int s_scale = (int)(sleep_scale + 0.5);
            	if(s_scale < 0){
            		s_scale = 0;
            	}

                // Reported averages and extremes cover the sleep window only, unlike the short
                // path, which spans the whole record.
                result.MdAverHeartRate = (short)(AverHeartRate);
                result.MdAverBreathRate = (short)(AverBreathRate);

                result.MdFallasleepTime = (short)(FallSleepPlot);
                result.MdWakeUpTime = (short)(LEAVE_OUT_TIME);

                result.MdLeaveBedCnt = (short)(leave_bed_cnt);
                result.MdTurnOverCnt = (short)(trun_ove_all_cnt);
                result.MdBodyMoveCnt = (short)(body_move_all_cnt);
                result.MdHeartStopCnt = (short)(heart_stop_all_cnt);
                result.MdBreathStopCnt = (short)(breath_stop_all_cnt);

                result.MdDeepSleepPerc = (short)DeepSleepPerc;
            	result.MdRemSleepPerc = (short)RemSleepPerc;
            	result.MdLightSleepPerc = (short)LightSleepPerc;
            	result.MdWakeSleepPerc = (short)WakeSleepPerc;
            	result.MdWakeAllTime = (short)WakeAllTime;
            	result.MdLightAllTime = (short)LightAllTime;
            	result.MdRemAllTime = (short)RemAllTime;
            	result.MdDeepAllTime = (short)DeepAllTime;
            	// Big wakes plus window leaves.
            	result.MdWakeAllTimes = (short)(wake_all_cnt_big + leave_bed_cnt);

            	// Stop and leave durations are sums of status values over window points, not point
            	// counts.
            	result.MdBreathStopAllTime = BreathStopAllTime;
                result.MdHeartStopAllTime = HeartStopAllTime;
                result.MdLeaveBedAllTime = LeaveBedAllTime;

                result.MdHeartRateMax = (short)(HeartRateMax);
                result.MdBreathRateMax = (short)(BreathRateMax);
                result.MdHeartRateMin = (short)(HeartRateMin);
                result.MdBreathRateMin = (short)(BreathRateMin);
                result.MdHeartRateHigthAllTime = (short)(heart_high_all_cnt);
                result.MdHeartRateLowAllTime = (short)(heart_low_all_cnt);
                result.MdBreathRateHigthAllTime = (short)(breath_high_all_cnt);
                result.MdBreathRateLowAllTime = (short)(breath_low_all_cnt);

                // Window length in points, between onset and tail.
                result.mdSleepAllTime = (short)(dataLength - FallSleepPlot - LEAVE_OUT_TIME);

                /*如果没有大的醒事件而有小的醒事件，醒的扣分计入体动扣分*/
                if(wake_all_cnt_big <= 0 && wake_all_cnt_little > 0){
                	body_move_decrease_scale += wake_cnt_decrease_scale;
                	wake_cnt_decrease_scale = 0;
                }

                // Each deduction becomes a whole number through DoubleChangInt: 0.3 becomes 1, 2.5
                // becomes 3 and 7.4 becomes 7.
                int nox_heart_stop_decrease_scale = DoubleChangInt(heart_stop_decrease_scale);
                int nox_breath_stop_decrease_scale = DoubleChangInt(breath_stop_decrease_scale);
                int nox_leave_bed_decrease_scale = DoubleChangInt(leave_bed_decrease_scale_1);
                int nox_wake_cnt_decrease_scale = DoubleChangInt(wake_cnt_decrease_scale);
                int nox_heart_high_decrease_scale = DoubleChangInt(heart_high_decrease_scale);
                int nox_heart_low_decrease_scale = DoubleChangInt(heart_low_decrease_scale);
                int nox_breath_high_decrease_scale = DoubleChangInt(breath_high_decrease_scale);
                int nox_breath_low_decrease_scale = DoubleChangInt(breath_low_decrease_scale);
                int nox_sleep_time_decrease_scale = DoubleChangInt(sleep_time_decrease_scale);
                int nox_body_move_decrease_scale = DoubleChangInt(body_move_decrease_scale);
                int nox_perc_deep_decrease_scale = DoubleChangInt(perc_deep_decrease_scale);
                int nox_fall_asleep_time_decrease_scale = DoubleChangInt(fall_asleep_time_decrease_scale);
                int nox_start_time_decrease_scale = DoubleChangInt(start_time_decrease_scale);
                // Rounding each component leaves out the part-three compression and the band
                // scaling, so nox_scale can sit below s_scale; diff_scale measures the gap, and a
                // negative gap is left as it is.
                int nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale - nox_leave_bed_decrease_scale
                        - nox_wake_cnt_decrease_scale - nox_heart_high_decrease_scale - nox_heart_low_decrease_scale
                        - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale - nox_sleep_time_decrease_scale
                        - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale - nox_fall_asleep_time_decrease_scale
                        - nox_start_time_decrease_scale;

            	int diff_scale = s_scale - nox_scale;
            	boolean diff_flag = true;
            	int diff_cnt = 0;
            	int diff_cnt1 = 0;
            	// Each pass takes one point from each soft component still at 2 or more, in the
            	// order shown, until the gap closes. diff_flag is never reset, so the loop exits
            	// early only when its first pass changes nothing, and otherwise stops at a zero
            	// gap or after 101 passes. With a gap of 4, heart-high 5 and body-move 3: pass one
            	// gives 4 and 2, pass two 3 and 1, and the gap reaches 0.
            	if(diff_scale > 0)
            	{
            		do{
            			diff_cnt1 = diff_cnt;
	            		if(nox_heart_high_decrease_scale >= 2 && diff_scale > 0){
	            			nox_heart_high_decrease_scale --;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_heart_low_decrease_scale >= 2 && diff_scale > 0){
	            			nox_heart_low_decrease_scale --;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_breath_high_decrease_scale >= 2 && diff_scale > 0){
	            			nox_breath_high_decrease_scale --;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_breath_low_decrease_scale >= 2 && diff_scale > 0){
	            			nox_breath_low_decrease_scale --;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_sleep_time_decrease_scale >= 2 && diff_scale > 0){
	            			nox_sleep_time_decrease_scale --;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_body_move_decrease_scale >= 2 && diff_scale > 0){
	            			nox_body_move_decrease_scale--;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_perc_deep_decrease_scale >= 2 && diff_scale > 0){
	            			nox_perc_deep_decrease_scale--;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_fall_asleep_time_decrease_scale >= 2 && diff_scale > 0){
	            			nox_fall_asleep_time_decrease_scale--;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(nox_start_time_decrease_scale >= 2 && diff_scale > 0){
	            			nox_start_time_decrease_scale--;
	            			diff_scale--;
	            			diff_flag = false;
	            		}
	            		if(diff_flag)
	            			break;
	            		diff_cnt++;
            		}while(diff_cnt1 < 100 && diff_scale != 0);
            	}

            	diff_cnt = 0;
            	// Only when the first loop took nothing do the stop, leave and wake components
            	// absorb the gap, again one point each per pass and none reduced below 1.
            	if(diff_flag && diff_scale > 0){
            		do{
            			diff_cnt1 = diff_cnt;
	            		if(nox_heart_stop_decrease_scale >= 2 && diff_scale > 0){
	            			nox_heart_stop_decrease_scale--;
	            			diff_scale--;
	            		}
	            		if(nox_breath_stop_decrease_scale >= 2 && diff_scale > 0){
	            			nox_breath_stop_decrease_scale--;
	            			diff_scale--;
	            		}
	            		if(nox_leave_bed_decrease_scale >= 2 && diff_scale > 0){
	            			nox_leave_bed_decrease_scale--;
	            			diff_scale--;
	            		}
	            		if(nox_wake_cnt_decrease_scale >= 2 && diff_scale > 0){
	            			nox_wake_cnt_decrease_scale -= 1;
	            			diff_scale--;
	            		}
	            		diff_cnt++;
            		}while(diff_cnt1 < 100 && diff_scale != 0);
            	}

            	// Recomputed from the adjusted components, so the reported breakdown sums to
            	// QualityScale.
            	nox_scale = 100 - nox_heart_stop_decrease_scale - nox_breath_stop_decrease_scale - nox_leave_bed_decrease_scale
                        - nox_wake_cnt_decrease_scale - nox_heart_high_decrease_scale - nox_heart_low_decrease_scale
                        - nox_breath_high_decrease_scale - nox_breath_low_decrease_scale - nox_sleep_time_decrease_scale
                        - nox_body_move_decrease_scale - nox_perc_deep_decrease_scale - nox_fall_asleep_time_decrease_scale
                        - nox_start_time_decrease_scale;

            	result.md_heart_stop_decrease_scale = (short)nox_heart_stop_decrease_scale;
            	result.md_breath_stop_decrease_scale = (short)nox_breath_stop_decrease_scale;
            	result.md_leave_bed_decrease_scale = (short)nox_leave_bed_decrease_scale;
            	result.md_wake_cnt_decrease_scale = (short)nox_wake_cnt_decrease_scale;
            	result.md_heart_high_decrease_scale = (short)nox_heart_high_decrease_scale;
            	result.md_heart_low_decrease_scale = (short)nox_heart_low_decrease_scale;
            	result.md_breath_high_decrease_scale = (short)nox_breath_high_decrease_scale;
            	result.md_breath_low_decrease_scale = (short)nox_breath_low_decrease_scale;
            	result.md_sleep_time_decrease_scale = (short)nox_sleep_time_decrease_scale;
            	result.md_body_move_decrease_scale = (short)nox_body_move_decrease_scale;
            	result.md_perc_deep_decrease_scale = (short)nox_perc_deep_decrease_scale;
            	result.md_fall_asleep_time_decrease_scale = (short)nox_fall_asleep_time_decrease_scale;
            	result.md_start_time_decrease_scale = (short)nox_start_time_decrease_scale;
            	// The mask keeps the low 16 bits, which leaves any value in short range unchanged.
            	result.QualityScale = (short) (nox_scale & 0xffff);
            }
        }
        // The long-record outcomes and the null case reach this return; the short and too-short
        // paths return earlier.
        return result;
    }

    /**
     * Mean of nonzero entries in [start, end), ignoring indexes past the array; returns 0 when
     * none qualify. [0, 70, 0, 80] gives 75.
     */
    public static float get_avg_array(int start, int end, short[] ary) {
        float AvgHeartRate = 0;
        int SumHeartRate = 0;
        int CntHeartRate = 0;
        for (int i = start; i < end; i++) {
            //只统计心率不为 0 的点
            if (i < ary.length && ary[i] != 0) {
                SumHeartRate += ary[i];
                CntHeartRate++;
            }
        }
        if (CntHeartRate != 0) {
            AvgHeartRate = (float) SumHeartRate / CntHeartRate;
        }
        return AvgHeartRate;
    }

    /******************************* 设置入睡入睡时刻的判断 *****************************/
    public static int get_fall_sleep_plot(short[] btTurnOver, short[] btBodyMove, short[] btLeave, short[] btRate, float fAvgHeartRate) {
        // Returns an onset index found in stages: pass a leave run near the start, pass points
        // where heart rate runs 10 percent over the baseline, step past a turnover there, then
        // find the first stretch quiet enough to count as sleep. The arrays must share a length of
        // at least 30, since btLeave[0..29] is read directly. get_wake_up_plot also runs this on
        // reversed data, where the result counts back from the get-up point.
        int FallSleepPlot = 0;
        int dataLength = btLeave.length;

        /************************以前30分钟体动翻身为基准*****************************************/
        //有没有离床状态

        int i, fo_plot;
        // last_leave_bed_30 ends as one past the first non-leave point at or after the last leave
        // in the first 30 points: leaves at 3 to 8 give 10, and no leave at all gives 1.
        int last_leave_bed_30 = 0;
        for (i = 0; i < 30; i++) {
            if (btLeave[i] > 0) {
                last_leave_bed_30 = i;
            }
        }
        for (i = last_leave_bed_30; i < dataLength; i++)//找到离床的最后时间点，后面开始计算
        {
            if (btLeave[i] <= 0) {
                last_leave_bed_30 = i + 1;
                break;
            }
        }
        fo_plot = last_leave_bed_30;

        //以心率的状态为准则，避免把躺在床上未入睡当成入睡
        float AvgHeartRateUp = fAvgHeartRate * 1.1f;
        // With a baseline of 60 the limit is 66. A point is passed when the five-point nonzero
        // mean from it reaches the limit, or when it does not but either of the two following
        // five-point blocks does; the scan stops at the first point where all three stay under. A
        // block with no nonzero reading averages 0, which reaches the limit only when the baseline
        // is 0. fo_plot rises with i and ends at the stopping point.
        for (i = fo_plot; i < dataLength; i++)//从第一个状态改完为醒的点开始遍历
        {
            int start_i = i, end_i = i + 5;
            int sum = 0;
            int avg_cnt = 0;
            float avg = 0.0f;
            for (int j = start_i; j < end_i && j < dataLength; j++) {
                if (btRate[j] != 0) {
                    sum += btRate[j];
                    avg_cnt++;
                }
            }
            if (avg_cnt != 0) {
                avg = (float) sum / avg_cnt;
            }
            if (avg >= AvgHeartRateUp)//心率超过平均心率10%就认为是醒
            {
                fo_plot++;
            } else {
                boolean flag = false;
                sum = 0;
                avg_cnt = 0;
                avg = 0.0f;
                for (int j = end_i; j < end_i + 5 && j < dataLength; j++) {
                    if (btRate[j] != 0) {
                        sum += btRate[j];
                        avg_cnt++;
                    }
                }
                if (avg_cnt != 0) {
                    avg = (float) sum / avg_cnt;
                }
                if (avg >= AvgHeartRateUp)//心率超过平均心率10%就认为是醒
                {
                    flag = true;
                }

                sum = 0;
                avg_cnt = 0;
                avg = 0.0f;
                for (int j = end_i + 5; j < end_i + 5 + 5 && j < dataLength; j++) {
                    if (btRate[j] != 0) {
                        sum += btRate[j];
                        avg_cnt++;
                    }
                }
                if (avg_cnt != 0) {
                    avg = (float) sum / avg_cnt;
                }
                if (avg >= AvgHeartRateUp)//心率超过平均心率10%就认为是醒
                {
                    flag = true;
                }
                if (!flag) {
                    break;
                }
                fo_plot++;
            }
        }

        //开始判断翻身
        int over_time = 0;
        // The scan ends on its first pass: over_time becomes fo_plot, or fo_plot + 1 when fo_plot
        // carries a turnover and the six points from it hold no more than one in total. If fo_plot
        // is past the end, over_time stays 0.
        for (i = fo_plot; i < dataLength; i++)
        {
            int start_i = i, end_i = i + 6;
            boolean over_flag = false;
            int over_cnt = 0;
            for (int j = start_i; j < end_i && j < dataLength; j++){
               over_cnt += btTurnOver[j];
               if (btLeave[j] > 0)
               {
                    over_flag = false;
                    break;
               }
            }
            if(over_cnt > 1){
                over_time = start_i;
                break;
            }
            if(over_flag == false)
            {
                if(btTurnOver[start_i] > 0)
                    over_time = start_i + 1;
                else
                    over_time = start_i;
                break;
            }
        }
        //结束

        for (i = 0; i < dataLength; i++) {
            // From over_time, a candidate start is accepted when its six points hold no turnover,
            // its fourteen points no leave, and body moves in points 0 to 6 and 7 to 13 each total
            // under 4. A turnover moves the next candidate to two past the last turnover among the
            // six points, a leave alone moves it one on, and heavy body movement jumps six.
            boolean check_ok = false;
            int start_i = over_time;
            int offset = over_time;
            while (true) {
                boolean flag = false;
                boolean body_move_flag = false;
                int body_move_cnt = 0;
                int body_move_cnt_1 = 0;		//后7个点的体动

                //判断有没有翻身
                for (int j = start_i; j < start_i + 6 && j < dataLength; j++)
                {
                    if (btTurnOver[j] > 0)
                    {
                        flag = true;
                        break;
                    }
                }

                if(flag == false)
                {
                    for (int j = start_i; j < start_i + 7 && j < dataLength; j++) {
                        body_move_cnt += btBodyMove[j];
                    }
                    for (int j = start_i + 7; j < start_i + 14 && j < dataLength; j++) {
                        body_move_cnt_1 += btBodyMove[j];
                    }

                    //离床状态
                    for (int j = start_i; j < start_i + 14 && j < dataLength; j++) {
                        if (btLeave[j] > 0) {
                            flag = true;
                            break;
                        }
                    }
                }

                // Body moves are summed only when no turnover was found, so a candidate with a
                // turnover never takes the six-point jump.
                if (body_move_cnt >= 4 || body_move_cnt_1 >= 4) {
                    body_move_flag = true;
                    flag = true;
                }
                if (flag == false && body_move_flag == false) {
                    check_ok = true;
                    FallSleepPlot = start_i;
                    break;
                }
                if(flag == true){
                    for (int j = start_i + 6 - 1; j >= start_i && j < dataLength;j--) {
                        if (btTurnOver[j] > 0) {
                            offset = j + 1;
                            break;
                        }
                    }
                }
                if(body_move_flag == true){
                    start_i += 6;
                }else{
                    start_i = offset + 1;
                    offset = start_i;
                }
                /*最后六个状态全部都是醒 入睡点设为最终点*/
                if(start_i + 6 >= dataLength){
                    FallSleepPlot = dataLength - 1;
                    break;
                }
            }
            if (check_ok) {
                break;
            }
        }

        //如果找不到
        if (FallSleepPlot == 0) {
            // An onset of 0 is taken as not found and replaced by 10.
            FallSleepPlot = 10;
        }

        /***********************确定入睡后的时间点，核实入睡后状态******************************************/
        //离床点段如果大于入睡点段的情况
        if (last_leave_bed_30 > FallSleepPlot) {
            // If the early leave run ends after the onset, the onset moves five past it: a run
            // mark of 20 with the fallback onset of 10 gives 25.
            FallSleepPlot = last_leave_bed_30 + 5;
        }
        return FallSleepPlot;
    }

    /**
     * Returns how many trailing points lie after sleep ends. It locates a get-up point near the
     * last 30 points, reverses everything before it, reuses get_fall_sleep_plot to measure how far
     * back from there sleep stops, and adds the two. The arrays must be at least 30 long; the
     * result is never below 5.
     */
    public static int get_wake_up_plot(short[] btTurnOver, short[] btBodyMove, short[] btLeave, short[] btRate, int FallSleepPlot, float fAvgHeartRate){
    	int WakeSleepPlot = 0;
        int dataLength = btTurnOver.length;
        int i;
        /************************以离床状态为准则找下床的新入睡点*****************************************/
        if(btLeave[dataLength - 30] > 0){
        	// If the point 30 from the end is a leave, the get-up point is the last non-leave
        	// point before it, found walking back with index 0 left unchecked; otherwise it is the
        	// first leave point in the last 30.
        	for (i = dataLength - 30;i > 0;i--){
                if (btLeave[i] <= 0){
                    WakeSleepPlot = i;
                    break;
                }
            }
        }
        else{
        	for (i = dataLength - 30;i < dataLength;i++){
                if (btLeave[i] > 0){
                    WakeSleepPlot = i;
                    break;
                }
            }
        }
        // NewWakePlot counts the points from the get-up point to the end plus one: 600 points with
        // a get-up point at 585 give 16; with none found it is 1.
        int NewWakePlot = 1;		//最终下床的点
        if(WakeSleepPlot > 0)
        	NewWakePlot = dataLength - WakeSleepPlot + 1;

        /************************逆序*****************************************/
        int cnt = 0;
        // The reversed copies start at dataLength - NewWakePlot and run back to index 0; they keep
        // the full length, so their last NewWakePlot - 1 entries stay 0, which the onset search
        // reads as quiet points with no heart rate.
        short [] reversedTurnOver = MyMallocShort(dataLength);
    	for(i = dataLength - NewWakePlot;i >= 0;i--){
            reversedTurnOver[cnt++] = btTurnOver[i];
        }
    	cnt = 0;
    	short [] reversedBodyMove = MyMallocShort(dataLength);
    	for(i = dataLength - NewWakePlot;i >= 0;i--){
    		reversedBodyMove[cnt++] = btBodyMove[i];
        }
    	cnt = 0;
    	short [] reversedLeave = MyMallocShort(dataLength);
    	for(i = dataLength - NewWakePlot;i >= 0;i--){
    		reversedLeave[cnt++] = btLeave[i];
        }
    	cnt = 0;
    	short [] reversedRate = MyMallocShort(dataLength);
    	for(i = dataLength - NewWakePlot;i >= 0;i--){
    		reversedRate[cnt++] = btRate[i];
        }

    	// The reversed onset is capped at dataLength - FallSleepPlot; a reversed onset of 12 with
    	// NewWakePlot 16 gives a tail of 28, so the window stops before index 572 of 600.
    	int __WakeSleepPlot = get_fall_sleep_plot(reversedTurnOver, reversedBodyMove, reversedLeave, reversedRate, fAvgHeartRate);
    	if(__WakeSleepPlot >= dataLength - FallSleepPlot){
    		__WakeSleepPlot = dataLength - FallSleepPlot;
    	}

    	int LEAVE_OUT_TIME = __WakeSleepPlot + NewWakePlot;
    	// The floor of 5 keeps at least five trailing points even when no get-up point and no
    	// trailing wake are found.
    	if(LEAVE_OUT_TIME < 5)
    	{
    		LEAVE_OUT_TIME = 5;
    	}

    	return LEAVE_OUT_TIME;
    }

    /**
     * Returns a zero-filled array, so unset SleepStages entries read as 0, the WAKE code; a
     * negative size throws NegativeArraySizeException.
     */
    public static byte[] MyMallocByte(int size){
        byte[] tmp;
        tmp = new byte[size];
        return tmp;
    }

    /**
     * Zero-filled, so unused slots of the fixed 100-entry lists read as unit 0.
     */
    public static short[] MyMallocShort(int size){
        short[] tmp;
        tmp = new short[size];
        return tmp;
    }

    /**
     * Zero-filled, like the other two allocators.
     */
    public static int[] MyMallocInt(int size){
        int[] tmp;
        tmp = new int[size];
        return tmp;
    }

    /**
     * Rounds a deduction to a whole number: values above 0 up to 1 become 1, larger ones round
     * half up, and zero or negative values give 0; 0.2 gives 1 and 3.5 gives 4.
     */
    public static int DoubleChangInt(double val){
        int nox = 0;
        if (val > 0 && val <= 1)
            nox  = 1;
        else if (val > 1)
            nox  = (int) (val + 0.5);
        return nox ;
    }
}
