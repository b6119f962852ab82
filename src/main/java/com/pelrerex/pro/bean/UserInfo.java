package com.pelrerex.pro.bean;

public class UserInfo {
}
