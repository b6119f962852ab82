/*
 * Stand-in for the maker's native phone sleep algorithm (libAlgorithm_ACT), which can't be had.
 * It is not the real algorithm: it counts moving and still accelerometer samples and minutes
 * and fills Algorithm_OUT_ACT from those counts, so that phone monitoring runs.
 * JNI for com.renledex.jni.PhoneSleepJni.phoneSleep(Algorithm_IN_ACT).
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define SAMPLES_PER_MIN (32 * 60) /* 32 Hz */
#define MAX_MIN (48 * 60)
#define MOVE_G 0.05f              /* change in g between samples that counts as moving */
#define MOVES_PER_MIN 3           /* moving samples that make a minute a moving one */
#define ASLEEP_MIN 5              /* still minutes in a row taken as asleep */

static float px, py, pz;
static int have_prev;
static int min_samples, min_moves;
static unsigned char moved[MAX_MIN]; /* 1 for a minute with movement */
static int nmin;
static int still_run;

static void reset(void)
{
	have_prev = 0;
	min_samples = 0;
	min_moves = 0;
	nmin = 0;
	still_run = 0;
	memset(moved, 0, sizeof(moved));
}

/* Takes one sample; returns 1 when it moved. */
static int sample(float x, float y, float z)
{
	int moving = have_prev && fabsf(x - px) + fabsf(y - py) + fabsf(z - pz) > MOVE_G;
	px = x;
	py = y;
	pz = z;
	have_prev = 1;
	min_samples++;
	min_moves += moving;
	if (min_samples == SAMPLES_PER_MIN) {
		int m = min_moves >= MOVES_PER_MIN;
		if (nmin < MAX_MIN) {
			moved[nmin++] = (unsigned char) m;
		}
		still_run = m ? 0 : still_run + 1;
		min_samples = 0;
		min_moves = 0;
	}
	return moving;
}

JNIEXPORT jobject JNICALL Java_com_renledex_jni_PhoneSleepJni_phoneSleep(JNIEnv *env,
		jobject thiz, jobject in)
{
	jclass inCls = (*env)->GetObjectClass(env, in);
	jclass outCls = (*env)->FindClass(env, "com/renledex/jni/Algorithm_OUT_ACT");
	jmethodID ctor;
	jobject out;
	jbyte flag;
	jshort testTip = 0;
	jbyte music, alarm = 0;

	if (outCls == NULL) {
		return NULL;
	}
	ctor = (*env)->GetMethodID(env, outCls, "<init>", "()V");
	out = (*env)->NewObject(env, outCls, ctor);
	flag = (*env)->GetByteField(env, in, (*env)->GetFieldID(env, inCls, "Flag_Control", "B"));

	if (flag == 0 || flag == 1) {
		reset();
	} else if (flag == 2 || flag == 5) {
		float x = (*env)->GetFloatField(env, in, (*env)->GetFieldID(env, inCls, "X_Data", "F"));
		float y = (*env)->GetFloatField(env, in, (*env)->GetFieldID(env, inCls, "Y_Data", "F"));
		float z = (*env)->GetFloatField(env, in, (*env)->GetFieldID(env, inCls, "Z_Data", "F"));
		jshort alarmWindow = (*env)->GetShortField(env, in,
				(*env)->GetFieldID(env, inCls, "Alarm_Duration", "S"));
		int moving = sample(x, y, z);
		if (flag == 5) {
			testTip = (jshort) moving;
		}
		/* inside the alarm window, movement wakes the sleeper */
		alarm = (jbyte) (alarmWindow > 0 && moving);
	} else if (flag == 3) {
		jint secs = (*env)->GetIntField(env, in,
				(*env)->GetFieldID(env, inCls, "Calib_MonSec", "I"));
		int total = secs > 0 ? secs / 60 : 0;
		int i;
		jbyteArray states;
		jbyte *s;
		if (total > MAX_MIN) {
			total = MAX_MIN;
		}
		/* the recorded minutes are spread over the wall-clock minutes; a minute is asleep
		 * when it and the one before it were still */
		states = (*env)->NewByteArray(env, total);
		s = (*env)->GetByteArrayElements(env, states, NULL);
		for (i = 0; i < total; i++) {
			int j = nmin > 0 ? (int) ((long) i * nmin / total) : 0;
			s[i] = (jbyte) (nmin > 0 && j > 0 && !moved[j] && !moved[j - 1]);
		}
		(*env)->ReleaseByteArrayElements(env, states, s, 0);
		(*env)->SetShortField(env, out, (*env)->GetFieldID(env, outCls, "Total_Monitor_Time", "S"),
				(jshort) total);
		(*env)->SetObjectField(env, out, (*env)->GetFieldID(env, outCls, "Sleep_State", "[B"),
				states);
	}

	music = (jbyte) (still_run >= ASLEEP_MIN ? 0 : 1);
	(*env)->SetShortField(env, out,
			(*env)->GetFieldID(env, outCls, "Flag_Placement_TestTip", "S"), testTip);
	(*env)->SetByteField(env, out, (*env)->GetFieldID(env, outCls, "Flag_Sleep_Music", "B"),
			music);
	(*env)->SetByteField(env, out, (*env)->GetFieldID(env, outCls, "Flag_Alarm_Clock", "B"),
			alarm);
	return out;
}
