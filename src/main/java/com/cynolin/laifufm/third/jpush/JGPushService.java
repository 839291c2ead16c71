package com.cynolin.laifufm.third.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * JPush Service - 继承 JCommonService
 */
public final class JGPushService extends JCommonService {}
