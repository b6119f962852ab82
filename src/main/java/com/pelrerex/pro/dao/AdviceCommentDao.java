package com.pelrerex.pro.dao;

public class AdviceCommentDao {
}
