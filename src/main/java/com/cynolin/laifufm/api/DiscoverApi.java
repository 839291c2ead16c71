/*
 * Singleton client for the discover/ endpoints. Each method follows the same steps: join a path
 * with BASE_PATH through buildUrl, pick the matching Gson type token, and fill a RequestParams. It
 * then sends a GET through requestSuspend, passing false for its last flag. getMain, getAllListen
 * and getCreationExcellent send no fields. getScene and getContentTab add named fields with
 * FormFieldUtil. Three of the endpoints share the DiscoverProgramListResp payload shape.
 */
package com.cynolin.laifufm.api;

import request.FormFieldUtil;
import request.RequestParams;

import http.RequestSpec;

import boxing.Boxing;

import com.google.gson.reflect.TypeToken;

import coroutines.Continuation;

public final class DiscoverApi extends BaseApi {
    public static final String BASE_PATH = "discover/";
    public static final DiscoverApi INSTANCE = new DiscoverApi();

    public DiscoverApi() {
        super(null);
    }

    @Override
    public String getBasePath() {
        return BASE_PATH;
    }

    public final Object getMain(Continuation continuation) {
        String url = BaseApi.buildUrl(this, "main", BASE_PATH);
        TypeToken responseType = new DiscoverMainResponseType();
        RequestParams params = new RequestParams();
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    public final Object getAllListen(Continuation continuation) {
        String url = BaseApi.buildUrl(this, "all_listen", BASE_PATH);
        TypeToken responseType = new DiscoverAllListenResponseType();
        RequestParams params = new RequestParams();
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    public final Object getCreationExcellent(Continuation continuation) {
        String url = BaseApi.buildUrl(this, "creation_excellent", BASE_PATH);
        TypeToken responseType = new DiscoverCreationExcellentResponseType();
        RequestParams params = new RequestParams();
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    /**
     * Sends the scene string as the single field named scene.
     */
    public final Object getScene(String scene, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "scene", BASE_PATH);
        TypeToken responseType = new DiscoverSceneResponseType();
        RequestParams params = new RequestParams();
        FormFieldUtil.addField(params, "scene", scene);
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    /**
     * Sends four fields for cursor-based paging: tab, cursor, count and novel_tag. The count is
     * boxed into an Integer before being added.
     */
    public final Object getContentTab(String tab, String cursor, int count, String novelTag, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "content_tab", BASE_PATH);
        TypeToken responseType = new DiscoverContentTabResponseType();
        RequestParams params = new RequestParams();
        FormFieldUtil.addField(params, "tab", tab);
        FormFieldUtil.addField(params, "cursor", cursor);
        FormFieldUtil.addField(params, "count", Boxing.boxInt(count));
        FormFieldUtil.addField(params, "novel_tag", novelTag);
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }
}
