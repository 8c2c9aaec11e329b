/*
 * Latency profiles a renderer can run with; Balanced is the only one.
 */
package dev.local.airplaytv.core

enum class LatencyProfile { Balanced }
