/*
 * Names the logger of MediaUploadHelper's compression work.
 */
package com.talvotra.media

internal class CompressTask
