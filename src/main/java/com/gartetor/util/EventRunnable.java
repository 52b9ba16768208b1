/*
 * Runnable that fetches its stored URL through NetUtil.getString and discards the result.
 */
package com.gartetor.util;

class EventRunnable implements Runnable {
	private String url;
	
	public EventRunnable(String url){
		this.url = url;
	}


	@Override
	public void run() {
		NetUtil.getString(url);
	}
	
}
