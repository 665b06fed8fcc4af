package com.obdelia.customerservice;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** A second user, played over the stand-in's socket server as the app would talk to it. */
public class Peer {

	/**
	 * This socket stays open for the life of the Peer. Pushes for the user arrive on it until
	 * close().
	 */
	private final Socket login;
	private final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();

	/** The reply to the message that opened the persistent socket. */
	public final JSONObject reply;

	/** Logs in on a persistent socket, which then receives this user's pushes. */
	public Peer(String name) throws Exception {
		this(new JSONObject().put("dohandle", "login").put("src_user", name));
	}

	/** Opens a chat with a friend (chatlogin); the socket then receives the friend's messages. */
	public static Peer chat(String name, String friend) throws Exception {
		return new Peer(new JSONObject().put("dohandle", "chatlogin").put("src_user", name).put("dst_user", friend));
	}

	/**
	 * The reply to the opening message is read here, before the reader thread starts, so it never
	 * ends up in pushes.
	 */
	private Peer(JSONObject opening) throws Exception {
		login = new Socket("127.0.0.1", 5469);
		send(login, opening);
		reply = new JSONObject(read(login));
		Thread reader = new Thread(() -> {
			try {
				// The loop ends only when read throws, for example after close(). The daemon flag
				// keeps this thread from holding the JVM open.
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

	/**
	 * Every message gets its own ObjectOutputStream, so its own stream header, and read() opens a
	 * new ObjectInputStream for each message. Both sides must keep to one stream per message.
	 */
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

	/** A chat message (dochat) of a type and body sent from one user to another. */
	public static void sends(String from, String to, String type, String body) throws Exception {
		ask(new JSONObject().put("dohandle", "dochat").put("src_user", from).put("dst_user", to)
				.put("client_send_time", "2015-06-01 10:00:00").put("msg_type", type).put("msg_body", body));
	}

	/** Uploads a file as the app does (upfile, then the bytes on the same stream). */
	public static void upload(String name, byte[] content) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 5469)) {
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			oos.writeObject(new JSONObject().put("dohandle", "upfile").put("filename", name)
					.put("filesize", String.valueOf(content.length)).toString());
			oos.flush();
			// The reply to upfile must be read before the bytes are sent.
			read(s);
			// The bytes follow as one byte[] object on the same stream, with no second header.
			oos.writeObject(content);
			oos.flush();
			// Shutting down output marks the end of the upload. read() then blocks until the
			// server answers or closes.
			s.shutdownOutput();
			s.getInputStream().read();
		}
	}

	/** The next push on the login socket, waited for while the app's main looper runs. */
	public JSONObject push() throws Exception {
		// The one-element array lets the lambda hand out what it polled.
		String[] next = new String[1];
		TestSupport.waitFor(() -> (next[0] = pushes.poll()) != null);
		return new JSONObject(next[0]);
	}

	public void close() throws Exception {
		login.close();
	}
}
