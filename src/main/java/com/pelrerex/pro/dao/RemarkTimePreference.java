package com.pelrerex.pro.dao;

public class RemarkTimePreference {
}
