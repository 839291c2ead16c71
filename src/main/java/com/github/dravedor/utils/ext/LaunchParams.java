package com.github.dravedor.utils.ext;

import android.os.Parcelable;

/**
 * 启动参数用 Parcelable 接口
 */
public interface LaunchParams extends Parcelable {}
