/*
 * Main game activity that loads the native game library and registers three handlers plus itself
 * with EventManager. It also publishes itself in a static field so that handlers can reach it. A
 * game_event of type 1 stores the screen size, and type 2 starts the self-update flow. That flow
 * goes from prompt to progress dialog, then a background download to external storage, a copy into
 * private files, a signature check and the installer. The download thread reports to the UI thread
 * through handler messages whose obj is an Integer code. openUrl lays a closable WebView over the
 * game, and closing it notifies native code.
 */
package com.obvetro.ScienceBattle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norberen.game.event.EventManager;
import com.norberen.game.event.ExcuteEventInterface;
import com.norberen.game.event.FontTool;
import com.norberen.game.event.SBEventObject;
import com.norberen.game.event.SBEventObject2;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ScienceBattle extends Cocos2dxActivity implements ExcuteEventInterface{

	/**
	 * Message codes posted by the download thread and matched in handler; the update prompt uses
	 * the literal code 3 from checkUpdate.
	 */
	private final static int DOWN_FINISH = 100;// 下载完成
	private final static int DOWN = 101;// 下载中
	private final static int DOWN_SD_ERROR = 102;// SD卡不可用
	/**
	 * Set by the download thread to a download folder on external storage; installAPK reads the
	 * APK from there, so it is only meaningful after a download ran.
	 */
	private String fileSavePath;
	/**
	 * Percentage written by the download thread and read on the UI thread when a DOWN message
	 * arrives.
	 */
	private int progress;
	/**
	 * Set by the Cancel button; the download loop tests it after each chunk is written.
	 */
	private boolean cancelUpdate = false;
	
	private Context context = null;
	private ProgressBar progressBar;
	/**
	 * Static fields, set together by a type 2 game_event just before checkUpdate.
	 */
	private static String apkFileName;
	private static String downLoadPath;
	
	/**
	 * Created in showDownloadDialog and dismissed by the download thread when reading ends or
	 * fails.
	 */
	private Dialog downLoadDialog;//下载对话框
	
	
	/**
	 * PayForHandle and openUrl use this field as the context for intents and views.
	 */
	public static ScienceBattle scienceBattle = null;
	/**
	 * Full-screen frame laid over the game content; every openUrl call adds its page layout here.
	 */
	FrameLayout m_webLayout;
	
	/**
	 * Refer to the overlay built by the latest openUrl call, and removeWebView tears down whatever
	 * they point at.
	 */
	LinearLayout topLayout;
	ImageButton backButton;
	
	/**
	 * Loads libgame once, when the class initializes, so native code is in place before onCreate
	 * runs.
	 */
	static
	{
		System.loadLibrary("game"); //加载动态库
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //一直保持屏幕亮屏
        this.getWindow().setFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         
        //字体专用类
        FontTool fontTool = new FontTool();
        //字体获取
        EventManager.registerEvent("get_font_width_event",fontTool);
        //支付
        EventManager.registerEvent("pay_for_event",new PayForHandle());
        
        // Handler lookup uses exact keys, so the firing side must use the name spelled
        // opne_url_event.
        EventManager.registerEvent("opne_url_event",new WebHandle());
        
        // The activity handles game_event itself; see excuteEvent for the type codes.
        EventManager.registerEvent("game_event",this);
        
        // PayForHandle and openUrl read this static field, so they need onCreate to have reached
        // this line.
        scienceBattle = this;
        
        // Dialogs, toasts and package queries below all use this context.
        context = this.getContext();
        
        
        // addContentView adds this frame on top of the existing content rather than replacing it,
        // so pages opened later sit above the game.
        m_webLayout = new FrameLayout(this);
        this.addContentView(m_webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        //友盟统计初始化
        UMGameAgent.init(this);
    }
 
	
	/**
	 * Screen size taken from a type 1 game_event.
	 */
	int m_width;
	int m_height;
	
	/**
	 * All view work is posted to the UI thread, so callers on any thread can use this; each call
	 * builds a new WebView, close button and wrapping layout.
	 */
	public void openUrl(final String url)
	{
		runOnUiThread(new Runnable() {
			
			public void run() {
				WebView m_webView = new WebView(scienceBattle);
				
				LinearLayout.LayoutParams mWebViewLP = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
						);
				
				m_webView.setLayoutParams(mWebViewLP);
				// The page starts at 25 percent scale; the wide viewport and overview mode set
				// below let it fit the width.
				m_webView.setInitialScale(25);
				
				WebSettings settings = m_webView.getSettings();
				settings.setUseWideViewPort(true);
				settings.setSupportZoom(true);
				settings.setJavaScriptEnabled(true);
				
				
			    m_webView.getSettings().setJavaScriptEnabled(true);  
		        m_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
		        m_webView.getSettings().setUseWideViewPort(true);  
		        m_webView.getSettings().setLoadWithOverviewMode(true);  
		        m_webView.getSettings().setSupportZoom(true);  
		        m_webView.getSettings().setBuiltInZoomControls(true);
		        
		        m_webView.loadUrl(url);
		        
		        m_webView.requestFocus();  
		        // Returning true for every navigation keeps links inside this view; tel: links are
		        // neither loaded here nor handed to another app.
		        m_webView.setWebViewClient(new WebViewClient() {  
		               @Override  
		               public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		            	   String tel = "tel:";
		            	   
		            	   // 电话链接不在页面内打开
		            	   if (url.indexOf(tel) < 0)
		            	   {  
			        	       view.loadUrl(url);  
		            	   }
		               return true;  
		            }  
		        });  
		        
		        topLayout = new LinearLayout(scienceBattle);
		        topLayout.setOrientation(LinearLayout.VERTICAL);
		        
		        backButton = new ImageButton(scienceBattle);
		        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
		        backButton.setBackgroundColor(0xE0000000);
		        WindowManager wm = (WindowManager) scienceBattle.getContext().getSystemService(Context.WINDOW_SERVICE);  
		        // The close button sits 160 pixels left of the display's right edge, for example
		        // at x = 920 on a display 1080 pixels wide.
		        int webView_w = wm.getDefaultDisplay().getWidth();  
		        backButton.setX(webView_w-160);
		        
		    	backButton.setImageResource(R.drawable.webclose);
		    	backButton.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			removeWebView();
		    		};
		    	});
		    	
		    	// The button is added as a child of the WebView, so it is drawn over the page.
		    	m_webView.addView(backButton);
		    	
		    	topLayout.addView(m_webView);	
		    	// Attaching to m_webLayout is the step that makes the page visible above the game.
		    	m_webLayout.addView(topLayout);
			}
		});
		
	}
	
	/**
	 * Runs from the close button's click handler on the UI thread; it detaches the overlay first,
	 * tears down its views, then fires web_closed with value "1" to native code.
	 */
	public void removeWebView()
	{
		m_webLayout.removeView(topLayout);
		// The page's web view is the layout's first child; destroying it ends its page and scripts.
		((WebView) topLayout.getChildAt(0)).destroy();
		topLayout.destroyDrawingCache();
		topLayout.removeView(backButton);
		backButton.destroyDrawingCache();
		
		SBEventObject2 event_Obj = new SBEventObject2();
        event_Obj.value = "1";
        EventManager.fireEventToHchlGameLib("web_closed", event_Obj);
	}

	/**
	 * Forwards resume to the analytics agent after the Cocos2dx activity resumes; onPause mirrors
	 * this.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//Umeng Begin
		UMGameAgent.onResume(this);
		//Umeng End
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Umeng Begin
		UMGameAgent.onPause(this);
		//Umeng End
	}
	

	/**
	 * For type 1 the value is "width,height,..." and needs at least three comma parts, since the
	 * log reads parts[2]. For type 2 the value is the APK URL and starts the update prompt. Other
	 * types are ignored.
	 */
	public void excuteEvent(SBEventObject obj) throws Exception {
		int type = obj.type;
		
		if(type == 1) // 屏幕尺寸
		{
			String []parts = obj.value.split(",");
			// For example "1280, 720,x" gives width 1280 and height 720 after trimming.
			m_width = Integer.parseInt(parts[0].trim());
			m_height = Integer.parseInt(parts[1].trim());
			System.out.println("--------------"+parts[0]+":"+parts[1]+":"+parts[2]);
		}
		else if(type == 2) // 地址
		{
			String url = obj.value;
			System.out.println("---------url:"+url);
			// The download thread reads these statics, so the APK is saved as science.apk in the
			// download folder.
			downLoadPath = url;
			apkFileName = "science";
			
			checkUpdate();
		}
	}

	/**
	 * Posting to handler, which was created with the activity on the main thread, lets the dialog
	 * show even when excuteEvent runs on another thread.
	 */
	public void checkUpdate() {

		Message message = new Message();
		message.obj = 3;
		handler.sendMessage(message);

	}

	/**
	 * msg.obj must be an Integer code: 3 shows the update prompt, the others are DOWN, DOWN_FINISH
	 * and DOWN_SD_ERROR.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			int msgType = (Integer) msg.obj;

			switch (msgType) {
			case 3:
				showUpdateVersionDialog();
				break;
			
			case DOWN:
			{
				System.out.println("progress----:"+progress);
				// progressBar is set in showDownloadDialog before the download thread starts, so
				// DOWN messages find it assigned.
				progressBar.setProgress(progress);
				break;
			}
			
			case DOWN_FINISH:
				Toast.makeText(context, "文件下载完成,正在安装更新", Toast.LENGTH_SHORT).show();
				// installAPK copies and verifies the file, then starts the installer and ends the
				// process.
				installAPK();
				break;
			case DOWN_SD_ERROR:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("下载出错");
				builder.setMessage("下载出错,请到http://www.game-updates.example/latest下载最新版本");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Confirming this error exits the whole app.
								System.exit(0);
							}
						});
				Dialog noticeDialog = builder.create();
				noticeDialog.show();
				break;
			}
			default:
				break;
			}
		}
	};

	
	
	/**
	 * Offers only two choices: the positive button starts the download, and the negative button
	 * exits the process instead of returning to the game.
	 */
	private void showUpdateVersionDialog()
	{
		System.out.println("showUpdateVersionDialog enter");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("十万答人更新");
		builder.setMessage("检测到新版本,需要下载更新(建议在wifi环境下更新)");
		builder.setPositiveButton("更新", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("稍后更新", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
		
		System.out.println("showUpdateVersionDialog leave");
	}
	
	/**
	 * 显示下载进度
	 */
	protected void showDownloadDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle("正在更新");
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.downloaddialog, null);
		// The progress bar must be looked up here, before downloadApk starts the thread that posts
		// DOWN messages.
		progressBar = v.findViewById(R.id.updateProgress);
		builder.setView(v);
		// Cancel sets cancelUpdate and then exits the process straight away.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
				System.exit(0);
			}
		});
		downLoadDialog = builder.create();
		downLoadDialog.show();
		// 下载文件
		downloadApk();
	}
	
	/**
	 * 下载apk
	 */
	private void downloadApk() {
		new downloadApkThread().start();
	}
	
	/**
	 * 下载文件的线程
	 */
	public class downloadApkThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			// Any MalformedURLException or IOException from connecting, reading or writing ends in
			// downloadFailed, and no retry is made.
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					fileSavePath = sdpath + "download";
					URL url = new URL(downLoadPath);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// A read that stalls for more than 5 seconds throws IOException, which ends the
					// download with the error dialog.
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					
					conn.setRequestProperty("Charser", "GBK,utf-8;q=0.7,*;q=0.3");
					int length = conn.getContentLength();
					// Getting the stream sends the request; an HTTP error status throws
					// IOException here.
					InputStream is = conn.getInputStream();
					 
					File file = new File(fileSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(fileSavePath, apkFileName + ".apk");
					// Opening the output stream truncates any earlier file with the same name.
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte buf[] = new byte[1024];
					do {
						int numread = is.read(buf);
						// Progress is count over the reported length as a percentage, for example
						// 512000 of 1024000 bytes gives 50; a DOWN message is posted for every
						// chunk, including the final empty read.
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);

						// 更新进度
						Message message = new Message();
						message.obj = DOWN;
						handler.sendMessage(message);

						// A read of -1 marks the end of the stream; posting DOWN_FINISH leads the
						// UI thread into installAPK.
						if (numread <= 0) {
							
							// 下载完成
							downLoadDialog.dismiss(); // 取消下载对话框显示
							
							Message message2 = new Message();
							message2.obj = DOWN_FINISH;
							handler.sendMessage(message2);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);

					fos.close();
					is.close();
				}
				else
				{
					System.out.println("SD卡是否存在不存在或无写权限");
					Message message2 = new Message();
					message2.obj = DOWN_SD_ERROR;
					handler.sendMessage(message2);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				downloadFailed();
			} catch (IOException e) {
				e.printStackTrace();
				downloadFailed();
			}
			
		}

		// A failed download closes the progress dialog and shows the same error as missing storage.
		private void downloadFailed() {
			downLoadDialog.dismiss();
			Message message = new Message();
			message.obj = DOWN_SD_ERROR;
			handler.sendMessage(message);
		}

	}
	
	/**
	 * 获取程序的版本号
	 */
	private int getVersionCode(Context ctx) {
		// Returns 0 when the named package is not installed; otherwise it also shows the version
		// in a toast.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					"com.example.updateversion", 0).versionCode;
			Toast.makeText(context, "当前版本是: " + versionCode, Toast.LENGTH_SHORT).show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 安装APK
	 */
	private void installAPK() {
		// The download is copied into this app's own files folder, where no other app can replace
		// it, and that copy is both checked and handed to the installer, which may read it.
		File apkfile = new File(context.getFilesDir(), apkFileName + ".apk");
		try (InputStream is = new FileInputStream(new File(fileSavePath, apkFileName + ".apk"));
				FileOutputStream fos = new FileOutputStream(apkfile)) {
			byte buf[] = new byte[1024];
			// Copies in 1 KB chunks until read returns -1; an IOException returns before any
			// checks, so the installer is not started.
			for (int numread; (numread = is.read(buf)) > 0;) {
				fos.write(buf, 0, numread);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// setReadable(true, false) lifts the owner-only read limit on the private copy.
		apkfile.setReadable(true, false);
		// Installation goes ahead only when the copy parses as a package with this app's name and
		// matching signatures; otherwise the method returns without notice.
		if (apkfile.exists() && isSignedLikeThisApp(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			System.out.println("filepath=" + apkfile.toString() + "  "
					+ apkfile.getPath());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			context.startActivity(i);
			// The process ends right after the installer activity is started.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * 检查安装包与当前程序的包名和签名是否一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		// Returns false if the archive cannot be parsed, has no signatures, has a different
		// package name, or this app's own info cannot be read.
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so both must match
			// in count and order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens the system uninstall prompt for com.obvetro.ScienceBattle, which the user must
	 * confirm.
	 */
	public void  uninstallAPK() {

	    System.out.println("uninstallAPK----");
	    
	    Uri packageURI = Uri.parse("package:com.obvetro.ScienceBattle");
	    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
	    context.startActivity(uninstallIntent);
	}
}
