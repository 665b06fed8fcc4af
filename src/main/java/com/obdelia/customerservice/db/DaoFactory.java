/*
 * Process-wide holder that builds one DBHelper and the three DAOs that share it. buildFactory must
 * run before getInstance is used, because getInstance returns null until then; calling
 * buildFactory again keeps the same instance but replaces the helper and all three DAOs.
 */
package com.obdelia.customerservice.db;

import android.content.Context;

public class DaoFactory
{
    private static DaoFactory instance = null;
    
    private DBHelper helper = null;
    
    private UpdateTimeDao updateTimeDao = null;
    private LatestDynamicDao latestDynamicDao = null;
    private ChatMsgManagerDao chatMsgDao = null;

    
    private DaoFactory()
    {
        
    }
    
    public static DaoFactory getInstance()
    {
        return instance;
    }
    
    public static void buildFactory(Context context)
    {
        if (null == instance)
        {
            instance = new DaoFactory();
        }
        
        instance.init(context);
    }
    
    private void init(Context context)
    {
        helper = new DBHelper(context);
        
        //创建表
        helper.open();
        helper.close();
        
        // All DAOs get the same helper, so they share its cached database.
        updateTimeDao = new UpdateTimeDao(helper);
        latestDynamicDao = new LatestDynamicDao(helper);
        chatMsgDao = new ChatMsgManagerDao(helper);
    }
    
    public UpdateTimeDao getUpdateTimeDao()
	{
		return updateTimeDao;
	}
    
    public LatestDynamicDao getLatestDynamicDao()
    {
		return latestDynamicDao;
	}
    
    public ChatMsgManagerDao getChatMsgManagerDao()
    {
		// null until buildFactory has run init
		return chatMsgDao;
	}
}
