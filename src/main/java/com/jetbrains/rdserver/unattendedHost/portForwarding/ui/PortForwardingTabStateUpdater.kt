/*
 * Keeps the port-forwarding tab's state in step with per-client port events. Each listener
 * callback first drops ports that ForwardedPortUtil classes as non-user TCP ports. It then finds
 * the matching UI data entry and either adds or removes an entry in PortForwardingTabState or sets
 * one of that entry's observable properties. All lookups go through one private helper: it picks
 * the reverse, exposed or direct list by the port's configuration and matches by port equality or
 * by remote port number. Log text comes from a companion-object table that is unpacked once when
 * the class loads and decoded one entry at a time on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * No callback reads the session argument, so events from every client update the one shared tab
 * state; the lifetime is used only to bind newly created UI data entries.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) : PerClientPortListener {
    override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        // Only portAdded checks state.isSaving: additions are dropped entirely while it is true,
        // but removals and property updates still reach the state during that time.
        if (ForwardedPortUtil.isNonUserTcpPort(port) || state.isSaving) {
            return
        }

        // Guards against duplicate rows: if any entry already matches, whether as the same
        // ForwardedPort or by remote port number, the event is ignored and the existing row is
        // kept.
        val existingUiData = findForwardedPortUiDataForPort(port)
        if (existingUiData != null) {
            return
        }

        // The new entry is created against the updater's lifetime, not against the session, so its
        // lifetime does not depend on which client reported the port.
        val uiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
        state.addForwardedPort(uiData)
    }

    override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        // A removal for a port with no matching row is logged and ignored rather than treated as
        // an error.
        val uiData = findForwardedPortUiDataForPort(port)
        if (uiData == null) {
            logger.info(decryptString(376490967, 376477027, 121470641563583L.toInt()))
            return
        }

        state.removeForwardedPort(uiData)
    }

    override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        // Unlike portRemoved and becameReadOnly, an unknown port is silently ignored here, and the
        // same holds for the other property callbacks.
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // A null name is stored as an empty string, so the name property never holds null.
        uiData.nameProperty.set(newName ?: "")
    }

    override fun descriptionChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldDescription: String?,
        newDescription: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // Same null-to-empty rule as the name, so the description property never receives null.
        uiData.descriptionProperty.set(newDescription ?: "")
    }

    override fun iconChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldIcon: Icon?,
        newIcon: Icon?
    ) {
        // A null new icon returns early, so the previous icon stays in place; this callback can
        // never clear the icon.
        if (ForwardedPortUtil.isNonUserTcpPort(port) || newIcon == null) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.statusProperty.icon.set(newIcon)
    }

    override fun tooltipChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldTooltip: String?,
        newTooltip: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // Unlike name and description, a null tooltip is passed through unchanged and clears the
        // tooltip.
        uiData.tooltipProperty.set(newTooltip)
    }

    override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port)
        if (uiData == null) {
            logger.info(decryptString(-2018501395, 2018503099, 14420481683588L.toInt()))
            return
        }

        // The read-only flag is only ever set to true here; no callback in this listener sets it
        // back to false.
        uiData.isReadOnlyProperty.set(true)
        // The reason replaces any existing tooltip; a null reason clears it.
        uiData.tooltipProperty.set(reason)
    }

    override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }

        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // The new URL is written into the local-port value, so for such a row the local column
        // shows the URL instead of a port number.
        uiData.localPortValueProperty.set(newUrl)
    }

    override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) {
            return
        }
        // Rows react to the new socket state through their own updateStateDependentData; ports
        // with no row are skipped.
        findForwardedPortUiDataForPort(port)?.updateStateDependentData(newState)
    }

    private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
        // The order of the checks matters: a configuration that passes both predicates is searched
        // only in reverseForwardPorts.
        val targetedList = when {
            port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
            port.configuration.isExposedPort() -> state.exposedPorts
            else -> state.directForwardPorts
        }

        // find returns the first match in list order, so when several rows share a remote port
        // number, the earliest one wins.
        val uiData = targetedList.find {
            val forwardedUiDataPort = it.forwardedPortProperty.value
            var found = forwardedUiDataPort == port
            if (!found) {
                // This is a fallback match by number. The row's remote port text is parsed, and
                // empty or non-numeric text gives null and never matches. For example, text "8080"
                // and a targetPortNumber of 8080 match even when forwardedPortProperty holds a
                // different ForwardedPort.
                val remotePortValue = it.remotePortValueProperty.value.toIntOrNull()
                if (remotePortValue != null && remotePortValue == port.targetPortNumber) {
                    found = true
                }
            }
            found
        }

        // Every lookup is logged at info level, including misses, which print null for both the
        // name and the port.
        logger.info(
            "${decryptString(-1061682198, 1061678365, 10491543433102L.toInt())}${uiData?.name}" +
                "${decryptString(-1061682197, -1061676552, 10491543433102L.toInt())}${uiData?.forwardedPortProperty?.value}"
        )
        return uiData
    }

    companion object {
        /**
         * Companion properties initialize in declaration order, so the packed table is built
         * before the cache and logger exist; unpackStrings uses neither of them.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * The cache is indexed by the same slot numbers as encryptedStrings and starts empty;
         * entries are filled only when decryptString first asks for them.
         */
        private val decryptedStrings = arrayOfNulls<String>(13)
        private val logger = Logger.getInstance(Companion::class.java)

        // Splits the two packed blobs into length-prefixed chunks and removes their outer XOR layer
        private fun unpackStrings(): Array<String?> {
            // The table has 13 slots; if the two blobs together held more chunks, the write at
            // count++ would throw ArrayIndexOutOfBoundsException.
            val strings = arrayOfNulls<String>(13)
            var count = 0
            var packed = "xxxxxxxx\u0001x\u0001x\u0001x\u0001x\u0001x\u0001x"
            var packedLength = packed.length
            // The first chunk's length is given here. Every later chunk is preceded by a single
            // character whose code is its length.
            var chunkLength = 8
            var key = 92
            // Starting one before zero offsets the pos++ at the top of the loop, so the first
            // chunk begins at index 0. Later, that same increment steps over each length
            // character.
            var pos = -1
            var secondBlob = false
            while (true) {
                pos++
                val chars = packed.substring(pos, pos + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The mask repeats every seven characters by position within the chunk, and
                    // each character is XORed with the blob key combined with that mask.
                    val mask = when (i % 7) {
                        0 -> 61
                        1 -> 2
                        2 -> 14
                        3 -> 24
                        4 -> 120
                        5 -> 124
                        else -> 44
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                pos += chunkLength
                // While data remains, the character at pos holds the next chunk's length. Reading
                // it here and skipping it with the next pos++ keeps the length characters out of
                // the output.
                if (pos < packedLength) {
                    chunkLength = packed[pos].code
                    continue
                }
                // Reaching the end of the first blob switches to the second, which has its own
                // first-chunk length and key; reaching the end of the second blob stops the loop.
                if (secondBlob) {
                    break
                }
                secondBlob = true
                packed = "xxxxxxxxxxxxx\u0001x\u0001x\u0001x\u0001x\u0001x"
                packedLength = packed.length
                chunkLength = 13
                key = 69
                pos = -1
            }
            return strings
        }

        // Decodes one table entry on first use and caches the result
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot is derived from index, key and a fixed constant, kept to 16 bits. The
            // arguments must yield a value from 0 to 12, or the array access throws.
            val slot = (index xor key xor 0x2c6e) and 0xffff
            if (decryptedStrings[slot] == null) {
                // The !! throws if unpacking left this slot empty.
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first character selects a shift from a fixed
                // 256-entry substitution table. That first character is itself decoded by the loop
                // below.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 135
                    1 -> 34
                    2 -> 196
                    3 -> 76
                    4 -> 230
                    5 -> 28
                    6 -> 244
                    7 -> 220
                    8 -> 87
                    9 -> 67
                    10 -> 255
                    11 -> 243
                    12 -> 36
                    13 -> 217
                    14 -> 167
                    15 -> 42
                    16 -> 227
                    17 -> 62
                    18 -> 41
                    19 -> 231
                    20 -> 31
                    21 -> 238
                    22 -> 215
                    23 -> 228
                    24 -> 90
                    25 -> 221
                    26 -> 7
                    27 -> 21
                    28 -> 131
                    29 -> 140
                    30 -> 81
                    31 -> 234
                    32 -> 8
                    33 -> 49
                    34 -> 207
                    35 -> 5
                    36 -> 126
                    37 -> 102
                    38 -> 95
                    39 -> 60
                    40 -> 110
                    41 -> 55
                    42 -> 187
                    43 -> 118
                    44 -> 84
                    45 -> 235
                    46 -> 186
                    47 -> 151
                    48 -> 169
                    49 -> 210
                    50 -> 254
                    51 -> 124
                    52 -> 143
                    53 -> 237
                    54 -> 138
                    55 -> 9
                    56 -> 156
                    57 -> 64
                    58 -> 241
                    59 -> 236
                    60 -> 13
                    61 -> 45
                    62 -> 44
                    63 -> 188
                    64 -> 92
                    65 -> 98
                    66 -> 97
                    67 -> 70
                    68 -> 204
                    69 -> 47
                    70 -> 212
                    71 -> 46
                    72 -> 177
                    73 -> 213
                    74 -> 130
                    75 -> 168
                    76 -> 192
                    77 -> 163
                    78 -> 203
                    79 -> 83
                    80 -> 199
                    81 -> 100
                    82 -> 245
                    83 -> 150
                    84 -> 106
                    85 -> 218
                    86 -> 96
                    87 -> 37
                    88 -> 154
                    89 -> 229
                    90 -> 15
                    91 -> 65
                    92 -> 144
                    93 -> 53
                    94 -> 75
                    95 -> 189
                    96 -> 108
                    97 -> 201
                    98 -> 222
                    99 -> 184
                    100 -> 35
                    101 -> 115
                    102 -> 208
                    103 -> 52
                    104 -> 105
                    105 -> 58
                    106 -> 51
                    107 -> 12
                    108 -> 165
                    109 -> 93
                    110 -> 160
                    111 -> 176
                    112 -> 56
                    113 -> 170
                    114 -> 171
                    115 -> 155
                    116 -> 119
                    117 -> 48
                    118 -> 142
                    119 -> 20
                    120 -> 54
                    121 -> 202
                    122 -> 24
                    123 -> 101
                    124 -> 114
                    125 -> 14
                    126 -> 211
                    127 -> 252
                    128 -> 40
                    129 -> 91
                    130 -> 104
                    131 -> 89
                    132 -> 120
                    133 -> 73
                    134 -> 113
                    135 -> 99
                    136 -> 250
                    137 -> 111
                    138 -> 158
                    139 -> 10
                    140 -> 29
                    141 -> 200
                    142 -> 11
                    143 -> 82
                    144 -> 66
                    145 -> 247
                    146 -> 148
                    147 -> 68
                    148 -> 198
                    149 -> 72
                    150 -> 191
                    151 -> 173
                    152 -> 153
                    153 -> 141
                    154 -> 183
                    155 -> 88
                    156 -> 61
                    157 -> 26
                    158 -> 2
                    159 -> 22
                    160 -> 43
                    161 -> 117
                    162 -> 242
                    163 -> 175
                    164 -> 63
                    165 -> 79
                    166 -> 145
                    167 -> 206
                    168 -> 239
                    169 -> 137
                    170 -> 39
                    171 -> 128
                    172 -> 182
                    173 -> 25
                    174 -> 174
                    175 -> 129
                    176 -> 249
                    177 -> 127
                    178 -> 149
                    179 -> 4
                    180 -> 27
                    181 -> 38
                    182 -> 134
                    183 -> 0
                    184 -> 30
                    185 -> 132
                    186 -> 147
                    187 -> 172
                    188 -> 122
                    189 -> 32
                    190 -> 195
                    191 -> 209
                    192 -> 219
                    193 -> 152
                    194 -> 246
                    195 -> 78
                    196 -> 116
                    197 -> 94
                    198 -> 59
                    199 -> 136
                    200 -> 251
                    201 -> 112
                    202 -> 248
                    203 -> 233
                    204 -> 180
                    205 -> 225
                    206 -> 77
                    207 -> 103
                    208 -> 57
                    209 -> 74
                    210 -> 123
                    211 -> 162
                    212 -> 3
                    213 -> 185
                    214 -> 133
                    215 -> 232
                    216 -> 166
                    217 -> 139
                    218 -> 69
                    219 -> 146
                    220 -> 33
                    221 -> 216
                    222 -> 109
                    223 -> 178
                    224 -> 16
                    225 -> 23
                    226 -> 179
                    227 -> 224
                    228 -> 214
                    229 -> 107
                    230 -> 6
                    231 -> 223
                    232 -> 205
                    233 -> 85
                    234 -> 240
                    235 -> 19
                    236 -> 71
                    237 -> 181
                    238 -> 194
                    239 -> 17
                    240 -> 121
                    241 -> 1
                    242 -> 125
                    243 -> 226
                    244 -> 197
                    245 -> 86
                    246 -> 50
                    247 -> 157
                    248 -> 164
                    249 -> 190
                    250 -> 161
                    251 -> 18
                    252 -> 80
                    253 -> 159
                    254 -> 253
                    else -> 193
                }
                // The even-position key is the low byte of seed xor key minus the shift, wrapped
                // into 0..255. For example, a low byte of 10 with a shift of 34 gives -24, which
                // becomes 232.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key works the same way but uses the second byte of seed xor
                // key.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each keep their own running key. After each character is
                // decoded, its key is rotated right by three within eight bits and XORed with that
                // decoded character; for example, a key of 1 rotates to 32. Each output therefore
                // depends on every earlier output of the same parity, so decoding must run in
                // order from index 0.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The cache is keyed only by slot. Later calls that land on the same slot return
                // this string whatever seed and key they pass.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

}
