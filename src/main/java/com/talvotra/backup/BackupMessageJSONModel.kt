/*
 * Wraps a single MessageModel, exposed through the message property.
 */
package com.talvotra.backup

class BackupMessageJSONModel(val message:MessageModel)
