/*
 * Holds one sleep analysis result as an ORMLite-mapped row of the analysis table, with plain
 * getters and setters over private fields. Durations, counts, rate extremes, stage percentages and
 * the score are stored as ints. Year, week, weekYear and month use narrow types, and sleepState
 * carries the stage array in memory only. The two average-rate getters turn the stored 255 marker
 * into -1, so callers test for a negative value rather than for 255. The setters store whatever
 * they receive unchanged.
 */
package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

/**
 * 睡眠分析数据
 */
@DatabaseTable(tableName = Analysis.TNAME)
public class Analysis {
	/**
	 * Kept as a constant so the table annotation and any other code use one spelling of the table
	 * name.
	 */
	public static final String TNAME = "analysis";

    /**
     * generatedId lets the database assign the key on insert, so a new object keeps id 0 until
     * ORMLite has created its row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int apneaCount;//呼吸暂停次数
    @DatabaseField
    private int apneaDuration;//呼吸暂停时间
    @DatabaseField
    private int asleepTime;//入睡时间
    /**
     * Stored raw, including the 255 marker; only getAvgBreathRate translates it, while toString
     * prints the raw value.
     */
    @DatabaseField
    private int avgBreathRate;//平均呼吸频率    255为无效
    @DatabaseField
    private int avgHeartRate;//平均心率   255为无效
    @DatabaseField
    private int bodyMoveCount;//体动次数
    @DatabaseField
    private int bradycardiaDuration;//低心率时间
    @DatabaseField
    private int bradypneaDuration;//低呼吸率时间
    @DatabaseField
    private int deepSleepDuration;//深睡时间
    @DatabaseField
    private int duration;//睡眠时长
    @DatabaseField
    private int heartbeatPauseCount;//心跳暂停次数
    @DatabaseField
    private int heartbeatPauseDuration;//心跳暂停时间
    @DatabaseField
    private int lightSleepDuration;//浅睡时间
    @DatabaseField
    private int maxBreathRate;//最大呼吸率
    @DatabaseField
    private int maxHeartRate;//最大心率
    /**
     * Plain int column rather than a foreign object, so loading an Analysis never loads a member
     * record along with it.
     */
    @DatabaseField
    private int memberId;
    @DatabaseField
    private int minBreathRate;//最小呼吸率
    @DatabaseField
    private int minHeartRate;//最小心率
    @DatabaseField
    private int outOfBedCount;//离床次数
    @DatabaseField
    private int outOfBedDuration;//离床时间
    @DatabaseField
    private int remSleepDuration;//REM时间
    @DatabaseField
    private int scale;//睡眠得分
    @DatabaseField
    private int startTime;//睡眠开始时间
    @DatabaseField
    private int tachycardiaDuration;//心率过速时间
    @DatabaseField
    private int tachypneaDuration;//呼吸率过速时间
    @DatabaseField
    private int turningOverCount;//翻身次数
    @DatabaseField
    private int wake;//清醒时间
    @DatabaseField
    private int wakeTimes;//清醒次数
    /**
     * The four stage shares are kept as separate ints; nothing in this class checks that they add
     * up to 100.
     */
    @DatabaseField
    private int mdDeepSleepPerc;
    @DatabaseField
    private int mdRemSleepPerc;
    @DatabaseField
    private int mdLightSleepPerc;
    @DatabaseField
    private int mdWakeSleepPerc;
    @DatabaseField
    private int mdWakeUpTime;       //   醒来时间
      
    /**
     * Narrow column types, so callers must cast when setting, e.g. setMonth((byte) 12) or
     * setYear((short) year).
     */
    @DatabaseField
    private short year;
    @DatabaseField
    private byte week;
    @DatabaseField
    private short weekYear;
    @DatabaseField
    private byte month;
    /**
     * Free-text column that may be null; toString then prints null.
     */
    @DatabaseField
    private String advice;
    
    private byte[] sleepState;
    /**
     * Persisted column, but toString prints neither this nor sleepEfficient.
     */
    @DatabaseField
    private int bodyMoveLevel;
    
    @DatabaseField
    private int sleepEfficient;

    public int getApneaCount() {
        return apneaCount;
    }

    public void setApneaCount(int apneaCount) {
        this.apneaCount = apneaCount;
    }

    public int getApneaDuration() {
        return apneaDuration;
    }

    public void setApneaDuration(int apneaDuration) {
        this.apneaDuration = apneaDuration;
    }

    public int getAsleepTime() {
        return asleepTime;
    }

    public void setAsleepTime(int asleepTime) {
        this.asleepTime = asleepTime;
    }

    /**
     * Returns -1 in place of the stored 255 marker; every other value, including 0, passes
     * through. Example: stored 255 gives -1, stored 62 gives 62.
     */
    public int getAvgBreathRate() {
        return avgBreathRate==255?-1:avgBreathRate;
    }

    /**
     * Stores the raw value, so 255 must be written to have the getter report the rate as -1.
     */
    public void setAvgBreathRate(int avgBreathRate) {
        this.avgBreathRate = avgBreathRate;
    }

    /**
     * Same 255-to-minus-one mapping as the breath rate getter, applied to the heart rate.
     */
    public int getAvgHeartRate() {
        return avgHeartRate==255?-1:avgHeartRate;
    }

    /**
     * Raw store; pass 255 to mark the heart rate as missing.
     */
    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getBodyMoveCount() {
        return bodyMoveCount;
    }

    public void setBodyMoveCount(int bodyMoveCount) {
        this.bodyMoveCount = bodyMoveCount;
    }

    public int getBradycardiaDuration() {
        return bradycardiaDuration;
    }

    public void setBradycardiaDuration(int bradycardiaDuration) {
        this.bradycardiaDuration = bradycardiaDuration;
    }

    public int getBradypneaDuration() {
        return bradypneaDuration;
    }

    public void setBradypneaDuration(int bradypneaDuration) {
        this.bradypneaDuration = bradypneaDuration;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getHeartbeatPauseCount() {
        return heartbeatPauseCount;
    }

    public void setHeartbeatPauseCount(int heartbeatPauseCount) {
        this.heartbeatPauseCount = heartbeatPauseCount;
    }

    public int getHeartbeatPauseDuration() {
        return heartbeatPauseDuration;
    }

    public void setHeartbeatPauseDuration(int heartbeatPauseDuration) {
        this.heartbeatPauseDuration = heartbeatPauseDuration;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public int getMaxBreathRate() {
        return maxBreathRate;
    }

    public void setMaxBreathRate(int maxBreathRate) {
        this.maxBreathRate = maxBreathRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getMinBreathRate() {
        return minBreathRate;
    }

    public void setMinBreathRate(int minBreathRate) {
        this.minBreathRate = minBreathRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getOutOfBedCount() {
        return outOfBedCount;
    }

    public void setOutOfBedCount(int outOfBedCount) {
        this.outOfBedCount = outOfBedCount;
    }

    public int getOutOfBedDuration() {
        return outOfBedDuration;
    }

    public void setOutOfBedDuration(int outOfBedDuration) {
        this.outOfBedDuration = outOfBedDuration;
    }

    public int getRemSleepDuration() {
        return remSleepDuration;
    }

    public void setRemSleepDuration(int remSleepDuration) {
        this.remSleepDuration = remSleepDuration;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getTachycardiaDuration() {
        return tachycardiaDuration;
    }

    public void setTachycardiaDuration(int tachycardiaDuration) {
        this.tachycardiaDuration = tachycardiaDuration;
    }

    public int getTachypneaDuration() {
        return tachypneaDuration;
    }

    public void setTachypneaDuration(int tachypneaDuration) {
        this.tachypneaDuration = tachypneaDuration;
    }

    public int getTurningOverCount() {
        return turningOverCount;
    }

    public void setTurningOverCount(int turningOverCount) {
        this.turningOverCount = turningOverCount;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public int getWakeTimes() {
        return wakeTimes;
    }

    public void setWakeTimes(int wakeTimes) {
        this.wakeTimes = wakeTimes;
    }

    public int getMdDeepSleepPerc() {
        return mdDeepSleepPerc;
    }

    public void setMdDeepSleepPerc(int mdDeepSleepPerc) {
        this.mdDeepSleepPerc = mdDeepSleepPerc;
    }

    public int getMdRemSleepPerc() {
        return mdRemSleepPerc;
    }

    public void setMdRemSleepPerc(int mdRemSleepPerc) {
        this.mdRemSleepPerc = mdRemSleepPerc;
    }

    public int getMdLightSleepPerc() {
        return mdLightSleepPerc;
    }

    public void setMdLightSleepPerc(int mdLightSleepPerc) {
        this.mdLightSleepPerc = mdLightSleepPerc;
    }

    public int getMdWakeSleepPerc() {
        return mdWakeSleepPerc;
    }

    public void setMdWakeSleepPerc(int mdWakeSleepPerc) {
        this.mdWakeSleepPerc = mdWakeSleepPerc;
    }

    public int getMdWakeUpTime() {
        return mdWakeUpTime;
    }

    public void setMdWakeUpTime(int mdWakeUpTime) {
        this.mdWakeUpTime = mdWakeUpTime;
    }

    /**
     * Reflects the key assigned by the database after insert, or 0 for a row that has not been
     * created yet.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returned as short; widening to int needs no cast, but setting it back does.
     */
    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this object's data.
     */
    public byte[] getSleepState() {
        return sleepState;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    public void setSleepState(byte[] sleepState) {
        this.sleepState = sleepState;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public short getWeekYear() {
        return weekYear;
    }

    public void setWeekYear(short weekYear) {
        this.weekYear = weekYear;
    }

    /**
     * Expands sleepState through Arrays.toString, which prints null when the array was never set.
     */
    @Override
    public String toString() {
        return "Analysis [id=" + id + ", apneaCount=" + apneaCount + ", apneaDuration=" + apneaDuration + ", asleepTime="
                + asleepTime + ", avgBreathRate=" + avgBreathRate + ", avgHeartRate=" + avgHeartRate + ", bodyMoveCount="
                + bodyMoveCount + ", bradycardiaDuration=" + bradycardiaDuration + ", bradypneaDuration=" + bradypneaDuration
                + ", deepSleepDuration=" + deepSleepDuration + ", duration=" + duration + ", heartbeatPauseCount="
                + heartbeatPauseCount + ", heartbeatPauseDuration=" + heartbeatPauseDuration + ", lightSleepDuration="
                + lightSleepDuration + ", maxBreathRate=" + maxBreathRate + ", maxHeartRate=" + maxHeartRate + ", memberId="
                + memberId + ", minBreathRate=" + minBreathRate + ", minHeartRate=" + minHeartRate + ", outOfBedCount="
                + outOfBedCount + ", outOfBedDuration=" + outOfBedDuration + ", remSleepDuration=" + remSleepDuration
                + ", scale=" + scale + ", startTime=" + startTime + ", year=" + year + ", week=" + week + ", weekYear="
                + weekYear + ", month=" + month + ", tachycardiaDuration=" + tachycardiaDuration + ", tachypneaDuration="
                + tachypneaDuration + ", turningOverCount=" + turningOverCount + ", wake=" + wake + ", wakeTimes=" + wakeTimes
                + ", mdDeepSleepPerc=" + mdDeepSleepPerc + ", mdRemSleepPerc=" + mdRemSleepPerc + ", mdLightSleepPerc="
                + mdLightSleepPerc + ", mdWakeSleepPerc=" + mdWakeSleepPerc + ", mdWakeUpTime=" + mdWakeUpTime + ", advice="
                + advice + ", sleepState=" + Arrays.toString(sleepState) + "]";
    }

    public int getBodyMoveLevel() {
        return bodyMoveLevel;
    }

    public void setBodyMoveLevel(int bodyMoveLevel) {
        this.bodyMoveLevel = bodyMoveLevel;
    }

    public int getSleepEfficient() {
        return sleepEfficient;
    }

    public void setSleepEfficient(int sleepEfficient) {
        this.sleepEfficient = sleepEfficient;
    }
}
