/*
 * Names the two places an image can come from: camera or gallery.
 */
package com.talvirix.keyboard.ui.components

sealed class ImageSource {
    object Camera : ImageSource()
    object Gallery : ImageSource()
}
