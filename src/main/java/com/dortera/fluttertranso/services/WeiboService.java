/*
 * Exposes weibo index queries to Flutter on the "weibo" channel through one WeiboAgent. init
 * creates the agent once, from a shared "weibo_agent" cache and MyContext as the requester, and
 * sets the current user on every call. getIndexes answers "515" until init has run; otherwise it
 * asks the agent for home, friends or user indexes and replies through WeiboIndexResultCallback.
 * That callback turns the result into a long array of ids or a "WEIBO FAILED" channel error.
 */
package com.dortera.fluttertranso.services;

import com.telnevan.model.HZHMap;
import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.weibo.IWeiboAgent;
import com.dortera.fluttertranso.weibo.WeiboAgent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class WeiboService extends DynamicService {
    private WeiboAgent weiboAgent;
    public static void registerWith(PluginRegistry.Registrar registrar){
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/weibo");
        channel.setMethodCallHandler(new WeiboService());
    }
    /**
     * Copies the ids into a long array in list order, so an empty index list gives an empty array;
     * an error becomes a channel error that carries the error's localized message.
     */
    private static class WeiboIndexResultCallback implements ICallback<IWeiboAgent.WeiboIndexResult>{
        private WeiboIndexResultCallback(MethodChannel.Result result) {
            this.result = result;
        }

        private MethodChannel.Result result;
        @Override
        public void onResult(IWeiboAgent.WeiboIndexResult data) {
            long[] array = new long[data.getIndexList().size()];
            int index=0;
            for(IWeiboAgent.WeiboIndex weiboIndex:data.getIndexList()){
                array[index]=weiboIndex.id;
                index++;
            }
            result.success(array);
        }

        @Override
        public void onError(Throwable error, Object tag) {
            result.error("WEIBO FAILED","failed to get weibo indexes,"+error.getLocalizedMessage(),null);
        }
    }

    /**
     * Boxes each id into a new list, keeping their order.
     */
    private List<Long> asList(long[] ids){
        List<Long> idList=new ArrayList<>();
        for(long id:ids){
            idList.add(id);
        }
        return idList;
    }

    @DynamicMethod
    public void init(MethodCall call, MethodChannel.Result result,HZHMap arguments){
        String userId=arguments.getString("userId");
        String indexPath=arguments.getString("indexPath");
        // The cache may be null if it could not be opened. On later calls only the user changes,
        // and indexPath is ignored.
        if(weiboAgent==null){
            weiboAgent = new WeiboAgent(MyContext.createCache(MyContext.getInstance().getContext(),
                    "weibo_agent"),MyContext.getInstance(),indexPath);
        }
        weiboAgent.setCurrentUserId(userId);
        result.success(null);
    }
    @DynamicMethod
    public void getIndexes(MethodCall call, MethodChannel.Result result,HZHMap arguments){
        // These values are read straight from the call, not from the converted arguments map.
        String type = call.argument("type");
        String userId= call.argument("userId");

        if(weiboAgent==null){
            result.error("515","weibo agent not initialized",null);
            return;
        }
        // Only the "user" branch reads userId; "home" and "friends" always query the current user
        // set by init.
        if(StringUtils.isEmpty(userId)){
            userId = weiboAgent.getCurrentUserId();
        }
        if("home".equals(type)){
            weiboAgent.getAllWeibos(weiboAgent.getCurrentUserId(),new WeiboIndexResultCallback(result));
        }else if("friends".equals(type)){
            weiboAgent.getFriendWeibos(weiboAgent.getCurrentUserId(),new WeiboIndexResultCallback(result));
        }else if("user".equals(type)){
            weiboAgent.getUserWeibos(userId,new WeiboIndexResultCallback(result));
        }
    }
}
