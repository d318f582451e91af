package com.alrolio.nativecomponents.shareutils

import java.io.File

/** A file written only to be shared; it is deleted once the share has returned. */
class TempSharableFile(val file: File) {
  fun delete(): Boolean = file.delete()
}
