/*
 * Shows an editable screen of liked and disliked topic tags plus a duration choice, loaded once
 * through ProgramApi.getCoffeeSettings and written back with saveCoffeeSettings.
 * CoffeeDialogScreen keeps all state in remembered Compose holders and passes plain values and
 * callbacks to small stateless composables and top-level helpers. Every helper that changes tags
 * or the duration bumps editCount. Three counters drive saving: a LaunchedEffect saves silently
 * whenever editCount passes savingEditCount, the Save button runs the same runSaveFlow with a
 * toast and an exit, and the BackHandler is active only while editCount is above savedEditCount.
 */
package app.telrelor

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.CoffeeSettings
import com.cynolin.laifufm.util.SaveCoffeeSettingsResp
import com.cynolin.laifufm.util.TagItem
import app.lifecycle.fragment.Dispatchers
import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory as ToastFactory
import app.res.AppColors
import app.res.AppDrawables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.BaseActivity
import app.lifecycle.fragment.launchContext

/**
 * Each colour getter resolves its resource through colorResource at read time, so these can only
 * be read inside composition.
 */
private val MainPurple: Color
    @Composable get() = colorResource(AppColors.mainPurple)

private val LabelSecondary: Color
    @Composable get() = colorResource(AppColors.labelSecondary)

private val LabelPrimary: Color
    @Composable get() = colorResource(AppColors.labelPrimary)

private val LabelTertiary: Color
    @Composable get() = colorResource(AppColors.labelTertiary)

/**
 * Heading style for each section, rebuilt on every read because it pulls LabelPrimary from
 * composition.
 */
private val FirstTextStyle: TextStyle
    @Composable get() = TextStyle(
        color = LabelPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight(500),
        lineHeight = 27.sp
    )

private val SecondTextStyle: TextStyle
    @Composable get() = TextStyle(
        color = LabelSecondary,
        fontSize = 14.sp,
        lineHeight = 22.sp
    )

@Composable
internal fun CoffeeDialogScreen() {
    val scope = rememberCoroutineScope()
    // Starts from a default CoffeeSettings so titles and tips can render before loading ends; it
    // is replaced once getCoffeeSettings returns.
    val coffeeSettingsData: MutableState<CoffeeSettings> = remember { mutableStateOf(CoffeeSettings()) }
    // Editable copies of the loaded tag lists. The UI edits these, not coffeeSettingsData, and
    // runSaveFlow sends these.
    val posTags = remember { mutableStateListOf<TagItem>() }
    val negTags = remember { mutableStateListOf<TagItem>() }
    // -1 means no duration is chosen. It disables Save and blocks runSaveFlow until the user picks
    // one.
    val selectedTimeIndex = remember { mutableIntStateOf(-1) }
    // Bumped on every user edit
    val editCount = remember { mutableIntStateOf(0) }
    // Edit count at the start of the last save
    val savingEditCount = remember { mutableIntStateOf(0) }
    // Edit count confirmed by the server
    val savedEditCount = remember { mutableIntStateOf(0) }
    // True while a save coroutine runs; runSaveFlow will not start a second save until it clears.
    val isSaving = remember { mutableStateOf(false) }
    // Becomes true only after a successful load, so neither autosave nor Save can send the default
    // settings.
    val isLoaded = remember { mutableStateOf(false) }
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Once true, the BackHandler is switched off, so a later onBackPressed goes past this screen's
    // handler.
    val isExiting = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. loading and exceptionHandler are read here,
    // outside the launched coroutine.
    LaunchedEffect(Unit) {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        // The configured loading indicator is shown around the fetch, and the finally block clears
        // it whether the fetch succeeds or throws.
        scope.launch(Dispatchers.launchContext()) {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                // On success both lists are cleared before filling, so they mirror the loaded tags
                // exactly. A null selectedChoiceIdx becomes -1.
                val loaded = ProgramApi.getCoffeeSettings()
                coffeeSettingsData.value = loaded
                posTags.clear()
                posTags.addAll(loaded.posTags.tags)
                negTags.clear()
                negTags.addAll(loaded.negTags.tags)
                selectedTimeIndex.intValue = loaded.durationSetting.selectedChoiceIdx ?: -1
                // Set after every editable value is filled; this is what enables autosave and the
                // Save button.
                isLoaded.value = true
            } catch (e: Exception) {
                // If the coroutine was cancelled, ensureActive throws here, so cancellation is not
                // handed to onError.
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }
    // Save silently whenever there are edits that no save has picked up yet
    LaunchedEffect(isLoaded.value, editCount.intValue, savingEditCount.intValue, isSaving.value) {
        // Example: editCount 3, savingEditCount 2, idle. runSaveFlow sets savingEditCount to 3 and
        // isSaving to true, so the re-run skips. When isSaving clears, an edit made meanwhile
        // (editCount 4) starts another save. A failed save leaves savingEditCount at 3, so it is
        // not retried until the next edit. runSaveFlow also needs a chosen duration.
        if (isLoaded.value && !isSaving.value && editCount.intValue > savingEditCount.intValue) {
            runSaveFlow(
                posTags, negTags, scope, isLoaded, selectedTimeIndex, isSaving, editCount, isExiting,
                coffeeSettingsData, savingEditCount, dispatcher, savedEditCount, false, false
            )
        }
    }
    // Back is intercepted only while some edit has no successful save behind it. The handler
    // reports the click and leaves without saving. Setting isExiting disables this handler, so the
    // re-dispatched press goes to the next callback.
    BackHandler(enabled = !isExiting.value && editCount.intValue > savedEditCount.intValue) {
        isExiting.value = true
        ClickReporter.reportTypeClick(8, null, null)
        scope.launch {
            dispatcher?.onBackPressed()
        }
    }
    Column(Modifier.padding(start = 16.dp, top = 32.dp, end = 16.dp)) {
        // Save is enabled after loading and once a duration is chosen, the same guard runSaveFlow
        // applies. It saves with a toast and leaves on success.
        TopBar(onBack = {
            dispatcher?.onBackPressed()
        }, onDone = {
            runSaveFlow(
                posTags, negTags, scope, isLoaded, selectedTimeIndex, isSaving, editCount, isExiting,
                coffeeSettingsData, savingEditCount, dispatcher, savedEditCount, true, true
            )
        }, enabled = isLoaded.value && selectedTimeIndex.intValue >= 0)
        val settings = coffeeSettingsData.value
        TitleSection(settings.title, settings.tip)
        HorizontalDivider(color = colorResource(AppColors.divider))
    }
    // Scrolling body for the two tag sections and the duration picker. Its large top padding
    // offsets it from the top of its parent.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .padding(start = 16.dp, top = 159.dp, end = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        val settings = coffeeSettingsData.value
        // Liked topics. Removal and replacement go through helpers that bump editCount, and that
        // is what triggers autosave.
        TagSection(
            true,
            settings.posTags.title,
            settings.posTags.tip,
            posTags,
            "添加感兴趣的话题",
            settings.maxInputLength,
            "例如：AI，Elon Musk，大模型",
            onTagRemoved = { index -> removeTagAt(posTags, editCount, index) },
            onTagsSelected = { newTags -> replaceTags(posTags, editCount, newTags) }
        )
        // Disliked topics, wired the same way through removeTagItem and replaceTagsAlt.
        TagSection(
            false,
            settings.negTags.title,
            settings.negTags.tip,
            negTags,
            "添加不感兴趣的话题",
            settings.maxInputLength,
            "将减少推送你不感兴趣的话题",
            onTagRemoved = { index -> removeTagItem(negTags, editCount, index) },
            onTagsSelected = { newTags -> replaceTagsAlt(negTags, editCount, newTags) }
        )
        // A selectedIndex of -1 highlights no chip. Tapping a chip records its index and counts as
        // an edit.
        DurationSection(
            title = settings.durationSetting.title,
            tip = settings.durationSetting.tip,
            times = settings.durationSetting.choices,
            selectedIndex = selectedTimeIndex.intValue
        ) { index ->
            updateChoice(selectedTimeIndex, editCount, index)
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Back arrow and a Save label. When enabled is false, Save is greyed out and ignores taps.
 */
@Composable
private fun TopBar(
    onBack: () -> Unit,
    onDone: () -> Unit,
    enabled: Boolean,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(AppDrawables.icBack),
            "",
            Modifier
                .size(24.dp)
                .clickable { onBack() },
            tint = LabelPrimary
        )
        Text(
            text = "保存",
            modifier = Modifier.clickable(enabled = enabled) { onDone() },
            color = if (enabled) MainPurple else LabelTertiary,
            fontSize = 18.sp,
            fontWeight = FontWeight(500)
        )
    }
}

@Composable
private fun TitleSection(
    title: String,
    tip: String,
) {
    Column(Modifier.padding(vertical = 20.dp)) {
        Text(title, color = LabelPrimary, fontSize = 24.sp, fontWeight = FontWeight(600), lineHeight = 36.sp)
        Spacer(Modifier.height(8.dp))
        Text(tip, style = SecondTextStyle)
    }
}

/**
 * Draws a tag with a delete badge on its top-right corner. Only the badge reacts to taps and calls
 * onDelete.
 */
@Composable
private fun TagChip(
    item: TagItem,
    onDelete: () -> Unit,
) {
    // Keyed on the name, so a chip reused for a different tag starts again as single-line.
    val isMultiLine = remember(item.name) { mutableStateOf(false) }
    // Uses a 40.dp pill radius for one line and switches to 16.dp once the text wraps.
    val chipShape = RoundedCornerShape(if (isMultiLine.value) 16.dp else 40.dp)
    Box {
        Text(
            item.name,
            modifier = Modifier
                .background(colorResource(AppColors.chipBackground), chipShape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = LabelPrimary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            onTextLayout = { layout ->
                val multiLine = layout.lineCount > 1
                if (multiLine != isMultiLine.value) {
                    // Written only when wrapping starts or stops; the new value changes chipShape
                    // on the next recomposition.
                    isMultiLine.value = multiLine
                }
            }
        )
        // Shifted 10.dp to the right so the badge overhangs the chip's top-right corner.
        Image(
            painterResource(AppDrawables.icDelete),
            "删除",
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = 10.dp)
                .size(20.dp)
                .clickable { onDelete() }
        )
    }
}

@Composable
private fun AddTopicChip(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(40.dp))
            .drawBehind {
                // The dashed outline is drawn behind the content and is cut by the 40.dp clip
                // applied before it.
                drawDashedBorder(this)
            }
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(AppDrawables.icAdd), "", Modifier.size(24.dp), tint = MainPurple)
        Text(text, color = MainPurple, fontSize = 16.sp, lineHeight = 24.sp)
    }
}

/**
 * Strokes a 2.dp dashed rounded rectangle over the whole draw area, with 10-pixel dashes and gaps.
 * The 40.dp corner radius matches the chip's clip shape.
 */
private fun drawDashedBorder(scope: DrawScope) {
    with(scope) {
        val stroke = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        )
        val radius = 40.dp.toPx()
        drawRoundRect(
            color = Color(0xFFD8B4FF),
            cornerRadius = CornerRadius(radius, radius),
            style = stroke
        )
    }
}

/**
 * Fixed 70.dp tile showing a minute value. Selection changes only the fill and text colours.
 */
@Composable
private fun DurationChip(
    value: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val background = if (selected) Color(0xFFF0E1FF) else Color.Transparent
    Column(
        Modifier
            .size(70.dp)
            .border(0.6.dp, colorResource(AppColors.divider), RoundedCornerShape(20.dp))
            .background(background, RoundedCornerShape(20.dp))
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value.toString(),
            color = if (selected) MainPurple else LabelSecondary,
            fontSize = 24.sp,
            fontWeight = FontWeight(600),
            lineHeight = 36.sp
        )
        Text(
            "分钟",
            color = if (selected) MainPurple else LabelTertiary,
            fontSize = 12.sp,
            fontWeight = FontWeight(500),
            lineHeight = 18.sp
        )
    }
}

/**
 * Draws one DurationChip per entry of times. Indices passed to onSelected are positions in times,
 * and runSaveFlow later sends them as the chosen index.
 */
@Composable
private fun DurationSection(
    title: String,
    tip: String,
    times: List<Int>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
) {
    Column(Modifier.padding(vertical = 20.dp)) {
        Text(title, style = FirstTextStyle)
        Spacer(Modifier.height(4.dp))
        Text(tip, style = SecondTextStyle)
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            times.forEachIndexed { index, value ->
                DurationChip(value, index == selectedIndex) { onSelected(index) }
            }
        }
    }
}

@Composable
private fun TagSection(
    hasPositive: Boolean,
    title: String,
    tip: String,
    tags: List<TagItem>,
    addHint: String,
    topicMaxLength: Int,
    placeHolderText: String,
    onTagRemoved: (Int) -> Unit,
    onTagsSelected: (List<TagItem>) -> Unit,
) {
    // Each section has its own flag, so the liked and disliked sections open separate input
    // sheets.
    val showAddTopicInput = remember { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 20.dp)) {
        Text(title, style = FirstTextStyle)
        Spacer(Modifier.height(4.dp))
        Text(tip, style = SecondTextStyle)
        Spacer(Modifier.height(20.dp))
        tagFlowContent(tags, hasPositive, onTagRemoved)
        // The spacer appears only when chips exist, so an empty list leaves no gap above the add
        // chip.
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
        }
        AddTopicChip(addHint) { onTopicAddClick(hasPositive, showAddTopicInput) }
    }
    // Renders nothing until showAddTopicInput turns true.
    AddTopicInputDialog(
        tags = tags,
        showDialog = showAddTopicInput,
        topicMaxLength = topicMaxLength,
        placeHolderText = placeHolderText,
        onTagsSelected = { newTags -> onTopicsConfirmed(hasPositive, onTagsSelected, newTags) }
    )
}

/**
 * Wraps chips onto new lines. Each chip passes its current list index, so removal targets the
 * position at the time of the tap.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun tagFlowContent(
    tags: List<TagItem>,
    hasPositive: Boolean,
    onTagRemoved: (Int) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        tags.forEachIndexed { index, item ->
            TagChip(item) { onTagClick(hasPositive, item, onTagRemoved, index) }
        }
    }
}

/**
 * Reports the removal with type 5 or 6 and the tag's from value, then removes the tag by index.
 */
private fun onTagClick(hasPositive: Boolean, item: TagItem, onTagRemoved: (Int) -> Unit, index: Int) {
    ClickReporter.reportTypeClick(if (hasPositive) 5 else 6, null, item.from)
    onTagRemoved(index)
}

internal fun tagName(item: TagItem): String = item.name

/**
 * Reports the whole new list as names joined by commas, then passes it on. For example, tags A and
 * B plus a new C are reported as "A,B,C".
 */
private fun onTopicsConfirmed(
    hasPositive: Boolean,
    onTagsSelected: (List<TagItem>) -> Unit,
    newTags: List<TagItem>,
) {
    ClickReporter.reportTypeClick(if (hasPositive) 3 else 4, newTags.joinToString(",") { tagName(it) }, null)
    onTagsSelected(newTags)
}

/**
 * Counts as an edit even when choice equals the current index, so re-tapping the selected chip
 * still triggers an autosave.
 */
internal fun updateChoice(selectedTimeIndex: MutableIntState, editCount: MutableIntState, choice: Int) {
    selectedTimeIndex.intValue = choice
    editCount.intValue = editCount.intValue + 1
}

/**
 * Replaces the contents in place, so the screen keeps the same SnapshotStateList instance. One
 * edit is counted however many tags changed.
 */
internal fun replaceTags(tags: SnapshotStateList<TagItem>, editCount: MutableIntState, newTags: List<TagItem>) {
    tags.clear()
    tags.addAll(newTags)
    editCount.intValue = editCount.intValue + 1
}

/**
 * Same steps as replaceTags, used for the disliked list.
 */
internal fun replaceTagsAlt(tags: SnapshotStateList<TagItem>, editCount: MutableIntState, newTags: List<TagItem>) {
    tags.clear()
    tags.addAll(newTags)
    editCount.intValue = editCount.intValue + 1
}

/**
 * index must lie within the list; removeAt throws IndexOutOfBoundsException otherwise.
 */
internal fun removeTagAt(tags: SnapshotStateList<TagItem>, editCount: MutableIntState, index: Int) {
    tags.removeAt(index)
    editCount.intValue = editCount.intValue + 1
}

/**
 * Same steps as removeTagAt, used for the disliked list.
 */
internal fun removeTagItem(tags: SnapshotStateList<TagItem>, editCount: MutableIntState, index: Int) {
    tags.removeAt(index)
    editCount.intValue = editCount.intValue + 1
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun AddTopicInputDialog(
    tags: List<TagItem>,
    showDialog: MutableState<Boolean>,
    topicMaxLength: Int,
    placeHolderText: String,
    onTagsSelected: (List<TagItem>) -> Unit,
) {
    // While hidden, this composable leaves composition, which drops topicText and the focus
    // requester. Each opening therefore starts with empty text.
    if (!showDialog.value) return
    val topicText = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Dismissing the sheet only hides it; typed text is not added.
    ModalBottomSheet(
        onDismissRequest = { dismissTopicInput(showDialog) },
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = colorResource(AppColors.sheetBackground),
        dragHandle = null
    ) {
        addTopicSheetContent(
            topicMaxLength, focusRequester, scope, tags, onTagsSelected, showDialog, topicText, placeHolderText
        )
    }
    // Requests focus for the text field once per opening of the sheet.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

private fun dismissTopicInput(showDialog: MutableState<Boolean>) {
    showDialog.value = false
}

/**
 * Reports type 1 or 2 depending on the section, then opens that section's sheet.
 */
private fun onTopicAddClick(hasPositive: Boolean, showAddTopicInput: MutableState<Boolean>) {
    ClickReporter.reportTypeClick(if (hasPositive) 1 else 2, null, null)
    showAddTopicInput.value = true
}

/**
 * A text field with a confirm label laid over its bottom-right corner. The field's 66.dp end
 * padding keeps typed text clear of that label.
 */
@Composable
private fun addTopicSheetContent(
    topicMaxLength: Int,
    focusRequester: FocusRequester,
    scope: CoroutineScope,
    tags: List<TagItem>,
    onTagsSelected: (List<TagItem>) -> Unit,
    showDialog: MutableState<Boolean>,
    topicText: MutableState<String>,
    placeHolderText: String,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        BasicTextField(
            value = topicText.value,
            onValueChange = { newText -> onTopicTextChange(topicMaxLength, topicText, newText) },
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp, maxHeight = 144.dp)
                .background(colorResource(AppColors.chipBackground), RoundedCornerShape(16.dp))
                .padding(start = 12.dp, top = 14.dp, end = 66.dp, bottom = 12.dp)
                .focusRequester(focusRequester),
            textStyle = TextStyle(color = LabelPrimary, fontSize = 16.sp, lineHeight = 24.sp),
            cursorBrush = SolidColor(MainPurple),
            decorationBox = { innerTextField -> topicInputField(placeHolderText, topicText, innerTextField) }
        )
        // Confirm is disabled for blank or whitespace-only text, so the trimmed name passed on is
        // never empty.
        Text(
            "确认",
            Modifier
                .align(Alignment.BottomEnd)
                .clickable(enabled = !topicText.value.isBlank()) {
                    onConfirmTopic(scope, tags, onTagsSelected, showDialog, topicText)
                }
                .padding(14.dp),
            color = if (!topicText.value.isBlank()) MainPurple else LabelTertiary,
            fontSize = 16.sp,
            fontWeight = FontWeight(500)
        )
    }
}

/**
 * Shows the placeholder only while the text is empty, stacked with the real inner field.
 */
@Composable
private fun topicInputField(
    placeHolderText: String,
    topicText: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    if (topicText.value.isEmpty()) {
        Text(
            placeHolderText,
            style = TextStyle(color = LabelTertiary, fontSize = 16.sp, lineHeight = 24.sp)
        )
    }
    innerTextField()
}

/**
 * Rejects the whole change instead of truncating it. With a limit of 10, a paste reaching 12
 * characters shows the error toast and keeps the previous text.
 */
private fun onTopicTextChange(topicMaxLength: Int, topicText: MutableState<String>, newText: String) {
    if (newText.length > topicMaxLength) {
        ToastUtil.show(ToastFactory.errorToastText("此处最多输入${topicMaxLength}字"))
    } else {
        topicText.value = newText
    }
}

/**
 * Adds the trimmed text as a new TagItem at the end of the current list and passes the combined
 * list on. It then clears the text and closes the sheet.
 */
private fun onConfirmTopic(
    scope: CoroutineScope,
    tags: List<TagItem>,
    onTagsSelected: (List<TagItem>) -> Unit,
    showDialog: MutableState<Boolean>,
    topicText: MutableState<String>,
) {
    val loading = BaseActivity.config().loading
    val onError = exceptionHandler
    // Runs under the loading indicator, like the first fetch. If onTagsSelected throws, the sheet
    // stays open and keeps its text.
    scope.launch(Dispatchers.launchContext()) {
        try {
            if (loading != null) {
                EventViewModel.loadingFlow.emit(loading)
            }
            // Example: input "  AI " becomes a tag named "AI".
            val newTag = TagItem(name = topicText.value.trim())
            onTagsSelected(tags + newTag)
            topicText.value = ""
            showDialog.value = false
        } catch (e: Exception) {
            ensureActive()
            onError(e)
        } finally {
            if (loading != null) {
                EventViewModel.loadingFlow.emit(null)
            }
        }
    }
}

/**
 * Shared by autosave (no toast, stays on screen) and the Save button (toast, then exit). It does
 * nothing unless loading is done, a duration is chosen and no save is running, so a Save tap
 * during an autosave is ignored.
 */
private fun runSaveFlow(
    posTags: SnapshotStateList<TagItem>,
    negTags: SnapshotStateList<TagItem>,
    scope: CoroutineScope,
    isLoaded: MutableState<Boolean>,
    selectedTimeIndex: MutableIntState,
    isSaving: MutableState<Boolean>,
    editCount: MutableIntState,
    isExiting: MutableState<Boolean>,
    settingsData: MutableState<CoffeeSettings>,
    savingEditCount: MutableIntState,
    dispatcher: OnBackPressedDispatcher?,
    savedEditCount: MutableIntState,
    showToast: Boolean,
    exitAfterSave: Boolean,
) {
    if (isLoaded.value && selectedTimeIndex.intValue >= 0 && !isSaving.value) {
        // The edit count and copies of both lists are taken before launching. Edits made during
        // the request are not sent and still count as unsaved afterwards.
        val editCountAtSave = editCount.intValue
        val posList = posTags.toList()
        val negList = negTags.toList()
        val selectedTime = selectedTimeIndex.intValue
        // A save that exits sets isExiting up front, which turns off the BackHandler before the
        // request ends.
        if (exitAfterSave) {
            isExiting.value = true
            ClickReporter.reportTypeClick(7, null, null)
            val durationSetting = settingsData.value.durationSetting
            val selectedChoiceIdx = durationSetting.selectedChoiceIdx
            // Reports the new duration only when it differs from the loaded choice and is a valid
            // index. For example, loaded index 1 and chosen index 2 with choices [10, 20, 30]
            // reports "30".
            if (selectedChoiceIdx != selectedTime && selectedTime >= 0 &&
                selectedTime < settingsData.value.durationSetting.choices.size
            ) {
                ClickReporter.reportTypeClick(
                    9,
                    settingsData.value.durationSetting.choices[selectedTime].toString(),
                    null
                )
            }
        }
        // Set before launching, so the autosave effect and later calls see a save in progress at
        // once. savingEditCount marks these edits as picked up.
        isSaving.value = true
        savingEditCount.intValue = editCountAtSave
        val onError = exceptionHandler
        scope.launch(Dispatchers.launchContext()) {
            try {
                try {
                    val saveResult: SaveCoffeeSettingsResp =
                        ProgramApi.saveCoffeeSettings(posList, negList, selectedTime)
                    // A reply that carries errorToast counts as a failure. savedEditCount does not
                    // advance, and a save meant to exit stays on screen.
                    if (saveResult.errorToast != null) {
                        ToastUtil.show(ToastFactory.errorToastText(saveResult.errorToast))
                        if (exitAfterSave) {
                            isExiting.value = false
                        }
                    } else {
                        // This is the only place the confirmed count moves. It turns the
                        // BackHandler off when there are no newer edits.
                        savedEditCount.intValue = editCountAtSave
                        if (showToast) {
                            saveResult.toast?.let { msg ->
                                ToastUtil.show(ToastFactory.normalToastText(msg))
                            }
                        }
                        if (exitAfterSave) {
                            // isExiting is already true here, so this back press goes past the
                            // screen's BackHandler.
                            dispatcher?.onBackPressed()
                        }
                    }
                } finally {
                    // Cleared on every outcome before the outer catch runs. Clearing it re-runs
                    // the autosave effect, which then picks up edits made meanwhile.
                    isSaving.value = false
                }
            } catch (e: Exception) {
                // A thrown error also cancels the exit, leaving the user on the screen with the
                // edits still unconfirmed.
                if (exitAfterSave) {
                    isExiting.value = false
                }
                ensureActive()
                onError(e)
            }
        }
    }
}
