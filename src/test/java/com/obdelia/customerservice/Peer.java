package com.obdelia.customerservice;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** A second user, played over the stand-in's socket server as the app would talk to it. */
public class Peer {

	private final Socket login;
	private final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();

	/** Logs in on a persistent socket, which then receives this user's pushes. */
	public Peer(String name) throws Exception {
		login = new Socket("127.0.0.1", 5469);
		send(login, new JSONObject().put("dohandle", "login").put("src_user", name));
		read(login);
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					pushes.add(read(login));
				}
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private static void send(Socket s, JSONObject message) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(message.toString());
		oos.flush();
	}

	private static String read(Socket s) throws Exception {
		return (String) new ObjectInputStream(s.getInputStream()).readObject();
	}

	/** One request on a short connection; returns the reply. */
	public static String ask(JSONObject request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 5469)) {
			send(s, request);
			return read(s);
		}
	}

	/** The next push on the login socket, waited for while the app's main looper runs. */
	public JSONObject push() throws Exception {
		String[] next = new String[1];
		TestSupport.waitFor(() -> (next[0] = pushes.poll()) != null);
		return new JSONObject(next[0]);
	}

	public void close() throws Exception {
		login.close();
	}
}
