package com.norrilin;

/**
 * TagFilter 父类
 */
public abstract class TagFilter {
}
