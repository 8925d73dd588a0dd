package com.jetbrains.rdserver.ports

interface Port {
  val number: Int
}

data class FixedPort(override val number: Int) : Port

// The ports a starter listens on when no -p option is given
object DefaultPorts {
  val DEFAULT: Port = FixedPort(5990)
  val UNATTENDED_HOST: Port = FixedPort(5991)
}
