/*
 * Holds the mail settings exchanged by getMailParam and setMailParam: server and port, ssl and
 * auth switches, login, sender and up to three receivers. Unset strings stay null and ints stay 0.
 * The setters store values as given, with no validation.
 */
package com.fendavex.bean;

/**
 * Mail (SMTP) settings of a camera.
 */
public class MailBean
{
	private String svr;
	private int port;
	/**
	 * ssl and auth are int switches, not booleans, like the switches in the other beans.
	 */
	private int ssl;
	private int auth;
	private String user;
	private String pwd;
	private String sender;
	private String receiver1;
	/**
	 * A receiver that is never set stays null.
	 */
	private String receiver2;
	private String receiver3;

	public String getSvr() { return svr; }
	public void setSvr(String svr) { this.svr = svr; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getSsl() { return ssl; }
	public void setSsl(int ssl) { this.ssl = ssl; }
	public int getAuth() { return auth; }
	public void setAuth(int auth) { this.auth = auth; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getReceiver1() { return receiver1; }
	public void setReceiver1(String receiver1) { this.receiver1 = receiver1; }
	public String getReceiver2() { return receiver2; }
	public void setReceiver2(String receiver2) { this.receiver2 = receiver2; }
	public String getReceiver3() { return receiver3; }
	public void setReceiver3(String receiver3) { this.receiver3 = receiver3; }
}
