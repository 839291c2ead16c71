package app.telrelor

/**
 * A progress of -1 means not started, and 1.0 means complete.
 */
data class VaCreateProgress(
    val progress:Double = -1.0,
    val imgUrl:String = "",
    val finCount:Int=0,
    val remainSec:Long=0,
    val isStream:Boolean=false,
    val isReadyButSlided:Boolean=false,
    val createCardIdx:Int?=null
){
    fun isComplete() =progress == 1.0

    fun isNotStarted() = progress < 0

    /** A failed create is reset to the not-started state, so that is what a failure leaves. */
    fun isFailed() = isNotStarted()
}
