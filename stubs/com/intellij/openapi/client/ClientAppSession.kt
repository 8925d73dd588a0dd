// Stand-in for the IDE platform that loads this plug-in: a client's session with the host.
package com.intellij.openapi.client

class ClientAppSession
