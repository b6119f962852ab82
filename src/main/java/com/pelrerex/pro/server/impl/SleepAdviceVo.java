package com.pelrerex.pro.server.impl;

public class SleepAdviceVo {
}
