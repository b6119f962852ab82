package com.pelrerex.pro.bean;

public class HistoryDwon_Data_bean {
}
