/*
 * Keeps the chat connection alive on top of the shared heartbeat loop. onStartCommand points the
 * loop at Constant.Chat_S with a type "2" message, and the overrides react to network changes and
 * to send failures. In both cases Constant.Chat_S is closed and nulled, and ChattingActivity is
 * asked through its handler to log in again.
 */
package com.obdelia.customerservice.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.activity.ChattingActivity;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.json.JSONException;

public class ChattingHeartBeatService extends HeartBeatBaseService
{
	
	@Override
	public void onCreate()
	{
		// Runs before super.onCreate, so this instance's id goes from 32913 to 32914 and its
		// foreground notification id differs from the master-station service's.
		ONGOING_NOTIFICATION++;
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		System.out.println("ChattingHeartBeatService onDestroy");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mSocket = Constant.Chat_S;
		mHeartBeatMsg = Constant.userName + " 2 ";
		return super.onStartCommand(intent, flags, startId);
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
				// The stored type is cleared when the network is lost, and also by the heartbeat
				// loop while offline. Any network that appears afterwards therefore counts as a
				// change and forces a fresh login.
				if (!(netInfo.getTypeName().equalsIgnoreCase(mNetInfoType)))
				{
					mNetInfoType = netInfo.getTypeName();
					
					System.out.println("ChattingHeartBeatService connect to " + mNetInfoType);
					
					try
					{
						if (Constant.Chat_S != null)
						{
							Constant.Chat_S.close();
							Constant.Chat_S = null;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					Constant.ChattingActivityHandler.obtainMessage(ChattingActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
				}
			}
			else
			{
				// 记录这次的时间
				ChattingActivity.mStopTime = new Date().getTime();
				// 设置标记，如果已经断网，就允许2G重连
				ChattingActivity.m2GSendAgainFlag = true;
				
				mNetInfoType = "";
				System.out.println("ChattingHeartBeatService connect to " + mNetInfoType);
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
			// The argument is not used; the current Constant.Chat_S is sent on instead. If it is
			// null, the base call returns without sending and no re-login is requested.
			super.doHandle(Constant.Chat_S, strSend);
			
			if (Constant.Chat_S != null && !Constant.Chat_S.isConnected())
			{
				Constant.ChattingActivityHandler.obtainMessage(ChattingActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
				System.out.println("doHandle send ChattingActivity.MSG_LOGIN_AGAIN");
			}
			
		}
		catch (IOException e)
		{
			try
			{
				if (Constant.Chat_S != null)
				{
					Constant.Chat_S.close();
					Constant.Chat_S = null;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			
			Constant.ChattingActivityHandler.obtainMessage(ChattingActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
			System.out.println("doHandle IOException ChattingActivity.MSG_LOGIN_AGAIN");
		}
	}
	
}
