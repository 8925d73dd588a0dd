// Stand-in for the IDE platform that loads this plug-in: the exception that cancels a running process.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException
