/*
 * Serves themed resources to apps through one shared instance. Theme data comes from a system
 * binder service as a ThemeHelper, and reInitial copies its maps, package path and background list
 * into fields. It also opens the theme package in a private AssetManager to get mCookie.
 * loadDrawable and openRawResource call reInitial when asked to clear or while no package path is
 * known; loadColorStateList calls it only when asked to clear. App icons are built in steps: the
 * drawable is scaled, masked by a template, then stacked with a background and a top overlay on a
 * square of mDefaultSize. Decoded drawables and colour lists are cached by key through weak
 * references, so entries lapse once nothing else holds them.
 */
package com.pritevik.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import com.gionee.common.theme.IThemeManager;
import com.gionee.common.theme.IThemeManagerService;
import com.gionee.common.theme.ThemeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor is private, so getInstance is the only way to obtain an object of this class.
 */
public class AmigoThemeManagerNative implements IThemeManager
{
	
	/**
	 * Target thumbnail size. createIconThumbnail writes it before it draws and reads it straight
	 * back; it is -1 until the first such call.
	 */
	private static int sIconWidth = -1;
	private static int sIconHeight = -1;
	private final static String TAG = "ThemeManager";
	private static final String SYSTEM_RESOURCES_PACKAGE = "android";
	private IThemeManagerService mService;
	private static final Rect sOldBounds = new Rect();
	/**
	 * Paths inside the theme package of background images, one of which randomBackground picks.
	 * reInitial and randomBackground replace it with the ThemeHelper list, so after that it is the
	 * service's list rather than this one.
	 */
	private static List<String> mIconBackgroundBitmapPaths = new ArrayList<String>();
	private static Canvas sCanvas = new Canvas();
	static final int INITIAL_ICON_BACKGROUND_CAPACITY = 8;
	private int mValue;
	private Resources mBottomRes;
	private int mLauncherAppCookie;
	private final String LAUNCHER_APP_PATH = "/system/app/GN_Launcher.apk";
	
	/**
	 * Maps a package name to a map from resource id string to file path in the theme package.
	 * loadDrawable and openRawResource look files up here, and getAppIcon(String, Drawable) leaves
	 * a package listed here with its own icon.
	 */
	private HashMap<String, HashMap<String, String>> mHashMap = new HashMap<String, HashMap<String, String>>();
    /**
     * Maps a package name to a map from resource entry name to colour value, as given by
     * ThemeHelper.
     */
    private HashMap<String, HashMap<String, Integer>> mColorMap = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Drawable states keyed by package name plus id. The values are weak, so an entry lapses once
     * no drawable shares its state, and getCachedIcon removes such entries.
     */
    private HashMap<String, WeakReference<Drawable.ConstantState>> sIconCache = new HashMap<String, WeakReference<Drawable.ConstantState>>();
    private HashMap<String, WeakReference<ColorStateList>> mColorCache  = new HashMap<String, WeakReference<ColorStateList>>();
    
	private String mThemeApkDir;	
	/**
	 * Set in the constructor and used for the default activity icon when a caller passes a null
	 * drawable.
	 */
	private static PackageManager pm;
    private Context mContext;
    private int mSwitchThemeCount = 0;    
    /**
     * Static and shared. Several helpers set it lazily and reInitial replaces it, so each helper
     * sees whatever ThemeHelper was fetched last.
     */
    private static ThemeHelper mThemeHelper;
    /**
     * Package list string from the service, fetched in the constructor or on first use in
     * isSystemApp and then kept.
     */
    private static String sSysPkgNames;
    private AssetManager mAssetManager;
    /**
     * Cookie for the theme package in mAssetManager, set by reInitial. 0 means the package could
     * not be added, and loadDrawable then returns null.
     */
    private int mCookie;
    /**
     * Edge length of composed icons. reInitial sets it to the width of the theme's bottom1.png.
     * createIconThumbnail then fills it from the density table when it is 0, or replaces it with
     * the system override when one is set.
     */
    private static int mDefaultSize;
    private static int mDensityDpi;
    /**
     * Read once at class load. When set, createIconThumbnail uses a 90% icon scale instead of 85%.
     */
    private static boolean mOverseaProduct = SystemProperties.get("ro.gn.oversea.product").equals("yes");
    private int mLeftPadding;
    private int mTopPadding;
    /**
     * Overrides read from the system property in initDefaultSize, where 0 means no override. The
     * first replaces the icon size and the second replaces the base size of an icon placed on a
     * background.
     */
    private int mDefaultSystemSize = 0;
    private int mDefaultThrSize = 0;
    private Resources sysResources;
    /**
     * Path of the theme package file. Null means no theme has been loaded yet, which makes
     * loadDrawable and openRawResource call reInitial.
     */
    private static String mPkgPath;
    
    static IThemeManager mInstance;
    
    static final Object mInstanceSync = new Object();
    
	/**
	 * Builds the instance on the first call with that caller's context and returns the same object
	 * afterwards, whatever context later callers pass. The lock keeps two threads from building
	 * two instances.
	 */
	public static IThemeManager getInstance(Context context)
	{
		synchronized(mInstanceSync)
		{
			if(mInstance != null){
				return mInstance;
			}
			
			mInstance = new AmigoThemeManagerNative(context);
		}
		return mInstance;
	}
    
	/**
	 * initParameter must run before the service lookup, because it may replace the service name
	 * that the lookup uses. The display density is read once here and drives every later size
	 * choice. If the service is not registered yet, sSysPkgNames stays null and isSystemApp
	 * fetches it later.
	 */
	private AmigoThemeManagerNative(Context context)
	{
		mContext = context;
		initParameter();
		mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mAssetManager = new AssetManager();
		mDensityDpi = metrics.densityDpi;
		pm = mContext.getPackageManager();
		sysResources = Resources.getSystem();
		if(mService != null){
			try {
				sSysPkgNames = mService.getSysPkgNames();
			} catch (RemoteException e) {
			}
		}
			
		Log.d(TAG,"context"+context);
		Log.d(TAG,"create ThemeManager object");
	}
	
	/**
	 * Name of the Settings key that holds the theme file path and name of the binder service.
	 * initParameter replaces both when the platform constants exist.
	 */
	private static String sThemePackageName = "theme_package_name";
	private static String sThemeManagerService = "theme";
	/**
	 * The constants are read by reflection. The fallback names apply when a field is missing or
	 * empty.
	 */
	private void initParameter(){
		// Each lookup has its own try, so a missing Settings field does not stop the Context field
		// from being read. On any exception the name keeps its current value. For a static field
		// the argument passed to get is ignored.
		try {
			Class<?> c=Class.forName("android.provider.Settings");
			Field field = c.getField("THEME_PACKEAGE_NAME");
			field.setAccessible(true);
			sThemePackageName = (String)field.get(String.class);
			if(sThemePackageName.isEmpty()){
				sThemePackageName = "theme_package_name";
			}
			Log.d(TAG,"initParameter sThemePackageName" + sThemePackageName);
		}catch (Exception e){
				e.printStackTrace();
		}
		
		try {
			Class<?> c=Class.forName("android.content.Context");
			Field field = c.getField("THEME_MANAGER_SERVICE");
			field.setAccessible(true);
			sThemeManagerService = (String)field.get(String.class);
			if(sThemeManagerService.isEmpty()){
				sThemeManagerService = "theme";
			}
			Log.d(TAG,"initParameter sThemeManagerService" + sThemeManagerService);
		}catch (Exception e){
				e.printStackTrace();
		}
		
	}
	
	/**
	 * This method and the service calls below retry the binder lookup while mService is null, so a
	 * call made before the theme service is registered can still work later. If the lookup still
	 * fails, the call does nothing.
	 */
	public void setThemeToggleFlag(int val){
		try {
			if(mService == null){
				mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
			}
			if(mService != null)
			mService.setThemeToggleFlag(val);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 when the service cannot be reached or the call fails.
	 */
	public int getThemeToggleFlag(){
		try {
			if(mService == null){
				mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
			}
			if(mService != null)
			return mService.getThemeToggleFlag();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return -1;
	}
	
	/**
	 * Returns the service's current ThemeHelper, or null when the service is unreachable or the
	 * call fails, so callers must handle null.
	 */
	public ThemeHelper getThemeHelper(){
		try {
			if(mService == null){
				mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
			}
			if(mService != null)
			return mService.getThemeHelper();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	private final static Object syc = new Object();
	
	/**
	 * Asks the service to load its theme data while holding the static syc lock. Icon composing
	 * takes the same lock, so in this process the two never overlap.
	 */
	public void init(){
		
		synchronized(syc)
		{
			try 
			{
				if(mService == null){
					mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
				}
				if(mService != null)
				mService.init();
				
			} catch (RemoteException e) {
	            Log.d(TAG, "Resource init failure!");  
			}
		}
	}
	
	/**
	 * A null input becomes the default activity icon. The icon is scaled by createIconThumbnail
	 * for a random background; with no background the scaled icon is returned. With a background,
	 * the background, the content and top.png are stacked by combin2Bitmap. When template.png
	 * exists, getContentBitmap first masks the content to the template's shape.
	 */
	public Drawable getAppIcon(Drawable drawable)
	{
		synchronized(syc)
		{
			if(drawable == null){
				drawable = pm.getDefaultActivityIcon();
			}
			Drawable infoDrawable = null;
			Drawable iconBackground = randomBackground();
			//创建缩略图
			Drawable appDrawable = createIconThumbnail(drawable,iconBackground, mContext);
			infoDrawable = appDrawable;
			Bitmap templateBitmap = getPngFromGnz("other/bottom/template.png");
			if(null != iconBackground){
				Bitmap compoundBitmap = null;
				Bitmap topBitmap = getPngFromGnz("other/bottom/top.png");
				// combin2Bitmap and getContentBitmap recycle the bitmaps passed in, so the copies
				// from drawableToBitmap and the decoded PNGs are not used after this.
				if(null == templateBitmap){
					//只加载除去template模板之外的部分
					compoundBitmap = combin2Bitmap(drawableToBitmap(iconBackground),drawableToBitmap(appDrawable),topBitmap);
				}else{ 
					//进行像素内容替换操作
					Bitmap contentBitmap = getContentBitmap(templateBitmap,drawableToBitmap(appDrawable));
					compoundBitmap = combin2Bitmap(drawableToBitmap(iconBackground),contentBitmap,topBitmap);
				}
				Resources res = Resources.getSystem();
				// The composed icon is wrapped with the system Resources, so it takes their
				// density.
				infoDrawable = new BitmapDrawable(res,compoundBitmap);
			}
			return infoDrawable;
		}

	}
	
    /**
     * Returns null when Settings holds no theme path under sThemePackageName, when the file there
     * does not exist, when the background list is empty, or when loading fails. The ThemeHelper
     * and package path are fetched lazily and kept in the static fields.
     */
    Drawable randomBackground() {
    	
    	if(mService == null){
    		mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
    	}
    	try {
			if(mService != null && mThemeHelper == null)
			mThemeHelper = mService.getThemeHelper();
		} catch (RemoteException e) {
			e.printStackTrace();
		}    	
    	if(mThemeHelper != null){
    		if(mIconBackgroundBitmapPaths != null)
    		mIconBackgroundBitmapPaths = mThemeHelper.mIconBackgroundBitmap;
    		if(mPkgPath == null)
        	mPkgPath = mThemeHelper.themePackage;
    	}
    	
        Drawable dr = null; 
        ContentResolver contentResolver = mContext.getContentResolver();  
        // The existence of this stored file decides whether any background is drawn. The image
        // itself is read from mPkgPath, which is a separate value.
        String themePath = Settings.System.getString(contentResolver, sThemePackageName);
        if(null == themePath) {
            return null;
        }  
        
        File file = new File(themePath);  
        if(!file.exists()) {  
            return null;
        }
        
        if(mIconBackgroundBitmapPaths.size()>0){
    	// Math.random lies in [0,1), so the index lies in 0..size-1. For example, with 3 paths a
    	// draw of 0.7 gives 2.1, which is index 2.
    	int iRandomIndex=(int)(Math.random()*mIconBackgroundBitmapPaths.size()); 
    	String path = mIconBackgroundBitmapPaths.get(iRandomIndex);
    	Log.d("RRR", "path="+path);
        
          InputStream is = null;
  	    	try{
  	    		is = mAssetManager.openNonAsset(mAssetManager.addAssetPath(mPkgPath),
      	        		path, AssetManager.ACCESS_STREAMING); 	    		
 	        	dr = new BitmapDrawable(sysResources,is);
 	        	is.close();
 	        	 ((BitmapDrawable)dr).setTargetDensity(mContext.getResources().getDisplayMetrics());
            } catch(FileNotFoundException e) {
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
        return dr;
    }
    /**
     * 生成压缩的图片
     * 
     * @param icon
     * 
     * @param bg
     *            (背景图, 可为null)
     * 
     * @param context
     * 
     * @return
     */
    public Drawable createIconThumbnail(Drawable icon,Drawable bg, Context context) {
    	int iconWidth = icon.getIntrinsicWidth();
    	int iconHeight = icon.getIntrinsicHeight();
    	// defaultSize is the value from before this call: the bottom1.png width set by reInitial,
    	// or the result of an earlier call.
    	int defaultSize = mDefaultSize;

		// A size already set wins over the table, and only 0 lets the density choose; for example
		// 0 at xhigh gives 136. Densities not listed here always give 48, even when a size was
		// already set.
		switch(mDensityDpi){
			case DisplayMetrics.DENSITY_LOW:
				mDefaultSize = (defaultSize==0)?36:defaultSize;
			break;
			case DisplayMetrics.DENSITY_MEDIUM:
				mDefaultSize = (defaultSize==0)?48:defaultSize;
			break;
			case DisplayMetrics.DENSITY_HIGH:
				mDefaultSize = (defaultSize==0)?90:defaultSize;
			break;
			case DisplayMetrics.DENSITY_XHIGH:
				mDefaultSize = (defaultSize==0)?136:defaultSize;
			break;
			case DisplayMetrics.DENSITY_XXHIGH:
				mDefaultSize = (defaultSize==0)?216:defaultSize;
			break;
			default:
				mDefaultSize = 48;
		}		
		// A nonzero system override replaces the value chosen above. mDefaultSize is static, so
		// the value also holds for later calls and for the canvas in combin2Bitmap.
		mDefaultSize = ((mDefaultSystemSize == 0)?mDefaultSize:mDefaultSystemSize);
	   	// Without a background, each side is only shrunk to the size and never enlarged, so the
	   	// aspect ratio can change: with size 136, a 100x150 icon becomes 100x136. An icon already
	   	// exactly that size is returned untouched.
	   	if(bg == null){  
	        if(iconWidth == mDefaultSize && iconHeight == mDefaultSize){  		
	           return icon;  		
	        }else { 
	        	sIconWidth =  ((iconWidth > mDefaultSize) ? mDefaultSize : iconWidth);
				sIconHeight = ((iconHeight > mDefaultSize) ? mDefaultSize : iconHeight);
	        } 
	    }else{ 
	    	//有背景时的图标大小
			int size = mDefaultSize;
			switch(mDensityDpi){
				case DisplayMetrics.DENSITY_LOW:
					size = (size>42)?42:size;
				break;
				case DisplayMetrics.DENSITY_MEDIUM:
					size = (size>56)?56:size;
				break;
				case DisplayMetrics.DENSITY_HIGH:
					size = (size>90)?90:size;
				break;
				case DisplayMetrics.DENSITY_XHIGH:
					size = (size>120)?120:size;
				break;
				case DisplayMetrics.DENSITY_XXHIGH:
					size = (size>190)?190:size;
				break;
				default:
					size = 48;
			}		
			size = ((mDefaultThrSize == 0)?size:mDefaultThrSize); 
			if(mOverseaProduct){
				int requestSize = (int)(size * 0.9);
				sIconWidth =  ((iconWidth > requestSize) ? requestSize : iconWidth);
				sIconHeight = ((iconHeight > requestSize) ? requestSize : iconHeight);
			}else{
				int requestSize = (int)(size * 0.85);
				Log.d(TAG,"requestSize a="+requestSize);
				sIconWidth =  ((iconWidth > requestSize) ? requestSize : iconWidth);
				sIconHeight = ((iconHeight > requestSize) ? requestSize : iconHeight);
				Log.d(TAG,"requestSize=b"+requestSize);
			}


			
	    }   
	    Log.d(TAG,"sIconWidth="+sIconWidth+"----"+"sIconHeight="+sIconHeight);
		int width = sIconWidth;
		int height = sIconHeight;
		// The target stays at -1 or 0 when the icon has no intrinsic size, and the icon is then
		// returned unscaled. Alpha is kept unless the icon reports itself opaque.
		if (width > 0 && height > 0) {
			
			
			Bitmap bitmap = 
			Bitmap.createBitmap(width, height,
					(icon.getOpacity() != PixelFormat.OPAQUE)
							? Bitmap.Config.ARGB_8888 
							: Bitmap.Config.RGB_565);			
			
			Canvas canvas = new Canvas(bitmap); 
			// setBounds changes the caller's drawable, so its bounds stay at the thumbnail size
			// after this returns.
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);

			icon = new BitmapDrawable(sysResources, bitmap);
		}
		return icon;
	}
    
    /**
     * Helpers that clip a bitmap to a rounded rectangle.
     */
    static class ImageUtil { 
    	/**
         * 获得圆角图片的方法 
         *  
         * @param bitmap 
         * @param pixels 
         * @return 
         */
        public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) { 
            // Draws an opaque rounded rectangle, then draws the source with SRC_IN, so only source
            // pixels over the rectangle remain and the corners become transparent. pixels is the
            // corner radius on both axes, and the source is not recycled.
            Bitmap roundCornerBitmap = Bitmap.createBitmap(bitmap 
                    .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); 
            Canvas canvas = new Canvas(roundCornerBitmap); 
            int width = bitmap.getWidth();
    		int height = bitmap.getHeight();
    		int color = 0xff424242;
    		Paint paint = new Paint(); 
    		Rect rect = new Rect(0, 0, width, height); 
    		RectF rectF = new RectF(rect); 
    		float roundPx = pixels; 
                    paint.setAntiAlias(true); 
            canvas.drawARGB(0, 0, 0, 0); 
            paint.setColor(color); 
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
            canvas.drawBitmap(bitmap, rect, rect, paint); 
            return roundCornerBitmap; 
        } 
          
        /**
         * 获得圆角图片的方法 
         *  
         * @param bitmapDrawable 
         * @param pixels 
         * @return 
         */
        public static BitmapDrawable toRoundCorner(BitmapDrawable bitmapDrawable, int pixels) { 
            Bitmap bitmap = bitmapDrawable.getBitmap(); 
            bitmapDrawable = new BitmapDrawable(toRoundCorner(bitmap, pixels)); 
            return bitmapDrawable; 
        } 
     } 
    
    /**
     * Centres a rounded copy of the icon (radius 16) on the background and lays the theme's
     * top.png over it at the origin; the result has the background's size. The background and the
     * rounded copy are recycled, but the caller's icon bitmap is not. With a null background the
     * icon is returned unchanged.
     */
    Bitmap createCompoundBitmap(Bitmap bgBitmap, Bitmap iconBitmap) {
        if(bgBitmap == null) {
            return iconBitmap;
        }
        iconBitmap = ImageUtil.toRoundCorner(iconBitmap, 16);
        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();
        int iconWidth = iconBitmap.getWidth();
        int iconHeight = iconBitmap.getHeight();
        Bitmap compoundBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        //icon反光效果图。
        Bitmap topBitmap = getPngFromGnz("other/bottom/top.png");
        Canvas canvas = new Canvas (compoundBitmap);
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        // These use integer division before the float conversion, so an odd difference rounds
        // down; for example a background of 120 and an icon of 101 give an offset of 9.
        float left = (bgWidth - iconWidth)/2;
        float top = (bgHeight - iconHeight)/2;
        canvas.drawBitmap(iconBitmap,left,top,null);
        if(topBitmap!=null)
        	canvas.drawBitmap(topBitmap, 0, 0, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        
        if(null != bgBitmap && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        
        if(null != iconBitmap && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        
        return compoundBitmap;
    }

    /**
     * Renders the drawable at its intrinsic size and returns null for a null drawable or for a
     * width or height of 0. RGB_565 is used only when the drawable reports itself opaque. The
     * drawable's bounds are changed as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                (drawable.getOpacity() != PixelFormat.OPAQUE)
                    ? Bitmap.Config.ARGB_8888 
                    : Bitmap.Config.RGB_565);
        
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
	/**
	 * Returns the same bitmap when both factors are 1. Otherwise it returns a new filtered bitmap,
	 * for example 0.5 and 0.5 turn 96x96 into 48x48, and the source is left as it is.
	 */
	public static Bitmap scaleBitmap(Bitmap bm, float sx, float sy) {
		if (sx == 1.0f && sy == 1.0f){
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
				matrix, true);
	}
	
	/**
	 * Returns false for a null name. Returns true when the service cannot be reached or the call
	 * fails. Otherwise the test is String.contains on the whole list string that the service
	 * returned.
	 */
	public boolean isSystemApp(String packageName){
	    boolean flag = false;
        if(packageName != null){
            if(sSysPkgNames == null){
                if(mService == null){
                    mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
                }
                if(mService == null){
                    return true;
                }
                try {
                    sSysPkgNames = mService.getSysPkgNames();
                } catch (RemoteException e) {
                    Log.e(TAG, "isSystemApp failure!");  
                    return true;
                }
            }
            flag =  sSysPkgNames.contains(packageName);
        }
        return flag;
	}
	
	/**
	 * Builds a new drawable from the cached state for res, so each caller gets its own instance
	 * that shares the state. A key whose state was collected is removed and null is returned.
	 */
	private Drawable getCachedIcon(Resources res,String key) {
			
	    synchronized (sIconCache) {
	        WeakReference<Drawable.ConstantState> wr = sIconCache.get(key);
	        if (wr != null){
	            Drawable.ConstantState cs = wr.get();
	            Drawable dr = null;
	            if (cs != null) {
	            	dr = cs.newDrawable(res);
	                return dr;
	            } else {
	                sIconCache.remove(key);
	            }
	        }
	        return null;
	    }
	    
		
	}

	/**
	 * A later put under the same key replaces the earlier entry.
	 */
	private void putCachedIcon(String key,Drawable.ConstantState cs) {
		
	    synchronized (sIconCache) {
	        sIconCache.put(key, new WeakReference<Drawable.ConstantState>(cs));
	    }
	}
	
	/**
	 * Drops every cached drawable state so that the next lookups read the new theme's files.
	 */
	private void clearThemeCache(){
		 sIconCache.clear();
		 Log.d(TAG,"Res_clear()");
	}
	
	
	/**
	 * Both caches are cleared first, even when no helper is returned. With a helper, the maps,
	 * package path and background list are replaced, and the package is opened in a fresh
	 * AssetManager to get mCookie. mDefaultSize becomes the width of bottom1.png, or 0 if that
	 * file is missing, and the system overrides are read again.
	 */
	public void reInitial(){
		
		clearThemeCache();
		clearColorCache();
		mThemeHelper = getThemeHelper();
		if(mThemeHelper != null){
			mHashMap = mThemeHelper.mHashMap;
			mColorMap = mThemeHelper.mColorMap;
			mThemeApkDir = mThemeHelper.themeApkDir;
			mPkgPath = mThemeHelper.themePackage;
			mIconBackgroundBitmapPaths = mThemeHelper.mIconBackgroundBitmap;
			
			mAssetManager = new AssetManager();
			mCookie = mAssetManager.addAssetPath(mPkgPath);
			mDefaultSize = getPngSize("other/bottom/bottom1.png");
			initDefaultSize();
		}
	}
	

	/**
	 * Returns the themed drawable for the package and id, or null when the theme has none. Ids
	 * containing sym_def_app_icon instead get the system default icon composed through getAppIcon.
	 * Results are cached under packageName + id; for example "com.example.app" plus "icon" gives
	 * "com.example.appicon".
	 */
	public Drawable loadDrawable(AssetManager assets, TypedValue value, String packageName, String id,boolean isClear,Resources res,boolean isIconDrawable) {

		Drawable dr = null; 
	    String themeKey =packageName + id;
		if(isClear){	
			reInitial();
	    }else if(mPkgPath == null){
	    	reInitial();
	    }
		
	    // A cache hit returns before the theme map is consulted, so an entry stays in use until a
	    // reload clears the cache.
	    dr = getCachedIcon(res,themeKey);
	    if(dr!= null){
	    	return dr;
	    }
	    	    
		if(mPkgPath != null){
			HashMap<String, String> fileHashMap = null;	
			if(packageName != null){
				fileHashMap = mHashMap.get(packageName);		
			}		
			if(fileHashMap != null){	
				String file = fileHashMap.get(id);   	
				if (file != null) {  
					InputStream is = null;
					try {
						// A cookie of 0 means the theme package could not be added to
						// mAssetManager.
						if(mCookie == 0){
							return null;
						}
						is = mAssetManager.openNonAsset(mCookie, file, AssetManager.ACCESS_STREAMING);
						
				    	if(isIconDrawable){
				    		// For icons the density is set to the screen density, so
				    		// createFromResourceStream does not rescale the image. value is the
				    		// caller's TypedValue, so the caller sees this change.
				    		value.density = mDensityDpi;
				    	}
				    	
				    	// Running out of memory while decoding leaves dr null instead of failing
				    	// the caller.
				    	try{
				    		dr = Drawable.createFromResourceStream(res, value, is, file, null);
				    	}catch(OutOfMemoryError e){
				    	}					
					    if (dr != null) {
					    	// Copying the mask gives the drawable the same configuration changes
					    	// as the resource it replaces.
					    	dr.setChangingConfigurations(value.changingConfigurations);
					    	Drawable.ConstantState cs = dr.getConstantState();
					    	if(cs != null){
					    		putCachedIcon(themeKey,cs);
					    	}
					    }
					} catch(FileNotFoundException e) { 
					} catch (IOException e) {
						e.printStackTrace();
					} finally{
						if (is != null) {  
							try {
								is.close();
								
							} catch (IOException e) {
								e.printStackTrace();
							}  
						}
					}
				}	
			}		
		}
	
		// For the default app icon id, the system icon composed with a theme background replaces
		// any drawable loaded above and is cached under the same key. getIdentifier returns 0 when
		// res has no such resource, and dr then keeps what was loaded.
		if(id.contains("sym_def_app_icon")){
			int def_id = 
					 res.getIdentifier("sym_def_app_icon", "drawable", SYSTEM_RESOURCES_PACKAGE);
			if(def_id != 0){
				Bitmap bitmap = BitmapFactory.decodeResource(res, def_id);
				dr = getAppIcon(bitmap != null ? new BitmapDrawable(res,bitmap) : res.getDrawable(def_id));
				if(dr != null){
					dr.setChangingConfigurations(value.changingConfigurations);
					Drawable.ConstantState cs = dr.getConstantState();
					if(cs != null){
						putCachedIcon(themeKey,cs);
					}
				}
				
				// The bitmap stays when the composed icon is the decoded one itself.
				if(null != bitmap && !bitmap.isRecycled() && !(dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap() == bitmap)) {
					// getAppIcon returns its input unchanged when there is no background and the
					// size already matches; that is the case the check above excludes.
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
		return dr;
	}


	/**
	 * Passes a path to the service. Any exception, including one from a service that was never
	 * found, is swallowed.
	 */
	public void updateConfiguration(String path){
		
		if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}
		
		try {
			mService.updateConfiguration(path);
		} catch (Exception e) {
			
		}
		
	}

	/**
	 * Sends the style names to the service and ignores any error.
	 */
	public void updateThemeStyle(List<String> appStyles) {
		if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}
		try {
			mService.updateThemeStyle(appStyles);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the service's style for the module, or null on any error; getAppStyle below behaves
	 * the same way.
	 */
	public String getAppThemeStyle(int module){
		if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}
		
		String style = null;
		try {
			style = mService.getAppThemeStyle(module);
		} catch (Exception e) {
			
		}
		return style;
	}
	
	public String getAppStyle(int module){
		if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}		
		String style = null;
		try {
			style = mService.getAppStyle(module);
		} catch (Exception e) {
		}
		return style;
	}
	
    /**
     * Decodes only the image header, so no pixels are read, and returns the image width. It
     * returns 0 when the file is missing or unreadable. It reads through mCookie, so it reads the
     * package opened by reInitial. The ThemeHelper and path fetched above are kept only for later
     * callers.
     */
    int getPngSize(String path){
    	if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}
    	
    	try {
			if(mService != null && mThemeHelper == null)
			mThemeHelper = mService.getThemeHelper();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(mThemeHelper != null && mPkgPath == null)
			mPkgPath = mThemeHelper.themePackage;
		
		InputStream is = null;
		int defaultSize = 0;
    	try{
    		 is = mAssetManager.openNonAsset(mCookie,
  	        		path, AssetManager.ACCESS_STREAMING); 
    		BitmapFactory.Options options = new BitmapFactory.Options(); 
 	        options.inJustDecodeBounds = true; 
 	        Bitmap tempBitmap = BitmapFactory.decodeStream(is,null,options);
 	        defaultSize = options.outWidth;
 	        if(null != tempBitmap && !tempBitmap.isRecycled()) {
 	        	tempBitmap.recycle();
 	        	tempBitmap = null;
	 		}
       } catch(FileNotFoundException e) {
       }catch (Exception e){
       }finally{
    	   if (is != null) {  

				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
       }
    	return defaultSize;
    }
   
	/**
	 * A package listed in mHashMap gets its drawable back unchanged, even when that drawable is
	 * null, because the theme holds files for it. Any other package gets a composed icon. The map
	 * is refilled from the service only while it is empty.
	 */
	@SuppressWarnings("unused")
	public Drawable getAppIcon(String packageName, Drawable drawable)
	{
		synchronized(syc)
		{
			ThemeHelper themeHelper = mHashMap.size() == 0 ? getThemeHelper() : null;
			if (themeHelper != null){
				mHashMap = themeHelper.mHashMap;
			}
			
			if (mHashMap.containsKey(packageName)) {
				return drawable;
			}
			if(drawable == null){
				drawable = pm.getDefaultActivityIcon();
			}
			Drawable infoDrawable = getAppIcon(drawable);
			return infoDrawable;
		}
	}
	
	/**
	 * Returns null when the package path is unknown, the file is missing, or decoding fails. Each
	 * call adds the package path to mAssetManager to get its cookie.
	 */
	private Bitmap getPngFromGnz(String path) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			if(mService == null){
				mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
			}
			try {
				if(mService != null && mThemeHelper == null)
				mThemeHelper = mService.getThemeHelper();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if(mThemeHelper != null){
				if( mPkgPath==null)
					mPkgPath = mThemeHelper.themePackage;
				
				if(mPkgPath != null){
					is = mAssetManager.openNonAsset(mAssetManager.addAssetPath(mPkgPath),
							path, AssetManager.ACCESS_STREAMING);
					bitmap = BitmapFactory.decodeStream(is);
				}
				
			}
		} catch (FileNotFoundException e) {// 未找到bitmap
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
    /**
     * 根据像素值绘制多个图片
     * 
     * @param bitmaps
     * @return
     */
	private Bitmap combin2Bitmap(Bitmap... bitmaps){
		// Stacks the layers in order on an mDefaultSize square, each centred, and skips null
		// layers. Every layer after the first is shifted right and down by the theme padding; with
		// size 136, a 102-pixel layer and padding 2|3, left = 17+2 = 19 and top = 17+3 = 20. All
		// inputs are recycled.
		Bitmap compoundBitmap = Bitmap.createBitmap(mDefaultSize, mDefaultSize, Bitmap.Config.ARGB_8888);	
		Canvas canvas = new Canvas(compoundBitmap);
		Paint paint = new Paint();	
		// The padding is read again on each call from the current ThemeHelper.
		initThemeIconPadding();
		for(int i = 0; i < bitmaps.length; i++){
			if(null != bitmaps[i]){	
				float left = Math.abs(bitmaps[i].getWidth() - mDefaultSize)/2.0F;//每个图片left空白部分大小			
				float top = Math.abs(bitmaps[i].getHeight() - mDefaultSize)/2.0F;//每个图片top空白部分大小			
				if(0!=i){
					left += mLeftPadding;//加上template模板左侧空白部分宽度
					top += mTopPadding;//加上template模板上侧方空白部分高度
				}
				canvas.drawBitmap(bitmaps[i], left, top, paint);	
			}
		}
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		for(Bitmap bitmap : bitmaps){
			if(null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}		
		return compoundBitmap;
	}
	 /**
     * 合并两个bitmap内容
     * 
     * @param bitmaps
     * @return
     */
	private Bitmap getContentBitmap(Bitmap... bitmaps){
		// The first bitmap is the template and the second is the content. The template is drawn,
		// then the content with SRC_IN, so only content over opaque template pixels remains. A
		// template wider than the content is scaled down first, for example 136 to 102. With no
		// template, the content is returned as is. The square result has the template's width.
		if(null==bitmaps[0]){
			return bitmaps[1];
		}
		int bgWidth=bitmaps[0].getWidth();
		int appIconWidth=bitmaps[1].getWidth();
		if(bgWidth>appIconWidth){
			bitmaps[0]=resizeBitmap(bitmaps[0], appIconWidth, appIconWidth);
		}
		int size=bitmaps[0].getWidth();
		Bitmap compoundBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);	
		Canvas canvas = new Canvas(compoundBitmap);
		Paint paint = new Paint();	
		for(int i = 0; i < bitmaps.length; i++){
			float left = Math.abs(bitmaps[i].getWidth() - size)/2.0F;//每个图片left空白部分大小			
			float top = Math.abs(bitmaps[i].getHeight() - size)/2.0F;//每个图片top空白部分大小			
			if(1==i){
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			}else{
				paint.setXfermode(null);
			}
			canvas.drawBitmap(bitmaps[i], left, top, paint);
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		for(Bitmap bitmap : bitmaps){
			if(null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return compoundBitmap;
	}
	
	//获取图标大小
	public int getIconSize() {
		// Returns the size last set by reInitial or createIconThumbnail, which is 0 before either
		// has set it.
		return mDefaultSize;
	}

	
	 /**
     * 设置bitmap大小
     * @param srcBitmap
     * @param newHeight
     * @param newWidth
     * @return Bitmap
     */
	 private Bitmap resizeBitmap(final Bitmap srcBitmap, final int newHeight, final int newWidth){
		 // The height and width arguments set the scale on each axis; for example 200x200 to
		 // 102x102 gives 0.51 on both axes. The source is recycled once a scaled copy exists, and
		 // it is returned only when no copy was made.
		 Bitmap tmpBitmap = srcBitmap;
	     int srcWidth = tmpBitmap.getWidth();
	     int srcHeight = tmpBitmap.getHeight();
	     float scaleWidth = ((float) newWidth) / srcWidth;
	     float scaleHeight = ((float) newHeight) / srcHeight;

	     Matrix matrix = new Matrix();
	     matrix.postScale(scaleWidth, scaleHeight);
	     Bitmap resizedBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
	     if (resizedBitmap != null) {
	    	 
	    	 if(null != tmpBitmap && !tmpBitmap.isRecycled()) {
	    		 tmpBitmap.recycle();
	    		 tmpBitmap = null;
			 }
	         return resizedBitmap;
	     }
	     
	     return tmpBitmap;
	 }	 
	 
    /**
     * The padding is reset to 0 first and read again on every compose, so a theme change takes
     * effect. The value has the form "left|top". A non-numeric or missing part stops parsing, and
     * any value already parsed is kept.
     */
    private void initThemeIconPadding(){
    	// Examples: "4|6" gives left 4 and top 6. "4" gives left 4 and leaves top 0 after the
    	// index error. "x|6" leaves both at 0.
    	mLeftPadding = 0;
		mTopPadding = 0;
		
		if(mService == null){
			mService = IThemeManagerService.Stub.asInterface(ServiceManager.getService(sThemeManagerService));
		}
		try {
			if(mService != null && mThemeHelper == null)
			mThemeHelper = mService.getThemeHelper();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try{
			if(mThemeHelper == null)
				return;
			String padding = mThemeHelper.themeIconPadding;
			Log.d(TAG,"padding()" +padding);
			if(null!=padding){
				mLeftPadding = Integer.valueOf(padding.split("\\|")[0]);
				Log.d(TAG,"padding >>>>>>" +mLeftPadding);
				mTopPadding = Integer.valueOf(padding.split("\\|")[1]);
				Log.d(TAG,"padding ....." +mTopPadding);
			}
		}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}
    }

	/**
	 * Returns a single-colour list, or null when the id has no name in resources, the package has
	 * no colour map, or the entry is not themed. isClear forces reInitial, which also clears the
	 * colour cache.
	 */
	public ColorStateList loadColorStateList(Resources resources, int id,boolean isClear) {
		
		if(isClear){
			reInitial();
		}
		
		String pkgName = null;
		String entryName = null;
		ColorStateList cs = null;
		Integer obj;
		try {
			pkgName = resources.getResourcePackageName(id);
			entryName = resources.getResourceEntryName(id);
		} catch (Exception e) {
		}
		
		if(null == pkgName || null == entryName){
			return cs;
		}
		// Colours are cached by package and entry name, so each package has its own cache slot.
		WeakReference<ColorStateList> wf = mColorCache.get(pkgName + ":" + entryName);
		if(null != wf){
			cs = wf.get();
		}
		if(null != cs){
			return cs;
		}
		HashMap<String, Integer> colorMap = mColorMap.get(pkgName);
		if(null == colorMap){
			return cs;
		}
		obj = colorMap.get(entryName);
		if(null != obj){
			int color = obj;
			// valueOf gives the same colour for every state, so a themed colour has no pressed or
			// disabled variant.
			cs = ColorStateList.valueOf(color);
			putColorInCache(pkgName + ":" + entryName,cs);
		}
		
		return cs;
	}
	
	/**
	 * Returns the live cached list for the key, or removes an entry whose value was collected and
	 * returns null.
	 */
	private ColorStateList getColorFromCache(String key) {
		synchronized (mColorCache) {
			WeakReference<ColorStateList> wr = mColorCache.get(key);
			if (wr != null){
				ColorStateList cs = wr.get();
				if (cs != null) {
					return cs;
				} else {
					mColorCache.remove(key);
				}
			}
			return null;
		}
	}


	private void putColorInCache(String key,ColorStateList cs) {
		synchronized(sIconCache){
			mColorCache.put(key, new WeakReference<ColorStateList>(cs));
		}
	}
	
	private void clearColorCache(){
		mColorCache.clear();
	}
	
	/**
	 * Reads the property as "system|third"; for example "144|120" sets mDefaultSystemSize to 144
	 * and mDefaultThrSize to 120. Any other number of parts leaves both unchanged. A non-number
	 * stops parsing, so a bad second part keeps the first value that was already set.
	 */
	private void initDefaultSize(){
    	String sysSize = SystemProperties.get("ro.gn.theme.icon.size");
    	try{
    		if(null!=sysSize){
    			String [] ArraysSize = sysSize.split("\\|");
    			if(ArraysSize.length==2){
    				mDefaultSystemSize = Integer.parseInt(ArraysSize[0]);
    				mDefaultThrSize=Integer.parseInt(ArraysSize[1]);
    			}
    		}
    	}catch(NumberFormatException e){
    		
    	}
    }

	/**
	 * Opens the theme file mapped to the package and id as a stream that the caller must close.
	 * Returns null when nothing is mapped or opening fails. Reloads happen under the same rules as
	 * in loadDrawable, but results are not cached.
	 */
	public InputStream openRawResource(String packageName, String id,boolean isClear,Resources res){
		
		if(isClear){	
			reInitial();
	    }else if(mPkgPath == null){
	    	reInitial();
	    }	
		
			
    	if(mPkgPath != null){
    		HashMap<String, String> fileHashMap = null;
    		InputStream inputStream = null;
    		if(packageName != null)
    			fileHashMap = mHashMap.get(packageName);
    		
    		if(fileHashMap != null){
    			
    			String file = fileHashMap.get(id);   
    			Log.d(TAG,"getFileName() file " + file);
    			try{
    				if(null == file){
    					return null;
    				}
    		     	inputStream = mAssetManager.openNonAsset(mCookie,file, AssetManager.ACCESS_STREAMING);
    		     	return inputStream;
    			 } catch (IOException e) {
    				 e.printStackTrace();
    			 }

    		}		
        }
    	return null;
    	
	}

}
