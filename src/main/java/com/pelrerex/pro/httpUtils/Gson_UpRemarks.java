package com.pelrerex.pro.httpUtils;

public class Gson_UpRemarks {
}
