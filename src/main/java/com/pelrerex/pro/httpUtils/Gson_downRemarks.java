package com.pelrerex.pro.httpUtils;

public class Gson_downRemarks {
}
