/*
 * Singleton client for the program/later_play/ list, covering paged listing, adding a program,
 * deleting programs, clearing the list and opening a program. Listing posts a JSON body, while
 * add, delete and open send multipart fields built with ParseResultFactory. Deleting and clearing
 * share deleteProgramsInMode, whose mode field separates selected deletes from clear-all. The
 * $default helpers fill in null for an omitted reason according to a bit mask.
 */
package com.cynolin.laifufm.api;

import http.RequestSpec;

import com.cynolin.laifufm.util.PageReqV2;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import core.DialogSection;
import core.ParseResultFactory;

import collections.ListsKt;

import boxing.Boxing;

import coroutines.Continuation;

import request.RequestParams;

public final class ProgramTalviNixApi extends BaseApi {
    public static final String BASE_PATH = "program/later_play/";
    public static final ProgramTalviNixApi INSTANCE = new ProgramTalviNixApi();

    public ProgramTalviNixApi() {
        super(null);
    }

    @Override
    public String getBasePath() {
        return BASE_PATH;
    }

    /**
     * Posts the PageReqV2 as a JSON body and expects ApiResp<PageRespV2<HomeRecommend>>.
     */
    public final Object getTalviNixList(PageReqV2 pageReqV2, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "list", getBasePath());
        TypeToken responseType = new TalviNixListResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setJsonBody(params, pageReqV2);
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }

    /**
     * Sends one multipart field, program_id, boxed as a Long.
     */
    public final Object addToTalviNix(long programId, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "add", getBasePath());
        TypeToken responseType = new AddToTalviNixResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("program_id", Boxing.boxLong(programId)));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }

    /**
     * Bit 2 of the mask marks the second argument, reason, as omitted. For example, mask 2 forces
     * reason to null even if one was passed. Other bits are ignored.
     */
    public static Object deletePrograms$default(ProgramTalviNixApi programTalviNixApi, List list, String reason, Continuation continuation, int mask, Object obj) {
        if ((mask & 2) != 0) {
            reason = null;
        }
        return programTalviNixApi.deletePrograms(list, reason, continuation);
    }

    public final Object deletePrograms(List list, String reason, Continuation continuation) {
        return deleteProgramsInMode(false, list, reason, continuation);
    }

    public static Object deleteProgramsInMode$default(ProgramTalviNixApi programTalviNixApi, boolean clearAll, List list, String reason, Continuation continuation, int mask, Object obj) {
        if ((mask & 4) != 0) {
            reason = null;
        }
        return programTalviNixApi.deleteProgramsInMode(clearAll, list, reason, continuation);
    }

    /**
     * The URL is built through buildUrl$default with mask 1, so the base-path argument is left to
     * buildUrl's default. Every other method here passes getBasePath() instead.
     */
    public final Object deleteProgramsInMode(boolean clearAll, List list, String reason, Continuation continuation) {
        String url = BaseApi.buildUrl$default(this, "delete", null, 1, null);
        TypeToken responseType = new DeleteFromTalviNixResponseType();
        RequestParams params = new RequestParams();
        // The parts always include program_ids and mode, where mode is 1 when clearAll is true and
        // 0 otherwise. The reason part is added only when reason is non-null, so the request
        // carries two or three parts.
        List parts = ListsKt.createListBuilder();
        parts.add(ParseResultFactory.create("program_ids", list));
        parts.add(ParseResultFactory.create("mode", Boxing.boxInt(clearAll ? 1 : 0)));
        if (reason != null) {
            parts.add(ParseResultFactory.create("reason", reason));
        }
        // The built list is turned into an array so it can be passed as the varargs to
        // setMultipartBody.
        DialogSection[] partArray = (DialogSection[]) ((Collection) ListsKt.build(parts)).toArray(new DialogSection[0]);
        INSTANCE.setMultipartBody(params, Arrays.copyOf(partArray, partArray.length));
        // This is the only call in this class that uses the DELETE method.
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.delete(), responseType, params, false, continuation);
    }

    /**
     * Clearing goes through the $default helper with clearAll true, a null list and mask 4, so
     * reason is null. The request therefore carries program_ids as null and mode as 1.
     */
    public final Object clearTalviNix(Continuation continuation) {
        return deleteProgramsInMode$default(this, true, null, null, continuation, 4, null);
    }

    /**
     * Sends three multipart fields: track_program_id, page_size and modes. The reply is parsed as
     * ApiResp<PlaySequenceResp>.
     */
    public final Object openTalviNixProgram(long programId, int pageSize, List modes, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "open", getBasePath());
        TypeToken responseType = new TalviNixOpenResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("track_program_id", Boxing.boxLong(programId)), ParseResultFactory.create("page_size", Boxing.boxInt(pageSize)), ParseResultFactory.create("modes", modes));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }
}
