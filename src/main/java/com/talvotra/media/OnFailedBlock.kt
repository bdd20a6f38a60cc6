/*
 * Follow-up of a failed video compression; OnFailedCollector sends the fallback upload's result
 * through its listener's channel.
 */
package com.talvotra.media

internal class OnFailedBlock(val listener: Mp4Listener)
