/*
 * Scores one night of per-sample readings: SleepAnaly turns four parallel per-sample byte arrays
 * into a SleepAnalysis. The arrays are breath rate, heart rate, status and status value. Every
 * record gets summary counts; records of 180 samples or more also get per-sample sleep stages and
 * a quality score split into per-item deductions. get_fall_sleep_plot finds the sample where sleep
 * starts, and get_wake_up_plot finds how many samples to cut from the end by running
 * get_fall_sleep_plot on reversed copies. Both run twice, the second time with a mean heart rate
 * taken over the span the first pass found. Stages are set per 20-sample block from movement
 * totals, then adjusted per sample for wake-ups and bed exits, and the score subtracts capped
 * deductions before the items are rounded and lowered toward the overall score. The helpers are
 * static and share only the class's static fields; each call allocates its own working arrays.
 */
package com.garsatix.helper.pillow;

import com.garsatix.helper.SleepAnalysis;
import com.garsatix.helper.SleepHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds no instance fields, so all working data of SleepAnaly lives in locals and in the arrays it
 * allocates.
 */
public class PillowHelper implements SleepHelper {
	
	public static final int VER_MAJOR = 1;
	public static final int VER_MINOR = 0;
	public static final int _VER_MINOR = 1;
	/**
	 * Stage codes written into SleepStages, one byte per sample: WAKE outside the sleep span and
	 * during wake-ups or bed exits, LIGHT, REM and DEEP inside the span.
	 */
	public static final short WAKE = 0;
	public static final short LIGHT = 1;
	public static final short REM = 2;
	public static final short DEEP = 3;
	/**
	 * Samples per stage block when block stages are expanded back to samples; it equals
	 * PLOT_10MIN, and the two must agree for the expansion to line up with the blocks.
	 */
	private static final int SLEEP_SCALE_INDEX = 20;
	/**
	 * 330 samples after the fall-asleep point: the end of the first scoring window, used for
	 * movement sums, deep-sleep percentages and wake-up counts.
	 */
	private static final int OFFSET_5_5 = 5*60+30;
	/**
	 * Samples per block in the wake-up search; a block index times this gives its start within the
	 * sleep span.
	 */
	private static final int WAKE_SLEEP_SCALE_INDEX = 15;
	/**
	 * 480 samples after the fall-asleep point: the end of the second scoring window.
	 */
	private static final int OFFSET_8 = 8*60;
    private static int LEAVE_OUT_TIME = 10;
    /**
     * Latency in samples that costs nothing, and the distance kept before the first sample flagged
     * with bit 0x20 when that flag sets the fall-asleep point.
     */
    private static final int FALL_ASLLEP_TIME=15;
	/**
	 * Rate limits for counting high and low samples; SleepAnaly picks the MALE values when sex is
	 * 1 and the FEMALE values for any other value.
	 */
	private static final int HEART_HIGHT_MALE_MAX = 100;		
	private static final int HEART_HIGHT_FEMALE_MAX = 100;		
	private static final int HEART_LOW_MALE_MIN = 45;
	private static final int HEART_LOW_FEMALE_MIN = 45;
	private static final int BREATH_HIGHT_MALE_MAX =20;
	private static final int BREATH_HIGHT_FEMALE_MAX =22;
	private static final int BREATH_LOW_MALE_MIN =10;
	private static final int BREATH_LOW_FEMALE_MIN =12;
	
	/**
	 * Caps on each deduction; a computed item at or above its cap is set to the cap.
	 */
	private static final double FALL_ASLLEP_INCREASE_MAX     =(double)15 ;
	private static final double START_SLEEP_INCREASE_MAX     =(double)15 ;
	private static final double LEAVE_CNT_DEDUCTION_MAX      =(double)20 ;
	private static final double WAKE_ASLLEP_INCREASE_MAX     =(double)20 ;	
	private static final double HEART_STOP_DEDUCTION_MAX     =(double)100 ;	
	private static final double BREATH_STOP_DEDUCTION_MAX    =(double)40 ;	
	private static final double HEART_HIGHT_DEDUCTION_MAX    =(double)20 ;	
	private static final double HEART_LOW_DEDUCTION_MAX      =(double)10 ;	
	private static final double BREATH_HIGHT_DEDUCTION_MAX   =(double)10 ;	
	private static final double BREATH_LOW_DEDUCTION_MAX     =(double)10 ;	
	private static final double SLEEP_TIME_DEDUCTION_MAX     =(double)18 ;	
	private static final double DEEP_PERCENT_DEDUCTION_MAX   =(double)20 ;	
    private static final double DEEP_PERCENT_DEDUCTION_MAX_1 =(double)15 ;
    private static final double DEEP_PERCENT_DEDUCTION_MAX_2 =(double)5  ;
	private static final double BODY_MOVE_INCREASE_MAX       =(double)7  ;	
	
	/**
	 * Deduction per unit: per minute of start time (about 5 points per hour), per sample of
	 * latency beyond FALL_ASLLEP_TIME, per wake-up, per sample of sleep beyond SLEEP_TIME_MAX, and
	 * per high or low rate sample. For example, 30 high heart-rate samples deduct 30 × 0.2 = 6.
	 */
	private static final double START_SLEEP_INCREASE_VAL     =0.0833333358168602 ;
	private static final double FALL_ASLLEP_INCREASE_VAL     =0.30000001192092896 ;
	private static final double WAKE_BIG_INCREASE_VAL_1      =(double)4 ;
	private static final double WAKE_BIG_INCREASE_VAL_2      =(double)2 ;
	private static final double WAKE_LITTLE_INCREASE_VAL_1   =(double)2 ;
	private static final double WAKE_LITTLE_INCREASE_VAL_2   =(double)1 ;
	private static final double SLEEP_TIME_DEDUCTION_VAL_1   =0.13333334028720856;
	private static final double SLEEP_TIME_DEDUCTION_VAL_2   =0.06666667014360428;
	private static final double HEART_HIGHT_DEDUCTION_VAL    =0.20000000298023224 ;
	private static final double BREATH_HIGHT_DEDUCTION_VAL   =0.20000000298023224 ;
	private static final double HEART_LOW_DEDUCTION_VAL      =0.10000000149011612 ;
	private static final double BREATH_LOW_DEDUCTION_VAL     =0.10000000149011612 ;
	
	/**
	 * Fixed deductions: 2 once for any bed exit, 2 per breath-stop episode up to five episodes and
	 * 4 each beyond, and 50 per heart-stop episode, so two episodes reach the cap of 100.
	 */
	private static final double LEAVE_CNT_DEDUCTION_VAL_1    =(double)2   ;
	private static final double LEAVE_CNT_DEDUCTION_VAL_2    =(double)4   ;
	private static final double BREATH_STOP_DEDUCTION_VAL_1  =(double)2   ;
	private static final double BREATH_STOP_DEDUCTION_VAL_2  =(double)4   ;
	private static final double HEART_STOP_DEDUCTION_VAL     =(double)50  ;
	
	/**
	 * Deep-sleep deductions per percentage point below DEEP_PERCENT_MIN_1 in the first window and
	 * below DEEP_PERCENT_MIN_2 in the second.
	 */
	private static final double DEEP_PERCENT_DEDUCTION_VAL_1 =(double)0.75   ;
	private static final double DEEP_PERCENT_DEDUCTION_VAL_2 =(double)0.5   ;
	/**
	 * Deduction per unit of weighted movement at or above BODY_MOVE_CNT in the first window; 150
	 * units give (150 − 80) × 0.1 = 7, the cap.
	 */
	private static final double BODY_MOVE_INCREASE_VAL_1     =0.10000000149011612 ;

	
	private static final double BODY_MOVE_INCREASE_VAL_2     =0.05000000074505806 ;
	
	
	/**
	 * Samples per stage block; a sleep span of 20 samples or fewer gets no stages and is all WAKE.
	 */
	private static final int PLOT_10MIN         = 20;
	

	private static final int DEEP_PERCENT_MIN_1 = 25;
	private static final int DEEP_PERCENT_MIN_2 = 15;
	/**
	 * Smallest gap between REM blocks, in samples; with 20-sample blocks, two REM positions must
	 * be at least 4 blocks apart.
	 */
	private static final int SLEEP_CYCLE_MIN_TIME = 80;
	/**
	 * Weighted movement in the first window (turn-overs counted twice) from which the movement
	 * deduction starts.
	 */
	private static final int BODY_MOVE_CNT     = 80;
	/**
	 * Span in samples above which the sleep-time deduction applies, as it also does below
	 * SLEEP_TIME_MIN; between 420 and 540 there is none.
	 */
	private static final int SLEEP_TIME_MAX = 540;
	private static final int SLEEP_TIME_MIN = 420;
	
	/**
	 * Each allocator returns a new zero-filled array of the given length; a negative length throws
	 * NegativeArraySizeException.
	 */
	public static byte[] MyMallocByte(int len) {
		return new byte[len];
	}
	
	public static short[] MyMallocShort(int len) {
		return new short[len];
	}

	public static int[] MyMallocInt(int len) {
		return new int[len];
	}
	
	
	/**
	 * Returns the mean of the non-zero values from start up to end, exclusive, stopping at the
	 * array end. Zeros are skipped so gaps do not lower it, and 0 is returned when no value
	 * counts. For {0, 60, 70} over 0..3 the mean is 130 / 2 = 65. A negative start throws.
	 */
	public static float get_avg_array(int start, int end,short value[])
	{
		int i = 0;
		int SumHeartRate = 0;
		int CntHeartRate = 0;
		float AvgHeartRate = 0.0f;
		for (i = start;i < end && i < value.length;i++)
		{
			if (value[i] != 0)
			{
				SumHeartRate += value[i];
				CntHeartRate++;
			}
		}
		if (CntHeartRate != 0)
			AvgHeartRate = (float)SumHeartRate/CntHeartRate;
		
		return AvgHeartRate;
	}
	
	
	/**
	 * Returns the index where sleep starts, found in four steps: skip a bed exit near the start,
	 * skip windows of raised heart rate, adjust for turn-overs at that point, then search for a
	 * quiet stretch. btLeave sets the length and must hold at least 30 entries; the other arrays
	 * must be at least as long.
	 */
	public static int get_fall_sleep_plot(short TurnOver[],short btBodyMove[],short btLeave[],short heartRateAry[],float AvgHeartRate)
	{
		int i = 0, j = 0;
		int ret = 0;
		int idx = 0;
		int length = btLeave.length;
		int tmp_idx = 0;
		int check_ok_flag  =0;
		int fall_sleep_plot=0;
		int flag_1 = 0;
		int offset,start_i;
		int leaveflag=0,leavecnt;
		// Windows averaging at least 10% above the given mean count as raised; with a mean of 60
		// the threshold is 66.
		float AvgHeartRateUp = AvgHeartRate*1.1f;
		int move_flag,move_cnt_last0=0,move_cnt_last1=0;

		// skip a leave-bed phase at the very start of the record
		int ret_abend=0;
		// ret_abend becomes the last bed-exit sample among the first 30, then one past the end of
		// the exit run that starts there. With no exit it ends as 1; with exits at 0..3 it ends as
		// 5. If the exit run lasts to the record end, it keeps the first loop's value.
		for (i = 0; i < 30;i++)
		{
			if (btLeave[i] > 0)
				ret_abend = i;
		}
		idx = ret_abend;
		for (i = idx; i < length; i++)
		{
			if (btLeave[i] <= 0)
			{
				ret_abend = i + 1;
				break;
			}
		}
		tmp_idx = ret_abend;
		
		int start_plot = ret_abend;
		
		// move the start past 5-sample windows whose heart rate stays above the raised average
		for (i = tmp_idx; i < length; i++)
		{
			// Each pass averages the non-zero heart rates in [i, i+5); a window with none averages
			// 0 and so counts as low.
			idx = i;
			start_i = idx;
			offset = start_i + 5;
			int CntHeartRate = 0, SumHeartRate = 0;
			float AvgHeartRate_1 = 0;
			for (j = start_i; (j < offset) && (j < length); j++)
			{
				if (heartRateAry[j] != 0)
				{
					SumHeartRate += heartRateAry[j];
					CntHeartRate++;
				}
			}
			if (CntHeartRate != 0)
			{
				AvgHeartRate_1 = (float)SumHeartRate / CntHeartRate;
			}

			// start_plot moves on with the scan. A low window ends the scan only if the next two
			// 5-sample windows are also below the threshold.
			if (AvgHeartRate_1 >= AvgHeartRateUp)
			{
				start_plot++;
			}
			else
			{
				flag_1 = 0;

				// The next two windows, [i+5, i+10) and [i+10, i+15), are checked, and either one
				// being raised keeps the scan going. Because start_plot grows once per pass, it
				// equals i when the scan stops, and it reaches length if the scan never stops.
				start_i = offset;
				offset = start_i + 5;
				int CntHeartRate_1 = 0, SumHeartRate_1 = 0;
				float AvgHeartRate_1_1 = 0;
				for (j = start_i; j < offset && j < length; j++)
				{
					if (heartRateAry[j] != 0)
					{
						SumHeartRate_1 += heartRateAry[j];
						CntHeartRate_1++;
					}
				}
				if (CntHeartRate_1 != 0)
					AvgHeartRate_1_1 = (float)SumHeartRate_1 / CntHeartRate_1;

				if (AvgHeartRate_1_1 >= AvgHeartRateUp)
				{
					flag_1 = 1;
				}
				CntHeartRate_1 = 0;
				SumHeartRate_1 = 0;
				AvgHeartRate_1_1 = 0;
				start_i = offset;
				offset = start_i + 5;
				for (j = start_i; (j < offset) && (j < length); j++)
				{
					if (heartRateAry[j] != 0)
					{
						SumHeartRate_1 += heartRateAry[j];
						CntHeartRate_1++;
					}
				}
				if (CntHeartRate_1 != 0)
				{
					AvgHeartRate_1_1 = (float)SumHeartRate_1 / CntHeartRate_1;
				}
				if (AvgHeartRate_1_1 >= AvgHeartRateUp)
				{
					flag_1 = 1;
				}
				if (flag_1 == 0)
					break;
				else 
					start_plot++;
			}
		}
		idx=start_plot;
		
		tmp_idx=idx;
		
		// If start_plot equals length, this loop does not run and body_move_up stays 0, so the
		// quiet-stretch search starts from index 0. Otherwise it becomes start_plot, or start_plot
		// + 1 when that sample is a turn-over and its 6-sample window holds no more than one.
		int body_move_up=0;
		for (i = tmp_idx;i < length ;i++) {
			idx = i;
			start_i = idx;
			offset = start_i+6;
			int turn_over_all_cnt=0;
			leaveflag=0;
			for (j = start_i;(j < offset)&&(j < length);j++){
				// The sum stops at the first bed-exit sample, after adding that sample's
				// turn-overs.
				turn_over_all_cnt=turn_over_all_cnt+TurnOver[j];
				if (btLeave[j]>0) {
					leaveflag=0;
					break;
				}
			}
			if (turn_over_all_cnt>1){
				body_move_up=start_i;
				break;
			}
			// leaveflag is 0 on every pass, so this loop ends after its first window. When that
			// window holds more than one turn-over, the search below begins at its start.
			if (leaveflag==0) {
				if (TurnOver[start_i]>0) {
					body_move_up=start_i+1;
				} else {
					body_move_up=start_i;
				}
				break;
			}
		}
		tmp_idx=body_move_up;
		
		// look for a stretch without turn-over, strong body movement or leaving the bed
		i = 0;
		search:
		while (i < length) {
			check_ok_flag=0;
			start_i = tmp_idx;
			offset = tmp_idx;
			// Each pass tests a candidate start_i: no turn-over in [start_i, start_i+6), body
			// movement below 4 in both [start_i, start_i+7) and [start_i+7, start_i+14), and no
			// bed exit in [start_i, start_i+14). Movement and exits are only checked when the
			// turn-over test passes.
			while (true) {
				leavecnt=0;
				move_flag=0;
				move_cnt_last0=0;move_cnt_last1=0;
				for (j = start_i;(j < start_i+6)&&(j < length);j++) {
					if (TurnOver[j]>0) {
						leavecnt=1;break;
					}
				}
				if (leavecnt==0)
				{
					for (j = start_i;j < start_i+7&&j < length;j++)
						move_cnt_last0=move_cnt_last0+btBodyMove[j];
					
					for (j = start_i+7;j < start_i+14&&j < length;j++)
						move_cnt_last1=move_cnt_last1+btBodyMove[j];
					
					for (j = start_i;j < start_i+14&&j < length;j++){
						if (btLeave[j]>0) {
							leavecnt=1;
						}
					}
				}
				// Movement of 4 or more in either half rejects the candidate like a turn-over
				// does, and the next candidate is then 6 samples on.
				if ((move_cnt_last0>=4)||(move_cnt_last1>=4)){
					move_flag=1;leavecnt=1;
				}
				
				if ((leavecnt==0)&&(move_flag==0)) {
					check_ok_flag=1;
					fall_sleep_plot=start_i;
				} else {
					// When a turn-over caused the rejection, offset becomes one past the last
					// turn-over in the window and the next candidate is one further: turn-overs at
					// start_i+1 and start_i+3 give the next candidate start_i+5.
					if (leavecnt==1) {
						for (j = start_i+6-1;(j >= start_i)&&(j < length);j--)
						{
							if (TurnOver[j] > 0)
							{
								offset = j + 1;
								break;
							}
						}
					}
					if (move_flag==1) {
						start_i=start_i+6;
					} else {
						start_i=offset+1;
						offset=start_i;
					}
					
					// Once 6 or fewer samples remain from the candidate on, the result is length −
					// 1. The outer loop then repeats the same scan from tmp_idx, which ends the
					// same way, until i reaches length.
					if (start_i+6 >= length) {
						check_ok_flag=0;
						leavecnt=0;
						fall_sleep_plot=length-1;
					}
					if (leavecnt==1) {
						continue;
					}
				}
				if (check_ok_flag!=1) {
					i++;
					continue search;
				}
				break;
			}
			break;
		}
		// A quiet stretch found at index 0 is reported as 10.
		if (fall_sleep_plot==0) {
			fall_sleep_plot=10;
		}
			
		// ret_abend is one past the initial bed exit; a result before it moves to 5 samples after
		// it, so ret_abend 20 and result 12 give 25.
		if (ret_abend>fall_sleep_plot){
			fall_sleep_plot=ret_abend+5;
		}
		
		ret=fall_sleep_plot;
		return ret;
	}
	
	/**
	 * Returns how many samples at the end of the record lie after sleep ends, at least 5. It finds
	 * a bed exit near the last 30 samples and reverses the arrays from just before that point. It
	 * then reads the fall-asleep point of the reversed data as the distance back from the exit.
	 * The arrays must hold at least 30 samples, and btTurnOver's length sets the range.
	 */
	public static int get_wake_up_plot(short btTurnOver[], short btBodyMove[],short btLeave[],short heartRateAry[],int FallSleepPlot,float AvgHeartRate)
	{
		short tmp1_btTurnOver[],widxV_btTurnOver[];	
		short tmp1_btBodyMove[],widxV_btBodyMove[];
		
		short tmp1_btLeave[],widxV_btLeave[];
		short tmp1_value[],widxV_value[];
			
		int length = btTurnOver.length;
	    int i = 0;
		int Wake_Up_Plot = 0;
		int ret = 0;
		int ret_abend=0;
		int len=length;
		// lastidx caps the reversed result at the part of the record after the given fall-asleep
		// point.
		int lastidx=len-FallSleepPlot;
		// If sample len−30 is a bed exit, Wake_Up_Plot is the last in-bed sample before it;
		// otherwise it is the first bed exit from len−30 on. It stays 0 when neither exists.
		if (btLeave[len-30]>0) {
			for (i = len-30; i>0 ; i--){
				if (btLeave[i]<=0) {
					Wake_Up_Plot= i;
					break;
				}
			}
		} else {
			for (i = len-30;i < len;i++){
				if (btLeave[i] > 0) {
					Wake_Up_Plot= i;
					break;
				}
			}
		}
		// ret_abend counts samples from the exit to the end, plus one. With 600 samples and an
		// exit starting at 590 it is 11, and the reversed copies start at sample 589. With no exit
		// found it is 1 and the copies start at the last sample.
		ret_abend=1;
		if (Wake_Up_Plot>0)
		{
			ret_abend=len-Wake_Up_Plot+1;
		}
		
		// reversed copies, so the wake-up point is searched like a fall-asleep point
		int btTurnOver_cnt=0;
		// Entry k of each copy holds sample len − ret_abend − k; the last ret_abend − 1 entries
		// stay 0, so they read as no movement, no exit and no heart rate.
		tmp1_btTurnOver = MyMallocShort(len);

		widxV_btTurnOver = tmp1_btTurnOver;
		for (i = len - ret_abend;;i--) 	{if (i<0) break;widxV_btTurnOver[btTurnOver_cnt++]=btTurnOver[i];}
		
		
		int btBodyMove_cnt=0;
		tmp1_btBodyMove = MyMallocShort(len);
		widxV_btBodyMove = tmp1_btBodyMove;
		for (i = len - ret_abend;;i--) 	{if (i<0) break;widxV_btBodyMove[btBodyMove_cnt++]=btBodyMove[i];}
		
		
		int btLeave_cnt=0;
		tmp1_btLeave = MyMallocShort(len);
		widxV_btLeave = tmp1_btLeave;
		for (i = len - ret_abend;;i--) 	{if (i<0) break;widxV_btLeave[btLeave_cnt++]=btLeave[i];}
		
		
		int value_cnt=0;
		tmp1_value = MyMallocShort(len);
		widxV_value = tmp1_value;
		for (i = len - ret_abend;;i--) 	{if (i<0) break;widxV_value[value_cnt++]=heartRateAry[i];}
		
		// The caller's mean heart rate is reused for the reversed data. Adding ret_abend turns the
		// reversed index back into a distance from the record end: for 11 and a reversed result of
		// 40 the return is 51.
		FallSleepPlot=get_fall_sleep_plot(widxV_btTurnOver,widxV_btBodyMove,widxV_btLeave,widxV_value,AvgHeartRate);
		if (FallSleepPlot>=lastidx) FallSleepPlot=lastidx;
		ret=FallSleepPlot+ret_abend;
		if (ret<5) ret=5;
		
		Wake_Up_Plot=ret;
		return Wake_Up_Plot;
	}
	
	
	
	/**
	 * Rounds a deduction for display so that any positive amount shows at least 1. Values in (0,
	 * 1] give 1, larger values round half up (2.5 gives 3, 2.4 gives 2), and zero, negatives and
	 * NaN give 0.
	 */
	public static int DoubleChangInt(double val){
		int nox=0;
		if ((val>0)&&(val<=1.0)) {
			return 1;
		}
		if (val>1.0) {
			nox=(int)(val+0.5);
		}
		return nox;
	}

	/**
	 * Builds the SleepAnalysis for one record. All four arrays are read as unsigned bytes and must
	 * be at least as long as _heartRateAry, which sets the copy range, while the breath-rate
	 * length sets the analysed length. start_time and timezone are added as seconds and read in
	 * GMT to get the start hour and minute. sex equal to 1 selects the male limits.
	 */
	@Override
	public final SleepAnalysis SleepAnaly(long start_time, int timezone, int sex, int offset,
			byte[] _breathRateAry, byte[] _heartRateAry, byte[] _statusAry, byte[] _statusValueAry) throws IOException {
        
		final short mdOrgBreathRateAry[] = new short[_breathRateAry.length]; 
		final short mdOrgHeartRateAry[] = new short[_heartRateAry.length]; 
		final short mdOrgStatus[] = new short[_statusAry.length]; 
		final short mdOrgValue[] = new short[_statusValueAry.length]; 
		for (int i = 0; i < mdOrgHeartRateAry.length; i++) {
			// Masking with 0xff reads each byte as 0..255, so a byte of −1 becomes 255.
			mdOrgBreathRateAry[i] = (short) (_breathRateAry[i] & 0xff);
			mdOrgHeartRateAry[i] = (short) (_heartRateAry[i] & 0xff);
			mdOrgStatus[i] = (short) (_statusAry[i] & 0xff);
			mdOrgValue[i] = (short) (_statusValueAry[i] & 0xff);
		}
        
		SleepAnalysis analysis = new SleepAnalysis();
		int i=0;
		final int mdlenght = mdOrgBreathRateAry.length; 
		// short records only get the summary values
		if (mdlenght < 180) {
			short MdTurnOverCnt = 0;
			short MdBodyMoveCnt = 0;
			// cur_status holds the event code of a sample; last_status starts at −1 so that an
			// event on sample 0 opens an episode.
			int cur_status = 0;
			int last_status = -1;
			short MdBreathStopCnt = 0;
			short MdBreathStopAllTime = 0;
			short MdHeartStopCnt = 0;
			short MdHeartStopAllTime = 0;
			short MdLeaveBedCnt = 0;
			short MdLeaveBedAllTime = 0;
			// Starting at −5 lets a bed exit at sample 0 count, since 0 − (−5) = 5 is more than 4.
			int LastLeaveBedIndex = -5;
			short MdHeartRateMax = 0;
			short MdBreathRateMax = 0;
			// Minimums start at 200 and stay there when every sample is excluded.
			short MdHeartRateMin = 200;
			short MdBreathRateMin = 200;
			short MdHeartRateHigthAllTime = 0;
			short MdHeartRateLowAllTime = 0;
			short MdBreathRateHigthAllTime = 0;
			short MdBreathRateLowAllTime = 0;
			short MdAverHeartRate = 0;
			short MdAverBreathRate = 0;
			int AverbreathRateSum=0;
			int AverHeartRateSum=0;
			int AverbreathRateCnt=0;
			int AverHeartRateCnt=0;
			for (i = 0; i < mdlenght; i ++) {
				// Status bytes from 0x40 up carry no event; below that, the low three bits are the
				// code. Code 6 feeds the turn-over count, 4 body movement, 2 breath stop, 3 heart
				// stop and 5 bed exit, and the status value adds to that count or time.
				if (mdOrgStatus[i] < 0x40) {
					cur_status = mdOrgStatus[i] & 7;
				} else  {
					cur_status = 0;
				}
				MdTurnOverCnt += (cur_status == 6) ? mdOrgValue[i] : 0;
				MdBodyMoveCnt += (cur_status == 4) ? mdOrgValue[i] : 0;
				// Each sample of an event adds its value to the total time, while a new episode is
				// counted only when the previous sample had a different code.
				if (cur_status == 2) {
					MdBreathStopAllTime += mdOrgValue[i];
					if (last_status != 2) {
						MdBreathStopCnt++;
					}
				}
				if (cur_status == 3) {
					MdHeartStopAllTime += mdOrgValue[i];
					if (last_status != 3) {
						MdHeartStopCnt++;
					}
				}
				if (cur_status == 5) {
					MdLeaveBedAllTime += mdOrgValue[i];
					if (last_status != 5) {
						// Bed exits fewer than 5 samples after the last exit sample join the
						// earlier episode: exits at 10 and again at 13 count once, exits at 10 and
						// 15 count twice.
						if  ((i - LastLeaveBedIndex) > 4) {
							MdLeaveBedCnt++;
						}
					}
					LastLeaveBedIndex = i;
				}
				// Rates taken during a stop of that signal or a bed exit are left out of the
				// averages and minimums, but maximums use every sample.
				if (	(cur_status != 2)&&
						(cur_status != 5)) {
					AverbreathRateSum+=mdOrgBreathRateAry[i];
					AverbreathRateCnt++;
				}
				if (	(cur_status != 3)&&
						(cur_status != 5)) {
					AverHeartRateSum+=mdOrgHeartRateAry[i];
					AverHeartRateCnt++;
				}
				last_status = cur_status;
				if	(mdOrgHeartRateAry[i] > MdHeartRateMax) {
					MdHeartRateMax = mdOrgHeartRateAry[i];
				}
				if	(mdOrgBreathRateAry[i] > MdBreathRateMax) {
					MdBreathRateMax = mdOrgBreathRateAry[i];
				}
				
				if	(	(cur_status !=3)&&
					(cur_status != 5)&&	(mdOrgHeartRateAry[i] < MdHeartRateMin)) {
					MdHeartRateMin = mdOrgHeartRateAry[i];
				}

				if	(	(cur_status !=2)&&
					(cur_status != 5)&&	(mdOrgBreathRateAry[i] < MdBreathRateMin)) {
					MdBreathRateMin = mdOrgBreathRateAry[i];
				}
				
				// High-rate counts include bed-exit samples while low-rate counts exclude them;
				// the extra & 0xff does not change values already in 0..255.
				if (sex == 1)
				{
					if ((mdOrgHeartRateAry[i] & 0xff) > HEART_HIGHT_MALE_MAX) {
						MdHeartRateHigthAllTime++;
					}
				} else {
					
					if ((mdOrgHeartRateAry[i] & 0xff) > HEART_HIGHT_FEMALE_MAX) {
						MdHeartRateHigthAllTime++;
					}
				}
				
				if (sex == 1)				{
					if (((mdOrgHeartRateAry[i] & 0xff) < HEART_LOW_MALE_MIN)&&
						   (cur_status != 5)
						){
						MdHeartRateLowAllTime++;
					}
				} else {
					
					if (((mdOrgHeartRateAry[i] & 0xff) < HEART_LOW_FEMALE_MIN)&&
						(cur_status != 5)
						) {
						MdHeartRateLowAllTime++;
					}
				}
				
				
				
				if (sex == 1)
				{
					if ((mdOrgBreathRateAry[i] & 0xff) > BREATH_HIGHT_MALE_MAX) {
						MdBreathRateHigthAllTime++;
					}
				} else {
					
					if ((mdOrgBreathRateAry[i] & 0xff) > BREATH_HIGHT_FEMALE_MAX) {
						MdBreathRateHigthAllTime++;
					}
				}
				
				
				if (sex == 1)
				{
					if (((mdOrgBreathRateAry[i] & 0xff) < BREATH_LOW_MALE_MIN)&&
						(cur_status != 5)
							) {
						MdBreathRateLowAllTime++;
					}
				} else {
					if (((mdOrgBreathRateAry[i] & 0xff) < BREATH_LOW_FEMALE_MIN)&&
						(cur_status != 5)
							)	{
						MdBreathRateLowAllTime++;
					}
				}
			}
			if (AverbreathRateCnt>0)
				MdAverBreathRate=(short) ((float)AverbreathRateSum/AverbreathRateCnt+0.5);
			if (AverHeartRateCnt>0)
				MdAverHeartRate=(short) ((float)AverHeartRateSum/AverHeartRateCnt+0.5);

			
			// Only the summary fields are set; stages, percentages and scores are left as the new
			// SleepAnalysis holds them.
			analysis.MdLeaveBedCnt = MdLeaveBedCnt;        	
			analysis.MdTurnOverCnt = MdTurnOverCnt;        	
			analysis.MdBodyMoveCnt = MdBodyMoveCnt;        	
			analysis.MdHeartStopCnt = MdHeartStopCnt;        	
			analysis.MdBreathStopCnt = MdBreathStopCnt;        	
			analysis.MdBreathStopAllTime = MdBreathStopAllTime;        	
			analysis.MdHeartStopAllTime = MdHeartStopAllTime;        	
			analysis.MdLeaveBedAllTime = MdLeaveBedAllTime;        	
			analysis.MdHeartRateMax = MdHeartRateMax;        	
			analysis.MdBreathRateMax = MdBreathRateMax;        	
			analysis.MdHeartRateMin = MdHeartRateMin;        	
			analysis.MdBreathRateMin = MdBreathRateMin;        	
			analysis.MdHeartRateHigthAllTime = MdHeartRateHigthAllTime;        	
			analysis.MdHeartRateLowAllTime = MdHeartRateLowAllTime;        	
			analysis.MdBreathRateHigthAllTime = MdBreathRateHigthAllTime;        	
			analysis.MdBreathRateLowAllTime = MdBreathRateLowAllTime;        	
			analysis.MdAverHeartRate = MdAverHeartRate;        	
			analysis.MdAverBreathRate = MdAverBreathRate;        	
            return analysis;
        }
		// From here the record has at least 180 samples.
		final int instrlength = mdOrgBreathRateAry.length;
		int fall_asleep_time_all_cnt=0;
		
		short btLeave[], btTurnOver[], btTurnOverWake[], btBodyMoveTurnOver[], btRate[], btBodyMove[];
    	int FallSleepPlot = 0;
    	
    	int	wake_cycle_cnt_little = 0, wake_cycle_cnt_little_1 = 0, wake_cycle_cnt_little_2 = 0;
    	int wake_cycle_cnt_big = 0, wake_cycle_cnt_big_1 = 0, wake_cycle_cnt_big_2 = 0;
    		
    	int body_move_turn_over_all_cnt = 0, body_move_turn_over_all_cnt_1 = 0, body_move_turn_over_all_cnt_2 = 0;
    	int body_move_turn_over_all_cnt_plus_1 = 0, body_move_turn_over_all_cnt_plus_2 = 0;
    	// This local, not the static field of the same name, holds the number of samples cut from
    	// the end of the record.
    	int LEAVE_OUT_TIME = 0;
    	// The per-sample arrays first hold the whole record; the statistics loop later compacts
    	// them so that index 0 is the fall-asleep sample.
    	btRate = MyMallocShort(instrlength);

		int	cur_status = 0;
		
    	btBodyMoveTurnOver = MyMallocShort(instrlength);
    	btBodyMove = MyMallocShort(instrlength);
    	btLeave = MyMallocShort(instrlength);
    	btTurnOver = MyMallocShort(instrlength);
    	btTurnOverWake = MyMallocShort(instrlength);
    	
    	// start_time plus timezone, both in seconds, is read in GMT so that hour and minute give
    	// the local start time; a sum of 84600 gives 23:30.
    	Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		cl.clear();
		cl.setTimeInMillis((start_time + timezone) * 1000);
		int hour=cl.get(Calendar.HOUR_OF_DAY);
		int min=cl.get(Calendar.MINUTE);
		
		
		// Event values are split by code: btBodyMoveTurnOver holds codes 4 and 6, btBodyMove code
		// 4 and btTurnOver code 6. btLeave is 1 for code 5, and btTurnOverWake weights turn-overs
		// twice, so a turn-over value of 3 adds 6.
		for (i = 0; i < instrlength; i ++) {
    		if (mdOrgStatus[i] < 0x40) {
    			cur_status = mdOrgStatus[i] & 7;
    		} else  {
    			cur_status = 0;
    		}
    		btBodyMoveTurnOver[i] =  (( cur_status==4)||( cur_status==6 )) ? mdOrgValue[i] : 0;
    		btBodyMove[i] =  (( cur_status==4)) ? mdOrgValue[i] : 0;
    		btLeave[i] =  (short) ((( cur_status==5)) ? 1 : 0);
    		btTurnOverWake[i]=0;btTurnOver[i] =  (( cur_status==6)) ? mdOrgValue[i] : 0;
    		if  (( cur_status==4)) btTurnOverWake[i] = mdOrgValue[i];
    		else if   (( cur_status==6)) btTurnOverWake[i] = (short) (mdOrgValue[i]*2);
    		
    	}
    	
    	
    	// First pass: the mean over the whole record sets the raised-heart-rate threshold.
    	float AvgHeartRate_f = get_avg_array(0,mdOrgHeartRateAry.length,mdOrgHeartRateAry);
    	FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove,btLeave,mdOrgHeartRateAry,AvgHeartRate_f);
    	

		// bit 3 in most of the first hour marks data carrying the sleep-aid-off flag (bit 5)
		int dataver_cnt=0;
		for (i = 1; i <= 60;i++)	{
			cur_status=mdOrgStatus[i-1]&8;
			if (cur_status==8)
				dataver_cnt++;
		}

		int TimeLeave=0;
    	if (dataver_cnt>=55) {
            for (i = 1; i <= instrlength;i++)	{
				cur_status=mdOrgStatus[i-1]&0x20;

				if  ((cur_status==0x20)) {TimeLeave = i;
                    break;
                }
			}
            // The flag is used only if TimeLeave is at least 16 and either at most 60 or at least
            // 180 samples before the end. TimeLeave is 1-based, so a flag on sample 39 gives
            // TimeLeave 40 and FallSleepPlot 25; with no flag it stays 0 and fails.
            if ((TimeLeave>=FALL_ASLLEP_TIME+1)&&((TimeLeave<=instrlength-180)||(TimeLeave<=60)))
            {
                FallSleepPlot = TimeLeave - FALL_ASLLEP_TIME;
            }
    	}
		// At least 5 samples are kept before sleep.
		if (FallSleepPlot<5) FallSleepPlot=5;
    	
    	
    	
    	// get_wake_up_plot returns at least 5.
    	LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove,btLeave,mdOrgHeartRateAry,FallSleepPlot,AvgHeartRate_f);
    	if (LEAVE_OUT_TIME < 0) {
    		analysis = null;
    	}
    	else {
    	    // Second pass: the mean is taken only over the span found first, from FallSleepPlot to
    	    // length − LEAVE_OUT_TIME, and the fall-asleep search, flag check and wake-up search
    	    // run again with it.
    	    AvgHeartRate_f = get_avg_array(FallSleepPlot,mdOrgHeartRateAry.length-LEAVE_OUT_TIME,mdOrgHeartRateAry);
        	FallSleepPlot = get_fall_sleep_plot(btTurnOver, btBodyMove,btLeave,mdOrgHeartRateAry,AvgHeartRate_f);
    		
			dataver_cnt=0;
			for (i = 1; i <= 60;i++) {
				cur_status=mdOrgStatus[i-1]&8;
				
				if (cur_status==8)
					dataver_cnt++;
			}
			
			TimeLeave=0;
			if (dataver_cnt>=55) {
	            for (i = 1; i <= instrlength;i++) {
					cur_status=mdOrgStatus[i-1]&0x20;

					if  ((cur_status==0x20)) {TimeLeave = i;
	                    break;
	                }
				}
	            if ((TimeLeave>=FALL_ASLLEP_TIME+1)&&((TimeLeave<=instrlength-180)||(TimeLeave<=60)))
	            {
	                FallSleepPlot = TimeLeave - FALL_ASLLEP_TIME;
	            }
	    	}
			if (FallSleepPlot<5) FallSleepPlot=5;
        
        	LEAVE_OUT_TIME = get_wake_up_plot(btTurnOver, btBodyMove,btLeave,mdOrgHeartRateAry,FallSleepPlot,AvgHeartRate_f);
        	
        	if (LEAVE_OUT_TIME < 0) {
        		return null;
        	}
        	
        	// Latency for the score is the final fall-asleep index, counted from the first sample.
        	fall_asleep_time_all_cnt=FallSleepPlot;
        	
       		
       		int tmp_ret = FallSleepPlot;
       		int last_status = -1;
       		int cur_status1 = 0;
        	int LastLeaveBedIndex = 0;
    		int AverbreathRateSum = 0;
    		int AverHeartRateSum = 0;
    		int AverbreathRateCnt = 0;
    		int AverHeartRateCnt = 0;
       	int AverHeartRate = 0;
       	int AverBreathRate = 0;
       	int heart_high_all_cnt = 0;
    		int heart_low_all_cnt = 0;
    		int breath_high_all_cnt = 0;
    		int breath_low_all_cnt = 0;
    		int breath_stop_all_cnt = 0;
    		int heart_stop_all_cnt = 0;
       	int leave_bed_cnt = 0;
    		int trun_ove_all_cnt = 0;
       	int body_move_all_cnt = 0;
    		int n = 0;
       	int BreathStopAllTime = 0;
    		int HeartStopAllTime = 0;
    		int LeaveBedAllTime = 0;
    		// Maximums and minimums start from the fall-asleep sample, which the loop below also
    		// visits.
    		int HeartRateMax = mdOrgHeartRateAry[FallSleepPlot];
    		int BreathRateMax = mdOrgBreathRateAry[FallSleepPlot];
    		int HeartRateMin = mdOrgHeartRateAry[FallSleepPlot];
    		int BreathRateMin = mdOrgBreathRateAry[FallSleepPlot];

			// no usable sleep span: everything counts as awake
			if ((LEAVE_OUT_TIME+FallSleepPlot) >= (instrlength-PLOT_10MIN)) {
    			analysis.SleepStages = MyMallocByte(instrlength);
    			
        		for (i = 0; i < instrlength;i++)
        			 analysis.SleepStages[i] = WAKE;
        		
        		// Here averages divide by the full length and include zero rates, while minimums
        		// skip zeros and stay 200 if every rate is 0.
        		int sum_1 = 0;
        		for (i = 0; i < instrlength;i++)
        			sum_1 += mdOrgBreathRateAry[i];
        		analysis.MdAverBreathRate = (short) ((float)sum_1 /  instrlength + 0.5);
        		sum_1 = 0;
        		for (i = 0; i < instrlength;i++)
        			sum_1 += mdOrgHeartRateAry[i];
        		analysis.MdAverHeartRate =  (short) ((float)sum_1 /  instrlength + 0.5);
        			
        		int max_heart = 0;
        		int min_heart = 200;
        		int max_breath = 0;
        		int min_breath = 200;
        		for (i = 0; i < instrlength;i++) {
        			if (mdOrgHeartRateAry[i] > max_heart) {
        				max_heart = mdOrgHeartRateAry[i];
        			}
        			if (mdOrgBreathRateAry[i] > max_breath) {
        				max_breath = mdOrgBreathRateAry[i];
        			}
        			if ((mdOrgHeartRateAry[i] < min_heart) && (mdOrgHeartRateAry[i] != 0)) {
        				min_heart = mdOrgHeartRateAry[i];
        			}
        			if ((mdOrgBreathRateAry[i] < min_breath) && (mdOrgBreathRateAry[i] != 0)) {
        				min_breath = mdOrgBreathRateAry[i];
        			}
        		}
        		analysis.MdHeartRateMax = (short) max_heart;
        		analysis.MdBreathRateMax = (short) max_breath;
        		analysis.MdHeartRateMin = (short) min_heart;
        		analysis.MdBreathRateMin = (short) min_breath;
        		
        		
            	// The score parts and QualityScale are set to fixed values, and every sample
            	// counts as wake.
            	analysis.MdFallasleepTime = (short) FallSleepPlot;
            	analysis.MdWakeUpTime = (short) LEAVE_OUT_TIME;
            	analysis.md_perc_deep_decrease_scale = 0;
            	analysis.md_perc_effective_sleep_decrease_scale = 20;
            	analysis.md_sleep_time_decrease_scale = 75;
            	analysis.MdWakeSleepPerc=100;
            	analysis.MdWakeAllTime=(short) instrlength;
            	analysis.QualityScale = 5;
    			return analysis;
    		}
        	last_status=-1;
        	cur_status1=0;
        	LastLeaveBedIndex = 0;
        	
        	int mdIndexX = 0, mdIndexBX = 0, mdIndexX0 = 0, mdIndexX1 = 0, mdIndexX2 = 0, mdIndexX3 = 0;
    			
        	// collect statistics over the sleep span and compact the per-sample arrays to its start
        	while (tmp_ret < instrlength-LEAVE_OUT_TIME) {
    			// Samples up to FallSleepPlot + 330 add to the first window, and later ones up to
    			// + 480 add to the second. The plus sums weight turn-overs twice, so 3 movements
    			// and 2 turn-overs give 5 and 7.
    			if (tmp_ret <= FallSleepPlot + OFFSET_5_5&&(tmp_ret < instrlength-LEAVE_OUT_TIME)) {
    				body_move_turn_over_all_cnt_1 += btBodyMove[tmp_ret] + btTurnOver[tmp_ret];
    				body_move_turn_over_all_cnt_plus_1 += btBodyMove[tmp_ret] + btTurnOver[tmp_ret]*2;
    			}
    			if (	(tmp_ret > FallSleepPlot + OFFSET_5_5)&&
    					(tmp_ret <= FallSleepPlot + OFFSET_8)&&
    					(tmp_ret < instrlength-LEAVE_OUT_TIME)) {
    				body_move_turn_over_all_cnt_2 += btBodyMove[tmp_ret] + btTurnOver[tmp_ret];
    				body_move_turn_over_all_cnt_plus_2 += btBodyMove[tmp_ret] + btTurnOver[tmp_ret]*2;
    			}
    					
    			if (mdOrgStatus[tmp_ret] < 0x40) {
        				cur_status1 = mdOrgStatus[tmp_ret] & 7;
        		} else  {
        				cur_status1 = 0;
        		}
        		
        		body_move_turn_over_all_cnt += (btBodyMove[tmp_ret] + btTurnOver[tmp_ret]);
        		trun_ove_all_cnt += ((cur_status1 == 6) ? mdOrgValue[tmp_ret] : 0);
        		body_move_all_cnt += ((cur_status1 == 4) ? mdOrgValue[tmp_ret] : 0);
        		
        		if (cur_status1 == 2) {
        			BreathStopAllTime += mdOrgValue[tmp_ret];
    				if (last_status != 2) {
        					breath_stop_all_cnt++;
    				}
    			}
        				
    			if (cur_status1 == 3) {
    				HeartStopAllTime += mdOrgValue[tmp_ret];
    				if (last_status != 3) {
        					heart_stop_all_cnt++;
    				}
    			}
        				
    			if (cur_status1 == 5) {
    				LeaveBedAllTime += mdOrgValue[tmp_ret];
    				if (last_status != 5) {
        					if  ((tmp_ret - LastLeaveBedIndex) > 4) {
            					leave_bed_cnt++;
        					}
    				}
    				LastLeaveBedIndex = tmp_ret;
    			}
        				
        		
        		if (	(cur_status1 != 2)&&
        				(cur_status1 != 5)) {
        				AverbreathRateSum += mdOrgBreathRateAry[tmp_ret];
        				AverbreathRateCnt++;
        		}
        				
        		if (	(cur_status1 != 3)&&
        				(cur_status1 != 5)) {
        				AverHeartRateSum += mdOrgHeartRateAry[tmp_ret];
        				AverHeartRateCnt++;
        		}
        			
        		last_status = cur_status1;
        		
                if (mdOrgHeartRateAry[tmp_ret] > HeartRateMax) {
                    HeartRateMax = mdOrgHeartRateAry[tmp_ret];
                }

                if (mdOrgBreathRateAry[tmp_ret] > BreathRateMax) {
                    BreathRateMax = mdOrgBreathRateAry[tmp_ret];
                }

                if  ((cur_status1 != 3)&&
                	 (cur_status1 != 5)&&	(mdOrgHeartRateAry[tmp_ret] < HeartRateMin)) {
                    HeartRateMin = mdOrgHeartRateAry[tmp_ret];
                }

                if  ((cur_status1 != 2)&&
                	 (cur_status1 != 5)&&	(mdOrgBreathRateAry[tmp_ret] < BreathRateMin)) {
                	BreathRateMin = mdOrgBreathRateAry[tmp_ret];
                }

                if (sex == 1) {
                    if ((mdOrgHeartRateAry[tmp_ret] & 0xff) > HEART_HIGHT_MALE_MAX) {
                        heart_high_all_cnt++;
                    }
                } else {
                    
                    if ((mdOrgHeartRateAry[tmp_ret] & 0xff) > HEART_HIGHT_FEMALE_MAX) {
                        heart_high_all_cnt++;
                    }
                }

                // Low-rate counts skip bed-exit samples through btLeave, which still holds its
                // original value at tmp_ret because compaction writes only to lower indexes.
                if (sex == 1) {
                    if ((	(mdOrgHeartRateAry[tmp_ret] & 0xff) < HEART_LOW_MALE_MIN)&&
                    		(btLeave[tmp_ret] !=1)
                    		) {
                        heart_low_all_cnt++;
                    }
                } else {
                    
                    if ((	(mdOrgHeartRateAry[tmp_ret] & 0xff) < HEART_LOW_FEMALE_MIN)&&
                    		(btLeave[tmp_ret] !=1)
                    		) {
                        heart_low_all_cnt++;
                    }
                }

                if (sex == 1) {
                    if ((mdOrgBreathRateAry[tmp_ret] & 0xff) > BREATH_HIGHT_MALE_MAX) {
                        breath_high_all_cnt++;
                    }
                } else {
                    
                    if ((mdOrgBreathRateAry[tmp_ret] & 0xff) > BREATH_HIGHT_FEMALE_MAX) {
                        breath_high_all_cnt++;
                    }
                }

                if (sex == 1) {
                    if ((	(mdOrgBreathRateAry[tmp_ret] & 0xff) < BREATH_LOW_MALE_MIN)&&
                    		(btLeave[tmp_ret] !=1)
                    		) {
                        breath_low_all_cnt++;
                    }
                } else {
                    
                    if ((	(mdOrgBreathRateAry[tmp_ret] & 0xff) < BREATH_LOW_FEMALE_MIN)&&
                    		(btLeave[tmp_ret] !=1)
                    		) {
                        breath_low_all_cnt++;
                    }
                }

                // Compaction happens in place. Each write goes to tmp_ret − FallSleepPlot, which
                // is below tmp_ret because FallSleepPlot is at least 5, so no unread sample is
                // overwritten. Afterwards the first mdIndexX entries hold the span and the rest
                // keep their old values.
                btRate[mdIndexX++] = mdOrgHeartRateAry[tmp_ret];
                btBodyMoveTurnOver[mdIndexBX++] = btBodyMoveTurnOver[tmp_ret];

                btBodyMove[mdIndexX0++] = btBodyMove[tmp_ret];
                btLeave[mdIndexX1++] = btLeave[tmp_ret];
                btTurnOver[mdIndexX2++] = btTurnOver[tmp_ret];
                btTurnOverWake[mdIndexX3++] = btTurnOverWake[tmp_ret];
    		
	    		// tmp_ret stops before instrlength − LEAVE_OUT_TIME, so that sample is left out
	    		// here, although the stage expansion below includes it.
	    		tmp_ret++;
    		}
        	
        	
	    	if (AverbreathRateCnt > 0) {
	    		AverBreathRate = (int) (((float)AverbreathRateSum / AverbreathRateCnt) + 0.5);
	    	}
	    	if (AverHeartRateCnt > 0) {
	    		AverHeartRate = (int) (((float)AverHeartRateSum / AverHeartRateCnt) + 0.5);
	    	}
	    	
	    	// movement totals per 20-sample block
	    	n = mdIndexX / PLOT_10MIN;
	    	// The remainder joins the last block: 425 span samples give n = 21 and n_res = 5, so
	    	// block 20 covers 25 samples. n is at least 1 because spans of 20 or fewer returned
	    	// above.
	    	int n_res = mdIndexX % PLOT_10MIN;
	    	int cnt_move = 0;
			int sum_cnt_move = 0;
			int cnt = 0;
			float sum_hrt=0.0f;
			short cnt_move_val[] = MyMallocShort(n);
			short sv_hrt_array[] = MyMallocShort(n);
			int intcnt_move=0;
			int ii=0;
			int j;
			for (i = 0; i < n; i++) {
			
				if (i < (n - 1)) {
					for (ii = i * PLOT_10MIN; (ii < i * PLOT_10MIN + PLOT_10MIN) && (ii < instrlength);
							ii++) {
						if (btBodyMoveTurnOver[ii] > ((byte) 0)) {
							cnt_move += btBodyMoveTurnOver[ii];
						}
						sum_hrt+=btRate[ii];
					}
				} else {
					for (ii = i * PLOT_10MIN; (ii < i * PLOT_10MIN + PLOT_10MIN + n_res) && (ii < instrlength);
							ii++) {
						if (btBodyMoveTurnOver[ii] > ((byte) 0)) {
							cnt_move += btBodyMoveTurnOver[ii];
						}
						sum_hrt+=btRate[ii];
					}
				}

				// Block totals keep only their low 8 bits, and sv_hrt_array divides each
				// heart-rate sum by 20 even for a longer last block.
				intcnt_move=cnt_move & 0xff;
				cnt_move_val[i] = (short) intcnt_move;
				// cnt counts the blocks with any movement.
				if (cnt_move_val[i] != 0)
				cnt++;
				sum_cnt_move += cnt_move;
				cnt_move = 0;
				
				sv_hrt_array[i]=(short) (sum_hrt/20.0f+0.5);
				sum_hrt=0;
			}
			if (cnt>0) {
				int body_move_average=(int) ((float)sum_cnt_move/cnt+0.5);
			}
			
			 final short imoveTmp[] = MyMallocShort(n);
			 final short tmp_cnt_move_val[] =Arrays.copyOf(cnt_move_val,n);
			 // tmp_cnt_move_val is an ascending copy. The loops below take values from the top and
			 // stop before index 0, so at most n − 1 values are taken, and none when n is 1.
			 Arrays.sort(tmp_cnt_move_val);

			 // the largest block values (6 for short nights, 10 otherwise)
			 final short max_move_val_array[] = MyMallocShort(100);
			 int max_move_val=0;
			 short moveTmp;
			 int Tmpix=0;
			 if (n<=10) {
				 for (i = n-1; i > 0; i--) {
					moveTmp=tmp_cnt_move_val[i];
					max_move_val_array[max_move_val]=moveTmp;
					 max_move_val++;
					 
					 if (max_move_val==6) {
						break;						
					 }
				 }
			 } else {
				 for (i = n-1; i > 0; i--) {
						moveTmp=tmp_cnt_move_val[i];
						max_move_val_array[max_move_val]=moveTmp;
						 max_move_val++;
						 
						 if (max_move_val==10) {
						 
							break;						
						 }
					 }
			 }
			 
			 // The chosen values may repeat, and the next loop marks every block equal to any of
			 // them, so ties can mark more blocks than 6 or 10.
			 Arrays.sort(max_move_val_array,0,max_move_val);
			 
			 			 
			 // blocks holding one of the largest values mark REM positions
			 short Move_Max_Array[]  =MyMallocShort(100);
			int move_max_cnt=0;
			int max_val_flag=0;
			// Move_Max_Array collects the marked block indexes in ascending order.
			for (i = 0; i < n; i++){
				max_val_flag=0;
				for (Tmpix = 0; Tmpix < max_move_val; Tmpix++){
					if (	(cnt_move_val[i]==max_move_val_array[Tmpix])) {
						max_val_flag=1;break;
					}
				}
				if (max_val_flag==1)	{
					moveTmp=(short) (i & 0xff);
					Move_Max_Array[move_max_cnt++]=moveTmp;
				}
			}
			
			// drop positions closer together than a minimal sleep cycle
			for (i = 0; (i < move_max_cnt-1) && (i < 100)&&(i>=0);i++) {
				// A gap of 1 to 3 blocks (under 80 samples) is too short. Before the last pair,
				// this turns 3, 5, 12 into 3, 12. In the last pair the earlier position takes the
				// later value, so 3, 12, 14 become 3, 14, and i = 0 resumes the scan at the second
				// pair.
				if ((i+1<move_max_cnt-1)&&(i+1<100))
				{
					if ((((Move_Max_Array[i+1]-Move_Max_Array[i])*20 < SLEEP_CYCLE_MIN_TIME) && ((Move_Max_Array[i+1]-Move_Max_Array[i])>0)))
						{
							for (Tmpix = i+1; (Tmpix<move_max_cnt); Tmpix++)
									Move_Max_Array[Tmpix] = Move_Max_Array[Tmpix+1];
								// The later position is removed. Since i is reset to -1 and then
								// incremented, the scan resumes at the first pair.
								i=-1;
								move_max_cnt--;
						}
				}
				else {
					if ( (((Move_Max_Array[i+1]-Move_Max_Array[i])*20 < SLEEP_CYCLE_MIN_TIME) && ((Move_Max_Array[i+1]-Move_Max_Array[i])>0)) )
						{
							Move_Max_Array[i] = Move_Max_Array[i+1];
							i=0;
							move_max_cnt--;
						}
				}
				
				
			}
			
			// The last block becomes an extra REM position when it lies at least 4 blocks after
			// the last position kept.
			if ((move_max_cnt>=1) && (((n - 1) - Move_Max_Array[move_max_cnt-1])*20 >= SLEEP_CYCLE_MIN_TIME) ) {
				Move_Max_Array[move_max_cnt]=(short) ((n-1) & 0xff);
				move_max_cnt++;
			}

			// quiet blocks between the REM positions are deep sleep
			short deep_sleep_idx[] = MyMallocShort(100);
			int t_idx = 0;
			// Blocks before the first REM position count as deep when they hold at most 2
			// movements, but only if that position is block 4 or later.
			if (Move_Max_Array[0]*20 >= SLEEP_CYCLE_MIN_TIME) {
				int start_idx = 0;
				int end_idx = Move_Max_Array[0];
				for (j = start_idx; j < end_idx; j++){
					if (((cnt_move_val[j]) <= 2) && (t_idx < 100) ) {
						deep_sleep_idx[t_idx++] = (short) (j & 0xff);
					}
				}

			}

			// Between consecutive REM positions the start block is included and the end block
			// excluded; deep indexes come out ascending and stop at 100.
			for (i = 0; (i < move_max_cnt-1) && (i < 100); i++){
				int start_idx = Move_Max_Array[i];
				int end_idx = Move_Max_Array[i+1];
				for (j = start_idx; j < end_idx; j++){
					// Blocks whose start lies within 330 of the fall-asleep point accept at most 2
					// movements, and later blocks accept at most 1.
					if (j*20 <= 330.0) {
						if (((cnt_move_val[j]) <= 2) && (t_idx < 100) ) {
							deep_sleep_idx[t_idx++] = (short) (j & 0xff);
						}
					} else {
						if (((cnt_move_val[j]) <= 1) && (t_idx < 100) ) {
							deep_sleep_idx[t_idx++] = (short) (j & 0xff);
						}
					}
				}
			}
			// Two cursors walk the ascending REM and deep lists alongside the blocks. A block on
			// both lists is REM and advances both cursors, and a cursor that reaches its list's
			// count returns to 0.
			short sleep_val[] = MyMallocShort(n);
			int mix = 0;
			int tix = 0;
			for (i = 0; i < n; i++) {
				if ((mix < 100) && (i == Move_Max_Array[mix] )) {
					sleep_val[i] = REM;
					mix++;
					if (mix == move_max_cnt)mix = 0;
					if ((tix < 100) && (i==deep_sleep_idx[tix])) {
						tix++;

					}
				} else 	if ((tix < 100)&& (i==deep_sleep_idx[tix]) ){
					sleep_val[i] = DEEP;
					tix++;
					if (tix == t_idx)tix = 0;
				} else {
					if  (	(mix < 100)&&(i == Move_Max_Array[mix] )& (
							(i == 0) || (			(i == n - 1)		)
							)) {
						sleep_val[i] = WAKE;
					}
					else {
						sleep_val[i] = LIGHT;
					}
				}
			}
			
			// blocks containing a leave-bed period: block index, offset inside the block and length
			int leaveflag = 0;
			int leave_offset = 0;
			int leavecnt = 0;
			int leave_start = 0;
			int data_ret = 0;
		
			int leave_index = 0;
			short leave_val_index[] = MyMallocShort(100);
			short leave_val_index_offset[] = MyMallocShort(100);
			int leave_val_index_cnt[] = MyMallocInt(100);
			int leave_val_all_offset[] = MyMallocInt(100);
			
			// For each block, the first and last bed-exit sample give the offset in the block and
			// a length that includes any in-bed gap between them. Indexes here are span indexes,
			// so exits at 65 and 70 in block 3 give offset 5 and length 6.
			for (i = 0; i < n; i++) {
				
				leave_start = 0;
				data_ret = 0;
				if (i < n - 1){
					for (j = i * PLOT_10MIN; (j < i * PLOT_10MIN + PLOT_10MIN) && (j < instrlength); j++)
					{
						if (
							(btLeave[j] > ((byte) 0)))
						{
							leaveflag = 1;
							leave_offset = (j % 20);
							leave_start = j;
							break;
						}
					}
					
					if (leaveflag == 1)
					{
						for (j = i * PLOT_10MIN + PLOT_10MIN - 1; j >= i * PLOT_10MIN && j < instrlength; j--)
						{
							if (btLeave[j] > ((byte) 0))
							{
								data_ret = j;
								break;
							}
						}
						leavecnt = data_ret - leave_start + 1;
					}
				}else {	for (j = i * PLOT_10MIN; (j < i * PLOT_10MIN + PLOT_10MIN + n_res) && (j < instrlength); j++)
					{
						if (
							(btLeave[j] > ((byte) 0)))
						{
							leaveflag = 1;
							// In the longer last block, an exit past its first 20 samples gets
							// offset 20 + j % 20, which is 22 for the 23rd sample.
							leave_offset = (j % 20) + ((j >= i * PLOT_10MIN + PLOT_10MIN) ? PLOT_10MIN : 0);
							leave_start = j;
							break;
						}
					}
					
					if (leaveflag == 1)
					{
						for (j = i * PLOT_10MIN + PLOT_10MIN + n_res - 1; j >= i * PLOT_10MIN && j < instrlength; j--)
						{
							if (
								(btLeave[j] > ((byte) 0)))
							{
								data_ret = j;
								break;
							}
						}
						
						leavecnt = data_ret - leave_start + 1;

					}

				}
									
				
				// Up to 100 exit blocks are recorded, each with block index, offset, length and
				// offset from the span start.
				if ((leaveflag == 1) && (leave_index < 100))
				{
					leave_val_index[leave_index] = (short) (i & 0xff);
					leave_val_index_offset[leave_index] = (short) (leave_offset & 0xff);
					leave_val_index_cnt[leave_index] = leavecnt;
					leave_val_all_offset[leave_index] = (i * PLOT_10MIN + leave_offset);
					leave_index++;
				}
				leaveflag = 0;
				leave_offset = 0;
				
			}
			

			
			// Exit blocks become WAKE whatever stage they had.
			for (i = 0; (i < leave_index)&&(i<100); i++) {
					sleep_val[leave_val_index[i]] = WAKE;
			}

				// The big wake-up threshold rises with total weighted movement (turn-overs counted
				// twice): up to 150 keeps 12, 151 to 200 gives 20, and above 200 gives 30.
				int big_wakeup_th=12;
				if (((trun_ove_all_cnt * 2 + body_move_all_cnt) > 150) && ((trun_ove_all_cnt * 2 + body_move_all_cnt) <= 200)) {
					big_wakeup_th = 20;
				} else if ((trun_ove_all_cnt * 2 + body_move_all_cnt) > 200) {
					big_wakeup_th = 30;
				}

				// weighted movement per 15-sample block for wake-up detection
				int n_w = mdIndexX2 / WAKE_SLEEP_SCALE_INDEX;
				int cnt_over = 0;
				short cnt_over_val[] = MyMallocShort(n_w);
				for (i = 0; i < n_w; i++) {
					for (ii = i * WAKE_SLEEP_SCALE_INDEX; (ii < i * WAKE_SLEEP_SCALE_INDEX + WAKE_SLEEP_SCALE_INDEX) && (ii < instrlength); ii++) {
						if (btTurnOverWake[ii] > 0) {
							cnt_over += btTurnOverWake[ii];
						}
					}
					cnt_over_val[i] = (short) (cnt_over & 0xff);
					cnt_over = 0;
				}

				short wake_cycle_1[] = MyMallocShort(100);
				short wake_cycle_2[] = MyMallocShort(100);
				int little_pos = 0;
				int big_pos = 0;
				int pos_val_cnt = 0;
				int large_scale = 0;
				// last block found by the sliding window check, and last block found directly
				int last_offset = -2;
				int last_offset_t = -2;
				

				// The last block is not tested. Blocks mapped from the current exit block are
				// skipped: exit block 3 covers samples 60..79, which gives 15-sample blocks 4 and
				// 5, and reaching block 5 moves the cursor to the next exit block.
				for (i = 0; i < n_w-1; i++){
					int pos_val_offset = 0;
					int pos_val_offset_end = 0;
					if (pos_val_cnt < 100){
						pos_val_offset = leave_val_index[pos_val_cnt] * PLOT_10MIN / WAKE_SLEEP_SCALE_INDEX;
						pos_val_offset_end = (leave_val_index[pos_val_cnt] * PLOT_10MIN) / WAKE_SLEEP_SCALE_INDEX + 1;
					}
					if (
						(pos_val_cnt < leave_index) &&
						(i >= pos_val_offset) 
					&& (i <= pos_val_offset_end)) { 
						if (i == pos_val_offset_end)
						{
							pos_val_cnt++;
						}
					} else {
						large_scale = 1;
						// A block total of 8 to 11 is a small wake-up, and one at or above
						// big_wakeup_th is a big one; totals from 12 to just below the threshold
						// are neither. A hit counts only when the previous direct hit is more than
						// one block back and the previous block was not a window hit, so blocks 7,
						// 8 and 9 each at 9 count once.
						if ((cnt_over_val[i] >= 8) && (cnt_over_val[i] < 12) && (little_pos < 100)) {
							if (((i-last_offset_t) > 1) && (i-1!=last_offset)) {
								wake_cycle_cnt_little++;
								wake_cycle_1[little_pos++] = (short) (i & 0xff);
							}
							
							last_offset_t = i;
							large_scale = 0;
						}
						
						else if ((cnt_over_val[i] >= big_wakeup_th) && (big_pos < 100)) {
							if (((i-last_offset_t) > 1) && (i-1!=last_offset)) {
								wake_cycle_cnt_big++;
								wake_cycle_2[big_pos++] = (short) (i & 0xff);
							}
							
							last_offset_t = i;
							large_scale = 0;
						}
						
						// A block that is not a direct hit but totals at least 8 with the next
						// block is tested with sliding windows. Each of the 15 start positions in
						// the block sums 16 samples, start and end included, and the largest sum
						// decides small or big.
						if (
							(i > 0) && (large_scale ==1)
							&& ((i - 1) != last_offset)
							&& ((i + 1) < n_w)
							&& ((i + 1) != pos_val_offset)
							&& ((i + 1) != pos_val_offset_end)  
							&& ((cnt_over_val[i]) + (cnt_over_val[i + 1]) >= 8)
							) {
								int cnt_turnOverWake = 0;
								int cnt_turnOverWake_max = 0;
								for (ii = 0; ii < 15; ii++)
								{
									cnt_turnOverWake = 0;
									int offset_i = i * 15 + ii ;
									int offset_j = offset_i + 15;
									for (j = offset_i; (j <= offset_j) && (j < instrlength); j++)
									{
										cnt_turnOverWake = cnt_turnOverWake + btTurnOverWake[j];
									}
									if (cnt_turnOverWake > cnt_turnOverWake_max)
									{
										cnt_turnOverWake_max = cnt_turnOverWake;
									}
								}
								if ((cnt_turnOverWake_max >= 8) && (cnt_turnOverWake_max < 12) && (little_pos < 100))
								{
									wake_cycle_1[little_pos++] = (short) (i & 0xff);
									wake_cycle_cnt_little++;
									last_offset = i;
								}
								else if ((cnt_turnOverWake_max >= big_wakeup_th) && (big_pos < 100))
								{
									wake_cycle_2[big_pos++] = (short) (i & 0xff);
									wake_cycle_cnt_big++;
									last_offset = i;
								}
						}
					}
				}
				// A block's start within the span is compared with 330
				// and 480. Wake-ups beyond 480 count in neither window. For example, block 22
				// (at 330) falls in window one and block 23 (at 345) in window two.
				for (i = 0; (i < little_pos)&&(i<100); i++)
				{
						if ((wake_cycle_1[i] * WAKE_SLEEP_SCALE_INDEX) <= OFFSET_5_5)
						{
							wake_cycle_cnt_little_1++;
						}
						else  if ((wake_cycle_1[i] * WAKE_SLEEP_SCALE_INDEX) > OFFSET_5_5
							&& ((wake_cycle_1[i] * WAKE_SLEEP_SCALE_INDEX) <=OFFSET_8)) {
							wake_cycle_cnt_little_2++;
						}
					}

				for (i = 0; (i < big_pos)&&(i<100); i++){
						if  ((wake_cycle_2[i] * WAKE_SLEEP_SCALE_INDEX) <= OFFSET_5_5)	{
							wake_cycle_cnt_big_1++;
						}
						else  if	(((wake_cycle_2[i] * WAKE_SLEEP_SCALE_INDEX) > OFFSET_5_5)
							&& ((wake_cycle_2[i] * WAKE_SLEEP_SCALE_INDEX) <= OFFSET_8))	 {
							wake_cycle_cnt_big_2++;
						}
					}
				
				// expand the block stages to per-sample stages
				int ret_pos = 0;
				int pos_cnt_1 = 0;
				
    			analysis.SleepStages = MyMallocByte(instrlength);
    			
				// Samples FallSleepPlot through instrlength-LEAVE_OUT_TIME inclusive take 20
				// samples per block value. After n*20 samples ret_pos stays at n-1, so the rest of
				// the span keeps the stage of the last block.
				for (i = 0; i < instrlength; i ++) 
				{
					if ((i >= FallSleepPlot)&&(i <= instrlength-LEAVE_OUT_TIME)){ 
							if (ret_pos < n) {
								analysis.SleepStages[i] = (byte) sleep_val[ret_pos];
								pos_cnt_1++;
								if (pos_cnt_1 == SLEEP_SCALE_INDEX) {
									pos_cnt_1 = 0;
									ret_pos++;
									if (ret_pos == n)
										ret_pos = n - 1;
								}
							} else {
								analysis.SleepStages[i] = LIGHT;
							}
						} else {
							analysis.SleepStages[i] = WAKE;
						}
					}
					
				// If the first span sample is DEEP, it and the next 4 become LIGHT; if the end
				// sample is DEEP, it and the 5 before it become LIGHT.
				if (analysis.SleepStages[FallSleepPlot] == DEEP) {
					for (i = FallSleepPlot; i < FallSleepPlot + 5; i ++)	{
						analysis.SleepStages[i] = LIGHT;
					}
				}
				if (analysis.SleepStages[instrlength - LEAVE_OUT_TIME] == DEEP) {
					for (i = instrlength - LEAVE_OUT_TIME - 5; i <= instrlength - LEAVE_OUT_TIME; i ++) {
						analysis.SleepStages[i] = LIGHT;
					}
				}

				int big_pos_copy = big_pos;
				int pos_array_copy[] = MyMallocInt(100);
				for (i = 0; (i < big_pos_copy)&&(i<100); i++){
					pos_array_copy[i] = wake_cycle_2[i];
				}

				// A big wake-up in block 0 is taken off the count and is not marked below.
				if (big_pos_copy > 0) {
					if (pos_array_copy[0] == 0) {
						wake_cycle_cnt_big--;
					}
				}
				
				// mark each big wake-up as 10 awake samples
				int start_idx = 0,end_idx = 0;
				int tmp_end_idx = 0;

				for (i = 0; (i < big_pos_copy)&&(i<100); i++) {
					
					// Block indexes become record indexes: block 6 with FallSleepPlot 40 starts at
					// 130 and marks 130..139. A wake-up starting within 10 samples of the previous
					// marked end is skipped.
					start_idx = pos_array_copy[i] * WAKE_SLEEP_SCALE_INDEX + FallSleepPlot;
					
					if (((start_idx-tmp_end_idx) >10) && (pos_array_copy[i] != 0))
					{
						end_idx = start_idx+10;
						tmp_end_idx = end_idx;						
						
						// DEEP just before the wake stretch is softened for 7 samples (start−1
						// down to start−7), and DEEP at its end for 8 samples.
						if (analysis.SleepStages[start_idx-1] == DEEP) {
							for (j = start_idx - 1; (j > start_idx - 8) && (j < instrlength); j--)
								analysis.SleepStages[j] = LIGHT;
							
						}
						for (j = start_idx; (j < end_idx) && (j < instrlength); j++)
							analysis.SleepStages[j] = WAKE;
						
						if (analysis.SleepStages[end_idx] == DEEP) {
							for (j = end_idx; (j < end_idx+8) && (j < instrlength); j++)
								analysis.SleepStages[j] = LIGHT;
							
						}
						
						int NaEndDeepSleepCnt=0;
						// If the sample 8 past the wake stretch is DEEP, the 10 samples from there
						// are set to DEEP. The inner loop shares j with the outer one, so the
						// outer scan resumes after them.
						if ((analysis.SleepStages[end_idx+8] == DEEP))
						for (j = end_idx+8; (j < instrlength) && (analysis.SleepStages[j] == DEEP); j++)
						{
								NaEndDeepSleepCnt=NaEndDeepSleepCnt+1;
								if (NaEndDeepSleepCnt<=5)
									for (j = end_idx+8; (j < end_idx+8+10) && (j < instrlength); j++)
										analysis.SleepStages[j] = DEEP;
						}
						
						
					}
				}
	
				// Bed-exit blocks are redone per sample: block 3 with FallSleepPlot 40 covers
				// 100..119, and the pass after the exit runs through end_idx 120 inclusive.
				for (i = 0; (i < leave_index)&&(i<100); i++){
					start_idx = leave_val_index[i] * PLOT_10MIN+FallSleepPlot;
					end_idx = start_idx + PLOT_10MIN;		
				
					// When the exit starts within the first 3 samples of a block that follows
					// DEEP, the 5 samples before the block become LIGHT.
					if (
						(analysis.SleepStages[start_idx-1] == DEEP) && ((leave_val_index_offset[i])<=2)
						) {
						for (j = start_idx-1; (j > start_idx-6); j--)
							analysis.SleepStages[j] = LIGHT;
					}
					
					// Samples before the exit in the block copy the stage of the sample before the
					// block, with DEEP turned to LIGHT.
					for (j = start_idx; (j <  (leave_val_index_offset[i] + start_idx)) && (j < instrlength); j++) {
						analysis.SleepStages[j] = (byte)((analysis.SleepStages[start_idx-1] == DEEP)? LIGHT:analysis.SleepStages[start_idx-1]);
					}					
					
					for (j = start_idx + leave_val_index_offset[i]; (j < ((leave_val_index_offset[i])+start_idx+leave_val_index_cnt[i]))&& (j < instrlength); j++) {	
						analysis.SleepStages[j] = WAKE;
					}

					// movement right after the leave-bed period still counts as awake
					leaveflag = 1;
					// btBodyMoveTurnOver is compacted, so j − FallSleepPlot maps back to span
					// indexes. Movement keeps samples WAKE only until the first quiet sample;
					// after that, every sample up to end_idx is LIGHT.
					for (j = ((leave_val_index_offset[i])+start_idx+leave_val_index_cnt[i]); j <= end_idx; j++) {
						if (btBodyMoveTurnOver[j - FallSleepPlot] > 0)
						{
							if (leaveflag == 1) {
								analysis.SleepStages[j] = (byte) WAKE;
							} else {
								analysis.SleepStages[j] = (byte) LIGHT;
							}
						}else {
							leaveflag = 0;
							analysis.SleepStages[j] = (byte) LIGHT;
						}
					}
					
					
					// If movement lasted through end_idx, DEEP among the next 5 samples becomes
					// LIGHT.
					if (leaveflag == 1){
						for (j = end_idx; (j < end_idx + (5)) && (j < instrlength); j++) {
							if (analysis.SleepStages[j] == DEEP)
								analysis.SleepStages[j] = LIGHT;
						}
					}
				}

				int cnt_deep_hrtnum = 0;
				int cnt_deep_hrtnum_1 = 0;
				int cnt_deep_hrtnum_2 = 0;
				int perc_deep_len = 150;
		    	int perc_deep_hrtnum = 0, perc_deep_hrtnum_1 = 0, perc_deep_hrtnum_2 = 0;

	    		// Deep samples are counted from FallSleepPlot to the record end: window one up to
	    		// FallSleepPlot + 330 inclusive, window two after that up to + 480, and a total.
	    		for (i = FallSleepPlot; i < instrlength; i ++)
	    			{
	    			if (	(i <= FallSleepPlot + OFFSET_5_5) &&
	    					(analysis.SleepStages[i] == DEEP)) cnt_deep_hrtnum_1++;
					
	    			if (	(i > FallSleepPlot + OFFSET_5_5) &&
	    					(i <= FallSleepPlot + OFFSET_8) &&
	    					(analysis.SleepStages[i] == DEEP)) cnt_deep_hrtnum_2++;
	    					
	    			if (analysis.SleepStages[i] == DEEP)cnt_deep_hrtnum++;
	    			}
	    			
	    			perc_deep_hrtnum_1 = 0;
	    			perc_deep_hrtnum_2 = 0;
    				// Window percentages divide by the window length, or by what remains of the
    				// record when it ends early; 99 deep samples in a full first window give 30%.
    				// A second window with under 60 samples left is set to 15, which is not below
    				// DEEP_PERCENT_MIN_2 and so costs nothing.
    				if (FallSleepPlot + OFFSET_5_5 > instrlength) {
    					perc_deep_len = instrlength - FallSleepPlot;
    				} else {		
        			perc_deep_len = OFFSET_5_5;
    				}
   				if (perc_deep_len != 0) {
   					perc_deep_hrtnum_1 = (int)((cnt_deep_hrtnum_1 * 100.0f) / (perc_deep_len));
   				}
    				if (FallSleepPlot + OFFSET_8 > instrlength) {
    					perc_deep_len = instrlength-FallSleepPlot-OFFSET_5_5;
   					if (perc_deep_len < 60) 		{
   						perc_deep_hrtnum_2 = 15;
   					} else {
   						perc_deep_hrtnum_2 = (int)(cnt_deep_hrtnum_2 * 100.0f / perc_deep_len);
   					}
   				} else {
    				perc_deep_len = OFFSET_8-OFFSET_5_5;		
    					perc_deep_hrtnum_2 = (int)((cnt_deep_hrtnum_2 * 100.0f / (perc_deep_len)));
    				}
    			// The overall deep percentage divides by the whole record length, with samples
    			// before and after the span included.
    			perc_deep_hrtnum = (int) ((cnt_deep_hrtnum * 100.0f / instrlength));

				int deep_sleep_all_cnt = 0;
				int rem_sleep_all_cnt = 0;
				int light_sleep_all_cnt = 0;
				int wake_sleep_all_cnt = 0;
	    		// Stage counts cover the whole record, so samples before and after the span add to
	    		// wake.
	    		for (i = 0; i < instrlength;i++)	{
	    			if (analysis.SleepStages[i] == DEEP) {
		    			deep_sleep_all_cnt += 1;	
	    			}  else if (analysis.SleepStages[i] == LIGHT) {	
			    		light_sleep_all_cnt += 1;
    				} else if (analysis.SleepStages[i] == REM) {	
			    		rem_sleep_all_cnt += 1;
					} else if (analysis.SleepStages[i] == WAKE) {	
			    		wake_sleep_all_cnt += 1;
    				}
				}
	    		
				int MdDeepSleepPerc = 0;
				int MdRemSleepPerc = 0;
				int MdLightSleepPerc = 0;
				int MdWakeSleepPerc = 0;
				int WakeAllTime=wake_sleep_all_cnt;
				int LightAllTime=light_sleep_all_cnt;
				int RemAllTime=rem_sleep_all_cnt;
				int DeepAllTime=deep_sleep_all_cnt;
				// Deep, REM and light percentages round half up, and wake takes the remainder so
				// the four add to 100. For 1000 samples with 204 deep, 305 light and 150 REM, they
				// are 20, 31, 15 and 34.
				MdDeepSleepPerc = (int)((float)deep_sleep_all_cnt * 100.0 / instrlength + 0.5);
				MdRemSleepPerc = (int)((float)rem_sleep_all_cnt * 100.0 / instrlength + 0.5);
				MdLightSleepPerc = (int)((float)light_sleep_all_cnt * 100.0 / instrlength + 0.5);
				MdWakeSleepPerc = 100 - MdDeepSleepPerc - MdRemSleepPerc - MdLightSleepPerc;
				
				// The score starts at 100, and each item below subtracts its capped amount; the
				// amounts are also kept for the per-item breakdown.
				double sleep_evaluation_scale = 100.0;
				double heart_high_decrease_scale = 0.0;
				double heart_low_decrease_scale = 0.0;
				double breath_high_decrease_scale = 0.0;
				double breath_low_decrease_scale = 0.0;
				double breath_stop_decrease_scale = 0.0;
				double heart_stop_decrease_scale = 0.0;
				double leave_bed_decrease_scale_1 = 0.0;
				double sleep_time_decrease_scale = 0.0;
				double start_time_decrease_scale = 0.0;
				double fall_asleep_time_decrease_scale = 0.0;
				
				if (heart_high_all_cnt > 0) {
					if (heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL >= HEART_HIGHT_DEDUCTION_MAX) {
						heart_high_decrease_scale = HEART_HIGHT_DEDUCTION_MAX;
					} else {
						heart_high_decrease_scale = heart_high_all_cnt * HEART_HIGHT_DEDUCTION_VAL;
					}
					sleep_evaluation_scale -= heart_high_decrease_scale;
				}

				if (heart_low_all_cnt > 0) {
					if (heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL >= HEART_LOW_DEDUCTION_MAX) {
						heart_low_decrease_scale = HEART_LOW_DEDUCTION_MAX;
					} else {
						heart_low_decrease_scale = heart_low_all_cnt * HEART_LOW_DEDUCTION_VAL;
					}
					sleep_evaluation_scale -= heart_low_decrease_scale;
				}

				if (breath_high_all_cnt > 0) {
					if (breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL >= BREATH_HIGHT_DEDUCTION_MAX) {
						breath_high_decrease_scale = BREATH_HIGHT_DEDUCTION_MAX;
					} else {
						breath_high_decrease_scale = breath_high_all_cnt * BREATH_HIGHT_DEDUCTION_VAL;
					}
					sleep_evaluation_scale -= breath_high_decrease_scale;
				}

				if (breath_low_all_cnt > 0) {
					if (breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL >= BREATH_LOW_DEDUCTION_MAX) {
						breath_low_decrease_scale = BREATH_LOW_DEDUCTION_MAX;
					} else {
						breath_low_decrease_scale = breath_low_all_cnt * BREATH_LOW_DEDUCTION_VAL;
					}
					sleep_evaluation_scale -= breath_low_decrease_scale;
				}

				// One to five breath-stop episodes cost 2 each, and more cost 4 each, so 7
				// episodes deduct 28 and 10 or more reach the cap of 40.
				if  ((breath_stop_all_cnt>0)&&(breath_stop_all_cnt<=5)){
					if	(breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1 >= BREATH_STOP_DEDUCTION_MAX) {
						breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
					} else {
						
						breath_stop_decrease_scale = (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_1);
					}
					 sleep_evaluation_scale -= breath_stop_decrease_scale;
				}
				
				if  (breath_stop_all_cnt>5) {
					if	(breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2 >= BREATH_STOP_DEDUCTION_MAX) {
						breath_stop_decrease_scale = BREATH_STOP_DEDUCTION_MAX;
					} else {
						
						breath_stop_decrease_scale = (breath_stop_all_cnt * BREATH_STOP_DEDUCTION_VAL_2);
					}
					 sleep_evaluation_scale -= breath_stop_decrease_scale;
				}

				// Each heart-stop episode deducts 50; two or more reach the cap of 100.
				if  (heart_stop_all_cnt > 0)			{
					if (heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL >= HEART_STOP_DEDUCTION_MAX) {
						heart_stop_decrease_scale = HEART_STOP_DEDUCTION_MAX;
					} else {
						
						heart_stop_decrease_scale = heart_stop_all_cnt * HEART_STOP_DEDUCTION_VAL;
					}
					 sleep_evaluation_scale -= heart_stop_decrease_scale;
				} 

                // The sleep-time length runs from FallSleepPlot to the record end, not to the
                // wake-up point. 300..419 samples cost 4 per 60 short of 420 (360 gives 4). Under
                // 300 they cost 8 per 60 (240 gives 24, capped at 18), and over 540 about 0.067
                // per sample (600 gives 4). From 420 to 540 nothing is deducted and
                // md_is_sleep_time_long is left unchanged.
                int valid_sleep_all_cnt = instrlength - FallSleepPlot;
				if (valid_sleep_all_cnt < SLEEP_TIME_MIN && valid_sleep_all_cnt >= 300 && valid_sleep_all_cnt > 0) {
                	analysis.md_is_sleep_time_long = 0;
					if  ((SLEEP_TIME_MIN - valid_sleep_all_cnt) * 4.0f/60.0f >= SLEEP_TIME_DEDUCTION_MAX) {
						sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
					} else {
						
						sleep_time_decrease_scale = (SLEEP_TIME_MIN - valid_sleep_all_cnt) * 4.0f/60.0f;
					}
					 sleep_evaluation_scale -= sleep_time_decrease_scale;
				} else if (valid_sleep_all_cnt < 300 && valid_sleep_all_cnt > 0) {
                	analysis.md_is_sleep_time_long = 0;
					if	((SLEEP_TIME_MIN - valid_sleep_all_cnt) * 8.0f/60.0f >= SLEEP_TIME_DEDUCTION_MAX ) {
						sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
					} else {
						
						sleep_time_decrease_scale = (SLEEP_TIME_MIN - valid_sleep_all_cnt) * 8.0f/60.0f;
					}
					 sleep_evaluation_scale -= sleep_time_decrease_scale;
				} else if (valid_sleep_all_cnt > SLEEP_TIME_MAX) {
                	analysis.md_is_sleep_time_long = 1;
					if  ((valid_sleep_all_cnt - SLEEP_TIME_MAX) * SLEEP_TIME_DEDUCTION_VAL_2 >= SLEEP_TIME_DEDUCTION_MAX) {
						sleep_time_decrease_scale = SLEEP_TIME_DEDUCTION_MAX;
					} else {
						
						sleep_time_decrease_scale = (valid_sleep_all_cnt - SLEEP_TIME_MAX) * (SLEEP_TIME_DEDUCTION_VAL_2);
					}
					 sleep_evaluation_scale -= sleep_time_decrease_scale;
				}
				
				// Latency over 15 costs 0.3 per sample: a fall-asleep index of 45 deducts 9, and
				// 65 or more reaches the cap of 15.
				if (fall_asleep_time_all_cnt > FALL_ASLLEP_TIME) {
					if  ((fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL >= FALL_ASLLEP_INCREASE_MAX) {
						fall_asleep_time_decrease_scale = FALL_ASLLEP_INCREASE_MAX;
					} else {
						
						fall_asleep_time_decrease_scale = (fall_asleep_time_all_cnt - FALL_ASLLEP_TIME) * FALL_ASLLEP_INCREASE_VAL;
					}
					 sleep_evaluation_scale -= fall_asleep_time_decrease_scale;
				}

				// Start hour 23 costs about 0.083 per minute, so 23:30 gives 2.5. Hours 0 to 12
				// count minutes from 23:00, so 01:30 gives 150 minutes and 12.5, and from 02:00 on
				// the cap of 15 applies. Hours 13 to 22 cost nothing.
				if (hour == 23 && min > 0 && min < 60) {
						if (min * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX) {
							start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
						} else {
							start_time_decrease_scale = min * START_SLEEP_INCREASE_VAL;
						}
					 sleep_evaluation_scale -= start_time_decrease_scale;
						 
				}
				
				if (hour >= 0 && hour <= 12) {
					if  (((hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL >= START_SLEEP_INCREASE_MAX) {
						start_time_decrease_scale = START_SLEEP_INCREASE_MAX;
					} else {
						start_time_decrease_scale = (( (hour + 1) * 60 + min) * START_SLEEP_INCREASE_VAL);
					}
					 sleep_evaluation_scale -= start_time_decrease_scale;
				}

				// short, late nights lose at least 20 points for time, latency and start together
				if ((valid_sleep_all_cnt < SLEEP_TIME_MIN && valid_sleep_all_cnt > 0) && (fall_asleep_time_all_cnt > 20) &&
					(hour >= 0 && hour <= 12) &&
											 (((sleep_time_decrease_scale + fall_asleep_time_decrease_scale) + start_time_decrease_scale) < 20.0)) {
					// The three amounts are added back and 20 taken instead, so the score drops by
					// the shortfall; this applies only with latency over 20 samples and a start
					// hour from 0 to 12.
					sleep_evaluation_scale = sleep_evaluation_scale + sleep_time_decrease_scale + fall_asleep_time_decrease_scale +
											  start_time_decrease_scale;
					sleep_evaluation_scale -= 20.0;

					// Each item gets an equal share of what is missing to 20.
					// For example, items summing to 11 get +3 each.
					double share_decrease_scale =
							(20.0 -
							(sleep_time_decrease_scale + fall_asleep_time_decrease_scale +
								start_time_decrease_scale)) /
							3.0;
					sleep_time_decrease_scale += share_decrease_scale;
					fall_asleep_time_decrease_scale += share_decrease_scale;
					start_time_decrease_scale += share_decrease_scale;
				}
				
				
				// Any bed-exit episode costs a flat 2, however many there are.
				if (leave_bed_cnt > 0) {
					sleep_evaluation_scale -= LEAVE_CNT_DEDUCTION_VAL_1;
					leave_bed_decrease_scale_1 += LEAVE_CNT_DEDUCTION_VAL_1;
				}
				
				double perc_deep_decrease_scale = 0;
				{
					double mdTimeDeducts1 = 0;
					double mdTimeDeducts2 = 0;
					// Deep deductions apply only when the overall deep percentage is at most 25.
					// Window one costs 0.75 per point below 25, up to 15, and window two 0.5 per
					// point below 15, up to 5. For 17% and 11% that is 6 + 2 = 8.
					if (perc_deep_hrtnum <= DEEP_PERCENT_MIN_1) {
						if (perc_deep_hrtnum_1 < DEEP_PERCENT_MIN_1) {
							if (DEEP_PERCENT_DEDUCTION_VAL_1*(DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1) >= DEEP_PERCENT_DEDUCTION_MAX_1) {
								mdTimeDeducts1 = DEEP_PERCENT_DEDUCTION_MAX_1;
							} else {
								
								mdTimeDeducts1 = DEEP_PERCENT_DEDUCTION_VAL_1*(DEEP_PERCENT_MIN_1 - perc_deep_hrtnum_1);
							}
						}

						if (perc_deep_hrtnum_2 < DEEP_PERCENT_MIN_2) {
							if (DEEP_PERCENT_DEDUCTION_VAL_2*(DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2) >= DEEP_PERCENT_DEDUCTION_MAX_2) {
								mdTimeDeducts2 = DEEP_PERCENT_DEDUCTION_MAX_2;
							} else {
								
								mdTimeDeducts2 = DEEP_PERCENT_DEDUCTION_VAL_2*(DEEP_PERCENT_MIN_2 - perc_deep_hrtnum_2);
							}
						}
					}

					perc_deep_decrease_scale = (mdTimeDeducts1 + mdTimeDeducts2);
					if  (perc_deep_decrease_scale > DEEP_PERCENT_DEDUCTION_MAX) {
						perc_deep_decrease_scale = DEEP_PERCENT_DEDUCTION_MAX;
					}
					
				}
				double mdTimeDeduct_1 = 0;
				double mdTimeDeduct_2 = 0;
				// Weighted first-window movement of 120 costs (120 − 80) × 0.1 = 4.
				if  (body_move_turn_over_all_cnt_plus_1 >= BODY_MOVE_CNT) {
					
					if (((body_move_turn_over_all_cnt_plus_1 -  BODY_MOVE_CNT)) * BODY_MOVE_INCREASE_VAL_1 >= BODY_MOVE_INCREASE_MAX) {
						mdTimeDeduct_1 = BODY_MOVE_INCREASE_MAX;
					}
					else {
						mdTimeDeduct_1 = (((body_move_turn_over_all_cnt_plus_1 -  BODY_MOVE_CNT)) * BODY_MOVE_INCREASE_VAL_1);
					}
				}
				double body_move_decrease_scale = (mdTimeDeduct_1 + mdTimeDeduct_2);
				double wake_little_decrease_scale_1=0,wake_little_decrease_scale_2=0;
				double wake_big_decrease_scale_1=0,wake_big_decrease_scale_2=0;
				// Small wake-ups cost 2 each in window one and 1 in window two; big ones cost 4
				// and 2. Each amount is capped at 20.
				if (wake_cycle_cnt_little_1 > 0){
					if (WAKE_LITTLE_INCREASE_VAL_1 * wake_cycle_cnt_little_1 >= WAKE_ASLLEP_INCREASE_MAX) {
						wake_little_decrease_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
					}
					else {
						wake_little_decrease_scale_1 = WAKE_LITTLE_INCREASE_VAL_1 * wake_cycle_cnt_little_1;
					}
				}
				
				if (wake_cycle_cnt_little_2 > 0){
					if (WAKE_LITTLE_INCREASE_VAL_2 * wake_cycle_cnt_little_2 >= WAKE_ASLLEP_INCREASE_MAX) {
						wake_little_decrease_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
					}
					else {
						wake_little_decrease_scale_2 = WAKE_LITTLE_INCREASE_VAL_2 * wake_cycle_cnt_little_2;
					}
				}

				if (wake_cycle_cnt_big_1 > 0){
					if  (WAKE_BIG_INCREASE_VAL_1 * wake_cycle_cnt_big_1 >= WAKE_ASLLEP_INCREASE_MAX) {
						wake_big_decrease_scale_1 = WAKE_ASLLEP_INCREASE_MAX;
					} else {
						
						wake_big_decrease_scale_1 = WAKE_BIG_INCREASE_VAL_1 * wake_cycle_cnt_big_1;
					}
				}
				
				if (wake_cycle_cnt_big_2 > 0){
					if  (WAKE_BIG_INCREASE_VAL_2 * wake_cycle_cnt_big_2 >= WAKE_ASLLEP_INCREASE_MAX) {
						wake_big_decrease_scale_2 = WAKE_ASLLEP_INCREASE_MAX;
					} else {
						
						wake_big_decrease_scale_2 = WAKE_BIG_INCREASE_VAL_2 * wake_cycle_cnt_big_2;
					}
				}

				
				// Small wake-ups together cost at most 4, all kept on the first item.
				if (wake_little_decrease_scale_1 + wake_little_decrease_scale_2 > 4.0) {
					wake_little_decrease_scale_1 = 4.0;
					wake_little_decrease_scale_2 = 0;
				}

				// Small wake-ups cost nothing when the deep deduction is at least 4 and any big
				// wake-up deduction exists.
				if ((perc_deep_decrease_scale >= 4.0)&& ( (wake_big_decrease_scale_1 + wake_big_decrease_scale_2) > 0)) {
					wake_little_decrease_scale_1 = 0;
					wake_little_decrease_scale_2 = 0;
				}

				double wake_cnt_decrease_scale=wake_little_decrease_scale_1+wake_little_decrease_scale_2+wake_big_decrease_scale_1+wake_big_decrease_scale_2;

				if (wake_cnt_decrease_scale>WAKE_ASLLEP_INCREASE_MAX)
				{
					wake_cnt_decrease_scale = WAKE_ASLLEP_INCREASE_MAX;
				}
				// Totals above 10 shrink with more deep sleep: 20–24% keeps 90%, 25–29% keeps 80%,
				// and 30% and up keeps 70%, so 16 at 27% becomes 12.8. Below 20% nothing changes.
				if (wake_cnt_decrease_scale > 10.0) {
					if  (perc_deep_hrtnum >= 20 && perc_deep_hrtnum < DEEP_PERCENT_MIN_1) {
						wake_cnt_decrease_scale*= 0.90;
					} else if  (perc_deep_hrtnum >= DEEP_PERCENT_MIN_1 && perc_deep_hrtnum < 30) {
						wake_cnt_decrease_scale*= 0.80;
					} else if  (perc_deep_hrtnum >= 30) {
						wake_cnt_decrease_scale*= 0.7;
					}
				}
				
				// Either large deduction sets movement to exactly 2, raising it from 0 or lowering
				// it from as much as 7.
				if (perc_deep_decrease_scale >= 10.0) {
					body_move_decrease_scale = 2.0;
				}

				if (wake_cnt_decrease_scale >= 10.0){
					body_move_decrease_scale = 2.0;
				}
				
				// above 30 points only 30% of the remainder of these three counts
				if ((perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale) > 30.0) {
					// For a sum of 40 this deducts 30 + 10 × 0.3 = 33.
					sleep_evaluation_scale -= (perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale - 30.0) * 0.3 + 30.0;
				} else {
					sleep_evaluation_scale -= (perc_deep_decrease_scale + body_move_decrease_scale + wake_cnt_decrease_scale);
				}
		    	
				// damp very large total deductions
				double mdTimeDeduct = 100 - sleep_evaluation_scale;
				// A score of −20 is a deduction of 120, scaled to 96, which gives a score of 4.
				if ((mdTimeDeduct > 100) && (mdTimeDeduct <= 120)) {
					mdTimeDeduct = mdTimeDeduct * 0.8;
				} else if ((mdTimeDeduct > 120) && (mdTimeDeduct <= 150)) {
					mdTimeDeduct = mdTimeDeduct * 0.7;
				} else if ((mdTimeDeduct > 150) && (mdTimeDeduct <= 170)) {
					mdTimeDeduct = mdTimeDeduct * 0.6;
				} else if ((mdTimeDeduct > 170) && (mdTimeDeduct <= 200)) {
					mdTimeDeduct = mdTimeDeduct * 0.5;
				} else if ((mdTimeDeduct > 200) && (mdTimeDeduct <= 250)) {
					mdTimeDeduct = mdTimeDeduct * 0.4;
				} else if ((mdTimeDeduct > 250) && (mdTimeDeduct <= 300)) {
					mdTimeDeduct = mdTimeDeduct * 0.3;
				} else if (mdTimeDeduct > 300) {
					mdTimeDeduct = mdTimeDeduct * 0.33;
				}
				sleep_evaluation_scale = 100 - (mdTimeDeduct);
				
				// Rounded half up and floored at 0.
				int s_scale = (int) (0.5 + sleep_evaluation_scale);
				if (s_scale < 0) {
					s_scale = 0;
				}
				
				analysis.MdAverHeartRate = (short) (AverHeartRate);        	
				analysis.MdAverBreathRate = (short) (AverBreathRate);        	
            	analysis.MdFallasleepTime = (short) (FallSleepPlot); 
            	analysis.MdWakeUpTime = (short) (LEAVE_OUT_TIME); 
            	analysis.MdLeaveBedCnt = (short) (leave_bed_cnt); 
            	analysis.MdTurnOverCnt = (short) (trun_ove_all_cnt); 
            	analysis.MdBodyMoveCnt = (short) (body_move_all_cnt); 
            	analysis.MdHeartStopCnt = (short) (heart_stop_all_cnt); 
            	analysis.MdBreathStopCnt = (short) (breath_stop_all_cnt); 
            	analysis.MdDeepSleepPerc = (short) (MdDeepSleepPerc); 
            	analysis.MdRemSleepPerc = (short) (MdRemSleepPerc); 
            	analysis.MdLightSleepPerc = (short) (MdLightSleepPerc); 
            	analysis.MdWakeSleepPerc = (short) (MdWakeSleepPerc);
			analysis.MdWakeAllTime = (short) WakeAllTime;
			analysis.MdLightAllTime = (short) LightAllTime;
			analysis.MdRemAllTime = (short) RemAllTime;
			analysis.MdDeepAllTime = (short) DeepAllTime;
			// Wake-up episodes are the big wake-ups, less one when block 0 held the first, plus
			// the bed-exit episodes.
			analysis.MdWakeAllTimes = (short)(wake_cycle_cnt_big+leave_bed_cnt);
        	analysis.MdBreathStopAllTime = BreathStopAllTime;
        	analysis.MdHeartStopAllTime = HeartStopAllTime;
        	analysis.MdLeaveBedAllTime = LeaveBedAllTime;
        	analysis.MdHeartRateMax = (short)HeartRateMax;
    		analysis.MdBreathRateMax = (short)BreathRateMax;
    		analysis.MdHeartRateMin = (short)HeartRateMin;
    		analysis.MdBreathRateMin = (short)BreathRateMin;
    		analysis.MdHeartRateHigthAllTime = (short)heart_high_all_cnt;
    		analysis.MdHeartRateLowAllTime = (short)heart_low_all_cnt;
    		analysis.MdBreathRateHigthAllTime = (short)breath_high_all_cnt;
    		analysis.MdBreathRateLowAllTime = (short)breath_low_all_cnt;     
    		
			// Sleep time here is the span between the fall-asleep point and the wake-up point.
			analysis.mdSleepAllTime = (short) (instrlength - FallSleepPlot-LEAVE_OUT_TIME);
			
			// only small wake-ups: report their deduction as body movement
			if (wake_cycle_cnt_big <= 0 && wake_cycle_cnt_little > 0) {
				body_move_decrease_scale += wake_cnt_decrease_scale;
				wake_cnt_decrease_scale = 0;
			}

			// Each item is rounded with DoubleChangInt, so any positive amount shows at least 1,
			// and the sum of the items can differ from s_scale.
			int nox_heart_stop_decrease_scale=DoubleChangInt(heart_stop_decrease_scale);
			int nox_breath_stop_decrease_scale=DoubleChangInt(breath_stop_decrease_scale);
			int nox_leave_bed_decrease_scale=DoubleChangInt(leave_bed_decrease_scale_1);
			int nox_wake_cnt_decrease_scale=DoubleChangInt(wake_cnt_decrease_scale);
			int nox_heart_high_decrease_scale=DoubleChangInt(heart_high_decrease_scale);
			int nox_heart_low_decrease_scale=DoubleChangInt(heart_low_decrease_scale);
			int nox_breath_high_decrease_scale=DoubleChangInt(breath_high_decrease_scale);
			int nox_breath_low_decrease_scale=DoubleChangInt(breath_low_decrease_scale);
			int nox_sleep_time_decrease_scale=DoubleChangInt(sleep_time_decrease_scale);
			int nox_body_move_decrease_scale=DoubleChangInt(body_move_decrease_scale);
			int nox_perc_deep_decrease_scale=DoubleChangInt(perc_deep_decrease_scale);
			int nox_fall_asleep_time_decrease_scale=DoubleChangInt(fall_asleep_time_decrease_scale);
			int nox_start_time_decrease_scale=DoubleChangInt(start_time_decrease_scale);
			
			
			int nox_scale=100-nox_heart_stop_decrease_scale-nox_breath_stop_decrease_scale-nox_leave_bed_decrease_scale-nox_wake_cnt_decrease_scale-
					 nox_heart_high_decrease_scale-nox_heart_low_decrease_scale-
					 nox_breath_high_decrease_scale-nox_breath_low_decrease_scale-
					 nox_sleep_time_decrease_scale-
					 nox_body_move_decrease_scale-
					 nox_perc_deep_decrease_scale-
					 nox_fall_asleep_time_decrease_scale-
					 nox_start_time_decrease_scale;
			
			// reduce the rounded item deductions until they add up to the overall score
			int diff_scale=s_scale-nox_scale;
			int loop_cnt2=0;boolean diff_flag=true;
			
			
			// diff_scale is how many points the rounded items deduct beyond s_scale. Items are
			// lowered one point per pass and never below 1. Movement, deep and wake are lowered
			// first, and nothing is changed when diff_scale is 0 or less.
			if (diff_scale>0) {
				// diff_flag is cleared by the first pass that lowers movement or deep and is not
				// set back inside the loop, so after that the loop runs until diff_scale is 0 or
				// 101 passes are done.
				do {
					if (nox_body_move_decrease_scale>=2&&diff_scale>0) {
						nox_body_move_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					
					if (nox_perc_deep_decrease_scale>=2&&diff_scale>0) {
						nox_perc_deep_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					
					if (nox_wake_cnt_decrease_scale>=2&&diff_scale>0) {
						nox_wake_cnt_decrease_scale--;
						diff_scale--;
					}
					// Only the first two items clear diff_flag, so a pass where only the wake item
					// drops still ends the loop.
					if (diff_flag) break;
				} while (loop_cnt2++ < 100 && diff_scale != 0);
			}
			
			
			loop_cnt2=0;
			diff_flag=true;
			
			// The vital-sign, sleep-time, latency and start-time items are lowered next, one point
			// each per pass, in that order and never below 1.
			if (diff_scale>0) {
				do {
					if (nox_heart_high_decrease_scale>=2&&diff_scale>0) {
						nox_heart_high_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_heart_low_decrease_scale>=2&&diff_scale>0) {
						nox_heart_low_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_breath_high_decrease_scale>=2&&diff_scale>0) {
						nox_breath_high_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_breath_low_decrease_scale>=2&&diff_scale>0) {
						nox_breath_low_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_sleep_time_decrease_scale>=2&&diff_scale>0) {
						nox_sleep_time_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_fall_asleep_time_decrease_scale>=2&&diff_scale>0) {
						nox_fall_asleep_time_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (nox_start_time_decrease_scale>=2&&diff_scale>0) {
						nox_start_time_decrease_scale--;
						diff_scale--;
						diff_flag=false;
					}
					if (diff_flag) break;
				} while (loop_cnt2++ < 100 && diff_scale != 0);
			}
			
			
			loop_cnt2=0;
			
			// Stop and bed-exit items are lowered only when the loop above found nothing to lower
			// in its first pass; this loop has no early exit and stops at diff_scale 0 or after
			// 101 passes.
			if (diff_flag&&(diff_scale>0)) {
				do {
					if (nox_heart_stop_decrease_scale>=2&&diff_scale>0) {
						nox_heart_stop_decrease_scale--;
						diff_scale--;
					}
					if (nox_breath_stop_decrease_scale>=2&&diff_scale>0) {
						nox_breath_stop_decrease_scale--;
						diff_scale--;
					}
					if (nox_leave_bed_decrease_scale>=2&&diff_scale>0) {
						nox_leave_bed_decrease_scale--;
						diff_scale--;
					}
				} while (loop_cnt2++ < 100 && diff_scale != 0);
			}
			
			// The total is recomputed from the adjusted items.
			nox_scale=100-nox_heart_stop_decrease_scale-nox_breath_stop_decrease_scale-nox_leave_bed_decrease_scale-nox_wake_cnt_decrease_scale-
					 nox_heart_high_decrease_scale-nox_heart_low_decrease_scale-
					 nox_breath_high_decrease_scale-nox_breath_low_decrease_scale-
					 nox_sleep_time_decrease_scale-
					 nox_body_move_decrease_scale-
					 nox_perc_deep_decrease_scale-
					 nox_fall_asleep_time_decrease_scale-
					 nox_start_time_decrease_scale;

				// very short nights are capped at 75
				if (valid_sleep_all_cnt<270.0&&(valid_sleep_all_cnt>0)&&(nox_scale>=80))
				{
					// The sleep-time item takes the excess over 75, so a total of 86 becomes 75;
					// totals of 76 to 79 are left as they are.
					sleep_time_decrease_scale+=(nox_scale-75);
					nox_sleep_time_decrease_scale+=(nox_scale-75);
				}
			
			nox_scale=100-nox_heart_stop_decrease_scale-nox_breath_stop_decrease_scale-nox_leave_bed_decrease_scale-nox_wake_cnt_decrease_scale-
					 nox_heart_high_decrease_scale-nox_heart_low_decrease_scale-
					 nox_breath_high_decrease_scale-nox_breath_low_decrease_scale-
					 nox_sleep_time_decrease_scale-
					 nox_body_move_decrease_scale-
					 nox_perc_deep_decrease_scale-
					 nox_fall_asleep_time_decrease_scale-
					 nox_start_time_decrease_scale;
						
        		// The published items are the rounded, adjusted values; the deep-sleep item goes
        		// to md_perc_effective_sleep_decrease_scale, while md_perc_deep_decrease_scale is
        		// set to 0.
        		analysis.md_heart_stop_decrease_scale = (short) (nox_heart_stop_decrease_scale);
        		analysis.md_breath_stop_decrease_scale = (short) (nox_breath_stop_decrease_scale);
    			analysis.md_leave_bed_decrease_scale = (short) (nox_leave_bed_decrease_scale);
    			analysis.md_wake_cnt_decrease_scale = (short) (nox_wake_cnt_decrease_scale);
    			analysis.md_heart_high_decrease_scale = (short) (nox_heart_high_decrease_scale);
    			analysis.md_heart_low_decrease_scale = (short) (nox_heart_low_decrease_scale);
    			analysis.md_breath_high_decrease_scale = (short) (nox_breath_high_decrease_scale);
    			analysis.md_breath_low_decrease_scale = (short) (nox_breath_low_decrease_scale);
    			analysis.md_sleep_time_decrease_scale = (short) (nox_sleep_time_decrease_scale);
    			analysis.md_body_move_decrease_scale = (short) (nox_body_move_decrease_scale);
    			analysis.md_perc_deep_decrease_scale = (short) (0);
    			analysis.md_perc_effective_sleep_decrease_scale = (short) (nox_perc_deep_decrease_scale);
    			analysis.md_fall_asleep_time_decrease_scale = (short) (nox_fall_asleep_time_decrease_scale);
    			analysis.md_start_time_decrease_scale = (short) (nox_start_time_decrease_scale);
    			// QualityScale is 100 minus these items rather than s_scale, and keeps the low 16
    			// bits of that total.
    			analysis.QualityScale = (short) (0xffff&nox_scale);
		}
		


		// Records of 180 samples or more reach here with stages and scores filled in.
		return analysis;
	}
}
