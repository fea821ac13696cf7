package com.talvirix.keyboard.ime.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.talvirix.keyboard.R

// 键盘与设置页共用的字体：汉字与数字用阿里健康体，维吾尔文与符号用 UKIJ Ekran。
val alibabaHealthFontFamily = FontFamily(
    Font(R.font.alibaba_health)
)

val ukijEkranFontFamily = FontFamily(
    Font(R.font.ukijekran)
)
