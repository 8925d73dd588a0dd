/*
 * Answers a command-line request to open a dialog on the IDE host. It compares the requested
 * dialog name with strings from a table, then asks the starter to run a named action, opens the
 * settings or plugins dialog on the default project, or shows an error and returns exit code 1.
 * Every literal is stored encoded in the companion. Its init fills the encoded table from two
 * packed blobs. decodeString decodes one entry on first use and caches it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * A null requestedDialog never equals any branch string, so it always reaches the error branch.
 */
internal class ProcessExternalCommandLine(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
  suspend operator fun invoke(): CliResult {
    return when (requestedDialog) {
      decodeString(1535034623, -1535039128, STRING_KEY.toInt()) -> {
        starter.invokeAction(decodeString(1535034608, 1535024944, STRING_KEY.toInt()))
        CliResult.OK
      }
      decodeString(1535034619, 1535043152, STRING_KEY.toInt()) -> {
        showSettings()
        CliResult.OK
      }
      decodeString(1535034616, 1535048209, STRING_KEY.toInt()) -> {
        starter.invokeAction(decodeString(1535034609, 1535032857, STRING_KEY.toInt()))
        CliResult.OK
      }
      decodeString(1535034617, -1535045543, STRING_KEY.toInt()) -> {
        starter.invokeAction(decodeString(1535034610, 1535018868, STRING_KEY.toInt()))
        CliResult.OK
      }
      decodeString(1535034618, -1535043408, STRING_KEY.toInt()) -> {
        showSettings(true)
        CliResult.OK
      }
      else -> {
        // When no dialog was requested, a decoded fallback text takes the place of the null name
        // in the message.
        val message = CodeWithMeUnattendedHostBundle.message(decodeString(1535034615, 1535018246, STRING_KEY.toInt()), requestedDialog ?: decodeString(1535034614, -1535031104, STRING_KEY.toInt()))
        Messages.showErrorDialog(message, CommonBundle.message(decodeString(1535034613, -1535020747, STRING_KEY.toInt())))
        // The error text goes to the caller as well as into the dialog, with exit code 1.
        CliResult(1, message)
      }
    }
  }

  private suspend fun showSettings(pluginsOnly: Boolean = false) {
    // The default project is used, so settings can open even when no project is open; getting the
    // service suspends this coroutine.
    val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject

    if (pluginsOnly) {
      val pluginsConfigurable = PluginManagerConfigurable()
      // disposeUIResources runs in finally, so the configurable's UI is released even if
      // editConfigurable throws.
      try {
        ShowSettingsUtil.getInstance().editConfigurable(project, pluginsConfigurable)
      }
      finally {
        pluginsConfigurable.disposeUIResources()
      }
      return
    }
    ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
  }

  private companion object {
    const val STRING_KEY = 86291722978137L

    // Per-position masks used while unpacking the packed string table.
    val UNPACK_MASKS = intArrayOf(41, 54, 16, 3, 47, 37, 122)

    // Seed lookup indexed by the first character of an encoded string.
    val SEEDS = intArrayOf(
      133, 115, 26, 188, 38, 56, 72, 230, 90, 127, 217, 148, 167, 158, 248, 47,
      80, 229, 101, 4, 189, 51, 59, 81, 137, 154, 94, 250, 71, 192, 193, 9,
      89, 3, 196, 253, 155, 252, 12, 237, 35, 83, 164, 152, 126, 203, 136, 27,
      245, 15, 135, 114, 7, 41, 149, 236, 131, 96, 84, 181, 118, 23, 16, 40,
      11, 156, 219, 67, 178, 0, 170, 215, 102, 70, 29, 129, 130, 223, 60, 119,
      58, 205, 77, 46, 201, 168, 128, 18, 57, 113, 145, 234, 208, 21, 86, 49,
      198, 87, 78, 139, 31, 10, 244, 235, 177, 182, 28, 207, 103, 221, 249, 240,
      146, 176, 140, 227, 116, 66, 142, 209, 212, 183, 210, 161, 45, 95, 109, 64,
      211, 122, 17, 195, 190, 238, 138, 206, 200, 30, 53, 107, 187, 63, 231, 162,
      121, 225, 186, 185, 108, 151, 111, 65, 159, 74, 179, 93, 36, 123, 42, 76,
      82, 175, 144, 169, 172, 153, 157, 14, 34, 48, 184, 110, 242, 75, 246, 69,
      100, 218, 39, 165, 1, 132, 197, 24, 25, 8, 232, 166, 239, 216, 55, 106,
      117, 20, 255, 112, 243, 204, 91, 173, 79, 37, 99, 251, 97, 171, 43, 160,
      85, 104, 54, 224, 105, 124, 68, 98, 141, 247, 233, 214, 163, 220, 191, 13,
      254, 52, 120, 226, 5, 202, 19, 44, 32, 33, 222, 150, 174, 22, 125, 134,
      194, 199, 228, 73, 61, 213, 92, 2, 62, 88, 6, 143, 241, 147, 50, 180
    )

    val encoded = arrayOfNulls<String>(17)
    val decoded = arrayOfNulls<String>(17)

    init {
      // The first blob starts with an 8-char entry followed by eight 1-char entries, filling slots
      // 0 to 8 and returning 9.
      val next = unpack("xxxxxxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x", 81, 8, 0)
      // The second blob continues at slot 9 with one 2-char entry and seven 1-char entries, ending
      // at slot 16 to fill all 17 slots.
      unpack("xx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x", 19, 2, next)
    }

    // Splits a packed blob into length-prefixed entries and unmasks each one.
    fun unpack(blob: String, key: Int, firstLength: Int, start: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        // The mask index j restarts at 0 for each entry, and the length prefix char itself is
        // never unmasked.
        val chars = blob.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
        }
        encoded[index++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          break
        }
        length = blob[position].code
        position++
      }
      return index
    }

    // Decodes an entry of the string table once and caches the result.
    fun decodeString(id: Int, bits: Int, key: Int): String {
      // The result must fall in 0..16, or the array access throws; toInt on STRING_KEY keeps only
      // its low 32 bits.
      val index = (id xor key xor 0x7a2) and 0xffff
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        // The first encoded char's low byte picks the seed that is subtracted from both starting
        // keys.
        val seed = SEEDS[chars[0].code and 0xff]
        val mixed = bits xor key
        // Wraps into 0..255: for a low byte of 10 and a seed of 20, the result is -10 + 256 = 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits (246 becomes 222), then mixes in the
            // decoded char. Each char therefore depends on all earlier chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The cache means each entry is decoded at most once; later calls with the same id return
        // the stored string.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }
  }
}
