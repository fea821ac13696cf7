/*
 * Click callback that marks its record as pending deletion and opens the confirmation dialog.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState

import com.talvirix.keyboard.network.model.TranslationRecord

internal class DeleteRequestHandler(
    private val record: TranslationRecord,
    private val translationToDelete: MutableState<Int?>,
    private val showDeleteDialog: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        // The id parameter is not read; the captured record's own id is stored.
        translationToDelete.value = record.id
        showDeleteDialog.value = true
    }
}
