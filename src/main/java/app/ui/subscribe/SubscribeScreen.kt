package app.ui.subscribe

import androidx.compose.runtime.Composable

/** The Subscribe tab of the home page: the new programs of the subscribed albums. */
@Composable
fun SubscribeScreen() {
    SubscribeProgramsList(null)
}

/** The subscribe pages opened from the tab (SubscribeSecondLp, SubscribeThirdLp). */
object SubscribeScreen {
    /** The programs of one subscription list. */
    @Composable
    fun subscribeSecondScreen(productId: Long) {
        SubscribeProgramsList(productId)
    }

    /** All new programs of the subscribed albums, as on the tab. */
    @Composable
    fun subscribeThirdScreen() {
        SubscribeProgramsList(null)
    }
}
