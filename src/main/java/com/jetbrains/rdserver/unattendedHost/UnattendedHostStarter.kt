/*
 * Starts the IDE as an unattended remote-development host that keeps a UI (it is not headless) and
 * turns its startup command line into a running host. premain and start run the shared unattended
 * setup from UnattendedStarterUtil before the base IdeStarter steps. openProjectIfNeeded passes
 * the startup arguments to processExternalCommandLine. That method parses the options, registers
 * unattended mode on a port and address, prints and logs the pid and the connection links, then
 * opens the requested project or postpones the welcome frame. A zero exit code calls the
 * onConnectionInitialized hook, while any other code schedules an application exit. Log, option
 * and dialog texts come from a companion string table that is decoded on first use and cached.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.publishing.LinkPublisher
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Open so that subclasses can supply a different legacy command name, default port or connection
 * hook, while headless mode stays fixed.
 */
open class UnattendedHostStarter : IdeStarter() {

  /**
   * When a subclass returns non-null, start logs a warning that includes this name before any
   * other setup runs.
   */
  protected open val legacyCommandName: String? get() = null

  /**
   * Final, so no subclass can turn this host into a headless start.
   */
  final override val isHeadless: Boolean get() = false

  /**
   * The unattended pre-initialization runs before the base premain, so it is in place before any
   * platform premain work starts.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    // The long literal is cut down to its low 32 bits, and that key goes to every decode call in
    // the method together with an index and salt pair.
    val key = 88173253610290L.toInt()
    if (legacyCommandName != null) {
      logger.warn(decode(1869975690 + 10746, -1869975690 - 21997, key) + legacyCommandName +
                  decode(1869975690 + 10749, -1869975690 - 12754, key))
    }

    // Shared unattended setup gets the port, the raw arguments and the option set before the base
    // start continues.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)

    super.start(args)
  }

  protected override suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    coroutineScope: CoroutineScope,
    publisher: AppLifecycleListener
  ) {
    // The application-frame-created event is fired inside a telemetry span, so that span times it.
    val key = 39328462125069L.toInt()
    span(decode(-553377540 - 22334, -553377540 - 40076, key)) {
      publisher.appFrameCreated(args)
    }
    // Usage reporting runs in a separate coroutine, so it does not delay the command-line
    // processing below.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // The startup arguments go through the same path as an external command line, with no working
    // directory supplied.
    val result = processExternalCommandLine(args, currentDirectory = null)
    // The non-null assertion throws whenever the manager has no direct link, and it does so before
    // the exit code is checked, so it applies to failed starts too.
    val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    // The hook gets the application lifetime, so anything it attaches ends when the application
    // does.
    if (result.exitCode() == 0) {
      onConnectionInitialized(application.getLifetime(), directLink)
    }
    // The result message, such as the exit-code-3 report from a startup failure, goes both to the
    // log and to standard output.
    val message = result.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }
    if (result.exitCode() != 0) {
      // The exit is queued with invokeLater rather than run here, so this suspend function returns
      // first.
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  /**
   * Returning true lets the platform route later external command lines to
   * processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used when the 'p' option is absent; subclasses may override it.
   */
  open val defaultPort: Port get() = DefaultPorts.DEFAULT

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Prints the report between two marker lines on standard error, logs the throwable by its
    // kind, and returns exit code 3 with the report as the message.
    fun reportStartupException(e: Throwable): CliResult {
      val key = 20021707577224L.toInt()
      val message = e.message
      val stackTrace = e.stackTraceToString()
      val report = decode(-1429973700 + 37071, -1429973700 + 17963, key) + message +
                   decode(-1429973700 + 37070, 1429973700 - 37333, key) + stackTrace
      System.err.println(decode(-1429973700 + 37069, 1429973700 - 34716, key))
      System.err.println(report)
      System.err.println(decode(-1429973700 + 37068, 1429973700 - 32003, key))
      logStartupException(e)
      return CliResult(3, report)
    }

    val methodKey = 51955517715805L
    val key = methodKey.toInt()
    val parser = DefaultParser()
    // A ParseException returns a help result with an error instead of propagating.
    val commandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    } catch (_: ParseException) {
      return printHelpAndExitWithError(decode(-701748780 + 56088, -701617710 - 43824, key), cliOptions)
    }
    // When this option is present, help is printed and an error result is returned before any host
    // setup happens.
    if (commandLine.hasOption(decode(-701748780 + 56089, 701617710 + 47416, key))) {
      return printHelpAndExitWithError(decode(-701748780 + 56078, -701617710 - 44334, key), cliOptions)
    }

    logger.info(decode(-701748780 + 56079, -701748780 + 59131, key))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
    // A non-numeric 'p' value throws NumberFormatException from toInt, and this happens outside
    // every try block below.
    val ideCommunicationPort = commandLine.getOptionValue('p')?.toInt()?.let { FixedPort(it) } ?: defaultPort
    // A null address is passed on unchanged when 'l' is missing; otherwise the name is resolved
    // here, and this can throw for an unknown host.
    val address = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val sshLinkErrors = mutableListOf<String>()
    // The host and user helpers return a value and an optional message, and each message joins
    // sshLinkErrors, which are later printed next to the links.
    val sshLinkHostWithError = getSshLinkHost(commandLine)
    if (sshLinkHostWithError.error != null) sshLinkErrors.add(sshLinkHostWithError.error)
    val sshLinkUserWithError = getSshLinkUser(commandLine)
    if (sshLinkUserWithError.error != null) sshLinkErrors.add(sshLinkUserWithError.error)
    val sshLinkPort = commandLine.getOptionValue(decode(-701748780 + 56076, -701617710 - 63938, key))?.toInt()
    var sshConnectionPort = sshLinkPort
    // When no SSH port option is given, a note is recorded and port 22 is used for the connection
    // details.
    if (sshLinkPort == null) {
      val error = decode(-701748780 + 56077, 701748780 - 61018, key)
      logger.trace(error)
      sshLinkErrors.add(error)
      // default SSH port
      sshConnectionPort = 22
    }

    // Positional argument 0 is not read here, 1 is the project and 2 is the client key path, so
    // fewer than two positional arguments means there is no project to open.
    val skipProjectOpening = commandLine.hasOption(decode(-701748780 + 56083, 701617710 + 53353, key)) || commandLine.args.size <= 1
    // check throws IllegalStateException when more than three positional arguments are given.
    check(commandLine.args.size <= 3) { decode(-701748780 + 56080, 701617710 + 56891, key) }
    // Relative paths are resolved against the process working directory, not against
    // currentDirectory.
    val projectFile = commandLine.args.getOrNull(1).ensureAbsolutePath()
    val clientKeyPath = commandLine.args.getOrNull(2).ensureAbsolutePath()

    val tracer = TelemetryManager.getTracer(RDCT)
    // The span covers registration and link output only, and the finally block ends it on every
    // exit path, including the early return below.
    val span = tracer.spanBuilder(decode(-701748780 + 56103, 701748780 - 62032, key)).startSpan()
    try {
      span.makeCurrent().use {
        val registered = try {
          unattendedModeManager.initUnattendedMode(address, ideCommunicationPort)
        } catch (e: Throwable) {
          // Returning from inside use closes the span scope, and the finally block still ends the
          // span.
          return reportStartupException(e)
        }
        // The pid is printed to standard output as well as logged.
        val pid = ProcessHandle.current().pid()
        val pidMessage = decode(-701748780 + 56106, -701617710 - 48130, key) + pid
        println(pidMessage)
        logger.info(decode(-701748780 + 56107, -701748780 + 61488, key) + pid)
        logger.info(decode(-701748780 + 56104, -701748780 + 55262, key) + registered.address.second)

        val directLink = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decode(-701748780 + 56094, -701748780 + 60617, key) + directLink)
        val homePath = PathManager.getHomePath()
        logger.info(decode(-701748780 + 56092, -701748780 + 64741, key) + homePath)

        if (projectFile != null) {
          logger.info(decode(-701748780 + 56093, -701748780 + 58925, key) + projectFile)
          // One set of connection details feeds both the HTTP join link and the gateway link, so
          // the two links describe the same host, project, port and user.
          val sshConnection = SshLinkConnectionDetails(homePath, projectFile, sshLinkHostWithError.value, sshConnectionPort, sshLinkUserWithError.value)
          val joinLink = RemoteDevProtocolUtil.createHttpUrl(sshConnection.toParams())
          logger.info(decode(-701748780 + 56098, 701617710 + 54536, key) + joinLink)
          val thinClientLink = RemoteDevProtocolUtil.createGatewayUrl(sshConnection.toParams())
          logger.info(decode(-701748780 + 56099, 701617710 + 59761, key) + thinClientLink)
          // Links are published only when a project path was given.
          LinkPublisher.getInstance().publish(joinLink, thinClientLink)

          prettyPrintLinks(directLink, joinLink, thinClientLink, sshLinkErrors)
        }
        else {
          // Without a project only the direct link is printed; the SSH notes are still shown.
          logger.info(decode(-701748780 + 56096, -701617710 - 58840, key))
          prettyPrintLinks(directLink, null, null, sshLinkErrors)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as an error.
      throw e
    }
    catch (e: Throwable) {
      // Every other failure marks the span as ERROR before it is rethrown to the caller.
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }

    try {
      // The flag value is read through a reflective call
      val arguments = ReflectionUtil.packArguments(decode(-701748780 + 56097, -701617710 - 62749, key))
      // The target method is located by ReflectionUtil from two numeric identifiers, one of them
      // the long key of this method.
      val method = ReflectionUtil.findMethod(8627195401032758510L, methodKey)
      val flagValue = try {
        method.invoke(null, *arguments) as String?
      } catch (e: InvocationTargetException) {
        // The exception thrown by the invoked method is unwrapped and rethrown, so the catch at
        // the end of the block reports the real cause.
        throw e.targetException
      }
      // toBooleanWithNumerics can return null, so only an explicit true shows the dialog.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the modal dialog is closed, and only then does
        // the project opening continue.
        application.invokeAndWait {
          val dialogKey = 86795018708391L.toInt()
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decode(-1975355970 - 8597, -1975355970 + 435, dialogKey),
            title = decode(-1975355970 - 8596, 1975355970 + 24485, dialogKey),
            options = arrayOf(decode(-1975355970 - 8598, -1975355970 - 5287, dialogKey)),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // Either the skip option or a missing project path postpones the welcome frame on the UI
      // thread instead of opening a project.
      if (skipProjectOpening || projectFile == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }
      else {
        // Status renewal starts before the project opens.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(projectFile)
        // The absolute client key path, or null, is attached to the opened project under the
        // unattended link key.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, clientKeyPath)
        logger.info(decode(-701748780 + 56054, -701748780 + 60959, key) + projectFile +
                    decode(-701748780 + 56055, 701617710 + 62482, key) + project.basePath)
      }
    }
    catch (e: Throwable) {
      // In this block every throwable, cancellation included, becomes an exit-code-3 report.
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Does nothing by default; it is called only after a start whose exit code is zero.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * A host given on the command line is returned with no message. Otherwise the host is detected:
   * success also yields a note naming the host, while a failed detection leaves the note null and
   * returns the fallback host.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 54184706718829L.toInt()
    // Try to get Ssh host name from CLI
    commandLine.getOptionValue(decode(-600693810 + 10801, -600693810 + 3347, key))?.let {
      // If Ssh host name is specified by the user, use this value without analysis
      return OptionWithError(it)
    }
    var sshLinkHost: String? = null
    var error: String? = null
    try {
      sshLinkHost = getSshHostAddress()
      error = decode(-600693810 + 10798, -600693810 + 10714, key) + sshLinkHost + decode(-600693810 + 10799, -600693810 - 4238, key)
      logger.trace(error)
    } catch (e: IllegalStateException) {
      // An IllegalStateException from detection gets only a warning, while any other throwable is
      // logged as an error with its stack trace.
      logger.warn(decode(-600693810 + 10788, -600693810 + 9273, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decode(-600693810 + 10789, 600693810 - 3518, key), e)
    }

    if (sshLinkHost == null) {
      // Fall back
      sshLinkHost = decode(-600693810 + 10786, -600693810 + 9009, key)
    }

    return OptionWithError(sshLinkHost, error)
  }

  /**
   * Works the same way as getSshLinkHost, but for the user name: a command-line value returns with
   * no message, a detected name comes with a note, and a failed detection falls back with no note.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 21974037472453L.toInt()
    // Try to get Ssh user name from CLI
    commandLine.getOptionValue(decode(984859980 - 61427, -984859980 + 60843, key))?.let {
      // If Ssh user name is specified by the user, use this value without analysis
      return OptionWithError(it)
    }
    var sshLinkUser: String? = null
    var error: String? = null
    try {
      sshLinkUser = getUserName()
      error = decode(984859980 - 61422, -984859980 + 53636, key) + sshLinkUser + decode(984859980 - 61421, 984728910 + 48600, key)
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn(decode(984859980 - 61424, 984859980 - 60679, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decode(984859980 - 61423, 984728910 + 54727, key), e)
    }

    if (sshLinkUser == null) {
      // Fall back
      sshLinkUser = decode(984859980 - 61450, -984728910 - 53981, key)
    }

    return OptionWithError(sshLinkUser, error)
  }

  private fun logStartupException(t: Throwable) {
    val key = 122606193642197L.toInt()
    // Cancellation and control-flow exceptions are logged without the throwable attached; any
    // other throwable is logged with its stack trace.
    when (t) {
      is ProcessCanceledException -> logger.error(decode(2057274720 - 35341, -2057274720 + 46258, key))
      is ControlFlowException -> logger.error(decode(2057274720 - 35344, 2057274720 - 40633, key))
      else -> logger.error(decode(2057274720 - 35343, 2057274720 - 35192, key), t)
    }
  }

  /**
   * Property initializers run in the order written, so both string arrays exist before cliPrefix
   * and canonicalCommandName call decode.
   */
  companion object {
    // Encoded string table, read chunk by chunk from two packed parts
    private val encodedStrings: Array<String?> = run {
      // The table has 62 slots, filled in order by count and addressed later by the slot that
      // decode computes.
      val strings = arrayOfNulls<String>(62)
      var count = 0
      // Each part starts with a chunk of fixed length, and after that every chunk is preceded by
      // one character whose code gives the length of the next chunk.
      var data = "xxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x"
      var length = data.length
      var chunkLength = 4
      var position = -1
      var mask = 14
      var lastPart = false
      while (true) {
        // position starts at -1, so this increment makes the first substring start at 0, and later
        // increments skip the length character.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          val salt = when (index % 7) {
            0 -> 47
            1 -> 83
            2 -> 19
            3 -> 104
            4 -> 90
            5 -> 42
            else -> 78
          }
          // Each character is XORed with the part's mask combined with a salt chosen by the index
          // modulo 7, so the salt pattern repeats every seven characters.
          chars[index] = (chars[index].code xor (mask xor salt)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        // Trace for the first part: chunk [0,4) is read, position becomes 4, data[4] gives length
        // 1, and the next pass reads [5,6).
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The loop stops once the second part has been read to its end.
        if (lastPart) break
        // The second part starts its own parse from position -1, with a first chunk of 43
        // characters and a different mask.
        data = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x"
        length = data.length
        chunkLength = 43
        position = -1
        mask = 87
        lastPart = true
      }
      strings
    }

    /**
     * Filled lazily by decode; each slot holds the decoded text of the table entry with the same
     * index.
     */
    private val decodedStrings = arrayOfNulls<String>(62)

    /**
     * Decoded once at class initialization, with the same index and salt scheme used inside the
     * methods.
     */
    @JvmField
    val cliPrefix: String = decode(1680924, 1681049, 99415609694103L.toInt())

    @JvmField
    val canonicalCommandName: String = decode(1680925, 1674551, 99415609694103L.toInt())

    /**
     * JvmStatic exposes the companion logger to Java subclasses as a static member.
     */
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start, parsing and the help output.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Decodes and caches one entry of the string table
    private fun decode(index: Int, salt: Int, key: Int): String {
      // The slot comes only from index and key; the salt changes the masks alone, so a slot once
      // cached is returned whatever salt later calls pass.
      val slot = (index xor key xor 0x71b7) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects an offset from this table, and any
        // value it does not list maps to the final default.
        val offset = when (chars[0].code and 0xff) {
          0 -> 98; 1 -> 207; 2 -> 35; 3 -> 118; 4 -> 121; 5 -> 103; 6 -> 155; 7 -> 230; 8 -> 46; 9 -> 53
          10 -> 33; 11 -> 19; 12 -> 111; 13 -> 192; 14 -> 124; 15 -> 119; 16 -> 102; 17 -> 145; 18 -> 216; 19 -> 83
          20 -> 170; 21 -> 172; 22 -> 133; 23 -> 44; 24 -> 204; 25 -> 24; 26 -> 148; 27 -> 247; 28 -> 49; 29 -> 224
          30 -> 221; 31 -> 214; 32 -> 209; 33 -> 87; 34 -> 139; 35 -> 36; 36 -> 141; 37 -> 181; 38 -> 10; 39 -> 205
          40 -> 185; 41 -> 31; 42 -> 233; 43 -> 38; 44 -> 16; 45 -> 199; 46 -> 156; 47 -> 213; 48 -> 153; 49 -> 85
          50 -> 11; 51 -> 57; 52 -> 1; 53 -> 51; 54 -> 240; 55 -> 243; 56 -> 114; 57 -> 254; 58 -> 177; 59 -> 229
          60 -> 123; 61 -> 250; 62 -> 127; 63 -> 40; 64 -> 238; 65 -> 66; 66 -> 168; 67 -> 129; 68 -> 74; 69 -> 147
          70 -> 200; 71 -> 29; 72 -> 134; 73 -> 178; 74 -> 126; 75 -> 241; 76 -> 132; 77 -> 20; 78 -> 227; 79 -> 228
          80 -> 88; 81 -> 34; 82 -> 43; 83 -> 157; 84 -> 80; 85 -> 138; 86 -> 244; 87 -> 195; 88 -> 62; 89 -> 68
          90 -> 165; 91 -> 188; 92 -> 30; 93 -> 100; 94 -> 125; 95 -> 9; 96 -> 54; 97 -> 223; 98 -> 22; 99 -> 144
          100 -> 162; 101 -> 48; 102 -> 70; 103 -> 105; 104 -> 236; 105 -> 234; 106 -> 159; 107 -> 135; 108 -> 109; 109 -> 95
          110 -> 222; 111 -> 12; 112 -> 171; 113 -> 27; 114 -> 255; 115 -> 202; 116 -> 32; 117 -> 7; 118 -> 226; 119 -> 14
          120 -> 116; 121 -> 79; 122 -> 174; 123 -> 89; 124 -> 179; 125 -> 42; 126 -> 131; 127 -> 71; 128 -> 219; 129 -> 75
          130 -> 50; 131 -> 130; 132 -> 245; 133 -> 164; 134 -> 4; 135 -> 0; 136 -> 175; 137 -> 206; 138 -> 187; 139 -> 47
          140 -> 81; 141 -> 154; 142 -> 239; 143 -> 246; 144 -> 106; 145 -> 194; 146 -> 86; 147 -> 212; 148 -> 115; 149 -> 26
          150 -> 58; 151 -> 196; 152 -> 90; 153 -> 122; 154 -> 39; 155 -> 152; 156 -> 220; 157 -> 59; 158 -> 5; 159 -> 77
          160 -> 63; 161 -> 113; 162 -> 186; 163 -> 252; 164 -> 142; 165 -> 183; 166 -> 225; 167 -> 191; 168 -> 69; 169 -> 101
          170 -> 217; 171 -> 78; 172 -> 150; 173 -> 232; 174 -> 166; 175 -> 3; 176 -> 91; 177 -> 73; 178 -> 104; 179 -> 158
          180 -> 56; 181 -> 201; 182 -> 99; 183 -> 23; 184 -> 182; 185 -> 198; 186 -> 60; 187 -> 25; 188 -> 72; 189 -> 242
          190 -> 237; 191 -> 143; 192 -> 61; 193 -> 146; 194 -> 82; 195 -> 18; 196 -> 110; 197 -> 215; 198 -> 189; 199 -> 76
          200 -> 37; 201 -> 112; 202 -> 173; 203 -> 136; 204 -> 65; 205 -> 160; 206 -> 93; 207 -> 167; 208 -> 15; 209 -> 184
          210 -> 13; 211 -> 96; 212 -> 52; 213 -> 94; 214 -> 151; 215 -> 203; 216 -> 211; 217 -> 8; 218 -> 180; 219 -> 140
          220 -> 28; 221 -> 67; 222 -> 97; 223 -> 64; 224 -> 55; 225 -> 21; 226 -> 210; 227 -> 169; 228 -> 231; 229 -> 248
          230 -> 120; 231 -> 235; 232 -> 251; 233 -> 92; 234 -> 161; 235 -> 107; 236 -> 2; 237 -> 45; 238 -> 197; 239 -> 253
          240 -> 163; 241 -> 108; 242 -> 149; 243 -> 208; 244 -> 190; 245 -> 117; 246 -> 41; 247 -> 193; 248 -> 218; 249 -> 84
          250 -> 6; 251 -> 249; 252 -> 176; 253 -> 128; 254 -> 17
          else -> 137
        }
        val mixed = salt xor key
        // Subtracting the offset can go negative, and adding 256 brings the mask back into 0..255;
        // for example a low byte of 10 with offset 20 gives -10, which becomes 246.
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) oddMask += 256
        // Even and odd positions keep separate masks, taken from the low and high bytes of salt
        // XOR key.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenMask).toChar()
            // After each character the mask is rotated right by 3 within 8 bits and XORed with the
            // decoded character; for example a mask of 1 rotates to 32 before that XOR.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The interned result is cached, so later calls for this slot skip the decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
