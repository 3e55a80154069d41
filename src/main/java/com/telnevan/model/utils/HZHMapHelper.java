package com.telnevan.model.utils;

/**
 * 已废弃，功能与 {@link HZHUtils} 相同
 *
 */
@Deprecated
public class HZHMapHelper extends HZHUtils {

}
