/*
 * Draws a full-size box with an "API" button in its bottom-end corner; tapping it opens an
 * AlertDialog whose text field edits the API base domain. Confirm trims the text, saves it into
 * the save hint through LocalData.updateSaveHint, reports the switch through ClickReporter and
 * closes the dialog. Dismiss and cancel only close it.
 */
package com.cynolin.laifufm.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.DevToolsComposables
import com.cynolin.laifufm.api.ClickReporter
import com.github.dravedor.utils.ui.BaseActivity

/**
 * Dev tools over an activity: a corner button opens the dialog that sets the custom API base
 * domain (SaveHint.devApiBaseDomain, read by BaseApi.baseOr).
 */
@Composable
fun BaseActivity.devToolsOverlay() {
    // Dialog visibility lives in composition state, so it resets to closed whenever this
    // composable leaves the composition.
    var open by remember { mutableStateOf(false) }
    // Read from the save hint once, at first composition; later changes to the saved domain do not
    // refresh the field, and cancelled edits stay in it the next time the dialog opens.
    var domain by remember { mutableStateOf(LocalData.saveHintFlow.value.devApiBaseDomain) }
    Box(Modifier.fillMaxSize()) {
        TextButton(onClick = { open = true }, modifier = Modifier.align(Alignment.BottomEnd)) { Text("API") }
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = DevToolsComposables.domainLabelSlot,
            text = { TextField(value = domain, onValueChange = { domain = it }, placeholder = DevToolsComposables.exampleTextSlot) },
            confirmButton = {
                TextButton(onClick = {
                    LocalData.updateSaveHint { it.devApiBaseDomain = domain.trim() }
                    ClickReporter.apiHostSwitch(domain.trim())
                    open = false
                }, content = DevToolsComposables.confirmButtonSlot)
            },
            dismissButton = { TextButton(onClick = { open = false }, content = DevToolsComposables.cancelButtonSlot) },
        )
    }
}
