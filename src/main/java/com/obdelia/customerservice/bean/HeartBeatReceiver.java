/*
 * Broadcast receiver that, each time it fires, sends a heartbeat over two sockets held in
 * Constant: the login socket with marker 1, then the chat socket with marker 2. Each heartbeat is
 * a JSON object {"dohandle":"chatHeartBeat","from":"<userName> <marker> <yyyy-MM-dd HH:mm:ss>"},
 * written as a serialized String. Every exception is printed and dropped.
 */
package com.obdelia.customerservice.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdelia.customerservice.Constant;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Both sends share one try block, so if the login heartbeat throws, the chat heartbeat
			// is not sent on that broadcast.
			doHandle(Constant.Login_S, Constant.userName + " 1 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			doHandle(Constant.Chat_S, Constant.userName + " 2 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void doHandle(Socket socket, String strSend) throws JSONException, IOException
    {
    	// A null or unconnected socket is skipped without any error.
    	if(socket != null && socket.isConnected())
    	{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dohandle", "chatHeartBeat");
    		jsonObject.put("from", strSend);
    		// Each call wraps the socket in a new ObjectOutputStream, which writes its own stream
    		// header before the string.
    		ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
    		oos.writeObject(jsonObject.toString());
    		oos.flush();
    	}
    }

}
