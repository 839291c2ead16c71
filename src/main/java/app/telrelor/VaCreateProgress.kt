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
}
