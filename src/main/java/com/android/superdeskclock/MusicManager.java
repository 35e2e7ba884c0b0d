/*
 * Fetches alarm ringtones and friends' ringtones from the server on AsyncTasks, stores new entries
 * through MusicSaver and the alarm database, and prunes old cached audio from external storage.
 * startMusicDownload and downloadFriendMusic each start a task whose worker builds a JSON request
 * from the application's login user, session and language. The worker parses the reply into
 * AlarmInfo records and returns avatar URLs, which onPostExecute preloads through ImageLoader with
 * displayOptions. Own-ringtone fetches run under the application's music lock, and a "fail" reply
 * with code 1004 triggers one retry. cleanMusicCache and fetchDailyMusicIfNeeded work on the same
 * music directories, and the daily track's date is recorded only after a successful download.
 */
package com.android.superdeskclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.DeviceUtils;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.utils.MusicSaver;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.record.RecordPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 铃声下载相关的类
 */
public class MusicManager {

	/**
	 * Cast from the application context; supplies the login user, session and language, and the
	 * follow time that both fetches read and update.
	 */
	MyApplication application;
	AlarmDbHelper alarmDbHelper;
	Context context;
	/**
	 * Shared by both tasks' preloading: failed loads show avatar_default, and images go to the
	 * disc cache but not the memory cache, so preloading fills the disc cache without holding
	 * bitmaps in memory.
	 */
	DisplayImageOptions displayOptions;

	
	/**
	 * The context's application context must be a MyApplication, or the cast throws
	 * ClassCastException.
	 */
	public MusicManager(Context context)
	{
		this.context = context;
		application = (MyApplication)context.getApplicationContext();
		alarmDbHelper = AlarmDbHelper.getInstance(context.getApplicationContext());
        displayOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.avatar_default)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.build();		
	}
	
	/**
	 * Runs on a task's worker thread. params must hold sex, downtype and follow at indexes 0, 1
	 * and 2, and a fourth element marks a retry. Returns the avatar URLs of alarms not yet in the
	 * database, never null, and possibly partly filled if parsing fails midway.
	 */
	private List fetchAlarmMusic(Integer... params)
	{
		// Makes own-ringtone fetches, including a retry, run one at a time.
		synchronized (MyApplication.getMusicLock()) {
			Logger.log("musicdownload", "====我准备去下载铃声");
			boolean result=false;
			List imgUrls=new ArrayList();
			try{		
			Integer downtype = params[1];
			Integer sex = params[0];
			Integer follow=params[2];
			String newcomer = "0";
		    
			// The request counts as a newcomer's only within two days of first use and while
			// nobody is logged in.
			if(isRecentFirstUse()&&application.getLoginUser()==null)
			{
				newcomer  = "1";
			}
			int ntype = DeviceUtils.getNetworkType(context);
			JSONObject jsonObject = new JSONObject();			
			// Anonymous requests send user ID "1000" and an empty session.
			jsonObject.put("userId", application.getLoginUser() == null ? "1000"
					: application.getLoginUser());
			jsonObject.put("session", application.getSession() == null ? ""
					: application.getSession());
			jsonObject.put("fromSex", String.valueOf(sex));
			jsonObject.put("encoding", "0");
			jsonObject.put("lang", application.getLanguage());
            jsonObject.put("ntype", ntype+"");
            jsonObject.put("downType", downtype+"");
            jsonObject.put("newcomer", newcomer);
            jsonObject.put("follow", follow);
            jsonObject.put("followTime", application.getFollowTime());           
            // 日志中不输出session
            JSONObject loggedObject = new JSONObject(jsonObject.toString());
            loggedObject.remove("session");
            Logger.log("musicdownload","铃声发送的数据==="+loggedObject.toString());
			// 请求获取铃声信息
			ApiResponse response = ApiClient.requestAlarmMusic(jsonObject);			
			String jsonString=response.getBody();		
		 	Logger.log("musicdownload","闹铃信息==="+jsonString);
            // A null body skips parsing and leaves result false; a null response throws a
            // NullPointerException that is caught below with the same outcome.
            if(jsonString!=null){
            	JSONObject reply = new JSONObject(jsonString);
            	String status = reply.getString("stat");            	
            	if (status.equals("ok"))
            	{
            		JSONArray alarmArray = reply.getJSONArray("list");							
					List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
					String date;
					Calendar c;
					for (int i = 0; i < alarmArray.length(); ++i)
					{
						JSONObject data = alarmArray.getJSONObject(i);
						AlarmInfo alarm = new AlarmInfo();
						alarm.setUserId(data.getInt("fromId"));
						alarm.setAlarmId(data.getInt("alarmId"));
						// Every entry with follow 1 stamps the current time as the follow time,
						// even one already in the database, so the next request's followTime
						// reflects this reply.
						int entryFollow=data.getInt("follow");
						if(entryFollow==1){
							c=Calendar.getInstance();
					    	date = String.valueOf(c.getTimeInMillis());
					    	application.setFollowTime(date);//将请求完数据的时间保存下来
						}
						// Alarm IDs already stored are skipped, so a repeated fetch adds no
						// duplicates and does not preload their avatars again.
						if(!alarmDbHelper.containsAlarm(data.getInt("alarmId")))
						{
							alarm.setAlarmUrl(data.getString("alarmUrl"));
							alarm.setSourceType(1);
							alarm.setSex(data.getInt("sex"));
							alarm.setDuration(data.getInt("duration"));
							alarm.setPraiseCount(data.getInt("praiseCnt"));
							alarm.setNickName(data.getString("nickNm"));	
							alarm.setPhoto(data.getString("photo"));
							alarm.setSmallPhoto(data.getString("sphoto"));							
							alarm.setPlace(data.getString("place"));	
							alarm.setDistance(data.getString("distance"));																						
							alarm.setFollow(entryFollow);
							alarm.setSign(data.getString("sign"));
							alarm.setGrade(data.getInt("grade"));
							// The small photo is preferred for preloading, with the full photo as
							// the fallback when sphoto is empty.
							if(alarm.getSmallPhoto()!=null&& !"".equals(alarm.getSmallPhoto())){
							  imgUrls.add(alarm.getSmallPhoto());	
							}else
							 imgUrls.add(alarm.getPhoto());													
                            alarm.setNoSex(data.getInt("noSex"));						
                            // With downtype 1 the save time is moved 12 hours ahead, so a fetch at
                            // 08:00 stores a save time of 20:00; other download types store the
                            // current time.
                            if(downtype==1){
                            	c = Calendar.getInstance();
                                c.add(Calendar.HOUR_OF_DAY, 12);//将时间设为12小时后
                                alarm.setSaveTime(String.valueOf(c.getTimeInMillis()));
                                }else{
							    alarm.setSaveTime(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                                }
							alarms.add(alarm);
		                    MusicSaver musicSaver = new MusicSaver();
		                    musicSaver.save(alarm,context);
						}																			
					}
					
					result=Boolean.TRUE;//获取音乐成功
				} else if ("fail".equals(status)) {
					String code = reply.getString("code");
					// Only code 1004 asks for a new request; any other failure code just leaves
					// result false.
					if ("1004".equals(code)) {
						// 重新请求
						result=Boolean.FALSE;
						// First calls pass three params and retries pass four, so a retry that
						// gets 1004 again does not start another. The new task must wait for the
						// music lock, which this call still holds.
						if(params.length==3)
						{
							Logger.log("musicdownload","重新获取铃声路径。。。。。。。");
							Map map = new HashMap();
							map.put("sex", sex);
							map.put("downtype", downtype);
							map.put("follow", follow);
							retryMusicFetch(map);
						}						
					}
				}
			}
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				// 失败结果在下方记录
			} catch (NullPointerException e) {
				// 失败结果在下方记录
			}
			if(result){
				  Logger.log("musicdownload", "获取铃声路径成功");
				}else
				  Logger.log("musicdownload", "获取铃声路径失败");	

			// Returned even on failure, so onPostExecute can preload whatever was collected before
			// an error.
			return imgUrls;
		}
	
	}
	
	/*
	 * 重新拉取
	 */
	private void retryMusicFetch(Map map){
		// The map values must be Integers or these casts fail. The trailing 1 makes params four
		// long, which stops fetchAlarmMusic from retrying again.
		int sex = (Integer) map.get("sex");
		int downtype=(Integer)map.get("downtype");
		int follow=(Integer)map.get("follow");
		MusicDownloadTask task = new MusicDownloadTask();
		task.execute(new Integer[]{sex,downtype,follow,1});
	}
	
	public void downloadFriendMusic() {

		// Without a network, no task is created and nothing is preloaded.
		if (NetworkUtil.isNetworkUnavailable(context))
			return;

		// download friend music
		FriendMusicTask task = new FriendMusicTask();
		// FriendMusicTask reads no params, but its doInBackground still casts them to Integer[],
		// so an empty Integer array is passed.
		task.execute(new Integer[0]);
	}
	
	/*
	 * 取自己音乐
	 */
	public void startMusicDownload(Integer sex,Integer downtype,Integer follow) {		
				
        // Returns at once; the fetch and the image preloading happen asynchronously.
        MusicDownloadTask task = new MusicDownloadTask();
		task.execute(new Integer[]{sex,downtype,follow});
		
	
	}
	
	 /**
	  * Returns true only while the "firstuse" flag in the "onelogin" preferences is set and no
	  * more than two days have passed since "firstusetime".
	  */
	 public  boolean isRecentFirstUse(){
    	 long now = Calendar.getInstance().getTimeInMillis();
    	 SharedPreferences sharedPreferences =context.getSharedPreferences("onelogin", Context.MODE_PRIVATE);
    	 boolean firstuse = sharedPreferences
 				.getBoolean("firstuse", false);
    	 if(firstuse){
    		 Calendar last = Calendar.getInstance();
    		 last.set(Calendar.YEAR, 2013);
    		 // A missing time defaults to the current moment moved back to 2013, which is more
    		 // than two days ago on any clock set after 2013, so the flag is cleared below.
    		 long lasttime=sharedPreferences
  				.getLong("firstusetime",last.getTimeInMillis());
    		 // Two days is 2*24*60*60*1000 = 172,800,000 ms. A first use 47 hours ago returns
    		 // true, and one 49 hours ago falls through.
    		 if(now-lasttime<=(long)2*24*60*60*1000){
    			 return true; 
    		 }else{
    			 // Once the window has passed the flag is cleared, so later calls return false
    			 // without reading the time.
    			 SharedPreferences.Editor editor = sharedPreferences
 						.edit();
 			     editor.putBoolean("firstuse", false);
 			     editor.commit();
    		   }
    		 }return false;
	 }

	 /**
	  * Runs synchronously on the caller's thread, deleting files and querying the database; it
	  * does nothing when the SD card is unavailable.
	  */
	 public void cleanMusicCache() {		   	

		Logger.log("musicdownload", "执行清理工作");
		if (SdCardUtil.isAvailable()) {

			String filePath = RecordPaths.getAlarmMusicDir();

				//删除该闹钟所对应的音频
			List ids = AlarmDbHelper.getInstance(
					context.getApplicationContext()).getExpiredIds();
			
			// Each expired alarm's audio file is named by its alarm ID. The files are deleted
			// first, then the database rows.
			if(ids != null && ids.size() > 0) {
				for (int i = 0; i < ids.size(); i++) {
					File saveFile = new File(filePath, ids.get(i) + "");
					if (saveFile.exists())
						saveFile.delete();
				}
				
				AlarmDbHelper.getInstance(
						context.getApplicationContext()).deleteAlarms(ids);
			}
			
			
			//如果当前缓存的时间超过15天，则缓存下的闹铃删除
			File musicDir = new File(filePath);
			
			Calendar musicCutoff = Calendar.getInstance();
			musicCutoff.add(Calendar.DATE, -15);
			long musicCutoffTime = musicCutoff.getTimeInMillis();
			
			if (musicDir.exists()) {
				// Deletes any file modified more than 15 days ago, whether or not the database
				// still refers to it.
				File[] contents = musicDir.listFiles(new ExpiredFileFilter(this, musicCutoffTime));
				for (File f : contents) {
					f.delete();
				}
			}
			
			
			//如果过期，则删除缓存目录下的使用过的好友铃音
			Calendar friendCutoff = Calendar.getInstance();
			// Friend ringtones stored more than 2 days ago become eligible for removal.
			friendCutoff.add(Calendar.DATE, -2);
			long friendCutoffTime=friendCutoff.getTimeInMillis();
		  
	
		    File musicFilePath =SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath()+UrlBuilder.musicDir);
			// The cutoff is passed as a string of milliseconds.
			List wechatmusic = AlarmDbHelper.getInstance(
					context.getApplicationContext()).getFriendMusicUrlsBefore(friendCutoffTime+"");
			if(wechatmusic!=null)
			  if (wechatmusic != null && wechatmusic.size() > 0) {
				try {
					for (int i = 0; i < wechatmusic.size(); i++) {
						String murl=(String) wechatmusic.get(i);
						if(murl!=null){
							// The file name is the URL's last segment without its extension, for
							// example ".../abc.mp3" gives "abc" and ".../abc" stays "abc". It must
							// match the name used when FriendMusicTask saves the file.
							String fileName=murl.substring(murl.lastIndexOf("/")+1).replaceFirst("\\.[^.]*$", "");
						    File saveFile = new File(musicFilePath,fileName);
						    if (saveFile.exists())
							saveFile.delete();
						}
					}
					// Rows are deleted only after the loop finishes. An exception in the loop
					// skips this step, so those rows are found again on the next cleanup.
					AlarmDbHelper.getInstance(
							context.getApplicationContext()).deleteFriendMusicBefore(friendCutoffTime+"");
				} catch (Exception e) {
					 // Any exception in friend cleanup is swallowed, and the method returns
					 // normally.
					 ;
				}

			}		
		}
	}
	
	
      /**
       * Dates are compared as yyyy-MM-dd strings. After a successful download today, later calls
       * skip; after a failed one, the next call tries again.
       */
      public void fetchDailyMusicIfNeeded() {

    	String lastdate =  PrefsUtil.getLastDailyMusicDate(context);
  		SimpleDateFormat formater;
  		formater = new SimpleDateFormat("yyyy-MM-dd");
  		String mDate = formater.format(new Date());
  		// 按yyyy-MM-dd格式保存的日期，如果与今天相同则不再拉取
  		if (!mDate.equals(lastdate) && !NetworkUtil.isNetworkUnavailable(context)) {
  			// The stored URL may be null; DailyMusicThread checks for that.
  			String url = PrefsUtil.getDailyMusicUrl(context);
  			new DailyMusicThread(this, url).start();
  		}
      }
      
  	/**
  	 * Raw AsyncTask. execute passes the caller's Integer[] as the params array itself, which is
  	 * why the cast to Integer[] in doInBackground succeeds.
  	 */
  	class MusicDownloadTask extends AsyncTask
	{
		protected List fetchInBackground(Integer... params) {
			return fetchAlarmMusic(params);
		}
		
		protected List doInBackground(Object... params) {
			return fetchInBackground((Integer[]) params);
		}
		
		//预加载头像
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after the fetch. The result is never null because
			// fetchAlarmMusic always returns a list.
			preloadImages((List) result);
		}
		//预加载图片
		protected void preloadImages(List imgUrls)
		{
	        super.onPostExecute(imgUrls);
	        // Only non-empty URLs are queued. loadImage with no listener just brings each image
	        // into the cache that displayOptions configures.
	        if(imgUrls!=null){
	        	if(imgUrls.size()>0){
	        		for(int i=0;i<imgUrls.size();i++){
	        			String imageUrl=(String)imgUrls.get(i);
                         if(imageUrl!=null&&!"".equals(imageUrl))
	        		          ImageLoader.getInstance().loadImage(imageUrl, displayOptions, null);  
	        		}
	        		
	        	}
	        }			
		}
	}
	/**
	 * Fetches the logged-in user's friend ringtones. The reply carries either one "data" object,
	 * handled by parseFriendAlarm, or a "list" array, handled by parseList.
	 */
	class FriendMusicTask extends AsyncTask  {
		
		/**
		 * Set true once parseFriendAlarm has saved an alarm.
		 */
		boolean received = false;
		/**
		 * Returns null for an empty array, otherwise each entry's photo URL. Each entry is parsed
		 * in its own try, so a bad entry is logged and the loop goes on; its photo may already be
		 * listed if the failure came after it.
		 */
		private List parseList(JSONArray array)
		{
			List<String> imgUrls=null;
			if(array.length()>0){
				imgUrls=new ArrayList<String>();
			for (int i = 0; i < array.length(); ++i) {
				try {
					
					JSONObject jsonObj = array.getJSONObject(i);
					
					AlarmInfo alarm = new AlarmInfo();					
					alarm.setAlarmUrl(jsonObj.getString("alarmUrl"));
				    alarm.setNickName(jsonObj.getString("nickNm"));
					// The "photo" field is stored as the small photo and queued for preloading.
					alarm.setSmallPhoto(jsonObj.getString("photo"));
					imgUrls.add(alarm.getSmallPhoto());
					alarm.setPlace(jsonObj.getString("place"));
					alarm.setSex(jsonObj.getInt("sex"));
					alarm.setSaveTime(System.currentTimeMillis()+"");
					alarm.setSourceType(1);
					alarm.setUserType(2);

			        //add to disk cache
					if(SdCardUtil.isAvailable()){						
					    // The file name is the URL's last segment without its extension, the same
					    // rule cleanMusicCache uses to find the file to delete.
					    File musicFilePath =SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath()+UrlBuilder.musicDir);
					    String url=alarm.getAlarmUrl();
					    if(url!=null){
					      String fileName=url.substring(url.lastIndexOf("/")+1).replaceFirst("\\.[^.]*$", "");
					      Logger.log("downloadmusic", "wechatmusicurl="+url+
						      "fileName="+fileName);
					      File saveFile = new File(musicFilePath,fileName);
					      boolean result=MusicSaver.download(url, saveFile.getAbsolutePath());	
					      // The alarm is saved only after a successful download. Without an SD
					      // card, nothing is downloaded or saved.
					      if(result)
					       AlarmDbHelper.getInstance(context.getApplicationContext()).saveFriendAlarm(alarm);
							
				       }							
                    }				  			
				} 
                
				catch (JSONException e) {
					e.printStackTrace();
				}

			}
			}

			return imgUrls;
		}
		
		/**
		 * Builds one AlarmInfo from the reply's "data" object and saves it through MusicSaver.
		 * Returns null when the alarm ID is already stored, so nothing is preloaded. A missing
		 * required field throws JSONException up to fetchInBackground.
		 */
		private List parseFriendAlarm(JSONObject data) throws JSONException
		{
			
			AlarmInfo alarm = new AlarmInfo();
			List<String> imgUrls=new ArrayList<String>();;
			alarm.setUserId(data.getInt("fromId"));
			alarm.setAlarmId(data.getInt("alarmId"));
			
			
			Logger.log("Auth" , "beforefileter====" + data.getInt("alarmId")+ "=======" + data.getString("alarmUrl"));

			
			if (alarmDbHelper.containsAlarm(data.getInt("alarmId")))
				return null;
			
			Logger.log("Auth" , data.getInt("alarmId") + "=======" + data.getString("alarmUrl"));
			alarm.setAlarmUrl(data.getString("alarmUrl"));
			alarm.setSourceType(1);
			alarm.setSex(data.getInt("sex"));
			alarm.setDuration(data.getInt("duration"));
			alarm.setPraiseCount(data.getInt("praiseCnt"));
			alarm.setNickName(data.getString("nickNm"));	
			alarm.setDistance(data.getString("distance"));	
			alarm.setSign(data.getString("sign"));
			alarm.setPhoto(data.getString("photo"));
			alarm.setSmallPhoto(data.getString("sphoto"));
			int follow=data.getInt("follow");
			if(alarm.getSmallPhoto()!=null&& !"".equals(alarm.getSmallPhoto())){
			    imgUrls.add(alarm.getSmallPhoto());	
			}else
				 imgUrls.add(alarm.getPhoto());
			alarm.setGrade(data.getInt("grade"));
			// Place is set empty rather than read from the reply, unlike the own-ringtone path.
			alarm.setPlace("");	
			alarm.setFollow(follow);
			if(follow==1){
				application.setFollowTime(System.currentTimeMillis()+"");//将更新时间保存下来
			}
			// optString gives "" when myBirthDay is absent, so the birthday is set only from a
			// non-empty value.
			String dateString=data.optString("myBirthDay");
			// User type 100 here, against 2 for entries from parseList.
			alarm.setUserType(100);
			if(dateString!=null&&!"".equals(dateString))
			  alarm.setBirthday(dateString);
			alarm.setNoSex(data.getInt("noSex"));						
			alarm.setSaveTime(String.valueOf(Calendar.getInstance().getTimeInMillis()));
			MusicSaver musicSaver = new MusicSaver();
		    musicSaver.save(alarm,context);

			Logger.log("musicdownload", "朋友铃声请求到了");
			received = true;
			return imgUrls;
		}
		
		/**
		 * Returns null, so nothing is preloaded, when nobody is logged in, the response or body is
		 * missing, or stat is not "ok". It also returns null on a JSONException, timeout or
		 * NullPointerException.
		 */
		protected List fetchInBackground(Integer... params) {
			Logger.log("musicdownload", "进入朋友铃声下载");
			if (application.getLoginUser() == null)
				return null;
			JSONObject request = new JSONObject();
			int ntype = DeviceUtils.getNetworkType(context);
			try {
				request.put("session", application.getSession() == null ? "" : application.getSession());
				request.put("userId", application.getLoginUser() == null ? "1000" : application.getLoginUser());
				request.put("encoding", "0");
				request.put("lang", application.getLanguage());
				// ntype is sent as a number here, while fetchAlarmMusic sends it as a string.
				request.put("ntype", ntype);
				ApiResponse response = ApiClient.post(request, UrlBuilder.build("/rest.do?meth=alarm.getFriendAlarm2"));
				
				if (response == null)
					return null;
				
				String jsonStr = response.getBody();
				
			    Logger.log("musicdownload", "朋友铃声下载"+jsonStr);
			    
				if (jsonStr == null)
					return null;
				
				JSONObject reply = new JSONObject(jsonStr);
				
				if (!"ok".equals(reply.getString("stat")))
					return null;
				
				// A "data" object takes precedence; "list" is read only when "data" is absent.
				JSONObject data = reply.optJSONObject("data");
				if (data != null)
					return parseFriendAlarm(data);
				
				JSONArray array = reply.optJSONArray("list");
				if (array == null)
					return null;
				Logger.log("musicdownload", "微信好友铃声");
				return parseList(array);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected List doInBackground(Object... params) {
			return fetchInBackground(((Integer[]) params));
		}
		//预加载图片
		protected void preloadImages(List imgUrls)
		{
	        super.onPostExecute(imgUrls);
	        if(imgUrls!=null){
	        	if(imgUrls.size()>0){
	        		for(int i=0;i<imgUrls.size();i++){
	        			String imageUrl=(String)imgUrls.get(i);
                        if(imageUrl!=null&&!"".equals(imageUrl))
	        		          ImageLoader.getInstance().loadImage(imageUrl, displayOptions, null);  
	        		}
	        		
	        	}
	        }			
		}

		//预加载图片url
		@Override
		protected void onPostExecute(Object result) {
			// A null result from fetchInBackground is handled inside preloadImages.
			preloadImages((List) result);
		}
	}

	/** 修改时间早于 cutoff 的文件 */
	static class ExpiredFileFilter implements FileFilter {
		/**
		 * Absolute time in milliseconds; only files modified strictly before it are accepted.
		 */
		private final long cutoff;

		ExpiredFileFilter(MusicManager manager, long cutoff) {
			this.cutoff = cutoff;
		}

		/**
		 * lastModified returns 0 when the time cannot be read, so such a file is accepted as
		 * expired.
		 */
		public boolean accept(File f) {
			return f.lastModified() < cutoff;
		}
	}

	/** 下载每日音乐到音乐目录，成功后记下今天的日期 */
	static class DailyMusicThread extends Thread {
		private final MusicManager manager;
		private final String url;

		DailyMusicThread(MusicManager manager, String url) {
			this.manager = manager;
			this.url = url;
		}

		@Override
		public void run() {
			// A missing URL or SD card ends the thread without recording the date, so the next
			// fetchDailyMusicIfNeeded call tries again.
			if (url == null || !SdCardUtil.isAvailable()) {
				return;
			}
			File dir = SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + UrlBuilder.musicDir);
			// The file keeps the URL's last segment including its extension, so ".../song.mp3" is
			// saved as "song.mp3". A URL with no slash is used whole, because lastIndexOf returns
			// -1.
			if (MusicSaver.download(url, new File(dir, url.substring(url.lastIndexOf("/") + 1)).getPath())) {
				PrefsUtil.setLastDailyMusicDate(manager.context,
						new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			}
		}
	}
}
