package com.gartetor.logic;

/**
 * Reads one page of a channel's stored items for the article pager.
 */
public class RssViewPagerContentLoadTask extends ChannelContentLoadLocalTask {
}
