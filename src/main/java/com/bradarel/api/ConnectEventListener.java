package com.bradarel.api;

public interface ConnectEventListener {
	public void onTimeOut();
	public void connectError(Exception e);
}
