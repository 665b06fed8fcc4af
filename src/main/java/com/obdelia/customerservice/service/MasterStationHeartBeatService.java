/*
 * Manages the main login connection. Besides the inherited two-minute heartbeat (a type "1"
 * message on Constant.Login_S), it starts a receive thread that reads one String per pass from
 * Constant.Login_S. Each string is parsed as JSON, and logout, friend and chat events are
 * forwarded to MasterStationActivity's handler. The receive thread, the heartbeat thread and the
 * connectivity receiver all read, close and null Constant.Login_S. The receiver, doHandle and the
 * read-failure path post MSG_LOGIN_AGAIN with mLoginAgainSound cleared. mRunFlag ends both loops.
 */
package com.obdelia.customerservice.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.activity.MasterStationActivity;
import com.obdelia.customerservice.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterStationHeartBeatService extends HeartBeatBaseService
{
	private Thread mReceiveThread = null;

	// 只接受字符串消息的对象输入流
	private static ObjectInputStream openStringInputStream(InputStream in) throws IOException
	{
		// Only java.lang.String may be deserialized; any other class, or any proxy, fails with
		// InvalidClassException. The receive loop handles that as an IOException: the socket is
		// closed and a new login is requested.
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!String.class.getName().equals(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in message stream");
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The thread starts before mSocket is set. It reads Constant.Login_S directly, so the
		// order here does not matter to it. A second start keeps the one reader of the socket.
		if (mReceiveThread == null || !mReceiveThread.isAlive())
		{
			mReceiveThread = new Thread(receiveRunnable);
			mReceiveThread.start();
		}

		mSocket = Constant.Login_S;
		mHeartBeatMsg = Constant.userName + " 1 ";

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The flag is cleared before the socket is closed. The blocked readObject then fails with
		// IOException, and the loop exits without asking to sign in again.
		mRunFlag = false;

		if (mReceiveThread != null)
		{
			try
			{
				if (Constant.Login_S != null)
				{
					Constant.Login_S.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		System.out.println(getClass().getName() + " onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onReceiveHandle(Context context, Intent intent)
	{
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

			if (netInfo != null)
			{
				// Compared case-insensitively with the stored type. Losing the network, or the
				// heartbeat finding no network, blanks that type, so the next connection also
				// triggers the reconnect.
				if (!(netInfo.getTypeName().equalsIgnoreCase(mNetInfoType)))
				{
					mNetInfoType = netInfo.getTypeName();
					System.out.println("MasterStationHeartBeatService connect to " + mNetInfoType);

					try
					{
						if (Constant.Login_S != null)
						{
							Constant.Login_S.close();
							Constant.Login_S = null;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					MasterStationActivity.mLoginAgainSound = false;
					Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
					System.out.println("MasterStationActivity.MSG_LOGIN_AGAIN");
				}
			}
			else
			{
				mNetInfoType = "";
				System.out.println("MasterStationHeartBeatService connect to " + mNetInfoType);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void doHandle(Socket s, String strSend) throws JSONException, IOException
	{
		try
		{
			// Sends on the current Constant.Login_S, not on the argument or on the mSocket
			// captured at start. A null socket is skipped by the base method without a re-login
			// request.
			super.doHandle(Constant.Login_S, strSend);

			// The base method returns early on an unconnected socket, so this check is what turns
			// that silent skip into a re-login request.
			if (Constant.Login_S != null && !Constant.Login_S.isConnected())
			{
				MasterStationActivity.mLoginAgainSound = false;
				Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
				System.out.println("doHandle send MasterStationActivity.MSG_LOGIN_AGAIN");
			}

		}
		catch (IOException e)
		{
			try
			{
				if (Constant.Login_S != null)
				{
					Constant.Login_S.close();
					Constant.Login_S = null;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			MasterStationActivity.mLoginAgainSound = false;
			Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
			System.out.println("doHandle IOException MasterStationActivity.MSG_LOGIN_AGAIN");
		}
	}

	// 消息接收线程
	private Runnable receiveRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while (mRunFlag)
			{
				try
				{
					// While offline or logged out, the thread polls every 10000 ms instead of
					// blocking on a missing socket.
					if (!Utils.checkNetInfo(context) || Constant.Login_S == null)
					{
						Thread.sleep(10000);
						continue;
					}
					// A new ObjectInputStream is built each pass because it reads a stream header
					// first. Each message is therefore expected to arrive with its own header, the
					// same framing the base doHandle uses when sending.
					ObjectInputStream ois = openStringInputStream(Constant.Login_S.getInputStream());
					String strBuffer = (String) ois.readObject();
					// 收到信息handle
					System.out.println("MasterStationHeartBeatService thread " + strBuffer);

					// 处理消息
					JSONObject jsonObject = new JSONObject(strBuffer);
					try
					{
						// A message without errcode throws JSONException here and is handled in
						// the catch below as a dohandle event. An errcode other than 2, or errcode
						// 2 with another errmsg, is ignored.
						int errCode = Integer.parseInt((String) jsonObject.get("errcode"));
						if (2 == errCode)
						{
							if (((String) jsonObject.get("errmsg")).equals("logout"))
							{
								Constant.LoginFlag = false;
								Constant.Login_S.close();
								Constant.Login_S = null; // 不再读这个已关闭的连接
								// Stopping through mIntent leads to onDestroy, which clears
								// mRunFlag. With Login_S already null, the loop only sleeps until
								// then, and onDestroy has no socket to close.
								stopService(mIntent);
								Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_EXIT, jsonObject.get("msg")).sendToTarget();
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						// If dohandle is missing too, this get throws a JSONException out of the
						// catch block to the outer handler, which only logs it. An unknown
						// dohandle value is ignored.
						String doHandle = (String) jsonObject.get("dohandle");
						if (doHandle.equals("addfriend"))
						{
							MasterStationActivity.isGetAddFriendRequest = false;
							// Keeps the raw message so the activity can show the request later.
							// When the activity is not in front, only a fixed notice text is
							// posted.
							MasterStationActivity.strAddFriendMsg = strBuffer;

							if (MasterStationActivity.is_current_activity)
							{
								Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_ADD_FRIEND, MasterStationActivity.strAddFriendMsg).sendToTarget();
							}
							else
							{
								Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_NEW_MESSAGE, "有新消息").sendToTarget();
							}
						}
						else if (doHandle.equals("addfriend_2"))
						{
							MasterStationActivity.isSound = false;
							Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_FRIEND_ACCEPTED, jsonObject.get("src_username")).sendToTarget();
						}
						else if (doHandle.equals("dochat"))
						{
							// dochat and dochatByCustomer are handled the same way: sound on and
							// MSG_NEW_CHAT carrying src_user.
							MasterStationActivity.isSound = true;
							Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_NEW_CHAT, jsonObject.get("src_user")).sendToTarget();
						}
						else if (doHandle.equals("dochatByCustomer"))
						{
							MasterStationActivity.isSound = true;
							Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_NEW_CHAT, jsonObject.get("src_user")).sendToTarget();
						}
					}
				}
				catch (SocketTimeoutException e)
				{
					// Caught ahead of the IOException handler, so a read timeout leaves the socket
					// open and the next pass simply reads again.
					e.printStackTrace();
				}
				catch (OptionalDataException e)
				{
					// Also an IOException subtype caught early: primitive data in place of an
					// object is logged without dropping the connection.
					e.printStackTrace();
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					// A read failure closes and nulls Login_S, so the next pass waits in the 10 s
					// poll until a new socket is set. A service being stopped signs in no more.
					e.printStackTrace();

					try
					{
						Socket s = Constant.Login_S; // another thread may null it meanwhile
						if (s != null)
						{
							s.close();
							Constant.Login_S = null;
						}
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}

					if (mRunFlag)
					{
						MasterStationActivity.mLoginAgainSound = false;
						Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
						System.out.println("thread IOException MasterStationActivity.MSG_LOGIN_AGAIN");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				System.out.println("MasterStationHeartBeatService thread running");
			}
			System.out.println("MasterStationHeartBeatService receiveRunnable exit");
		}
	};
}
