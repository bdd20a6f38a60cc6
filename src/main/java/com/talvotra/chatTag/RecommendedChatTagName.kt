/*
 * Three fixed constants whose names serve as recommended chat tag names.
 */
package com.talvotra.chatTag

enum class RecommendedChatTagName{
    Friends,
    Family,
    Personal
}
