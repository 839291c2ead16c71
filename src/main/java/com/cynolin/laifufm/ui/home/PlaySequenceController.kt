/*
 * Keeps an album-ordered run of programs inside the home feed: it fetches pages of neighbouring
 * programs around the current one, splices them into a private sequence list and into feedList,
 * and pages further as playback nears either end. State on the companion (album id, whether the
 * sequence is on, the blocked flag) is shared by every instance, while index, sequence and the
 * exhaustion flags belong to one controller. The usual path is toggleSequence or playProgram, then
 * startAlbumSequence, fetchSequence, mergeSequence and setFeed, which replaces feedList and then
 * pushes the card index and a refresh through listCase. Fetches run in coroutines via launchIn, so
 * the sequence and the feed change after these calls return.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ProgramTalviNixApi
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.PlaySequenceResp
import com.github.dravedor.utils.ui.EventViewModel
import app.host.CoroutineLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import app.ui.UiFactory.normalToastText

internal class PlaySequenceController(
    override val scope: CoroutineScope, 
    private val feedList: MutableStateFlow<List<HomeRecommend>>,
    private val listCase: HomeViewModel3
): CoroutineLauncher {
    
    /** 节目序列全局状态设置，初始为设置为非拦截*/
    companion object SequenceSettings{

        /** 当前顺序播放归属专辑ID */
        private var currentAlbumId: Long? = null

        /** 是否已开启专辑内顺序播放 */
        private var albumSequenceOn = false

        /** 顺序播放拦截状态标识*/
        private var sequenceBlocked = false

        /** 归属专辑ID变化事件，只保留最新一个 */
        private val _sequenceFlow = MutableSharedFlow<Long?>(1, 0, BufferOverflow.DROP_OLDEST)

        /** 顺序播放是否处于拦截状态*/
        val isBlocked get() = sequenceBlocked

        /** 判断指定节目是否在当前播放序列中*/
        fun isInSequence(item: HomeRecommend): Boolean = item.isTalviNix == true && isTalviNixActive || isCurrentAlbum(item.albumId)

        /** 判断指定专辑ID是否为当前播放序列归属ID*/
        fun isCurrentAlbum(id: Long?): Boolean = currentAlbumId == id && id != null

        /** 是否为稍后听模式*/
        val isTalviNixActive get() = currentAlbumId == -180932180L

        /** 修改当前归属专辑ID，用于设置当前播放序列归属*/
        fun setCurrentAlbum(newId: Long?){
            currentAlbumId = newId
            // With replay 1 and DROP_OLDEST, tryEmit does not fail, and a collector that
            // subscribes later still receives the latest id.
            sequenceFlow.tryEmit(newId)
        }

        /** 修改当前归属专辑ID为 稍后听，或清空*/
        fun setTalviNix(isTalviNix: Boolean) = setCurrentAlbum(if (isTalviNix) -180932180L else null)

        /** 修改是否拦截*/
        fun setBlocked(blocked: Boolean) {
            sequenceBlocked = blocked
        }

        /** 当前顺序播放归属专辑ID 发生变化 */
        val sequenceFlow get() = _sequenceFlow

    }


    // ================= 属性 =================
    var index = 0                               //当前索引
    /**
     * Set only by fetchSequence and cleared only by resetFlags.
     */
    private var noMoreBackward = false          //是否无更多向前专辑节目
    private var noMoreForward = false           //是否无更多向后专辑节目
    /**
     * Programs in play order with the current one included; mergeSequence grows it around that
     * program and clearSequence empties it.
     */
    private val sequence = mutableListOf<HomeRecommend>()        //记录节目排序列表
    /**
     * Page size per direction; a page shorter than this marks that direction as exhausted.
     */
    private val pageThreshold = 5               //一次拉取专辑节目的数量
    val currentProgram: HomeRecommend?          //当前节目
        get() = feedList.value.getOrNull(index)

    // ================= 公开 API =================

    /** 可预加载专辑节目信息，预加载符合条件后，会触发预加载 */
    fun tryLoadNextPage(nextPage: Pair<Boolean, Boolean>): Boolean {
        if(!albumSequenceOn) return false
        if((nextPage.second && noMoreForward) ||
            (nextPage.first && noMoreBackward)) return false
        val albumId = currentAlbumId ?: return false
        val current = currentProgram ?: return false
        // A program missing from the sequence stops paging, so items added outside mergeSequence
        // never trigger a fetch.
        val currentIndex = sequence.indexOfProgram(current.programId)
        if(currentIndex == -1) return false
        // Paging starts only within one step of the requested end: with 10 items, forward needs
        // currentIndex of at least 8 and backward needs at most 1; when both directions are asked,
        // both tests must pass.
        if((nextPage.first && currentIndex > 1) ||
            (nextPage.second && currentIndex < sequence.size - 2))
            return false

        // Returns true once the fetch is launched, before the merge has run.
        launchIn {
            val resp = fetchSequence(nextPage, albumId, current)
            mergeSequence(resp, current)
        }
        return true
    }

    fun playProgram(program: HomeRecommend) {

        // A blocked state, or a running sequence whose current program is from the same album,
        // takes the delayed path below.
        if (!sequenceBlocked) {
            // 未开启专辑内顺序播放时，直接插入节目
            if(!albumSequenceOn) {
                listCase.upsertRecommend(program, true, index+1)
                return
            }

            // 没有当前节目或不属于同一专辑时，直接插入节目
            val current = currentProgram
            if (current == null || program.albumId != current.albumId) {
                listCase.upsertRecommend(program, true, index+1)
                return
            }
        }


        // 插入节目并稍作延迟后，再处理顺序播放
        launchIn {
            listCase.upsertRecommend(program, true, index+1)
            // After the pause, restartAlbumSequence calls clearSequence, which keeps whichever
            // program index points to at that time.
            delay(300)
            // The blocked flag is read again after the delay, so a setBlocked call during it
            // decides the branch.
            if(isBlocked){
                // 拦截状态下切换为稍后听
                setTalviNix(true)
            } else {
                restartAlbumSequence(program.albumId, program)
            }
        }
    }

    /** 切换专辑内顺序播放模式 */
    fun toggleSequence() {
        val id = currentAlbumId
        val hadSequence = albumSequenceOn
        // A non-null album id always leaves the sequence on, rebuilding an existing one or
        // starting a new one; if there is no current program the flag is still set but nothing is
        // fetched.
        albumSequenceOn = id != null
        if (id == null) {
            cancelSequence()
            return
        }

        val current = currentProgram ?: return

        if (hadSequence) {
            restartAlbumSequence(id, current)
        } else {
            startAlbumSequence(id, current)
        }
    }

    /**
     * Only the list, the feed and the paging flags are reset here; albumSequenceOn and
     * currentAlbumId are left as they are.
     */
    fun cancelSequence(){
        clearSequence()
        resetFlags()
        EventViewModel.toastFlow.emitSafely(normalToastText("已取消专辑内顺序播放")) // 取消成功提示
    }

    // ================= 内部逻辑 =================

    /** 当前顺序中拓展节目 */
    private fun mergeSequence(list: PlaySequenceResp, current: HomeRecommend){

        // 候选区间的节目ID
        val candidates = LinkedHashSet<Long>().apply {
            // Old copies of every fetched id are removed from the sequence and the feed before
            // re-insertion, so no program appears twice.
            list.forwardList1.forEach { add(it.programId) }
            list.backwardList1.forEach { add(it.programId) }
        }

        // 从 顺序队列 中去除 候选区间节目
        sequence.removeAll { it.programId in candidates }

        // 当前节目在顺序队列中的位置
        var insertIndex = sequence.indexOfProgram(current.programId)

        // 不在顺序队列中时，以当前节目重新初始化
        if(insertIndex == -1) {
            sequence.clear()
            sequence.add(current)
            insertIndex = 0
        }

        // 向后节目插在当前节目之后，向前节目插在当前节目之前
        sequence.addAll(insertIndex + 1, list.forwardList1)
        sequence.addAll(insertIndex, list.backwardList1)

        // Each sequence item is cached under pid_ plus its programId, overwriting older entries.
        sequence.forEach { listCase.recommendCache["pid_${it.programId}"] = it }

        val mutable = feedList.value.toMutableList()

        mutable.removeAll { it.programId in candidates }

        val last = sequence.lastOrNull()
        // True only when current began the sequence, the last item belongs to another album and
        // isTalviNixActive is false.
        val moveToBack = (insertIndex == 0
                && (last == null || current.albumId != last.albumId)
                && !isTalviNixActive
                )

        val playId: Long

        if(moveToBack) {
            // Current leaves the sequence and both pages go straight after it in the feed,
            // backward items before forward ones; playback moves to the new sequence[0].
            sequence.removeIf { current.programId == it.programId }
            mutable.addAll(mutable.indexOfProgram(current.programId) + 1, list.forwardList1)
            mutable.addAll(mutable.indexOfProgram(current.programId) + 1, list.backwardList1)
            playId = sequence[0].programId
        } else {
            // The feed mirrors the sequence here: backward items just before current, forward
            // items just after, and current keeps playing.
            mutable.addAll(mutable.indexOfProgram(current.programId) + 1, list.forwardList1)
            mutable.addAll(mutable.indexOfProgram(current.programId), list.backwardList1)
            playId = current.programId
        }

        setFeed( mutable, playId )
    }

    /** 数据拉取逻辑 */
    private suspend fun fetchSequence(nextPage: Pair<Boolean, Boolean>, id: Long, recommend: HomeRecommend): PlaySequenceResp {

        // first requests the backward page (span 1) and second the forward page (span 0); both
        // give [1, 0], and any call without first gets [0].
        val span = if (nextPage.first && nextPage.second) listOf(1, 0)
        else if (nextPage.first) listOf(1) else listOf(0)

        // In this mode the album id is not sent; the TalviNix endpoint receives only the program
        // id.
        val resp =  if(isTalviNixActive) {
            ProgramTalviNixApi.openTalviNixProgram(recommend.programId, pageThreshold, span)

        } else {
            AlbumApi.fetchPlaySequence(id, recommend.albumId , recommend.programId, pageThreshold, span)

        }
        // A page shorter than pageThreshold marks that direction as exhausted. Only the flags of
        // the requested directions are rewritten.
        if (nextPage.first) noMoreBackward = resp.backwardList1.size < pageThreshold
        if (nextPage.second) noMoreForward = resp.forwardList1.size < pageThreshold
        return resp
    }

    /** 获取指定节目在指定列表的下标，没有返回-1 */
    private fun List<HomeRecommend>.indexOfProgram(programId: Long): Int { return this.indexOfFirst { it.programId == programId } }

    /** 从列表中移除顺序内除当前节目以外的节目 */
    private fun MutableList<HomeRecommend>.excludeSequence(recommend: HomeRecommend?){
        // A null program removes nothing; otherwise every sequence member except that program
        // leaves the list.
        val current = recommend ?: return
        val ss = sequence.map{ it.programId }.toSet()
        this.removeAll { item ->
            item.programId in ss && item.programId != current.programId
        }
    }

    /** 清空顺序队列，并从列表中移除顺序内的其他节目 */
    private fun clearSequence() {
        // With an empty sequence the feed is left untouched.
        if (sequence.isEmpty()) return
        val list = feedList.value.toMutableList()
        val current = currentProgram
        list.excludeSequence(current)

        sequence.clear()

        // Without a current program the sequence is still emptied, but setFeed skips the write and
        // the feed keeps its items.
        setFeed(list, current?.programId)
    }

    private fun resetFlags() {
        noMoreBackward = false
        noMoreForward = false
    }

    private fun startAlbumSequence(id: Long, recommend: HomeRecommend) {

        launchIn {
            val nextPage = true to true
            val resp = fetchSequence(nextPage, id, recommend)
            // The sequence is cleared only after the fetch returns, and merging from
            // resp.trackProgram always rebuilds it with that program at insertIndex 0.
            sequence.clear()
            mergeSequence(resp, resp.trackProgram)
            EventViewModel.toastFlow.emit(normalToastText("已开启专辑内顺序播放"))
        }
    }

    private fun restartAlbumSequence(id: Long, recommend: HomeRecommend) {
        // The old sequence leaves the feed at once; the new one appears only when the launched
        // fetch completes.
        clearSequence()
        startAlbumSequence(id, recommend)
    }

    private fun notifyIndexChanged(idx: Int) {
        // -1 means the program is absent from the list, and then no event is sent.
        if(idx == -1) return
        listCase.cardIndexFlow.emitSafely(idx)
        listCase.refreshFlow.emitSafely(Unit)
    }

    private fun setFeed(list: List<HomeRecommend>, programId: Long?) {
        // 不为null才会更新feed，否则不更新列表
        if(programId != null) {
            val idx = list.indexOfProgram(programId)
            // feedList is replaced even when programId is missing from list; only the index events
            // are skipped.
            feedList.value = list
            notifyIndexChanged(idx)
        }
    }

}
