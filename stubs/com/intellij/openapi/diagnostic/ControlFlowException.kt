// Stand-in for the IDE platform that loads this plug-in: the mark of an exception that steers control flow rather than reporting a fault.
package com.intellij.openapi.diagnostic

interface ControlFlowException
