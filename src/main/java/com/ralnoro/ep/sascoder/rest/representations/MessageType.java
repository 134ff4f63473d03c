/*
 * The kinds of message a session's client receives; ServerMessage is the only one.
 */
package com.ralnoro.ep.sascoder.rest.representations;

public enum MessageType {
    ServerMessage
}
