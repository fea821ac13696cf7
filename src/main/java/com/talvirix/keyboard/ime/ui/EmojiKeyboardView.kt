/*
 * Builds the emoji panel of the keyboard as a fixed-height column: a title bar with the current
 * category name and a back control, a swipeable pager with one emoji grid per category, and a
 * bottom bar with category tabs, backspace and send. The selected category lives in KeyboardState
 * and is kept in step with the pager in both directions: a settled swipe writes the page into the
 * state, and a state change from a tab click animates the pager. The recent category is dropped
 * from the list until at least six recent emojis exist. Because of that, every category number
 * used here is a position in the filtered list, not the category's own index.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.EmojiData
import com.talvirix.keyboard.ime.state.KeyboardState
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun EmojiKeyboardView(
    keyboardState: KeyboardState,
    onEmojiClick: (String) -> Unit,
    onBackspaceClick: () -> Unit,
    onEnterClick: () -> Unit,
    onBackToKeyboard: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Language and colors are read on every recomposition; the localized context is only used to
    // resolve string resources.
    val context = LocalContext.current
    val languageManager = LanguageManager.getInstance(context)
    val isUyghur = languageManager.isUyghur()
    val localizedContext = languageManager.applyLanguage(context)
    val colors = KeyboardTheme.getColors(keyboardState.isDarkMode)

    // The "recent" category is only shown once enough recent emojis exist
    val hasRecentEmojis = keyboardState.recentEmojis.size >= 6
    // Keyed only on whether the threshold is met, so the filtered list is rebuilt when the recent
    // category appears or disappears, not on every new recent emoji.
    val categories = remember(hasRecentEmojis) {
        if (hasRecentEmojis) {
            EmojiData.categories
        } else {
            // Category index 0 is the recent category, because the pager fills it from
            // recentEmojis instead of its own emoji list.
            EmojiData.categories.filter { it.index != 0 }
        }
    }
    // Drives both the pager's page count and the clamping range below.
    val categoryCount = categories.size

    // Clamped so the pager starts on a valid page. coerceAtLeast(0) keeps the upper bound from
    // going below the lower one when the list is empty, since coerceIn would throw on the range
    // 0..-1. For example, a stored 7 with 5 categories becomes 4.
    val selectedCategory = keyboardState.selectedEmojiCategory.coerceIn(0, (categoryCount - 1).coerceAtLeast(0))

    // initialPage only matters when the state is first created. The pageCount lambda is read again
    // later, so a change in categoryCount is picked up without a new state.
    val pagerState = rememberPagerState(
        initialPage = selectedCategory,
        pageCount = { categoryCount }
    )

    // Writes a page into the state only once a swipe has settled, so intermediate scroll positions
    // never change the selection. distinctUntilChanged drops repeated settles on the same page.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                keyboardState.updateEmojiCategory(page)
            }
    }

    // Handles selections that come from the tabs. When the change came from a swipe, the pager is
    // already on that page, so the check skips a redundant animation.
    LaunchedEffect(keyboardState.selectedEmojiCategory) {
        if (pagerState.currentPage != keyboardState.selectedEmojiCategory) {
            pagerState.animateScrollToPage(keyboardState.selectedEmojiCategory)
        }
    }

    // When the recent category is removed the count drops by one. A stored selection equal to the
    // old last position, such as 8 with only 8 categories left (0 to 7), would be out of range, so
    // it is reset to the first category.
    LaunchedEffect(hasRecentEmojis) {
        if (keyboardState.selectedEmojiCategory >= categoryCount) {
            keyboardState.updateEmojiCategory(0)
        }
    }

    // The stored selection can briefly be out of range before the effect above resets it, so the
    // name falls back to the first category.
    val currentCategory = categories.getOrElse(keyboardState.selectedEmojiCategory) { categories[0] }
    val categoryName = localizedContext.getString(currentCategory.nameResId)

    // The pager's weight(1f) gives the grid whatever height remains of the panel after the 40dp
    // title bar and the 48dp bottom bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(KeyboardLayoutConfig.panelHeight)
            .background(colors.emojiBackground)
    ) {
        // Title bar with category name and back arrow
        EmojiTitleBar(
            categoryName = categoryName,
            isUyghur = isUyghur,
            onBackClick = onBackToKeyboard,
            colors = colors
        )

        // Emoji grid area with swipe support
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) { page ->
            val category = categories.getOrElse(page) { categories[0] }
            val emojis = if (category.index == 0) {
                // Recent emojis are read from the state each time the page composes, so this page
                // reflects the latest usage.
                keyboardState.recentEmojis.toList()
            } else {
                category.emojis
            }

            EmojiGrid(
                emojis = emojis,
                onEmojiClick = onEmojiClick,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Bottom toolbar with category tabs and backspace
        EmojiBottomBar(
            categories = categories,
            selectedCategory = keyboardState.selectedEmojiCategory,
            onCategoryClick = { keyboardState.updateEmojiCategory(it) },
            onBackspaceClick = onBackspaceClick,
            onEnterClick = onEnterClick,
            keyboardState = keyboardState,
            colors = colors
        )
    }
}

// Emoji panel title bar with category name and back arrow
@Composable
private fun EmojiTitleBar(
    categoryName: String,
    isUyghur: Boolean,
    onBackClick: () -> Unit,
    colors: KeyboardColors
) {
    // SpaceBetween pushes the two children to opposite ends, so swapping their order below moves
    // the back control to the other side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both branches draw the same right-pointing arrow and differ only in child order and in
        // the font used for the name.
        if (isUyghur) {
            // Uyghur: back arrow first, then category name
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable { onBackClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "\u2192",
                    color = colors.emojiArrowColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Category name
            Text(
                text = categoryName,
                color = colors.emojiTitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = ukijEkranFontFamily
            )
        } else {
            // Other languages: category name first, then back arrow
            // Category name
            Text(
                text = categoryName,
                color = colors.emojiTitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = alibabaHealthFontFamily
            )

            // Back arrow (→)
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable { onBackClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "\u2192",
                    color = colors.emojiArrowColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Emoji grid with 8 columns
@Composable
private fun EmojiGrid(
    emojis: List<String>,
    onEmojiClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // With a fixed 8 columns and square cells, the cell size follows the panel width, not the
    // emoji size.
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = modifier.padding(horizontal = 4.dp),
        contentPadding = PaddingValues(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The key combines position and emoji because the same emoji can appear more than once,
        // and lazy grid keys must be unique. An emoji at positions 0 and 3 gets the keys "0_x" and
        // "3_x".
        items(
            count = emojis.size,
            key = { index -> "${index}_${emojis[index]}" }
        ) { index ->
            val emoji = emojis[index]
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { onEmojiClick(emoji) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = emoji,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Bottom bar with category tabs, backspace and send button
@Composable
private fun EmojiBottomBar(
    categories: List<com.talvirix.keyboard.ime.model.EmojiData.EmojiCategory>,
    selectedCategory: Int,
    onCategoryClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onEnterClick: () -> Unit,
    keyboardState: KeyboardState,
    colors: KeyboardColors
) {
    // Reads the language again instead of taking it from the caller, so the send label and its
    // font are resolved here.
    val context = LocalContext.current
    val languageManager = LanguageManager.getInstance(context)
    val isUyghur = languageManager.isUyghur()
    val localizedContext = languageManager.applyLanguage(context)

    // The tab row takes the remaining width, so the backspace and send buttons keep their sizes
    // and the tabs share what is left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colors.emojiBottomBarBackground)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Category tabs take the remaining width
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index here is the position in the filtered list, so it matches both the pager
            // page and the stored selection.
            categories.forEachIndexed { index, category ->
                EmojiCategoryTab(
                    icon = category.icon,
                    isSelected = index == selectedCategory,
                    onClick = { onCategoryClick(index) },
                    selectedBgColor = colors.emojiCategorySelectedBg
                )
            }
        }

        // Backspace button
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(5.dp))
                .clickable { onBackspaceClick() },
            contentAlignment = Alignment.Center
        ) {
            // The drawable is tinted so that it follows the theme's backspace color.
            Image(
                painter = painterResource(id = R.drawable.delete),
                contentDescription = "Backspace",
                modifier = Modifier.size(22.dp),
                colorFilter = ColorFilter.tint(colors.emojiBackspaceColor)
            )
        }

        // Enter/Send button
        Box(
            modifier = Modifier
                .padding(start = 4.dp, end = 4.dp)
                .height(36.dp)
                .widthIn(min = 72.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colors.emojiSendButtonBg)
                .clickable { onEnterClick() },
            contentAlignment = Alignment.Center
        ) {
            // Uses the same language-dependent font choice as the title bar.
            Text(
                text = localizedContext.getString(R.string.send_code),
                modifier = Modifier.padding(horizontal = 12.dp),
                color = colors.emojiSendButtonText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = if (isUyghur) ukijEkranFontFamily else alibabaHealthFontFamily
            )
        }
    }
}

// Category tab icon
@Composable
private fun EmojiCategoryTab(
    icon: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    selectedBgColor: Color = Color(0xFFD4D4D8)
) {
    // The default background only applies when no color is passed; the bottom bar always passes
    // the theme color.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (isSelected) selectedBgColor else Color.Transparent)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The category icon is a string drawn as text, not an image resource.
        Text(
            text = icon,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
    }
}
