package com.pelrerex.pro.httpUtils;

public class HttpResult {
}
