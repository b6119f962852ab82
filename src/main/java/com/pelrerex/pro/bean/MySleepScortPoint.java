package com.pelrerex.pro.bean;

/**
 * Score input of a night's comment (AnalysisServer.getNightCommentAndFactorKey); callers pass null.
 */
public class MySleepScortPoint {
}
