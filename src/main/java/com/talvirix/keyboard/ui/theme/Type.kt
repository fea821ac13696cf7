package com.talvirix.keyboard.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.talvirix.keyboard.R

private val UkijEkran = FontFamily(Font(R.font.ukijekran))
private val AlibabaHealth = FontFamily(Font(R.font.alibaba_health))

/**
 * 维吾尔语界面用 UKIJ Ekran，汉语界面用阿里健康体。按当前 Context 的语言取：切换语言会重建
 * Activity，重建后的配置带新语言。
 */
val appFontFamily: FontFamily
    @Composable
    @ReadOnlyComposable
    get() = if (LocalConfiguration.current.locales[0].language == "ug") UkijEkran else AlibabaHealth

/** Material 默认字号，全部换成 appFontFamily。 */
val Typography: Typography
    @Composable
    @ReadOnlyComposable
    get() {
        val family = appFontFamily
        fun TextStyle.f() = copy(fontFamily = family)
        return Typography().run {
            Typography(
                displayLarge.f(), displayMedium.f(), displaySmall.f(),
                headlineLarge.f(), headlineMedium.f(), headlineSmall.f(),
                titleLarge.f(), titleMedium.f(), titleSmall.f(),
                bodyLarge.f(), bodyMedium.f(), bodySmall.f(),
                labelLarge.f(), labelMedium.f(), labelSmall.f(),
            )
        }
    }
