package com.pelrerex.pro.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.ui.SleepApplication;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * The app's SQLite database (sleep records, remarks, failed uploads), one per application.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DB_NAME = "sleep.db";
	private static final int DB_VERSION = 1;
	private static final Class<?>[] TABLES = { Summary.class, Detail.class, Analysis.class,
			RemarkBean.class, UpHistorysErr.class };

	private static DataBaseHelper helper;
	private final Context context;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DataBaseHelper getHelper() {
		Context app = SleepApplication.getScreenManager();
		if (helper == null || helper.context != app) {
			helper = new DataBaseHelper(app);
		}
		return helper;
	}

	/**
	 * The calendar of an epoch-second time in a zone given in hours.
	 */
	static Calendar calendar(int startTime, float timezone) {
		Calendar c = Calendar.getInstance(new SimpleTimeZone((int) (timezone * 3600000), "record"));
		c.setTimeInMillis(startTime * 1000L);
		return c;
	}

	/**
	 * Removes the rows of one member and start time, so that a saved record replaces them.
	 */
	static <T> void deleteSame(Dao<T, Integer> dao, int memberId, int startTime)
			throws SQLException {
		DeleteBuilder<T, Integer> db = dao.deleteBuilder();
		db.where().eq("memberId", memberId).and().eq("startTime", startTime);
		db.delete();
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		try {
			for (Class<?> c : TABLES) {
				TableUtils.createTableIfNotExists(cs, c);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
		onCreate(db, cs);
	}
}
