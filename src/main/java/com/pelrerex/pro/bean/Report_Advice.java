package com.pelrerex.pro.bean;

public class Report_Advice {
}
