package com.pelrerex.pro.dao;

public class SleepDataRemarkDao {
}
