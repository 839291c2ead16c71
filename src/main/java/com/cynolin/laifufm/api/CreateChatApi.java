/*
 * Singleton client for a single chat-creation call, with an empty base path. createChat logs the
 * request object, builds the create_chat/create URL with an empty base, and attaches the request
 * as a JSON body. It then issues a POST through requestSuspend, which parses the reply as
 * ApiResp<WsProgInfo> using CreateChatResponseType.
 */
package com.cynolin.laifufm.api;

import com.google.gson.reflect.TypeToken;

import coroutines.Continuation;

import http.RequestSpec;

import app.ui.AppLogger;

import request.RequestParams;

public final class CreateChatApi extends BaseApi {
    public static final String BASE_PATH = "";
    public static final CreateChatApi INSTANCE;

    public CreateChatApi() {
        super(null);
    }

    static {
        CreateChatApi instance = new CreateChatApi();
        INSTANCE = instance;
    }

    @Override
    public String getBasePath() {
        return BASE_PATH;
    }

    public final Object createChat(CreateChatCreateReq req, Continuation continuation) {
        // The log line includes the request's toString output, so whatever that prints ends up in
        // the log.
        AppLogger.INSTANCE.logInfo("CreateChatApi", "[HTTP_REQ] create_chat/create body=" + req);
        String url = BaseApi.buildUrl(this, "create_chat/create", "");
        TypeToken responseType = new CreateChatResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setJsonBody(params, req);
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }
}
