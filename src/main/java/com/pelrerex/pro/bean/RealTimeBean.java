package com.pelrerex.pro.bean;

public class RealTimeBean {
}
