// Stand-in for the host analytics SDK's server zone, written from this library's calls.
package com.amplitude.core

enum class ServerZone { US, EU }
