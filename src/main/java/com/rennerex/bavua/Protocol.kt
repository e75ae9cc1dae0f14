/*
 * Default port numbers for the stream channel and the input channel.
 */
package com.rennerex.bavua

const val DEFAULT_STREAM_PORT = 8999
const val DEFAULT_INPUT_PORT = 9200
