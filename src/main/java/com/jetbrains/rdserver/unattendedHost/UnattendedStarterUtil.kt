/*
 * Prepares and starts the host's unattended remote-development mode. premain should run before
 * start, because it is the only code that sets needsToStoreNewUiInStart, which start reads.
 * premain reads a setting through a method resolved by reflection, decides whether the new UI is
 * forced for this session and switches the manager into unattended mode. start applies initial
 * configuration, refreshes the look-and-feel when premain changed the UI, parses -p and -l, passes
 * them to Restarter and initializes the manager inside a telemetry span. All literal text comes
 * from decryptString, which reads a table that unpackStrings builds once.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {

  /**
   * Set only by premain when it overrides the new-UI value; start then refreshes the look-and-feel
   * so the override takes effect on screen.
   */
  private var needsToStoreNewUiInStart = false

  // Masked string tables: length-prefixed segments, each char XOR-ed with the table key
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Per-slot cache for decryptString, with the same 32 slots as encryptedStrings; a null entry
   * means that slot has not been unmasked yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(32)

  internal fun premain() {
    val key = 127988665969050L
    val stringKey = key.toInt()
    val arguments = ReflectionUtil.packArguments(decryptString(1359458040 + 11991, 1359458040 - 2065, stringKey))
    val method = ReflectionUtil.resolveMethod(7745821533916227625L, key)
    val newUiString = try {
      // The call returns a nullable string; a null result leaves newUi null, and the config-file
      // check below handles that case.
      method.invoke(null, *arguments) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the callee's own exception rather than the reflection wrapper, so callers see the
      // real failure; the same unwrapping recurs in setupInitialConfiguration.
      throw e.targetException
    }

    // Yields true, false or null; null means no usable explicit value was given.
    var newUi = UnattendedModeManagerImpl.toBooleanWithNumerics(newUiString)

    if (newUi != null) {
      logger.info(decryptString(1359458040 + 11990, 1359458040 + 8959, stringKey) + newUi +
                  decryptString(1359458040 + 11989, 1359458040 + 10535, stringKey))
    }
    else if (!Files.exists(PathManager.getConfigDir().resolve(decryptString(1359458040 + 11988, 1359458040 + 10667, stringKey)))) {
      logger.info(decryptString(1359458040 + 11986, 1359458040 + 20177, stringKey))
      newUi = true
    }

    // Overrides only when the value differs from the current state, so start's look-and-feel
    // refresh is skipped when nothing changes.
    if (newUi != null && newUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(newUi)
      needsToStoreNewUiInStart = true
    }

    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  private fun setupInitialConfiguration() {
    val key = 54384767501489L
    val stringKey = key.toInt()
    // Runs the same reflectively resolved method up to three times with different argument pairs;
    // the first call happens only when every project is to be trusted.
    logger.info(decryptString(-1891602240 - 16350, 1891602240 + 23674, stringKey))

    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArguments = ReflectionUtil.packArguments(decryptString(-1891602240 - 16349, -1891602240 - 10474, stringKey),
                                                        decryptString(-1891602240 - 16340, 1891602240 + 3613, stringKey))
      // The method is resolved again for each call, using the same id and key each time.
      val trustMethod = ReflectionUtil.resolveMethod(-9082325309229429777L, key)
      try {
        trustMethod.invoke(null, *trustArguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    val firstArguments = ReflectionUtil.packArguments(decryptString(-1891602240 - 16339, -1891602240 - 28537, stringKey),
                                                      decryptString(-1891602240 - 16338, 1891602240 + 10529, stringKey))
    val firstMethod = ReflectionUtil.resolveMethod(-9082325309229429777L, key)
    try {
      firstMethod.invoke(null, *firstArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val secondArguments = ReflectionUtil.packArguments(decryptString(-1891602240 - 16337, 1891602240 + 25554, stringKey),
                                                       decryptString(-1891602240 - 16344, 1891602240 + 26860, stringKey))
    val secondMethod = ReflectionUtil.resolveMethod(-9082325309229429777L, key)
    try {
      secondMethod.invoke(null, *secondArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Returns the tokens left after -p and -l are taken out; with stopAtNonOption true, parsing
   * stops at the first token that is not a known option, so ["-p","5990","run","-l","x"] yields
   * ["run","-l","x"].
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()

    val commandLine = parser.parse(options, args.toTypedArray(), true)
    return commandLine.args
  }

  internal suspend fun start(defaultPort: Port, args: List<String>, overrideOptionSet: Options? = null) {
    val stringKey = 129339252364249L.toInt()
    if (application.isHeadlessEnvironment) {
      // In a headless environment the icon manager is activated before any later step needs icons.
      IconManager.activate(null)
    }

    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // Gets the implementation instance before updateUI runs on the EDT; any modality is
        // allowed so the refresh is not held back by an open modal dialog.
        LafManagerImpl.getInstance()
        LafManager.getInstance().updateUI()
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()

    // With a caller-supplied option set, stopAtNonOption is false, so commons-cli throws on any
    // unrecognized option instead of stopping there.
    val isKnownOptionsSource = overrideOptionSet == null
    val commandLine = parser.parse(options, args.toTypedArray(), isKnownOptionsSource)

    // "-p 5990" gives FixedPort(5990); a non-numeric value makes parseInt throw
    // NumberFormatException; without -p, defaultPort is used.
    val port = commandLine.getOptionValue('p')
      ?.let { FixedPort(Integer.parseInt(it)) }
      ?: defaultPort
    // Null when -l is absent; a host name given here is resolved by InetAddress.getByName and can
    // throw if resolution fails.
    val address = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // A fixed first entry, then each given option as a flag/value pair, so a restart reuses the
    // same port and address.
    val mainAppArgs = mutableListOf(decryptString(-607197284, -607193868, stringKey))
    commandLine.getOptionValue('l')?.let {
      mainAppArgs.addAll(listOf(decryptString(-607197283, 607222946, stringKey), it))
    }
    commandLine.getOptionValue('p')?.let {
      mainAppArgs.addAll(listOf(decryptString(-607197282, -607194070, stringKey), it))
    }
    Restarter.setMainAppArgs(mainAppArgs)

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(-607197281, -607196301, stringKey))
      .startSpan()

    try {
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(address, port)

        // The !! throws if the manager has no link yet; that error is caught below and marks the
        // span as failed.
        val remDevLink: String = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        val remoteDevLinkLog = decryptString(-607197286, -607218778, stringKey) + remDevLink

        // Printed to standard output as well as to the log, so the link can be seen without
        // opening the log file.
        println(remoteDevLinkLog)

        logger.info(decryptString(-607197285, -607206213, stringKey) + remDevLink)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as an error; only other failures set
      // ERROR, and the span ends in every case.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  /**
   * Builds a new Options instance on each call, with -p and -l each taking one argument.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val stringKey = 75651977444781L.toInt()
    return Options().apply {
      addOption(
        Option.builder("p").longOpt(decryptString(-423474719, 423482763, stringKey))
          .desc(decryptString(-423474718, 423482892, stringKey)).hasArg()
          .argName(decryptString(-423474717, -423487060, stringKey)).build()
      )
      addOption(Option.builder("l").longOpt(decryptString(-423474716, -423463352, stringKey))
                  .desc(decryptString(-423474715, 423488769, stringKey)).hasArg()
                  .argName(decryptString(-423474714, -423473489, stringKey)).build())
    }
  }

  /**
   * Each packed string is a chain of segments: the first segment's length comes from the Triple,
   * and after each segment one char gives the length of the next. Every char is XOR-ed with the
   * table key combined with segmentMask(index % 7), and the results fill the array in order.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(32)
    var count = 0
    for ((packed, firstLength, tableKey) in listOf(Triple("xxxxxxxxxxxxxxxxxxxxxxxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x", 25, 44), Triple("xxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x", 4, 100))) {
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (tableKey xor segmentMask(index % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += length
        // The loop stops when the offset reaches the end of the packed string, so the last segment
        // has no length char after it.
        if (offset >= packed.length) break
        length = packed[offset].code
        offset++
      }
    }
    return strings
  }

  /**
   * Callers pass index % 7, so only positions 0 to 6 occur and the else branch covers position 6.
   */
  private fun segmentMask(position: Int): Int = when (position) {
    0 -> 52
    1 -> 8
    2 -> 122
    3 -> 67
    4 -> 6
    5 -> 57
    else -> 94
  }

  // Lazily unmasks a table entry; the index and both running keys come from the call site's numbers
  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // The slot is the low 16 bits of index, key and a constant XOR-ed together, and it selects
    // both the source entry and its cache cell.
    val slot = (index xor key xor 0xffffb455.toInt()) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = substitute(chars[0].code and 0xff)
      val mixedSeed = seed xor key
      // Both running keys are bytes: the low byte of seed^key and its second byte, each minus the
      // substituted value and wrapped into 0..255; for example, -5 becomes 251.
      var evenKey = (mixedSeed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and mixes in the char just unmasked; for
          // example, key 0x01 rotates to 0x20. Even and odd positions keep separate key chains.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }

  /**
   * Callers mask the argument to 0..255, so only 255 reaches the else branch.
   */
  private fun substitute(value: Int): Int = when (value) {
    0 -> 71; 1 -> 150; 2 -> 17; 3 -> 54; 4 -> 245; 5 -> 75; 6 -> 219; 7 -> 127
    8 -> 202; 9 -> 199; 10 -> 182; 11 -> 252; 12 -> 143; 13 -> 197; 14 -> 218; 15 -> 175
    16 -> 1; 17 -> 149; 18 -> 128; 19 -> 249; 20 -> 91; 21 -> 235; 22 -> 100; 23 -> 58
    24 -> 142; 25 -> 188; 26 -> 60; 27 -> 173; 28 -> 86; 29 -> 155; 30 -> 87; 31 -> 73
    32 -> 114; 33 -> 231; 34 -> 11; 35 -> 31; 36 -> 240; 37 -> 165; 38 -> 80; 39 -> 78
    40 -> 98; 41 -> 183; 42 -> 123; 43 -> 177; 44 -> 193; 45 -> 121; 46 -> 221; 47 -> 24
    48 -> 35; 49 -> 226; 50 -> 213; 51 -> 237; 52 -> 147; 53 -> 171; 54 -> 96; 55 -> 119
    56 -> 22; 57 -> 62; 58 -> 169; 59 -> 48; 60 -> 93; 61 -> 41; 62 -> 10; 63 -> 68
    64 -> 47; 65 -> 187; 66 -> 46; 67 -> 51; 68 -> 234; 69 -> 32; 70 -> 38; 71 -> 77
    72 -> 109; 73 -> 37; 74 -> 90; 75 -> 72; 76 -> 222; 77 -> 112; 78 -> 133; 79 -> 65
    80 -> 102; 81 -> 191; 82 -> 180; 83 -> 215; 84 -> 33; 85 -> 40; 86 -> 159; 87 -> 12
    88 -> 126; 89 -> 206; 90 -> 158; 91 -> 20; 92 -> 7; 93 -> 13; 94 -> 107; 95 -> 135
    96 -> 170; 97 -> 6; 98 -> 113; 99 -> 220; 100 -> 184; 101 -> 21; 102 -> 230; 103 -> 36
    104 -> 209; 105 -> 76; 106 -> 25; 107 -> 223; 108 -> 132; 109 -> 166; 110 -> 247; 111 -> 254
    112 -> 125; 113 -> 139; 114 -> 115; 115 -> 130; 116 -> 89; 117 -> 134; 118 -> 67; 119 -> 190
    120 -> 224; 121 -> 233; 122 -> 255; 123 -> 49; 124 -> 116; 125 -> 196; 126 -> 53; 127 -> 88
    128 -> 30; 129 -> 203; 130 -> 198; 131 -> 99; 132 -> 104; 133 -> 210; 134 -> 156; 135 -> 131
    136 -> 83; 137 -> 3; 138 -> 248; 139 -> 229; 140 -> 246; 141 -> 8; 142 -> 227; 143 -> 15
    144 -> 108; 145 -> 186; 146 -> 23; 147 -> 241; 148 -> 56; 149 -> 238; 150 -> 144; 151 -> 181
    152 -> 146; 153 -> 95; 154 -> 26; 155 -> 189; 156 -> 110; 157 -> 0; 158 -> 251; 159 -> 63
    160 -> 192; 161 -> 4; 162 -> 205; 163 -> 154; 164 -> 120; 165 -> 84; 166 -> 138; 167 -> 2
    168 -> 82; 169 -> 45; 170 -> 57; 171 -> 117; 172 -> 79; 173 -> 66; 174 -> 253; 175 -> 141
    176 -> 185; 177 -> 167; 178 -> 145; 179 -> 105; 180 -> 176; 181 -> 214; 182 -> 39; 183 -> 152
    184 -> 136; 185 -> 28; 186 -> 212; 187 -> 103; 188 -> 16; 189 -> 124; 190 -> 55; 191 -> 217
    192 -> 34; 193 -> 232; 194 -> 179; 195 -> 64; 196 -> 174; 197 -> 81; 198 -> 137; 199 -> 211
    200 -> 201; 201 -> 140; 202 -> 194; 203 -> 148; 204 -> 250; 205 -> 50; 206 -> 18; 207 -> 242
    208 -> 161; 209 -> 244; 210 -> 129; 211 -> 200; 212 -> 228; 213 -> 236; 214 -> 29; 215 -> 5
    216 -> 157; 217 -> 118; 218 -> 74; 219 -> 42; 220 -> 14; 221 -> 178; 222 -> 111; 223 -> 19
    224 -> 101; 225 -> 85; 226 -> 243; 227 -> 204; 228 -> 163; 229 -> 59; 230 -> 94; 231 -> 207
    232 -> 61; 233 -> 239; 234 -> 164; 235 -> 225; 236 -> 70; 237 -> 43; 238 -> 44; 239 -> 160
    240 -> 195; 241 -> 122; 242 -> 153; 243 -> 168; 244 -> 92; 245 -> 52; 246 -> 9; 247 -> 216
    248 -> 69; 249 -> 97; 250 -> 172; 251 -> 151; 252 -> 162; 253 -> 106; 254 -> 208
    else -> 27
  }

  /**
   * Declared after the string tables, so it is initialized after them when the object loads; none
   * of the initializers above use it.
   */
  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

}
