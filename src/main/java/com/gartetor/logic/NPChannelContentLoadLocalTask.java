package com.gartetor.logic;

/**
 * Reads one page of a newspaper from its site table, as for an RSS channel.
 */
public class NPChannelContentLoadLocalTask extends ChannelContentLoadLocalTask {
}
