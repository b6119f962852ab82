package com.pelrerex.pro.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.TestAccounts;
import com.pelrerex.pro.ui.help.LoginHelper;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/** Test support for the report jobs: a logged-in user whose nights are stored through ClientAnalyzeData. */
public class ReportNights {

	/** Registers and logs in a fresh account as the current member; returns its id. */
	public static int login() throws Exception {
		String email = "rep" + System.nanoTime() + "@example.com";
		int id = TestAccounts.register(email);
		JSONObject data = TestAccounts.login(email);
		LoginHelper.initDeviceServer();
		// the comment texts, as the login screen loads them
		new AnalysisServerImpi().DownCommentDataFromServer(data.getJSONObject("system").getInt("adviceCommentVersion"));
		AppHosts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new AdviceCommentDao().getComment().length() > 0;
			}
		});
		SleepApplication.getScreenManager().setCurrentUserMemberID(id);
		return id;
	}

	/** Analyses and stores a record of the given minutes from start (restless at its ends, calm between). */
	public static Analysis store(int memberId, int start, int minutes) {
		byte[] breath = new byte[minutes];
		short[] heart = new short[minutes];
		byte[] status = new byte[minutes];
		byte[] statusValue = new byte[minutes];
		for (int i = 0; i < minutes; i++) {
			boolean restless = i < 30 || i >= minutes - 20;
			breath[i] = (byte) (restless ? 17 + i % 3 : 13 + (i / 40) % 3);
			heart[i] = (short) (restless ? 72 + i % 5 : 58 + (i / 30) % 6);
			status[i] = (byte) (restless && i % 4 == 0 ? 4 : 0);
			statusValue[i] = (byte) (restless ? 6 : (i % 37 == 0 ? 2 : 0));
		}
		Detail d = new Detail();
		d.setBreathRate(breath);
		d.setHeartRate(heart);
		d.setStatus(status);
		d.setStatusValue(statusValue);
		Summary summ = new Summary();
		summ.setMemberId(memberId);
		summ.setRecordCount(minutes);
		summ.setSource(1);
		return new ClientAnalyzeData().analyzeDataAndSave2Server(start, 8f, (byte) 1, (byte) 60, d, summ);
	}

	/** The first fragment of the class in fm or the fragments it holds. */
	@SuppressWarnings("unchecked")
	public static <T> T find(FragmentManager fm, Class<T> type) {
		if (fm.getFragments() == null) {
			return null;
		}
		for (Fragment f : fm.getFragments()) {
			if (f == null) {
				continue;
			}
			if (type.isInstance(f) && f.getView() != null) {
				return (T) f;
			}
			T child = f.getView() == null ? null : find(f.getChildFragmentManager(), type);
			if (child != null) {
				return child;
			}
		}
		return null;
	}
}
