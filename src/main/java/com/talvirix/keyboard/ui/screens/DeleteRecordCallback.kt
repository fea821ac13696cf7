/*
 * Delete-button callback for one history record: it stores the record's id as the pending deletion
 * and raises the confirm-dialog flag. The index argument is ignored, so the record fixed at
 * construction decides what gets deleted.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState

import com.talvirix.keyboard.network.model.TranslationRecord

/** 记录待删除的条目并弹出删除确认框。 */
internal class DeleteRecordCallback(
    private val record: TranslationRecord,
    private val translationToDelete: MutableState<Int?>,
    private val showDeleteDialog: MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        translationToDelete.value = record.id
        showDeleteDialog.value = true
    }

}
