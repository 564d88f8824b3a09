/*
 * Holds a downloaded file's raw bytes together with its file name and MIME type.
 */
package com.norvorix.core.data.remote

class FileDownload(val bytes: ByteArray, val fileName: String, val mime: String)
